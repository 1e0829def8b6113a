package testsupport;

import java.awt.Graphics2D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator's headless runtime inside the test's JVM: Display, events on its event thread,
 * RMS in memory, the 360x360 device and the properties of a JAD file. Each start begins afresh
 * (a new MIDlet, an empty record store).
 */
public final class Emulator {

    /** A MIDlet that does nothing, for tests that only need the runtime. */
    public static class Blank extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(final boolean unconditional) {
        }
    }

    private Emulator() {
    }

    /** Starts midletClass with the JAD file's properties; returns it after its startApp. */
    public static MIDlet start(final String midletClass, final String jad) {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "--device", "dev360/device.xml", midletClass, "--propertiesjad", jad });
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key on the current screen, as the device does, and waits for it. */
    public static void press(final MIDlet midlet, final int keyCode) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle(midlet);
    }

    /** Waits until the events queued so far (keys, setCurrent, repaints) are handled. */
    public static void settle(final MIDlet midlet) {
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                synchronized (done) {
                    done.notify();
                }
            });
            try {
                done.wait(5000);
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Paints the current screen and returns the strings it drew, one a line. */
    public static String screenText(final MIDlet midlet) {
        final Displayable screen = Display.getDisplay(midlet).getCurrent();
        final J2SEMutableImage image = new J2SEMutableImage(screen.getWidth(), screen.getHeight());
        final Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());
        final StringBuffer text = new StringBuffer();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(final String s, final int x, final int y, final int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        });
        return text.toString();
    }
}
