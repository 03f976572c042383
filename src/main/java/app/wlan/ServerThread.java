package app.wlan;

import android.content.Context;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.TarEntryFactory;
import com.quadato.datamigration.util.TarGenerator;

import org.kamranzafar.jtar.TarEntry;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tar.TarDataSource;
import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferTask;

/**
 * Receiver side of the data session on TCP 48004. Reads the sender's frames: each item header
 * (operation 3) carries, nested under key 2305, the session (4, 6) and batch (1, 2) headers that
 * went before it; the last frame is the share finish (8). Every frame gets one reply. Accepted
 * items are written under the external storage directory, a file as its raw bytes, a folder as a
 * tar stream ended by the ".MigrationEOF/" entry. Progress and results go to the service as the
 * same messages the sender's session posts.
 */
class ServerThread extends SessionThread {
    private static final String TAG = "ServerThread";
    private static final int BLOCK = 512;

    private final WlanCommandThread commandThread;
    private final String externalDir;
    private final List<ActionEvent> openBatches = new ArrayList<>();
    private ActionEvent currentBatch;
    private boolean batchFailed;
    private final byte[] copyBuffer = new byte[64 * 1024];

    ServerThread(Context context, Socket socket, WeakReference<Handler> handlerRef, WlanCommandThread commandThread) {
        super(context, handlerRef);
        this.socket = socket;
        this.commandThread = commandThread;
        this.externalDir = EnvironmentUtil.getExternalStorageDirectory(context).getPath();
        // Folders arrive with UTF-8 names when the peer streams tar; the replies tell it so.
        this.bufferSize = WlanProtocol.getInstance(context).getAdoptedCapability().isSupportTarStream() ? 2 : 1;
    }

