import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SoundTest {

    private static void setMusic(int choice) throws Exception {
        Phone.choose("Options");
        Phone.waitForScreen(10);
        Form options = (Form) Phone.current();
        Phone.onEventThread(() -> ((ChoiceGroup) options.get(0)).setSelectedIndex(choice, true));
        Phone.command("Back");
        Phone.waitForScreen(2);
    }

    @Test
    public void musicAndEffectsFollowTheOptionsAndZeroMutesBoth() throws Exception {
        Phone.startAtMenu();
        assertEquals(5, Phone.gameInt("currentSoundId"));
        setMusic(1);
        assertEquals(-1, Phone.gameInt("currentSoundId"));
        setMusic(0);
        assertEquals(5, Phone.gameInt("currentSoundId"));

        Phone.choose("New game");
        Phone.waitForPlay();
        int[][] spots = (int[][]) Phone.field(Phone.game, "spawnPoints");
        Phone.markAt(spots[0]);
        assertEquals(0, Phone.gameInt("currentSoundId"));

        Phone.press(Phone.KEY_0);
        assertFalse(Phone.app.musicOn || Phone.app.sfxOn);
        Phone.markAt(spots[1]);
        assertEquals(2, Phone.game.towersPlaced);
        assertEquals(-1, Phone.gameInt("currentSoundId"));

        Phone.press(Phone.KEY_0);
        assertTrue(Phone.app.musicOn && Phone.app.sfxOn);
        Phone.markAt(spots[2]);
        assertEquals(0, Phone.gameInt("currentSoundId"));
    }
}
