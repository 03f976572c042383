/*
 * Listener base class for migration session events in which every method is an empty no-op, so a
 * caller subclasses it and overrides only the events it needs; it holds no state. The events cover
 * the session lifecycle (start, pause, stop, finish, retry), per-action begin, end, skip, fail and
 * completion, per-item results and failure counts, and notices about backup data, storage space
 * and the database.
 */
package app.migration;

import com.quadato.datamigration.data.ActionBase;

import transfer.MigrationItem;

public class SessionCallback {
    public void onFinish() {
    }

    public void onStop(int status, boolean isLocalStop) {
    }

    public void onPauseCallback() {
    }

    public void onStatusCallback(int status) {
    }

    public void onError(int type) {
    }

    public void onStarted() {
    }

    public void onProgress(int totalWriteLength) {
    }

    public void onActionBegin(ActionBase action) {
    }

    public void onActionEnd(ActionBase action) {
    }

    public void onActionSkip(ActionBase action) {
    }

    public void onActionFail(ActionBase action) {
    }

    public void onItemResultCallback(int result, MigrationItem item) {
    }

    public void onCount(int failedCount) {
    }

    public void onRetry() {
    }

    public void onActionAdded(ActionBase action) {
    }

    public void onActionComplete(ActionBase action) {
    }

    public void onBackupDataReady(int actionType) {
    }

    public void onAvailableSizeChanged() {
    }

    public void onChangeDefaultSms(int status) {
    }

    public void onAllInsertedToDb() {
    }
}
