/*
 * Clears levels and reads back what the game stores: best times with their names, the save in
 * BobbySaveGame, the end screen and the top 10 lists. Tests restart the suite with
 * Phone.title(false) to keep the record stores, so a freshly started game must show what the
 * previous one wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Best times, saved progress, the end of a mode and the top 10. */
public class ScoreTest {
    private Phone phone;

    @After
    public void noError() {
        this.phone.assertNoError();
    }

    /** normal01 (#SFCC): both carrots, then back to the finish. */
    private void clearFirstCarrotLevel() {
        this.phone.play("Neues Spiel", "Karotten ernten");
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        // On #SFCC the first three steps pass the still-shut finish and take the carrots at
        // columns 3 and 4; the two steps back end on the open finish.
        this.phone.step(Canvas.LEFT);
        this.phone.step(Canvas.LEFT);
        this.phone.waitState(7, 5000);
    }

    /** Weiter on the level end, where a first or faster time asks for a name: Weiter again keeps it. */
    private void nextAfterNewBestTime() {
        this.phone.command("Weiter");
        this.phone.command("Weiter");
    }

    @Test
    public void aNewBestTimeAsksForANameThatShowsInTopLevelZeiten() throws Exception {
        this.phone = Phone.title(true);
        clearFirstCarrotLevel();
        int time = this.phone.num("lastLevelTime");
        this.phone.command("Weiter");
        this.phone.waitFor("Neue Best-Zeit!", 2000, () -> this.phone.num("levelEndState") == 1);
        // Up turns the letter at cursor 0 into B and right moves the cursor to 1. Löschen then
        // removes that letter and shifts the rest left, so BAAAAA becomes BAAAA with a trailing
        // space.
        assertEquals("AAAAAA", this.phone.text("nameChars"));
        this.phone.tap(Canvas.UP, "nameChars");
        this.phone.tap(Canvas.RIGHT, "nameCursor");
        this.phone.command("Löschen");
        this.phone.waitFor("a letter deleted", 2000, () -> this.phone.text("nameChars").equals("BAAAA "));
        this.phone.command("Weiter");
        this.phone.waitState(4, 2000);
        assertEquals(2, this.phone.num("currentLevel"));

        this.phone = Phone.title(false);
        this.phone.command("Menü");
        this.phone.choose("Top Level Zeiten");
        this.phone.choose("Karotten ernten");
        this.phone.waitState(8, 2000);
        // The first Karotten ernten row holds level 1's time and the typed name.
        assertEquals(time, ((int[]) this.phone.get("levelBestTimes"))[0]);
        assertEquals("BAAAA ", new String(((char[][]) this.phone.get("levelBestNames"))[0]));
        this.phone.tap(Canvas.DOWN, "listScroll");
        this.phone.command("Zurück");
        this.phone.waitState(3, 2000);
    }

    @Test
    public void progressIsSavedAfterEachLevelAndWeiterspielenResumesItAskingForTheModeWhenBothHaveOne() throws Exception {
        this.phone = Phone.title(true);
        clearFirstCarrotLevel();
        // Byte 3 of record 1, the Karotten ernten save, holds the level to resume: 2 after
        // clearing level 1.
        assertEquals(2, Phone.record("BobbySaveGame", 1)[3]);
        this.phone = Phone.title(false);
        this.phone.play("Weiterspielen");
        assertEquals(2, this.phone.num("currentLevel"));

        Phone.seedSave(3, 2);
        this.phone = Phone.title(false);
        this.phone.command("Menü");
        this.phone.choose("Weiterspielen");
        // With a save in both modes, Weiterspielen asks for the mode in state 11 before starting a
        // level.
        this.phone.waitState(11, 2000);
        assertArrayEquals(new String[] {"Karotten ernten", "Ostereier legen"}, this.phone.menu());
        this.phone.choose("Ostereier legen");
        this.phone.waitState(4, 5000);
        assertTrue(this.phone.flag("eggMode"));
        assertEquals(2, this.phone.num("currentLevel"));
    }

    // normal30 repeats normal06: #S<CF / #W
    @Test
    public void theLastLevelLeadsToTheEndScreenAndTheTop10NameEntry() throws Exception {
        this.phone = Phone.title(true);
        Phone.seedSave(30, 0);
        this.phone.play("Weiterspielen");
        // As on normal06: down onto the switch, back up, then right is carried to the carrot at
        // column 3, and a last step reaches the finish.
        this.phone.step(Canvas.DOWN);
        this.phone.step(Canvas.UP);
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        this.phone.waitState(7, 5000);
        // Clearing the last level sets the save's level byte to 0, the value seedSave writes for
        // no save.
        assertEquals("the save is gone", 0, Phone.record("BobbySaveGame", 1)[3]);
        nextAfterNewBestTime();
        this.phone.waitState(12, 2000);
        assertNotNull(this.phone.get("endImage"));
        this.phone.command("Weiter");
        this.phone.waitState(9, 2000);
        this.phone.command("Weiter");
        this.phone.waitState(10, 2000);
        // The top 10 entry for this run records level 30.
        assertEquals(30, ((byte[]) this.phone.get("topLevels"))[0]);
        this.phone.command("Zurück");
        this.phone.waitState(2, 2000);
    }

    // egg01: #SNNF
    @Test
    public void top10HighscoreListsTheResultsOfEachMode() throws Exception {
        this.phone = Phone.title(true);
        this.phone.play("Neues Spiel", "Ostereier legen");
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        this.phone.waitState(7, 5000);
        nextAfterNewBestTime();
        this.phone.waitState(4, 2000);
        this.phone.command("Menü");
        // Ending the game from the pause menu also leads to state 9, so this egg run gets a top 10
        // entry.
        this.phone.choose("Spiel beenden");
        this.phone.waitState(9, 5000);
        this.phone.command("Weiter");
        this.phone.command("Zurück");
        this.phone.waitState(2, 2000);

        this.phone.command("Menü");
        this.phone.choose("Top 10 Highscore");
        this.phone.choose("Ostereier legen");
        this.phone.waitState(10, 2000);
        assertEquals(1, ((byte[]) this.phone.get("topLevels"))[0]);
        this.phone.tap(Canvas.DOWN, "listScroll");
        this.phone.command("Zurück");
        this.phone.choose("Top 10 Highscore");
        this.phone.choose("Karotten ernten");
        this.phone.waitState(10, 2000);
        // The carrot list was never played after the stores were cleared, so it shows 0 as its
        // first level.
        assertEquals(0, ((byte[]) this.phone.get("topLevels"))[0]);
    }
}
