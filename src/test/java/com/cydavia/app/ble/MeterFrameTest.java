/*
 * Feeds hand-built byte frames to FastBle.analyzeData and checks what reaches the PubParam
 * singleton and the application's broadcasts. The tests cover which frames are accepted by their
 * first two bytes, how the meter frame's fields are read, and ByteUtil's conversions. meterFrame
 * writes each field little-endian at a fixed offset. broadcasts reads the intents Robolectric
 * recorded on the application, in the order they were sent.
 */
package com.cydavia.app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydavia.app.ByteUtil;
import com.cydavia.app.PubParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the meter's link rests on: frame routing, getMeter's fields, ByteUtil. */
@RunWith(RobolectricTestRunner.class)
public class MeterFrameTest {
	private PubParam p;

	@Before
	public void setUp() {
		p = PubParam.getInstance();
		// bValidDev is static, so it is reset to show that only the accepted setting frame sets
		// it.
		PubParam.bValidDev = false;
	}

	private static byte[] meterFrame(int vol, int curr, int rpm, int ctrl, int motor, int gear) {
		// 24 bytes, with the start byte at offset 0 and the command byte at offset 1.
		byte[] f = new byte[24];
		f[0] = 0x66;
		f[1] = 0x42;
		// Each entry is {offset, value, byte count}: rpm takes 4 bytes and every other field takes
		// 2.
		int[][] fields = {{2, vol, 2}, {4, curr, 2}, {12, rpm, 4}, {18, ctrl, 2}, {20, motor, 2}, {22, gear, 2}};
		// Little-endian: byte i is value >> 8i. So 0x1F4 at offset 2 gives f[2] = 0xF4 and f[3] =
		// 0x01, and -125 keeps its two's complement bytes 0x83 and 0xFF.
		for (int[] v : fields)
			for (int i = 0; i < v[2]; i++)
				f[v[0] + i] = (byte) (v[1] >> (8 * i));
		return f;
	}

	private List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void framesRouteByCommandByteOnly() {
		byte[] wrongStart = meterFrame(500, 0, 0, 0, 0, 0);
		// A changed start byte makes the whole frame ignored, so iVol stays 0.
		wrongStart[0] = 0x67;
		FastBle.analyzeData(wrongStart);
		assertEquals(0, p.iVol);

		byte[] setting = new byte[82];
		setting[0] = 0x66;
		setting[1] = 0x55; // not a command the meter reads
		setting[25] = 80;
		FastBle.analyzeData(setting);
		// The meter frame after the ignored one still parses. The ignored frame set no
		// valid-device flag and sent no broadcast.
		FastBle.analyzeData(meterFrame(500, 0, 0, 0, 0, 0));
		assertEquals(500, p.iVol);
		assertFalse(PubParam.bValidDev);
		assertTrue(broadcasts().isEmpty());

		// With command 0x11 the same bytes are accepted. The valid-device flag is set, setting
		// byte 25 appears as group 4's first value "80", and a RECV_CMD broadcast with CMD_READ
		// reports the read.
		setting[1] = 0x11;
		FastBle.analyzeData(setting);
		assertTrue(PubParam.bValidDev);
		assertEquals("80", p.getTParam(4)[0]);
		Intent done = broadcasts().get(0);
		assertEquals(PubParam.RECV_CMD, done.getAction());
		assertEquals(PubParam.CMD_READ, done.getByteExtra("cmd", (byte) 0));
	}

	@Test
	public void meterFieldsAreLittleEndianWithSignAndGearMask() {
		// Current -125 and rpm -70000 come back as 125 and 70000, while the controller temperature
		// keeps its sign as -5. The gear word 0x0F0C comes back as gear 4.
		FastBle.analyzeData(meterFrame(0x1F4, -125, -70000, -5, 300, 0x0F0C));
		assertEquals(500, p.iVol);
		assertEquals(125, p.iCurr);
		assertEquals(70000, p.iRpm);
		assertEquals(-5, p.controllerTempture);
		assertEquals(300, p.motorTempture);
		assertEquals(4, p.gear);

		// Pairs of {voltage, battery level}, each taken on both sides of a step: 720 gives 6 and
		// 719 gives 5, and 420 gives 1 and 419 gives 0.
		int[][] levels = {{720, 6}, {719, 5}, {480, 5}, {470, 4}, {460, 3}, {450, 2}, {420, 1}, {419, 0}};
		for (int[] l : levels) {
			FastBle.analyzeData(meterFrame(l[0], 0, 0, 0, 0, 0));
			assertEquals("battery at " + l[0], l[1], p.iBatt);
		}
	}

	@Test
	public void byteUtilConversions() {
		// Each byte becomes two upper-case hex digits followed by a space, including after the
		// last byte.
		assertEquals("AB 0F 80 ", ByteUtil.byteToString(new byte[] {(byte) 0xAB, 0x0F, (byte) 0x80}));
		// ByteUtil is big-endian, unlike the frame fields: -2 becomes 0xFF, 0xFE.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, ByteUtil.shortToBytes((short) -2));
		assertArrayEquals(new byte[] {0x01, 0x02, 0x03, (byte) 0x84}, ByteUtil.intToBytes(0x01020384));
		assertEquals(0x01020384, ByteUtil.bytesToInt((byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x84));
		// Four 0xFF bytes give -1, so the result is signed.
		assertEquals(-1, ByteUtil.bytesToInt((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));
		assertEquals(-2, ByteUtil.bytesToShort((byte) 0xFF, (byte) 0xFE));
		// A low byte of 0x80 is not sign-extended into the high byte, so the result is 0x0180 and
		// not negative.
		assertEquals(0x0180, ByteUtil.bytesToShort((byte) 0x01, (byte) 0x80));
	}
}
