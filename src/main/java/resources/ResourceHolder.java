package resources;

import com.quadato.datamigration.util.MzLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps resources a screen opens (streams, archives, cursors) until the screen goes away, then
 * closes them all with release().
 */
public class ResourceHolder {

    private static final String TAG = "ResourceHolder";

    private final List<AutoCloseable> resources = new ArrayList<>();

    /**
     * Keeps the resource until release(); returns it for chaining.
     */
    public synchronized <T extends AutoCloseable> T hold(T resource) {
        if (resource != null) {
            resources.add(resource);
        }
        return resource;
    }

    /**
     * Closes every held resource, newest first, and forgets them. A failing close is logged.
     */
    public synchronized void release() {
        for (int i = resources.size() - 1; i >= 0; i--) {
            try {
                resources.get(i).close();
            } catch (Exception e) {
                MzLog.errorWithException(TAG, "release", e);
            }
        }
        resources.clear();
    }
}
