/* Stand-in for Play's age signals result: the upper age bound and the approval change status. */
package com.google.android.play.agesignals;

public final class AgeSignalsResult {
    private Integer ageUpper, significantChangeStatus;

    public Integer ageUpper() { return ageUpper; }
    public Integer significantChangeStatus() { return significantChangeStatus; }

    public static Builder builder() { return new Builder(); }
    public static final class Builder {
        private final AgeSignalsResult r = new AgeSignalsResult();
        public Builder setAgeUpper(Integer v) { r.ageUpper = v; return this; }
        public Builder setSignificantChangeStatus(Integer v) { r.significantChangeStatus = v; return this; }
        public AgeSignalsResult build() { return r; }
    }
}
