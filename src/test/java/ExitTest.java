import org.junit.Test;
import org.microemu.MIDletBridge;

/** Spiel beenden in the main menu; alone in its test class, as the ended host is not fit to start the next test. */
public class ExitTest {
    @Test
    public void spielBeendenEndsTheMidlet() throws Exception {
        Phone phone = Phone.title(true);
        phone.command("Menü");
        phone.choose("Spiel beenden");
        // The end is seen when this MIDlet is no longer the host's current MIDlet.
        phone.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
