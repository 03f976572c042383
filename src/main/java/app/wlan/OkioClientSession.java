/*
 * Sends migration items to a receiver over a TCP socket from a session thread. run connects with
 * retries, then takes batches from the TransferManager one after another. For each item it sends
 * an item header, waits for the reply, and, when asked, streams the body: a plain file as raw
 * chunks or a folder as a tar stream. Session and batch start and finish notices are HeaderSets
 * that nest the header still pending under key 2305, so they travel inside the next header
 * actually sent. stop() flags the loop, ends connect retries and closes the socket so blocked I/O
 * fails.
 */
package app.wlan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.Okio;
import okio.Source;
import transfer.ActionCallback;
import transfer.ActionEvent;
import transfer.FileInfo;
import transfer.MigrationItem;
import transfer.TransferManager;
import transfer.TransferTask;
import org.kamranzafar.jtar.TarOutputStream;

class OkioClientSession extends SessionThread {
    /**
     * Upper bound in bytes for each read-and-write step of sendSingleFile; a read may return fewer
     * bytes.
     */
    private static int maxChunkSize = 65535;
    private Context context = null;
    private BlockingFlag batchLock = null;
    /**
     * Set by runSessionChain when no waiting action is left; run then leaves its loop instead of
     * waiting for more batches.
     */
    private boolean finished = false;
    /**
     * The item being sent and, below, its file view; both are replaced by prepareItem for each
     * item and read by the header builders and send methods.
     */
    private MigrationItem itemInfo = null;
    private FileInfo fileInfo = null;
    private TransferManager shareManager = null;
    private CommandChannel listener = null;
    /**
     * The action whose batches are being sent; set by onSessionStart, cleared when the session
     * chain runs out, and used as the start point for nextWaitingAction.
     */
    private ActionBase currentAction = null;
    private String host = null;

    /**
     * Reused for every chunk in sendSingleFile; cleared before each read and after each file so no
     * bytes carry over to the next item.
     */
    private Buffer buffer = new Buffer();

    /**
     * Resets batchLock whenever the transfer manager reports an event; run waits on the same flag
     * with a timeout of 100 between polls, and stop resets it too.
     */
    private ActionCallback batchListener = new ActionCallback() {
        @Override
        public void onEvent(ActionEvent event) {
            batchLock.reset();
        }
    };

    /**
     * Set when run starts and cleared by stop; connectWlanSocket checks it before each attempt, so
     * a stop ends the retry loop.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    public OkioClientSession(Context context, WeakReference<Handler> reference, CommandChannel listener) {
        super(context, reference);
        this.context = context;
        this.listener = listener;
        String address = WlanHelper.getServerAddress(context);
        // Falls back to a fixed address when WlanHelper finds none; setHost can still replace it
        // before run connects.
        host = address == null ? "192.168.43.1" : address;
        this.shareManager = TransferManager.getInstance(this.context);
        batchLock = new BlockingFlag();
    }

    @Override
    public void stop() {
        // Order matters: stopped is seen by the run loop and the folder walk, running ends connect
        // retries, and closing the socket last makes a write or read in progress fail instead of
        // blocking.
        MzLog.debugWithTag("OkioClientSession", "Session stopped");
        batchLock.reset();
        stopped = true;
        running.set(false);
        closeSocket();
    }

    /**
     * Picks the body format from the mime type; returns -1 when prepareItem produced no file view.
     */
    private int sendItem(ActionEvent event) {
        if(fileInfo == null) {
            MzLog.debugWithTag("OkioClientSession", "error!!! sendFileByWlanW  fileInfo is null!");
            return -1;
        }
        if(MigrationItem.isFolderType(fileInfo.mimeType)) {
            return sendFolder(event);
        } else {
            return sendSingleFile(event);
        }
    }

