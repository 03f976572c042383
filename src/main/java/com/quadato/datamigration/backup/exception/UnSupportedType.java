package com.quadato.datamigration.backup.exception;

/**
 * Thrown by the action factory when a local backup item type has no action. The message is the
 * type that was asked for.
 */
public class UnSupportedType extends Exception {

    public UnSupportedType(String type) {
        super("Unsupported type: " + type);
    }
}
