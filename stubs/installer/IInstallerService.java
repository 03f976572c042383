/*
 * Stand-in for the AIDL interface of the Flyme installer service
 * (com.android.packageinstaller/com.meizu.FlymeInstallerService), a vendor system service this
 * machine does not have; written out as aidl would generate it. Only the call the tree makes is
 * here.
 */
package installer;

import android.content.pm.IPackageDeleteObserver;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The vendor installer: deletes a package and tells the observer the result.
 */
public interface IInstallerService extends IInterface {

    void deletePackage(String packageName, IPackageDeleteObserver observer, int flags, int userId)
            throws RemoteException;

    /**
     * Local side of the interface.
     */
    abstract class Stub extends Binder implements IInstallerService {
        private static final String DESCRIPTOR = "installer.IInstallerService";
        static final int TRANSACTION_deletePackage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInstallerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInstallerService) {
                return (IInstallerService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_deletePackage) {
                data.enforceInterface(DESCRIPTOR);
                String packageName = data.readString();
                IPackageDeleteObserver observer = IPackageDeleteObserver.Stub.asInterface(data.readStrongBinder());
                int deleteFlags = data.readInt();
                int userId = data.readInt();
                deletePackage(packageName, observer, deleteFlags, userId);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IInstallerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    data.writeInt(flags);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_deletePackage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
