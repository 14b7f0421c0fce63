/*
 * Builds a named message whose extras are kept in a Bundle. Each with* call stores one value under
 * its key and returns the same builder, so calls can be chained. The Bundle is only created when a
 * value is stored or when the bundle or extras are first read.
 */
package io.landaria.player.Datas.args;

import android.os.Bundle;

import java.util.ArrayList;

public final class ArgsBuilder {

    private final String name;
    private Bundle bundle;

    public ArgsBuilder(String name) {
        this.name = name;
    }

    public final ArgsBuilder withInt(String key, int value) {
        getBundle().putInt(key, value);
        return this;
    }

    public final ArgsBuilder withIntList(String key, ArrayList<Integer> list) {
        getBundle().putIntegerArrayList(key, list);
        return this;
    }

    public final ArgsBuilder withBoolean(String key, boolean value) {
        getBundle().putBoolean(key, value);
        return this;
    }

    public final String getName() {
        return name;
    }

    /** The event's action (MessageEvent's name for the name). */
    public final String getAction() {
        return name;
    }

    /** The event's extras: the bundle. */
    public final Bundle getExtras() {
        return getBundle();
    }

    /**
     * This is the single place the bundle is created, and every with* method and getExtras go
     * through it. They therefore all share one instance, created on the first call.
     */
    public final Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }

        return bundle;
    }

}
