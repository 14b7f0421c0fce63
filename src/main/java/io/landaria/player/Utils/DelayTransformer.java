/*
 * Keeps the delay and time unit, and shares the upstream through publish, handing the shared
 * stream to RetryDelayTransformer, which builds the output.
 */
package io.landaria.player.Utils;

import java.util.concurrent.TimeUnit;

final class DelayTransformer implements io.reactivex.ObservableTransformer {

   final long delay;

   final TimeUnit unit;

   DelayTransformer(long delay, TimeUnit unit) {
       this.delay = delay;
       this.unit = unit;
   }

   @Override
  public final io.reactivex.Observable apply(io.reactivex.Observable observable) {

       return observable.publish(new RetryDelayTransformer(this));
  }
}
