import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import lanrodex.FlashPanel;
import lanrodex.FlashPanelListener;

/**
 * Shows the SWF movie named on the command line in a frame, prints its total frames and each
 * FSCommand the movie calls, and disposes the frame when it is closed.
 */
public class ShowMovie {
    public static void main(String[] args) throws Exception {
        final Frame frame = new Frame(args[0]);
        FlashPanel panel = new FlashPanel(new File(args[0]));
        panel.addFlashPanelListener(new FlashPanelListener() {
            public void FSCommand(String command, String argument) {
                System.out.println("FSCommand: " + command + " " + argument);
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }
        });
        frame.add(panel);
        frame.setSize(400, 300);
        frame.setVisible(true);
        System.out.println("Total frames: " + panel.getTotalFrames());
    }
}
