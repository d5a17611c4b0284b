/*
 * Pauses a running level in two ways and checks that the game keeps its play clock and its tick
 * rate. The first test uses the in-game menu, state 6. From there it pauses (state 5), resumes
 * play (state 4), restarts the level, opens Hilfe (state 14), and ends at the title. The second
 * has the host call pauseApp and startApp, then compares how fast the idle counter rises before
 * and after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pausing: the game's pause menu, and the host pausing the MIDlet. */
public class PauseTest {
    @Test
    public void thePauseMenuPausesRestartsHelpsAndEndsTheGame() throws Exception {
        Phone phone = Phone.title(true);
        phone.play("Neues Spiel", "Karotten ernten");
        phone.step(Canvas.RIGHT);
        phone.command("Menü");
        phone.waitState(6, 2000);
        assertArrayEquals(new String[] {"Pause", "Level neu starten", "Hilfe", "Sound aus", "Spiel beenden"}, phone.menu());
        phone.choose("Pause");
        phone.waitState(5, 2000);
        long played = ((Long) phone.get("accumulatedTime")).longValue();
        Phone.sleep(1000);
        phone.command("Menü");
        phone.choose("Fortsetzen");
        phone.waitState(4, 2000);
        // Play time is the time since levelStartTime plus accumulatedTime. With the pause left
        // out, it exceeds the value read at Pause by only the few ms of resuming, far below the
        // 1000 ms slept.
        long clock = System.currentTimeMillis() - ((Long) phone.get("levelStartTime")).longValue() + ((Long) phone.get("accumulatedTime")).longValue();
        assertTrue("the paused second is not counted: " + clock + " after " + played, clock - played < 500);

        phone.command("Menü");
        phone.choose("Level neu starten");
        // The step right left Bobby at column 2; the restart puts him back at column 1 with
        // bobbyDir 3 and both carrots.
        phone.waitFor("the restart", 5000, () -> phone.col() == 1 && phone.num("bobbyDir") == 3);
        assertEquals(2, phone.num("carrotsLeft"));

        phone.command("Menü");
        phone.choose("Hilfe");
        phone.waitState(14, 2000);
        phone.tap(Canvas.RIGHT, "helpPage");
        assertEquals(1, phone.num("helpPage"));
        phone.tap(Canvas.LEFT, "helpPage");
        assertEquals(0, phone.num("helpPage"));
        phone.command("Zurück");
        phone.waitState(6, 2000);

        phone.choose("Spiel beenden");
        phone.waitState(2, 5000);
        phone.assertNoError();
    }

    @Test
    public void afterTheHostPausesAndResumesTheGameTicksOnOneTimerAtItsPace() throws Exception {
        Phone phone = Phone.title(true);
        phone.play("Neues Spiel", "Karotten ernten");
        phone.step(Canvas.DOWN);
        int before = ticksInASecond(phone);
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        host.startApp();
        phone.waitFor("one timer", 2000, () -> Phone.timerThreads() == 1);
        phone.step(Canvas.UP);
        int after = ticksInASecond(phone);
        // A second timer running beside the first would roughly double the ticks in a second, so
        // anything under 1.5 times the earlier count passes.
        assertTrue(after + " ticks a second after the pause, " + before + " before", after < before * 1.5);
        phone.assertNoError();
    }

    /** Bobby's idle counter goes up by one each tick while he stands. */
    private static int ticksInASecond(Phone phone) {
        int start = phone.num("idleTimer");
        Phone.sleep(1000);
        return phone.num("idleTimer") - start;
    }
}
