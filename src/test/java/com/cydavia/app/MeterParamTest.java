/*
 * Drives the parameter screen from the meter through one long test. It covers the link dropping
 * and returning, opening ParamActivity from the meter's button, group switching through back and
 * the options menu, and range-checked edits and choices. It also checks saving and re-reading
 * values from the device. setUp takes a fresh device from MeterLinkTest.reset and selects
 * parameter group 0. The helpers work on the latest AlertDialog: edit and choose open a row's
 * dialog and fill it, and ok presses the positive button, then idles 500 ms so the posted writes
 * and reads finish.
 */
package com.cydavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The meter program's parameter screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeterParamTest {
	static final String MAC = "00:11:22:33:44:55";
	private Application app;
	private MeterDevice dev;
	private MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dev = MeterLinkTest.reset(app);
		// The parameter group lives in the PubParam singleton; resetting it to 0 means no earlier
		// test leaves another group selected.
		PubParam.getInstance().setGroup(0);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Draws the meter (which places its buttons), taps the parameter button and returns what it started. */
	private Intent tapParamButton() {
		View meter = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)));
		// Entry 1 of the meter's button array is the parameter button; its position exists only
		// after the draw above.
		Object button = ((Object[]) ReflectionHelpers.getField(meter, "button"))[1];
		// Adding 5 px puts the touch just inside the button's top-left corner.
		int x = (int) ReflectionHelpers.getField(button, "mPosX") + 5, y = (int) ReflectionHelpers.getField(button, "mPosY") + 5;
		long t = SystemClock.uptimeMillis();
		meter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		meter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		return shadowOf(main).getNextStartedActivity();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
	}

	private static String value(ListView list, int row) {
		// Adapter items are maps, and the shown value is stored under "value".
		return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("value");
	}

	private static void edit(ListView list, int row, String text) {
		// The item click opens that row's edit dialog, whose text field is R.id.paramEdit.
		shadowOf(list).performItemClick(row);
		((EditText) dialog().findViewById(R.id.paramEdit)).setText(text);
		ok();
	}

	private static void choose(ListView list, int row, int choice) {
		shadowOf(list).performItemClick(row);
		// Picks the choice-th entry of the choice dialog's list before OK confirms it.
		shadowOf(dialog().getListView()).performItemClick(choice);
		ok();
	}

	@Test
	public void parameterScreenGroupsEditsChoicesUploadAndSaveSettings() {
		ShareUtils.putString(app, "mac", MAC);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 500 ms lets the connect and first read finish.
		idle(500);
		// Drop the device's link; 300 ms later the meter has no checked device, so the parameter
		// button starts nothing and returns null.
		dev.drop();
		idle(300);
		assertNull(tapParamButton()); // no checked device
		idle(1300); // reconnected and read again

		Intent intent = tapParamButton();
		assertEquals(ParamActivity.class.getName(), intent.getComponent().getClassName());
		// ParamActivity must be the top task while it runs, since the foreground check reads the
		// task list.
		Phone.onTop(app, ParamActivity.class);
		ParamActivity pa = Robolectric.buildActivity(ParamActivity.class, intent).setup().get();
		ListView list = pa.findViewById(R.id.listViewParam);
		TextView title = pa.findViewById(R.id.titleView);
		pa.findViewById(R.id.textViewParamExport).performClick();
		assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The export confirmation is cancelled, so nothing is read from the device yet.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Back inside the screen switches to the "Motor Parameters" group, whose row 1 is "Pole
		// Pairs".
		pa.findViewById(R.id.imageButtonParamBack).performClick();
		assertEquals("Motor Parameters", title.getText().toString());
		assertEquals("Pole Pairs", ((Map<?, ?>) list.getAdapter().getItem(1)).get("title"));
		RoboMenu menu = new RoboMenu(pa);
		pa.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		assertEquals("3-Gears Func Setting", menu.getItem(4).getTitle().toString());

		shadowOf(pa).clickMenuItem(4);
		assertEquals("3-Gears Func Setting", title.getText().toString());
		assertEquals("70", value(list, 0));
		// 150 is refused: the row keeps 70, and the latest dialog carries the ratio field's title.
		edit(list, 0, "150");
		assertEquals(" Sports Gear Current Limit Ratio(%) :", shadowOf(dialog()).getTitle().toString());
		assertEquals("70", value(list, 0));
		edit(list, 0, "80");
		assertEquals("80", value(list, 0));

		// Save asks for confirmation first; ok sends the settings.
		pa.findViewById(R.id.textViewParamSave).performClick();
		assertEquals(" Save Settings", shadowOf(dialog()).getTitle().toString());
		ok();
		// After saving, the device holds 9 at param byte 40 and the edited 80 at setting byte 25.
		// The last frame it received carries command byte 0x21.
		assertEquals(9, dev.param()[40]);
		assertEquals(80, dev.setting()[25]);
		assertEquals(0x21, dev.frames.get(dev.frames.size() - 1)[1]);

		// 60 is changed only in the list; Export re-reads the device, which still holds 80.
		edit(list, 0, "60");
		pa.findViewById(R.id.textViewParamExport).performClick();
		ok();
		assertEquals("80", value(list, 0)); // read back from the device

		shadowOf(pa).clickMenuItem(1);
		// Group 1, row 0, third choice shows as "72".
		choose(list, 0, 2);
		assertEquals("72", value(list, 0));
		shadowOf(pa).clickMenuItem(5);
		// Group 5, row 1, second choice sets PubParam's speed unit to mile/h.
		choose(list, 1, 1);
		assertEquals("mile/h", PubParam.getInstance().iSpeedUnits);
	}
}
