package com.jalbeza.audio;

import android.content.Context;

import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

/**
 * Hooks of this edition of the app. Callers look up further optional hooks by name and fall
 * back to their defaults when a hook is absent.
 */
public class AudioUtil {

    /** Reads the edition's build flags into the shared settings. */
    public static void initConfig(Context context) {
        BibleConfig.useBookNumber = Util.getBoolConfigValue("USE_BOOK_NUMBER");
    }
}
