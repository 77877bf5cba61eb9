/*
 * Robolectric tests that run MainActivity against MeterDevice, a test device that advertises,
 * records the frames written to it and answers with its parameter and setting blocks. They cover
 * the scan list and its de-duplication, connecting by tap, reconnecting to the saved MAC after a
 * drop, readings and GPS speed in MeterView, and the back key. reset puts the phone setup,
 * PubParam's static flags and the LocationHelper singleton into a known state before each test.
 * idle advances the main looper's clock, so scheduled scans, polls and retries run.
 */
package com.cydavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The meter program's link (device list, connection, readings, back key) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeterLinkTest {
	/**
	 * The default device's MAC, which is also the value expected under the "mac" preference once a
	 * connection succeeds.
	 */
	static final String MAC = "00:11:22:33:44:55";
	private Application app;
	private MeterDevice dev;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These readings return as iVol 523, iCurr 125, iRpm 1500, iController 35, iMotor 40,
		// state "D2" and iBatt 5 in meterShowsDeviceReadingsAndGpsSpeed.
		dev = reset(app).readings(523, 125, 1500, 35, 40, 4);
	}

	/** The phone's part, the statics the link reads, and a device with the blocks the screens read (MeterParamTest too). */
	static MeterDevice reset(Application app) {
		Phone.setUp(app);
		Phone.onTop(app, MainActivity.class);
		// Static fields keep their values from earlier tests, so each flag is cleared here.
		PubParam.getInstance().setBLE(null);
		PubParam.bConnect = PubParam.bComm = PubParam.bValidDev = PubParam.bMeter = false;
		// Clearing the singleton makes the next getInstance build a helper on this test's
		// LocationManager.
		ReflectionHelpers.setStaticField(LocationHelper.class, "instance", null);
		byte[] setting = new byte[82];
		// Setting bytes 25 to 27 come back as PubParam group 4 values: "70" at index 0 and "30" at
		// index 2.
		setting[25] = 70;
		setting[26] = 50;
		setting[27] = 30;
		byte[] param = new byte[102];
		// Expected back as motorParaString[40] once the parameter block is read.
		param[40] = 9;
		return new MeterDevice("LBMC-1", MAC).param(param).setting(setting);
	}

	private static void idle(long ms) {
		// Moves the paused looper's clock forward, running every task posted to be due within ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		return a;
	}

	private static View shown(MainActivity a) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws the meter (which places its touch areas), then taps "← To Connect". */
	private static void tapConnectPrompt(MainActivity a) {
		View meter = shown(a);
		meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)));
		PubParam p = PubParam.getInstance();
		// The tap point is 20% across and 93% down the meter area, nudged 20 right and 5 up. With
		// iLeft 0, iWidth 1000, iTop 0 and iHeight 1000 it is (220, 925).
		float x = p.iLeft + p.iWidth * 200 / 1000 + 20, y = p.iTop + p.iHeight * 930 / 1000 - 5;
		long t = SystemClock.uptimeMillis();
		meter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		meter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(200); // the scan starts 100 ms after the list opens
	}

	private static ListView openList(MainActivity a) {
		tapConnectPrompt(a);
		return a.findViewById(R.id.dev_list);
	}

	/** Waits for the meter's refresh thread to copy field from PubParam. */
	private static Object meterField(View meter, String field, Object want) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about 2 s in all, and returns the last value even if it
		// never matched, so the assertion shows what the meter held.
		for (int i = 0; i < 200 && !want.equals(ReflectionHelpers.getField(meter, field)); i++)
			Thread.sleep(10);
		return ReflectionHelpers.getField(meter, field);
	}

	@Test
	public void deviceListShowsScannedDeviceOnceAndSearchScansAgain() {
		MainActivity a = start();
		ListView list = openList(a);
		assertTrue(list.isShown());
		dev.advertise();
		// Two advertisements from one MAC must still give a single row.
		dev.advertise();
		idle(0);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("LBMC-1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(MAC, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		a.findViewById(R.id.top_search).performClick();
		// Search clears the list at once, before any new result arrives.
		assertEquals(0, list.getAdapter().getCount());
		new MeterDevice("LBMC-2", "00:11:22:33:44:66").advertise();
		idle(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("00:11:22:33:44:66", ((LeDeviceListAdapter) list.getAdapter()).getDevice(0).getMac());
	}

	@Test
	public void deviceListOpensWhilePermissionsAreStillAsked() {
		// With the location permission denied the list still opens, but it stays empty.
		shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ListView list = openList(start());
		assertTrue(list.isShown());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void recreatedActivityListsDevicesAndGetsGpsSpeed() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		openList(c.get());
		// Recreating the activity checks that the new instance gets its own working list and
		// location listener.
		MainActivity a = c.recreate().get();
		idle(0);
		ListView list = openList(a);
		assertTrue(list.isShown());
		dev.advertise();
		idle(0);
		assertEquals(1, list.getAdapter().getCount());

		// Back closes the list, so the meter is shown again for the GPS check.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setSpeed(10f);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);
		// 10 m/s times 3.6 is 36 km/h.
		assertEquals(36f, (float) meterField(shown(a), "fSpeed", 36f), 0.01f);
	}

	@Test
	public void tappingDeviceConnectsSavesMacAndReadsBlocks() {
		MainActivity a = start();
		ListView list = openList(a);
		dev.advertise();
		idle(0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The progress dialog is up while connecting and is gone after one idle.
		Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(hud.isShowing());
		idle(0);

		assertFalse(hud.isShowing());
		assertTrue(PubParam.bConnect);
		assertTrue(PubParam.bValidDev);
		assertEquals(MAC, ShareUtils.getString(app, "mac", ""));
		assertTrue(shown(a) instanceof MeterView);
		assertEquals(MAC, PubParam.getInstance().bleDevice.getMac());
		// The first two frames the device received, in this order.
		assertArrayEquals(new byte[] {0x66, 0x10}, dev.frames.get(0));
		assertArrayEquals(new byte[] {0x66, 0x11}, dev.frames.get(1));
		assertEquals(9, PubParam.getInstance().mParaModel.motorParaString[40]);
		assertEquals("70", PubParam.getInstance().getTParam(4)[0]);
		assertEquals("30", PubParam.getInstance().getTParam(4)[2]);
	}

	@Test
	public void startReconnectsToSavedMacAndDropResetsAndRetries() throws Exception {
		ShareUtils.putString(app, "mac", MAC);
		MainActivity a = start();
		assertTrue(PubParam.bConnect && PubParam.bValidDev);
		// Three seconds covers the first poll at 2.5 s, so iVol holds the device's 523.
		idle(3000);
		assertEquals(523, PubParam.getInstance().iVol);

		dev.drop();
		// Within 300 ms of the drop, the link flags, the device and the readings are cleared, both
		// in PubParam and in the meter.
		idle(300);
		assertFalse(PubParam.bConnect || PubParam.bValidDev);
		assertNull(PubParam.getInstance().bleDevice);
		assertEquals(0, PubParam.getInstance().iVol);
		assertEquals(0, meterField(shown(a), "iVol", 0));

		// Another 1300 ms is enough for the automatic retry to reconnect to the saved MAC.
		idle(1300);
		assertTrue(PubParam.bConnect && PubParam.bValidDev);
		idle(300);
		assertEquals(523, PubParam.getInstance().iVol);
	}

	@Test
	public void meterShowsDeviceReadingsAndGpsSpeed() throws Exception {
		ShareUtils.putString(app, "mac", MAC);
		View meter = shown(start());
		idle(3000); // the first poll after 2.5 s, then every 250 ms
		// The most recent frame is the periodic poll.
		assertArrayEquals(new byte[] {0x66, 0x42}, dev.frames.get(dev.frames.size() - 1));
		assertEquals(523, meterField(meter, "iVol", 523));
		assertEquals(125, meterField(meter, "iCurr", 125));
		assertEquals(1500, meterField(meter, "iRpm", 1500));
		assertEquals(35, meterField(meter, "iController", 35));
		assertEquals(40, meterField(meter, "iMotor", 40));
		assertEquals("D2", meterField(meter, "sState", "D2"));
		assertEquals(5, meterField(meter, "iBatt", 5));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setSpeed(10f);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		idle(0);
		assertEquals(36f, (float) meterField(meter, "fSpeed", 36f), 0.01f);
		PubParam.getInstance().iSpeedUnits = "mile/h";
		// In mile/h, 36 km/h times 0.62137 is about 22.37.
		assertEquals(22.37f, (float) meterField(meter, "fSpeed", 36f * 0.62137f), 0.01f);
	}

	@Test
	public void backOnListReturnsToMeterAndOnMeterAsksToExit() {
		MainActivity a = start();
		openList(a);
		// The first back only closes the list and shows no dialog. The second, on the meter, asks
		// before exiting, and its negative button keeps the activity running.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(a) instanceof MeterView);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("press OK to exit the software", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(ask.isShowing());
		assertFalse(a.isFinishing());
	}
}
