/*
 * Posts a function to a Handler after a delay, with token as the message's obj so
 * removeCallbacksAndMessages(token) can cancel it.
 */
package io.landaria.player.Helpers.audio;

import android.os.Handler;
import android.os.Message;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HandlerUtils {
    public static final void postDelayed(Handler handler, Function0<Unit> action, Object token, long delayMillis) {
        Message message = Message.obtain(handler, new FunctionRunnable(action));
        message.obj = token;
        handler.sendMessageDelayed(message, delayMillis);
    }
}
