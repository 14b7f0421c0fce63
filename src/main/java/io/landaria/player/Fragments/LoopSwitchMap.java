/*
 * Maps each Loop constant's ordinal to a case number from 1 to 4 for switch statements, and any
 * unlisted constant stays 0. The table is filled once, when the class initialises.
 */
package io.landaria.player.Fragments;

import io.landaria.player.Datas.enums.Loop;

public final class LoopSwitchMap {

    public static final int[] $SwitchMap$io$landaria$player$Datas$enums$Loop = new int[Loop.values().length];

    static {
        $SwitchMap$io$landaria$player$Datas$enums$Loop[Loop.List.ordinal()] = 1;
        $SwitchMap$io$landaria$player$Datas$enums$Loop[Loop.Track.ordinal()] = 2;
        $SwitchMap$io$landaria$player$Datas$enums$Loop[Loop.NextStop.ordinal()] = 3;
        $SwitchMap$io$landaria$player$Datas$enums$Loop[Loop.NextList.ordinal()] = 4;
    }
}
