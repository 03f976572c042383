package loader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide cache of the thumbnails IconLoader has decoded for the screen on show; the screen
 * releases it when it closes.
 */
public class ActivityCollector {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final ActivityCollector INSTANCE = new ActivityCollector();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ActivityCollector() {
    }

    public static ActivityCollector getInstance() {
        return INSTANCE;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    /**
     * Drops every cached thumbnail.
     */
    public void release() {
        cache.evictAll();
    }
}
