/*
 * Plays shipped levels and checks each tile rule through Bobby's cell, the level counters and the
 * raw levelMap values. Columns and rows count from 0 along the layout strings, so Bobby starts at
 * column 1, row 1. Most tests reach their level through carrotLevel, which writes a save for it
 * and picks Weiterspielen. The After hook fails any test that ends with a screen other than the
 * canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The tile rules in play, on the shipped levels (layouts in the comments: S start, F finish, # wall). */
public class PlayTest {
    private Phone phone;

    @After
    public void noError() {
        this.phone.assertNoError();
    }

    /** Starts the given level of Karotten ernten through a saved game and Weiterspielen. */
    private void carrotLevel(int level) throws Exception {
        this.phone = Phone.title(true);
        Phone.seedSave(level, 0);
        this.phone.play("Weiterspielen");
        assertEquals(level, this.phone.num("currentLevel"));
    }

    // normal01: #SFCC
    @Test
    public void carrotsAreHarvestedWallsStopAndTheFinishOpensOnlyWhenNoneIsLeft() throws Exception {
        this.phone = Phone.title(true);
        this.phone.play("Neues Spiel", "Karotten ernten");
        assertEquals(1, this.phone.num("currentLevel"));
        assertEquals(2, this.phone.num("carrotsLeft"));
        // On #SFCC the finish at column 2 stays shut while two carrots are left. Columns 3 and 4
        // take one carrot each, and two steps back end on the finish, state 7.
        assertFalse("wall above", this.phone.step(Canvas.UP));
        assertFalse("wall left", this.phone.step(Canvas.LEFT));
        assertTrue(this.phone.step(Canvas.RIGHT));
        assertEquals("the finish is still shut", 4, this.phone.state());
        this.phone.step(Canvas.RIGHT);
        assertEquals(20, this.phone.tile(3, 1));
        assertEquals(1, this.phone.num("carrotsLeft"));
        this.phone.step(Canvas.RIGHT);
        assertEquals(0, this.phone.num("carrotsLeft"));
        this.phone.step(Canvas.LEFT);
        this.phone.step(Canvas.LEFT);
        this.phone.waitState(7, 5000);
        this.phone.command("Weiter");
        // A first time on the level asks for a name, levelEndState 1; the second Weiter keeps the
        // name and starts level 2.
        this.phone.waitFor("the new best time's name entry", 2000, () -> this.phone.num("levelEndState") == 1);
        this.phone.command("Weiter");
        this.phone.waitState(4, 2000);
        assertEquals(2, this.phone.num("currentLevel"));
    }

    // normal02: #S.G.CF / #g
    @Test
    public void aLockRefusesBobbyWithoutItsKeyAndOpensWithIt() throws Exception {
        carrotLevel(2);
        this.phone.step(Canvas.RIGHT);
        // The lock at column 3 needs the key at (1,2); the taken key and the opened lock both read
        // 18 afterwards.
        assertFalse("locked", this.phone.step(Canvas.RIGHT));
        this.phone.step(Canvas.LEFT);
        this.phone.step(Canvas.DOWN);
        assertEquals(1, this.phone.num("grayKeys"));
        assertEquals(18, this.phone.tile(1, 2));
        this.phone.step(Canvas.UP);
        this.phone.step(Canvas.RIGHT);
        assertTrue(this.phone.step(Canvas.RIGHT));
        assertEquals(0, this.phone.num("grayKeys"));
        assertEquals(18, this.phone.tile(3, 1));
    }

    // normal04: #S.T.CF
    @Test
    public void aTrapArmsOnceLeftAndKillsWhenEnteredAgain() throws Exception {
        carrotLevel(4);
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        assertEquals(30, this.phone.tile(3, 1));
        this.phone.step(Canvas.RIGHT);
        assertEquals(31, this.phone.tile(3, 1));
        // Press and release are done apart because step would wait for Bobby to settle. The trap
        // read 31 once he left it, and going back in kills him, bobbyDir 5.
        this.phone.press(Canvas.LEFT);
        this.phone.waitFor("the death", 2000, () -> this.phone.num("bobbyDir") == 5);
        this.phone.release(Canvas.LEFT);
        this.phone.waitFor("the level to restart", 5000, () -> this.phone.num("bobbyDir") == 3);
        assertEquals(1, this.phone.col());
        assertEquals(30, this.phone.tile(3, 1));
    }

