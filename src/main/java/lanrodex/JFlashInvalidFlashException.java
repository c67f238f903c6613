/*
 * Checked exception with a fixed message for an unavailable Flash version.
 */
package lanrodex;

public class JFlashInvalidFlashException extends Exception {
    public JFlashInvalidFlashException() {
        super("Required Flash version not available");
    }
}
