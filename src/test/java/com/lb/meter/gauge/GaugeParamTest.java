package com.lb.meter.gauge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Map;

/** The gauge's log view and parameter screen, then ParamStore's flags, words and ranges. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "gauge/AndroidManifest.xml")
public class GaugeParamTest {
	/**
	 * Saved as the "dev" address so MainActivity connects by itself; the GaugeDevice in open()
	 * uses the same address.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	PubParam pub;
	GaugeDevice dev;
	MainActivity main;

	@Before
	public void setUp() {
		pub = (PubParam) RuntimeEnvironment.getApplication();
		GaugeLinkTest.reset(pub);
		pub.setSender(null);
	}

	/** A block in range: EBS and throttle on, assist 30, 48 V (62/42), 20 A, 500 rpm, EBS 40 A, 35 A phase. */
	static byte[] block() {
		// Bytes 0 to 5 are single-byte settings in the javadoc's order; word i sits little-endian
		// at bytes 6+2i and 7+2i, so word 8 (phase current 50, shown as 50 × 7 / 10 = 35) fills
		// bytes 22 and 23.
		byte[] b = new byte[32];
		System.arraycopy(new byte[] { 5, 30, 48, 62, 42, 20 }, 0, b, 0, 6);
		word(b, 0, 500);
		word(b, 1, 40);
		word(b, 2, 50);
		word(b, 8, 50);
		word(b, 9, 200);
		word(b, 11, 300);
		return b;
	}

	static void word(byte[] b, int i, int v) {
		// Low byte first: 500 = 0x01F4 puts F4 at 6+2i and 01 at 7+2i; bits above 16 are dropped.
		b[6 + i * 2] = (byte) v;
		b[7 + i * 2] = (byte) (v >> 8);
	}

	static void idle(long ms) {
		// Runs the main-looper tasks due within ms of fake time, which is how device answers and
		// delayed screen updates are delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() {
		// After confirming, 1.5 s of fake time lets the work the click posted run before the next
		// assertion.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1500);
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static String value(ListView list, int row) {
		// Each adapter row is a Map whose "value" entry is the text the list shows.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("value");
	}

	static void edit(ListView list, int row, String text) {
		// A refused value leaves a message dialog as the latest one, which message() then reads.
		shadowOf(list).performItemClick(row);
		((EditText) dialog().findViewById(R.id.paramEdit)).setText(text);
		ok();
	}

	static void choose(ListView list, int row, int choice) {
		shadowOf(list).performItemClick(row);
		// choice is the option index in the dialog's list, for instance 1 on row 1 turns that flag
		// on.
		shadowOf(dialog().getListView()).performItemClick(choice);
		ok();
	}

	static void action(ParamActivity pa, int id) {
		pa.findViewById(id).performClick();
		ok();
	}

	/** Draws the meter as the screen would, touches a button where it was drawn and starts what it asks for. */
	<T extends Activity> T tap(int button, Class<T> screen) {
		MeterView m = ReflectionHelpers.getField(main, "meterView");
		// Drawing lays out the button sprites, so the meter is drawn once on a 480×800 bitmap
		// before posX and posY are read.
		m.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		Sprite s = ((Sprite[]) ReflectionHelpers.getField(m, "buttons"))[button];
		int x = (int) ReflectionHelpers.getField(s, "posX") + 5, y = (int) ReflectionHelpers.getField(s, "posY") + 5;
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP 5 px inside the sprite's top-left corner is enough for the meter to
		// act; no ACTION_DOWN is sent.
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// The meter only asks for a screen; the test checks which one and builds it itself from
		// that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Phone.onTop(pub, screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the program, which connects by itself to the saved device and reads it, then opens the parameter screen. */
	ParamActivity open() {
		dev = new GaugeDevice("LingBo", ADDR).params(block()).status(1, 500, 0, 0, 0);
		pub.getSharedPreferences("GEDMeter", 0).edit().putString("dev", ADDR).commit();
		Phone.onTop(pub, MainActivity.class);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		dev.advertise();
		// Three seconds of fake time let the connection and the parameter read finish before
		// readOk is checked.
		idle(3000);
		assertTrue(PubParam.readOk);
		ParamActivity pa = tap(1, ParamActivity.class);
		idle(1500);
		return pa;
	}

	@Test
	public void parametersReadEditCheckDownloadAndDefault() {
		ParamActivity pa = open();
		ListView list = pa.findViewById(R.id.listViewParam);
		assertEquals("FOC 控制器设置", ((TextView) pa.findViewById(R.id.titleView)).getText().toString());
		// The FOC group has 16 rows; row 4 shows byte 1 (assist 30) and row 9 word 8 as 35.
		assertEquals(16, list.getAdapter().getCount());
		assertEquals("30", value(list, 4));
		assertEquals("35", value(list, 9));

		edit(list, 4, "200");
		assertTrue(message(), message().contains("[10 ≤ x ≤ 100]"));
		assertEquals("30", value(list, 4));
		edit(list, 4, "50");
		assertEquals("50", value(list, 4));
		// Row 1 is flag bit 1, so turning it on takes the flags byte from 5 to 7.
		choose(list, 1, 1);
		assertEquals("1: 开启", value(list, 1));
		// Option 1 on the battery row is a preset setting voltage and both limits at once: 36 with
		// 52 and 31.
		choose(list, 5, 1);
		assertEquals("36", value(list, 5));
		assertEquals("52", value(list, 6));

		action(pa, R.id.textViewParamSave);
		assertEquals(" 修改参数成功", ShadowToast.getTextOfLatestToast());
		byte[] stored = dev.params();
		assertEquals(7, stored[0]);
		assertEquals(50, stored[1]);
		assertArrayEquals(new byte[] { 36, 52, 31 }, new byte[] { stored[2], stored[3], stored[4] });

		// After reset the device holds exactly block() again and the list is back to 30 and 48.
		action(pa, R.id.textViewParamReset);
		assertArrayEquals(block(), dev.params());
		assertEquals("30", value(list, 4));
		assertEquals("48", value(list, 5));
	}

	@Test
	public void groupsExportImportSpeedFactorAndLanguage() {
		ParamActivity pa = open();
		ListView list = pa.findViewById(R.id.listViewParam);
		RoboMenu menu = new RoboMenu(pa);
		pa.onCreateOptionsMenu(menu);
		assertEquals("软件设置", menu.getItem(1).getTitle().toString());
		// Clicking imageButtonParamBack turns the title English, so the later texts are compared
		// in English.
		pa.findViewById(R.id.imageButtonParamBack).performClick();
		TextView title = pa.findViewById(R.id.titleView);
		assertEquals("FOC Controller setting", title.getText().toString());

		pub.dataPath = new File(pub.getFilesDir(), "GoldenMotor.dat").getPath();
		action(pa, R.id.textViewParamSave1);
		assertEquals(" Export parameters success " + pub.dataPath, ShadowToast.getTextOfLatestToast());
		// The export is a 1024-byte image, the size load() builds with the block at offset 768.
		assertEquals(1024, new File(pub.dataPath).length());
		edit(list, 4, "60");
		assertEquals("60", value(list, 4));
		// Import reads the file exported before the edit to 60, so row 4 returns to 30.
		action(pa, R.id.textViewParamImport);
		assertEquals(" Import parameters success " + pub.dataPath, ShadowToast.getTextOfLatestToast());
		assertEquals("30", value(list, 4));

		shadowOf(pa).clickMenuItem(1);
		assertEquals("APP setting", title.getText().toString());
		assertEquals("26", value(list, 0));
		edit(list, 0, "0");
		assertTrue(message(), message().contains("[1 ≤ x ≤ 100]"));
		// Bringing the meter to the front and idling lets it recompute pub.speed from app row 0:
		// 26 × 287.267 / 500 ≈ 14.94.
		Phone.onTop(main, MainActivity.class);
		idle(1000);
		float speed = pub.speed;
		assertEquals(26 * 287.267f / 500, speed, 0.01);
		// Row 1 divides the speed: 2 shows as 2.0 and halves it to about 7.47.
		edit(list, 1, "2");
		assertEquals("2.0", value(list, 1));
		idle(1000);
		assertEquals(speed / 2, pub.speed, 0.01);
	}

	@Test
	public void logViewShowsDailyThenHistoryWithDetails() throws Exception {
		File log = new File(pub.getFilesDir(), "GoldenMotor.log");
		try (FileWriter w = new FileWriter(log)) {
			// Field 3 is the distance in decimetres and field 4 the average speed in tenths of
			// km/h.
			w.write("2024-05-02 08:00:00,3600000,123456,300,500,200,520,480,150,0.500000,4.050000,40,35\n");
			w.write("2024-05-01 07:30:00,600000,20000,250,400,120,510,470,90,0.100000,5.000000,30,28\n");
		}
		pub.logPath = log.getPath();
		pub.loadLog();
		Phone.onTop(pub, MainActivity.class);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LogActivity la = tap(0, LogActivity.class);
		ListView days = la.findViewById(R.id.myListView);
		ListView details = la.findViewById(R.id.subListView);
		assertArrayEquals(new String[] { "2024-05-02 08:00:00", "2024-05-01 07:30:00" },
				((TextListAdapter) days.getAdapter()).items);
		// Detail row 2 shows the distance in km: 123456 dm / 10000 = 12.346.
		assertEquals("12.346", shown(details, 2));
		shadowOf(details).performItemClick(2);
		assertEquals("Dsitance(km)", ShadowToast.getTextOfLatestToast());

		shadowOf(days).performItemClick(1);
		assertEquals("2.000", shown(details, 2));
		// Tapping detail row 3 toasts its value, 250 tenths as 25.0, while row 2 toasted its
		// label.
		shadowOf(details).performItemClick(3);
		assertEquals("25.0", ShadowToast.getTextOfLatestToast());

		TextView title = la.findViewById(R.id.log_title);
		assertEquals("日志", title.getText().toString());
		la.findViewById(R.id.top_lang_log).performClick();
		assertEquals("LOG", title.getText().toString());
		assertEquals("Start Time", label(details, 0));
	}

	@Test
	public void leavingTheParameterScreenUnregistersItsReceiver() {
		Intent recv = new Intent("lb.meter.ged.recv");
		ActivityController<ParamActivity> screen = Robolectric.buildActivity(ParamActivity.class).setup();
		// setup() registers exactly one receiver for this action; destroy() must remove it.
		assertEquals(1, shadowOf(pub).getReceiversForIntent(recv).size());
		screen.destroy();
		assertEquals(0, shadowOf(pub).getReceiversForIntent(recv).size());
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String shown(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.textview2)).getText().toString();
	}

	static String label(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.textview1)).getText().toString();
	}

	/** Loads a block as an imported file would. */
	void load(byte[] block) {
		// parseParams takes a whole 1024-byte image and reads the 32-byte block from offset 768.
		byte[] image = new byte[1024];
		System.arraycopy(block, 0, image, 768, 32);
		pub.parseParams(image);
	}

	String shownValue(int row) {
		// getCurrentValues is one ahead of the list rows, so row r is element r + 1.
		return pub.getCurrentValues()[row + 1];
	}

	@Test
	public void flagsSetAndClearOnlyTheirBitAndPresetsSetAllThree() {
		load(block());
		// Flags 5 (0b101) with bit 1 set and bit 0 cleared become 6 (0b110); rows 0 to 3 show bits
		// 0 to 3.
		pub.setFlag(1, true);
		pub.setFlag(0, false);
		assertEquals("0: 关闭", shownValue(0));
		assertEquals("1: 开启", shownValue(1));
		assertEquals("1: 开启", shownValue(2));
		assertEquals("0: 关闭", shownValue(3));
		// Preset 2 is 24 V with limits 36 and 20; writeParams puts the values into the image that
		// buildParamBytes returns.
		pub.setBatteryPreset(2);
		pub.writeParams();
		byte[] image = pub.buildParamBytes();
		assertArrayEquals(new byte[] { 6, 30, 24, 36, 20 }, java.util.Arrays.copyOfRange(image, 768, 773));
	}

	@Test
	public void wordsAreLittleEndianPhaseCurrentTenSeventhsAndPasswordItsOwnRow() {
		load(block());
		assertEquals("500", shownValue(10));
		assertEquals("35", shownValue(9));
		// 70 A is stored as 70 × 10 / 7 = 100 at byte 22, 650 = 0x028A as 8A 02 at bytes 6–7 and
		// password 1234 = 0x04D2 as D2 04 at bytes 26–27.
		pub.setParamValue(9, "70");
		pub.setParamValue(10, "650");
		pub.setParamValue(15, "1234");
		pub.setParamValue(12, "60");
		assertEquals("70", shownValue(9));
		assertEquals("1234", shownValue(15));
		assertEquals("60", shownValue(12));
		pub.writeParams();
		byte[] image = pub.buildParamBytes();
		assertEquals(100, image[768 + 22]);
		assertArrayEquals(new byte[] { (byte) 0x8A, 2 }, java.util.Arrays.copyOfRange(image, 768 + 6, 768 + 8));
		assertArrayEquals(new byte[] { (byte) 0xD2, 4 }, java.util.Arrays.copyOfRange(image, 768 + 26, 768 + 28));
	}

	@Test
	public void rangesRefuseOutsideValuesAndShowTheRange() {
		load(block());
		// validateInput returns true when it refuses a value (101 against [10 ≤ x ≤ 100]) and
		// false when it takes it.
		assertFalse(pub.validateInput(0, "7"));
		assertFalse(pub.validateInput(4, "10"));
		assertTrue(pub.validateInput(4, "101"));
		assertTrue(pub.validateInput(5, "40"));
		assertTrue(pub.getValueText().contains("{48, 36, 24}"));
		assertFalse(pub.validateInput(6, "61"));
		// The limits follow the preset: after 24 V, row 6 takes 36 and row 7 refuses 25, showing
		// [19 ≤ x ≤ 24].
		pub.setBatteryPreset(2);
		assertFalse(pub.validateInput(6, "36"));
		assertTrue(pub.validateInput(7, "25"));
		assertTrue(pub.getValueText().contains("[19 ≤ x ≤ 24]"));
		pub.setParamValue(5, "50");
		assertTrue(pub.validateParam(0, 6));
		assertTrue(pub.validateInput(15, "10000"));

		// Data source 1 is the app settings group; there 500 on row 0, outside 1 to 100, leaves
		// 26.
		pub.setDataSource(1);
		assertTrue(pub.validateInput(1, "0.1"));
		assertFalse(pub.validateInput(1, "0.2"));
		pub.setParamValue(0, "500");
		assertEquals("26", pub.getCurrentValues()[1]);
	}
}
