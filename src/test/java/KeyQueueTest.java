import static org.junit.Assert.assertEquals;

import java.util.Timer;

import org.junit.Test;

public class KeyQueueTest {

    @Test
    public void heldKeysRepeatFasterUntilReleasedAndOppositeKeysCancel() throws Exception {
        Phone.startAtMenu();
        Phone.choose("New game");
        Phone.waitForPlay();
        // from here on, each frame is one that this test asks for
        ((Timer) Phone.field(Phone.app, "timer")).cancel();

        // the press steps 1, the first repeat 3, later repeats 6; the repeat queued last still steps
        int x = Phone.game.cursorX;
        Phone.hold(Phone.KEY_LEFT);
        Phone.frame();
        assertEquals(x - 1, Phone.game.cursorX);
        Phone.frame();
        assertEquals(x - 4, Phone.game.cursorX);
        Phone.frame();
        assertEquals(x - 10, Phone.game.cursorX);
        Phone.release(Phone.KEY_LEFT);
        assertEquals(x - 16, Phone.game.cursorX);
        Phone.frames(3);
        assertEquals(x - 16, Phone.game.cursorX);

        // left and right held together: the presses step, the repeats cancel
        Phone.hold(Phone.KEY_LEFT);
        Phone.hold(Phone.KEY_RIGHT);
        x = Phone.game.cursorX;
        Phone.frames(3);
        assertEquals(x, Phone.game.cursorX);
        // left alone, the held key repeats again
        Phone.release(Phone.KEY_RIGHT);
        Phone.frames(2);
        assertEquals(x - 3 - 6, Phone.game.cursorX);
    }
}
