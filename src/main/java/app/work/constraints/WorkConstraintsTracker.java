package app.work.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import r0.h_2;

import w0.e_2;
import w0.f_2;
import w0.g_2;

import z0.p_2;

/**
 * A helper object that tracks when constraints are met for a set of {@link p_2}s.  This
 * class sends callbacks to {@link c_2} when all the constraints are met.
 *
 */

public class WorkConstraintsTracker implements w0.c_2.a_2 {

    private static final String TAG = h_2.f("WorkConstraintsTracker");

    private final c_2 listener;

    private final w0.c_2<?>[] constraintControllers;
    /**
     * Every public method synchronises on this object, so a, b, replaceWorkSpecs and reset never
     * interleave.
     */
    final private Object lock;

    public WorkConstraintsTracker(
            Context context,
            b1.a_2 taskExecutor,
            c_2 listener) {

        // The application context outlives any Activity, so the controllers never hold a
        // short-lived context.
        Context appContext = context.getApplicationContext();
        this.listener = listener;
        // Array order matters: areConstraintsMet stops at, and logs, the first controller that
        // reports a constraint.
        this.constraintControllers = new w0.c_2[] {
                new w0.a_2(appContext, taskExecutor),
                new w0.b_2(appContext, taskExecutor),
                new w0.h_2(appContext, taskExecutor),
                new w0.d_2(appContext, taskExecutor),
                new g_2(appContext, taskExecutor),
                new f_2(appContext, taskExecutor),
                new e_2(appContext, taskExecutor)
        };

        this.lock = new Object();
    }

    @Override
    public void a(List<String> workSpecIds) {
        // The listener receives only the ids that pass every controller. That list may be empty,
        // and the listener is still called then.
        synchronized (lock) {
            List<String> unconstrainedIds = new ArrayList<>();
            for (String workSpecId : workSpecIds) {
                if (areConstraintsMet(workSpecId)) {
                    h_2.c().a(TAG, String.format("Constraints met for %s", workSpecId));
                    unconstrainedIds.add(workSpecId);
                }
            }

            if (listener != null) {
                listener.f(unconstrainedIds);
            }
        }
    }

    @Override
    public void b(List<String> workSpecIds) {
        // Forwards every id unchanged, without checking any controller.
        synchronized (lock) {
            if (listener != null) {
                listener.b(workSpecIds);
            }
        }
    }

    /**
     * Determines if a given {@link p_2} has constraints met.
     * @param workSpecId The id of the {@link p_2} to check.
     * @return {@code true} if constraints are met, {@code false} otherwise.
     */
    public boolean areConstraintsMet(String workSpecId) {
        synchronized (lock) {
            // One controller whose d returns true is enough to make the result false.
            for (w0.c_2 controller : constraintControllers) {
                if (controller.d(workSpecId)) {
                    h_2.c().a(TAG, String.format("Work %s constrained by %s", workSpecId,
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
    public void replaceWorkSpecs(Iterable<p_2> workSpecs) {
        // Keep the three loops separate: null goes to every controller first, and this is handed
        // over only after all of them have the new specs.
        synchronized (lock) {
            for (w0.c_2 controller : constraintControllers) {
                controller.g(null);
            }

            for (w0.c_2 controller : constraintControllers) {
                controller.e(workSpecs);
            }

            for (w0.c_2 controller : constraintControllers) {
                controller.g(this);
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            // Calls f on every controller under the same lock as the other methods.
            for (w0.c_2 controller : constraintControllers) {
                controller.f();
            }
        }
    }
}
