/*
 * Stand-in for android.content.pm.IPackageInstallObserver, the hidden binder interface through
 * which PackageManager.installPackage (a hidden method) reported an install result before
 * PackageInstaller sessions. The app implements it (PackageUtils.ApkInstaller, AppAction's
 * InstallObserver) and passes it to that method by reflection; only the callback and the Stub base
 * are needed.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    /**
     * returnCode is 1 on success, a negative INSTALL_FAILED_* code otherwise.
     */
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Local implementation base: the observer lives in this process, so it is its own binder.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
