/*
 * Plays all five levels in a row, taking the won screen's right-hand button each time. It then
 * checks the finished progress and opens the entry after the gallery strip's last picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusPictureTest {

    @Test
    public void allFiveLevelsOpenTheBonusPictureAtTheStripsEnd() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        for (int level = 0; level < 5; level++) {
            Phone.winLevel();
            Phone.press(Phone.KEY_RIGHT);
            Phone.press(Phone.KEY_FIRE);
        }
        // after the last level the next button leads to the main menu
        Phone.waitForScreen(2);
        assertEquals(5, Phone.game.unlockedLevel);
        assertTrue(Phone.game.fullyUnlocked);
        assertEquals(-1, Phone.game.currentLevel);
        assertEquals(4, Phone.app.selectedLevel);

        Phone.choose("Gallery: Halloween");
        Phone.waitForCanvas(5);
        assertEquals(4, Phone.gameInt("stageIndex"));
        // Stepping right from the fifth picture, stageIndex 4, reaches the entry that FIRE opens
        // as canvas state 12. STAR then leaves it for the game menu, state 5.
        Phone.press(Phone.KEY_RIGHT);
        Phone.frames(5);
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(12);
        Phone.press(Phone.KEY_STAR);
        Phone.waitForCanvas(5);
    }
}
