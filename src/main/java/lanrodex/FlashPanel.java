package lanrodex;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Creates an AWT Panel which instantiates and controls a Flash movie.
 * @see FlashPanelListener
 */
public class FlashPanel extends Panel {
    // result codes of initPanel
    private static final int NoError = 0;
    private static final int CantLoadAtlDLL = -1;
    private static final int InvalidFlashObj = -2;
    private static final int CantLoadLibDLL = -3;
    private static final int UnknownError = -4;

    // method types of setPlayStopBackForwardRewindJNI
    private static final int Play = 0;
    private static final int Stop = 1;
    private static final int Back = 2;
    private static final int Forward = 3;
    private static final int Rewind = 4;

    // callback message types
    private static final int SetReadyState = 1;
    private static final int TimerTimeOut = 2;
    private static final int FSCommand = 3;

    private static Object createLock = new Object();
    private static int panelCount = 0;
    static boolean libraryLoaded = false;
    
    private static int defineId = 298539;   // passed to defineClass

    FlashCanvas canvas;
    Object stateLock = new Object();
    /**
     * Listeners are called in the order they were added; duplicates are not filtered.
     */
    Vector listeners = new Vector(5);
    
    // trial functions
    private static boolean trialShown = false;
    
    private static String trialMessage = "You are running the trial version of LanroDex by Example Vendor.";
    private static String trialNotice = "Commercial use of this version is prohibited. Go to vendor.example to register.";

    String moviePath = "";
    boolean localAccess = false;
    boolean notified = false;

    // registration key
    private static boolean keyChecked = false;
    private static String registrationKey = "";

    // place holder
    Image placeholderImage = null;
    
    // action queue
    private List actionQueue = new LinkedList();
    
    // command queue thread
    Thread worker;
    
    // trial flag
    private boolean trialFlag = true;
    
    Object loadLock = new Object();
    
    // playing methods lock
    private Object playingLock = new Object();
    private Boolean playingResult = new Boolean(false);

    // frame change lock
    private Object frameLock = new Object();
    private Boolean frameResult = new Boolean(false);
    
    // total frame count lock
    private Object totalFramesLock = new Object();
    private Long totalFramesResult = new Long(0);
    
    // current frame count lock
    private Object currentFrameLock = new Object();
    /**
     * Initial value before any CURRENT_FRAME query has completed.
     */
    private Long currentFrameResult = new Long(-2);

    // quality constants
    /**
     * Low quality value.
     * @see FlashPanel#setQualityLow()
     */
    public static final int QUALITY_LOW = 0;
    /**
     * High quality value.
     * @see FlashPanel#setQualityHigh()
     */
    public static final int QUALITY_HIGH = 1;
    
    // variable get / set lock
    Object variableLock = new Object();
    String variableValue;
    
    // background and looping
    Color backgroundColor = Color.white;
    boolean loop = true;
    boolean menuDisplay = false;

    /**
     * Always returns true, so the trial text is printed on every initPanel call and the
     * registration-key branch there is never taken.
     */
    private static boolean isTrial() {
        return true;
    }    

    static void loadLibrary() {
        try {
            System.loadLibrary("jflash");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            libraryLoaded = false;
        }
    }

    /**
     * Creates an instance of this class for the specified URL. Returns before movie is started
     * @param url URL of the movie
     * @param placeHolder Image shown if movie fails to initialize
     * @see FlashPanel#FlashPanel(java.net.URL)
     */
    public FlashPanel(URL url, Image placeHolder) {
        int state = initPanel(url.toString(), true);
        
        // Negative means initPanel failed; the placeholder replaces the exception the other
        // constructors throw.
        if (state < 0) {
            this.placeholderImage = placeHolder;    // movie failed to load
            refreshImage();
        }
    }

    /**
     * Creates an instance of this class for the specified URL. Returns before movie is started
     * @param url URL of the movie
     * @param placeHolder Image shown if movie fails to initialize
     * @param localAccess Local access flag for the movie
     * @see FlashPanel#FlashPanel(java.net.URL)
     */
    public FlashPanel(URL url, Image placeHolder, boolean localAccess) {
        int state = initPanel(url.toString(), localAccess);
        
        if (state < 0) {
            this.placeholderImage = placeHolder;    // movie failed to load
            refreshImage();
        }
    }

    /**
     * Creates an instance of this class for the specified File. Returns before movie is started
     * @param source File of the movie
     * @param placeHolder Image shown if movie fails to initialize
     * @see FlashPanel#FlashPanel(java.net.URL)
     */
    public FlashPanel(File source, Image placeHolder) {
        // Starts at UnknownError so that a missing file takes the placeholder path without calling
        // initPanel.
        int state = UnknownError;        
        if (source.exists()) {
            state = initPanel(source.getAbsolutePath(), true);
        }
        
        if (state < 0) {
            this.placeholderImage = placeHolder;    // movie failed to load
            refreshImage();
        }
    }

