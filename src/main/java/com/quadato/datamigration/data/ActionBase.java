/*
 * Holds the state of one migration data type: its scanned items and tick state, counts and sizes,
 * status codes, transferred bytes and the batch of transfer events in flight. Work runs on a
 * thread from ActionThreadManager through ActionHandler, which turns messages 0 to 7 into calls to
 * the abstract prepareData, handleTask and handleFile and to the hooks. Results go out as numbered
 * messages to a weakly held handler. initHandler must run before the request and post methods.
 * prepare() opens a send round, in which sendData posts the items once; completeAction and
 * onTerminated stop the action and release its thread. InstallResultReceiver relays package
 * install results to two static subjects.
 */
package com.quadato.datamigration.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import backup.action.ActionThreadManager;
import backup.action.FileHelper;
import backup.action.MediaBucket;
import backup.action.ScanItem;

import transfer.ActionEvent;
import transfer.TransferManager;
import transfer.MigrationItem;
import transfer.TransferTask;

import app.migration.MigrationConfig;

import io.reactivex.subjects.PublishSubject;

public abstract class ActionBase {
  private static final String TAG = "ActionBase";
  /**
   * Static, so every constructed action overwrites it with the external storage path;
   * buildFilePath builds and bounds transfer paths against it.
   */
  public static String externalDir = null;

  protected Context context;
  protected WeakReference<Handler> handlerRef;
  protected FileHelper fileHelper;
  protected ActionManager dataManager;
  protected ActionThreadManager dbHelper;
  /**
   * Not assigned in this class; the item methods return early or skip work on null, except
   * copyItems and findMediaInfo, which need a list.
   */
  protected List<ScanItem> items;


  protected boolean selected = true;
  protected boolean hidden = false;
  protected int actionType;
  /**
   * Status codes read here: 1 after a reset, 1 and 2 busy for isIdle, 3 paused, 4 done and 5
   * failed, the last two final for isFinishedStatus. realStatus uses the same 4 and 5 in
   * notifyStatusChanged.
   */
  protected int status;
  protected int displayStatus;
  protected boolean locked;
  protected long transferredBytes;
  protected long lastTime;

  protected int selectedCount = 0;
  protected int successCount;
  protected int skipCount;
  protected int extraCount;
  protected int retryCount;

  protected boolean enabled;
  protected boolean paused;
  protected boolean completed;
  protected boolean skipped;
  protected int priority;
  protected boolean batchAdded;
  /**
   * Transfer events of the current batch; every access locks on the list itself.
   */
  private List<ActionEvent> batchItems;
  protected boolean fromCache;
  protected boolean autoStart;
  protected boolean removing;
  protected boolean systemOnly;
  protected int realStatus;
  protected String name;
  protected int nameResId;
  protected int count;
  protected long totalLength;
  protected int totalCount;
  protected int currentCount;
  protected int subType;
  protected Handler handler;
  /**
   * Set by stopAction and cleared by prepare; while set, sendMessage drops outgoing messages and
   * notifyStatusChanged reports realStatus 5.
   */
  protected AtomicBoolean cancelFlag;
  protected String cacheKey;
  protected String extra;
  /** Set by start(): the action's data has been asked for. */
  protected volatile boolean started;
  /** Set by the first sendData of a round; prepare() clears it for the next round. */
  protected boolean sendRequested;
  /** Share of the overall progress, in percent, given by the action manager. */
  protected int progressWeight;
  protected int sendMode;
  protected boolean groupEnd;
  protected boolean needsConfirm;
  /** The action's row shows a tick of its own, which the user touches to untick and retick it. */
  protected boolean expandable;
  /** The user may tick the action. */
  protected boolean selectable = true;
  /**
   * Static and shared by all actions: InstallResultReceiver pushes (session id, status) pairs
   * here, ordinary app installs to this subject and the micromsg install to the next.
   */
  protected static PublishSubject<Pair<Integer, Integer>> installStatusSubject = PublishSubject.create();
  protected static PublishSubject<Pair<Integer, Integer>> micromsgInstallSubject = PublishSubject.create();

