/*
 * Changes all three options on the form and leaves with Back. It checks that App took the new
 * values and that reopening the form shows them again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void optionsAreKeptOnBack() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Options");
        Phone.waitForScreen(10);
        Form form = (Form) Phone.current();
        assertEquals(3, form.size());
        // The items are set on the event thread, alongside the form's commands. Index 1 turns
        // music and effects off, and the gauge sets the volume to 3.
        Phone.onEventThread(() -> {
            ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
            ((Gauge) form.get(2)).setValue(3);
        });
        Phone.command("Back");
        Phone.waitForScreen(2);
        assertFalse(Phone.app.musicOn);
        assertFalse(Phone.app.sfxOn);
        assertEquals(3, Phone.app.volume);

        Phone.choose("Options");
        Phone.waitForScreen(10);
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        assertEquals(3, ((Gauge) form.get(2)).getValue());
    }
}
