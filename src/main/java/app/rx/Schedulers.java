/*
 * Builds the process-wide RxJava schedulers once and hands them out through RxJavaPlugins hooks.
 * The static initializer gives a Callable for single, computation, new-thread and io to the
 * matching RxJavaPlugins init method, which can apply an installed init handler in place of
 * calling it directly. Each holder class creates its scheduler in its own static block when first
 * touched. Trampoline comes straight from TrampolineScheduler.instance() with no init hook, and
 * from wraps a caller's Executor in a new ExecutorScheduler on each call.
 */
package app.rx;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Static factory methods returning the shared {@link Scheduler} instances.
 */
public final class Schedulers {
    /**
     * Fixed at class initialization, so init handlers installed later have no effect here; only
     * the per-call hooks in the accessors can still swap the scheduler.
     */
    static final Scheduler COMPUTATION;

    static final Scheduler IO;

    static final Scheduler NEW_THREAD;

    static final Scheduler SINGLE;

    static final Scheduler TRAMPOLINE;

    static final class ComputationCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return ComputationHolder.INSTANCE;
        }
    }

    /**
     * Holder idiom: the JVM runs the static block once, on first access to INSTANCE, and class
     * initialization makes that creation thread-safe.
     */
    static final class ComputationHolder {
        static final Scheduler INSTANCE;

        static {
            INSTANCE = new ComputationScheduler();
        }

        ComputationHolder() {
        }
    }

    static final class IoCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return IoHolder.INSTANCE;
        }
    }

    static final class IoHolder {
        static final Scheduler INSTANCE;

        static {
            INSTANCE = new IoScheduler();
        }

        IoHolder() {
        }
    }

    static final class NewThreadCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return NewThreadHolder.INSTANCE;
        }
    }

    static final class NewThreadHolder {
        static final Scheduler INSTANCE;

        static {
            INSTANCE = new NewThreadScheduler();
        }

        NewThreadHolder() {
        }
    }

    static final class SingleCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return SingleHolder.INSTANCE;
        }
    }

    static final class SingleHolder {
        static final Scheduler INSTANCE;

        static {
            INSTANCE = new SingleScheduler();
        }

        SingleHolder() {
        }
    }

    static {
        // A callable is passed rather than an instance, so RxJavaPlugins decides when each holder
        // is first touched.
        SINGLE = RxJavaPlugins.initSingleScheduler(new SingleCallable());
        COMPUTATION = RxJavaPlugins.initComputationScheduler(new ComputationCallable());
        NEW_THREAD = RxJavaPlugins.initNewThreadScheduler(new NewThreadCallable());
        // Taken directly rather than through a callable, so no RxJavaPlugins init handler can
        // replace it.
        TRAMPOLINE = TrampolineScheduler.instance();
        IO = RxJavaPlugins.initIoScheduler(new IoCallable());
    }

    /**
     * Each accessor passes the stored scheduler through RxJavaPlugins on every call instead of
     * returning the field directly.
     */
    public static Scheduler computation() {
        return RxJavaPlugins.onComputationScheduler(COMPUTATION);
    }

    public static Scheduler from(Executor executor) {
        // Returns a new scheduler on every call with no plugin hook applied; the false flag
        // requests workers that do not interrupt running tasks when disposed.
        return new ExecutorScheduler(executor, false);
    }

    public static Scheduler newThread() {
        return RxJavaPlugins.onNewThreadScheduler(NEW_THREAD);
    }

    public static Scheduler io() {
        return RxJavaPlugins.onIoScheduler(IO);
    }

    public static Scheduler single() {
        return RxJavaPlugins.onSingleScheduler(SINGLE);
    }
}