  /**
   * Starts ticked, enabled and at status and realStatus 1, with the manager singletons fetched for
   * this context.
   */
  public ActionBase(Context context, WeakReference<Handler> handler) {
    this.extra = null;
    this.skipped = false;
    this.completed = false;
    this.systemOnly = false;
    this.hidden = false;
    this.totalLength = 0;
    this.count = 0;
    this.selectedCount = 0;
    this.selected = true;
    this.batchAdded = false;
    this.context = context;
    this.handlerRef = handler;
    this.status = 1;
    this.batchItems = new ArrayList<>();
    this.enabled = true;
    this.paused = false;
    this.retryCount = 0;
    this.skipCount = 0;
    this.autoStart = true;
    this.realStatus = 1;
    this.dataManager = ActionManager.getInstance(context);
    this.dbHelper = ActionThreadManager.getInstance(context);
    this.cancelFlag = new AtomicBoolean(false);
    this.cacheKey = dataManager.getCacheDir();
    this.fromCache = false;
    this.subType = 0;
    this.removing = false;
    this.extraCount = 0;
    this.lastTime = 0;
    externalDir = EnvironmentUtil.getExternalStorageDirectory(context).getPath();
  }

  /**
   * Joins the external directory, the item's folder and its file name, then rejects any result
   * whose canonical form leaves that directory: a folder of "../other" makes the call throw
   * IllegalArgumentException instead of returning a path.
   */
  protected String buildFilePath(MigrationItem file) {
    String path = externalDir + File.separator + file.folder + File.separator + file.fileName;
    if (!isInsideDir(externalDir, path)) {
      throw new IllegalArgumentException("File path is outside the storage directory: " + path);
    }
    return path;
  }

