package io.landaria.player.Fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function1;

public final class FragmentArgumentsKt {

    /**
     * An existing arguments bundle is filled in place; only a newly created one is passed to
     * setArguments.
     */
    public static final <T extends Fragment> T withArguments(T fragment, Function1<? super Bundle, kotlin.Unit> fill) {
        boolean isNew = fragment.getArguments() == null;
        Bundle args = isNew ? new Bundle() : fragment.getArguments();
        if (args != null) {
            fill.invoke(args);
            if (isNew) {
                fragment.setArguments(args);
            }
            return fragment;
        }
        throw null;
    }
}
