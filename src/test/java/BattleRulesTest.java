import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleRulesTest {

    @Test
    public void aMissCostsTimeOnlyWhileThePulseRunsAndTimeRunningOutEndsTheTry() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.waitForPlay();
        int charge = Phone.gameInt("missPenalty");
        // the cursor starts away from every difference; the intro's pulse dies down first
        Phone.waitFor("the pulse's end", () -> Phone.gameInt("pulseTimer") == 0);

        int before = Phone.game.timeLeft;
        Phone.press(Phone.KEY_FIRE);
        assertTrue(Phone.gameInt("pulseTimer") > 0);
        Phone.frames(40);
        assertTrue(before - Phone.game.timeLeft < charge / 2);

        // a second miss while the cursor pulses: the HUD flashes, then the charge drains
        before = Phone.game.timeLeft;
        Phone.press(Phone.KEY_FIRE);
        Phone.waitFor("the charge", () -> Phone.gameInt("penaltyPending") == 0 && Phone.gameInt("penaltyFlash") == 0);
        Phone.frames(2);
        // the last few units of a draining charge are dropped
        assertTrue(before - Phone.game.timeLeft >= charge - 3);

        // no time left: back to the game menu, where play starts the level afresh
        Phone.onEventThread(() -> Phone.game.timeLeft = 1);
        Phone.waitForCanvas(5);
        assertEquals(0, Phone.game.timeLeft);
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(4);
        assertTrue(Phone.gameInt("introTicks") > 0);
        assertEquals(Phone.gameInt("levelTime"), Phone.game.timeLeft);
    }
}
