/*
 * Starts the suite with cleared stores and follows states 0, 1 and 2. These show logoImage, then a
 * load that reaches 100, then titleImage. Menü then opens the seven-item main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLogoLoadingAndTitleAndMenuOpensTheMainMenu() throws Exception {
        Phone phone = Phone.start(true);
        assertEquals("logo", 0, phone.state());
        assertNotNull(phone.get("logoImage"));
        phone.waitState(1, 5000);
        phone.waitState(2, 10000);
        assertEquals(100, phone.num("loadProgress"));
        assertNotNull(phone.get("titleImage"));
        phone.assertNoError();
        phone.command("Menü");
        phone.waitState(3, 2000);
        assertArrayEquals(new String[] {"Neues Spiel", "Top 10 Highscore", "Top Level Zeiten", "Sound aus", "Anleitung", "Credits", "Spiel beenden"}, phone.menu());
        phone.assertNoError();
    }
}
