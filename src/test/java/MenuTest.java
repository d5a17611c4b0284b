/*
 * Opens the main menu of a freshly started game and checks each screen it leads to by reading
 * canvas fields through the Phone harness. Each test starts from the title, state 2, with cleared
 * record stores, and Menü shows the main menu as state 3. The sound test starts the suite a second
 * time with the stores kept, to see the saved choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest {
    @Test
    public void theMainMenuWrapsAroundAndZurueckReturnsToTheTitle() throws Exception {
        Phone phone = Phone.title(true);
        phone.command("Menü");
        phone.waitState(3, 2000);
        // Up from the first item, cursor 0, wraps to the last one; down from there wraps back to
        // 0.
        phone.tap(Canvas.UP, "menuCursor");
        assertEquals("Spiel beenden", phone.menu()[phone.num("menuCursor")]);
        phone.tap(Canvas.DOWN, "menuCursor");
        assertEquals(0, phone.num("menuCursor"));
        phone.command("Zurück");
        phone.waitState(2, 2000);
        phone.assertNoError();
    }

    @Test
    public void anleitungIsWrappedAtSpacesScrollsAndReturnsAndSoDoCredits() throws Exception {
        Phone phone = Phone.title(true);
        phone.command("Menü");
        phone.choose("Anleitung");
        phone.waitState(13, 2000);
        String text = (String) phone.get("textBody");
        Vector breaks = (Vector) phone.get("lineBreaks");
        // There are more breaks than visible rows, so the text has to scroll.
        assertTrue(breaks.size() > phone.num("menuRows"));
        for (int i = 0; i < breaks.size(); i++) {
            int at = ((Integer) breaks.elementAt(i)).intValue();
            // Each break must sit on a space, a newline or the end of the text; the message shows
            // up to ten characters before the bad break.
            assertTrue("line " + i + " breaks inside a word: " + text.substring(Math.max(0, at - 10), at) + "|",
                    at == text.length() || text.charAt(at) == ' ' || text.charAt(at) == '\n');
        }
        phone.tap(Canvas.DOWN, "textScroll");
        phone.tap(Canvas.UP, "textScroll");
        assertEquals(0, phone.num("textScroll"));
        phone.command("Zurück");
        phone.choose("Credits");
        // This compares by identity: the body must be the creditsText object itself.
        phone.waitFor("the credits", 2000, () -> phone.get("textBody") == phone.get("creditsText"));
        phone.command("Zurück");
        phone.waitState(3, 2000);
        phone.assertNoError();
    }

    @Test
    public void theSoundChoiceIsKeptForTheNextStart() throws Exception {
        Phone phone = Phone.title(true);
        assertTrue(phone.flag("musicPlaying"));
        phone.command("Menü");
        phone.choose("Sound aus");
        phone.waitFor("Sound ein", 2000, () -> phone.menu()[3].equals("Sound ein"));
        // The first byte of record 1 in BobbyOptions holds the choice, 0 once sound is off.
        assertEquals(0, Phone.record("BobbyOptions", 1)[0]);
        Phone again = Phone.title(false);
        assertFalse(again.flag("soundOn"));
        assertFalse(again.flag("musicPlaying"));
        again.assertNoError();
    }

    @Test
    public void aLevelThatCannotBeReadShowsTheProgrammfehlerAlert() throws Exception {
        Phone phone = Phone.title(true);
        // Level 31 is written after the game is up, so Weiterspielen finds a save that the game
        // cannot read.
        Phone.seedSave(31, 0);
        phone.command("Menü");
        phone.choose("Weiterspielen");
        phone.waitFor("the alert", 2000, () -> phone.current() instanceof Alert);
        assertEquals("Programmfehler", ((Alert) phone.current()).getTitle());
    }
}