    // normal05: #S>>>v / #C#F#v / #^###v / #^<<<<
    @Test
    public void conveyorsCarryBobbyAndRefuseEntryAgainstTheirDirection() throws Exception {
        carrotLevel(5);
        this.phone.step(Canvas.RIGHT);
        // The first conveyor carries him along row 1, down column 5, back along row 4 and up
        // column 1 to the carrot at (1,2). Below him is then an upward conveyor.
        assertEquals("carried round to the carrot", 1, this.phone.col());
        assertEquals(2, this.phone.row());
        assertEquals(0, this.phone.num("carrotsLeft"));
        assertFalse("against the upward conveyor", this.phone.step(Canvas.DOWN));
    }

    // normal06: #S<CF / #W
    @Test
    public void theConveyorSwitchFlipsConveyors() throws Exception {
        carrotLevel(6);
        // The conveyor at column 2 points left, against the step. Once the switch at (1,2) flips
        // it, a step right is carried on to column 3.
        assertFalse(this.phone.step(Canvas.RIGHT));
        this.phone.step(Canvas.DOWN);
        assertEquals(39, this.phone.tile(1, 2));
        assertEquals(41, this.phone.tile(2, 1));
        this.phone.step(Canvas.UP);
        this.phone.step(Canvas.RIGHT);
        assertEquals(3, this.phone.col());
    }

    // normal07: #S-. / ##C3 / ##F
    @Test
    public void carouselStonesRefuseTheirClosedSidesAndTurnAfterBobbyLeaves() throws Exception {
        carrotLevel(7);
        assertTrue(this.phone.step(Canvas.RIGHT));
        this.phone.step(Canvas.RIGHT);
        // The stone at column 2 turns, to 29, only once Bobby has moved on to column 3, and its
        // side toward him is then closed. The stone at (3,2) likewise reads 27 after he leaves it.
        assertEquals(29, this.phone.tile(2, 1));
        assertFalse("closed side", this.phone.step(Canvas.LEFT));
        assertTrue(this.phone.step(Canvas.DOWN));
        this.phone.step(Canvas.LEFT);
        assertEquals(27, this.phone.tile(3, 2));
    }

    // normal08: #S|CF / #K
    @Test
    public void theCarouselSwitchTurnsTheStones() throws Exception {
        carrotLevel(8);
        // The stone at column 2 refuses entry from the left until the switch at (1,2) turns it.
        assertFalse(this.phone.step(Canvas.RIGHT));
        this.phone.step(Canvas.DOWN);
        assertEquals(23, this.phone.tile(1, 2));
        assertEquals(28, this.phone.tile(2, 1));
        this.phone.step(Canvas.UP);
        assertTrue(this.phone.step(Canvas.RIGHT));
    }

    // egg01: #SNNF
    @Test
    public void anEggIsLaidOnANestBobbyLeavesAndThenBlocksHim() throws Exception {
        this.phone = Phone.title(true);
        this.phone.play("Neues Spiel", "Ostereier legen");
        // Here carrotsLeft counts the two nests, at columns 2 and 3.
        assertEquals(2, this.phone.num("carrotsLeft"));
        this.phone.step(Canvas.RIGHT);
        this.phone.step(Canvas.RIGHT);
        // The nest at column 2 gets its egg, 46, as Bobby steps off it, and the egg then bars the
        // way back. Leaving the second nest opens the finish.
        assertEquals(46, this.phone.tile(2, 1));
        assertEquals(1, this.phone.num("carrotsLeft"));
        assertFalse("the egg blocks", this.phone.step(Canvas.LEFT));
        this.phone.step(Canvas.RIGHT);
        this.phone.waitState(7, 5000);
    }

    @Test
    public void mapModeMovesTheViewAndNotBobby() throws Exception {
        this.phone = Phone.title(true);
        this.phone.play("Neues Spiel", "Karotten ernten");
        this.phone.tap(Canvas.FIRE, "mapMode");
        assertTrue(this.phone.flag("mapMode"));
        // While mapMode is on, the right key moves cameraX and not Bobby; turning mapMode off puts
        // the camera back to 0.
        this.phone.hold(Canvas.RIGHT, 300);
        assertTrue(this.phone.num("cameraX") > 0);
        assertEquals(1, this.phone.col());
        this.phone.tap(Canvas.FIRE, "mapMode");
        assertFalse(this.phone.flag("mapMode"));
        assertEquals(0, this.phone.num("cameraX"));
    }
}