    @Override
    public void run() {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            MzLog.errorMessage(TAG, "The socket is not usable: " + e);
            keepStatus(481);
            finish();
            return;
        }
        sendMessage(18, -1, -1, null);
        // A stop request does not end the loop here: the sender still sends its share finish, or
        // its socket closes and the read fails.
        while (true) {
            HeaderSet header = WlanHelper.readResponse(inputStream);
            if (header == null) {
                continue;
            }
            Integer op = (Integer) header.getValue(776);
            if (op == null) {
                continue;
            }
            if (op == 19) {
                // The read failed: the sender is gone or the socket was closed here.
                keepStatus(481);
                break;
            }
            List<HeaderSet> chain = new ArrayList<>();
            for (HeaderSet h = (HeaderSet) header.getValue(2305); h != null; h = (HeaderSet) h.getValue(2305)) {
                chain.add(0, h);
            }
            for (HeaderSet pending : chain) {
                handlePending(pending, header);
            }
            if (op == 3) {
                if (!receiveItem(header)) {
                    break;
                }
            } else if (op == 8) {
                Integer reason = (Integer) header.getValue(773);
                if (reason != null && MigrationItem.isStopStatus(reason)) {
                    keepStatus(MigrationItem.toTransferStatus(reason));
                }
                reply(8, 1);
                break;
            } else {
                reply(op, 1);
            }
        }
        finish();
    }

    private void finish() {
        closeSocket();
        MzLog.debugWithTag(TAG, "The receive session ends, status = " + shareStatus);
        sendMessage(21, shareStatus, -1, null);
    }

    private void keepStatus(int status) {
        if (!MigrationItem.isStopStatus(shareStatus)) {
            shareStatus = status;
        }
    }

    private void reply(int op, int code) {
        HeaderSet reply = new HeaderSet();
        reply.setValue(776, op);
        reply.setValue(772, 3);
        reply.setValue(773, code);
        reply.setValue(778, bufferSize);
        WlanHelper.sendRequest(outputStream, reply);
    }

    /**
     * Session and batch headers that travelled inside a later frame, oldest first. A batch start
     * takes its item type from the item header it came in.
     */
    private void handlePending(HeaderSet header, HeaderSet outer) {
        Integer op = (Integer) header.getValue(776);
        if (op == null) {
            return;
        }
        switch (op) {
            case 4: {
                ActionBase action = findAction((Integer) header.getValue(775));
                if (action == null) {
                    return;
                }
                Long total = (Long) header.getValue(1537);
                if (total != null) {
                    action.setTotalLength(total);
                }
                sendMessage(12, -1, -1, action);
                break;
            }
            case 1: {
                Integer actionType = (Integer) header.getValue(775);
                String path = (String) header.getValue(2052);
                ActionEvent batch = findOpenBatch(actionType, path);
                if (batch == null) {
                    batch = new ActionEvent(actionType == null ? 0 : actionType);
                    batch.path = path;
                    batch.opType = 1;
                    Integer itemType = outer != null ? (Integer) outer.getValue(778) : null;
                    batch.code = itemType == null ? 0 : itemType;
                    batch.subType = batch.code;
                    batch.status = ActionEvent.STATUS_RUNNING;
                    openBatches.add(batch);
                    actionManager.updateBatchAction(batch);
                    sendMessage(10, -1, -1, batch);
                }
                currentBatch = batch;
                break;
            }
            case 2: {
                ActionEvent batch = currentBatch;
                if (batch == null) {
                    return;
                }
                batch.status = batchFailed ? ActionEvent.STATUS_FAILED : ActionEvent.STATUS_FINISHED;
                openBatches.remove(batch);
                currentBatch = null;
                batchFailed = false;
                sendMessage(11, -1, -1, batch);
                // The sender is told the space left; -1 means the size is unknown and is not sent.
                long available = EnvironmentUtil.getAvailableSize(context);
                if (commandThread != null && available > 0) {
                    commandThread.sendAvailableSize(available);
                }
                break;
            }
            case 6: {
                ActionBase action = actionManager.getAction(intValue(header.getValue(775)));
                if (action != null) {
                    sendMessage(13, -1, -1, action);
                }
                break;
            }
            default:
                break;
        }
    }

    private ActionBase findAction(Integer type) {
        if (type == null) {
            return null;
        }
        ActionBase action = actionManager.getAction(type);
        if (action == null) {
            action = actionManager.createAction(type);
            action.setSelected(true);
            actionManager.addAction(action, true);
        }
        return action;
    }

    private ActionEvent findOpenBatch(Integer actionType, String path) {
        for (ActionEvent batch : openBatches) {
            if (actionType != null && batch.actionType == actionType
                    && (path == null ? batch.path == null : path.equals(batch.path))) {
                return batch;
            }
        }
        return null;
    }

    private static int intValue(Object value) {
        return value instanceof Integer ? (Integer) value : -1;
    }

    /**
     * Replies to the item header and takes the item in. Returns false when the share can not go
     * on: the stream broke or there is no room for the item.
     */
    private boolean receiveItem(HeaderSet header) {
        MigrationItem item = new MigrationItem();
        item.name = (String) header.getValue(2049);
        item.fileName = item.name;
        Long length = (Long) header.getValue(1537);
        item.totalLength = length == null ? 0 : length;
        Long time = (Long) header.getValue(1281);
        item.modifiedTime = time == null ? 0 : time;
        item.actionId = intValue(header.getValue(775));
        Integer type = (Integer) header.getValue(778);
        item.type = type == null ? item.actionId : type;
        item.subType = item.type;
        item.mimeType = (String) header.getValue(2053);
        item.folder = (String) header.getValue(2052);
        boolean folder = MigrationItem.isFolderType(item.mimeType);

        File target = targetOf(item, folder);
        if (target == null) {
            MzLog.errorMessage(TAG, "Refuse the item outside the storage: " + item);
            reply(3, 2);
            return true;
        }
        item.path = target.getPath();
        item.hint = item.path;
        item.sourcePath = item.path;

        long available = EnvironmentUtil.getAvailableSize(context);
        if (available > 0 && item.totalLength > available) {
            MzLog.errorMessage(TAG, "No room for " + item.name + ": " + item.totalLength + " > " + available);
            keepStatus(494);
            reply(3, 494);
            return true;
        }
        if (!folder && isMediaType(item.type) && target.isFile() && target.length() == item.totalLength) {
            reply(3, 4);
            item.status = 201;
            item.transferedLength = item.totalLength;
            notifyProgress(item.totalLength);
            sendMessage(8, -1, -1, item);
            return true;
        }
        reply(3, 1);
        item.status = 192;
        sendMessage(7, -1, -1, item);
        try {
            if (folder) {
                receiveFolder(target);
            } else {
                receiveFile(item, target);
            }
            if (item.modifiedTime > 0 && !folder) {
                target.setLastModified(item.modifiedTime);
            }
            item.status = 200;
        } catch (IOException e) {
            MzLog.errorMessage(TAG, "Receiving " + item.name + " failed: " + e);
            item.status = 481;
            batchFailed = true;
            keepStatus(481);
            sendMessage(8, -1, -1, item);
            return false;
        }
        sendMessage(8, -1, -1, item);
        return true;
    }

    /**
     * A file goes to folder/name, a folder's entries go under folder. Null when the result
     * leaves the external storage directory.
     */
    private File targetOf(MigrationItem item, boolean folder) {
        if (item.folder == null || (!folder && item.name == null)) {
            return null;
        }
        File base = new File(externalDir + File.separator + item.folder);
        File target = folder ? base : new File(base, item.name);
        return isInside(new File(externalDir), target) ? target : null;
    }

    private static boolean isInside(File dir, File file) {
        try {
            String root = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(root) || path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Types whose file is the restored data itself (images, videos, music, files, documents): an
     * equal file already there needs no second copy.
     */
    private static boolean isMediaType(int type) {
        switch (type) {
            case 132609:
            case 132865:
            case 133121:
            case 133633:
            case 134145:
                return true;
            default:
                return false;
        }
    }

    private void notifyProgress(long bytes) {
        ActionEvent batch = currentBatch;
        if (batch != null) {
            batch.onProgress(bytes);
        }
    }

    private void receiveFile(MigrationItem item, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
        try {
            long left = item.totalLength;
            while (left > 0) {
                int read = inputStream.read(copyBuffer, 0, (int) Math.min(copyBuffer.length, left));
                if (read < 0) {
                    throw new EOFException("The stream ended " + left + " bytes before the end of " + item.name);
                }
                out.write(copyBuffer, 0, read);
                left -= read;
                item.transferedLength += read;
                notifyProgress(read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads 512-byte tar headers until the end marker. Names are relative to the folder; an entry
     * pointing outside it is read and dropped.
     */
    private void receiveFolder(File base) throws IOException {
        base.mkdirs();
        final InputStream in = inputStream;
        TarGenerator generator = new TarGenerator();
        TarDataSource source = new TarDataSource() {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return in.read(buffer, offset, length);
            }
        };
        byte[] block = new byte[BLOCK];
        while (true) {
            readFully(in, block);
            if (isZeroBlock(block)) {
                continue;
            }
            TarEntry entry = TarEntryFactory.createEntryFromBytes(bufferSize, block);
            if (TarGenerator.isEofEntry(entry)) {
                return;
            }
            File out = new File(base, entry.getName());
            long size = entry.getSize();
            if (!isInside(base, out)) {
                MzLog.errorMessage(TAG, "Drop the entry outside the folder: " + entry.getName());
                skip(in, size);
            } else if (entry.isDirectory()) {
                out.mkdirs();
            } else {
                generator.generateTarFile(source, entry, out.getPath(), new TransferTask.ProgressListener() {
                    @Override
                    public void onProgress(long bytes) {
                        notifyProgress(bytes);
                    }
                });
                if (out.length() != size) {
                    throw new EOFException("The tar entry " + entry.getName() + " ended early");
                }
                if (entry.getModTime() != null) {
                    out.setLastModified(entry.getModTime().getTime());
                }
            }
            if (!entry.isDirectory()) {
                skip(in, (BLOCK - size % BLOCK) % BLOCK);
            }
        }
    }

    private void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int read = in.read(buffer, done, buffer.length - done);
            if (read < 0) {
                throw new EOFException("The tar stream ended");
            }
            done += read;
        }
    }

    private void skip(InputStream in, long count) throws IOException {
        long left = count;
        while (left > 0) {
            int read = in.read(copyBuffer, 0, (int) Math.min(copyBuffer.length, left));
            if (read < 0) {
                throw new EOFException("The tar stream ended");
            }
            left -= read;
        }
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
