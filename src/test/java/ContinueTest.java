/*
 * Wins level 1, leaves level 2 with one mark placed, then uses Continue... twice. Choosing the
 * level that was left restores its mark, while choosing another level starts that one with no
 * marks.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void theLastPlayedLevelResumesAndAnotherRestarts() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.winLevel();
        Phone.press(Phone.KEY_RIGHT);
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForPlay();
        Phone.markAt(((int[][]) Phone.field(Phone.game, "differences"))[0]);
        Phone.press(Phone.SOFT_MENU);
        Phone.waitForCanvas(5);
        Phone.backToMainMenu();

        // The level list holds the won level and the next one, and the last played level is
        // preselected at index 1.
        Phone.choose("Continue...");
        Phone.waitForScreen(14);
        List levels = (List) Phone.current();
        assertEquals("Choose level", levels.getTitle());
        assertEquals(2, levels.size());
        assertEquals(1, levels.getSelectedIndex());
        Phone.choose("Level 2");
        Phone.waitForCanvas(5);
        assertEquals(1, Phone.game.currentLevel);
        assertEquals(1, Phone.game.marksPlaced);
        Phone.backToMainMenu();

        Phone.choose("Continue...");
        Phone.waitForScreen(14);
        Phone.choose("Level 1");
        Phone.waitForCanvas(5);
        assertEquals(0, Phone.game.currentLevel);
        assertEquals(0, Phone.game.marksPlaced);
        // FIRE on the game menu's first button plays level 1 itself. Once the intro has run down,
        // introTicks reads 0 and the level is still level 1.
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForPlay();
        assertEquals(0, Phone.gameInt("introTicks"));
        assertEquals(0, Phone.game.currentLevel);
    }
}
