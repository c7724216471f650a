/*
 * Drives the wupixels applet end to end. Each test writes an HTML page with three parameters into
 * a temporary folder, has AppletViewer host it in a window, waits for imageReady, then checks
 * parameter limits, particle placement on the cube edges, mouse and key handling and the buffer
 * modes. Calls that touch the applet's state run on the AWT event thread through onEventThread,
 * and private fields and methods are reached by reflection. Only one applet is open at a time:
 * close stops it and disposes its window before each new start and after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WupixelsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The applet opened by the last start, or null once close has run.
   */
  wupixels applet;

  /**
   * Like Runnable, but it may throw checked exceptions, so reflection calls can sit inside the
   * lambdas passed to onEventThread.
   */
  interface Job {
    void run() throws Exception;
  }

  // starts the applet through the stand-in host, as the program does, and
  // waits until it has set itself up
  wupixels start(String particles, String morph, String change) throws Exception {
    // nanoTime keeps page names distinct when one test starts several applets, as
    // parametersAreClampedOrDefaulted does.
    File page = folder.newFile("page" + System.nanoTime() + ".html");
    Files.writeString(page.toPath(), "<applet code=\"wupixels.class\" width=\"150\" height=\"150\">\n"
        + "<param name=\"particles\" value=\"" + particles + "\">\n"
        + "<param name=\"morph\" value=\"" + morph + "\">\n"
        + "<param name=\"change\" value=\"" + change + "\">\n</applet>\n");
    // Closing first lets a test call start repeatedly without leaving the previous window open.
    close();
    applet = (wupixels) AppletViewer.start(page.toURI().toURL());
    waitFor(() -> applet.imageReady);
    return applet;
  }

  @After
  public void close() {
    if (applet != null) {
      // The parent is the Frame that AppletViewer.start put the applet in; the applet is stopped
      // before that window is disposed.
      applet.stop();
      ((Frame) applet.getParent()).dispose();
      applet = null;
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Allows ten seconds at most, polling every 20 ms; a condition still false by then fails the
    // test with "timed out".
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * True once any pixel differs from backgroundColor, that is, once something has been drawn.
   */
  static boolean drawn(wupixels a) {
    for (int p : a.pixels)
      if (p != a.backgroundColor)
        return true;
    return false;
  }

  // runs a job on the event thread, where the applet draws its frames
  static void onEventThread(Job job) throws Throwable {
    try {
      // invokeAndWait wraps whatever the job throws in InvocationTargetException. Checked
      // exceptions are first wrapped in RuntimeException here, while assertion errors pass through
      // unchanged, so the rethrown cause is either that RuntimeException or the failed assertion
      // itself.
      EventQueue.invokeAndWait(() -> {
        try {
          job.run();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  static Object field(wupixels a, String name) throws Exception {
    java.lang.reflect.Field f = wupixels.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(a);
  }

  static void key(wupixels a, int key) {
    // Builds a KEY_ACTION event carrying the key code and passes it to keyDown, the older AWT
    // event method, which receives the key as its second argument.
    a.keyDown(new Event(a, 0, Event.KEY_ACTION, 0, 0, key, 0), key);
  }

  @Test
  public void startDrawsTheParticles() throws Exception {
    wupixels a = start("120", "", "");
    waitFor(() -> drawn(a));
  }

  @Test
  public void parametersAreClampedOrDefaulted() throws Exception {
    String[][] pages = { { "50", "2000", "5000" }, { "7000", "5", "10" }, { "500", "100", "50" }, { "", "", "" }, { "", "300", "" } };
    // Expected particleCount, morphSteps and changeInterval for each page. A count of 50 becomes
    // 96, 7000 becomes 6144, and 500 becomes 492, a multiple of 12. Morph steps stay within 20 to
    // 1000 and default to 75. The change interval stays within the same range and defaults to 150,
    // but it is never below the morph steps: with morph 100, a change of 50 becomes 100.
    int[][] expected = { { 96, 1000, 1000 }, { 6144, 20, 20 }, { 492, 100, 100 }, { 384, 75, 150 }, { 384, 300, 300 } };
    for (int i = 0; i < pages.length; i++) {
      wupixels a = start(pages[i][0], pages[i][1], pages[i][2]);
      assertEquals(expected[i][0], field(a, "particleCount"));
      assertEquals(expected[i][1], field(a, "morphSteps"));
      assertEquals(expected[i][2], field(a, "changeInterval"));
    }
  }

  @Test
  public void placeOnFacesPutsTheParticlesOnTheCubeEdges() throws Throwable {
    wupixels a = start("120", "", "");
    onEventThread(() -> {
      Method place = wupixels.class.getDeclaredMethod("placeOnFaces", int.class);
      place.setAccessible(true);
      // The checks below require that an argument of 30 places the targets on a cube whose faces
      // lie at plus or minus 15.
      place.invoke(a, 30);
      Vertex[] particles = (Vertex[]) field(a, "particles");
      Set<String> edges = new HashSet<>();
      // The 120 particles form 12 rows of 10, and each row must lie along one cube edge.
      for (int row = 0; row < 12; row++) {
        float[] min = { 99, 99, 99 };
        float[] max = { -99, -99, -99 };
        for (int j = 0; j < 10; j++) {
          Vertex p = particles[row * 10 + j];
          float[] c = { p.targetX, p.targetY, p.targetZ };
          int onFace = 0;
          for (int axis = 0; axis < 3; axis++) {
            assertTrue(Math.abs(c[axis]) <= 15.2f);
            // A coordinate within 0.2 of 15 in size counts as lying on a face, and a point on an
            // edge lies on at least two faces.
            onFace += Math.abs(Math.abs(c[axis]) - 15) <= 0.2f ? 1 : 0;
            min[axis] = Math.min(min[axis], c[axis]);
            max[axis] = Math.max(max[axis], c[axis]);
          }
          assertTrue(onFace >= 2);
        }
        // the edge: the axis the row runs along, and the sides of the other two
        String edge = "";
        for (int axis = 0; axis < 3; axis++)
          edge += max[axis] - min[axis] > 1 ? "run" : min[axis] > 0 ? "+" : "-";
        edges.add(edge);
      }
      assertEquals(12, edges.size());
    });
  }

  @Test
  public void mouseHoldsDragsAndRecolours() throws Throwable {
    wupixels a = start("120", "", "");
    onEventThread(() -> {
      int rotX = (Integer) field(a, "rotX");
      int rotY = (Integer) field(a, "rotY");
      int morphStep = (Integer) field(a, "morphStep");
      // Holding the button freezes the cloud, so a refresh leaves the rotation and morphStep
      // unchanged.
      a.mouseDown(null, 100, 100);
      a.refreshPixels();
      assertEquals(rotX, field(a, "rotX"));
      assertEquals(morphStep, field(a, "morphStep"));

      // From the press at (100,100), the drag moves -10 in x and -1300 in y. rotX must fall by
      // 3900, which is 1300 times 3, and rotY by 30, which is 10 times 3, both wrapped into
      // 0..3599.
      a.mouseDrag(null, 90, -1200);
      assertEquals(Math.floorMod(rotX - 3900, 3600), field(a, "rotX"));
      assertEquals(Math.floorMod(rotY - 30, 3600), field(a, "rotY"));

      int[][] palette = { a.paletteR.clone(), a.paletteG.clone(), a.paletteB.clone() };
      // Releasing the button must change at least one of the three palettes, which were cloned
      // beforehand for the comparison.
      a.mouseUp(null, 90, -1200);
      assertFalse(Arrays.deepEquals(palette, new int[][] { a.paletteR, a.paletteG, a.paletteB }));
    });
  }

  @Test
  public void keysZoomFadeSwitchModeAndRotation() throws Throwable {
    wupixels a = start("120", "", "");
    onEventThread(() -> {
      float zoom = (Float) field(a, "zoom");
      key(a, Event.UP);
      // Each UP multiplies zoom by 1.05. Two hundred presses reach the cap of 5000, and two
      // hundred DOWN presses reach the floor of 1.
      assertEquals(zoom * 1.05f, (Float) field(a, "zoom"), 1e-3);
      for (int i = 0; i < 200; i++)
        key(a, Event.UP);
      assertEquals(5000f, field(a, "zoom"));
      for (int i = 0; i < 200; i++)
        key(a, Event.DOWN);
      assertEquals(1f, field(a, "zoom"));

      // LEFT raises fadeAmount by one up to 32, and RIGHT lowers it by one down to 0.
      for (int i = 0; i < 40; i++)
        key(a, Event.LEFT);
      assertEquals(32, a.fadeAmount);
      key(a, Event.RIGHT);
      assertEquals(31, a.fadeAmount);
      for (int i = 0; i < 40; i++)
        key(a, Event.RIGHT);
      assertEquals(0, a.fadeAmount);

      // Starting from mode 1, each 'b' press moves bufferMode to 2, then 0, then back to 1.
      for (int mode : new int[] { 2, 0, 1 }) {
        key(a, 'b');
        assertEquals(mode, field(a, "bufferMode"));
      }
      key(a, 'r');
      assertEquals(false, field(a, "autoRotate"));
      key(a, 'r');
      assertEquals(true, field(a, "autoRotate"));

      // 'x' resets zoom to 1, fadeAmount to 0, bufferMode to 1 and turns autoRotate on.
      key(a, 'x');
      assertEquals(1f, field(a, "zoom"));
      assertEquals(0, a.fadeAmount);
      assertEquals(1, field(a, "bufferMode"));
      assertEquals(true, field(a, "autoRotate"));
    });
  }

  @Test
  public void bufferModesOrderFadeAndDrawing() throws Throwable {
    wupixels a = start("120", "", "");
    waitFor(() -> drawn(a));
    onEventThread(() -> {
      a.mouseDown(null, 0, 0); // holds the cloud still
      int[] before = a.pixels.clone();
      int[][] drawnIn = new int[3][];
      // Every mode redraws from the same starting pixels. The order 1, 2, 0 follows the 'b' cycle
      // from mode 1, so drawnIn is indexed by mode.
      for (int mode : new int[] { 1, 2, 0 }) {
        System.arraycopy(before, 0, a.pixels, 0, before.length);
        a.refreshPixels();
        drawnIn[mode] = a.pixels.clone();
        key(a, 'b');
      }

      // Rebuilds each mode's expected frame: mode 0 draws onto savedPixels with no fade, mode 1
      // fades and then draws, and mode 2 draws and then fades.
      int[] plain = a.savedPixels.clone();
      a.drawParticles(plain);
      int[] fadeFirst = before.clone();
      a.fadeBlur(fadeFirst);
      a.drawParticles(fadeFirst);
      int[] drawFirst = before.clone();
      a.drawParticles(drawFirst);
      a.fadeBlur(drawFirst);
      assertArrayEquals(plain, drawnIn[0]);
      assertArrayEquals(fadeFirst, drawnIn[1]);
      assertArrayEquals(drawFirst, drawnIn[2]);
      // The frames must differ, which shows that the order of fading and drawing changes the
      // result.
      assertFalse(Arrays.equals(plain, fadeFirst));
      assertFalse(Arrays.equals(fadeFirst, drawFirst));
    });
  }
}
