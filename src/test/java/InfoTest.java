import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoTest {

    @Test
    public void theInfoPictureFadesInWithMusicAndAnyKeyReturns() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Info");
        Phone.waitForCanvas(9);
        assertTrue(Phone.musicPlaying());
        // the veil runs down to its end, where the picture stands clear
        Phone.waitFor("the faded picture", () -> Phone.gameInt("fadeTimer") == -8);
        Phone.press(Phone.KEY_LEFT);
        Phone.waitForScreen(2);
    }
}
