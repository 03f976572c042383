/*
 * Checked exception for MMS PDU failures, created with or without a message.
 */
package com.quadato.datamigration.data.exception;

public class MmsPduException extends Exception {
    public MmsPduException() {
        super();
    }

    public MmsPduException(String message) {
        super(message);
    }
}
