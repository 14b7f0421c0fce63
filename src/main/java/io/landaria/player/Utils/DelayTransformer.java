package io.landaria.player.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Holds the delay and unit, which DelayedSourceFunction reads through RetryDelayTransformer.
 */
final class DelayTransformer implements io.reactivex.r {

   final long delay;

   final TimeUnit unit;

   DelayTransformer(long delay, TimeUnit unit) {
       this.delay = delay;
       this.unit = unit;
   }

   @Override
  public final io.reactivex.n a(io.reactivex.n observable) {

       return observable.f(new RetryDelayTransformer(this));
  }
}
