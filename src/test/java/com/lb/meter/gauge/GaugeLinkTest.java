/*
 * Runs the gauge program under its own manifest, whose application class is this package's
 * PubParam, against a GaugeDevice. setUp resets the shared statics and the trip records and points
 * the log file at app storage; reset is shared with GaugeParamTest. The tests reach the UI through
 * helpers. tap draws the meter so its sprites get positions, then touches one sprite's centre.
 * connect opens the device list, lets the device advertise and picks row 0. lastPoll and polls
 * read the frames the device received. Looper time moves through idle, while waitFor polls the
 * meter's own thread in real time.
 */
package com.lb.meter.gauge;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydavia.app.Phone;
import com.cydavia.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.List;

/** The gauge program from its launcher, with the device stand-in: scan and connect, handshake and read, live meter, trip log, back key. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "gauge/AndroidManifest.xml")
public class GaugeLinkTest {
	/**
	 * After connecting, the program saves this address under "dev" and reconnects to it on the
	 * next start.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	PubParam app;
	GaugeDevice dev;
	ActivityController<MainActivity> ctl;

	@Before
	public void setUp() {
		app = (PubParam) RuntimeEnvironment.getApplication();
		reset(app);
		Phone.onTop(app, MainActivity.class);
		// onCreate read its log from /GoldenMotor (no external storage here): start from none
		app.logPath = new File(app.getFilesDir(), "GoldenMotor.log").getPath();
		app.dailyLog = new TripRecord();
		app.sessionLog = new TripRecord();
		// All 20 history slots are emptied and historyCount set to 0, so the log test's count
		// starts from nothing.
		for (int i = 0; i < 20; i++)
			app.historyLogs[i] = new TripRecord();
		app.historyCount = 0;
		// Default readings; the live meter test replaces them and shows where each one arrives in
		// MeterView.
		dev = new GaugeDevice("LingBo", ADDR).status(3, 500, 2, 120, 45);
	}

	/** The phone's part and the statics the link and lists read (GaugeParamTest too). */
	static void reset(PubParam app) {
		Phone.setUp(app);
		// Each test starts with no link in progress, no read done and no data ready.
		PubParam.busy = PubParam.readOk = PubParam.dataReady = false;
		PubParam.errorState = 0;
		app.setDataSource(0);
		// rxLength is private and static, so it is zeroed by reflection; otherwise it would keep
		// its value from an earlier test.
		ReflectionHelpers.setStaticField(PubParam.class, "rxLength", 0);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
	}

	MainActivity start() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		return ctl.get();
	}

	MeterView meter() {
		// Read by reflection; a recreated activity holds a different MeterView.
		return ReflectionHelpers.getField(ctl.get(), "meterView");
	}

	/** Draws the meter as the screen would, then touches the button where it was drawn. */
	void tap(int button) {
		MeterView m = meter();
		// Drawing onto a 480x800 canvas places the sprites; a touch can only hit a sprite after
		// that.
		m.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		Sprite s = ((Sprite[]) ReflectionHelpers.getField(m, "buttons"))[button];
		int x = (int) ReflectionHelpers.getField(s, "posX") + (int) ReflectionHelpers.getField(s, "width") / 2;
		int y = (int) ReflectionHelpers.getField(s, "posY") + (int) ReflectionHelpers.getField(s, "height") / 2;
		long t = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	ListView list() {
		return ctl.get().findViewById(R.id.device_list);
	}

	String row(int i) {
		// getView with a null convertView builds the row without the ListView being laid out.
		View v = list().getAdapter().getView(i, null, list());
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + " " + ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	void click(int i) {
		// With a null view, the item click handler gets only the position and id.
		list().performItemClick(null, i, i);
	}

	/** Starts the program, opens the list, taps the device and lets the link and read run. */
	void connect() {
		start();
		// Button 2 opens the device list and starts a scan; advertising after that makes the
		// device appear within 10 ms.
		tap(2);
		dev.advertise();
		idle(10);
		click(0);
		// 2000 ms covers connecting, discovery, the handshake and the first read.
		idle(2000);
	}

	View shown() {
		return ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	BluetoothGatt gatt(int i) {
		return shadowOf(dev.device).getBluetoothGatts().get(i);
	}

	byte[] lastPoll() {
		// Scans backwards for the newest frame with command byte 0x42 and returns its bytes 3 and
		// 4, which carry the gear, e.g. {5, 0} at gear 5.
		for (int i = dev.frames.size() - 1; i >= 0; i--)
			if (dev.frames.get(i)[1] == 0x42)
				return Arrays.copyOfRange(dev.frames.get(i), 3, 5);
		return null;
	}

	int polls() {
		int n = 0;
		// Counts every frame with command byte 0x42, so a difference between two counts is the
		// number of polls in that span.
		for (byte[] f : dev.frames)
			if (f[1] == 0x42)
				n++;
		return n;
	}

	/** MeterView's own thread copies the readings it draws. */
	static void waitFor(java.util.function.BooleanSupplier ok) throws InterruptedException {
		// Up to 1000 tries 10 ms apart, about 10 s, before the final assert fails.
		for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(ok.getAsBoolean());
	}

	@Test
	public void scanListsDevicesConnectsLingBoSearchRescansLaterStartReconnects() {
		GaugeDevice other = new GaugeDevice("Other", "00:11:22:33:44:66");
		MainActivity act = start();
		tap(2);
		assertEquals("DEVICE", ((TextView) act.findViewById(R.id.title_text)).getText().toString());
		dev.advertise();
		other.advertise();
		idle(10);
		// Each advertising device adds one row, in the order it was seen.
		assertEquals(2, list().getCount());
		assertEquals("LingBo " + ADDR, row(0));
		assertEquals("Other 00:11:22:33:44:66", row(1));
		// Picking the device with the other name only toasts its name and opens no GATT
		// connection.
		click(1);
		assertEquals("Other", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
		click(0);
		assertEquals("Connect LingBo", ShadowToast.getTextOfLatestToast());
		idle(2000);
		assertTrue(PubParam.readOk);
		assertSame(meter(), shown());
		// The connected address is stored in the "GEDMeter" preferences under "dev".
		assertEquals(ADDR, act.getSharedPreferences("GEDMeter", Context.MODE_PRIVATE).getString("dev", ""));

		tap(2);
		// Search closes the open GATT, empties the list and registers a new LE scan.
		act.findViewById(R.id.search_button).performClick();
		assertEquals("Search Device", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(gatt(0)).isClosed());
		assertEquals(0, list().getCount());
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		idle(10000); // the scans stop
		// Destroying the activity and clearing busy and readOk makes the next start behave as a
		// new process would.
		ctl.destroy();
		PubParam.busy = PubParam.readOk = false; // a new process
		MainActivity again = start();
		dev.advertise();
		idle(2000);
		Object ble = ReflectionHelpers.getField(again, "bleController");
		// The new activity connects on its own to the saved address, since its controller's GATT
		// is one that the device saw.
		assertTrue(shadowOf(dev.device).getBluetoothGatts().contains(ReflectionHelpers.getField(ble, "gatt")));
		assertTrue(PubParam.readOk);
	}

	@Test
	public void handshakeAndRead_wrongPasswordAsksAndRightEntryGoesOn() {
		dev.password(4321);
		connect();
		// The handshake sends command 0x10 first and 0x11 second.
		assertEquals(0x10, dev.frames.get(0)[1]);
		assertEquals(0x11, dev.frames.get(1)[1]);
		// busy without readOk means the link is waiting on the password.
		assertTrue(PubParam.busy);
		assertFalse(PubParam.readOk);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getConnectMessage(5), shadowOf(d).getTitle());
		d.onBackPressed(); // back does not get past the check
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.password_edit)).setText("4321");
		// The right password 4321 lets the read run; idle() runs every task already posted.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PubParam.readOk);
		// 400 ms is enough time for at least one poll frame.
		idle(400);
		assertNotNull(lastPoll());
	}

	@Test
	public void wrongPasswordEntryIsRefused() {
		dev.password(4321);
		connect();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password_edit)).setText("1");
		// "1" does not match 4321, so the same message is toasted and nothing is read.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getConnectMessage(5), ShadowToast.getTextOfLatestToast());
		assertFalse(PubParam.readOk);
	}

	@Test
	public void unsupportedControllerShowsItsMessage() {
		// The device reports that it is unsupported, so connect shows message 3 as the dialog
		// title.
		dev.supported(false);
		connect();
		assertEquals(app.getConnectMessage(3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(PubParam.readOk);
	}

	@Test
	public void liveMeterPollsWithGearShowsValuesAndResetsTrip() throws Exception {
		dev.status(3, 100, 2, 120, 45);
		connect();
		int n = polls();
		idle(1000);
		// Five polls in 1000 ms means one poll every 200 ms.
		assertEquals(n + 5, polls());
		assertArrayEquals(new byte[] { 0, 0 }, lastPoll());
		MeterView m = meter();
		// The meter's thread copies the readings on its own, so wait until rpm shows 600 before
		// reading the other fields.
		waitFor(() -> (int) ReflectionHelpers.getField(m, "rpmValue") == 600);
		assertEquals(3, (int) ReflectionHelpers.getField(m, "statusValue"));
		assertEquals(2, (int) ReflectionHelpers.getField(m, "modeValue"));
		assertEquals(120, (int) ReflectionHelpers.getField(m, "leftValue"));
		assertEquals(45, (int) ReflectionHelpers.getField(m, "rightValue"));
		float speed = app.speed;
		// The expected speed is 26 × 287.267 / 100 = 74.689, within 0.01.
		assertEquals(26 * 287.267f / 100, speed, 0.01f);
		// The needle moves toward the speed over time: it passes half the speed and never goes
		// beyond it.
		waitFor(() -> (float) ReflectionHelpers.getField(m, "needleValue") > speed / 2);
		assertTrue((float) ReflectionHelpers.getField(m, "needleValue") <= speed + 0.01f);

		// Six taps of button 5 from gear 0 reach only 5, so the gear stops at 5.
		for (int i = 0; i < 6; i++)
			tap(5);
		idle(200);
		assertArrayEquals(new byte[] { 5, 0 }, lastPoll());
		// Button 4 steps down from 5 to 4; five more taps would give -1, but the gear stops at 0.
		tap(4);
		idle(200);
		assertArrayEquals(new byte[] { 4, 0 }, lastPoll());
		for (int i = 0; i < 5; i++)
			tap(4);
		idle(200);
		assertArrayEquals(new byte[] { 0, 0 }, lastPoll());

		idle(3000);
		// 3 s at this speed builds at least 1000 of trip distance; button 3 resets it to 0.
		assertTrue((long) ReflectionHelpers.getField(m, "tripDistance") >= 1000);
		tap(3);
		assertEquals(0L, (long) ReflectionHelpers.getField(m, "tripDistance"));
	}

	@Test
	public void tripLogEveryFifthSampleAndSavedWhenDataStops() throws Exception {
		connect();
		idle(1300);
		// After 1300 ms the log has two lines, and the second one parses as a record with
		// parseCsvLine returning 0.
		List<String> lines = Files.readAllLines(new File(app.logPath).toPath());
		assertEquals(2, lines.size());
		TripRecord trip = new TripRecord();
		assertEquals(0, trip.parseCsvLine(lines.get(1)));
		assertTrue(trip.durationMs > 0);
		// The logged duration is a whole number of seconds.
		assertEquals(0, trip.durationMs % 1000);

		// Once the device goes quiet, 4000 ms later data is no longer ready, the session record is
		// closed and it has been added to the history.
		dev.quiet(true);
		idle(4000);
		assertFalse(PubParam.dataReady);
		assertFalse(app.sessionLog.valid);
		assertEquals(2, app.historyCount);
		// The closed history entry outlasts the record written earlier and matches the daily
		// total.
		assertTrue(app.historyLogs[0].durationMs > trip.durationMs);
		assertEquals(app.dailyLog.durationMs, app.historyLogs[0].durationMs);
	}

	@Test
	public void backOnMeterAsksToExitBackOnListReturnsToMeter() {
		MainActivity act = start();
		// Back DOWN on the meter opens the exit dialog; the UP that follows does not finish the
		// activity.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("press OK to exit the software", shadowOf(d).getTitle());
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(act.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		tap(2);
		assertSame(list(), act.findViewById(R.id.device_list));
		// Back on the device list returns to the meter without asking.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertSame(meter(), shown());
	}

	/** A radio holds one descriptor write at a time and answers it later; one written meanwhile is refused. */
	static class OneDescriptorAtATime extends BluetoothGattCallback {
		/**
		 * The app's real GATT callback, to which every event is passed on.
		 */
		final BluetoothGattCallback radio;
		/**
		 * True while one descriptor write waits for its posted answer.
		 */
		boolean pending;
		/**
		 * Counts descriptor writes that arrived while another one was pending.
		 */
		int refused;

		OneDescriptorAtATime(BluetoothGattCallback radio) {
			this.radio = radio;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			radio.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			radio.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			radio.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (pending) {
				refused++;
				d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE); // never reached the device
				return;
			}
			pending = true;
			// The answer is posted to the main looper, so it arrives after the write call returns,
			// as a radio's reply would.
			new Handler(Looper.getMainLooper()).post(() -> {
				pending = false;
				radio.onDescriptorWrite(g, d, status);
			});
		}
	}

	@Test
	public void notificationsAreTurnedOnOneDescriptorAtATime() {
		start();
		tap(2);
		dev.advertise();
		idle(10);
		click(0);
		// The callback is wrapped right after the click, before the looper runs the connect steps
		// that write the descriptors.
		OneDescriptorAtATime radio = new OneDescriptorAtATime(shadowOf(gatt(0)).getGattCallback());
		shadowOf(gatt(0)).setGattCallback(radio);
		idle(2000);
		// Zero refused writes means the program waited for each descriptor's answer before writing
		// the next.
		assertEquals(0, radio.refused);
		assertTrue(PubParam.readOk);
	}

	@Test
	public void phoneWithoutBluetoothAdapterFinishes() {
		// With no adapter, start toasts the error and finishes the activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity act = start();
		assertEquals("Unable to initialize BLE", ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
	}

	@Test
	public void recreatedActivityWiresItsListAndEachDestroyReleasesReceiverWatchdogAndMeter() throws Exception {
		MainActivity old = start();
		tap(2);
		// Back returns from the list to the meter, so the view taken next is the one on screen.
		old.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MeterView view = meter();
		// The animation thread is captured before recreate so the test can check that it ends.
		Thread thread = ReflectionHelpers.getField(view, "animationThread");
		ctl.recreate();
		tap(2);
		dev.advertise();
		idle(10);
		assertEquals(1, list().getCount());
		Intent recv = new Intent("lb.meter.ged.recv");
		// Exactly one receiver after recreate means the old activity's receiver was unregistered.
		assertEquals(1, shadowOf(app).getReceiversForIntent(recv).size());
		Handler watchdog = ReflectionHelpers.getField(old, "watchdogHandler");
		// The old activity's watchdog runnable is no longer queued.
		assertFalse(watchdog.hasCallbacks(ReflectionHelpers.getField(old, "watchdog")));
		Handler refresh = ReflectionHelpers.getField(view, "handler");
		assertFalse(refresh.hasCallbacks(ReflectionHelpers.getField(view, "refreshTask")));
		// The join is limited to 1 s; isAlive false means the thread ended.
		thread.join(1000);
		assertFalse(thread.isAlive());
		ctl.destroy();
		// Destroying the new activity leaves no receiver for the action.
		assertEquals(0, shadowOf(app).getReceiversForIntent(recv).size());
	}
}
