/* Stand-in for Play's request to share age signals, made from an activity. */
package com.google.android.play.agesignals;

import android.app.Activity;

public final class AgeSignalsAccessRequest {
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
        public Builder setActivity(Activity a) { return this; }
        public AgeSignalsAccessRequest build() { return new AgeSignalsAccessRequest(); }
    }
}
