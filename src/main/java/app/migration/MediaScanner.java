/*
 * Feeds migrated files to the Android media scanner through one MediaScannerConnection.
 * scanForAction decides for each item and action type whether to scan it now, queue it, or do
 * nothing. Items queued while the connection is down are flushed by onMediaScannerConnected
 * through scanPendingFiles. When SystemUtils.isSdkAbove29() is false, the constructor connects at
 * once. Otherwise the connection is opened on demand by the first gallery, video backup or
 * bookmark item, and closed again by an AppTransferAction or MicroMsgAction.
 */
package app.migration;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.text.TextUtils;

import app.gallery.GalleryAction;
import app.migration.action.AppTransferAction;
import app.migration.micromsg.MicroMsgAction;
import bookmark.BookmarkAction;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;
import setting.SettingAction;
import transfer.MigrationItem;
import video.backup.VideoBackupAction;

import java.util.ArrayList;

public class MediaScanner implements MediaScannerConnectionClient {
    private static final String LOG_TAG = "MediaScanner";
    private Context context;
    private MediaScannerConnection mediaScanner;
    /**
     * Items that arrived while the connection was not up. scanPendingFiles drains and clears them,
     * and disconnectScanner drops them unscanned.
     */
    private ArrayList<MigrationItem> pendingFiles;

    public MediaScanner(Context context) {
        this.context = context;
        mediaScanner = new MediaScannerConnection(this.context, this);
        pendingFiles = new ArrayList();
        // On the older-SDK path the connection is opened here, once, and scanForAction never calls
        // connectScanner itself; items arriving before the connect callback are only queued.
        if (!SystemUtils.isSdkAbove29()) {
            connectScanner();
        }
    }

    private void connectScanner() {
        MzLog.debugWithTag(LOG_TAG, "Connect media scanner.");
        mediaScanner.connect();
    }

    /**
     * Used only to exempt SettingAction images and videos from scanning; a null or empty type
     * counts as neither.
     */
    private boolean isImageOrVideo(String type) {
        return TextUtils.isEmpty(type) ? false : type.startsWith("image/") || type.startsWith("video/");
    }

    /**
     * The accepted MIME prefixes depend on the SDK check. With isSdkAbove29 true only image/,
     * video/ and audio/ pass; otherwise application/ and text/ pass too, so "application/pdf" is
     * scanned only on the older path. Null or empty types are never scannable.
     */
    private boolean isScannableMime(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        if (SystemUtils.isSdkAbove29()) {
            return type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/");
        } else {
            return type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/") || type.startsWith("application/") || type.startsWith("text/");
        }
    }

    /**
     * Runs from onMediaScannerConnected, once scanFile can be used. Items with a type that is not
     * scannable are skipped but still removed by the clear, so they are never retried.
     */
    private void scanPendingFiles() {
        int size = pendingFiles.size();
        for (int i = 0; i < pendingFiles.size(); i++) {
            MigrationItem item = pendingFiles.get(i);
            if (isScannableMime(item.mimeType)) {
                mediaScanner.scanFile(item.hint, item.mimeType);
                MzLog.debugWithTag(LOG_TAG, "Scan queue file mHint = " + item.hint);
            }
        }
        pendingFiles.clear();
    }

    /**
     * Checks scannability with the MIME type guessed from sourcePath, but hands scanFile the
     * item's own hint and mimeType.
     */
    public void scanForAction(ActionBase action, MigrationItem mItemInfo) {
        if (SystemUtils.isSdkAbove29()) {
            // On this path an app or MicroMsg transfer closes any open connection and never scans.
            // A later gallery, video backup or bookmark item reopens it through connectScanner.
            if ((action instanceof AppTransferAction) || (action instanceof MicroMsgAction)) {
                if (mediaScanner.isConnected()) {
                    MzLog.debugWithTag(LOG_TAG, " q, appAction or MicroMsgAction disconnect");
                    mediaScanner.disconnect();
                    return;
                }
                return;
            } else if (action instanceof GalleryAction) {
                if (mediaScanner.isConnected()) {
                    if (isScannableMime(FileUtils.getMimeType(mItemInfo.sourcePath))) {
                        mediaScanner.scanFile(mItemInfo.hint, mItemInfo.mimeType);
                        MzLog.debugWithTag(LOG_TAG, "Scan mItemInfo.mHint = " + mItemInfo.hint);
                        return;
                    }
                    return;
                }
                // Queued before connecting: from Android 11 on connect() calls
                // onMediaScannerConnected at once, so an item queued after it was never scanned.
                MzLog.debugWithTag(LOG_TAG, "The connection is not ready, so add for later connect");
                pendingFiles.add(mItemInfo);
                connectScanner();
                return;
            } else if ((action instanceof VideoBackupAction) || (action instanceof BookmarkAction)) {
                if (mediaScanner.isConnected()) {
                    if (isScannableMime(FileUtils.getMimeType(mItemInfo.sourcePath))) {
                        mediaScanner.scanFile(mItemInfo.hint, mItemInfo.mimeType);
                        MzLog.debugWithTag(LOG_TAG, "Scan mItemInfo.mHint = " + mItemInfo.hint);
                        return;
                    }
                    return;
                }
                MzLog.debugWithTag(LOG_TAG, "The connection is not ready, so add for later connect");
                pendingFiles.add(mItemInfo);
                connectScanner();
                return;
            } else {
                return;
            }
        } else if (mediaScanner.isConnected() || !isScannableMime(FileUtils.getMimeType(mItemInfo.sourcePath))) {
            // Settings media that is an image or video is not scanned
            if ((!(action instanceof SettingAction) || !isImageOrVideo(mItemInfo.mimeType)) && isScannableMime(FileUtils.getMimeType(mItemInfo.sourcePath))) {
                mediaScanner.scanFile(mItemInfo.hint, mItemInfo.mimeType);
                MzLog.debugWithTag(LOG_TAG, "Scan mItemInfo.mHint = " + mItemInfo.hint);
            }
        } else if (!(action instanceof SettingAction) || !isImageOrVideo(mItemInfo.mimeType)) {
            MzLog.debugWithTag(LOG_TAG, "The connection is not ready");
            pendingFiles.add(mItemInfo);
        }
    }

    /**
     * Clearing first drops queued items, so if the connection is later reopened through
     * scanForAction, only newer items are flushed.
     */
    public void disconnectScanner() {
        pendingFiles.clear();
        mediaScanner.disconnect();
        MzLog.debugWithTag(LOG_TAG, "The media scanner has been disconnect.");
    }

    @Override
    public void onMediaScannerConnected() {
        MzLog.debugWithTag(LOG_TAG, "MediaScannerConnection onMediaScannerConnected");
        scanPendingFiles();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        MzLog.verbose(LOG_TAG, "Scan complete " + path);
    }
}
