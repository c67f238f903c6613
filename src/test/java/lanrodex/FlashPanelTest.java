package lanrodex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;

public class FlashPanelTest {
    private final File missing = new File("target/missing.swf");

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrows() throws Exception {
        new FlashPanel(missing);
    }

    @Test
    public void missingFileKeepsPlaceholderScaledOverPanel() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.red.getRGB());
        image.setRGB(1, 0, Color.blue.getRGB());
        FlashPanel panel = new FlashPanel(missing, image);
        assertSame(image, panel.placeholderImage);

        panel.setSize(40, 30);
        BufferedImage shown = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        panel.paint(shown.getGraphics());
        assertEquals(Color.red.getRGB(), shown.getRGB(19, 29));
        assertEquals(Color.blue.getRGB(), shown.getRGB(20, 0));
        assertEquals(Color.blue.getRGB(), shown.getRGB(39, 29));
    }
}
