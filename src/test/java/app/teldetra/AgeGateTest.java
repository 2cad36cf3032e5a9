/*
 * Checks AgeGate's rules: which age and second-signal values block, and that a failed check calls
 * nobody back, stores a check time and leaves the account unblocked. It also checks when a new
 * check falls due: not right after a failure, but once, right after a stored result.
 */
package app.teldetra;

import static org.junit.Assert.*;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {
    /**
     * Resets the age-signal state through Stands after each test.
     */
    @After public void tearDown() {
        Stands.resetAgeSignals();
    }

    /**
     * Ages below 18 block. With no age, a second value of 2 blocks and 1 doesn't, and 3 blocks
     * even at 40.
     */
    @Test public void minorsAndChangedApprovalsAreBlocked() {
        assertTrue(AgeGate.blocks(17, null));
        assertFalse(AgeGate.blocks(18, null));
        assertTrue(AgeGate.blocks(null, 2));
        assertTrue(AgeGate.blocks(40, 3));
        assertFalse(AgeGate.blocks(null, 1));
    }

    /**
     * The age-signals manager is given an exception, so the check must not call back, must leave
     * ageBlocked false and must still stamp ageCheckedAt.
     */
    @Test public void aFailedCheckIsRetriedLaterAndNeverBlocks() throws Exception {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        AgeSignalsManagerFactory.create(RuntimeEnvironment.getApplication()).setNextAgeSignalsException(new AgeSignalsException(-1));
        boolean[] told = {false};
        Stands.retryAgeCheck();
        AgeGate.check(RuntimeEnvironment.getApplication(), p, blocked -> told[0] = true);
        assertFalse(told[0]);
        assertFalse(p.flag("ageBlocked", false));
        assertTrue(p.ageCheckedAt() > 0);
        Stands.retryAgeCheck();
        assertFalse(AgeGate.due(p));

        // Once a result is stored, due is true on the first call after a retry and false on the
        // next.
        p.setAgeResult(true);
        Stands.retryAgeCheck();
        assertTrue(AgeGate.due(p));
        assertFalse(AgeGate.due(p));
    }
}
