import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class AppletViewer: a plain stand-in for an applet host, since JDK 17 ships
 * no applet viewer. It reads the page's applet tag and its param tags, creates
 * the applet, puts it in a window of the tag's size and calls init and start;
 * closing the window calls stop and destroy and exits.
 * Usage: java -cp target/classes AppletViewer PAGE.html
 */
public class AppletViewer implements AppletStub, AppletContext {
  static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>]+))");

  URL page;
  Map<String, String> params = new HashMap<>();

  public static void main(String[] args) throws Exception {
    start(new File(args[0]).toURI().toURL());
  }

  // hosts the first applet of the page and returns it, started
  static Applet start(URL page) throws Exception {
    AppletViewer viewer = new AppletViewer();
    viewer.page = page;
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes());
    }
    Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
    if (!tag.find())
      throw new IOException("no applet tag in " + page);
    Map<String, String> attributes = attributes(tag.group(1));
    Matcher param = Pattern.compile("(?i)<param\\b([^>]*)>").matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      viewer.params.put(p.get("name").toLowerCase(), p.get("value"));
    }

    String code = attributes.get("code").replaceFirst("\\.class$", "");
    Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(viewer);
    applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
        Integer.parseInt(attributes.get("height"))));

    Frame frame = new Frame(code);
    frame.add(applet);
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    // the applet must be displayable before init, which creates its images
    frame.setVisible(true);
    applet.init();
    applet.start();
    return applet;
  }

  // the name="value" pairs of a tag, names in lower case
  static Map<String, String> attributes(String tag) {
    Map<String, String> map = new HashMap<>();
    Matcher m = ATTRIBUTE.matcher(tag);
    while (m.find())
      map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
    return map;
  }

  // AppletStub
  public boolean isActive() {
    // Always true here, while a browser host returns true only between start and stop.
    return true;
  }

  public URL getDocumentBase() {
    return page;
  }

  /**
   * Returns the page URL itself, whereas browser hosts give the base URL the applet's classes load
   * from.
   */
  public URL getCodeBase() {
    return page;
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * Ignores the request, whereas a browser host resizes the applet.
   */
  public void appletResize(int width, int height) {
  }

  // AppletContext
  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public void showStatus(String status) {
    System.out.println(status);
  }

  public void showDocument(URL url) {
    System.out.println(url);
  }

  public void showDocument(URL url, String target) {
    System.out.println(url);
  }

  /**
   * Always null here, unlike a browser host, which returns a playable clip.
   */
  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return null;
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
