/* Stand-in for Play's applicable age features request; it carries nothing. */
package com.google.android.play.agesignals;

public final class ApplicableAgeFeaturesRequest {
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
        public ApplicableAgeFeaturesRequest build() { return new ApplicableAgeFeaturesRequest(); }
    }
}
