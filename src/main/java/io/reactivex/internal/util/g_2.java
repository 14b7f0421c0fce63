package io.reactivex.internal.util;

import io.reactivex.B.b.j;
import io.reactivex.internal.queue.SpscArrayQueue;

public final class g_2 {

    /**
     * Creates a queue for the given capacity; a negative capacity selects the
     * other queue type with the absolute value as its size.
     * @param <T> the queue-s type
     * @param capacity the target queue capacity
     * @return the Queue
     */
    public static <T> j<T> a(int capacity) {
        // Negating Integer.MIN_VALUE overflows back to itself, so that one input reaches a_2 with
        // a negative size.
        if (capacity < 0) {
            return new io.reactivex.internal.queue.a_2<T>(-capacity);
        }
        return new SpscArrayQueue<T>(capacity);
    }

    /**
     * Requests the capacity if non-negative or Long.MAX_VALUE if negative.
     * @param subscription the target subscription
     * @param capacity the capacity or negative if unbounded
     */
    public static void a(g.a.c_2 subscription, int capacity) {
        // Zero requests 0; only a negative capacity turns into an unbounded request.
        subscription.a(capacity < 0 ? Long.MAX_VALUE : capacity);
    }
}
