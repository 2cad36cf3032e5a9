/* Stand-in for Play's answer to a request to share age signals. */
package com.google.android.play.agesignals;

public final class AgeSignalsAccessResult {
    private final Integer status;
    AgeSignalsAccessResult(Integer status) { this.status = status; }
    public Integer ageSignalsStatus() { return status; }
}
