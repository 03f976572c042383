/*
 * Checked exception for MMS failures, created with or without a message.
 */
package com.quadato.datamigration.data.exception;

public class MmsException extends Exception {
    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }
}
