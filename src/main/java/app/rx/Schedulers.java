package app.rx;

import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.j_2;
import io.reactivex.internal.schedulers.k_2;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Static factory methods returning the shared {@link j9.k_2} instances.
 */
public final class Schedulers {
    static final j9.k_2 COMPUTATION;

    static final j9.k_2 IO;

    static final j9.k_2 NEW_THREAD;

    static final j9.k_2 SINGLE;

    static final j9.k_2 TRAMPOLINE;

    /**
     * Reads the holder only when call runs, so the scheduler is not created any earlier than that.
     */
    static final class ComputationCallable implements Callable<j9.k_2> {
        @Override
        public j9.k_2 call() throws Exception {
            return ComputationHolder.INSTANCE;
        }
    }

    /**
     * Holder idiom: the JVM initialises INSTANCE on first use of this class, exactly once, even
     * under concurrent access.
     */
    static final class ComputationHolder {
        static final j9.k_2 INSTANCE;

        static {
            INSTANCE = new io.reactivex.internal.schedulers.b_2();
        }

        ComputationHolder() {
        }
    }

    static final class IoCallable implements Callable<j9.k_2> {
        @Override
        public j9.k_2 call() throws Exception {
            return IoHolder.INSTANCE;
        }
    }

    static final class IoHolder {
        static final j9.k_2 INSTANCE;

        static {
            INSTANCE = new io.reactivex.internal.schedulers.g_2();
        }

        IoHolder() {
        }
    }

    static final class NewThreadCallable implements Callable<j9.k_2> {
        @Override
        public j9.k_2 call() throws Exception {
            return NewThreadHolder.INSTANCE;
        }
    }

    static final class NewThreadHolder {
        static final j9.k_2 INSTANCE;

        static {
            INSTANCE = new io.reactivex.internal.schedulers.f_2();
        }

        NewThreadHolder() {
        }
    }

    static final class SingleCallable implements Callable<j9.k_2> {
        @Override
        public j9.k_2 call() throws Exception {
            return SingleHolder.INSTANCE;
        }
    }

    static final class SingleHolder {
        static final j9.k_2 INSTANCE;

        static {
            INSTANCE = new j_2();
        }

        SingleHolder() {
        }
    }

    static {
        // A callable is passed rather than an instance, so t9.a_2 decides when each holder is
        // first touched.
        SINGLE = t9.a_2.h(new SingleCallable());
        COMPUTATION = t9.a_2.e(new ComputationCallable());
        NEW_THREAD = t9.a_2.f(new NewThreadCallable());
        TRAMPOLINE = k_2.e();
        IO = t9.a_2.g(new IoCallable());
    }

    /**
     * Each accessor passes the stored scheduler through t9.a_2 on every call instead of returning
     * the field directly.
     */
    public static j9.k_2 computation() {
        return t9.a_2.l(COMPUTATION);
    }

    /**
     * Builds a new scheduler on every call; nothing is cached.
     */
    public static j9.k_2 from(Executor executor) {
        return new ExecutorScheduler(executor, false);
    }

    public static j9.k_2 newThread() {
        return t9.a_2.n(NEW_THREAD);
    }

    public static j9.k_2 io() {
        return t9.a_2.o(IO);
    }

    public static j9.k_2 single() {
        return t9.a_2.q(SINGLE);
    }
}
