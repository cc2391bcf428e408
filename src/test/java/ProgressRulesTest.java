import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ProgressRulesTest {

    private static int levelsListed(int unlockedLevel) throws Exception {
        Phone.onEventThread(() -> {
            Phone.game.unlockedLevel = unlockedLevel;
            Phone.app.goTo(14);
        });
        Phone.waitForScreen(14);
        return ((List) Phone.current()).size();
    }

    @Test
    public void theLevelListFollowsTheUnlockingWhichAReplayKeeps() throws Exception {
        Phone.startAtMenu();
        // the won levels and the next one, or all five once all are won
        assertEquals(4, levelsListed(2));
        assertEquals(5, levelsListed(5));

        // winning level 2 again after level 4 leaves level 4 unlocked
        Phone.onEventThread(() -> {
            Phone.game.unlockedLevel = 3;
            Phone.game.currentLevel = 1;
            Phone.game.nextLevel();
        });
        assertEquals(3, Phone.game.unlockedLevel);
        assertEquals(2, Phone.game.currentLevel);
        assertFalse(Phone.game.fullyUnlocked);
    }
}
