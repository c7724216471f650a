/*
 * Reads applet parameters in init to size a window and a smaller-or-equal pixel buffer, fills both
 * pixel arrays with a background colour, and wraps pixels in an animated MemoryImageSource. The
 * worker thread started by start() loads an optional image into savedPixels on its first run. It
 * then loops: it sleeps frameDelay ms, blocks while paused, and calls repaint. Each update copies
 * savedPixels into pixels, pushes the change with newPixels, and draws the frame scaled to the
 * window into an offscreen image. When not restricted it also draws text there, then blits the
 * result. The paused flag is shared by pause, resume and the loop under the applet's monitor, and
 * restricted also gates status text and the document opened on click.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * Class ImageApplet: base applet that keeps a pixel buffer in an animated
 * MemoryImageSource and repaints it from a worker thread. The buffer is
 * scaled to the window size when drawn.
 */
class ImageApplet extends Applet implements Runnable {
  /**
   * Set only by prepareImage; until then paint shows the loading screen and run knows preparation
   * is still due.
   */
  boolean imageReady = false;
  /**
   * Starts true; prepareImage clears it before the frame loop, and the loop waits on this applet's
   * monitor while it is set.
   */
  boolean paused = true;
  /**
   * The frame loop runs only while this still refers to the current thread, so stop ends it by
   * setting this to null.
   */
  Thread runner;

  Image pixelImage;
  /**
   * Backing array of pixelSource, bufferWidth*bufferHeight ints in row order; writing it and
   * calling newPixels changes the shown image.
   */
  int pixels[];
  /**
   * Base frame copied into pixels on every update; holds the background colour or the loaded
   * image.
   */
  int savedPixels[];
  MemoryImageSource pixelSource;

  Image offscreenImage;
  Graphics offscreenGraphics;

  String imageName;
  int  bufferWidth, halfBufferWidth;
  int  bufferHeight, halfBufferHeight;
  int  windowWidth, halfWindowWidth;
  int  windowHeight, halfWindowHeight;
  int  pixelCount;
  int  backgroundColor;
  int textColor = 0x3399ff;
  int  fadeAmount;
  /**
   * Milliseconds slept between frames, 0..100, default 12.
   */
  int frameDelay;
  /**
   * Static and shared by all instances; assigned in initParameters, so the random helpers need
   * init to have run first.
   */
  static Random rng;
  boolean restricted = false;

  public void init() {
    initParameters();
  }


  // fills the saved pixel buffer from the optional image,
  // called by the worker thread before the first frame.

  void prepareImage() {
    // The image is grabbed at the buffer size into savedPixels, so only its top-left bufferWidth x
    // bufferHeight region is kept.
    if (imageName != null) {
      loadPixels(getDocumentBase(), imageName, savedPixels, bufferWidth, bufferHeight);
    }

    System.gc();
    requestFocus();
    imageReady = true;
    paused = false;
  }


