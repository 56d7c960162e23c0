import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.serial.Serial;

/**
 * Runs the sketch the way its main does, in a window under Xvfb, on ports that the tests link
 * themselves. Mouse and key events reach the sketch's canvas as AWT hands them to Processing.
 */
abstract class SketchHarness {

  static final String PORT = "/dev/ttyUSB240";
  static final String OTHER_PORT = "/dev/ttyUSB241";
  static final int ROW0 = 64, ROW1 = 100, ROW2 = 136;

  /** Feeds the lines written to its standard input to the sketch, as a device would answer. */
  static final String LINE_DEVICE = String.join("\n",
      "import os, sys, tty",
      "m, s = os.openpty(); tty.setraw(s); os.symlink(os.ttyname(s), sys.argv[1])",
      "for line in sys.stdin: os.write(m, line.rstrip('\\n').encode() + b'\\r\\n')",
      "os.remove(sys.argv[1])");

  Proc_3Ch_Controller_00 sketch;
  volatile boolean exited;
  /** For each 20 ms tick that found text queued: how much it found, and how much it left. */
  final List<List<Integer>> ticks = new CopyOnWriteArrayList<>();
  private final List<Device> devices = new ArrayList<>();

  /** A device process on a port link: what it prints, one command a line. */
  class Device {
    final Process process;
    final String link;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final PrintStream input;

    Device(String... command) throws Exception {
      link = command[command.length - 1];
      Files.deleteIfExists(Path.of(link));
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      input = new PrintStream(process.getOutputStream(), true);
      devices.add(this);
      Thread reader = new Thread(() -> {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          for (String line; (line = in.readLine()) != null; ) lines.add(line);
        } catch (Exception ignored) {
        }
      });
      reader.setDaemon(true);
      reader.start();
      for (int i = 0; i < 1000 && !Files.exists(Path.of(link)); i++) Thread.sleep(10);
      assertTrue(Files.exists(Path.of(link)), "the device did not link " + link);
    }

    /** The next commands the device receives are exactly these. */
    void expect(String... commands) throws InterruptedException {
      for (String command : commands) assertEquals(command, lines.poll(10, TimeUnit.SECONDS));
    }

    /** Nothing more arrives for a few ticks. */
    void quiet() throws InterruptedException {
      assertNull(lines.poll(300, TimeUnit.MILLISECONDS));
    }

    void send(String line) {
      input.println(line);
    }
  }

  /** The device stand-in from stubs/ on the given link. */
  Device device(String link) throws Exception {
    return new Device("python3", "stubs/device.py", link);
  }

  /** A device that answers with the lines a test gives it. */
  Device lineDevice(String link) throws Exception {
    return new Device("python3", "-c", LINE_DEVICE, link);
  }

  /** Starts the sketch with its COM pointer set so that its first connection is to {@code port}. */
  void start(String port) throws Exception {
    sketch = new Proc_3Ch_Controller_00() {
      @Override
      public void exitActual() {
        exited = true;  // the JVM runs the other tests
      }

      @Override
      public void usbPortOp() {
        int queued = usbBuff.length();
        super.usbPortOp();
        if (queued > 0) ticks.add(List.of(queued, usbBuff.length()));
      }
    };
    if (port != null) pointAt(port);
    PApplet.runSketch(new String[] {"Proc_3Ch_Controller_00"}, sketch);
    waitFor(() -> sketch.Loaded && sketch.frameCount > 2);
  }

  /** Sets the COM pointer so that the next left click on the COM button opens {@code port}. */
  void pointAt(String port) {
    sketch.comPnt = Arrays.asList(Serial.list()).indexOf(port) - 1;
  }

  /** The sketch connected to the device stand-in, which has answered its SE. */
  Device startWithDevice() throws Exception {
    Device device = device(PORT);
    start(PORT);
    device.expect("SE.");
    waitFor(() -> "Ready".equals(sketch.msgRx));
    return device;
  }

  @AfterEach
  void stop() throws Exception {
    if (sketch != null) {
      if (!exited) sketch.exit();
      waitFor(() -> exited);  // the animation thread has ended
      sketch.closeCOMPort();  // leaves no port open for the next test
      EventQueue.invokeAndWait(() -> frame().dispose());
    }
    for (Device device : devices) {
      device.process.destroy();
      device.process.waitFor(5, TimeUnit.SECONDS);
      Files.deleteIfExists(Path.of(device.link));  // the line device is ended without tidying
    }
  }

  Component canvas() {
    return (Component) sketch.getSurface().getNative();
  }

  Frame frame() {
    return ((PSurfaceAWT.SmoothCanvas) canvas()).getFrame();
  }

  /** Waits until the condition holds, then for two more frames so that drawing has caught up. */
  void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(5);
    }
    frames(2);
  }

  void frames(int count) throws InterruptedException {
    int target = sketch.frameCount + count;
    long end = System.currentTimeMillis() + 5_000;
    while (sketch.frameCount < target && !sketch.finished && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
  }

  void mouse(int id, int x, int y, int button) throws Exception {
    int held = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED
        ? InputEvent.getMaskForButton(button) : 0;
    EventQueue.invokeAndWait(() -> canvas().dispatchEvent(new MouseEvent(canvas(), id,
        System.currentTimeMillis(), held, x, y, 1, false, button)));
    frames(2);
  }

  void press(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1);
  }

  void drag(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_DRAGGED, x, y, MouseEvent.BUTTON1);
  }

  void release(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1);
  }

  void click(int x, int y) throws Exception {
    press(x, y);
    release(x, y);
  }

  void rightClick(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3);
    mouse(MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON3);
  }

  void move(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON);
  }

  void key(int id, int keyCode, char keyChar) throws Exception {
    EventQueue.invokeAndWait(() -> canvas().dispatchEvent(new KeyEvent(canvas(), id,
        System.currentTimeMillis(), 0, keyCode, keyChar)));
    frames(2);
  }

  void type(int keyCode) throws Exception {
    key(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED);
    key(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED);
  }
}
