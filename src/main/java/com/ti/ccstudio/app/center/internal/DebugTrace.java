package com.ti.ccstudio.app.center.internal;

import org.eclipse.core.runtime.Platform;

/**
 * Prints a trace line when Eclipse runs with -debug and both the plug-in's "debug" option and the
 * given option are on (see the bundle's .options).
 */
public class DebugTrace {

    private static final String DEBUG_OPTION = CCSAppCenter.PLUGIN_ID + "/debug"; //$NON-NLS-1$

    public static void trace(String option, String message, String... args) {
        if (Platform.inDebugMode() && Boolean.parseBoolean(Platform.getDebugOption(DEBUG_OPTION))
                && Boolean.parseBoolean(Platform.getDebugOption(option))) {
            System.out.println("[" + option + "] " + message + (args.length > 0 ? " " + String.join(", ", args) : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
    }
}