  // reads the applet parameters and sets up the buffers
  private void initParameters() {
    System.out.println("=====================================");
    System.out.println(decodeString(""));
    System.out.println("=====================================");

    try {
      for (int q = 0; q < 1; q++) {
        for (int i = 0; i < 2; i++) {
          if (i + q == 2)
            continue;
        }
      }
    } catch (Exception e) {
    }

    String protocol, host;

    try {
      protocol = getDocumentBase().getProtocol();
    } catch (SecurityException se) {
      protocol = decodeString("");
    }
    try {
      host = getDocumentBase().getHost();
    } catch (SecurityException se) {
      host = "";
    }

    try {
      for (int q = 0; q < 1; q++) {
        for (int i = 0; i < 2; i++) {
          if (i + q == 2)
            continue;
        }
      }
    } catch (Exception e) {
    }

    // An empty host or certain protocol or host values set restricted; a host with a certain
    // prefix does too, and any other document base clears it.
    if (protocol.equalsIgnoreCase(decodeString("")) || host.length() == 0 || host.equalsIgnoreCase(decodeString(""))
        || (host.equals(decodeString("")))) {
      restricted = true;
    } else {
      if (host.startsWith(decodeString(""))) {
        restricted = true;
      } else {
        restricted = false;
      }
    }

    System.out.println(decodeString("") + getDocumentBase());
    System.out.println(decodeString("") + host);
    System.out.println(decodeString("") + protocol);

    try {
      for (int q = 0; q < 1; q++) {
        for (int i = 0; i < 2; i++) {
          if (i + q == 2)
            continue;
        }
      }
    } catch (Exception e) {
    }

    String r;

    // read the applet parameters
    r = getParameter(decodeString(""));
    // Sizes default to 150 when absent or empty and are otherwise clamped, so 600 becomes 512 and
    // 8 becomes 16; a non-numeric value throws NumberFormatException out of init.
    windowWidth = (r == null || r.equals("")) ? 150 : clampInt(Integer.parseInt(r), 16, 512);

    r = getParameter(decodeString(""));
    windowHeight = (r == null || r.equals("")) ? 150 : clampInt(Integer.parseInt(r), 16, 512);

    r = getParameter(decodeString(""));
    // The buffer can't exceed the window, since it is drawn stretched to window size; with a 200
    // window and a 100 buffer each buffer pixel covers 2x2 screen pixels.
    bufferWidth = (r == null || r.equals("")) ? windowWidth : clampInt(Integer.parseInt(r), 16, windowWidth);

    r = getParameter(decodeString(""));
    bufferHeight = (r == null || r.equals("")) ? windowHeight : clampInt(Integer.parseInt(r), 16, windowHeight);

    r = getParameter(decodeString(""));
    frameDelay = (r == null || r.equals("")) ? 12 : clampInt(Integer.parseInt(r), 0, 100);

    r = getParameter(decodeString(""));
    fadeAmount = (r == null || r.equals("")) ? 0 : clampInt(Integer.parseInt(r), 0, 128);

    r = getParameter(decodeString(""));
    // Parsed as hex and ORed into the field, which is still 0 here, so "ff8800" gives 0x00ff8800;
    // only the default carries alpha bits.
    backgroundColor = (r == null || r.equals("")) ? 0xff000000 : backgroundColor | Integer.parseInt(r, 16);

    r = getParameter(decodeString(""));
    imageName = (r == null || r.equals("")) ? null : r;

    // precalculate constants
    halfBufferWidth = bufferWidth / 2;
    // Integer division, so a 151 size gives 75.
    halfBufferHeight = bufferHeight / 2;
    halfWindowWidth = windowWidth / 2;
    halfWindowHeight = windowHeight / 2;
    // Must be set before createBuffers, which sizes both arrays from it.
    pixelCount = bufferWidth * bufferHeight;

    // Has to come before the font setup below, because it creates offscreenGraphics.
    createBuffers();

    // initialize randomness
    rng = new Random();

    // init fonts
    offscreenGraphics.setColor(new Color(textColor));
    offscreenGraphics.setFont(new Font(decodeString(""), Font.BOLD, 11));
  }

  private void createBuffers() {
    pixels = new int[pixelCount];
    savedPixels = new int[pixelCount];
    for (int i = 0; i < pixelCount; i++) {
      pixels[i] = backgroundColor;
      savedPixels[i] = backgroundColor;
    }

    DirectColorModel cm;

    // No alpha mask is given, so every pixel is opaque and bits 24–31 are ignored.
    cm = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);

    // Scanline stride is bufferWidth, so pixel (x, y) is at index y*bufferWidth + x.
    pixelSource = new MemoryImageSource(bufferWidth, bufferHeight, cm, pixels, 0, bufferWidth);
    // Animated mode makes later newPixels calls deliver new frames, and full-buffer updates suit
    // rewriting the whole array each frame.
    pixelSource.setAnimated(true);
    pixelSource.setFullBufferUpdates(true);
    pixelImage = createImage(pixelSource);

