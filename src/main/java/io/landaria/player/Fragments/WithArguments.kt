package io.landaria.player.Fragments

import android.os.Bundle
import androidx.fragment.app.Fragment

fun <T : Fragment> T.withArguments(fill: Bundle.() -> Unit): T = FragmentArgumentsKt.withArguments(this, fill)
