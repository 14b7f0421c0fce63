package io.reactivex.internal.util;

import io.reactivex.s;

import java.util.concurrent.atomic.AtomicInteger;

public final class d_2 {

    /**
     * Emits the value if no other emission is in progress.
     * @param <T> the value type emitted
     * @param s the target Subscriber to emit to
     * @param value the value to emit
     * @param wip the work-in-progress counter (release after emission)
     * @param error the atomic holding a possible terminal error
     */
    public static <T> void a(g.a.b_2<? super T> s, T value, AtomicInteger wip, AtomicThrowable error) {
        // wip works as a lock. Only the thread that moves it from 0 to 1 delivers the value, and
        // the plain get() skips the CAS when it is busy. While a terminal call holds wip, the
        // value is dropped.
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
            s.a(value);
            // Non-zero means a terminal call incremented wip during s.a(value) and left delivery
            // to this thread. Example: 1 becomes 2, the decrement gives 1, so the error or
            // completion is sent here.
            if (wip.decrementAndGet() != 0) {
                Throwable ex = error.a();
                if (ex != null) {
                    s.a(ex);
                } else {
                    s.d();
                }
            }
        }
    }

    /**
     * Records the error and emits it if no other emission is in progress.
     * @param s the target Subscriber to emit to
     * @param ex the error to emit
     * @param wip the work-in-progress counter (release after emission)
     * @param error the atomic holding a possible terminal error
     */
    public static void a(g.a.b_2<?> s, Throwable ex, AtomicInteger wip, AtomicThrowable error) {
        // When error.a(ex) returns false, ex goes to io.reactivex.D.a_2.b and never reaches s.
        if (error.a(ex)) {
            // This increment is never undone, so wip stays non-zero and later value or terminal
            // calls deliver nothing.
            if (wip.getAndIncrement() == 0) {
                s.a(error.a());
            }
        } else {
            io.reactivex.D.a_2.b(ex);
        }
    }

    /**
     * Emits the stored error or the completion if no other emission is in progress.
     * @param s the target Subscriber to emit to
     * @param wip the work-in-progress counter (release after emission)
     * @param error the atomic holding a possible terminal error
     */
    public static void a(g.a.b_2<?> s, AtomicInteger wip, AtomicThrowable error) {
        // A stored error is sent instead of completion when error.a() returns one.
        if (wip.getAndIncrement() == 0) {
            Throwable ex = error.a();
            if (ex != null) {
                s.a(ex);
            } else {
                s.d();
            }
        }
    }

    /**
     * Emits the value if no other emission is in progress.
     * @param <T> the value type emitted
     * @param observer the target to emit to
     * @param value the value to emit
     * @param wip the work-in-progress counter (release after emission)
     * @param error the atomic holding a possible terminal error
     */
    public static <T> void a(s<? super T> observer, T value, AtomicInteger wip, AtomicThrowable error) {
        // Same wip protocol as the subscriber overloads above.
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
            observer.a(value);
            if (wip.decrementAndGet() != 0) {
                Throwable ex = error.a();
                if (ex != null) {
                    observer.a(ex);
                } else {
                    observer.d();
                }
            }
        }
    }

    /**
     * Records the error and emits it if no other emission is in progress.
     * @param observer the target to emit to
     * @param ex the error to emit
     * @param wip the work-in-progress counter (release after emission)
     * @param error the atomic holding a possible terminal error
     */
    public static void a(s<?> observer, Throwable ex, AtomicInteger wip, AtomicThrowable error) {
        if (error.a(ex)) {
            if (wip.getAndIncrement() == 0) {
                observer.a(error.a());
            }
        } else {
            io.reactivex.D.a_2.b(ex);
        }
    }

    /**
     * Emits the stored error or the completion if no other emission is in progress.
     * @param observer the target to emit to
     * @param wip the work-in-progress counter (release after emission)
     * @param error the atomic holding a possible terminal error
     */
    public static void a(s<?> observer, AtomicInteger wip, AtomicThrowable error) {
        if (wip.getAndIncrement() == 0) {
            Throwable ex = error.a();
            if (ex != null) {
                observer.a(ex);
            } else {
                observer.d();
            }
        }
    }
}
