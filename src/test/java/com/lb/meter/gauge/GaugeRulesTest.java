/*
 * Checks PubParam's framing and parsing without screens. frame() builds the
 * [0x66][cmd][len][payload][sum] layout, and receive() feeds chunks to appendReceived, idling
 * after each so parsed values land. One test connects a BleController to a GaugeDevice to see what
 * reaches the wire. The last test covers TripRecord's accumulation and its CSV round trip.
 */
package com.lb.meter.gauge;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.cydavia.app.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The rules the gauge program rests on: frames, the receive buffer, the phase current, trip records. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "gauge/AndroidManifest.xml")
public class GaugeRulesTest {
	PubParam app;

	@Before
	public void setUp() {
		app = (PubParam) RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		PubParam.errorState = 0;
		app.setDataSource(0);
		app.setSender(null);
		// rxLength is static and outlives a test, so leftover bytes are cleared before each one.
		ReflectionHelpers.setStaticField(PubParam.class, "rxLength", 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(10, MILLISECONDS);
	}

	/** [0x66][cmd][len][payload][sum of the bytes before] */
	static byte[] frame(int cmd, int... payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = 0x66;
		f[1] = (byte) cmd;
		f[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++)
			f[3 + i] = (byte) payload[i];
		// The sum wraps modulo 256 over every byte before it: 0x66 + 0x42 + 2 + 3 + 0 = 173 =
		// 0xAD.
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] += f[i];
		return f;
	}

	/** A status frame with period p (rpm = 60000 / p). */
	static byte[] status(int p) {
		// The period goes big-endian in payload bytes 2 and 3; 500 gives 60000 / 500 = 120 rpm.
		return frame(0x42, 1, 0, p >> 8, p & 0xFF, 0, 0, 0, 0, 0, 0, 0);
	}

	void receive(byte[]... chunks) {
		for (byte[] c : chunks) {
			app.appendReceived(c, c.length);
			idle();
		}
	}

	@Test
	public void framesAreAssembledWithTheirSumAndSplitAt36Bytes_badSumsAreIgnored() {
		GaugeDevice dev = new GaugeDevice("LingBo", "00:11:22:33:44:55");
		BleController ble = new BleController(app);
		ble.initialize();
		// Notifications are turned on once services are found, and the link becomes the sender
		// only after it is connected.
		ble.setServicesListener(g -> ble.enableNotifications());
		ble.connect(dev.device.getAddress());
		idle();
		app.setSender(ble);
		BluetoothGatt gatt = shadowOf(dev.device).getBluetoothGatts().get(0);
		app.sendFrame((byte) 0x42, new byte[] { 3, 0 }, 2);
		assertArrayEquals(new byte[] { 0x66, 0x42, 2, 3, 0, (byte) 0xAD }, shadowOf(gatt).getLatestWrittenBytes());
		// The 0x21 frame, a 32-byte block plus four framing bytes, is 36 bytes and leaves in
		// writes of 18; the device keeps it as one 36-byte frame.
		app.writeParams();
		assertEquals(18, shadowOf(gatt).getLatestWrittenBytes().length);
		byte[] sent = dev.frames.get(dev.frames.size() - 1);
		assertEquals(36, sent.length);
		assertEquals(0x21, sent[1]);

		app.rpm = 0;
		byte[] bad = status(500);
		// A frame whose sum is off by one is dropped, so rpm stays 0 until a correct frame
		// arrives.
		bad[bad.length - 1]++;
		receive(bad);
		assertEquals(0, app.rpm);
		receive(status(500));
		assertEquals(120, app.rpm);
	}

	@Test
	public void receiveBufferSkipsGarbageJoinsSplitFramesAndTakesTwoAtOnce() {
		byte[] f = status(300);
		// Garbage comes first and the frame is split after 5 bytes; the buffer drops the garbage
		// and joins the halves: 60000 / 300 = 200.
		receive(new byte[] { 1, 2, 0x42 }, Arrays.copyOf(f, 5), Arrays.copyOfRange(f, 5, f.length));
		assertEquals(200, app.rpm);
		byte[] two = new byte[30];
		System.arraycopy(status(600), 0, two, 0, 15);
		System.arraycopy(status(250), 0, two, 15, 15);
		// Both 15-byte frames in one chunk are parsed; the later one gives 60000 / 250 = 240 and
		// nothing stays buffered.
		receive(two);
		assertEquals(240, app.rpm);
		assertEquals(0, (int) ReflectionHelpers.getStaticField(PubParam.class, "rxLength"));
	}

	@Test
	public void phaseCurrentIsStoredAsTenSevenths() {
		int[] block = new int[32];
		block[22] = 50; // words[8], the rated phase current: 35 A
		// 0x11 carries the parameter block, and payload byte 22 is the low byte of word 8.
		receive(frame(0x11, block));
		assertEquals("35", app.getCurrentValues()[10]);
		block[22] = 30; // not n*10/7 for any n in 35..70: shown as 30*7/10
		receive(frame(0x11, block));
		assertEquals("21", app.getCurrentValues()[10]);
		app.setParamValue(9, "70");
		assertEquals("70", app.getCurrentValues()[10]);
		app.writeParams();
		assertEquals(100, app.buildParamBytes()[768 + 22]);
	}

	@Test
	public void tripRecordRoundTripsThroughCsvAndKeepsItsUpdateRules() {
		TripRecord r = new TripRecord();
		r.reset();
		// Each update counts 200 ms; speed is kept in tenths (36 → 360) and distance in
		// decimetres: 10 m/s for 0.2 s is 20 dm.
		r.update(36f, 300, 500, 20);
		assertEquals(200, r.durationMs);
		assertEquals(20, r.distance); // 36 km/h for 0.2 s is 20 dm
		assertEquals(360, r.avgSpeed);
		assertEquals(360, r.maxSpeed);
		assertEquals(500, r.minVoltage);
		r.update(18f, 200, 480, 10); // a sag counts only after 40 updates without a lower one
		for (int i = 0; i < 38; i++)
			r.update(18f, 200, 500, 10);
		assertEquals(500, r.minVoltage);
		r.update(18f, 200, 500, 10);
		assertEquals(480, r.minVoltage);
		assertEquals(300, r.maxRpm);
		assertEquals(500, r.maxVoltage);
		assertEquals(20, r.maxCurrent);

		TripRecord back = new TripRecord();
		// parseCsvLine returns 0 on success and -1 on a line with too few fields, such as three.
		assertEquals(0, back.parseCsvLine(r.toCsvLine()));
		assertEquals(r.toCsvLine(), back.toCsvLine());
		assertArrayEquals(r.getDisplayValues(), back.getDisplayValues());
		assertEquals(-1, new TripRecord().parseCsvLine("2024-01-01 00:00:00,1,2"));
		// StatsAdapter item i is display value i of the record it was given.
		assertEquals(back.getDisplayValues()[2], new StatsAdapter(app, new String[][] { back.getDisplayValues() }, 0).getItem(2));

		TripRecord slow = new TripRecord();
		slow.reset();
		for (int i = 0; i < 36; i++)
			slow.update(10f, 0, 500, 0); // 10 km/h for 7.2 s is 20 m
		assertEquals(200, slow.distance, 1);
		assertEquals(100, slow.avgSpeed, 1);
	}
}