  /**
   * Canonical paths resolve ".." and symbolic links. The prefix gets a trailing separator so a
   * base of /a/b does not accept /a/bc/x, while the base itself counts as inside. A path that
   * cannot be resolved counts as outside.
   */
  private static boolean isInsideDir(String baseDir, String path) {
    try {
      String base = new File(baseDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }
  public abstract boolean prepareData();
  public abstract boolean handleTask(ActionEvent task);
  public abstract boolean handleFile(MigrationItem file);

  /**
   * Back to status 1 and ticked, but with enabled false the data counts as unread: getLoadState no
   * longer returns 0 and message 0 runs prepareData again.
   */
  public  void resetForRetry()  {
    this.status = 1;
    this.realStatus = 1;
    this.enabled = false;
    this.selected = true;
  }
  public void onStart() {}
  protected void onPreRun() {};
  protected void onProgress(int percent) {}
  /**
   * Count-based progress from currentCount over totalCount, unlike getProgressPercent, which works
   * on bytes.
   */
  public int getProgress() {
    return FileUtils.getPercentWithDefault(this.currentCount, this.totalCount, 0);
  }

  public int getProgressPercent() {
    if (totalLength <= 0) return 0;
    // Divides in double so long division does not truncate to 0: 250 of 1000 bytes gives 25. A
    // totalLength of 0 or less returns 0 before any division.
    return (int)((double)transferredBytes / totalLength * 100);
  }

  /**
   * Runs the action's work on its own thread. Messages: 0 prepare data, 1 prepare data and
   * complete, 2 handle a task, 3 handle a file, 4 pre-run, 5 progress, 6 start, 7 refresh list.
   */
  public class ActionHandler extends Handler {
    public ActionHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      MzLog.debugWithTag(TAG, "action name = " + name + ", message = " + msg.what);
      switch (msg.what) {
        case 0:
          if (enabled && dataManager.getStatus() == 1) {
            MzLog.debugWithTag(TAG, " prepare data is call twice and our migration is not started");
            break;
          }
          prepareData();
          break;
        case 3: {
          // obj carries the MigrationItem for message 3 (postFile) and the ActionEvent for message
          // 2 (postTask); any other type in obj fails the cast.
          MigrationItem file = (MigrationItem) msg.obj;
          handleFile(file);
          break;
        }
        case 2: {
          ActionEvent task = (ActionEvent) msg.obj;
          handleTask(task);
          break;
        }
        case 4:
          onPreRun();
          notifyStatusChanged();
          break;
        case 1:
          // Message 1 reads the data and then reports completion on the same thread, so
          // onBackupComplete runs only after prepareData has returned.
          prepareData();
          onBackupComplete(actionType);
            break;
        case 6:
          onStart();
          break;
        case 5:
            onProgress(msg.arg1);
            break;
        case 7:
            sendProgressIfNeeded();
            break;
        default:
            break;
      }
    }


  }

  /**
   * The cancel flag is set before notifying, so a stop with every item counted still reports
   * realStatus 5; the status message goes through postMessage, which ignores the flag. Last,
   * ActionThreadManager is asked to release the action's thread.
   */
  protected void stopAction() {
    MzLog.debugWithTag(TAG, "Stop the action name = " + name);
    cancelFlag.set(true);
    removing = false;
    notifyStatusChanged();
    dbHelper.releaseThread(actionType);
  }

  public void saveSelectedActionData() {
    MzLog.debugWithTag(TAG, " storeSelectedActionDataToDb mName " + name + " mActionType " + actionType);
    removing = true;
    // These types send 31 themselves once their rows are written. With "||" the condition was
    // always true, so 31 went out before those rows existed.
    if (actionType != 518 && actionType != 520
    && actionType != 519 && actionType != 257
    && actionType != 524) {
      sendMessage(31, -1, -1, null);
    }
  }

  /**
   * Recomputes selectedCount and totalLength from the ticked items. Images (518) and movies (519)
   * count the entries inside each bucket, other types one per row: ticked image buckets of 3 and 4
   * give 7. A count of 0 unticks the action, but a nonzero count does not tick it. Message 23
   * carries arg2 1 here and 0 from onCheckFinished.
   */
  public void updateSelectedCount(boolean needNotifyUi) {
    if (this.items != null) {
      selectedCount = 0;
      this.totalLength = 0;
      for (ScanItem item : this.items) {
        if (item.selected) {
          if (this.actionType == 518 || this.actionType == 519) {
            this.selectedCount += item.getCount();
          } else {
            this.selectedCount++;
          }
          this.totalLength += item.size;
        }
      }
      if (this.selectedCount == 0) {
        this.selected = false;
      }
    }
    if (needNotifyUi) {
      sendMessage(23, this.actionType, 1, null);
    }
  }

  /**
   * Must run before the request and post methods below, which send to handler directly. On role 1
   * the thread gets message 6 at once, which calls onStart.
   */
  public void initHandler() {
        HandlerThread thread = dbHelper.getThread(actionType, true);
        this.handler = new ActionHandler(thread.getLooper());
    if (MigrationConfig.getInstance(context).getRole() == 1) {
        handler.sendEmptyMessage(6);
    }

  }
  /**
   * Synchronized so concurrent callers compute and post realStatus one at a time. Once realStatus
   * is 4 or 5 it stays and nothing is posted. Otherwise fewer items done than total, or a cancel,
   * gives 5: 3 of 5 gives 5, while 5 of 5 without a cancel gives 4. Message 19 carries this
   * action.
   */
  protected synchronized void notifyStatusChanged() {
    MzLog.debugWithTag(TAG, "name = "+name+", current = " + currentCount + ", total = " + totalCount + ", status = " + realStatus);
    if (isFinishedStatus(realStatus)) {
      MzLog.debugWithTag(TAG, "No need notify. The status is " + realStatus);
      return;
    }

    if(currentCount < totalCount){
        realStatus = 5;
    } else if (cancelFlag.get()) {
      realStatus = 5;
    } else {
      realStatus = 4;
    }
    postMessage(19, -1, -1, this);
  }

  /**
   * batchAdded drops before the list is emptied, so isBatchAddFinished returns false from that
   * moment.
   */
  public void clearBatchItems() {
    this.batchAdded = false;
    synchronized (this.batchItems) {
      this.batchItems.clear();
    }
  }

  protected void sendProgressIfNeeded() {
    if(this.lastTime > 0){
      sendMessage(32, actionType, 0, null);
    }
  }
  /**
   * Only images and movies recount, as the sum of their buckets' counts; other types keep the
   * count built by insertItem or setCount. A null or empty list leaves count as it is.
   */
  public void computeItemCount() {
    List<ScanItem> itemList = getItems();
    if (itemList == null || itemList.size() == 0) return;
    if (actionType == 518 || actionType == 519) {
      count = 0;
      for (ScanItem item : itemList ) {
        count += item.getCount();
      }
    }
  }
  /**
   * Swaps a size of src for dst in the total: 100 with src 60 and dst 20 gives 60. A result of 0
   * or below is logged and held at 0, as with 100 - 150 + 0.
   */
  public void adjustTotalLength(long src, long dst) {
        this.totalLength = this.totalLength + dst - src;
    if (totalLength <= 0) {
        MzLog.debugWithTag(TAG, "totalLength is " + totalLength + ", dst = " + dst);
        totalLength = 0;
    }
  }

  /**
   * False until setBatchAdded(true); then true only when no event in the batch has status 0 or 1.
   * An empty batch counts as finished.
   */
  public boolean isBatchAddFinished() {
    if (!batchAdded) return false;
    synchronized (batchItems) {
      for (int i = 0; i < batchItems.size(); i++) {
        int currentStatus = batchItems.get(i).status;
        if (currentStatus == 0 || currentStatus == 1) {
          return false;
        }
      }
    }
    return true;
  }

  public int getStatus() {
    return status;
  }

  /**
   * Every inserted item raises count, but only a ticked one adds to totalLength, and selectedCount
   * stays as it is until updateSelectedCount runs. A non-negative index wins over autoSort.
   */
  public void insertItem(ScanItem item, boolean autoSort, int index) {
    if (this.items == null) return;

    this.count++;
    if(item.selected){
      this.totalLength += item.size;
    }
    if (index >= 0) {
      this.items.add(index, item);
    } else if (autoSort == false) {
      this.items.add(item);
    } else {
      insertSorted(items, item);
    }
  }
  /**
   * Linear scan that places the item before the first one whose initial is equal or greater:
   * initials a, c, c with a new c give index 1, ahead of the existing c items. Order holds only if
   * the list is already sorted by initial.
   */
  public void insertSorted(List<ScanItem> list, ScanItem item) {
    int i;
    int size = list.size();
    for (i = 0; i < size; ++i) {
      ScanItem existing = list.get(i);
      if (item.initial <= existing.initial) break;
    }
    list.add(i, item);
  }

  /**
   * Sent through sendMessage, so a cancelled action still sets realStatus 4 but its message 22 is
   * dropped.
   */
  public void onBackupComplete(int actionType) {
    MzLog.debugWithTag(TAG, "Action back up complete name = " + name);
    realStatus = 4;
    sendMessage(22, actionType, 0, null);
  }

  public void onTaskAdded(ActionEvent task) {}
  public void onFileDone(MigrationItem file) {
    successCount++;
  }

  /**
   * Equality is by actionType alone, so list lookups and removals treat any two actions of one
   * type as the same.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj != null && obj instanceof ActionBase) {
      ActionBase action = (ActionBase)obj;
      result = actionType == action.getActionType() ? true : false;
    }
    return result;
  }

  /**
   * Attaching progressListener makes the event's byte counts feed both this action and the
   * manager.
   */
  public void addTask(ActionEvent task) {
    synchronized (batchItems) {
      this.batchItems.add(task);
      task.setListener(progressListener);
    }
  }

  /**
   * Both byte callbacks add to this action's transferredBytes and to the manager's total together;
   * onFileFinished does nothing.
   */
  private ActionEvent.Listener progressListener = new ActionEvent.Listener() {

    @Override
    public void onTaskProgress(TransferTask task) {
      transferredBytes += task.transferedSize;
      dataManager.addTransferredBytes(task.transferedSize);
    }

    @Override
    public void onBytesTransferred(long current) {
      transferredBytes += current;
      dataManager.addTransferredBytes(current);
    }
    @Override
    public void onFileFinished(MigrationItem file, ActionEvent task) {}
  };

  /**
   * Marks the data as read and recounts the selection; with the handler gone it stops there. An
   * action with no items is unticked, not auto-started and announced with message 23 (arg2 0); one
   * with items is auto-started and announced with message 15. The test uses count, while the
   * warning prints selectedCount.
   */
  public void onCheckFinished(int actionType) {
    this.enabled = true;
    refreshCount();
    if (this.handlerRef.get() != null) {
      if (this.count <= 0) {
        MzLog.warn(TAG, "Select action count is " + selectedCount +". Need remove name = " + name);
        this.autoStart = false;
        this.selected = false;
        this.hidden = false;
        this.selectedCount = 0;
        this.count = 0;
        sendMessage(23, actionType, 0, null);
      } else {
          this.autoStart = true;
          sendMessage(15, actionType, 0, null);
      }
    }
  }

  /**
   * transferredBytes is set to totalLength so the byte percentage reads 100 when totalLength is
   * above 0. On success notifyStatusChanged runs first and fixes realStatus (4 when all items are
   * counted), so the call inside stopAction returns early; on failure only stopAction notifies,
   * after the cancel, giving realStatus 5 unless it was already final.
   */
  public void completeAction(int result) {
    this.transferredBytes = this.totalLength;
    if (MigrationItem.isFailed(result)) {
      this.status = 5;
    } else {
      this.status = 4;
      notifyStatusChanged();
    }
    stopAction();
  }

  protected void postNotification(String name, String path, int type) {
    postNotification(name, path, type, true);
  }
  /**
   * Message 26 with arg1 0 carries one FileBackupTask and with arg1 1 a list (postList); the short
   * form passes silence true.
   */
  protected void postNotification(String name, String path, int type, boolean silence) {
    sendMessage(26, 0, -1, new TransferManager.FileBackupTask(name, path, type, silence));
  }
  protected void postList(ArrayList<TransferManager.FileBackupTask> list) {
    sendMessage(26, 1, -1, list);
  }
  protected void postItem(TransferManager.FileBackupTask task) {
    sendMessage(26, 0, -1, task);
  }
  /**
   * Drops the message once cancelFlag is set and when the weakly held handler is gone. postMessage
   * below makes only the second check, so status updates still go out after a stop.
   */
  protected void sendMessage(int what, int arg1, int arg2, Object object) {
    if (this.cancelFlag.get()) {
      MzLog.debugWithTag(TAG, "Do not need send the message " + what);
      return;
    }
    Handler handler = this.handlerRef.get();
    if (handler == null) {
      MzLog.warn(TAG, "The handler is null. msg = " + what + ", action = " + name);
      return;
    }
    handler.obtainMessage(what, arg1, arg2, object).sendToTarget();
  }

  protected void postMessage(int what, int arg1, int arg2, Object object) {
    Handler handler = this.handlerRef.get();
    if (handler == null) {
      MzLog.warn(TAG, "The handler is null. msg = " + what + ", action = " + name);
      return;
    }
    handler.obtainMessage(what, arg1, arg2, object).sendToTarget();
  }

  /**
   * These requests go to the action's own thread and need initHandler first; before it, handler is
   * null and they throw NullPointerException.
   */
  public void requestPrepareData() {
    handler.sendMessage(handler.obtainMessage(0));
  }

  public void requestPrepareAndComplete() {
    handler.sendMessage(handler.obtainMessage(1));
  }

  public void postTask(ActionEvent task) {
    handler.sendMessage(handler.obtainMessage(2, task));
  }

  public void postFile(MigrationItem file) {
    handler.sendMessage(handler.obtainMessage(3, file));
  }

  public void requestPreRun() {
    handler.sendMessage(handler.obtainMessage(4));
  }

  /**
   * The percent travels in arg1 and reaches onProgress.
   */
  public void postProgress(int percent) {
    handler.obtainMessage(5, percent, -1).sendToTarget();
  }

  public void requestProgressRefresh() {
    handler.sendMessage(handler.obtainMessage(7));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(" mSelected ").append(this.selected).append(" mActionType ").append(this.actionType)
            .append(" mSubType ").append(this.subType)
            .append(" mName ").append(this.name).append(" mStatus ").append(this.status).append(" mRealStatus ").append(this.realStatus).append(" mBatchAddCompleteFlag ").append(batchAdded);
    return sb.toString();
  }

  public String getDisplayName() {
    return context.getString(nameResId);
  }

  /**
   * Maps the type codes that the other methods test to short keys, such as 518 to "image" and 519
   * to "movie".
   */
  public String getTypeKey() {
    switch (actionType) {
      case 265:
        return "settings";
      case 769:
        return "report_app";
      case 257:
        return "app";
      case 258:
        return "sms";
      case 259:
        return "contact";
      case 260:
        return "call-log";
      case 518:
        return "image";
      case 519:
        return "movie";
      case 520:
        return "music";
      case 522:
        return "file";
      case 523:
        return "micromsg";
      case 524:
        return "doc";
      default:
        return "";
    }
  }

  public void  setStatus(int status){ this.status = status; }
  public void  setSelected(boolean selected){this.selected = selected; }
  public boolean isSelected() {return this.selected;}
  public int getActionType() {return actionType;}
  public List<ScanItem> getItems() {return this.items;}
  public int getSubType() {return subType;}
  public void setSubType(int subType) {this.subType = subType;}
  public void setCount(int count) {this.count = count;}
  public int getCount() {return count;}
  public int getRealStatus() {return realStatus;}
  public String getExtra() {return extra;}
  public void setTotalLength(long totalLength){this.totalLength = totalLength;}
  public long getTotalLength(){return totalLength;}
  public boolean isEnabled() { return enabled; }
  public boolean isSkipped() { return skipped; }
  public boolean isPaused() { return paused; }
  public boolean isCompleted() { return completed; }
  public int getSuccessCount() { return successCount; }
  public int getSkipCount() { return skipCount; }
  public long getLastTime() { return lastTime; }
  public int getRetryCount() { return retryCount; }
  public boolean isFromCache() { return fromCache; }
  public void setFromCache(boolean fromCache) { this.fromCache = fromCache; }
  public boolean isAutoStart() { return autoStart; }
  public void setBatchAdded(boolean batchAdded) {this.batchAdded = batchAdded; }
  public boolean isBatchAdded() { return batchAdded; }
  public void setSystemOnly(boolean systemOnly) { this.systemOnly = systemOnly; }
  public boolean isSystemOnly() { return systemOnly; }
  public int getSelectedTotal() { return getSelectedCount(); }
  public boolean isHidden() { return hidden; }
  public int getSelectedCount() { return selectedCount; }
  public void setRealStatus(int realStatus) { this.realStatus = realStatus; }
  public int getPriority() { return priority; }
  public boolean isLocked() { return locked; }
  public void setLocked(boolean locked) { this.locked = locked; }
  public boolean isRemoving() { return removing; }
  public int getCurrentCount() { return currentCount; }
  public int getExtraCount() { return extraCount; }
  public void setDisplayStatus(int displayStatus) { this.displayStatus = displayStatus; }
  public void setSelectedCount(int selectedCount) { this.selectedCount = selectedCount; }

  public void refreshCount() { updateSelectedCount(false); }

  public String getName() { return name; }
  public void setProgressWeight(int weight) { this.progressWeight = weight; }
  public void setSendMode(int sendMode) { this.sendMode = sendMode; }
  public boolean isStarted() { return started; }
  /** saveSelectedActionData sets the flag when it stores the selection. */
  public boolean isStoredToDb() { return removing; }

  /**
   * Asks for the action's data on its own thread (message 0). A second request while the data is
   * ready and the migration has not started is dropped there.
   */
  public void start() {
    started = true;
    requestPrepareData();
  }

  /**
   * Posts the action's items and then reports the data complete (message 1), on the action's
   * thread, so it follows the data request.
   */
  public void sendData() {
    if (markSendRequested()) {
      requestPrepareAndComplete();
    }
  }

  /**
   * True for the first request of a round. The data-ready event, the start of the migration and
   * the end of a preceding action can all ask for the same send; only one may post the items.
   */
  protected synchronized boolean markSendRequested() {
    if (sendRequested) {
      MzLog.debugWithTag(TAG, "The data of " + name + " is already being sent.");
      return false;
    }
    sendRequested = true;
    return true;
  }

  /**
   * Readies the action for another round of sending: no cancel, no batches, nothing counted.
   */
  public void prepare() {
    // Locks the same monitor as markSendRequested, so clearing the flag cannot interleave with its
    // check and set; the cancel flag, batch and byte count are reset outside the lock.
    synchronized (this) {
      sendRequested = false;
    }
    cancelFlag.set(false);
    clearBatchItems();
    transferredBytes = 0;
  }

  /**
   * Retransmission sends the action again, keeping what the user picked.
   */
  public void prepareRetransmission() {
    prepare();
    status = 1;
    realStatus = 1;
  }

  /**
   * The continue list resends what the receiver still lacks, so the action goes back in
   * selected.
   */
  public void prepareContinue() {
    prepare();
    status = 1;
    realStatus = 1;
    selected = true;
  }

  /**
   * Actions kept unselected after a reset come back into view and selected for the continue
   * list.
   */
  public void showContinue() {
    hidden = false;
    selected = true;
  }

  /**
   * The migration started with this action selected: its selection is stored for a later
   * retransmission.
   */
  public void onMigrationStarted() {
    saveSelectedActionData();
  }

  /**
   * Paused actions wait (status 3) and are not picked as the next action to send.
   */
  public void pause() {
    paused = true;
    status = 3;
  }

  /**
   * The share ended with an error: an unfinished action fails and stops its work.
   */
  public void onTerminated() {
    // A status already at 4 or 5 stays; stopAction runs either way.
    if (!isFinishedStatus(status)) {
      status = 5;
    }
    stopAction();
  }

  /** Number of data items the action found (or the sender announced). */
  public int getTotalCount() { return count; }
  public long getDataSize() { return totalLength; }
  public boolean isDataReady() { return enabled; }
  /** Read and found empty; an action that lacked the permission to read (fromCache) is not. */
  public boolean isDataEmpty() { return enabled && !fromCache && count <= 0; }
  /** Sub-actions of the settings action carry item types above 0xFFFF. */
  public boolean isChild() { return actionType > 0xFFFF; }
  /** Marked expandable, or one the user may tick: the send list makes its tick touchable. */
  public boolean isExpandable() { return expandable || selectable; }
  public boolean isDetailHidden() { return hidden; }
  public void setGroupEnd(boolean groupEnd) { this.groupEnd = groupEnd; }
  public boolean needsConfirm() { return needsConfirm; }
  public void setNeedsConfirm(boolean needsConfirm) { this.needsConfirm = needsConfirm; }

  public String getConfirmMessage() {
    return context.getString(R.string.action_confirm_message, getDisplayName());
  }

  /**
   * 0 once the data is read (count and size shown), 1 while only the announced selection count
   * is known, 2 when only the size is.
   */
  public int getLoadState() {
    if (enabled) {
      return 0;
    }
    return selectedCount >= 0 ? 1 : 2;
  }

  public void addItemSorted(ScanItem item, boolean sort) { insertItem(item, sort, -1); }
  public void addItemAt(ScanItem item, int index) { insertItem(item, false, index); }
  public void addItem(ScanItem item) { addItemSorted(item, false); }

  /**
   * A new list holding the same ScanItem objects; items must be set.
   */
  public List<ScanItem> copyItems() {
    List<ScanItem> items = new ArrayList<>();
    items.addAll(this.items);
    return items;
  }

  /**
   * The listener is detached even when the event was not in the batch; the result says whether it
   * was.
   */
  public boolean removeTask(ActionEvent task) {
    boolean remove = false;
    synchronized (batchItems) {
      task.setListener(null);
      remove = batchItems.remove(task);
    }
    return remove;
  }

  /**
   * Releases the thread without setting cancelFlag or notifying, unlike stopAction.
   */
  public void notifyStop() {
      dbHelper.releaseThread(this.actionType);
  }

  /**
   * Only the first item's type is checked before every item is cast to MediaBucket. The search is
   * linear by bucket id and gives null for an empty list or no match.
   */
  public MediaBucket findMediaInfo(String bucketId) {
    if (this.items.size() <= 0) return null;
    if (!(this.items.get(0) instanceof MediaBucket)) {
      MzLog.debugWithTag(TAG, "The item is not media info.");
      return null;
    }

    for (int i = 0; i < this.items.size(); i++) {
      MediaBucket media = (MediaBucket)this.items.get(i);
      if (media.getBucketId().equals(bucketId)) {
        return media;
      }
    }
    return null;
  }

  /**
   * Busy at 1 and 2; every other status, including paused 3 and final 4 and 5, counts as idle.
   */
  public boolean isIdle() {
    if (this.status == 1 || this.status == 2) {
      return false;
    }
    return true;
  }
  public boolean isFinishedStatus(int status) {
    return (status == 4) || (status == 5);
  }

  /**
   * Back to status 1; files (522), micromsg (523), docs (524) and types 525 and 767 also come back
   * unticked, while other types keep their tick.
   */
  public void resetStatus() {
    this.status = 1;
    this.realStatus = 1;
    if (this.actionType == 524 || this.actionType ==  522
      || this.actionType == 523 || this.actionType ==  767
      || this.actionType == 525) {
      this.selected = false;
    }
  }

  /**
   * Ticks every item and sums all sizes. selectedCount copies count, which for images and movies
   * is the bucket sum only after computeItemCount has run. An action with count 0 ends unticked.
   */
  public void selectAll() {
    if (this.items != null) {
      this.totalLength = 0;
      this.selected = true;
      for (ScanItem item : this.items) {
        item.selected = true;
        this.totalLength += item.size;
      }
      this.selectedCount = this.count;
      if (this.selectedCount == 0) {
        this.selected = false;
      }
    }
  }

  /**
   * Unticks the action even when there are no items.
   */
  public void deselectAll() {
    if (this.items != null) {
      Iterator<ScanItem> iterator = this.items.iterator();
      while (iterator.hasNext()) {
        iterator.next().selected = false;
      }
      this.selectedCount = 0;
      this.totalLength = 0;
    }
    this.selected = false;
  }

  /**
   * createNewFile needs the parent folder to exist, else it throws IOException; an existing path
   * is left alone.
   */
  protected void ensureFile(String path) throws IOException {
    File fileItem = new File(path);
    if (!fileItem.exists()) {
      fileItem.createNewFile();
    }
  }

  /**
   * mkdirs also creates missing parents; the log line is written whenever the path did not exist
   * before the call.
   */
  protected void ensureDir(String path) throws IOException {
    File fileFolder = new File(path);
    if (!fileFolder.exists()) {
      fileFolder.mkdirs();
      MzLog.errorMessage(TAG, "Created new dir: " + path);
    }
  }

  /**
   * Handles two broadcast actions. For each it reads the installer status (STATUS_FAILURE when
   * absent) and the session id (-1 when absent) and pushes the pair to the matching static
   * subject; a PublishSubject hands it only to observers subscribed at that moment. The status
   * message is logged for app installs only.
   */
  public class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      String action = intent.getAction();
      MzLog.debugWithTag(TAG, " intent action " + action);
      if (action != null && action.equals("intent_action_install_app")) {
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
        MzLog.errorMessage(TAG, " onReceive status " + status + " sessionId " + sessionId);
        if (installStatusSubject != null) {
          installStatusSubject.onNext(new Pair<> (sessionId, status));
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        MzLog.errorMessage(TAG, message);
      } else if ("intent_action_install_micromsg".equals(action)) {
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
        MzLog.errorMessage(TAG, " onReceive status " + status + " sessionId " + sessionId);
        if (micromsgInstallSubject != null) {
          micromsgInstallSubject.onNext(new Pair<> (sessionId, status));
        }
      }
    }
  }
}
