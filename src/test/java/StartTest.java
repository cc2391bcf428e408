import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingSplashAndFadeLeadToTheMainMenu() throws Exception {
        Phone.start("memory");
        // every resource was read: the loading bar stands at its last step
        assertEquals(70, Phone.gameInt("loadProgress"));
        // the device's full-screen canvas is the N70's 176x208, the size the game draws
        Canvas canvas = (Canvas) Phone.field(Phone.game, "canvas");
        assertEquals(176, canvas.getWidth());
        assertEquals(208, canvas.getHeight());
        Phone.waitFor("the fade", () -> Phone.game.state == 1);
        Phone.waitForScreen(2);

        List menu = (List) Phone.current();
        assertEquals("Main menu", menu.getTitle());
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] { "New game", "Gallery: Halloween", "Options", "Help", "Info" },
                entries);
    }
}
