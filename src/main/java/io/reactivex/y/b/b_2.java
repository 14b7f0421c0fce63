/*
 * Runs tasks through an Android Handler. Each Runnable is wrapped in a b_3, posted as a Message
 * with its delay in milliseconds, and returned so it can be cancelled. Workers from a() also tag
 * every message with themselves, so disposing a worker removes all its pending tasks at once. When
 * the constructor flag is true, messages are marked asynchronous.
 */
package io.reactivex.y.b;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import io.reactivex.disposables.c_2;
import io.reactivex.t;

import java.util.concurrent.TimeUnit;

final class b_2 extends t {
  private final Handler a;
  private final boolean b;

  b_2(Handler a, boolean b) {
    this.a = a;
    this.b = b;
  }

  /**
   * NewApi is suppressed for setAsynchronous. A null run or unit is rejected before anything is
   * posted.
   */
  @SuppressLint("NewApi")
  @Override public io.reactivex.disposables.b_2 a(Runnable run, long delay, TimeUnit unit) {
    if (run == null) throw new NullPointerException("run == null");
    if (unit == null) throw new NullPointerException("unit == null");

    run = io.reactivex.D.a_2.a(run);
    b_3 scheduled = new b_3(a, run);
    Message message = Message.obtain(a, scheduled);
    if (b) {
      message.setAsynchronous(true);
    }
    a.sendMessageDelayed(message, unit.toMillis(delay));

    return scheduled;
  }

  @Override public t.b_2 a() {
    return new a_2(a, b);
  }

  private static final class a_2 extends t.b_2 {
    private final Handler c;
    private final boolean d;

    private volatile boolean e;

    a_2(Handler c, boolean d) {
      this.c = c;
      this.d = d;
    }

    @SuppressLint("NewApi")
    @Override public io.reactivex.disposables.b_2 a(Runnable run, long delay, TimeUnit unit) {
      if (run == null) throw new NullPointerException("run == null");
      if (unit == null) throw new NullPointerException("unit == null");

      // A disposed worker posts nothing and returns c_2.a() instead of a b_3.
      if (e) {
        return c_2.a();
      }

      run = io.reactivex.D.a_2.a(run);
      b_3 scheduled = new b_3(c, run);

      Message message = Message.obtain(c, scheduled);
      message.obj = this; // Used as token for batch disposal of this worker's runnables.
      if (d) {
        message.setAsynchronous(true);
      }
      c.sendMessageDelayed(message, unit.toMillis(delay));

      // Re-check disposed state for removing in case we were racing a call to c().
      if (e) {
        c.removeCallbacks(scheduled);
        return c_2.a();
      }

      return scheduled;
    }

    @Override public void c() {
      // The flag is set before removal, so a concurrent a() either sees it before posting or
      // catches it in its re-check and removes its own message.
      e = true;
      c.removeCallbacksAndMessages(this /* token */);
    }

    @Override public boolean a() {
      return e;
    }
  }

  private static final class b_3 implements Runnable, io.reactivex.disposables.b_2 {
    private final Handler c;
    private final Runnable d;

    private volatile boolean e; // Only reported through a().

    b_3(Handler c, Runnable d) {
      this.c = c;
      this.d = d;
    }

    @Override public void c() {
      // Removing the callbacks drops the task only if it has not started yet.
      c.removeCallbacks(this);
      e = true;
    }

    @Override public boolean a() {
      return e;
    }

    @Override public void run() {
      // A Throwable from the task goes to io.reactivex.D.a_2.b instead of being thrown on the
      // Handler's thread.
      try {
        d.run();
      } catch (Throwable t) {
        io.reactivex.D.a_2.b(t);
      }
    }
  }
}
