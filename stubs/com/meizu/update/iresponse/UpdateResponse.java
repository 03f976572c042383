/*
 * Stand-in for com.meizu.update.iresponse.UpdateResponse of the Meizu update SDK (vendor library
 * that no registry serves): the binder callback the update service answers a request on.
 */
package com.meizu.update.iresponse;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to an update request: status updates while it runs, then the response code (0 done,
 * 1 cancelled, 2 failed) with its data, e.g. "apk_path" of a finished download.
 */
public interface UpdateResponse extends IInterface {

    void onStatus(int status, Bundle bundle) throws RemoteException;

    void onResponse(int code, Bundle bundle) throws RemoteException;

    /**
     * Local implementation base.
     */
    abstract class Stub extends Binder implements UpdateResponse {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
