package app.work.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import androidx.work.Logger;

import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * A helper object that tracks when constraints are met for a set of {@link WorkSpec}s.  This
 * class sends callbacks to {@link WorkConstraintsCallback} when all the constraints are met.
 *
 */

public class WorkConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    private final WorkConstraintsCallback listener;

    private final ConstraintController<?>[] constraintControllers;
    /**
     * Every public method synchronises on this object, so onConstraintMet, onConstraintNotMet,
     * replaceWorkSpecs and reset never interleave.
     */
    final private Object lock;

    public WorkConstraintsTracker(
            Context context,
            TaskExecutor taskExecutor,
            WorkConstraintsCallback listener) {

        // The application context outlives any Activity, so the controllers never hold a
        // short-lived context.
        Context appContext = context.getApplicationContext();
        this.listener = listener;
        // Array order matters: areConstraintsMet stops at, and logs, the first controller that
        // reports a constraint.
        this.constraintControllers = new ConstraintController[] {
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)
        };

        this.lock = new Object();
    }

    @Override
    public void onConstraintMet(List<String> workSpecIds) {
        // The listener receives only the ids that pass every controller. That list may be empty,
        // and the listener is still called then.
        synchronized (lock) {
            List<String> unconstrainedIds = new ArrayList<>();
            for (String workSpecId : workSpecIds) {
                if (areConstraintsMet(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
                    unconstrainedIds.add(workSpecId);
                }
            }

            if (listener != null) {
                listener.onAllConstraintsMet(unconstrainedIds);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List<String> workSpecIds) {
        // Forwards every id unchanged, without checking any controller.
        synchronized (lock) {
            if (listener != null) {
                listener.onAllConstraintsNotMet(workSpecIds);
            }
        }
    }

    /**
     * Determines if a given {@link WorkSpec} has constraints met.
     * @param workSpecId The id of the {@link WorkSpec} to check.
     * @return {@code true} if constraints are met, {@code false} otherwise.
     */
    public boolean areConstraintsMet(String workSpecId) {
        synchronized (lock) {
            // One controller whose isWorkSpecConstrained returns true is enough to make the result false.
            for (ConstraintController controller : constraintControllers) {
                if (controller.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Work %s constrained by %s", workSpecId,
                            controller.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Replaces the current workSpecs to be tracked with the given list of workSpecs.
     *
     * @param workSpecs the new list of workSpecs to be tracked
     */
    public void replaceWorkSpecs(Iterable<WorkSpec> workSpecs) {
        // Keep the three loops separate: null goes to every controller first, and this is handed
        // over only after all of them have the new specs.
        synchronized (lock) {
            for (ConstraintController controller : constraintControllers) {
                controller.setCallback(null);
            }

            for (ConstraintController controller : constraintControllers) {
                controller.replace(workSpecs);
            }

            for (ConstraintController controller : constraintControllers) {
                controller.setCallback(this);
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            // Calls reset on every controller under the same lock as the other methods.
            for (ConstraintController controller : constraintControllers) {
                controller.reset();
            }
        }
    }
}
