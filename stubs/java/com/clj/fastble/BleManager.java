// Stand-in for FastBle's BleManager: BLE scan, connect, notify, write and MTU over Android's BLE API, answering on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;
    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults;
    private final Map<String, Link> links = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /** Starts from no scan and no links, on the application's Bluetooth adapter. */
    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanState = BleScanState.STATE_IDLE;
        links.clear();
    }

    /**
     * The scan runs until cancelScan is called, unlike FastBle, which applies its scan rules and
     * ends a scan itself after its scan timeout.
     */
    public void scan(BleScanCallback callback) {
        List<BleDevice> found = new ArrayList<>();
        leScanCallback = (device, rssi, scanRecord) -> handler.post(() -> {
            if (scanState != BleScanState.STATE_SCANNING) return;
            BleDevice bleDevice = new BleDevice(device);
            found.add(bleDevice);
            callback.onScanning(bleDevice);
        });
        scanCallback = callback;
        scanResults = found;
        boolean started = adapter.startLeScan(leScanCallback);
        scanState = started ? BleScanState.STATE_SCANNING : BleScanState.STATE_IDLE;
        handler.post(() -> callback.onScanStarted(started));
    }

    public void cancelScan() {
        adapter.stopLeScan(leScanCallback);
        scanState = BleScanState.STATE_IDLE;
        BleScanCallback callback = scanCallback;
        List<BleDevice> found = scanResults;
        handler.post(() -> callback.onScanFinished(found));
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /**
     * No timeout is set here, so a connection fails only when Android reports it disconnected,
     * whereas FastBle also gives up on a connection after its connect timeout.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        link.gatt = bleDevice.getDevice().connectGatt(context, false, link);
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = link(bleDevice);
        if (link != null) {
            link.activeDisconnect = true;
            link.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Link link = link(bleDevice);
        if (link != null) {
            link.mtuCallback = callback;
            if (link.gatt.requestMtu(mtu)) return;
        }
        handler.post(() -> callback.onSetMTUFailure(new BleException("requestMtu failed")));
    }

    /** Turns on notify: the characteristic's notification, then its CCC descriptor. */
    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic ch = characteristic(link, serviceUuid, notifyUuid);
        BluetoothGattDescriptor ccc = ch == null ? null : ch.getDescriptor(CCC);
        if (ccc != null && link.gatt.setCharacteristicNotification(ch, true)) {
            link.notifyCallbacks.put(ch.getUuid(), callback);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (link.gatt.writeDescriptor(ccc)) return;
        }
        handler.post(() -> callback.onNotifyFailure(new BleException("notify " + notifyUuid + " failed")));
    }

    /**
     * The data goes out as one write and is reported as packet 1 of 1, unlike FastBle, which by
     * default splits data longer than 20 bytes into packets and reports each one.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic ch = characteristic(link, serviceUuid, writeUuid);
        if (ch != null) {
            link.writeCallback = callback;
            ch.setValue(data);
            if (link.gatt.writeCharacteristic(ch)) return;
        }
        handler.post(() -> callback.onWriteFailure(new BleException("write " + writeUuid + " failed")));
    }

    private Link link(BleDevice bleDevice) {
        return bleDevice == null ? null : links.get(bleDevice.getMac());
    }

    private static BluetoothGattCharacteristic characteristic(Link link, String serviceUuid, String uuid) {
        BluetoothGattService service = link == null ? null : link.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    /** One device's GATT link; Android calls it on its own threads, it answers on the main thread. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        BleMtuChangedCallback mtuCallback;
        BleWriteCallback writeCallback;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                handler.post(() -> {
                    links.remove(device.getMac(), this);
                    if (connected) {
                        callback.onDisConnected(activeDisconnect, device, gatt, status);
                    } else {
                        callback.onConnectFail(device, new BleException("connect failed, status " + status));
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            handler.post(() -> {
                connected = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback cb = mtuCallback;
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onMtuChanged(mtu);
                } else {
                    cb.onSetMTUFailure(new BleException("MTU status " + status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback cb = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onNotifySuccess();
                } else {
                    cb.onNotifyFailure(new BleException("CCC write status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback cb = notifyCallbacks.get(characteristic.getUuid());
            byte[] data = characteristic.getValue().clone();
            if (cb != null) handler.post(() -> cb.onCharacteristicChanged(data));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback cb = writeCallback;
            byte[] data = characteristic.getValue();
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onWriteSuccess(1, 1, data);
                } else {
                    cb.onWriteFailure(new BleException("write status " + status));
                }
            });
        }
    }
}
