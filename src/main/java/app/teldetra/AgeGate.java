/*
 * Decides, from Play age signals, whether the app should be closed for this account, and stores
 * the answer through Prefs. Both check overloads first pass through due, which throttles attempts
 * with the in-memory lastTry and the stored check time. The Activity overload may first request
 * access. Both end in read, which applies blocks to the result, stores it with setAgeResult and
 * reports it to Done. Failures at any step are logged by failed and end with markAgeChecked or
 * nothing, never with setAgeResult.
 */
package app.teldetra;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.ApplicableAgeFeaturesRequest;
import com.google.android.play.agesignals.ApplicableAgeFeaturesResult;

/**
 * Google Play age signals: the app stays closed for accounts that Play reports as under 18,
 * or whose approval changed. Every failure is logged and treated as normal.
 */
final class AgeGate {

    /** The one line shown wherever the gate refuses access. */
    static final String NOT_AVAILABLE =
            "Palaver isn't available on this account. It's made for adults, and Google Play "
                    + "says this account belongs to someone under 18, or a parent hasn't approved the app.";

    /** Re-ask this long after a result that did not block. */
    static final long RECHECK_MS = 6L * 3600_000L;

    /** Minimum time between two attempts. */
    private static final long RETRY_FLOOR_MS = 60_000L;

    /**
     * Time of the last attempt that due approved, shared by both check overloads; it lives only in
     * memory, so it starts at 0 in each new process and the first call there is not held back by
     * the one-minute floor.
     */
    private static long lastTry;

    /** Whether a check should run now: never twice within a minute, and while not blocked
     *  only once per RECHECK_MS. Records the attempt when it returns true. */
    static boolean due(Prefs p) {
        long now = System.currentTimeMillis();
        // The floor applies even while blocked, so a blocked account is re-asked at most once a
        // minute.
        if (now - lastTry < RETRY_FLOOR_MS) return false;
        // Only unblocked accounts wait out RECHECK_MS, 6 × 3,600,000 = 21,600,000 ms: with a
        // stored check time T, every call before T + 21,600,000 returns false.
        if (!p.flag("ageBlocked", false) && now - p.ageCheckedAt() < RECHECK_MS) return false;
        // Stamped before any request starts, so an attempt that later fails still holds off the
        // next one for a minute.
        lastTry = now;
        return true;
    }

    /** Blocks on a significant-change status of 2 or 3, or an upper age bound under 18. */
    static boolean blocks(Integer upper, Integer status) {
        // Null-checked before unboxing, and the status test comes first, so status 2 or 3 blocks
        // whatever the age bound; upper 17 with status null gives true, both null gives false.
        if (status != null && (status == 2 || status == 3)) return true;
        return upper != null && upper < 18;
    }

    /**
     * Called only after a successful read, with the value just stored; never on failures or when
     * access is not shared.
     */
    interface Done { void result(boolean ageBlocked); }

    /** Background check: reads the signals without asking for access. */
    static void check(android.content.Context c, Prefs p, Done done) {
        if (!due(p)) return;
        AgeSignalsManager mgr = manager(c);
        // Without a manager the check ends silently, with lastTry already stamped by due.
        if (mgr != null) read(mgr, p, done);
    }

    /** Foreground check: when Play says the feature applies, asks for access first, then reads. */
    static void check(Activity a, Prefs p, Done done) {
        if (!due(p)) return;
        AgeSignalsManager mgr = manager(a);
        if (mgr == null) return;
        try {
            mgr.getApplicableAgeFeatures(ApplicableAgeFeaturesRequest.builder().build())
                    .addOnSuccessListener(r -> {
                        // Reads without asking for access when the result or its feature list is
                        // missing, feature 1 is not listed, or the activity is finishing.
                        if (r == null || r.features() == null
                                || !r.features().contains(1)
                                || a.isFinishing())
                            read(mgr, p, done);
                        else mgr.requestAgeSignalsAccess(
                                AgeSignalsAccessRequest.builder().setActivity(a).build())
                                .addOnSuccessListener(acc -> {
                                    Integer st = acc == null ? null : acc.ageSignalsStatus();
                                    // Only status 1 goes on to read; any other value, or no
                                    // result, records the check with markAgeChecked and leaves the
                                    // stored block flag and Done untouched.
                                    if (st != null && st == 1)
                                        read(mgr, p, done);
                                    else {
                                        Log.i("age signals: not shared (" + st + ")");
                                        p.markAgeChecked();
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    failed(e);
                                    p.markAgeChecked();
                                });
                    })
                    .addOnFailureListener(e -> read(mgr, p, done));
        } catch (Throwable t) {
            // Catches what the builders or calls throw synchronously; failures of the running
            // tasks arrive through the failure listeners instead.
            failed(t);
        }
    }

    private static AgeSignalsManager manager(android.content.Context c) {
        try {
            // Built from the application context; any throwable is logged and yields null.
            return AgeSignalsManagerFactory.create(c.getApplicationContext());
        } catch (Throwable t) {
            failed(t);
            return null;
        }
    }

    private static void read(AgeSignalsManager mgr, Prefs p, Done done) {
        try {
            mgr.checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(r -> {
                        // A null result counts as not blocked, and is still stored and reported.
                        boolean block = r != null && blocks(r.ageUpper(), r.significantChangeStatus());
                        Log.i("age signals: " + (block ? "blocked" : "ok"));
                        p.setAgeResult(block);
                        if (done != null) done.result(block);
                    })
                    .addOnFailureListener(e -> {
                        failed(e);
                        // A failed read only records the check, so an existing block flag stays as
                        // it was.
                        p.markAgeChecked();
                    });
        } catch (Throwable t) {
            failed(t);
        }
    }

    private static void failed(Throwable t) {
        // Logs the library's error code for an AgeSignalsException and the exception's class name
        // otherwise; nothing else changes.
        String why = t instanceof AgeSignalsException
                ? String.valueOf(((AgeSignalsException) t).getErrorCode()) : t.getClass().getSimpleName();
        Log.i("age signals unavailable (" + why + "): treated as normal");
    }

    private AgeGate() {}
}
