package com.obtafen.epda2.ip30;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RestartRules: a restart is due only once activated and with both the last send and the last restart over 10 minutes ago. */
@RunWith(RobolectricTestRunner.class)
public class RestartRulesTest {

    private static final long ELEVEN_MINUTES = 11 * 60 * 1000;

    @Test
    public void restartOnlyWhenActivatedAndBothSendAndRestartAreOld() {
        RestartRules rules = new RestartRules();
        assertFalse(rules.shouldRestart());            // not activated
        rules.activate();
        assertFalse(rules.shouldRestart());            // restarted just now
        rules.lastRestartTime = System.currentTimeMillis() - ELEVEN_MINUTES;
        assertTrue(rules.shouldRestart());             // never sent
        rules.setLastSendTime(System.currentTimeMillis() - 60_000);
        assertFalse(rules.shouldRestart());            // sent a minute ago
        rules.setLastSendTime(System.currentTimeMillis() - ELEVEN_MINUTES);
        assertTrue(rules.shouldRestart());
        rules.reset();
        assertFalse(rules.shouldRestart());            // reset counts as a restart
    }
}
