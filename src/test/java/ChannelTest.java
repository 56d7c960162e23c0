import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The three channel rows: enable box, value buttons and slider, limits, and RESET. */
class ChannelTest extends SketchHarness {

  static final int ENABLE = 30, VALUE_DOWN = 234, VALUE_UP = 680;
  static final int MIN_DOWN = 147, MIN = 180, MIN_UP = 215, MAX_DOWN = 701, MAX = 738, MAX_UP = 769;

  @Test
  void enableBoxSelectsTheChannelAndHoldingItCopiesToAll() throws Exception {
    Device device = startWithDevice();
    click(ENABLE, ROW0);
    device.expect("ST0.", "SV1500.");
    click(ENABLE, ROW0);
    device.expect("SD.");

    press(ENABLE, ROW1);
    device.expect("ST1.", "SV0.");
    device.expect("ST0.", "SV1500.", "ST1.", "SV0.", "ST2.", "SV0.");  // after 50 ticks held
    release(ENABLE, ROW1);
    device.quiet();
    assertArrayEquals(new boolean[] {true, true, true}, Arrays.copyOf(sketch.Ch_En, 3));
  }

  @Test
  void valueButtonsStepByOneOrFiveWithShiftAndStopAtTheLimits() throws Exception {
    Device device = startWithDevice();
    click(ENABLE, ROW0);
    device.expect("ST0.", "SV1500.");
    click(VALUE_UP, ROW0);
    device.expect("ST0.", "SV1501.");
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
    click(VALUE_UP, ROW0);
    device.expect("ST0.", "SV1506.");

    click(MIN, ROW0);
    device.expect("SL1506.");
    click(VALUE_UP, ROW0);
    device.expect("ST0.", "SV1511.");
    click(VALUE_DOWN, ROW0);
    device.expect("ST0.", "SV1506.");
    key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
    click(VALUE_UP, ROW0);
    device.expect("ST0.", "SV1507.");
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
    click(VALUE_DOWN, ROW0);
    device.expect("ST0.", "SV1506.");
    click(VALUE_DOWN, ROW0);
    device.quiet();
  }

  @Test
  void heldValueButtonRepeats() throws Exception {
    Device device = startWithDevice();
    click(ENABLE, ROW1);
    device.expect("ST1.", "SV0.");
    press(VALUE_UP, ROW1);
    device.expect("ST1.", "SV1.", "ST1.", "SV2.", "ST1.", "SV3.", "ST1.", "SV4.");
    release(VALUE_UP, ROW1);
    int last = sketch.servoVal[1];
    frames(30);
    assertEquals(last, sketch.servoVal[1]);
  }

  @Test
  void arrowKeysStepEveryEnabledChannel() throws Exception {
    Device device = startWithDevice();
    click(ENABLE, ROW0);
    click(ENABLE, ROW2);
    device.expect("ST0.", "SV1500.", "ST2.", "SV0.");
    type(KeyEvent.VK_RIGHT);
    device.expect("ST0.", "SV1501.", "ST2.", "SV1.");
    type(KeyEvent.VK_LEFT);
    device.expect("ST0.", "SV1500.", "ST2.", "SV0.");
    assertEquals(0, sketch.servoVal[1]);
  }

  @Test
  void draggingTheSliderSetsTheValue() throws Exception {
    Device device = startWithDevice();
    click(ENABLE, ROW0);
    device.expect("ST0.", "SV1500.");
    press(457, ROW0);
    device.expect("ST0.", "SV1497.");
    drag(556, ROW0);
    device.expect("ST0.", "SV1946.");
    drag(800, ROW0);
    device.expect("ST0.", "SV2400.");
    release(800, ROW0);
    assertEquals(656, sketch.JoyXval[0]);
  }

  @Test
  void limitButtonsAndFieldsSetTheLimits() throws Exception {
    Device device = startWithDevice();
    click(MIN_UP, ROW0);
    device.expect("SL601.");
    click(MIN_DOWN, ROW0);
    device.expect("SL600.");
    click(MAX_DOWN, ROW0);
    device.expect("SU2399.");
    click(MAX_UP, ROW0);
    device.expect("SU2400.");
    click(MAX_UP, ROW0);
    device.quiet();

    click(MIN, ROW0);
    device.expect("SL1500.");
    click(MAX, ROW0);
    device.expect("SU1501.");
    assertEquals(1500, sketch.servoVLL[0]);
    assertEquals(1501, sketch.servoVUL[0]);

    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
    click(MIN_UP, ROW0);  // five steps past the upper limit, which keeps one above it
    device.expect("SL1505.");
    assertEquals(1506, sketch.servoVUL[0]);
    click(MAX_DOWN, ROW0);
    device.expect("SU1501.");
    assertEquals(1500, sketch.servoVLL[0]);
  }

  @Test
  void resetRestoresTheDefaults() throws Exception {
    Device device = startWithDevice();
    click(ENABLE, ROW0);
    click(VALUE_UP, ROW0);
    device.expect("ST0.", "SV1500.", "ST0.", "SV1501.");
    click(735, 25);
    device.expect("!");
    assertEquals(1500, sketch.servoVal[0]);
    assertFalse(sketch.Ch_En[0]);
  }

  @Test
  void rightClickOnMaxAfterResetKeepsTheUpperLimitAboveTheLowerAndTheValueInside() throws Exception {
    Device device = startWithDevice();
    click(735, 25);
    device.expect("!");
    rightClick(MAX, ROW0);
    device.expect("SU601.");
    assertEquals(601, sketch.servoVal[0]);
    int frame = sketch.frameCount;
    frames(3);
    assertTrue(sketch.frameCount > frame, "the sketch stopped drawing");
  }

  @Test
  void rightClickOnMinKeepsTheLowerLimitBelowAnUpperLimitOf50AndTheValueInside() throws Exception {
    Device device = lineDevice(PORT);
    start(PORT);
    device.send("#U.2400,50,255,");
    waitFor(() -> sketch.servoVUL[1] == 50);
    rightClick(MIN, ROW1);
    waitFor(() -> sketch.servoVLL[1] == 49);
    assertEquals(49, sketch.servoVal[1]);
  }
}
