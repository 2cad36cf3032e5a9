/*
 * Stand-in for Google Play's Age Signals manager, which no machine here can reach. It answers as
 * Play does where no age signal applies: no applicable age features, access status null, and an
 * age result with no upper bound and no change status. A test may give it the next result or
 * error to answer with; it has no way to pass the gate.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public class AgeSignalsManager {
    private AgeSignalsResult next = AgeSignalsResult.builder().build();
    private Exception nextError;

    public void setNextAgeSignalsResult(AgeSignalsResult r) { next = r; nextError = null; }
    public void setNextAgeSignalsException(Exception e) { nextError = e; }

    public Task<ApplicableAgeFeaturesResult> getApplicableAgeFeatures(ApplicableAgeFeaturesRequest r) {
        return Task.forResult(ApplicableAgeFeaturesResult.builder().build());
    }

    public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest r) {
        return Task.forResult(new AgeSignalsAccessResult(null));
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest r) {
        return nextError != null ? Task.forException(nextError) : Task.forResult(next);
    }
}
