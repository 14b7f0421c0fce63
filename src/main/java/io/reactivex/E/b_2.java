/*
 * Sets up four t instances in the static initializer and offers three of them through accessors,
 * plus a factory that wraps any Executor. Each instance is handed to io.reactivex.D.a_2 as a
 * Callable whose call() reads a static field of a nested holder class. That field is therefore
 * created only when its holder class is first initialized. Each accessor passes its stored field
 * through a further io.reactivex.D.a_2 method before returning it.
 */
package io.reactivex.E;

import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.i;
import io.reactivex.internal.schedulers.j;
import io.reactivex.t;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class b_2 {

    static final t a;

    static final t b;

    static final t c;

    static {
        a = io.reactivex.D.a_2.e(new h());

        b = io.reactivex.D.a_2.b(new b_3());

        c = io.reactivex.D.a_2.c(new c_2());

        j.b();

        io.reactivex.D.a_2.d(new f_2());
    }

    public static t a() {
        return io.reactivex.D.a_2.a(b);
    }

    public static t b() {
        return io.reactivex.D.a_2.b(c);
    }

    public static t a(Executor executor) {
        // Each call creates a new ExecutorScheduler around the executor with the flag false;
        // nothing is cached.
        return new ExecutorScheduler(executor, false);
    }

    public static t c() {
        return io.reactivex.D.a_2.c(a);
    }

    static final class h implements Callable<t> {
        @Override public t call() {
            return g_2.a;
        }
    }

    static final class b_3 implements Callable<t> {
        @Override public t call() {
            return a_2.a;
        }
    }

    static final class f_2 implements Callable<t> {
        @Override public t call() {
            return e_2.a;
        }
    }

    static final class c_2 implements Callable<t> {
        @Override public t call() {
            return d_2.a;
        }
    }

    static final class g_2 {
        static final t a = new i();
    }

    static final class a_2 {
        static final t a = new io.reactivex.internal.schedulers.a_2();
    }

    static final class d_2 {
        static final t a = new io.reactivex.internal.schedulers.c_2();
    }

    static final class e_2 {
        static final t a = new io.reactivex.internal.schedulers.d_2();
    }
}
