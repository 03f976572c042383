/*
 * Stand-in for android.os.INetworkManagementServiceFlyme, the hidden binder interface of Flyme's
 * network management service ("networkmanagement_service_flyme"), which keeps the VPN profiles.
 * Only the members the VPN backup calls (vpn.VpnKeyStore) are here. FlymeNetworkManagementService
 * beside it is a working implementation the host registers under that service name.
 */
package android.os;

public interface INetworkManagementServiceFlyme extends IInterface {

    /**
     * The names of the stored VPN profiles, without the key prefix.
     */
    String[] getAllVpnKeys() throws RemoteException;

    /**
     * The encoded profile stored under name, or null.
     */
    byte[] getVpnProfile(String name, boolean decrypt) throws RemoteException;

    /**
     * Stores an encoded profile under name, replacing any earlier one.
     */
    void putVpnProfile(String name, byte[] profile) throws RemoteException;

    abstract class Stub extends Binder implements INetworkManagementServiceFlyme {
        private static final String DESCRIPTOR = "android.os.INetworkManagementServiceFlyme";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder of this process, or null.
         */
        public static INetworkManagementServiceFlyme asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INetworkManagementServiceFlyme ? (INetworkManagementServiceFlyme) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
