// Stand-in for the BASS audio library's com.un4seen.bass.BASS (its native library is served
// nowhere): keeps the configuration values set.
package com.un4seen.bass;

import java.util.HashMap;
import java.util.Map;

public class BASS {
    public static final int BASS_CONFIG_BUFFER = 0;
    private static final Map<Integer, Integer> config = new HashMap<>();

    public static synchronized boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return true;
    }
}
