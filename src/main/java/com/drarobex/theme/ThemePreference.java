/*
 * Stores a system, light or dark appearance choice as one byte in an app-private file and turns it
 * into a night-mode uiMode value, which apply writes into a context's resources. Reads fall back
 * to SYSTEM on any I/O error or a file that is not exactly one byte long.
 */
package com.drarobex.theme;

import static android.content.res.Configuration.UI_MODE_NIGHT_MASK;
import static android.content.res.Configuration.UI_MODE_NIGHT_NO;
import static android.content.res.Configuration.UI_MODE_NIGHT_YES;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ThemePreference {
    public static final int SYSTEM = 0;
    public static final int LIGHT = 1;
    public static final int DARK = 2;
    private ThemePreference() {}

    /**
     * LIGHT or DARK wins outright; anything else follows the night bits of systemUiMode, so an
     * undefined system night mode yields UI_MODE_NIGHT_NO.
     */
    public static int nightMode(int mode, int systemUiMode) {
        if (normalize(mode) == LIGHT) return UI_MODE_NIGHT_NO;
        if (normalize(mode) == DARK) return UI_MODE_NIGHT_YES;
        return (systemUiMode & UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES ? UI_MODE_NIGHT_YES : UI_MODE_NIGHT_NO;
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "appearance-mode-v1"));
    }

    public static int read(Context context) {
        try {
            byte[] bytes = file(context).readFully();
            // The byte is signed, but normalize maps every value other than 1 or 2 to SYSTEM.
            if (bytes.length == 1) return normalize(bytes[0]);
        } catch (IOException ignored) {}
        return SYSTEM;
    }

    public static void write(Context context, int mode) throws IOException {
        AtomicFile file = file(context);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            // Only the low byte is written; normalized values 0 to 2 fit.
            stream.write(normalize(mode));
            file.finishWrite(stream);
        } catch (IOException error) {
            // Discards the partial file so the previous choice survives.
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    public static int desiredNight(Context context) {
        // Uses the device configuration rather than the app's possibly overridden one.
        return nightMode(read(context), Resources.getSystem().getConfiguration().uiMode);
    }

    public static int apply(Context context, Context preferenceContext) {
        int desired = desiredNight(preferenceContext);
        Resources resources = context.getResources();
        // Copies before editing, replacing only the night bits and keeping other uiMode flags.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if ((configuration.uiMode & UI_MODE_NIGHT_MASK) != desired) {
            configuration.uiMode = (configuration.uiMode & ~UI_MODE_NIGHT_MASK) | desired;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return desired;
    }

    public static int normalize(int mode) {
        return mode == LIGHT || mode == DARK ? mode : SYSTEM;
    }
}