    /**
     * Returns 200 when the folder was sent. Returns 491 when writing fails (a stop closes the
     * socket, so writing fails then too), and the end marker is skipped then.
     */
    private int sendFolder(ActionEvent event) {
        MzLog.debugWithTag("OkioClientSession", "DMRCrash sendJtarStream  iteminfo " + this.itemInfo);

        long startTime = System.currentTimeMillis();
        BaseTarWriter session;
        TarOutputStream writer;
        resetSendState();
        try {
            session = new TarClientSession();
            // The tar stream writes straight into the socket's output stream and is not closed
            // here, so the socket stays usable for later headers.
            writer = new TarOutputStream(outputStream);
            // Entry names start at "/" relative to the item's folder, so the folder's own path
            // never appears in an entry name.
            sendFolderFiles(session, "/", new File(this.itemInfo.path), writer, event);
            session.writeEndMarker(this.itemInfo.path, writer, event, bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            return 491;
        }
        long interval  = System.currentTimeMillis() - startTime;
        MzLog.debugWithTag("OkioClientSession", "DMRCrash sendJtarStream Done,  iteminfo " + this.itemInfo +" interval " + interval);

        return 200;
    }

    /**
     * Depth-first walk that adds one path segment per subfolder: for an item folder holding
     * a/b.jpg, the call for a gets prefix "/a/" and the entry is named "/a/b.jpg". Returns false
     * when a folder cannot be listed or a stop is seen.
     */
    private boolean sendFolderFiles(BaseTarWriter session, String prefix,
                                    File dir, TarOutputStream out, TransferTask.ProgressListener observer)
            throws IOException {
        File[] files = dir.listFiles();
        if(files == null) {
            MzLog.debugWithTag("OkioClientSession", "folder is error. "+ dir);
            return false;
        }

        for (File file : files) {
            // Checked before each child, so a stop ends the walk between files rather than inside
            // an entry.
            if(stopped) {
                return false;
            }

            if (file.isDirectory()) {
                sendFolderFiles(session, prefix + file.getName() + File.separator, file,
                        out, observer);
            } else {
                session.writeTarEntries(prefix, out, file, observer, bufferSize);
            }
        }
        return true;
    }

    /**
     * Copies at most fileInfo.length bytes from the opened file to the socket; returns 200 only
     * when that full count was written, and 491 on an exception, a file that ends early, or a
     * source that could not be opened.
     */
    private int sendSingleFile(ActionEvent event) {
        long transferedBytes = 0;
        MzLog.debugWithTag("OkioClientSession", "DMRCrash sendSingleFile, batchinfo :" + event +
                "\n iteminfo " + this.itemInfo);
        long startTime = System.currentTimeMillis();
        boolean error  = false;
        Source source = null;

        try
        {
            // read content from the file
            source = Okio.buffer(Okio.source(fileInfo.open(context)));

            transferedBytes = 0;
            TransferTask progress = new TransferTask();

            // then read input stream and send it
            while (outputStream != null && transferedBytes < fileInfo.length) {
                long copyLength = 0;

                long leftBytes = fileInfo.length-transferedBytes;
                copyLength = (leftBytes<=maxChunkSize)
                        ? (int) leftBytes : maxChunkSize;

                buffer.clear();
                // read may return fewer bytes than asked, or -1 when the file ends early; a file
                // that grew after its length was recorded is cut at that length.
                copyLength = source.read(buffer, copyLength);
                if (copyLength > 0) {
                    buffer.writeTo(outputStream, copyLength);
                    buffer.flush();
                    transferedBytes += copyLength;
                }

                // Progress is reported per chunk with that chunk's size, while itemInfo keeps the
                // running total; a -1 read ends the loop, and the check below then counts it as a
                // failure.
                if (copyLength != -1) {
                    itemInfo.transferedLength = transferedBytes;
                    progress.transferedSize = copyLength;
                    event.notifyTask(progress);
                } else {
                    MzLog.debugWithTag("OkioClientSession", " mFileInfo " + fileInfo + " exhausted");
                    break;
                }
            }

            if(transferedBytes == fileInfo.length) {
                MzLog.debugWithTag("OkioClientSession", "Success to sendFile, finished send out file " + fileInfo.name + " length " + fileInfo.length);
            } else {
                MzLog.debugWithTag("OkioClientSession", "Fail to sendFile, interrupted when send out file " + fileInfo.name + " at " + transferedBytes + " of " + fileInfo.length);
                error = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            long interval  = System.currentTimeMillis() - startTime;
            MzLog.debugWithTag("OkioClientSession", "DMRCrash send out file " + fileInfo.name + " at " + transferedBytes + " of " + fileInfo.length +" interval " + interval);
            // Drops what a failed copy left behind so the shared buffer starts empty for the next
            // item.
            buffer.clear();
            try {
                if(source != null) {
                    source.close();
                } else {
                    MzLog.debugWithTag("OkioClientSession", "Error! a is null!");
                    error = true;
                }

                // Failures from the try block are turned into 491 here, after the source has been
                // closed.
                if(error){
                    MzLog.debugWithTag("OkioClientSession", "Error in [ sendFileByWlan ]!!!fileInfo.mFileName:" + fileInfo.name);
                    return 491;
                }

            } catch(Exception e) {
                e.printStackTrace();
                MzLog.debugWithTag("OkioClientSession", "Error when closing stream after send");
            }
        }

        return 200;
    }

    /**
     * One request and response round trip: writes the header, reads the reply and maps it through
     * handleResponse. 3 stands for a missing header or reply; run stops the share on any result
     * other than 1, 2 or 4.
     */
    private int sendHeader(HeaderSet header) {
        if (header == null) {
            MzLog.errorMessage("OkioClientSession", "The header is null when send the header.");
            return 3;
        }
        MzLog.verbose("OkioClientSession", "Send header = " + header);
        // Bounds the blocking wait for the receiver's reply.
        setSocketTimeout(20000L);
        HeaderSet resultHeader = WlanHelper.sendAndReceive(outputStream, inputStream, header);
        flushOutput();
        if (resultHeader == null) {
            MzLog.debugWithTag("OkioClientSession", "Response header is null");
            return 3;
        }
        MzLog.debugWithTag("OkioClientSession", "Response = " + resultHeader);
        return handleResponse(resultHeader);
    }

    /**
     * Refreshes the item from the file before its header is built, so the header carries the real
     * length. Example: the item recorded 1000 bytes and the file now has 1200; item.totalLength
     * becomes 1200, the owning action is adjusted from 1000 to 1200, and
     * actionManager.updateTotalLength is called. Returns false for a missing file or item or a
     * file in a stop status.
     */
    private boolean updateShareInfo(FileInfo file, MigrationItem item) {
        if(file == null || item == null) {
            MzLog.debugWithTag("OkioClientSession", "The file = " + file + ", share info = " + item);
            return false;
        }

        if(MigrationItem.isStopStatus(file.status)) {
            MzLog.debugWithTag("OkioClientSession", "The status of file is " + file.status);
            return false;
        }

        final String name = file.name;
        long totalBytes = item.totalLength;
        final long length = file.length;
        item.fileName = name;
        item.totalLength = length;
        if(totalBytes != length) {
            MzLog.debugWithTag("OkioClientSession", "total bytes = " + totalBytes + ", length = " + length);
            ActionBase action = actionManager.getAction(item.actionId);
            action.adjustTotalLength(totalBytes, length);
            actionManager.updateTotalLength();
        }
        return true;
    }

    private void prepareItem(MigrationItem item) {
        itemInfo = item;
        fileInfo = FileInfo.create(context, item);
    }


    /**
     * Last header of the share, sent by run after its loop; it nests whatever header is still
     * pending.
     */
    private HeaderSet buildShareFinishHeader(HeaderSet header) {
        HeaderSet result = new HeaderSet();
        result.setValue(776, 8);
        result.setValue(772, 0x01);
        // The receiver ends its side with the same status, so a stop made here is not taken as a
        // success there.
        result.setValue(773, shareStatus);
        result.setValue(2305, header);

        MzLog.debugWithTag("OkioClientSession", " buildShareFinishHeader " + result);
        return result;
    }

    /**
     * Closes a session; carries the action type under key 775 and nests the pending header so it
     * travels with the next header sent.
     */
    public HeaderSet buildSessionFinishHeader(ActionBase action, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", "The session is finished. action = " + action);
        HeaderSet result = new HeaderSet();
        result.setValue(776, 6);
        result.setValue(775, action.getActionType());
        result.setValue(772, 0x01);
        result.setValue(2305, header);
        return result;
    }

    /**
     * Closes a batch; like the other notices it is only sent nested inside a later header.
     */
    private HeaderSet buildBatchFinishHeader(ActionEvent event, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", "The batch is finished. batchInfo = " + event);
        HeaderSet result = new HeaderSet();
        result.setValue(776, 2);
        result.setValue(772, 0x01);
        result.setValue(2305, header);
        return result;
    }

    /**
     * Tries up to 21 times, because the post-increment test lets retryTimes 0 through 20 pass,
     * with a 4000 ms connect timeout and a 200 ms pause after each failure; each failed socket is
     * closed before the next try.
     */
    private boolean connectWlanSocket() {
        if(this.host == null) {
            MzLog.debugWithTag("OkioClientSession", "The host is null.");
            return false;
        }
        MzLog.debugWithTag("OkioClientSession", "connectWlanSocket mHost : " + this.host);
        InetSocketAddress inetSocketaddres = new InetSocketAddress(this.host, 48004);
        final int maxRetryTimes = 20;
        int retryTimes = 0;
        while (retryTimes++ <= maxRetryTimes) {
            try {
                // run sets running before calling this, and stop() clears it, which ends the
                // retries here.
                if(!running.get()) {
                    MzLog.errorMessage("OkioClientSession", "client session is stopped, stop connecting!");
                    return false;
                }
                socket = createSocket(context);
                // Close waits up to 4 seconds for unsent data, and bandwidth is preferred over
                // connection time and latency.
                socket.setSoLinger(true, 4);
                socket.setPerformancePreferences(0, 0, 1);
                socket.connect(inetSocketaddres, 4000);
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                break;
            } catch (Exception e) {
                MzLog.errorMessage("OkioClientSession", "Failed to connect server: " + e);
                e.printStackTrace();
                closeSocket();
                try {
                    Thread.sleep(200);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        MzLog.debugWithTag("OkioClientSession", "connectWlanSocket end! mWlanSocket=" + socket + ", mInetSocketaddres=" + inetSocketaddres);
        // Success is judged from socket being set once the loop ends.
        return socket != null;
    }

    /**
     * Describes the next item before its body: name, length, modification time, item type, mime
     * type, folder, action id and the action's overall total under key 1282. It must follow
     * prepareItem, since it reads fileInfo and itemInfo.
     */
    private HeaderSet buildItemInformationHeader(HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", "buildItemInformationHeader mFileInfo.mFileName=" + fileInfo.name);
        HeaderSet result = new HeaderSet();
        result.setValue(2049, fileInfo.name);
        result.setValue(1537, fileInfo.length);
        // TIME_STAMP (1281) takes a Long, so it carries the file's modification time; the int item
        // type it was given threw IllegalArgumentException. The item type goes under ARG_TWO.
        result.setValue(1281, itemInfo.modifiedTime);
        result.setValue(778, itemInfo.type);
        // Use the default mime type when the file's mime type is null.
        String mimeType = fileInfo.mimeType;
        result.setValue(2053, mimeType == null ? "*/*" : mimeType);
        result.setValue(2052, itemInfo.folder);
        result.setValue(775, itemInfo.actionId);

        ActionBase action = actionManager.getAction(itemInfo.actionId);
        result.setValue(1282, action.getTotalLength());

        result.setValue(776, 3);
        result.setValue(772, 0x01);
        result.setValue(2305, header);
        return result;
    }

    /**
     * Opens a session with the action type and total length; the selected count is added only when
     * not negative, so a negative count leaves key 1538 out.
     */
    public HeaderSet buildSessionInfoHeader(ActionBase action, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", " buildSessionInfoHeader " + action);
        HeaderSet result = new HeaderSet();
        result.setValue(776, 4);
        result.setValue(775, action.getActionType());
        result.setValue(1537, action.getTotalLength());

        result.setValue(772, 0x01);

        long selected = action.getSelectedCount();
        if (selected >= 0) {
            result.setValue(1538, selected);
        }

        result.setValue(2305, header);
        return result;
    }

    /**
     * Looks up the action by the event's action type; the selected count and the sub-action count
     * are each added only when not negative.
     */
    private HeaderSet buildBatchInfoHeader(ActionEvent event, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", " buildBatchInfoHeader " + event);
        HeaderSet result = new HeaderSet();
        ActionBase action = actionManager.getAction(event.actionType);
        result.setValue(776, 1);
        result.setValue(775, event.actionType);
        result.setValue(2052, event.path);
        result.setValue(772, 0x01);
        result.setValue(1537, action.getTotalLength());

        long selected = action.getSelectedCount();
        if (selected >= 0) {
            result.setValue(1538, selected);
        }

        int subActionSize = action.getCount();
        if (subActionSize >= 0) {
            result.setValue(778, subActionSize);
        }

        result.setValue(2305, header);
        return result;
    }

    /**
     * Fallback when takeNextBatch yields nothing; it uses the same fetch flag as a skipped action.
     */
    private ActionEvent takeAvailableBatch() {
        return shareManager.fetchBatch(true);
    }

    /**
     * Fetches with false while the current action proceeds and with true once it is marked
     * skipped; currentAction must be set.
     */
    private ActionEvent takeNextBatch() {
        boolean bSkipCurrentActionment  = currentAction.isSkipped();

        if(!bSkipCurrentActionment) {
            return shareManager.fetchBatch(false);
        } else {
            return shareManager.fetchBatch(true);
        }
    }


    /**
     * Posts the final shareStatus to the handler after the finish header has been sent.
     */
    private void onShareFinish() {
        MzLog.debugWithTag("OkioClientSession", " onShareFinish, send MSG_ALL_SESSIONS_SHARE_FINISH");
        sendMessage(21, shareStatus, -1, null);
    }

    /**
     * Closes every action that has finished adding batches and opens the next waiting one,
     * recursing while those are finished too. Example with A and B finished and C still adding:
     * finish A, start B, finish B, start C, each header nesting the one before, and currentAction
     * ends as C. With nothing waiting, finished is set.
     */
    private HeaderSet runSessionChain(ActionBase action, HeaderSet header) {
        if (action.isBatchAddFinished()) {
            // current session finished.
            header = onSessionFinish(action, header);
            // next session.

            ActionBase nextAction = actionManager.nextWaitingAction(currentAction);

            MzLog.debugWithTag("OkioClientSession", "DMRCrash nextAction " + nextAction );
            if(nextAction == null) {
                finished = true;
                currentAction = null;
                return header;
            }

            header = onSessionStart(nextAction, header);

            return runSessionChain(nextAction, header);
        }

        return header;
    }

    /**
     * Marks the batch done and notifies the handler; only a batch whose action type matches the
     * current action can close that session through runSessionChain.
     */
    private HeaderSet onBatchFinish(ActionEvent event, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", " onBatchFinish "+ event);
        event.status = 2;
        sendMessage(11, -1, -1, event);
        header = buildBatchFinishHeader(event, header);

        int actionType = MigrationItem.toActionType(event.actionType);
        if (currentAction != null && actionType == currentAction.getActionType()) {
            header = runSessionChain(actionManager.getActionByType(actionType), header);
        }

        return header;
    }

    private HeaderSet onBatchStart(ActionEvent event, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", " onBatchStart "+ event);
        event.status = 1;
        sendMessage(10, -1, -1, event);
        header = buildBatchInfoHeader(event, header);
        return header;
    }

    /**
     * Making the action current here is what lets nextWaitingAction continue from it on the next
     * lookup.
     */
    private HeaderSet onSessionStart(ActionBase action, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", " onSessionStart "+action);
        this.currentAction = action;
        sendMessage(12, -1, -1, action);
        header = buildSessionInfoHeader(action, header);
        return header;
    }

    private HeaderSet onSessionFinish(ActionBase action, HeaderSet header) {
        MzLog.debugWithTag("OkioClientSession", " onSessionFinish "+action);
        sendMessage(13, -1, -1, action);
        header = buildSessionFinishHeader(action, header);
        return header;
    }


    /**
     * Only takes effect if called before run reaches connectWlanSocket.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Runs the whole share on this thread: connect, open the first session, then loop sending one
     * item per pass until the chain finishes, a stop is seen or a reply ends the share, and
     * finally send the share finish header and release the socket and the Wi-Fi lock.
     */
    @Override
    public void run() {
        running.set(true);
        if(!connectWlanSocket()) {
            return;
        }

        ActionBase nextAction = actionManager.nextWaitingAction(currentAction);
        // With no waiting action there is nothing to share; the socket is closed and no finish
        // header is sent.
        if(nextAction == null) {
            MzLog.errorMessage("OkioClientSession", "Error, The action is null.");
            closeSocket();
            return;
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A high-performance Wi-Fi lock is held for the whole transfer and released only at the
        // end of run, after the socket is closed.
        WifiManager.WifiLock mLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "OkioClientSession");
        mLock.acquire();

        HeaderSet header = null;
        sendMessage(18, -1, -1, null);

        ActionEvent event = null;
        HeaderSet itemHeader = null;
        int httpStatus;
        // The session info header is not sent yet; it stays pending and goes out nested in the
        // first item header.
        header = onSessionStart(nextAction, header);
        boolean isTakeBatchReday = false;
        ActionEvent preBatchEvent = null;
        // Registered before the loop so batch events reset batchLock while items are sent;
        // unregistered once the loop ends.
        shareManager.registerListener(batchListener);
        batchLock.signal();
        while (!stopped) {

            // A batch is fetched when there is none, and again on every pass while a fallback
            // batch is in use, so a batch of the current action replaces the fallback as soon as
            // one is available.
            if (event == null || isTakeBatchReday) {
                event = takeNextBatch();
                if (event == null) {
                    if(preBatchEvent == null) {
                        // Fallback only when the current action has nothing; the batch is kept in
                        // preBatchEvent across passes until it runs out.
                        preBatchEvent = takeAvailableBatch();
                        if (preBatchEvent == null) {
                            MzLog.debugWithTag("OkioClientSession", "Need wait for the next batch.");

                            // No batch at all: the session chain may close finished actions and
                            // open the next; if none is left, finished ends the loop, otherwise
                            // the loop waits up to 100 and polls again.
                            header = runSessionChain(currentAction, header);
                            if (!finished) {
                                // CurrentAction is not finished, should wait for the new item.
                                MzLog.debugWithTag("OkioClientSession", " batch mBatchLock.waitForResult ");
                                batchLock.waitForSignalTimeout(100);

                                continue;
                            } else {
                                break;
                            }
                        }

                    }
                    event = preBatchEvent;
                    isTakeBatchReday = true;

                } else if(isTakeBatchReday) {
                    MzLog.debugWithTag("OkioClientSession", "CurrentAction batch prepare reday, batchInfo type = " + event.actionType);
                    isTakeBatchReday = false;
                }

                header = onBatchStart(event, header);

                batchLock.reset();
            }

            // Each pass sends one item; a null item means the batch has no more items.
            MigrationItem item = event.getItem();
            // The batch finish.
            if (item == null) {
                header = onBatchFinish(event, header);
                if (isTakeBatchReday) {
                    preBatchEvent = null;
                    isTakeBatchReday = false;
                }
                if (!finished) {
                    MzLog.debugWithTag("OkioClientSession", " iteminfo mBatchLock.waitForResult ");
                    batchLock.waitForSignalTimeout(100);
                    event = null;

                    continue;
                }

                break;
            }

            // One batch.
            prepareItem(item);
            // Update current file's info for sending to client.
            if (!updateShareInfo(this.fileInfo, this.itemInfo)) {
                MzLog.debugWithTag("OkioClientSession", "update the share info error.");
                // Nothing is sent for this item and the next pass reads from the same event again.
                continue;
            }

            itemInfo.status = 192;
            sendMessage(7, -1, -1, itemInfo);
            // Build the item info
            itemHeader = buildItemInformationHeader(header);
            // Sends the item header, with any pending session or batch headers nested in it, and
            // waits for the receiver's answer.
            httpStatus = sendHeader(itemHeader);

            itemHeader.clear();
            // The pending headers went out with the item header.
            header = null;

            // 1: send the body; 4: count the item as fully transferred without a body; 2: go on to
            // the next item; any other value stops the share.
            if (httpStatus == 1) {
                httpStatus = sendItem(event);
                itemInfo.status = httpStatus;
                resultCode = httpStatus;
                sendMessage(8, -1, -1, itemInfo);

                // Set the status for the item.
                if (MigrationItem.isStopStatus(httpStatus)) {
                    MzLog.errorMessage("OkioClientSession", "The share will be stopped, status = " + httpStatus);
                    // Keeps the first stop reason; a later one does not overwrite it.
                    if (!MigrationItem.isStopStatus(shareStatus)) {
                        shareStatus = httpStatus;
                    }
                    break;
                }
            } else if (httpStatus == 4) {
                itemInfo.status = 201;
                TransferTask progress = new TransferTask();
                // Reports the item's full length as progress so the batch's progress still reaches
                // that length without a body.
                progress.transferedSize = itemInfo.totalLength;
                event.notifyTask(progress);
                sendMessage(8, -1, -1, itemInfo);
            } else if(httpStatus != 2) {
                if (!MigrationItem.isStopStatus(shareStatus)) {
                    // Same first-reason rule, with 481 for an unexpected reply.
                    shareStatus = 481;
                }
                break;
            }
        }

        shareManager.unregisterListener(batchListener);
        // Reached after every exit from the loop, including stops and error breaks.
        header = buildShareFinishHeader(header);
        sendHeader(header);
        onShareFinish();

        closeSocket();

        mLock.release();
    }
}
