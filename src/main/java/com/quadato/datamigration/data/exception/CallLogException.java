/*
 * Checked exception for call-log failures, created with or without a message text.
 */
package com.quadato.datamigration.data.exception;

public class CallLogException extends Exception {

    public CallLogException() {
        super();
    }

    public CallLogException(String message) {
        super(message);
    }

}
