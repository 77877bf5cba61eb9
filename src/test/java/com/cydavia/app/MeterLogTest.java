/*
 * Checks the trip log end to end: that records are written while the meter polls, that the log
 * list and log view show them, and that a day exports to an xls workbook. setUp resets the phone,
 * the static link flags, MainActivity's static instance and the database before each test, and
 * threeRides seeds three rides through PubParam.SaveLog. Time moves only through idle, which
 * advances the paused main looper so the meter's timed polls run. Taps are aimed at where onDraw
 * placed a button. The tests then follow each started intent into LogListActivity and LogActivity,
 * read rows with text, and open the exported file with jxl.
 */
package com.cydavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The trip log, the log list and log view, the Excel export. */
@RunWith(RobolectricTestRunner.class)
public class MeterLogTest {
	/**
	 * The tests save this address under the "mac" key and also give it to the meter device, so
	 * MainActivity connects to that device.
	 */
	static final String MAC = "00:11:22:33:44:55";
	/**
	 * The same permission name goes to denyPermissions and to the hand-delivered permission
	 * result, so the two match.
	 */
	static final String STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		// These flags are static and could keep values from an earlier test, so each test starts
		// with no connection, no communication and no valid device.
		PubParam.bConnect = false;
		PubParam.bComm = false;
		PubParam.bValidDev = false;
		// Cleared so the static reference cannot point at an activity built by an earlier test.
		MainActivity.instance = null;
		LogRulesTest.newDatabase();
	}

	/**
	 * idleFor moves the main looper's clock forward by ms and runs every task due by then, so
	 * timed polls happen without real waiting.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Reads a row's TextView by id; it throws ClassCastException if the id names some other kind
	 * of view.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Two rides on 2024-05-02 (the later first in the log view), one on 2024-05-01. */
	static void threeRides() {
		PubParam p = PubParam.getInstance();
		p.SaveLog("2024-05-01", LogRulesTest.record("2024-05-01 08:00:00"));
		p.SaveLog("2024-05-02", LogRulesTest.record("2024-05-02 09:00:00"));
		// This ride differs from the other two only in the field replaced here, which the log view
		// and the export then show as distance 3.500 instead of 0.200.
		p.SaveLog("2024-05-02", LogRulesTest.record("2024-05-02 18:00:00").replace(",60000,2000,", ",60000,35000,"));
	}

	@Test
	public void tripLogSavesARecordEveryLogInterval() {
		// Every poll returns these same readings, so each maximum checked below equals one of
		// them. The asserts show that the fourth value lands in MaxCtrlTemp and the fifth in
		// MaxTemp.
		new MeterDevice("LBMC-1", MAC).readings(523, 125, 1500, 35, 40, 4);
		ShareUtils.putString(app, "mac", MAC);
		// Reports MainActivity as the top task, so the meter's foreground check lets it poll.
		Phone.onTop(app, MainActivity.class);
		Robolectric.buildActivity(MainActivity.class).setup();
		// the meter polls every 250 ms from 2.5 s on; the log interval is 5 s (20 polls)
		idle(2500 + 20 * 250);
		// bComm set true by the link itself shows that the connection came up before the first
		// record was due.
		assertTrue(PubParam.bComm);
		DBHelper db = DBHelper.getInstance(app);
		List<String> days = db.getDates();
		assertEquals(1, days.size());
		List<LogData> logs = db.getLogList(days.get(0));
		assertEquals(1, logs.size());
		LogData r = logs.get(0);
		// 20 polls of 250 ms each give the first record its 5000 ms duration.
		assertEquals(5000, r.Duration);
		assertEquals(523, r.MaxVol);
		assertEquals(125, r.MaxCurr);
		assertEquals(1500, r.MaxMSpeed);
		assertEquals(40, r.MaxTemp);
		assertEquals(35, r.MaxCtrlTemp);
		// Another 5000 ms is one more log interval, so a second record is written under the same
		// date.
		idle(5000);
		assertEquals(2, db.getLogList(days.get(0)).size());
	}

	@Test
	public void logListOpensADayWithItsRecordsAndSwitchesLanguage() {
		threeRides();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the meter's log button, where onDraw puts it
		View meter = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// Drawing into an off-screen bitmap runs onDraw, which sets the iLeft, iTop, iWidth and
		// iHeight fields that aim the tap below.
		meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)));
		PubParam p = PubParam.getInstance();
		// Aims at 6% across and 4% down the drawn area, plus 2 px to land inside the button; with
		// iLeft 0 and iWidth 1000, x is 0 + 60 + 2 = 62.
		tap(meter, p.iLeft + p.iWidth * 60 / 1000 + 2, p.iTop + p.iHeight * 40 / 1000 + 2);
		// getNextStartedActivity removes the intent it returns, so each started intent is read
		// exactly once.
		Intent toList = shadowOf(main).getNextStartedActivity();
		assertEquals(LogListActivity.class.getName(), toList.getComponent().getClassName());

		LogListActivity list = Robolectric.buildActivity(LogListActivity.class, toList).setup().get();
		// Lets the list's posted loading run before its rows are counted.
		idle(100);
		ListView days = list.findViewById(R.id.listView);
		// One row per date, newest first, so three rides on two days give two rows.
		assertEquals(2, days.getCount());
		assertEquals("2024-05-02", text(days.getChildAt(0), R.id.tvTitle));
		assertEquals("2024-05-01", text(days.getChildAt(1), R.id.tvTitle));
		days.getChildAt(0).findViewById(R.id.layoutContent).performClick();
		Intent toLog = shadowOf(main).getNextStartedActivity();
		assertEquals("2024-05-02", toLog.getStringExtra("date"));

		LogActivity log = Robolectric.buildActivity(LogActivity.class, toLog).setup().get();
		idle(100);
		ListView rides = log.findViewById(R.id.myListView);
		ListView details = log.findViewById(R.id.subListView);
		assertEquals(2, rides.getCount());
		// The later ride of the day is listed first and starts selected, so the details show its
		// 3.500 km.
		assertEquals("2024-05-02 18:00:00", text(rides.getChildAt(0), R.id.textview));
		assertEquals("日志", ((TextView) log.findViewById(R.id.log_title)).getText().toString());
		assertEquals("里程(km)", text(details.getChildAt(2), R.id.textview1));
		assertEquals("3.500", text(details.getChildAt(2), R.id.textview2));
		// Selecting the second ride refills the details with the 09:00 ride's 0.200.
		shadowOf(rides).performItemClick(1);
		idle(100);
		assertEquals("0.200", text(details.getChildAt(2), R.id.textview2));
		// Tapping a detail row toasts its value; the adapter's item at that position is the value
		// string itself.
		shadowOf(details).performItemClick(2);
		assertEquals("0.200", ShadowToast.getTextOfLatestToast());
		assertEquals("0.200", details.getItemAtPosition(2));

		// The log view's language button relabels in place to English. The list's own button then
		// gives the Chinese list title, so the two screens switch the same setting.
		log.findViewById(R.id.top_lang_log).performClick();
		idle(100);
		assertEquals("LOG", ((TextView) log.findViewById(R.id.log_title)).getText().toString());
		assertEquals("Distance(km)", text(details.getChildAt(2), R.id.textview1));
		list.findViewById(R.id.top_lang_log).performClick();
		assertEquals("日志列表", ((TextView) list.findViewById(R.id.log_title)).getText().toString());
	}

	/** The meter polls (and so logs the trip) on the device list too; once destroyed, its poll and refresh thread stop. */
	@Test
	public void meterPollsUntilItsActivityIsDestroyed() throws Exception {
		Phone.onTop(app, MainActivity.class);
		// Forcing bComm makes the meter poll without any connected device.
		PubParam.bComm = true;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View meter = ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
		idle(2500);
		LogData log = PubParam.getInstance().logCur;
		// The first poll at 2500 ms adds 250 ms to the duration.
		assertEquals(250, log.Duration); // the first poll
		main.get().SetView(); // the device list
		idle(1000);
		// On the device list the meter keeps polling: four more polls in 1000 ms raise the
		// duration from 250 to 1250.
		assertEquals(1250, log.Duration);
		// The refresh thread is read by reflection so the test can wait for it to end.
		Thread refresh = ReflectionHelpers.getField(meter, "refreshThread");
		main.pause().stop().destroy();
		// The join is limited to 1 s; isAlive false means the thread ended rather than the wait
		// running out.
		refresh.join(1000);
		assertFalse(refresh.isAlive());
		idle(1000);
		// The duration is unchanged after another second, so polling stopped with the activity.
		assertEquals(1250, log.Duration);
	}

	/** A drag on a log list with no rows pulls it and lets it slide back. */
	@Test
	public void dragOnAnEmptyLogList() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LogListView list = new LogListView(screen);
		// An empty adapter gives no rows, so the drag acts on the list as a whole.
		list.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1));
		screen.setContentView(list);
		idle(100);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// Moving from y 50 to y 150 drags 100 px and pulls the list by half that, giving a scrollY
		// of -50.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		assertEquals(-50, list.getScrollY());
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
		// After the release, one second of looper time lets the list slide back to scrollY 0.
		idle(1000);
		assertEquals(0, list.getScrollY());
	}

	/**
	 * Sends DOWN and then UP at one point 50 ms apart, well short of a long press, so the view
	 * sees a single tap.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void detailsExportsTheDayToExcelOnceStorageIsGranted() throws Exception {
		threeRides();
		// The export folder under external storage must not exist yet, which shows that the export
		// creates it.
		File dir = new File(Environment.getExternalStorageDirectory(), "Ezoutboard");
		assertFalse(dir.exists());
		LogListActivity list = Robolectric.buildActivity(LogListActivity.class).setup().get();
		idle(100);
		View details = ((ListView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.tvDetails);
		// Storage was granted in setUp, so the click writes the file at once and toasts its path.
		details.performClick();
		File xls = new File(dir, "2024-05-02.xls");
		assertEquals("Saved to " + xls.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		// One header row plus one row for each of the day's two rides gives 3 rows, with 20
		// columns; jxl's getCell takes the column first and then the row.
		assertEquals(3, sheet.getRows());
		assertEquals(20, sheet.getColumns());
		assertEquals("Start Time", sheet.getCell(0, 0).getContents());
		assertEquals("Speed Mode", sheet.getCell(19, 0).getContents());
		// Rides are written in the log view's order, so the 18:00 ride with 3.500 comes before the
		// 09:00 ride with 0.200.
		assertEquals("2024-05-02 18:00:00", sheet.getCell(0, 1).getContents());
		assertEquals("3.500", sheet.getCell(2, 1).getContents());
		assertEquals("0.200", sheet.getCell(2, 2).getContents());
		assertEquals("S", sheet.getCell(19, 2).getContents());
		book.close();

		// access refused: the system answers the request with a denial
		xls.delete();
		// With storage denied, the click asks for permission through a fragment instead of
		// writing.
		shadowOf(app).denyPermissions(STORAGE);
		details.performClick();
		idle(100);
		// The request fragment is the first one attached. It gets the denial with request code 1
		// by hand, as the system would deliver it.
		Fragment request = list.getFragmentManager().getFragments().get(0);
		request.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Insufficient permission, please re authorize", ShadowToast.getTextOfLatestToast());
		// The file was deleted before the click, so its absence shows that nothing was written
		// after the denial.
		assertFalse(xls.exists());
	}
}
