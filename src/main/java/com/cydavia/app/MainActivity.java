/*
 * Shows a full-screen meter view and a BLE device list, connects to a device, and routes the
 * device's bytes into the shared PubParam state. onCreate sizes the screen and shows the meter,
 * then isBle asks for location and bluetooth permissions. The first grant runs initBle, which
 * builds the BluetoothLeClass object, registers its listeners and calls autoBle to reconnect to
 * the saved MAC. SetView switches between meter and list using iView, and tapping a list entry
 * connects through BleManager and FastBle. Connect, notify and disconnect callbacks set and clear
 * the static PubParam flags, and each disconnect schedules another autoBle attempt after 1500 ms.
 */
package com.cydavia.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.cydavia.app.ble.BleOrderBiz;
import com.cydavia.app.ble.FastBle;
import com.cydavia.app.ble.OnBleAnalyzeDataBizCallBack;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, so it refers to the most recently created activity.
     */
    public static MainActivity instance;
    private static final int REQUEST_ENABLE_BT = 1;
    private MeterView myMeter;
    private View devView;
    private static final long SCAN_PERIOD = 10000;
    private BluetoothLeClass mBle;
    private BluetoothAdapter mBluetoothAdapter;
    private final String btName = "LBMC";

    /**
     * Used only to post the delayed ack that follows service discovery.
     */
    private Handler mAckPostHandler = new Handler();     //单次判断绑定
    /**
     * Holds the timed startTran, readData and shakeHand steps that run after a valid ack.
     */
    private Handler mAckTranHandler = new Handler();
    /**
     * Runs the delayed scan restart in SetView and the 1500 ms autoBle retries.
     */
    private Handler mHandler = new Handler();
    private TextView mTextView;
    private ListView mListView;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    /**
     * Set on each list tap; its name is used in the toasts of that connect attempt's callbacks.
     */
    private BleDevice mLeDeviceSelect;

    @Override
    protected void onDestroy() {
        // mBle is null when permissions were never granted or initBle stopped early, hence the
        // check; myMeter is always created in onCreate.
        if (mBle != null) {
            mBle.close();
        }
        FastBle.destroy();
        LocationHelper.getInstance(PubParam.getInstance()).releaseLocation();
        myMeter.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    //全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);           //无标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //屏幕常亮
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //获取屏幕的宽高
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            // Portrait metrics are stored as they are.
            PubParam.getInstance().iWidth = metrics.widthPixels;
            PubParam.getInstance().iHeight = metrics.heightPixels;
        } else {                                                                        // 横屏
            // In landscape the two sides are swapped, so iWidth always holds the portrait width: a
            // 2340x1080 landscape reading stores iWidth 1080 and iHeight 2340.
            PubParam.getInstance().iWidth = metrics.heightPixels;
            PubParam.getInstance().iHeight = metrics.widthPixels;
        }
        // The meter is the first content view, and devView is inflated without a parent so SetView
        // can swap it in later.
        myMeter = new MeterView(this);
        LayoutInflater mInflater = getLayoutInflater();
        setContentView(myMeter);
        devView = mInflater.inflate(R.layout.activity_dev, null);
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);

        LogUtils.i("Cydavia", "StartAct");
        // Permissions and BLE setup run asynchronously. mBle stays null until onGranted calls
        // initBle.
        isBle();
        // The spinner is shown while a list-selected connection is in progress; cancelling it
        // drops any pending mShowHandler messages.
        mHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        mHUD.setCancellable(dialog -> {
            mShowHandler.removeCallbacksAndMessages(null);
        });

    }

    /**
     * A failed feature or initialize check finishes the activity and stops the setup.
     * The bluetooth-enable request is only fired; the code does not wait for its result.
     */
    private void initBle() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No devices support BLE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again in isBle's grant callback, so this field is refreshed
        // whenever permissions are re-granted.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {   //启用蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // The object is created even while the enable request is still pending.
        mBle = new BluetoothLeClass(this);

        if (!mBle.initialize()) {
            Toast.makeText(this, "Unable to initialize BLE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mBle.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBle.setOnDataAvailableListener(mOnDataAvailable);

        // Later isBle grants of this activity skip initBle, so setup runs once per activity.
        PubParam.getInstance().setBLE(mBle);
        // Any running scan is stopped and the list emptied before autoBle tries the MAC saved by
        // an earlier successful connection.
        scanLeDevice(false);

        mLeDeviceListAdapter.clear();
        autoBle();
    }

    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            // After services are found, the ack is sent 500 ms later; the device's answer arrives
            // in onCharacteristicWrite and is checked by getBackAck.
            mBle.getGattService();

            mAckPostHandler.postDelayed(new Runnable() {
                public void run() {
                    LogUtils.i("Cydavia","sendBackAck To Dev");
                    mBle.sendBackAck();
                }
            }, 500);
        }
    };

    /**
     * Both flags belong to this activity, like devView and its listeners, so a recreated activity
     * binds its own devView and starts on the meter.
     */
    private boolean devViewLoad = false;
    private int iView = 0;
    /**
     * iView is 0 while the meter is shown and 1 while the device list is shown; each call flips to
     * the other view.
     */
    public void SetView() {
        if (iView == 0) {
            setContentView(devView);
            if (!devViewLoad) {
                ImageButton b;
                // The list views and listeners are looked up only after devView becomes the
                // content view, because findViewById searches the current content.
                mTextView = (TextView) findViewById(R.id.dev_title);
                mTextView.setText("DEVICE");
                mListView = (ListView) findViewById(R.id.dev_list);
                mListView.setAdapter(mLeDeviceListAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Entries without a device or without a name are ignored, so unnamed
                        // devices can't be connected from the list.
                        mLeDeviceSelect = mLeDeviceListAdapter.getDevice(position);
                        if (mLeDeviceSelect == null) return;

                        if (mLeDeviceSelect.getName() == null) return;

                        // The scan is stopped and every other connection dropped, so only the
                        // tapped device is connected.
                        scanLeDevice(false);
                        Toast.makeText(getApplicationContext(), "Connect " + mLeDeviceSelect.getName(), Toast.LENGTH_SHORT).show();

                        BleManager.getInstance().disconnectAllDevice();
                        BleManager.getInstance().connect(mLeDeviceSelect, new BleGattCallback() {
                            @Override
                            public void onStartConnect() {
                                mHUD.show();
                                // isConnecting makes autoBle return early, so it cannot start a
                                // second connection during this one.
                                isConnecting = true;
                            }

                            @Override
                            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                                isConnecting = false;
                                if(mHUD!=null&&mHUD.isShowing())
                                    mHUD.dismiss();
                                Toast.makeText(MainActivity.this, "Connect " + mLeDeviceSelect.getName() + " Fail", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                isConnecting = false;
                                if(mHUD!=null&&mHUD.isShowing())
                                mHUD.dismiss();
                                // The device is stored first because onNotifyFailure disconnects
                                // through PubParam.bleDevice.
                                PubParam.getInstance().bleDevice = bleDevice;
                                FastBle.getBleMessage(bleDevice , new OnBleAnalyzeDataBizCallBack() {
                                    @Override
                                    public void onNotifySuccess(String Mac) {
                                        // autoBle reads this saved MAC on later disconnects and
                                        // launches.
                                        ShareUtils.putString(MainActivity.this, "mac", Mac);

                                            Toast.makeText(MainActivity.this, "Connect " + mLeDeviceSelect.getName() + "Success", Toast.LENGTH_SHORT).show();
                                            PubParam.bConnect = true;
                                            PubParam.bComm = true;
                                            // Switches back to the meter unless the user
                                            // already went back to it.
                                            if (iView != 0)
                                                SetView();
                                            // A 512-byte MTU is requested; BleOrderBiz.getParam is
                                            // sent only once the MTU change succeeds, and a
                                            // failure sends nothing.
                                            BleManager.getInstance().setMtu(bleDevice, 512, new BleMtuChangedCallback() {
                                                @Override
                                                public void onSetMTUFailure(BleException exception) {

                                                }

                                                @Override
                                                public void onMtuChanged(int mtu) {
                                                    BleOrderBiz.getParam();
                                                }
                                            });
                                    }

                                    @Override
                                    public void onNotifyFailure(String mac, BleException exception) {
                                        LogUtils.e("FastBle", exception.getDescription());
                                        Toast.makeText(MainActivity.this, "Connect " + mLeDeviceSelect.getName() + "Fail", Toast.LENGTH_SHORT).show();
                                        BleManager.getInstance().disconnect(PubParam.getInstance().bleDevice);
                                    }
                                });
                            }

                            @Override
                            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                                // All three connection flags are cleared together, then a
                                // reconnect is tried after 1500 ms; autoBle returns at once if no
                                // MAC has been saved.
                                PubParam.getInstance().bleDevice = null;
                                PubParam.bConnect = false;
                                PubParam.bComm = false;
                                PubParam.bValidDev = false;
                                mHandler.postDelayed(() -> autoBle(), 1500);
                            }
                        });
                        return;
                    }
                });

                // The search button re-runs the permission check and restarts the scan with an
                // empty list.
                b = (ImageButton) findViewById(R.id.top_search);
                b.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        isBle();
                        scanLeDevice(false);
                        mLeDeviceListAdapter.clear();
                        mLeDeviceListAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), "Search Device", Toast.LENGTH_SHORT).show();
                        scanLeDevice(true);
                    }
                }
                );
                devViewLoad = true;
            }
            // The fresh scan starts 100 ms after the cancel instead of right after it, on
            // mHandler.
            iView = 1;
            isBle();
            scanLeDevice(false);
            mLeDeviceListAdapter.clear();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(true);
                }
            }, 100);
        } else {
            // Leaving the list stops the scan and empties the list before the meter comes back.
            scanLeDevice(false);
            mLeDeviceListAdapter.clear();
            setContentView(myMeter);
            iView = 0;
        }
    }

    /**
     * Its pending messages are cleared when the HUD is cancelled and when a valid ack arrives.
     */
    private Handler mShowHandler = new Handler();
    private BluetoothLeClass.OnDataAvailableListener
            mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        // In this path, bytes from the device arrive through the write callback. j=0 means the
        // full buffer is forwarded.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each byte becomes two lowercase hex digits and a space for the log, so {0x0A, 0xFF}
            // logs as "0a ff ".
            int j = 0;
            String st = "";
            byte[] data;
            data = characteristic.getValue();
            int size = data.length;

            for (int i = j; i < size; i++) {
                st += String.format("%02x ", data[i]);
            }
            LogUtils.i("Cydavia","Recv [" + st + "]");

            // Once connected, every frame goes to PubParam.recvData; before that, each frame is
            // treated as the device's reply to the ack.
            if (PubParam.bConnect) {
                PubParam.getInstance().recvData(data, size - j);
            } else {
                // A result of 0 means the reply was accepted; any other value is logged and
                // bConnect stays false, so the next frame is checked again.
                int iResult = mBle.getBackAck(data);
                if (iResult == 0) {
                    // SetView changes views, so it is posted to the UI thread from this BLE
                    // callback.
                    if(iView!=0){
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                SetView();
                            }
                        });
                }
                if(mHUD!=null&&mHUD.isShowing()){
                    mShowHandler.removeCallbacksAndMessages(null);
                    mHUD.dismiss();
                }
                LogUtils.i("Cydavia","Dev OK");
                    // Setting bConnect sends all later frames to recvData instead of the ack
                    // check.
                    PubParam.bConnect = true;
                    PubParam.bMeter = true;
                    // New devices get startTran at 0, 100, 200, 300 and 400 ms, readData at 500 ms
                    // and shakeHand at 600 ms; other devices get one startTran and readData at 200
                    // ms.
                    if(PubParam.getInstance().isNew){
                       mBle.startTran();
                       mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                mBle.startTran();
                            }
                        }, 100);

                        mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                mBle.startTran();
                            }
                        }, 200);

                        mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                mBle.startTran();
                            }
                        }, 300);

                        mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                mBle.startTran();
                            }
                        }, 400);

                        mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                PubParam.getInstance().readData();
                            }
                        }, 500);

                        mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                mBle.shakeHand();
                            }
                        }, 600);
                    }else{
                        mBle.startTran();
                        mAckTranHandler.postDelayed(new Runnable() {
                            public void run() {
                                PubParam.getInstance().readData();
                            }
                        }, 200);
                    }
                } else {
                    LogUtils.i("Cydavia","Dev Error [" + iResult + "]");
                }
            }
        }
    };

    /**
     * Reconnects to the saved MAC without showing the HUD, saving the MAC or switching views, and
     * returns early if no MAC is stored or a connection exists or is starting. Failures and
     * disconnects both retry after 1500 ms, so it keeps trying until a connection holds. It is
     * synchronized because it is entered from onCreate's setup, the list callbacks and its own
     * retries.
     */
    private synchronized void autoBle() {
        String mac = ShareUtils.getString(this, "mac", "");
        if(TextUtils.isEmpty(mac)){
            return;
        }
        if (PubParam.bConnect || isConnecting) return;
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                isConnecting = true;
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                isConnecting = false;
                mHandler.postDelayed(() -> autoBle(), 1500);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                isConnecting = false;
                PubParam.getInstance().bleDevice = bleDevice;
                FastBle.getBleMessage(bleDevice, new OnBleAnalyzeDataBizCallBack() {
                    @Override
                    public void onNotifySuccess(String Mac) {
                        // Toasts use bleDevice here because mLeDeviceSelect may be null when no
                        // list entry was tapped.
                        Toast.makeText(MainActivity.this, "Connect " + bleDevice.getName() + "Success", Toast.LENGTH_SHORT).show();
                        PubParam.bConnect = true;
                        PubParam.bComm = true;
                        BleManager.getInstance().setMtu(bleDevice, 512, new BleMtuChangedCallback() {
                            @Override
                            public void onSetMTUFailure(BleException exception) {

                            }

                            @Override
                            public void onMtuChanged(int mtu) {
                                BleOrderBiz.getParam();
                            }
                        });
                    }

                    @Override
                    public void onNotifyFailure(String mac, BleException exception) {
                        LogUtils.e("FastBle", exception.getDescription());
                        // A notify failure only disconnects; the retry then comes from
                        // onDisConnected.
                        BleManager.getInstance().disconnect(PubParam.getInstance().bleDevice);
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                PubParam.getInstance().bleDevice = null;
                PubParam.bConnect = false;
                PubParam.bComm = false;
                PubParam.bValidDev = false;
                mHandler.postDelayed(() -> autoBle(), 1500);
            }
        });
    }

    private KProgressHUD mHUD;
    private boolean isConnecting = false;
    /**
     * true starts a scan that adds each found device to the list and refreshes it; false cancels
     * only when the scan state is not idle.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
        BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                }

                @Override
                public void onScanning(BleDevice result) {
                        mLeDeviceListAdapter.addDevice(result);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                }

            });

        } else {
            if(BleManager.getInstance().getScanSate() != BleScanState.STATE_IDLE)
                 BleManager.getInstance().cancelScan();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape redraw the meter; other orientation values leave it as it
        // is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            myMeter.flushView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the device list returns to the meter; on the meter it asks to confirm exit.
        // Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On the list, SetView flips back to the meter and the key is consumed.
            if (iView != 0) {
                SetView();
                return true;

            } else {
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("press OK to exit the software")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // BLE is closed before finish so the connection is released before
                                // the process is killed.
                                if (mBle != null) {
                                    mBle.close();
                                }
                                finish();
                                // The process is killed after finish, so PubParam state does
                                // not carry over to a later launch.
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            // Back is consumed on both branches, so the activity never finishes through the
            // default back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Toggles the soft keyboard after 200 ms; the toggle runs on the Timer's own thread.
     */
    private void openKeyboard() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    /**
     * Asks to turn on location and requests the location and bluetooth permissions. It is called
     * again on every scan, and this activity's existing BLE object only gets the adapter-enable
     * check.
     */
    private void isBle() {
        // Location settings are opened when location is off, then permissions are requested
        // without waiting for the user.
        if (!UiHelper.isLocationEnabled(this)) {
            UiHelper.toOpenGPS(this);
        }
        XXPermissions.with(this)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .permission(Permission.ACCESS_COARSE_LOCATION)
                .permission( Permission.BLUETOOTH_SCAN)
                .permission(Permission.BLUETOOTH_CONNECT)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // A null mBle marks the first grant of this activity, so initBle and
                        // location updates start together once.
                        if (mBle == null) {
                            initBle();
                            LocationHelper.getInstance(PubParam.getInstance()).requestLocationUpdate();
                        } else {
                            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = bluetoothManager.getAdapter();
                            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {   //启用蓝牙
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // The library's default denial handling runs first, then the user is asked
                        // to grant again.
                        OnPermissionCallback.super.onDenied(permissions, never);
                        Toast.makeText(getApplicationContext(), "Insufficient permission, please re authorize", Toast.LENGTH_SHORT).show();
                    }
                });

    }
}
