/* Stand-in for Play's factory: one stand-in manager per process. */
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private static final AgeSignalsManager MANAGER = new AgeSignalsManager();

    public static AgeSignalsManager create(Context c) { return MANAGER; }

    private AgeSignalsManagerFactory() {}
}
