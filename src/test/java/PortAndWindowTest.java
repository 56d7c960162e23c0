import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The COM button, the outgoing queue, the help line, the coordinate overlay and quitting. */
class PortAndWindowTest extends SketchHarness {

  static final int COM_X = 140, COM_Y = 184;

  @Test
  void comButtonMovesToTheNextPortOrClosesIt() throws Exception {
    Device first = device(PORT);
    Device other = device(OTHER_PORT);
    start(PORT);
    first.expect("SE.");
    click(COM_X, COM_Y);
    assertEquals(OTHER_PORT, sketch.msgCOM);
    click(30, ROW0);
    other.expect("ST0.", "SV1500.");

    rightClick(COM_X, COM_Y);
    assertEquals("----", sketch.msgCOM);
    click(30, ROW0);
    other.quiet();
    first.quiet();
  }

  @Test
  void queueGoesOutIn64CharacterTicksAndIsDroppedWithoutAPort() throws Exception {
    Device device = startWithDevice();
    for (int row : new int[] {ROW0, ROW1, ROW2}) click(30, row);
    device.expect("ST0.", "SV1500.", "ST1.", "SV0.", "ST2.", "SV0.");

    sketch.noLoop();  // holds the ticks while three key presses queue 81 characters
    Thread.sleep(50);
    ticks.clear();
    EventQueue.invokeAndWait(() -> {
      for (int i = 0; i < 3; i++) {
        canvas().dispatchEvent(new KeyEvent(canvas(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT,
            KeyEvent.CHAR_UNDEFINED));
      }
    });
    sketch.loop();
    device.expect("ST0.", "SV1501.", "ST1.", "SV1.", "ST2.", "SV1.", "ST0.", "SV1502.", "ST1.",
        "SV2.", "ST2.", "SV2.", "ST0.", "SV1503.", "ST1.", "SV3.", "ST2.", "SV3.");
    waitFor(() -> ticks.size() == 2);
    assertEquals(List.of(List.of(81, 17), List.of(17, 0)), ticks);

    rightClick(COM_X, COM_Y);
    click(735, 25);  // RESET queues "!" with no port
    pointAt(PORT);
    click(COM_X, COM_Y);
    click(30, ROW0);
    device.expect("ST0.", "SV1500.");
  }

  @Test
  void helpLineDescribesWhatIsUnderTheMouse() throws Exception {
    startWithDevice();
    move(30, ROW1);
    assertEquals("Click to toggle channel 1 enable.", sketch.Help$);
    move(COM_X, COM_Y);
    assertEquals("USB port is connected. Click-right to disconnect.", sketch.Help$);
    move(400, 225);
    assertEquals("-", sketch.Help$);
  }

  @Test
  void topLeftCornerTogglesTheCoordinateOverlay() throws Exception {
    startWithDevice();
    Robot robot = new Robot();
    Point origin = canvas().getLocationOnScreen();
    click(10, 10);
    move(300, 100);
    Color grey = new Color(0xF2, 0xF2, 0xF2);
    waitFor(() -> robot.getPixelColor(origin.x + 600, origin.y + 100).getRed() > 240
        && robot.getPixelColor(origin.x + 600, origin.y + 100).getGreen() < 180);  // the crosshair
    click(10, 10);
    waitFor(() -> grey.equals(robot.getPixelColor(origin.x + 600, origin.y + 100)));
  }

  @Test
  void closingTheWindowSendsXXOnce() throws Exception {
    Device device = startWithDevice();
    EventQueue.invokeAndWait(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING)));
    device.expect("XX.");
    device.quiet();
    waitFor(() -> exited);
  }

  @Test
  void escapeSendsXXBeforeQuitting() throws Exception {
    Device device = startWithDevice();
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, (char) 27);
    device.expect("XX.");
    waitFor(() -> exited);
  }
}
