/*
 * Tests for FlashPanel that load movie.swf and other.swf from the test classpath and show each
 * panel in an AWT frame before calling it. The frames are kept in a list and disposed after each
 * test. Several tests call a getter right after a setter, relying on that call to wait until
 * earlier queued commands have run. Listener tests collect FSCommand calls in a blocking queue,
 * since they arrive on another thread. The static required version is changed in one test and
 * restored in a finally block, so later tests see "10" again.
 */
package lanrodex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class FlashPanelTest {
    /**
     * Any call that never returns fails its test after 60 seconds instead of hanging the whole
     * run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * The tests expect this path not to exist, so constructors and installFlash take their
     * missing-file branches.
     */
    private final File missing = new File("target/missing.swf");
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's frames,
     * and frames.get(0) is the first frame that test showed.
     */
    private final List<Frame> frames = new ArrayList<Frame>();

    @After
    public void disposeFrames() {
        for (Frame frame : frames) {
            frame.dispose();
        }
    }

    private File movie(String name) throws Exception {
        // new File(URI) accepts only file URIs, so the resources must sit on disk rather than
        // inside a jar.
        return new File(getClass().getResource("/" + name).toURI());
    }

    /** Shows the panel in a frame; once shown, its control is ready. */
    private FlashPanel show(FlashPanel panel) {
        Frame frame = new Frame();
        // The frame is recorded before it is shown, so disposeFrames still releases it if showing
        // throws.
        frames.add(frame);
        frame.add(panel);
        frame.setSize(200, 150);
        frame.setVisible(true);
        return panel;
    }

    private FlashPanel showMovie() throws Exception {
        return show(new FlashPanel(movie("movie.swf")));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrows() throws Exception {
        new FlashPanel(missing);
    }

    @Test
    public void missingFileKeepsPlaceholderScaledOverPanel() {
        // The placeholder is a 2x1 image, red on the left and blue on the right.
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.red.getRGB());
        image.setRGB(1, 0, Color.blue.getRGB());
        FlashPanel panel = new FlashPanel(missing, image);
        // With a placeholder image, a missing file does not throw, and the panel keeps that exact
        // image.
        assertSame(image, panel.placeholderImage);

        panel.setSize(40, 30);
        BufferedImage shown = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        panel.paint(shown.getGraphics());
        // Drawn over 40x30, each source pixel spans 20 columns and all 30 rows, so column 19 is
        // the last red one and column 20 the first blue one, from top to bottom.
        assertEquals(Color.red.getRGB(), shown.getRGB(19, 29));
        assertEquals(Color.blue.getRGB(), shown.getRGB(20, 0));
        assertEquals(Color.blue.getRGB(), shown.getRGB(39, 29));
    }

    @Test
    public void movieFromFileOrUrlReportsItsFrames() throws Exception {
        assertEquals(4, showMovie().getTotalFrames());
        // The same movie gives the same count whether it is loaded from a File or from a URL.
        assertEquals(4, show(new FlashPanel(movie("movie.swf").toURI().toURL())).getTotalFrames());
    }

    @Test
    public void gettersAnswerManyCallsInARow() throws Exception {
        FlashPanel panel = showMovie();
        // Each of 2000 rounds of getters must return, and an unset variable reads as null every
        // time.
        for (int i = 0; i < 2000; i++) {
            assertEquals(4, panel.getTotalFrames());
            assertTrue(panel.getCurrentFrame() >= 0);
            panel.isPlaying();
            assertNull(panel.getVariable("unset"));
        }
    }

    @Test
    public void playStopBackForwardRewind() throws Exception {
        FlashPanel panel = showMovie();
        // A newly shown movie starts out playing.
        assertTrue(panel.isPlaying());
        panel.stop();
        assertFalse(panel.isPlaying());
        panel.rewind();
        // Frames count from zero: rewind gives 0, two forwards give 2, and back gives 1.
        assertEquals(0, panel.getCurrentFrame());
        panel.forward();
        panel.forward();
        assertEquals(2, panel.getCurrentFrame());
        panel.back();
        assertEquals(1, panel.getCurrentFrame());
        assertFalse(panel.isPlaying());

        panel.play();
        assertTrue(panel.isPlaying());
        // This waits until playback moves past frame 1; if it never does, the timeout rule fails
        // the test.
        while (panel.getCurrentFrame() == 1) {
            Thread.sleep(10);
        }
    }

    @Test
    public void setCurrentFrameOnlyWithinTheMovie() throws Exception {
        FlashPanel panel = showMovie();
        panel.stop();
        // With 4 frames, the valid indices are 0 to 3, so 3 is accepted and 4 is refused with the
        // frame left unchanged.
        assertTrue(panel.setCurrentFrame(3));
        assertEquals(3, panel.getCurrentFrame());
        assertFalse(panel.setCurrentFrame(4));
        assertEquals(3, panel.getCurrentFrame());
    }

    @Test
    public void callFrameReachesListenersUntilRemoved() throws Exception {
        FlashPanel panel = showMovie();
        panel.stop();
        // This getter returns only after the queued stop has run.
        panel.getCurrentFrame();
        Thread.sleep(300);      // what the movie played before it stopped has been called back

        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        FlashPanelListener listener = new FlashPanelListener() {
            public void FSCommand(String command, String argument) {
                calls.add(command + " " + argument);
            }
        };
        panel.addFlashPanelListener(listener);
        panel.callFrame(1);
        // Frame 1 and the label "greet" both raise FSCommand "hello" with "world", and poll waits
        // up to 10 seconds for that asynchronous callback.
        assertEquals("hello world", calls.poll(10, TimeUnit.SECONDS));
        panel.callFrame("greet");
        assertEquals("hello world", calls.poll(10, TimeUnit.SECONDS));

        panel.removeFlashPanelListener(listener);
        panel.callFrame(1);
        // Once the listener is removed, nothing arrives within 300 ms.
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void variablesReadBack() throws Exception {
        final FlashPanel panel = showMovie();
        assertNull(panel.getVariable("name"));
        panel.setVariable("name", "value");
        assertEquals("value", panel.getVariable("name"));

        final List<String> otherValues = new ArrayList<String>();
        // Another thread sets and reads its own variable while this thread reads "name", so each
        // answer must match its own request.
        Thread other = new Thread() {
            public void run() {
                for (int i = 0; i < 500; i++) {
                    panel.setVariable("other", "" + i);
                    otherValues.add(panel.getVariable("other"));
                }
            }
        };
        other.start();
        for (int i = 0; i < 500; i++) {
            assertEquals("value", panel.getVariable("name"));
        }
        // join makes the other thread's additions to the unsynchronized list visible here before
        // they are checked.
        other.join();
        for (int i = 0; i < 500; i++) {
            assertEquals("" + i, otherValues.get(i));
        }
    }

    @Test
    public void qualityLowAndHigh() throws Exception {
        FlashPanel panel = showMovie();
        assertEquals(FlashPanel.QUALITY_HIGH, panel.getQuality());
        panel.setQualityLow();
        panel.getCurrentFrame();    // the queue has run up to here
        assertEquals(FlashPanel.QUALITY_LOW, panel.getQuality());
        panel.setQualityHigh();
        panel.getCurrentFrame();
        assertEquals(FlashPanel.QUALITY_HIGH, panel.getQuality());
    }

    @Test
    public void backgroundLoopAndMenuReadBack() throws Exception {
        FlashPanel panel = showMovie();
        panel.setBackground(Color.red);
        panel.setLoop(false);
        panel.setMenuDisplay(true);
        panel.getCurrentFrame();
        assertEquals(Color.red, panel.getBackground());
        assertFalse(panel.getLoop());
        assertTrue(panel.getMenuDisplay());

        // A null background makes this command fail, and the red background set earlier stays in
        // place.
        panel.setBackground(null);
        assertEquals(4, panel.getTotalFrames());    // the queue still runs after a command fails
        assertEquals(Color.red, panel.getBackground());
    }

    @Test
    public void setMovieSwitchesMovies() throws Exception {
        FlashPanel panel = showMovie();
        panel.setMovie(movie("other.swf"));
        // other.swf has 2 frames, so the count shows the switch took effect, and switching back by
        // URL restores 4.
        assertEquals(2, panel.getTotalFrames());
        panel.setMovie(movie("movie.swf").toURI().toURL());
        assertEquals(4, panel.getTotalFrames());
    }

    @Test
    public void requiredVersionAboveTheControlFailsConstruction() throws Exception {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // This setting is static and applies to every panel built afterwards.
        FlashPanel.setRequiredFlashVersion("11");
        try {
            try {
                new FlashPanel(movie("movie.swf"));
                fail();
            } catch (JFlashInvalidFlashException expected) {}
            // Given a placeholder, construction with an unmet version keeps the image instead of
            // throwing.
            assertSame(image, new FlashPanel(movie("movie.swf"), image).placeholderImage);
        } finally {
            FlashPanel.setRequiredFlashVersion("10");
        }
    }

    @Test
    public void hasFlashVersionUpToTheControls() throws Exception {
        // The control in the test environment reports version 10, so 10 is accepted and 11 is
        // refused.
        assertTrue(FlashPanel.hasFlashVersion("10"));
        assertFalse(FlashPanel.hasFlashVersion("11"));
    }

    @Test
    public void installCopiesAndRegistersTheControl() throws Exception {
        // A missing source file makes installFlash return false.
        assertFalse(FlashPanel.installFlash(missing));

        File control = new File("target/flash10.ocx");
        byte[] bytes = "control".getBytes();
        Files.write(control.toPath(), bytes);
        assertTrue(FlashPanel.installFlash(control));
        // The control is copied under the directory named by JFLASH_WINDOWS_DIR, into
        // system32/Macromed/Flash.
        File installed = new File(System.getenv("JFLASH_WINDOWS_DIR"), "system32/Macromed/Flash/flash10.ocx");
        assertArrayEquals(bytes, Files.readAllBytes(installed.toPath()));
        assertTrue(FlashPanel.uninstallFlash(installed));
        // A second uninstall returns false because the file was already removed.
        assertFalse(FlashPanel.uninstallFlash(installed));
    }

    @Test
    public void addedAgainBuildsANewMovieInstance() throws Exception {
        FlashPanel panel = showMovie();
        int first = panel.canvas.instanceId;
        Frame frame = frames.get(0);
        frame.remove(panel);
        frame.add(panel);
        // Removing the panel and adding it again builds a new movie instance with a new id, and
        // that instance loads the same 4-frame movie.
        assertNotEquals(first, panel.canvas.instanceId);
        assertEquals(4, panel.getTotalFrames());
    }
}
