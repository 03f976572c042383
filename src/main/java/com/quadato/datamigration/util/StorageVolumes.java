/*
 * Keeps a process-wide list of storage volumes, read from StorageManager by reflection on
 * getVolumeList and on per-volume getters. refreshVolumes fills the list once in the constructor
 * and again whenever a caller asks. The find methods scan the list for the first removable volume
 * whose path contains "sdcard", or for the first non-removable one. They iterate while holding the
 * list's lock.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.database.Observable;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageVolumes {

    private Context appContext = null;

    private boolean sdcardAvailable = true;

    private static StorageVolumes instance;

    private final VolumeObservable observable = new VolumeObservable();

    private List<VolumeInfo> volumes = Collections.synchronizedList(new ArrayList<VolumeInfo>());

    private StorageVolumes(Context ctx) {
        appContext = ctx;
        refreshVolumes(ctx);
        // Computed once from the first refresh; later refreshes do not update it.
        sdcardAvailable = isSdcardMounted();
    }

    public static StorageVolumes getInstance(Context context) {
        // The first caller's Context is kept in the static instance; contexts passed in later
        // calls are ignored.
        if (instance == null) {
            instance = new StorageVolumes(context);
        }
        return instance;
    }

    public List<VolumeInfo> refreshVolumes(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Object[] storageVolumes = null;
        // The list is cleared before the lookups, so if a reflective call fails, it keeps only the
        // volumes added before the failure, possibly none. The returned list is the shared
        // instance, not a copy.
        volumes.clear();
        try {
            // getMethod finds the public getVolumeList on StorageManager. The volume getters use
            // getDeclaredMethod, so they must be declared on each volume's own runtime class.
            Method storageVolumesMethod = manager.getClass().getMethod("getVolumeList");
            storageVolumes = (Object[]) storageVolumesMethod.invoke(manager);
            if (storageVolumes != null) {
                for (Object storageVolume : storageVolumes) {
                    VolumeInfo volume = new VolumeInfo();
                    Method descriptionMethod = storageVolume.getClass().getDeclaredMethod("getDescription", Context.class);
                    Method getPathMethod = storageVolume.getClass().getDeclaredMethod("getPath");
                    Method isRemovableMethod = storageVolume.getClass().getDeclaredMethod("isRemovable");
                    volume.setDescription((String) descriptionMethod.invoke(storageVolume, context));
                    volume.setPath((String) getPathMethod.invoke(storageVolume));
                    // The mount state is looked up by path on StorageManager, so getPath is called
                    // twice for each volume.
                    Method getVolumeState = manager.getClass().getMethod("getVolumeState", new Class[]{String.class});
                    volume.setState((String) getVolumeState.invoke(manager, (String) getPathMethod.invoke(storageVolume)));
                    volume.setRemovable((Boolean) isRemovableMethod.invoke(storageVolume));
                    MzLog.debug("init,description :" + volume.description + ",path : " + volume.path + ",isMounted : "
                            + volume.state + ",isExternal : " + volume.removable);
                    volumes.add(volume);
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return volumes;
    }

    public VolumeInfo findSdcardVolume() {
        // Iterating a synchronized list still needs its lock held by hand; without it, a
        // concurrent refresh could change the list mid-loop.
        synchronized (volumes) {
            for (VolumeInfo volume : volumes) {
                if (volume.removable) {
                    // Any substring matches, so a path containing "sdcard" anywhere qualifies, and
                    // the first such volume in list order wins.
                    if (volume.path.contains("sdcard")) {
                        return volume;
                    }
                }
            }
        }
        return null;
    }

    public VolumeInfo findInternalVolume() {
        VolumeInfo sdcardVolume = null;
        synchronized (volumes) {
            for (VolumeInfo volume : volumes) {
                // Takes the first non-removable volume in list order; the result stays null when
                // there is none.
                if (!volume.removable) {
                    sdcardVolume = volume;
                    break;
                }
            }
        }
        return sdcardVolume;
    }

    public boolean isSdcardMounted() {
        VolumeInfo volume = findSdcardVolume();
        if (volume == null) {
            return false;
        }
        return volume.isMounted();
    }

    public class VolumeInfo {
        private String description;

        private String state;

        private String path;

        private boolean removable;

        public VolumeInfo() {
        }

        public String getPath() {
            return path;
        }

        public boolean isMounted() {
            // Compares against the literal state string; a volume whose state lookup returned null
            // throws here.
            return state.equals("mounted");
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    private static class VolumeObservable extends Observable<VolumeListener> {

    }

    public VolumeListener listener = new VolumeListener() {

    };

    public interface VolumeListener {

    }
}
