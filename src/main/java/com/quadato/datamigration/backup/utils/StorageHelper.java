/*
 * Keeps a list of storage volumes read through StorageManager's hidden methods, each with its
 * path, mount state and removable flag, and answers which volume is internal or external, how much
 * space it has and where backups go. The singleton scans once when it is created; after that the
 * list only changes when notifyMountChanged dispatches to a registered storageListener, which
 * rescans. Mount events reach listeners through a private Observable that the caller feeds and
 * registers listeners on. Reads of the list lock on it while they iterate.
 */
package com.quadato.datamigration.backup.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Observable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import app.backup.BackupConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageHelper {
    /**
     * Created lazily on the first getInstance call, which also performs the first volume scan.
     */
    private static StorageHelper instance;
    /**
     * Reacts to mount broadcasts fed through notifyMountChanged; it runs only while registered
     * with registerStorageListener.
     */
    public MountListener storageListener = new MountListener() {

        @Override
        public void onMountChanged(Intent intent, boolean bMounted) {
            // Intents without a data URI are ignored, which also keeps the getData().getPath()
            // call below from running on them.
            if (TextUtils.isEmpty(intent.getDataString())) {
                return;
            }
            AppLog.logDebugTagged("SDCardHelper", ">>>>>>>>>" + intent.getData().getPath() + " is " + bMounted);
            if (!bMounted) {
                // Computed before the rescan, so the choice is made from the mount states of the
                // previous scan.
                currentPath = getExternalPath();
            }
            // Rebuilds the volume list so later lookups see the new mount states.
            scanVolumes(context);
        }
    };

    private Context context = null;
    private boolean sdCardAvailable = true;

    private final MountObservable observable = new MountObservable();

    /**
     * A synchronized list still needs a manual lock for iteration, which is why the lookups below
     * wrap their loops in synchronized (volumes).
     */
    private final List<VolumeInfo> volumes = Collections
            .synchronizedList(new ArrayList<VolumeInfo>());

    /**
     * Null until an unmount event sets it, so getCurrentPath(false) returns null before that.
     */
    private String currentPath = null;

    /**
     * Scans at once, so every lookup on the instance sees a filled list if reflection succeeds.
     */
    private StorageHelper() {
        context = BackupConfig.getAppContext();
        scanVolumes(context);
        sdCardAvailable = isAvailable();
    }

    public static StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public List<VolumeInfo> scanVolumes(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        volumes.clear();
        try {
            // StorageManager volume APIs are hidden, so they are reached through reflection
            @SuppressWarnings("rawtypes")
            Class storeManagerClazz = storageManager.getClass();
            Method getVolumes = storeManagerClazz.getMethod("getVolumeList");
            // Each returned element is a volume object whose methods are again looked up by name.
            Object[] valumes = (Object[]) getVolumes.invoke(storageManager);
            if (null != valumes) {
                for (Object volume : valumes) {
                    VolumeInfo info = new VolumeInfo();

                    @SuppressWarnings("rawtypes")
                    Class volumeeClazz = volume.getClass();
                    // getDeclaredMethod finds only methods declared on the volume's own runtime
                    // class, not ones it inherits.
                    Method getDescription = volumeeClazz.getDeclaredMethod("getDescription", Context.class);
                    Method getPath = volumeeClazz.getDeclaredMethod("getPath");
                    Method isRemovable = volumeeClazz.getDeclaredMethod("isRemovable");

                    info.setDescription((String) getDescription.invoke(volume, context));
                    info.setPath((String) getPath.invoke(volume));
                    // The state string comes from StorageManager.getVolumeState for the volume's
                    // path and is what isMounted compares.
                    info.setState((String) storeManagerClazz.getMethod("getVolumeState", String.class).invoke(storageManager, (String) getPath.invoke(volume)));
                    // The removable flag is what marks a volume as external for every lookup here.
                    info.setExternal((Boolean) isRemovable.invoke(volume));

                    AppLog.logDebugTagged("SDCardHelper", "init,description :" + info.description
                            + ",path : " + info.path
                            + ",isMounted : " + info.state
                            + ",isExternal : " + info.external);
                    volumes.add(info);
                }
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            AppLog.logDebugTagged("SDCardHelper", "getMountPointList -> " + e);
        }
        return volumes;
    }

    /**
     * Returns 0 when no removable volume is mounted.
     */
    public long getAvailableSize() {
        long availableSize = 0;

        VolumeInfo volume = getExternalVolume();
        if (volume != null) availableSize = volume.getAvailableSize();

        return availableSize;
    }

    /**
     * Returns the first removable and mounted volume in scan order, or null.
     */
    public VolumeInfo getExternalVolume() {
        VolumeInfo external = null;
        synchronized (volumes) {
            for (VolumeInfo volume : volumes) {
                if (volume.external && volume.isMounted()) {
                    external = volume;
                    break;
                }
            }
        }
        return external;
    }


    /**
     * Adds a trailing separator, e.g. path "/storage/sdcard1" gives "/storage/sdcard1/"; gives ""
     * when no external volume is mounted.
     */
    public String getExternalPath() {
        VolumeInfo volume = getExternalVolume();
        return volume != null ? volume.getPath() + File.separator : "";
    }

    /**
     * false returns currentPath, which may be null; true returns the external path, which may be
     * "".
     */
    public String getCurrentPath(boolean useExternalStorage) {
        return !useExternalStorage ? currentPath : getExternalPath();
    }


    /**
     * Returns the first non-removable volume in scan order, whether it is mounted or not.
     */
    public VolumeInfo getInternalVolume() {
        VolumeInfo internal = null;
        synchronized (volumes) {
            for (VolumeInfo volume : volumes) {
                if (!volume.external) {
                    internal = volume;
                    break;
                }
            }
        }
        return internal;
    }


    public boolean ensureBackupDir() {
        // With no mounted external volume the path is just "backup/", which is relative to the
        // process working directory.
        File dir = new File(getExternalPath() + "backup/");
        if (!dir.exists()) {
            // mkdirs creates any missing parents and returns false if the directory could not be
            // created.
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    public boolean isAvailable() {
        VolumeInfo volume = getExternalVolume();
        // getExternalVolume only returns mounted volumes, so this is true exactly when one is
        // found.
        return volume == null ? false : volume.isMounted();
    }

    public void notifyMountChanged(Intent intent, boolean mounted) {
        // Listeners run synchronously on the caller's thread, in registration order.
        observable.dispatchMountChange(intent, mounted);
    }

    public void registerStorageListener() {
        // Observable.registerObserver throws IllegalStateException if this listener is already
        // registered, so call it at most once between unregisters.
        observable.registerObserver(storageListener);
    }

    public void addListener(MountListener listener) {
        observable.registerObserver(listener);
    }

    public void setSdCardAvailable(boolean available) {
        sdCardAvailable = available;
    }

    public void unregisterStorageListener() {
        observable.unregisterObserver(storageListener);
    }

    public void removeListener(MountListener listener) {
        observable.unregisterObserver(listener);
    }

    private static class MountObservable extends Observable<MountListener> {

        public void dispatchMountChange(Intent intent, boolean mounted) {
            // mObservers and the register/unregister methods come from
            // android.database.Observable; the loop holds its lock while calling listeners.
            synchronized (mObservers) {
                for (int i = 0; i < mObservers.size(); i++) {
                    mObservers.get(i).onMountChanged(intent, mounted);
                }
            }
        }
    }

    public interface MountListener {

        void onMountChanged(Intent intent, boolean mounted);
    }

    /**
     * An inner class, so each instance belongs to the StorageHelper that created it.
     */
    public class VolumeInfo {
        private String description;
        private boolean external;
        private String state;
        private String path;

        @SuppressLint("NewApi")
        public long getAvailableSize() {

            long availableSize = 0L;
            if (!isMounted()) {
                return availableSize;
            }

            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            availableSize = blockSize * availableBlocks;

            return availableSize;
        }

        public String getPath() {
            return path;
        }

        public boolean isMounted() {
            // Only the exact MEDIA_MOUNTED state counts, so a read-only mount is treated as not
            // mounted.
            return this.state.equals(Environment.MEDIA_MOUNTED);
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setExternal(boolean external) {
            this.external = external;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
