import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: opens the packaged MIDlet suite in a headless MicroEmulator, the way the host does, and drives
 * the game through the display's key events and the canvas's own commands. Game state is read by reflection.
 */
final class Phone {
    /**
     * The suite's record store files; start deletes them when asked to clear.
     */
    static final File RECORD_STORES = new File(System.getProperty("user.home"), ".microemulator/suite-Bobby");

    final MIDlet midlet;
    final Canvas canvas;

    private Phone(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Ends the MIDlet running now, if any, and starts the suite anew; its record stores are kept unless cleared. */
    static Phone start(boolean clearRecordStores) throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null) {
            // The old MIDlet is destroyed and its timer threads are let end first, so none of its
            // ticks run beside the new one.
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
            within(5000, () -> timerThreads() == 0);
        }
        File[] stores = RECORD_STORES.listFiles();
        // The loop test also covers a missing directory, where listFiles gives null.
        for (int i = 0; clearRecordStores && stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        // Records are kept as files under RECORD_STORES, so they outlast a restart of the suite.
        Headless.main(new String[] {"--rms", "file", System.getProperty("suite.jar")});
        if (!within(5000, () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // A new MIDlet must be current and showing a canvas; the check against the old one
            // keeps the ended MIDlet from being taken.
            return midlet != old && display(midlet) != null && display(midlet).getCurrent() instanceof Canvas;
        })) {
            throw new AssertionError("the host did not start the MIDlet");
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas current at start is taken as the game's screen for the whole run;
        // assertNoError compares against it.
        return new Phone(midlet, (Canvas) display(midlet).getCurrent());
    }

    /** Starts the suite and waits for the title screen. */
    static Phone title(boolean clearRecordStores) throws Exception {
        Phone phone = start(clearRecordStores);
        phone.waitState(2, 10000);
        return phone;
    }

