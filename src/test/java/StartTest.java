import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import processing.serial.Serial;

/** Start-up and what the sketch makes of the lines the device sends. */
class StartTest extends SketchHarness {

  @Test
  void showsNoPortWhenNoneIsListed() throws Exception {
    assumeTrue(Serial.list().length == 0, "this machine lists serial ports");
    start(null);
    assertEquals("- NA -", sketch.msgCOM);
    assertEquals(0, sketch.comFlag);
  }

  @Test
  void showsAnErrorWhenTheListedPortCannotBeOpened() throws Exception {
    Files.createSymbolicLink(Path.of(PORT), Path.of("/dev/pts/gone"));
    try {
      start(PORT);
    } finally {
      Files.delete(Path.of(PORT));
    }
    assertEquals("-Error-", sketch.msgCOM);
    assertEquals(0, sketch.comFlag);
  }

  @Test
  void asksTheDeviceForItsValuesOnceThePortOpens() throws Exception {
    startWithDevice();  // SE. is the first command, and the answer loads: "Ready"
    assertEquals(PORT, sketch.msgCOM);
    assertEquals("SE.", sketch.msgTx);
  }

  @Test
  void readsTheDevicesLines() throws Exception {
    Device device = lineDevice(PORT);
    start(PORT);
    device.send("#L.601,-200,-100,");
    device.send("#R.1600,10,20,");
    device.send("#U.2300,200,100,");
    waitFor(() -> "Ready".equals(sketch.msgRx));
    assertArrayEquals(new int[] {601, -200, -100}, Arrays.copyOf(sketch.servoVLL, 3));
    assertArrayEquals(new int[] {1600, 10, 20}, Arrays.copyOf(sketch.servoVal, 3));
    assertArrayEquals(new int[] {2300, 200, 100}, Arrays.copyOf(sketch.servoVUL, 3));

    device.send("Hello from the device");
    waitFor(() -> "Hello from the devic".equals(sketch.msgRx));
    device.send("#X.1,2,3,");
    waitFor(() -> "ERROR - loading data".equals(sketch.msgRx));
  }

  @Test
  void readsEachOfSeveralLinesThatArriveInOneRead() throws Exception {
    start(null);
    Serial port = mock(Serial.class);
    when(port.readString()).thenReturn("#L.601,-200,-100,\r\n#R.1600,10,20,\r\n#U.2300,200,100,\r\n");
    sketch.serialEvent(port);
    assertEquals(1600, sketch.servoVal[0]);
    assertEquals(100, sketch.servoVUL[2]);
    assertEquals("Ready", sketch.msgRx);
  }
}
