/*
 * Checks that sound follows the settings. The music option stops and restarts the MIDI player, and
 * KEY_0 mutes and unmutes it on the info canvas. During play, KEY_0 turns music and effects off
 * together, so a mark plays no sound, and then turns both back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SoundTest {

    /**
     * On the options form, index 1 of the first choice stops the music and index 0 starts it; Back
     * returns to the main menu.
     */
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
        assertTrue(Phone.musicPlaying());
        setMusic(1);
        assertFalse(Phone.musicPlaying());
        setMusic(0);
        assertTrue(Phone.musicPlaying());

        Phone.choose("Info");
        Phone.waitForCanvas(9);
        Phone.press(Phone.KEY_0);
        assertFalse(Phone.musicPlaying());
        Phone.press(Phone.KEY_0);
        assertTrue(Phone.musicPlaying());
        Phone.press(Phone.KEY_LEFT);
        Phone.waitForScreen(2);

        Phone.choose("New game");
        Phone.waitForPlay();
        int[][] spots = (int[][]) Phone.field(Phone.game, "differences");
        Phone.markAt(spots[0]);
        // Placing a mark starts sound id 0. With effects off, currentSoundId reads -1 instead.
        assertEquals(0, Phone.gameInt("currentSoundId"));

        Phone.press(Phone.KEY_0);
        assertFalse(Phone.app.musicOn || Phone.app.sfxOn);
        Phone.markAt(spots[1]);
        assertEquals(2, Phone.game.marksPlaced);
        assertEquals(-1, Phone.gameInt("currentSoundId"));

        Phone.press(Phone.KEY_0);
        assertTrue(Phone.app.musicOn && Phone.app.sfxOn);
        Phone.markAt(spots[2]);
        assertEquals(0, Phone.gameInt("currentSoundId"));
    }
}
