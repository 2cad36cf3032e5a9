/*
 * Describes the age features that apply to a user as a read-only set, built through a builder
 * whose concrete subclass stores the set.
 */
package com.google.android.play.agesignals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Result holding the age features applicable to the user. */
public abstract class ApplicableAgeFeaturesResult {
  /** Age features applicable to the user. */
  public abstract Set features();

  /** Builder for {@link ApplicableAgeFeaturesResult}. */
  public abstract static class Builder {
    /** Builds the {@link ApplicableAgeFeaturesResult} object. */
    public ApplicableAgeFeaturesResult build() {
      // Copies the current features into a new HashSet and wraps it as unmodifiable, so later
      // changes to the caller's set do not reach the built result.
      setFeatures(Collections.unmodifiableSet(new HashSet(zzb())));
      return zza();
    }

    Builder() {}

    /** Sets age features and returns the builder. */
    public abstract Builder setFeatures(Set value);

    /** Creates the result from the values set so far. */
    abstract ApplicableAgeFeaturesResult zza();

    /** Returns the features set so far. */
    abstract Set zzb();
  }

  /** Returns a new builder for {@link ApplicableAgeFeaturesResult}. */
  public static Builder builder() {
    zzy builder = new zzy();
    // Starts with an empty set, so build has a set to copy even if setFeatures is never called.
    builder.setFeatures(Collections.emptySet());
    return builder;
  }

  /**
   * Package-private, so only classes in this package can subclass it.
   */
  ApplicableAgeFeaturesResult() {}
}
