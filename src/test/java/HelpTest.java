/*
 * Opens Help and checks each of its four pages against the titles and texts in GameResources.
 * After each page it goes back to the page list, and at the end back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpTest {

    @Test
    public void eachOfTheFourPagesOpensAndGoesBack() throws Exception {
        Phone.startAtMenu();
        Phone.choose("Help");
        Phone.waitForScreen(3);
        List pages = (List) Phone.current();
        assertEquals(4, pages.size());
        for (int i = 0; i < 4; i++) {
            Phone.choose(GameResources.tabTitles[i]);
            Phone.waitForScreen(15);
            Form page = (Form) Phone.current();
            assertEquals(GameResources.tabTitles[i], page.getTitle());
            // Each page holds its text as the form's first item, a StringItem.
            assertEquals(GameResources.helpTexts[i], ((StringItem) page.get(0)).getText());
            Phone.command("Back");
            Phone.waitForScreen(3);
        }
        Phone.command("Back");
        Phone.waitForScreen(2);
    }
}
