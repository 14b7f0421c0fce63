package io.landaria.player.Fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.b.l;

public final class FragmentArgumentsKt {

    /**
     * An existing A() bundle is filled in place; only a newly created one is passed to m.
     */
    public static final <T extends Fragment> T withArguments(T t, l<? super Bundle, kotlin.l> lVar) {
        boolean z = t.A() == null;
        Bundle A = z ? new Bundle() : t.A();
        if (A != null) {
            lVar.a(A);
            if (z) {
                t.m(A);
            }
            return t;
        }
        throw null;
    }
}
