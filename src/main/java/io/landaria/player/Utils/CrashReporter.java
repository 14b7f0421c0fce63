/*
 * Exception sink: ignore drops the throwable, and recordException passes it to Firebase
 * Crashlytics as a non-fatal report.
 */
package io.landaria.player.Utils;

public final class CrashReporter {

  public static final void ignore(Throwable throwable) {

  }

  public static final void recordException(Throwable throwable) {

    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
  }
}