    /**
     * Creates an instance of this class for the specified File. Returns before movie is started
     * @param source File of the movie
     * @param placeHolder Image shown if movie fails to initialize
     * @param localAccess Local access flag for the movie
     * @see FlashPanel#FlashPanel(java.net.URL)
     */
    public FlashPanel(File source, Image placeHolder, boolean localAccess) {
        int state = UnknownError;        
        if (source.exists()) {
            state = initPanel(source.getAbsolutePath(), localAccess);
        }
        
        if (state < 0) {
            this.placeholderImage = placeHolder;    // movie failed to load
            refreshImage();
        }
    }
    
    /**
     * Creates an instance of this class for the specified URL. Returns before movie is started
     * @param url URL of the movie
     * @throws JFlashInvalidFlashException The required Flash version is not available
     * @throws JFlashLibraryLoadFailedException JFlash failed to load a vital library DLL
     */
    public FlashPanel(URL url)
    throws JFlashInvalidFlashException, JFlashLibraryLoadFailedException {
        loadMovie(url.toString(), true);
    }

    /**
     * Creates an instance of this class for the specified URL. Returns before movie is started
     * @param url URL of the movie
     * @param localAccess Local access flag for the movie
     * @throws JFlashInvalidFlashException The required Flash version is not available
     * @throws JFlashLibraryLoadFailedException JFlash failed to load a vital library DLL
     */
    public FlashPanel(URL url, boolean localAccess)
    throws JFlashInvalidFlashException, JFlashLibraryLoadFailedException {
        loadMovie(url.toString(), localAccess);
    }

    /**
     * Creates an instance of this class for the specified File. Returns before movie is started
     * @param source File of the movie
     * @throws FileNotFoundException The movie file was not found on the file system
     * @throws JFlashInvalidFlashException The required Flash version is not available
     * @throws JFlashLibraryLoadFailedException JFlash failed to load a vital library DLL
     */
    public FlashPanel(File source)
    throws FileNotFoundException, JFlashInvalidFlashException, JFlashLibraryLoadFailedException {
        if (!source.exists()) {
            throw new FileNotFoundException("Missing file: " + source.getAbsolutePath());
        }
        
        loadMovie(source.getAbsolutePath(), true);
    }

    /**
     * Creates an instance of this class for the specified File. Returns before movie is started
     * @param source File of the movie
     * @param localAccess Local access flag for the movie
     * @throws FileNotFoundException The movie file was not found on the file system
     * @throws JFlashInvalidFlashException The required Flash version is not available
     * @throws JFlashLibraryLoadFailedException JFlash failed to load a vital library DLL
     */
    public FlashPanel(File source, boolean localAccess)
    throws FileNotFoundException, JFlashInvalidFlashException, JFlashLibraryLoadFailedException {
        if (!source.exists()) {
            throw new FileNotFoundException("Missing file: " + source.getAbsolutePath());
        }
        
        loadMovie(source.getAbsolutePath(), localAccess);
    }

    /**
     * Adds a FlashPanelListener to the list of listeners for
     * this object.
     * @param l FlashPanelListener object to be added
     */
    public void addFlashPanelListener(FlashPanelListener l) {
        listeners.add(l);
    }

    /**
     * Removes a FlashPanelListener from the list of listeners.
     * @param l FlashPanelListener object to be removed from the list of listeners
     */
    public void removeFlashPanelListener(FlashPanelListener l) {
        listeners.remove(l);
    }
        
