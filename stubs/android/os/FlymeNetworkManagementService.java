/*
 * Stand-in for Flyme's network management service (the VPN profile store of the vendor ROM): a
 * working INetworkManagementServiceFlyme that keeps each profile as one file in a folder. The host
 * registers it under "networkmanagement_service_flyme", for example with Robolectric's
 * ShadowServiceManager.addBinderService(name, INetworkManagementServiceFlyme.class, service).
 */
package android.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FlymeNetworkManagementService extends INetworkManagementServiceFlyme.Stub {
    private final File dir;

    /**
     * dir holds the profiles; it is created when missing.
     */
    public FlymeNetworkManagementService(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    private File fileOf(String name) {
        // Names are kept as file names; a separator in a name cannot leave the folder.
        return new File(dir, name.replace('/', '_').replace('\\', '_'));
    }

    @Override
    public synchronized String[] getAllVpnKeys() {
        File[] files = dir.listFiles();
        List<String> names = new ArrayList<String>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public synchronized byte[] getVpnProfile(String name, boolean decrypt) throws RemoteException {
        File file = fileOf(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public synchronized void putVpnProfile(String name, byte[] profile) throws RemoteException {
        try (FileOutputStream out = new FileOutputStream(fileOf(name))) {
            out.write(profile);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }
}
