/*
 * Checked exception holding only a message; the no-argument constructor passes an empty string, so
 * getMessage returns that instead of null.
 */
package com.quadato.datamigration.backup.model.calendar.valv1;

public class RecurrencePatternException extends Exception{
	
	public RecurrencePatternException() {
        this("");
    }

    public RecurrencePatternException(String message)
    {
        super(message);
    }

}
