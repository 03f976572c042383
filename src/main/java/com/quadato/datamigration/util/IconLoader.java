package com.quadato.datamigration.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import backup.action.ScanItem;
import loader.ActivityCollector;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads icons: app-store icons from their address (blocking, for a worker thread), and thumbnails
 * of scanned media items into list rows on a background thread. Thumbnails are kept in the
 * ActivityCollector's cache; loading waits while an attached list scrolls.
 */
public class IconLoader {
    private static final String TAG = "IconLoader";
    private static final int THUMB_SIZE = 160;
    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object PAUSE_LOCK = new Object();
    private static boolean paused = false;

    private final Context context;

    public IconLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Downloads the image at url and decodes it; null when the address is empty or the download
     * fails. Blocks, so it runs off the main thread.
     */
    public Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            MzLog.errorMessage(TAG, "loadBitmap " + url + " : " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Shows the thumbnail of item's file in view: at once when cached, else after it is decoded on
     * the loader thread. A recycled row that now shows another item is left alone.
     */
    public static void loadIcon(Context context, final ImageView view, final ScanItem item) {
        final String path = item.fullPath;
        if (TextUtils.isEmpty(path)) {
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        Bitmap cached = ActivityCollector.getInstance().get(path);
        view.setTag(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                waitWhilePaused();
                final Bitmap bitmap = decodeThumbnail(path);
                if (bitmap == null) {
                    return;
                }
                ActivityCollector.getInstance().put(path, bitmap);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Holds thumbnail loading back while the list scrolls and resumes it when the list settles.
     */
    public static void attach(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                synchronized (PAUSE_LOCK) {
                    paused = newState == RecyclerView.SCROLL_STATE_SETTLING;
                    if (!paused) {
                        PAUSE_LOCK.notifyAll();
                    }
                }
            }
        });
    }

    private static void waitWhilePaused() {
        synchronized (PAUSE_LOCK) {
            while (paused) {
                try {
                    PAUSE_LOCK.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static Bitmap decodeThumbnail(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= THUMB_SIZE && bounds.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }
        // Not an image: try it as a video.
        try {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            MzLog.errorMessage(TAG, "decodeThumbnail " + path + " : " + e);
            return null;
        }
    }
}
