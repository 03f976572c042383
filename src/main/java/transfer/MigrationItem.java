package transfer;

import android.net.Uri;

/**
 * One file or folder of a migration, on either phone. The sender builds it from a posted
 * {@link TransferManager.FileBackupTask}; the receiver builds it from the item header (operation
 * 3) it reads. A folder travels as one tar stream and carries the MIME type {@link #FOLDER_MIME_TYPE}.
 *
 * Status codes follow the HTTP-like scheme of the transfer: 190 pending, 192 running, 200 done,
 * 201 already on the receiver, and 400 to 599 for stops and errors (481 link lost, 483 stopped on
 * this phone, 484 the partner left, 485 and 486 the user left, 487 sync timeout, 488 the partner
 * stopped, 491 send error, 492 file error, 494 not enough space).
 */
public class MigrationItem {
    public static final String FOLDER_MIME_TYPE = "meizu_stream/tar";

    /** Item type, e.g. 65793 for an apk. Its action type is {@link #toActionType(int)}. */
    public int type;
    /** Item type of the settings sub-action the item belongs to, 0 for other items. */
    public int subType;
    /** Action type (257 apps, 518 images, ...) the item is sent and restored by. */
    public int actionId;
    /** Name the item was posted with: the source file or folder name. */
    public String name;
    /** Name the item is stored under on the receiver (key 2049 of the item header). */
    public String fileName;
    /** Target folder on the receiver, relative to the external storage directory (key 2052). */
    public String folder;
    /** Sender: the source path. Receiver: the path the item was written to. */
    public String path;
    /** Path handed to the media scanner once the item is on the receiver. */
    public String hint;
    /** Path whose extension tells the media scanner what the item is. */
    public String sourcePath;
    /** Sender only: content URI to read the item through when it is not read from its path. */
    public Uri contentUri;
    /** Sender only: false when {@link #contentUri} may stand in for an unreadable path. */
    public boolean direct = true;
    public String mimeType;
    public long totalLength;
    public long transferedLength;
    public long modifiedTime;
    public int status = 190;
    /** Final status of the item, set once it is complete. */
    public int resultCode;

    /**
     * Only the tar stream type marks a folder.
     */
    public static boolean isFolderType(String mimeType) {
        return FOLDER_MIME_TYPE.equals(mimeType);
    }

    /**
     * Types above 0xFFFF carry their action type in the upper bits: 65793 (0x10101) gives 257.
     * Smaller values already are action types and come back unchanged.
     */
    public static int toActionType(int type) {
        return type > 0xFFFF ? type >> 8 : type;
    }

    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isSuccessCode(int status) {
        return isSuccess(status);
    }

    public static boolean isErrorStatus(int status) {
        return status >= 400 && status < 600;
    }

    /**
     * A status that ends the share: every error code.
     */
    public static boolean isStopStatus(int status) {
        return isErrorStatus(status);
    }

    public static boolean isFailed(int status) {
        return isErrorStatus(status);
    }

    /**
     * Success is not terminal: the recorded reason starts at 200 and an error may still replace
     * it.
     */
    public static boolean isTerminalStatus(int status) {
        return isErrorStatus(status);
    }

    /**
     * Turns the stop reason the partner sent into the status this phone reports. A partner that
     * stopped a running transfer (483) gives 488, a partner that left the migration (485, 486)
     * gives 484. Other codes, such as 494 for no space, keep their meaning; a missing reason is a
     * link error.
     */
    public static int toTransferStatus(Integer remoteStatus) {
        if (remoteStatus == null) {
            return 481;
        }
        switch (remoteStatus) {
            case 483:
                return 488;
            case 485:
            case 486:
                return 484;
            default:
                return remoteStatus;
        }
    }

    @Override
    public String toString() {
        return "MigrationItem [type=" + type + ", action=" + actionId + ", name=" + name
                + ", fileName=" + fileName + ", folder=" + folder + ", path=" + path
                + ", mimeType=" + mimeType + ", length=" + totalLength + ", sent=" + transferedLength
                + ", status=" + status + "]";
    }
}
