package io.landaria.player.Fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function1;

public final class FragmentArgumentsKt {

    /**
     * An existing A() bundle is filled in place; only a newly created one is passed to m.
     */
    public static final <T extends Fragment> T withArguments(T t, Function1<? super Bundle, kotlin.Unit> lVar) {
        boolean z = t.getArguments() == null;
        Bundle A = z ? new Bundle() : t.getArguments();
        if (A != null) {
            lVar.invoke(A);
            if (z) {
                t.setArguments(A);
            }
            return t;
        }
        throw null;
    }
}
