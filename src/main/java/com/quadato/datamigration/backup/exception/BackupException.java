package com.quadato.datamigration.backup.exception;

import com.quadato.datamigration.backup.controll.ActionBase;

/**
 * Thrown by a local backup or restore action when its step fails. It carries the failed action so
 * that the work thread can mark that action's item as failed, which may not be the action it is
 * running.
 */
public class BackupException extends Exception {
    private final ActionBase action;

    /**
     * The failed action is left null; callers that can name it should use the other constructor.
     */
    public BackupException() {
        super();
        this.action = null;
    }

    public BackupException(ActionBase action) {
        super(action == null ? null : action.getClass().getSimpleName() + " failed");
        this.action = action;
    }

    /**
     * The action whose step failed, or null when it was not given.
     */
    public ActionBase getExceptionAction() {
        return action;
    }
}
