/*
 * Checked exception for a failed native library load, with an optional custom message.
 */
package lanrodex;

public class JFlashLibraryLoadFailedException extends Exception {
    public JFlashLibraryLoadFailedException(String msg) {
        super(msg);
    }
    
    public JFlashLibraryLoadFailedException() {
        super("Missing or damaged library JFlash.dll");
    }
}
