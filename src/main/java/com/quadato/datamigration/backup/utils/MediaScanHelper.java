/*
 * Asks the platform media scanner to scan a list of paths, one at a time. The constructor
 * connects, and the connected callback scans the first path. Each completion callback then scans
 * the next path until the index passes the end, when the connection is closed and dropped.
 */
package com.quadato.datamigration.backup.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private String[] paths;
    int index;

    public MediaScanHelper(Context context, String[] paths) {
        this.paths = paths;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    /**
     * With an empty array, the first call disconnects without scanning anything. Passing null as
     * the mime type lets the scanner work it out from the file.
     */
    void scanNextPath() {
        if (index >= paths.length) {
            scanner.disconnect();
            scanner = null;
            return;
        }
        scanner.scanFile(paths[index], null);
        index += 1;
    }

    @Override
    public void onMediaScannerConnected() {
        scanNextPath();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Goes on with the next path; scanNextPath disconnects after the last one (disconnecting
        // here scanned only the first path).
        scanNextPath();
    }
}
