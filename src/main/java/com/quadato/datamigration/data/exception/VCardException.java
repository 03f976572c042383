/*
 * Checked exception for vCard failures, created with or without a message.
 */
package com.quadato.datamigration.data.exception;

public class VCardException extends Exception {

    public VCardException() {
        super();
    }

    public VCardException(String message) {
        super(message);
    }

}
