import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelWonTest {

    @Test
    public void theWonScreenLeadsOnOrBackAndUnlocksThePicture() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.winLevel();
        assertEquals(-1, Phone.game.unlockedLevel);

        // the right-hand button: on to the next level
        Phone.press(Phone.KEY_RIGHT);
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForPlay();
        assertEquals(1, Phone.game.currentLevel);
        assertEquals(0, Phone.game.unlockedLevel);

        // the left-hand button: back to the game menu, with the picture strip selected
        Phone.winLevel();
        Phone.press(Phone.KEY_FIRE);
        Phone.waitForCanvas(5);
        assertEquals(3, Phone.gameInt("selection"));
        assertEquals(1, Phone.game.unlockedLevel);
        assertEquals(2, Phone.game.currentLevel);
    }
}
