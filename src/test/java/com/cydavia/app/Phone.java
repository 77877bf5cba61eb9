/*
 * Test helpers that prepare the phone side through Robolectric shadows. setUp grants location,
 * Bluetooth and storage permissions, reports BLE support, and enables the Bluetooth adapter and
 * the GPS provider. onTop makes ActivityManager report a single task with the given activity on
 * top, and screenshot renders a window to a PNG file. setUp and onTop only change shadow state, so
 * they must run before the code under test reads that state.
 */
package com.cydavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/** The phone's part under Robolectric: Bluetooth on with BLE, permissions granted, GPS on. */
public final class Phone {
	private Phone() {
	}

	public static void setUp(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.MANAGE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without this feature flag the package manager reports no BLE.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Reports the activity on top of the task, as the MeterViews' foreground check reads it. */
	public static void onTop(Context context, Class<? extends Activity> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context.getPackageName(), activity.getName());
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A one-element list means the running-task query reports only this task, so its top
		// activity is the one given.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Writes what the activity's window shows as a PNG (needs @GraphicsMode(NATIVE)). */
	public static void screenshot(Activity activity, File out) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates the target folder if needed; the result is ignored because the folder may
		// already exist.
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
