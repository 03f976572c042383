package app.work;

import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.Operation;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.EnqueueRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node in a work chain, holding its own ids and links to its parent continuations.
 */
public class WorkContinuation extends androidx.work.WorkContinuation {
    private static final String TAG = Logger.tagWithPrefix("WorkContinuationImpl");
    private final List<String> allIds;
    private final String name;
    private final ExistingWorkPolicy policy;
    private final List<? extends WorkRequest> work;
    private final List<String> ids;
    private final WorkManagerImpl workManager;
    private final List<WorkContinuation> parents;
    private boolean enqueued;
    private Operation operation;

    /**
     * No name, KEEP policy and no parents.
     */
    public WorkContinuation(
            WorkManagerImpl actionCallback,
            List<? extends WorkRequest> list) {
        this(actionCallback, null, ExistingWorkPolicy.KEEP, list, null);
    }

    // Depth-first walk over the parents, tracking the ids on the current path
    private static boolean containsCycle(
            WorkContinuation workContinuation, Set<String> set) {
        // If any id on the current path is also a direct parent's id, that is a cycle.
        set.addAll(workContinuation.getIds());
        Set<String> allIds = getAllIds(workContinuation);
        for (String id : set) {
            if (allIds.contains(id)) {
                return true;
            }
        }
        List<WorkContinuation> list = workContinuation.getParents();
        if (list != null && !list.isEmpty()) {
            for (WorkContinuation parent : list) {
                if (containsCycle(parent, set)) {
                    return true;
                }
            }
        }
        // Backtrack so sibling branches do not see this node's ids. When a cycle is found the set
        // is left as it is, which works because hasCycle starts with a fresh set.
        set.removeAll(workContinuation.getIds());
        return false;
    }

    /**
     * Collects only the direct parents' ids, not the grandparents'. Returns an empty set when
     * there are no parents.
     */
    public static Set<String> getAllIds(WorkContinuation workContinuation) {
        Set<String> hashSet = new HashSet();
        List<WorkContinuation> parents = workContinuation.getParents();
        if (parents != null && !parents.isEmpty()) {
            for (WorkContinuation ids : parents) {
                hashSet.addAll(ids.getIds());
            }
        }
        return hashSet;
    }

    /**
     * Only markEnqueued sets the flag checked here. When the flag is already set, the stored
     * operation is returned, which is null if this method never ran.
     */
    public Operation enqueue() {
        if (!this.enqueued) {
            EnqueueRunnable enqueueTask = new EnqueueRunnable(this);
            this.workManager.getWorkTaskExecutor().executeOnTaskThread(enqueueTask);
            this.operation = enqueueTask.getOperation();
        } else {
            Logger.get().warning(TAG, String.format("Already enqueued work ids (%s)", TextUtils.join(", ", this.ids)));
        }
        return this.operation;
    }

    public WorkContinuation(WorkManagerImpl workManagerImpl, String name, ExistingWorkPolicy existingWorkPolicy, List<? extends WorkRequest> list) {
        this(workManagerImpl, name, existingWorkPolicy, list, null);
    }

    /**
     * list must not be null. allIds lists the ancestors' ids before this node's own. For example,
     * a parent whose allIds is [a] and work ids [b, c] give [a, b, c].
     */
    public WorkContinuation(WorkManagerImpl workManagerImpl, String name, ExistingWorkPolicy existingWorkPolicy, List<? extends WorkRequest> list, List<WorkContinuation> parents) {
        this.workManager = workManagerImpl;
        this.name = name;
        this.policy = existingWorkPolicy;
        this.work = list;
        this.parents = parents;
        this.ids = new ArrayList(list.size());
        this.allIds = new ArrayList();

        if (parents != null) {
            for (WorkContinuation workContinuation : parents) {
                this.allIds.addAll(workContinuation.allIds);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i).getStringId();
            this.ids.add(id);
            this.allIds.add(id);
        }
    }

    public ExistingWorkPolicy getPolicy() {
        return this.policy;
    }

    public List<String> getIds() {
        return this.ids;
    }

    public String getName() {
        return this.name;
    }

    public List<WorkContinuation> getParents() {
        return this.parents;
    }

    public List<? extends WorkRequest> getWork() {
        return this.work;
    }

    public WorkManagerImpl getWorkManager() {
        return this.workManager;
    }

    public boolean hasCycle() {
        return containsCycle(this, new HashSet());
    }

    public boolean isEnqueued() {
        return this.enqueued;
    }

    public void markEnqueued() {
        this.enqueued = true;
    }
}