    /** The threads that run a MIDlet's timers in the host. */
    static int timerThreads() {
        int count = 0;
        // A thread counts once if any frame of its stack is MIDletTimer.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("org.microemu.app.util.MIDletTimer") && stack[i].getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    DisplayAccess display() {
        return display(this.midlet);
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Fails when the game's "Programmfehler" alert (or anything but the canvas) is current. */
    void assertNoError() {
        Displayable current = current();
        if (current != this.canvas) {
            throw new AssertionError("current screen: " + (current instanceof Alert ? ((Alert) current).getString() : current));
        }
    }

    Object get(String field) {
        try {
            // getDeclaredField looks only at the canvas's own class, not at its superclasses.
            Field f = this.canvas.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(this.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String field) {
        return ((Number) get(field)).intValue();
    }

    boolean flag(String field) {
        return ((Boolean) get(field)).booleanValue();
    }

    int state() {
        return num("gameState");
    }

    int tile(int col, int row) {
        // levelMap is indexed row first, so the col and row arguments are swapped here.
        return ((byte[][]) get("levelMap"))[row][col];
    }

    int col() {
        return num("bobbyCol");
    }

    int row() {
        return num("bobbyRow");
    }

    /** Waits until the condition holds, for a time at most; tells whether it came to hold. */
    static boolean within(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is always checked once before any timeout, so even 0 ms still tests it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(2);
        }
        return true;
    }

    void waitFor(String what, long millis, BooleanSupplier condition) {
        if (!within(millis, condition)) {
            throw new AssertionError("timed out waiting for " + what + " (game state " + state() + ")");
        }
    }

    void waitState(int state, long millis) {
        waitFor("game state " + state, millis, () -> state() == state);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void press(int gameAction) {
        // Key codes come from the canvas's own mapping, so the game gets back the game action
        // sent.
        display().keyPressed(this.canvas.getKeyCode(gameAction));
    }

    void release(int gameAction) {
        display().keyReleased(this.canvas.getKeyCode(gameAction));
    }

    /** Presses a key and lets it go once the game has taken it, seen by a change of the given field. */
    void tap(int gameAction, String takenWhenChanges) {
        // Values are compared as text so char arrays such as nameChars show a change; a press the
        // game ignores fails here after 2 s.
        String before = text(takenWhenChanges);
        press(gameAction);
        waitFor("the key to be taken", 2000, () -> !text(takenWhenChanges).equals(before));
        release(gameAction);
    }

    /** A field's value as text; a char array as its characters. */
    String text(String field) {
        Object value = get(field);
        return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
    }

    /** Holds a key for a time, then lets it go. */
    void hold(int gameAction, long millis) {
        press(gameAction);
        sleep(millis);
        release(gameAction);
        // There is a 60 ms pause after the release before the next read or key.
        sleep(60);
    }

    /**
     * One step of Bobby: holds the key until he starts to move or for 250 ms, then waits until he and any conveyor
     * carrying him have come to rest. Returns whether he moved.
     */
    boolean step(int gameAction) {
        int col = col();
        int row = row();
        press(gameAction);
        // The key is released as soon as Bobby moves, so one press gives one step; a refused move
        // is released after 250 ms.
        within(250, () -> col() != col || row() != row);
        release(gameAction);
        settle();
        // A refused move leaves him where he was, which is what false means.
        return col() != col || row() != row;
    }

    /** Waits until Bobby has stood still for 150 ms. */
    void settle() {
        long still = System.currentTimeMillis();
        int col = col();
        int row = row();
        while (System.currentTimeMillis() - still < 150) {
            // Any movement or a nonzero moveSteps restarts the 150 ms, so a conveyor's carrying is
            // waited out.
            if (num("moveSteps") != 0 || col() != col || row() != row) {
                still = System.currentTimeMillis();
                col = col();
                row = row();
            }
            sleep(2);
        }
    }

    /** Waits until the soft key command with this label is on the canvas, then triggers it. */
    void command(String label) {
        waitFor("command " + label, 5000, () -> findCommand(label) != null);
        display().commandAction(findCommand(label), this.canvas);
    }

    Command findCommand(String label) {
        try {
            // getCommands is read reflectively on Displayable, with access forced.
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            Vector commands = (Vector) method.invoke(this.canvas);
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                if (command.getLabel().equals(label)) {
                    return command;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String[] menu() {
        // menuItems can hold more than the menu shows; only the first menuItemCount entries are
        // copied.
        String[] items = new String[num("menuItemCount")];
        System.arraycopy((String[]) get("menuItems"), 0, items, 0, items.length);
        return items;
    }

    /** Moves the menu cursor down to the item and chooses it with "Wählen". */
    void choose(String item) {
        // Both the item and Wählen must be there before any key is pressed.
        waitFor("the menu with " + item, 5000, () -> Arrays.asList(menu()).contains(item) && findCommand("Wählen") != null);
        // DOWN repeats until the cursor is on the item; the menu wraps, so an item above the
        // cursor is still reached.
        while (!menu()[num("menuCursor")].equals(item)) {
            tap(Canvas.DOWN, "menuCursor");
        }
        command("Wählen");
    }

    /** From the title: Menü, then the given items in turn; waits until the level is being played. */
    void play(String... items) {
        command("Menü");
        for (int i = 0; i < items.length; i++) {
            choose(items[i]);
        }
        waitState(4, 5000);
        // State 4 alone is not enough; bobbyDir 3 marks Bobby having appeared.
        waitFor("Bobby to appear", 5000, () -> num("bobbyDir") == 3);
    }

    /** Writes the save record of both modes, as the game does after a level (0: no save). */
    static void seedSave(int normalLevel, int eggLevel) throws Exception {
        RecordStore store = RecordStore.openRecordStore("BobbySaveGame", true);
        int[] levels = {normalLevel, eggLevel};
        for (int i = 0; i < 2; i++) {
            byte[] data = new byte[12];
            // The level goes in byte 3, the byte the tests read back; the other eleven bytes stay
            // 0.
            data[3] = (byte) levels[i];
            // A fresh store gets records 1 and 2 added; a store that has both gets them
            // overwritten, normal mode as 1 and egg mode as 2.
            if (store.getNumRecords() < 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(i + 1, data, 0, data.length);
            }
        }
        store.closeRecordStore();
    }

    static byte[] record(String storeName, int id) throws Exception {
        // false: a missing store throws rather than being created.
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }
}