    /**
     * Shows about one time in four (random > 0.75), and only when no trial frame is already open.
     * Closing it clears the flag so it can appear again.
     */
    private final static void showTrialFrame() {        
        if (!isTrial()) {
            return;
        }
        
        if (Math.random() > .75) {    // random show
            if (trialShown) {
                return;
            }

            trialShown = true;
            final Frame frame = new Frame("JFlash Trial");
            frame.setSize(450, 100);
            frame.setLocation(10, 10);
            frame.add(new Label(trialMessage), BorderLayout.NORTH);
            frame.add(new Label(trialNotice), BorderLayout.CENTER);
            
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    frame.dispose();
                    setTrialShown(false);
                }
            });
            
            frame.show();
        }
    }

    /**
     * Maps initPanel's negative codes to exceptions. Any other value, including the success value
     * 1, returns normally.
     */
    private void loadMovie(String url, boolean localAccess)
    throws JFlashInvalidFlashException, JFlashLibraryLoadFailedException {
        int state = initPanel(url, localAccess);

        if (state == CantLoadAtlDLL)
            throw new JFlashLibraryLoadFailedException("Missing or damaged library ATL DLL");
        else if (state == InvalidFlashObj)
            throw new JFlashInvalidFlashException();
        else if (state == CantLoadLibDLL)
            throw new JFlashLibraryLoadFailedException();
        else if (state == UnknownError)
            throw new JFlashLibraryLoadFailedException();
    }
    
    private void recreatePanel() {
        initPanel(moviePath, localAccess);
    }

    /**
     * Sets the registration key for JFlashPanel.
     * @param key Registration key
     */
    public final static void setRegistrationKey(String key) {
        registrationKey = key;
    }
    
    /**
     * Reads jflkey.txt relative to the working directory. Any I/O or key-check exception counts as
     * no valid key.
     */
    private static boolean hasKeyFile() {
        try {
            File keyFile = new File("jflkey.txt");
            
            if (keyFile.exists()) {
                FileInputStream in = new FileInputStream(keyFile);
                BufferedInputStream bis = new BufferedInputStream(in);
                byte[] bytes = new byte[(int)keyFile.length()];
                bis.read(bytes);
                bis.close();
                String key = new String(bytes).trim();
                
                if (isValidKey(key)) {
                    return true;
                }
            }
        } catch (Exception ex) {}
        
        return false;
    }

    /**
     * Any exception from the native check is treated as an invalid key.
     */
    private final static boolean isValidKey(String key) {
            try {
                return isValidKeyJNI(key);
            } catch (Exception ex) {
                return false;
            }
    }

    private native static boolean isValidKeyJNI(String key);
            
    /**
     * Returns 1 on success or a negative code from defineClass. The library load is retried on
     * every call until it succeeds, and the key check runs at most once per JVM.
     */
    private int initPanel(String url, boolean localAccess) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        
        if (!libraryLoaded) {
            return CantLoadLibDLL;
        }

        if (!keyChecked) {
            keyChecked = true;
            
            if (!isTrial() && ((!isValidKey(registrationKey)) && (!hasKeyFile()))) { // not valid, check if the file exists
                JOptionPane.showMessageDialog(null, "Invalid or missing Registration Key", "Invalid Key", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }                
        }
                
        if (isTrial()) {
            System.out.println(trialMessage);
            System.out.println(trialNotice);
            showTrialFrame();
        }

        // only one thread may execute at a time
        synchronized (createLock) {
            // Kept so recreatePanel can rebuild the same movie on a later addNotify.
            moviePath = url;
            this.localAccess = localAccess;
            
            // JNI method call to create panel instance
            panelCount++;
            int state = defineClass("", defineId, panelCount);
            
            if (state < 0) {
                return state;
            }

            canvas = new FlashCanvas(url, this, panelCount, localAccess);
        }

        // Reached only on success; failed panels get no canvas and no layout.
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);

        return 1;
    }    

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Call this if no further use of this object is required. 
     */
    protected void disposePanel() {
        try {
            if (canvas == null) {
                return;
            }

            FlashPanel.destroyGlobalJNI(canvas.instanceId);
            FlashPanel.destroyPanel(canvas.instanceId);
            canvas.panel = null;        // dereference the panel
            remove(canvas);
        } catch (Exception ex) {}
    }

    /**
     * Recreates the movie instance when the panel is added to a container again.
     */
    public void addNotify() {
        // The first addNotify only records that the panel has been shown. Every later one, after
        // removal and re-adding, builds a new movie instance from moviePath.
        if (notified) {
            recreatePanel();    // recreate panel on notify
        }
        
        super.addNotify();
        notified = true;
    }

    private void refreshImage() {
        if (placeholderImage == null) {
            return;
        }

        repaint();
    }

    /**
     * Draws only the placeholder, which is set only when construction failed. Otherwise the canvas
     * child covers the panel.
     */
    public void paint(Graphics g) {
        if (placeholderImage == null) {
            return;
        }

        Graphics2D g2 = (Graphics2D)g.create();
        
        // image scaling transform
        double containerWidth = getWidth();
        double containerHeight = getHeight();
        
        double imageWidthNormal = placeholderImage.getWidth(null);
        double imageHeightNormal = placeholderImage.getHeight(null);
        // Scales width and height independently, so the placeholder fills the panel and its aspect
        // ratio is not kept. For example, a 200x100 image in a 400x300 panel gets factors 2.0 and
        // 3.0.
        AffineTransform scalingTransform = new AffineTransform(containerWidth / imageWidthNormal, 0, 0, containerHeight / imageHeightNormal, 0, 0);
        g2.drawImage(placeholderImage, scalingTransform , null);
    }
    
    /**
     * Sets the Shockwave Control ActiveX Control version to be used.
     * @param version Shockwave ActiveX version to be used. Refer to macromedia flash documentation. 
     */
    public static void setRequiredFlashVersion(String version) {
        // If the native library can't be loaded, this returns silently and no version is set.
        if (!libraryLoaded) {
            loadLibrary();
        }
        
        if (!libraryLoaded) {
            return;
        }
        
        // Builds a versioned ProgID. For example, version "10" gives
        // "ShockwaveFlash.ShockwaveFlash.10".
        setReqFlashVerJNI("ShockwaveFlash.ShockwaveFlash." + version);
    }
       
    private native static void setReqFlashVerJNI(String version);
    
    // command queues / thread

    private final Command enqueueCommand(String name) {
        return enqueueWithValue(name, null);
    }
    
    /**
     * Appends to the tail so commands run in call order, and starts a worker only if none is
     * alive. Returns before the command runs.
     */
    private final Command enqueueWithValue(String name, Object value) {
        synchronized (actionQueue) {
            Command command = new Command();
            command.name = name;
            command.value = value;
            actionQueue.add(actionQueue.size(), command);
            
            if (worker == null) {    // start a new thread
                worker = new Thread() {
                    private final FlashPanel panel = FlashPanel.this;
                    
                    public void run() {
                        try {                            
                            while (true) {                                
                                // Polls every 50 ms until the native control has an id and the
                                // canvas reports initialized. If canvas is null, the resulting
                                // exception ends the poll and draining goes ahead, where
                                // executeCommand only notifies waiters.
                                if (!((panel.canvas.controlId < 0) || (!panel.canvas.initialized))) { // canvas is ready to go
                                    break;
                                }
                                
                                try {
                                    Thread.sleep(50);
                                } catch (Exception ex) {}
                            }
                        } catch (Exception ex) {}
                        
                        // The queue stays locked for the whole drain and the reset of worker. An
                        // enqueue that arrives meanwhile blocks, then sees worker == null and
                        // starts a fresh thread, so no command is left without a thread to run it.
                        synchronized (FlashPanel.getActionQueue(panel)) {
                            while (FlashPanel.getActionQueue(panel).size() > 0) {
                                FlashPanel.dispatchCommand(panel, FlashPanel.dequeueFor(panel));
                            }

                            panel.worker = null;    // cleanup!
                        }
                    }
                };
                
                worker.start();
            }
            
            return (command);
        }
    }
    
    /**
     * Two-value variant of enqueueWithValue, used by CALL_FRAME, CALL_FRAME_LABEL and
     * SET_VARIABLE.
     */
    private final Command enqueueWithValues(String name, Object value, Object value2) {
        synchronized (actionQueue) {
            Command command = new Command();
            command.name = name;
            command.value = value;
            command.value2 = value2;
            actionQueue.add(actionQueue.size(), command);

            if (worker == null) {    // start a new thread
                worker = new Thread() {
                    private final FlashPanel panel = FlashPanel.this;
                    
                    public void run() {
                        try {                            
                            // polling
                            while (true) {                                
                                // Same readiness poll as in enqueueWithValue; the two thread
                                // bodies must stay identical.
                                if (!((panel.canvas.controlId < 0) || (!panel.canvas.initialized))) { // canvas is ready to go
                                    break;
                                }
                                
                                try {
                                    Thread.sleep(50);
                                } catch (Exception ex) {}
                            }
                        } catch (Exception ex) {}
                        
                        // Drains the queue and clears worker under one lock, for the same reason
                        // as the single-value variant.
                        synchronized (FlashPanel.getActionQueue(panel)) {
                            while (FlashPanel.getActionQueue(panel).size() > 0) {
                                FlashPanel.dispatchCommand(panel, FlashPanel.dequeueFor(panel));
                            }

                            panel.worker = null;
                        }
                    }
                };
                
                worker.start();
            }
            
            return (command);
        }
    }

    private final Command dequeueCommand() {
        synchronized (actionQueue) {
            if (actionQueue.size() == 0) {
                return null;
            }
            else {
                return (Command)actionQueue.remove(0);
            }
        }
    }

    private void notifyWaiter(Command c) {
        synchronized (c) {
            c.done = true;
            c.notify();
        }
    }    

    /**
     * Runs only on the worker thread, and is synchronized on the panel. Every branch ends by
     * notifying the command's monitor, and getters also notify their own result lock after writing
     * the result field.
     */
    private final synchronized void executeCommand(Command c) {
        // A null canvas still notifies, so anyone waiting on the command is released.
        if (canvas == null) {   // serves as a terminator
            notifyWaiter(c);
            return;
        }
        
        if (c.name.equals("SET_MOVIE")) {
            if (c.value instanceof File) {
                FlashPanel.setMovieJNI(canvas.instanceId, ((File)c.value).getAbsolutePath());
            }
            else if (c.value instanceof URL) {
                FlashPanel.setMovieJNI(canvas.instanceId, ((URL)c.value).toString());
            }                
        }
        else if (c.name.equals("PLAY")) {
            FlashPanel.setPlayStopBackForwardRewindJNI(canvas.instanceId, Play);
        }
        else if (c.name.equals("STOP")) {
            FlashPanel.setPlayStopBackForwardRewindJNI(canvas.instanceId, Stop);
        }
        else if (c.name.equals("BACK")) {
            FlashPanel.setPlayStopBackForwardRewindJNI(canvas.instanceId, Back);
        }
        else if (c.name.equals("FORWARD")) {
            FlashPanel.setPlayStopBackForwardRewindJNI(canvas.instanceId, Forward);
        }
        else if (c.name.equals("REWIND")) {
            FlashPanel.setPlayStopBackForwardRewindJNI(canvas.instanceId, Rewind);
        }
        else if (c.name.equals("SET_CURRENT_FRAME")) {
            // frame change
            synchronized (frameLock) {
                Long value = (Long)c.value;
                boolean result = FlashPanel.setCurrentFrameJNI(canvas.instanceId, value.longValue());
                frameResult = new Boolean(result);
                c.result = frameResult;
                frameLock.notify();
            }
        }
        else if (c.name.equals("IS_PLAYING")) {
            // is playing
            synchronized (playingLock) {
                boolean result = FlashPanel.isPlayingJNI(canvas.instanceId);
                playingResult = new Boolean(result);
                c.result = playingResult;
                playingLock.notify();
            }
        }
        else if (c.name.equals("TOT_FRAMES")) {
            // total frames
            synchronized (totalFramesLock) {
                long result = FlashPanel.getTotalFramesJNI(canvas.instanceId);
                totalFramesResult = new Long(result);
                c.result = totalFramesResult;
                totalFramesLock.notify();
            }
        }
        else if (c.name.equals("CURRENT_FRAME")) {
            // current frame
            synchronized (currentFrameLock) {
                long result = FlashPanel.getCurrentFrameJNI(canvas.instanceId);
                currentFrameResult = new Long(result);
                c.result = currentFrameResult;
                currentFrameLock.notify();
            }
        }
        else if (c.name.equals("CALL_FRAME_LABEL")) {
            FlashPanel.callFrameLabelJNI((String)(c.value), (String)(c.value2), canvas.instanceId);
        }
        else if (c.name.equals("CALL_FRAME")) {
            FlashPanel.callFrameJNI((String)c.value, (Integer)(c.value2), canvas.instanceId);
        }
        else if (c.name.equals("GET_VARIABLE")) {
            synchronized (variableLock) {
                // Cleared first so that if the native call throws, the caller reads null rather
                // than a previous variable's value.
                variableValue = null;
                variableValue = FlashPanel.getVariableJNI((String)(c.value), canvas.instanceId);
                c.result = variableValue;
                variableLock.notify();
            }
        }
        else if (c.name.equals("SET_VARIABLE")) {
            synchronized (variableLock) {
                // Notified on the same lock as GET_VARIABLE; setVariable waits for its command, so
                // the call returns only after the value is written.
                FlashPanel.setVariableJNI((String)(c.value), (String)(c.value2), canvas.instanceId);
                variableLock.notify();
            }
        }
        else if (c.name.equals("SET_QUALITY")) {
            Integer q = (Integer)c.value;
            FlashPanel.setQualityJNI(canvas.instanceId, q.intValue());
        }
        else if (c.name.equals("SET_BACKGROUND")) {
            Color color = (Color)(c.value);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
            
            // Packs 0, R, G, B into one big-endian int. For example, Color(255, 128, 0) becomes
            // 0x00FF8000 = 16744448.
            bos.write(0);   // alpha
            bos.write(color.getRed());
            bos.write(color.getGreen());
            bos.write(color.getBlue());

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            DataInputStream dis = new DataInputStream(bis);
            
            try {
                int rgb = dis.readInt();
                boolean result = FlashPanel.setBackgroundJNI(canvas.instanceId, rgb);
                
                // The cached color changes only when the native call reports success, so
                // getBackground never shows a color the movie rejected.
                if (result) {
                    backgroundColor = color;
                }
            } catch (Exception ex) {}
        }
        else if (c.name.equals("SET_LOOP")) {
            Boolean loopVal = (Boolean)(c.value);
            boolean result = FlashPanel.setLoopJNI(canvas.instanceId, loopVal.booleanValue());
            
            // The cached loop flag follows the same rule: updated only on native success.
            if (result) {
                loop = loopVal.booleanValue();
            }
        }
        else if (c.name.equals("SET_ZOOM")) {
            // Converts x/y/width/height to left/top/right/bottom. For example, (10, 20, 100, 50)
            // becomes 10, 20, 110, 70.
            Rectangle rect = (Rectangle)(c.value);            
            long left = rect.x;
            long top = rect.y;
            long right = rect.x + rect.width;
            long bottom = rect.y + rect.height;
            
            FlashPanel.setZoomJNI(canvas.instanceId, left, top, right, bottom);
        }
        else if (c.name.equals("SET_MENU_DISPLAY")) {
            Boolean display = (Boolean)(c.value);            
            boolean result = FlashPanel.setMenuDisplayJNI(canvas.instanceId, display.booleanValue());
            // The cached menu flag is updated only on native success.
            if (result) {
                menuDisplay = display.booleanValue();
            }
        }
        
        notifyWaiter(c);
    }
    
    // movie controls

    /**
     * Sets the target movie file for this object and starts the movie.<p>
     * If the given file exists, another thread attempts to start the movie instance
     * @param file File of the movie
     * @throws FileNotFoundException The file does not exist
     */
    public void setMovie(File file)
    throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file: " + file.getAbsolutePath());
        }

        moviePath = file.getAbsolutePath();
        enqueueWithValue("SET_MOVIE", file);
    }

    /**
     * Sets the target movie URL for this object and starts the movie.<p>
     * Another thread attempts to start the movie instance
     * @param url URL of the movie
     */
    public void setMovie(URL url) {
        moviePath = url.toString();
        enqueueWithValue("SET_MOVIE", url);
    }
    
    /**
     * Native methods declared synchronized static lock on FlashPanel.class, so calls from every
     * panel are serialized.
     */
    private synchronized static native void setMovieJNI(int instanceId, String movieUrl);

    private void awaitCommand(Command c) {
        synchronized (c) {
            try {
                while (!c.done) {
                    c.wait();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Starts or resumes the movie
     */
    public void play() {
        enqueueCommand("PLAY");
    }

    /**
     * Stops or pauses the movie
     */
    public void stop() {
        enqueueCommand("STOP");
    }
    
    /**
     * Seek backward
     */
    public void back() {
        enqueueCommand("BACK");
    }
    
    /**
     * Seek forward
     */
    public void forward() {
        enqueueCommand("FORWARD");
    }
    
    /**
     * Seek to beginning of movie
     */
    public void rewind() {
        enqueueCommand("REWIND");
    }
    
    private synchronized static native boolean setPlayStopBackForwardRewindJNI(int instanceId, int methodType);
    
    /**
     * @return The [started] status of movie
     */
    public boolean isPlaying() {
        // Returns false without queueing while the control isn't ready; otherwise the worker would
        // hold the request until it is.
        if (canvas == null) {
            return false;
        }
        
        if ((canvas.controlId < 0) || (!canvas.initialized)) {
            return false;
        }
        
        // Blocks until the worker has run this IS_PLAYING command, then reads the result it
        // stored in the command.
        Command c = enqueueCommand("IS_PLAYING");
        awaitCommand(c);
        
        if (c.result == null) {
            return false;
        }
        else {
            return ((Boolean)c.result).booleanValue();
        }        
    }
    
    private synchronized static native boolean isPlayingJNI(int instanceId);
    
    /**
     * Changes the current frame to the given value, if in reach.
     * @param value Frame to change to
     * @return Value indicating whether the method succeeded of failed
     */
    public boolean setCurrentFrame(long value) {
        // Returns false without queueing until the control is ready.
        if (canvas == null) {
            return false;
        }
        
        if ((canvas.controlId < 0) || (!canvas.initialized)) {
            return false;
        }
        
        // Woken after the SET_CURRENT_FRAME branch has stored its result in the command.
        Command c = enqueueWithValue("SET_CURRENT_FRAME", new Long(value));
        awaitCommand(c);
        
        if (c.result == null) {
            return false;
        }
        else {
            return ((Boolean)c.result).booleanValue();
        }        
    }    
    
    /**
     * Gets the total number of frames in the movie
     * @return Total number of frames in the movie
     */
    public long getTotalFrames() {
        // Returns -1 when there is no ready control; otherwise waits for the TOT_FRAMES branch.
        if (canvas == null) {
            return -1;
        }
        
        if ((canvas.controlId < 0) || (!canvas.initialized)) {
            return -1;
        }
        
        Command c = enqueueCommand("TOT_FRAMES");
        awaitCommand(c);
        
        if (c.result == null) {
            return -1;
        }
        else {
            return ((Long)c.result).longValue();
        }        
    }
    
    /**
     * Gets the current frame of the movie
     * @return Current frame number of the movie
     */
    public long getCurrentFrame() {
        // Returns -1 when there is no ready control; otherwise waits for the CURRENT_FRAME branch.
        if (canvas == null) {
            return -1;
        }
        
        if ((canvas.controlId < 0) || (!canvas.initialized)) {
            return -1;
        }
        
        Command c = enqueueCommand("CURRENT_FRAME");
        awaitCommand(c);

        if (c.result == null) {
            return -1;
        }
        else {
            return ((Long)c.result).longValue();
        }
    }
        
    /**
     * Sets the quality to low.
     * @see FlashPanel#QUALITY_LOW
     */
    public void setQualityLow() {
        enqueueQuality(QUALITY_LOW);
    }
    
    /**
     * Sets the quality to high.
     * @see FlashPanel#QUALITY_HIGH
     */
    public void setQualityHigh() {
        enqueueQuality(QUALITY_HIGH);
    }
    
    private void enqueueQuality(int value) {
        enqueueWithValue("SET_QUALITY", new Integer(value));
    }
    
    /**
     * Gets the movie quality.
     * @return Movie quality or -1 if there is no movie instance
     */
    public int getQuality() {
        // Calls native directly on the caller's thread, unlike setQuality, which goes through the
        // queue.
        if (canvas == null) {
            return -1;
        }

        return getQualityJNI(canvas.instanceId);
    }
    
    static native boolean isMessWaitJNI(int instanceId);

    private synchronized static native void setQualityJNI(int instanceId, int value);    
    private synchronized static native int getQualityJNI(int instanceId);
        
    // frame stuff

    private synchronized static native void callFrameJNI(String target, int frameNum, int instanceId);
    private synchronized static native void callFrameLabelJNI(String target, String label, int instanceId);
    
    /**
     * Calls a Flash frame method
     * @param target Target label
     * @param frameNumber Frame to be played
     */        
    public void callFrame(String target, int frameNumber) {
        enqueueWithValues("CALL_FRAME", target, new Integer(frameNumber));
    }

    /**
     * Calls a Flash frame method
     * @param frameNumber Frame to be played
     */            
    public void callFrame(int frameNumber) {
        // "/" targets the root timeline.
        callFrame("/", frameNumber);
    }

    /**
     * Calls a Flash frame method
     * @param target Target label
     * @param label Frame label to be called
     */        
    public void callFrame(String target, String label) {
        enqueueWithValues("CALL_FRAME_LABEL", target, label);
    }

    /**
     * Calls a Flash frame method
     * @param label Frame label to be called
     */                
    public void callFrame(String label) {
        // "/" targets the root timeline.
        callFrame("/", label);
    }
        
    // variable manipulation

    private synchronized static native void setVariableJNI(String name, String value, int instanceId);

    private synchronized static native String getVariableJNI(String name, int instanceId);

    /**
     * Sets the value of a Flash variable
     * @param name Name of the variable
     * @param value Value of the variable
     */    
    public void setVariable(String name, String value) {
        // Silently does nothing when the control isn't ready; otherwise returns only after the
        // worker has set the variable.
        if (canvas == null) {
            return;
        }
        
        if ((canvas.controlId < 0) || (!canvas.initialized)) {
            return;
        }

        awaitCommand(enqueueWithValues("SET_VARIABLE", name, value));
    }
    
    /**
     * Gets the value of a Flash variable
     * @param name Name of the variable
     * @return value Value of the variable
     */    
    public String getVariable(String name) {
        // Returns null when the control isn't ready, or when the value could not be read.
        if (canvas == null) {
            return null;
        }
        
        if ((canvas.controlId < 0) || (!canvas.initialized)) {
            return null;
        }

        Command c = enqueueWithValue("GET_VARIABLE", name);
        awaitCommand(c);
        
        return (String)c.result;
    }    
    
    // flash colors, looping

    /**
     * Sets the background color of the flash movie.
     * @param color Color of the background
     */
    public void setBackground(Color color) {
        enqueueWithValue("SET_BACKGROUND", color);
    }
    
    private synchronized static native boolean setBackgroundJNI(int instanceId, long color);
    
    /**
     * Gets the background color of the flash movie
     * @return Color of the background
     */
    public Color getBackground() {
        // Cached value: white until a SET_BACKGROUND succeeds on the worker thread, so it can lag
        // behind a just-queued setBackground.
        return backgroundColor;
    }
    
    /**
     * Sets the looping capability of this movie.
     * @param enabled Value indicating whether the movie should loop
     */    
    public void setLoop(boolean enabled) {
        enqueueWithValue("SET_LOOP", new Boolean(enabled));
    }
    
    private synchronized static native boolean setLoopJNI(int instanceId, boolean enabled);

    /**
     * Gets the looping capability of the flash movie
     * @return Looping capability of the flash movie
     */
    public boolean getLoop() {
        // Cached value, updated only after a successful SET_LOOP.
        return loop;
    }

    /**
     * Sets the zoom rectangle of the flash movie.
     * @param rect Rectangle of the movie to be shown
     */
    public void setZoom(Rectangle rect) {
        enqueueWithValue("SET_ZOOM", rect);
    }

    private synchronized static native void setZoomJNI(int instanceId, long left, long top, long right, long bottom);

    // ActiveX installation / unregister

    static long getFlashVersion() {
        if (!libraryLoaded) {
            loadLibrary();
        }

        if (!libraryLoaded) {
            return -1;
        }
        
        // Unversioned ProgID; returns -1 when the library can't be loaded.
        return getFlashVersionJNI("ShockwaveFlash.ShockwaveFlash");
    }
    
    private static synchronized native long getFlashVersionJNI(String progId);

    /**
     * Copies the given Flash control into the system directory and registers it
     */
    public static boolean installFlash(File sourceDllPath) {
        // check library
        if (!libraryLoaded) {
            loadLibrary();
        }
        
        if (!libraryLoaded) {
            return false;
        }
        
        // verify source file
        if (!sourceDllPath.exists()) {
            return false;
        }
        
        // create flash dir
        String systemPath = getSystemDirectory();
        
        if (systemPath == null) {   // some error occured
            return false;
        }
        
        File sysDir = new File(systemPath);
        // Destination is <system directory>/system32/Macromed/Flash.
        File flashDir = new File(sysDir.getAbsolutePath() + File.separator + "system32" + File.separator + "Macromed" + File.separator + "Flash");

        // The mkdirs result is ignored; the existence check below decides.
        flashDir.mkdirs();  // generate dirs

        if (!flashDir.exists()) {
            return false;
        }
        
        // copy flash to flashdir
        File destFile = new File(flashDir, sourceDllPath.getName());

        // write file
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {            
            fis = new FileInputStream(sourceDllPath);
            fos = new FileOutputStream(destFile);
            // The whole source file is read into one array sized from its length.
            byte[] bytes = new byte[(int)sourceDllPath.length()];
            
            fis.read(bytes);
            fos.write(bytes);
            
            fis.close();
            fos.close();
        } catch (Exception ex) {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception closeEx) {}
            return false;
        }
        
        // Registers the copied file, not the source path.
        return registerJNI(destFile.getAbsolutePath());
    }

    /**
     * Unregisters the given Flash control
     */
    public static boolean uninstallFlash(File ocxFile) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        
        if (!libraryLoaded) {
            return false;
        }

        // Unregisters the given path as is; nothing is deleted.
        return unregisterJNI(ocxFile.getAbsolutePath());
    }
        
    /**
     * Returns null when the native library can't be loaded; installFlash treats that as failure.
     */
    private static String getSystemDirectory() {
        if (!libraryLoaded) {
            loadLibrary();
        }
        
        if (!libraryLoaded) {
            return null;
        }
        
        return getSysDirJNI();
    }
    
    /**
     * Checks if system has the specified Flash version
     * @param version Version required
     * @throws JFlashLibraryLoadFailedException JFlash could not find the dll for initialization
     */    
    public static boolean hasFlashVersion(String version)
    throws JFlashLibraryLoadFailedException {
        // Throws on a missing native library first, then on a missing ATL library; only after both
        // pass is the version queried.
        if (!libraryLoaded) {
            loadLibrary();
        }

        int error = NoError;    
        
        if (!libraryLoaded) {
            error = CantLoadLibDLL;
        }

        if (error == CantLoadLibDLL) {
            throw new JFlashLibraryLoadFailedException();
        }
        
        if (!hasATLJNI()) {
            error = CantLoadAtlDLL;
        }
        
        if (error == CantLoadAtlDLL) {
            throw new JFlashLibraryLoadFailedException("Missing or damaged library ATL DLL");
        }
        
        long value = getFlashVersionJNI("ShockwaveFlash.ShockwaveFlash." + version);
        
        // Any positive version number counts as available.
        if (value > 0) {
            return true;
        }
        else {
            return false;
        }
    }
    
    // misc
    
    /**
     * Enables or disables the flash menu.
     * @param displayMenu Value indicating whether the menu should be displayed
     */    
    public void setMenuDisplay(boolean displayMenu) {
        enqueueWithValue("SET_MENU_DISPLAY", new Boolean(displayMenu));
    }
    
    private synchronized static native boolean setMenuDisplayJNI(int instanceId, boolean value);
    
    /**
     * Gets the display status of the flash menu control
     * @return Display status of the flash menu
     */
    public boolean getMenuDisplay() {
        // Cached value, updated only after a successful SET_MENU_DISPLAY.
        return menuDisplay;
    }

    /**
     * A ready-state message wakes whatever is waiting on the canvas monitor. FSCommand messages go
     * to listeners in the order they were added, and timer messages are dropped.
     */
    void onFlashCommand(int msg, int wParam, int lParam, int instance, String command, String argument) {
        if (msg == SetReadyState && canvas != null) {
            synchronized (canvas) {
                canvas.notify();    // wake up the waiting canvas
            }
        }
        else {
            if (msg == TimerTimeOut) {  // ignored
            }
            else if (msg == FSCommand) {
                // Indexed access reads the Vector one call at a time; a listener removed during
                // the loop can cause a skip or an out-of-range error.
                for (int i = 0; i < listeners.size(); i++) {
                    FlashPanelListener l = (FlashPanelListener)listeners.get(i);
                    l.FSCommand(command, argument);
                }
            }
        }
    }

    /**
     * Each callback runs on its own new thread, and all panels share the static callbackLock, so
     * listener callbacks never run concurrently even across panels.
     */
    private synchronized void notifyCallback(final int msg, final int wParam, final int lParam, final int instance, final String command, final String argument) {
        new Thread() {
            private FlashPanel panel = FlashPanel.this;
            
            public void run() {
                synchronized (FlashPanel.getCallbackLock()) {
                    panel.onFlashCommand(msg, wParam, lParam, instance, command, argument);
                }
            }
        }.start();
    }
    
    // JNI ATL Methods

        static native long getTotalFramesJNI(int instanceId);
   static native long getCurrentFrameJNI(int instanceId);
   static native boolean setCurrentFrameJNI(int instanceId, long value);
   static native String getSysDirJNI();
   static native boolean hasATLJNI();
   static native boolean registerJNI(String path);
   static native boolean unregisterJNI(String path);
    
   static native int initialize(int hwnd, String url, int instanceId, boolean localAccess);
   static native int reinitialize(int hwnd, String url, int instanceId, boolean localAccess);
   static native void resizeControl(int hwnd, int width, int height);
    static native int getHWND(Canvas canvas, String jawtPath);
    static native void destroyPanel(int instanceId);
    static native void destroyGlobalJNI(int instanceId);

    private native int defineClass(String className, int minorVersion, int instanceId);
    
    static boolean setTrialShown(boolean flag) {
        return (trialShown = flag);
    }
    
    static List getActionQueue(FlashPanel panel) {
        return panel.actionQueue;
    }
    
    static void dispatchCommand(FlashPanel panel, Command command) {
        try {
            panel.executeCommand(command);
        } catch (Exception ex) {
            panel.notifyWaiter(command);    // the queue goes on, and the caller gets no result
        }
    }

    static Command dequeueFor(FlashPanel panel) {
        return panel.dequeueCommand();
    }
    
    static Object getCallbackLock() {
        return callbackLock;
    }
    
    /**
     * Static and shared by all panels; see notifyCallback.
     */
    private static Object callbackLock = new Object();
    
    /**
     * One queued request; name selects the executeCommand branch, value and value2 hold its
     * arguments, and result the answer of a getter.
     */
    private static class Command {
        String name = "";
        Object value;
        Object value2;
        boolean done = false;
        Object result;
    }
}