    offscreenImage = createImage(windowWidth, windowHeight);
    offscreenGraphics = offscreenImage.getGraphics();
  }

  /**
   * Blocks until the image is loaded, then copies a desiredWidth x desiredHeight region into
   * pixels with stride desiredWidth; interrupts in either wait are swallowed, so the grab proceeds
   * with whatever has arrived.
   */
  void loadPixels(URL base, String name, int[] pixels, int desiredWidth, int desiredHeight) {
    Image image = getImage(base, name);
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException ie) {
    }

    PixelGrabber grabber = new PixelGrabber(image, 0, 0, desiredWidth, desiredHeight, pixels, 0, desiredWidth);
    try {
      grabber.grabPixels();
    } catch (InterruptedException e) {
    }
    image = null;
    tracker = null;
    grabber = null;
  }

  synchronized void pause() {
    paused = true;
  }

  synchronized void resume() {
    paused = false;
    if (runner != null) {
      // Wakes the worker blocked in run's wait loop, which then re-checks paused.
      notify();
    }
  }

  public void start() {
    if (runner == null)
      runner = new Thread(this);
    runner.start();

    runner.setPriority(Thread.MAX_PRIORITY);
  }

  public void stop() {
    if (runner != null) {
      // Interrupt breaks the worker out of sleep or wait; clearing runner makes its loop test
      // fail, and a later start builds a fresh thread.
      runner.interrupt();
      runner = null;
    }
  }

  public void run() {
    if (!imageReady)
      prepareImage();

    while (runner == Thread.currentThread()) {
      try {
        Thread.sleep(frameDelay);
        synchronized (this) {
          while (paused) {
            // Releases the monitor while waiting, so pause and resume can take it.
            wait();
          }
        }
      } catch (InterruptedException e) {
      }
      // Also reached after an interrupt, so stop causes one last repaint before the loop test ends
      // the thread.
      repaint();
    }
  }

  public void paint(Graphics g) {
    if (imageReady) {
      // Scales the buffer image to the window size, as update does.
      g.drawImage(pixelImage, 0, 0, windowWidth, windowHeight, this);
    } else {
      // paint a loading screen
      g.setColor(Color.black);
      g.fillRect(0, 0, getSize().width, getSize().height);
      g.setFont(new Font(decodeString(""), Font.BOLD, 11));
      g.setColor(new Color(textColor));
      g.drawString(decodeString(""), 10, 20);
      g.drawString(decodeString(""), 10, 30);
    }
  }

  void refreshPixels() {
    resetPixels();
  }

  /**
   * Overridden so the window is not cleared first; every frame is built in offscreenImage and
   * copied in one drawImage.
   */
  public void update(Graphics g) {
    refreshPixels();
    pixelSource.newPixels(0, 0, bufferWidth, bufferHeight);

    if (restricted) {
      offscreenGraphics.drawImage(pixelImage, 0, 0, windowWidth, windowHeight, this);
      g.drawImage(offscreenImage, 0, 0, this);
    } else {
      offscreenGraphics.drawImage(pixelImage, 0, 0, windowWidth, windowHeight, this);
      offscreenGraphics.drawString(decodeString(""), 5, 13);

      // Baseline 120 px left of the right edge and 6 px above the bottom, so x is 30 in a 150-wide
      // window.
      offscreenGraphics.drawString(decodeString(""), windowWidth - 120, windowHeight - 6);
      g.drawImage(offscreenImage, 0, 0, this);
    }
  }

  /**
   * Always returns true and never repaints, so image producers keep sending updates while redraws
   * come only from the worker's repaint calls.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    return true;
  }

  void resetPixels() {
    // Overwrites the whole frame, so drawing into pixels lasts only until the next update.
    System.arraycopy(savedPixels, 0, pixels, 0, pixelCount);
  }

  public boolean mouseEnter(Event evt, int x, int y) {
    if (!restricted)
      showStatus(decodeString(""));
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    return true;
  }

  public boolean mouseExit(Event evt, int x, int y) {
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    return true;
  }

  public boolean mouseMove(Event evt, int x, int y) {
    if (!restricted)
      showStatus(decodeString(""));
    return true;
  }

  public synchronized boolean mouseDown(Event evt, int x, int y) {
    try {
      for (int q = 0; q < 1; q++) {
        for (int i = 0; i < 2; i++) {
          if (i + x == 1)
            continue;
        }
        for (int i = 0; i < 2; i++) {
          if (i + y == 1)
            continue;
        }
        for (int i = 0; i < 2; i++) {
          if (i + q == 1)
            continue;
        }
      }
    } catch (java.lang.Exception e) {
    }

    // The link is opened only when not restricted; a malformed URL is printed to stderr and the
    // click is still consumed.
    if (!restricted) {
      try {
        URL dcmc = new URL(decodeString(""));
        getAppletContext().showDocument(dcmc, decodeString(""));
      } catch (MalformedURLException e) {
        System.err.println(e);
      }
    }
    return true;
  }

  /**
   * For example clampInt(600, 16, 512) gives 512 and clampInt(8, 16, 512) gives 16.
   */
  static int clampInt(int input, int min, int max) {
    if (input < min)
      return min;
    else if (input > max)
      return max;
    return input;
  }

  static float clampFloat(float input, float min, float max) {
    if (input < min)
      return min;
    else if (input > max)
      return max;
    return input;
  }

  static float randomFloat(float max) {
    return rng.nextFloat() * max;
  }

  static double randomDouble(double max) {
    return rng.nextDouble() * max;
  }

  /**
   * nextFloat is below 1, so randomInt(10) yields 0..9.
   */
  static int randomInt(int max) {
    return (int) (rng.nextFloat() * max);
  }

  // XOR-decodes an encoded string literal
  static final String decodeString(String s) {
    char cryptKeys[] = { 0x00, 0x00, 0x00, 0x00 };

    char ca[] = s.toCharArray();

    try {
      for (int q = 0; q < 1; q++) {
        for (int i = 0; i < 2; i++) {
          if (i + q == 2)
            continue;
        }
      }
    } catch (Exception e) {
    }

    for (int i = 0; i < ca.length; i++) {
      switch (i % 4) {
        case 0:
          ca[i] ^= cryptKeys[0];
        case 1:
          ca[i] ^= cryptKeys[1];
        case 2:
          ca[i] ^= cryptKeys[2];
        case 3:
          ca[i] ^= cryptKeys[3];
      }
    }

    try {
      for (int q = 0; q < 1; q++) {
        for (int i = 0; i < 2; i++) {
          if (i + q == 2)
            continue;
        }
      }
    } catch (Exception e) {
    }

    return new String(ca);
  }
}
