/*
 * Checks that New game asks for confirmation only once a level has been won. Back keeps the
 * progress, while Yes wipes it and starts level 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameAsksOnlyWhenThereIsProgressToLose() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.winLevel();
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(5);
        Phone.backToMainMenu();

        // With unlockedLevel at 0, the choice opens the state 13 form instead of starting play.
        Phone.choose("New game");
        Phone.waitForScreen(13);
        assertEquals("New game", ((Form) Phone.current()).getTitle());
        Phone.command("Back");
        Phone.waitForScreen(2);
        assertEquals(0, Phone.game.unlockedLevel);

        Phone.choose("New game");
        Phone.waitForScreen(13);
        Phone.command("Yes");
        Phone.waitForPlay();
        assertEquals(0, Phone.game.currentLevel);
        assertEquals(-1, Phone.game.unlockedLevel);
    }
}
