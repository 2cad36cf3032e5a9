/* Stand-in for Play's package-private builder that stores ApplicableAgeFeaturesResult's set. */
package com.google.android.play.agesignals;

import java.util.Set;

/**
 * Keeps the set passed to setFeatures and builds a result whose features() returns that set.
 */
final class zzy extends ApplicableAgeFeaturesResult.Builder {
    private Set features;

    @Override public ApplicableAgeFeaturesResult.Builder setFeatures(Set value) { features = value; return this; }
    @Override Set zzb() { return features; }
    @Override ApplicableAgeFeaturesResult zza() {
        Set f = features;
        return new ApplicableAgeFeaturesResult() { @Override public Set features() { return f; } };
    }
}
