/*
 * Runs the meter app's one screen, switching between a full-screen gauge and a list of scanned BLE
 * devices. onCreate starts a BLE scan. The scan callback fills the list and connects on its own to
 * a device with the expected name whose address matches the one saved in preferences; otherwise
 * the user taps one in the list. Once services are found, notifications are enabled and a
 * challenge is sent. The first notification that verifyPacket accepts sets PubParam.busy and
 * triggers start commands and a read, after which notifications go to PubParam; a 10 s watchdog
 * and broadcasts on an in-app action run alongside.
 */
package com.lb.meter.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavia.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Static and set to the newest activity in onCreate, so other classes can reach it; onDestroy
	 * does not clear it.
	 */
	public static MainActivity instance = null;
	/**
	 * Both handlers are created with the activity on the main thread, so their posted tasks run on
	 * the UI thread.
	 */
	private Handler connectHandler = new Handler();
	private Handler commandHandler = new Handler();
	private MeterView meterView = null;
	/**
	 * listMode and listInitialized belong to this activity and its own deviceLayout, so a
	 * recreated activity starts on the meter and wires its own list.
	 */
	private int listMode = 0;
	private View deviceLayout = null;
	private boolean listInitialized = false;
	private TextView titleView = null;
	private ListView deviceList = null;
	private SharedPreferences prefs = null;
	/**
	 * Address of the chosen device: loaded from preferences in onCreate, replaced by a list tap,
	 * and written back under key "dev" by connectCallback.
	 */
	private String savedAddress = "";

	/***
	 * Show the soft keyboard after a short delay.
	 */
	private void showKeyboard() {
		// The 200 ms delay lets the dialog appear before the keyboard is toggled. The task runs on
		// the Timer thread, not the UI thread, and ends that thread when done.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 200);

	}

	/***
	 * Controller Class of BLE Module
	 */
	private BleController bleController;

	/***
	 * On connection, enable notifications, remember the device address and send the acknowledgement.
	 */
	private BleController.ConnectCallback connectCallback = new BleController.ConnectCallback() {
		@Override
		public void onServicesDiscovered2(BluetoothGatt gatt) {
			// The challenge reply comes back as a notification, which dataCallback only receives
			// once notifications are enabled here.
			bleController.enableNotifications();
			connectHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("MyLog", "sendBackAck To Dev");
					if (prefs != null) {
						SharedPreferences.Editor edit = prefs.edit();
						// commit writes synchronously, so the address is stored before the
						// challenge goes out, and the next launch's scan can auto-connect to it.
						edit.putString("dev", savedAddress);
						edit.commit();
					}
					bleController.sendChallenge();
				}
			}, 500);
		}
	};

	/***
	 * Callback of data received from Bluetooth module
	 */
	private BleController.DataCallback dataCallback = new BleController.DataCallback() {
		@Override
		public void onCharacteristicChanged2(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			int size = characteristic.getValue().length;
			byte[] value = characteristic.getValue();
			// Builds a log line of two-digit lowercase hex bytes, each followed by a space: bytes
			// 0x0A and 0xFF give "0a ff ". Negative bytes print as their unsigned value, because
			// the formatter treats a Byte as 8 bits.
			String hex = "";
			for (int j = 0; j < size; j++) {
				hex += String.format("%02x ", value[j]);
			}
			Logger.info("MyLog", "Recv [" + hex + "]");
			// While busy, every notification is passed on raw to the PubParam receive buffer.
			// Otherwise the frame is treated as the device handshake and checked by verifyPacket,
			// where 0 means it passed.
			if (PubParam.busy) {
				PubParam.getInstance().appendReceived(value, size);
			} else {
				int check = bleController.verifyPacket(value);
				if (check == 0) {
					// If the device list is showing, refreshView switches back to the meter; it
					// changes views, so it is posted to the UI thread.
					if (listMode != 0)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshView();
							}
						});
					Logger.info("MyLog", "Dev OK");
					// busy is set before the start commands, so any reply they trigger goes to the
					// PubParam buffer instead of being checked again as a handshake.
					PubParam.busy = true;
					// Five start commands go out 100 ms apart, at 0, 100, 200, 300 and 400 ms,
					// and the read request follows at 500 ms. The handler was created on the UI
					// thread, so all of them run there in this order.
					bleController.sendStartCommand();
					commandHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							bleController.sendStartCommand();
						}
					}, 100);
					commandHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							bleController.sendStartCommand();
						}
					}, 200);
					commandHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							bleController.sendStartCommand();
						}
					}, 300);
					commandHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							bleController.sendStartCommand();
						}
					}, 400);
					commandHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							PubParam.getInstance().requestRead();
						}
					}, 500);
				} else {
					Logger.info("MyLog", "Dev Error [" + check + "]");
				}
			}
			if (value != null) {
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
		}

		@Override
		public void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}
	};

	/***
	 * Callback of the BLE scan; connects to the saved LingBo device when it is found
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results can arrive off the UI thread, and the adapter and its list must be
			// changed on it, so all the handling is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					deviceAdapter.addDevice(device);
					deviceAdapter.notifyDataSetChanged();
					// Unnamed devices are listed but never auto-connected. Only the expected name
					// together with the saved address connects without a tap; the default "dev"
					// matches no scanned address.
					if (device.getName() != null) {
						if (device.getName().compareTo("LingBo") == 0) {
							if (device.getAddress().compareTo(savedAddress) == 0) {
								//Connect device
								bleController.connect(device.getAddress());
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Handles the in-app action below. The byte extra cmd picks the case: -1 shows a message and
	 * ends the process after 2 s, and -2 asks for a password. Any other value does nothing.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("lb.meter.ged.recv")) {
				Bundle bundle = intent.getExtras();
				byte cmd = bundle.getByte("cmd");

				if (cmd == -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(PubParam.getInstance().getConnectMessage(3));
					builder.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MainActivity.this.finish();
							// finish closes only the activity; System.exit ends the whole process.
							System.exit(0);
						}
					}, 2000);
				} else if (cmd == -2) {// Show Dialog
					LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					final LinearLayout passwordInput = (LinearLayout) factory.inflate(R.layout.dialog_password, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(PubParam.getInstance().getConnectMessage(5));

					builder.setView(passwordInput);
					// Back cannot dismiss the dialog: only OK, with its password check, closes it.
					builder.setCancelable(false);
					builder.setPositiveButton(
							PubParam.getInstance().getDialogMessage(0),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									EditText edit = (EditText) passwordInput.findViewById(R.id.password_edit);
									// A wrong password shows a toast and ends the process after 1
									// s; a right one just lets the dialog close.
									if (!PubParam.getInstance().checkPassword(edit.getText().toString())) {
										Toast.makeText(getApplicationContext(),
												PubParam.getInstance().getConnectMessage(5),
												Toast.LENGTH_SHORT)
												.show();
										new Handler().postDelayed(
												new Runnable() {
													@Override
													public void run() {
														MainActivity.this.finish();
														System.exit(0);
													}
												}, 1000);
									}
								}
							});
					builder.show();
					// Raises the keyboard so the password field can be typed into once the dialog
					// shows.
					showKeyboard();

				}
			}
		}
	};

	/***
	 * Init Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before any setContentView, so it stays ahead of setting
		// meterView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		Configuration con = getResources().getConfiguration();
		// width always gets the screen's portrait width and height its portrait height, whatever
		// the current orientation. For example, 1080x1920 in portrait and 1920x1080 in landscape
		// both give width 1080 and height 1920.
		if (con.orientation == Configuration.ORIENTATION_PORTRAIT) {
			PubParam.getInstance().width = displayMetrics.widthPixels;
			PubParam.getInstance().height = displayMetrics.heightPixels;
		} else {
			PubParam.getInstance().width = displayMetrics.heightPixels;
			PubParam.getInstance().height = displayMetrics.widthPixels;
		}

		prefs = getSharedPreferences("GEDMeter", MODE_PRIVATE);
		// Falls back to "dev" when no address has been saved yet.
		savedAddress = prefs.getString("dev", "dev");

		meterView = new MeterView(this);
		setContentView(meterView);

		// The device list layout is inflated once here but not shown; refreshView swaps it in.
		deviceLayout = getLayoutInflater().inflate(R.layout.activity_device_list, null);
		//Device list

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "No devices support BLE", Toast.LENGTH_SHORT).show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// If Bluetooth is off or there is no adapter, the system enable request starts with
		// request code 1; enable() is also called directly when an adapter exists.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		}
		if (this.bluetoothAdapter != null)
			this.bluetoothAdapter.enable();
		this.bleController = new BleController(this);
		if (!bleController.initialize()) {
			Toast.makeText(this, "Unable to initialize BLE", Toast.LENGTH_SHORT).show();
			finish();
		}
		// Listeners are set before any connect can happen, and setSender gives PubParam the
		// controller it sends through.
		this.bleController.setServicesListener(connectCallback);
		this.bleController.setCharacteristicListener(dataCallback);
		this.deviceAdapter = new DeviceListAdapter(this);
		PubParam.getInstance().setSender(bleController);

		// scanHandler must exist before setScanning, which posts the scan stop on it. Stop, clear,
		// start begins a fresh 10 s scan with an empty list.
		scanHandler = new Handler();
		setScanning(false);
		deviceAdapter.clear();
		setScanning(true);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("lb.meter.ged.recv");
		// From API 33 the receiver is registered as not exported, so it receives only broadcasts
		// from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(commandReceiver, intentFilter);
		}
		// The watchdog first runs 10 s after start and then reposts itself.
		watchdogHandler.postDelayed(watchdog, 10 * 1000);
		Log.i("MyLog", "StartAct");

	}

	/***
	 * Close the BLE connection and release the receiver, the watchdog and the meter's task and thread
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the GATT connection and drops the receiver and the watchdog, so no callback
		// reaches this finished activity.
		this.bleController.closeGatt();
		unregisterReceiver(commandReceiver);
		watchdogHandler.removeCallbacks(watchdog);
		meterView.release();
	}

	/***
	 * Handle the back key of Application
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back on the device list returns to the meter; back on the meter asks before exiting.
			if (listMode != 0) { // Switch to Dashboard
				refreshView();
				return true;
			} else {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("press OK to exit the software")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The GATT connection is closed before the process ends.
										MainActivity.this.bleController.closeGatt();
										MainActivity.this.finish();
										System.exit(0);
									}
								})
						.setNegativeButton(
								"Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).show();
				// The dialog decides; the key is consumed so the default back does not finish.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Only landscape and portrait make meterView redraw; other values are ignored.
		switch (config.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
			case Configuration.ORIENTATION_PORTRAIT:
				meterView.refreshView();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		// Re-locks portrait when resuming while the list is shown, matching what refreshView set.
		if (listMode != 0) {
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		super.onResume();
	}

	/*
	 * Device operate
	 */
	private boolean scanning;
	private Handler scanHandler;
	private DeviceListAdapter deviceAdapter;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice selectedDevice;
	private Handler watchdogHandler = new Handler();
	/**
	 * Every 10 s: if PubParam has not flagged data as ready and savedAddress is empty, it clears
	 * busy, disconnects and rescans from an empty list. In every case it reposts itself, until
	 * onDestroy removes it.
	 */
	private Runnable watchdog = new Runnable() {
		@Override
		public void run() {
			if (!PubParam.dataReady) {
				if (savedAddress.compareTo("") == 0) {
					PubParam.busy = false;
					bleController.disconnect();
					setScanning(false);
					deviceAdapter.clear();
					deviceAdapter.notifyDataSetChanged();
					setScanning(true);
				}
			}
			watchdogHandler.postDelayed(this, 10 * 1000);
		}
	};

	/**
	 * Starting a scan also posts a stop 10 s later. Each start drops the stop still pending from
	 * an earlier start and posts its own.
	 */
	private void setScanning(boolean scanning) {
		if (this.bluetoothAdapter == null)
			return; // no adapter: onCreate has finished the activity
		if (scanning) {
			this.scanHandler.removeCallbacksAndMessages(null);
			this.scanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Clearing scanning lets a list tap know no scan is running any more.
					MainActivity.this.scanning = false;
					MainActivity.this.bluetoothAdapter.stopLeScan(MainActivity.this.leScanCallback);
				}
			}, 10000);
			this.scanning = true;
			this.bluetoothAdapter.startLeScan(this.leScanCallback);
			Log.i("MyLog", "Start scan Le Bluetooth");
		} else {
			this.scanning = false;
			this.bluetoothAdapter.stopLeScan(this.leScanCallback);
		}
	}

	/*
	 * Display switch
	 */
	public void refreshView() {
		// listMode 0 means the meter is showing. Each call flips to the other screen, so two calls
		// return to where it started.
		if (listMode == 0) {
			setContentView(deviceLayout);
			// The list views and listeners of this activity's deviceLayout are wired only once.
			if (!listInitialized) {
				titleView = (TextView) findViewById(R.id.title_text);
				titleView.setText("DEVICE");
				deviceList = (ListView) findViewById(R.id.device_list);
				deviceList.setAdapter(deviceAdapter);
				deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// A tap on a row with no device or no name is ignored.
						selectedDevice = deviceAdapter.getDevice(position);
						if (selectedDevice == null)
							return;
						if (selectedDevice.getName() == null)
							return;
						// Only a device with the expected name connects; any other just shows its
						// name in a toast.
						if (selectedDevice.getName().compareTo("LingBo") == 0) {
							// The scan is stopped before connecting, so its callback stops adding
							// rows during the connect.
							if (true == scanning) {
								setScanning(false);
							}
							Toast.makeText(getApplicationContext(),
									"Connect " + selectedDevice.getName(),
									Toast.LENGTH_SHORT).show();
							// busy is cleared so the new device's first notification is checked as
							// a handshake by verifyPacket.
							PubParam.busy = false;
							// savedAddress is set now, and connectCallback stores it in
							// preferences once services are discovered.
							savedAddress = selectedDevice.getAddress();
							bleController.connect(selectedDevice.getAddress());
						} else {
							Toast.makeText(getApplicationContext(), selectedDevice.getName(), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				});
				ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Search drops the current connection and handshake state, then runs the
						// same stop, clear and start sequence as onCreate.
						PubParam.busy = false;
						bleController.disconnect();
						setScanning(false);
						deviceAdapter.clear();
						deviceAdapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "Search Device", Toast.LENGTH_SHORT).show();
						setScanning(true);
					}
				});
				listInitialized = true;
			}
			// The list is shown in portrait only; onResume keeps this lock.
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			listMode = 1;
		} else {
			setContentView(meterView);
			// Back on the meter the orientation is unlocked, so the gauge follows the device
			// again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			listMode = 0;
		}

	}

}
