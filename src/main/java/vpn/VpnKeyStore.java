/*
 * Wraps a system network management binder service to list, read and write stored VPN profiles by
 * name. A lazily created singleton looks up the vendor service by name and falls back to the stock
 * network_management service. The service is held as a plain Object, and each operation branches
 * on its interface type: it calls the profile methods directly on the vendor interface, or by
 * reflection on the stock one. Callers pass keys that carry a prefix, which is checked and
 * stripped before the service is called. Failures in the profile operations are logged and turned
 * into null, false or an empty array.
 */
package vpn;

import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.INetworkManagementServiceFlyme;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.ReflectUtils;

public final class VpnKeyStore
{
    /**
     * Synchronizing on LOCK creates the instance once. A constructor that throws leaves instance
     * null, so the next call tries again.
     */
    public static VpnKeyStore getInstance() throws Throwable {
        synchronized (VpnKeyStore.LOCK) {
            if (VpnKeyStore.instance == null) {
                VpnKeyStore.instance = new VpnKeyStore();
            }
            return VpnKeyStore.instance;
        }
    }

    /**
     * The vendor service name comes from a ContextExt constant when one exists, otherwise from the
     * literal fallback. If neither lookup yields a service, construction still succeeds with
     * service null, and every operation then returns its empty result: null, false or an empty
     * array.
     */
    private VpnKeyStore() throws Throwable {
        String serviceName = (String) ReflectUtils.getStaticFieldByName("android.content.ContextExt",
                "NETWORKMANAGEMENT_SERVICE_FLYME");
        MzLog.debugWithTag(VpnKeyStore.TAG, "serviceName : " + serviceName);
        String theServiceName = serviceName;
        if (serviceName == null) {
            theServiceName = "networkmanagement_service_flyme";
        }
        final IBinder binder = (IBinder) ReflectUtils.invokeStaticMethodWithArgsReturn("android.os.ServiceManager",
                "getService", new Class[] { String.class }, theServiceName);
        if (binder != null) {
            this.service = INetworkManagementServiceFlyme.Stub.asInterface(binder);
            MzLog.debugWithTag(VpnKeyStore.TAG, "get mService first : " + this.service);
        }
        if (this.service != null) {
            return;
        }
        // Fall back to the stock network management service
        MzLog.errorMessage(VpnKeyStore.TAG, "Get INetworkManagementServiceFlyme failed!");
        this.service = INetworkManagementService.Stub.asInterface((IBinder) ReflectUtils.invokeStaticMethodWithArgsReturn("android.os.ServiceManager", "getService", new Class[] { String.class }, "network_management"));
        MzLog.debugWithTag(VpnKeyStore.TAG, "get mService second : " + this.service);
        if (this.service != null) {
            return;
        }
        MzLog.debug("The service is null.");
    }
    
    /**
     * Returns null when the key lacks the prefix, when no service is set, or on any error; for
     * example, key "VPN_abc" with prefix "VPN_" asks the service for "abc". The boolean true is
     * passed to getVpnProfile unchanged on both paths.
     */
    public byte[] loadVpnProfile(final String key, final String prefix) {
        MzLog.debugWithTag(VpnKeyStore.TAG, "get()...");
        final boolean validKey = this.hasPrefix(key, prefix);
        byte[] profile = null;
        if (validKey) {
            final String profileName = key.substring(prefix.length());
            try {
                final Object service = this.service;
                if (service != null) {
                    // A service object that is an INetworkManagementService takes the reflective
                    // path even if it also implements the vendor interface, because this check
                    // comes first.
                    if (service instanceof INetworkManagementService) {
                        profile = (byte[]) callFlymeMethod(service, "getVpnProfile",
                                new Class[] { String.class, boolean.class }, profileName, true);
                    }
                    else {
                        if (service instanceof INetworkManagementServiceFlyme) {
                            profile = ((INetworkManagementServiceFlyme) service).getVpnProfile(profileName, true);
                        }
                    }
                }
            }
            catch (Throwable t) {
                MzLog.exception(VpnKeyStore.TAG, t);
                return null;
            }
        }
        return profile;
    }
    
    /**
     * Returns false for a missing prefix, a null service or an exception from the call. Any
     * non-null service returns true, whichever branch ran.
     */
    public boolean saveVpnProfile(final String key, final byte[] profile, final String prefix) {
        if (!this.hasPrefix(key, prefix)) {
            MzLog.debug("key prefix is not Credentials.VPN.");
            return false;
        }
        final String profileName = key.substring(prefix.length());
        try {
            final Object service = this.service;
            if (service != null) {
                if (service instanceof INetworkManagementService) {
                    callFlymeMethod(service, "putVpnProfile", new Class[] { String.class, byte[].class }, profileName, profile);
                }
                else if (service instanceof INetworkManagementServiceFlyme) {
                    ((INetworkManagementServiceFlyme) service).putVpnProfile(profileName, profile);
                }
                return true;
            }
            return false;
        }
        catch (Throwable t) {
            MzLog.exception(VpnKeyStore.TAG, t);
            return false;
        }
    }
    
    /**
     * Never returns null: a null result from the service, no service, an unrecognized service type
     * and an exception all give an empty array.
     */
    public String[] listVpnKeys(final String prefix) {
        try {
            final Object service = this.service;
            if (service != null) {
                String[] keys;
                if (service instanceof INetworkManagementService) {
                    keys = (String[]) callFlymeMethod(service, "getAllVpnKeys", new Class[0]);
                }
                else if (service instanceof INetworkManagementServiceFlyme) {
                    keys = ((INetworkManagementServiceFlyme) service).getAllVpnKeys();
                }
                else {
                    keys = null;
                }
                if (keys == null) {
                    return new String[0];
                }
                return keys;
            }
        }
        catch (Throwable t) {
            MzLog.exception(VpnKeyStore.TAG, t);
        }
        return new String[0];
    }
    
    /**
     * getVpnProfile, putVpnProfile and getAllVpnKeys are Flyme's additions to the stock
     * INetworkManagementService; the platform's own interface does not declare them, so they are
     * called by name on the service object.
     */
    private static Object callFlymeMethod(final Object service, final String name, final Class<?>[] types,
            final Object... args) throws Exception {
        // getMethod finds only public methods, looked up on the runtime class of the binder
        // object. A missing method raises an exception, and an exception from the target arrives
        // wrapped in InvocationTargetException; both propagate to the caller's catch.
        return service.getClass().getMethod(name, types).invoke(service, args);
    }

    private boolean hasPrefix(final String key, final String prefix) {
        return key.startsWith(prefix);
    }
    
    private static Object LOCK = new Object();
    private static String TAG = "KeyStore";
    private static VpnKeyStore instance;
    private Object service;
}
