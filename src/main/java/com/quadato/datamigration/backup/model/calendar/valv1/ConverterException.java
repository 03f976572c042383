/*
 * Checked exception with three constructors that hand a message, a cause, or both straight to the
 * matching Exception constructor.
 */
package com.quadato.datamigration.backup.model.calendar.valv1;

public class ConverterException extends Exception{

	public ConverterException(String message)
    {
        super(message);
    }

    public ConverterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConverterException(Throwable cause)
    {
        super(cause);
    }
}
