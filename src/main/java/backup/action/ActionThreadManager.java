package backup.action;

import android.content.Context;
import android.os.HandlerThread;

import app.migration.MigrationConfig;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;

import java.util.HashMap;

/**
 * This Manager manages the Threads that are used by the backup process
 **/
public class ActionThreadManager {
    private static volatile ActionThreadManager instance;
    private static Object lock = new Object();
    private Context appContext = null;
    private MigrationConfig settings;


    /**
     * Only the first call's context is used. Later calls ignore their argument.
     */
    public static ActionThreadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    ActionThreadManager created = new ActionThreadManager();
                    created.init(context);
                    instance = created;
                }
            }
        }

        return instance;
    }

    private void init(Context context) {
        // Keeps the application context so the singleton does not hold on to the caller's
        // Activity.
        appContext = context.getApplicationContext();
        threads = new HashMap<String, ActionThread>();

        settings = MigrationConfig.getInstance(context);
    }

    //A hashmap, the key is the action type to be performed by the thread, the value is the object
    //used to record threadobject,referencecount
    private HashMap<String, ActionThread> threads;

    /**
     * To get a thread that is to be used, or to be shared.
     *
     * @param isOwner    Is the caller to own this thread, should be true if {@link ActionThread#release(int)} is going to be called later
     */
    public HandlerThread getThread(int actionType, boolean isOwner) {
        // All map access goes through the same static lock as instance creation, because HashMap
        // is not synchronized.
        synchronized (lock) {
            String key = toKey(actionType);
            ActionThread threadItem = threads.get(key);
            if (threadItem == null) {
                threadItem = new ActionThread();
                //The key may be changed if the role had changed. So, the key to be re-calculated.
                //but the threads will be deleted only in release()
                threads.put(key, threadItem);
            }
            return threadItem.getThread(actionType, isOwner);
        }
    }

    /**
     * Action types that map to the same key share one HandlerThread. For example, 257 and 523 both
     * use "app".
     */
    protected String toKey(int actionType) {
        switch (actionType) {
            case 257:
            case 523:
                return "app";
            case 258:
                return "sms";
            case 259:
                return "contact";
            case 260:
                return "calllog";
            case 261:
                return "mms";
            case 265:
                return "setting";
            case 525:
                // With role 0, these types get their own threads. With any other role, they share
                // the "file" thread.
                if (settings.getRole() == 0) return "safe";
                else return "file";
            case 522:
                if (settings.getRole() == 0) return "folder";
                else return "file";
            case 769:
                return "report";
            default:
                return "file";
        }
    }

    /**
     * To release the thread if not used.
     */
    public void releaseThread(int actionType) {
        synchronized (lock) {
            String key = toKey(actionType);
            ActionThread item = threads.get(key);
            if (item == null) {
                MzLog.debugWithTag("ActionThreadManager", "The thread is null with action type " + key);
            } else {
                // The map entry is dropped only once its thread has quit, so the next getThread
                // starts a fresh thread.
                if (item.release(actionType)) {
                    threads.remove(key);
                }
            }
        }

    }

    private class ActionThread {
        /**
         * Owners are keyed by action type, so registering the same type twice counts once and one
         * release clears it.
         */
        private HashMap<Integer, Boolean> types = new HashMap<Integer, Boolean>();
        private HandlerThread thread;

        public ActionThread() {
        }

        public HandlerThread getThread(int actionType, boolean isOwner) {
            if (thread == null) {
                String key = toKey(actionType);
                // The thread is named after the key of whichever action type created it first.
                thread = new HandlerThread(MigrationConstants.withDmPrefix(key), 1);
                thread.start();
            }

            // Non-owners get the thread but are not recorded, so release never waits for them.
            if (isOwner) types.put(actionType, true);

            return thread;
        }

        /**
         * To decrement the reference count, and stop the thread if reference count is zero.
         * If the thread is stopped, the caller should terminated the thread( Do NOT have any reference to it anymore)
         */
        public boolean release(int actionType) {

            MzLog.debugWithTag("ActionThreadManager", "Stop called with type = " + actionType);

            // Releasing a type that never registered as owner still quits the thread if no owners
            // remain.
            types.remove(actionType);
            if (types.size() == 0 && thread != null) {
                thread.getLooper().quit();
                thread.interrupt();
                thread = null;
                MzLog.debugWithTag("ActionThreadManager", "Thread quit. type = " + toKey(actionType));
                return true;
            }

            return false;

        }
    }
}
