package com.cydavia.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class
BluetoothLeClass {
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;

    private Context mContext;
    private int mType = 0;   // 1 when the control descriptor's enable write was queued, else 0
    public int CtrlState = 255; // 1 after sendBackAck, 2 after setName


    public BluetoothLeClass(Context c) {
        mContext = c;
    }

    public interface OnConnectListener {
        public void onConnect(BluetoothGatt gatt);
    }

    private OnConnectListener mOnConnectListener;

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public interface OnDisconnectListener {
        public void onDisconnect(BluetoothGatt gatt);
    }

    private OnDisconnectListener mOnDisconnectListener;

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public interface OnServiceDiscoverListener {
        public void onServiceDiscover(BluetoothGatt gatt);
    }

    private OnServiceDiscoverListener mOnServiceDiscoverListener;

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public interface OnDataAvailableListener {
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status);

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic);
    }

    private OnDataAvailableListener mOnDataAvailableListener;

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtils.i("Cydavia", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtils.i("Cydavia", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnect(gatt);
                }
                LogUtils.i("Cydavia", "Connected to GATT server.");
                LogUtils.i("Cydavia", "Attempting to start service discovery:" +
                        mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect(gatt);
                }
                LogUtils.i("Cydavia", "Disconnected from GATT server.");
                PubParam.bValidDev = false;
                close();
                PubParam.bConnect = false;
                disconnect();
                connect(mBluetoothDeviceAddress);
            } else if (status == 133) {
                PubParam.bConnect = false;
                disconnect();
                connect(mBluetoothDeviceAddress);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            } else {
                LogUtils.i("Cydavia", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            nextWrite();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextWrite();
        }
    };

    // Only one GATT write may be pending: the others wait here and go out from the write callbacks.
    private final LinkedList<Object[]> mWriteQueue = new LinkedList<>();
    private boolean mWriting = false;

    private synchronized void queueWrite(Object target, byte[] value) {
        mWriteQueue.add(new Object[]{target, value});
        if (!mWriting)
            nextWrite();
    }

    private synchronized void nextWrite() {
        Object[] w = mWriteQueue.poll();
        mWriting = w != null && mBluetoothGatt != null;
        if (!mWriting)
            return;
        boolean sent;
        if (w[0] instanceof BluetoothGattDescriptor) {
            ((BluetoothGattDescriptor) w[0]).setValue((byte[]) w[1]);
            sent = mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) w[0]);
        } else {
            ((BluetoothGattCharacteristic) w[0]).setValue((byte[]) w[1]);
            sent = mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) w[0]);
        }
        if (!sent)
            nextWrite();
    }

    /**
     * 连接蓝牙设备
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.w("Cydavia", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            LogUtils.d("Cydavia", "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.w("Cydavia", "Device not found.  Unable to connect.");
            return false;
        }
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        LogUtils.d("Cydavia", "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * 断开连接蓝牙设备
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w("Cydavia", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * 中断
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        synchronized (this) {
            mWriteQueue.clear();
            mWriting = false;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * 读取蓝牙设备信息
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w("Cydavia", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * 写入蓝牙设备
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        queueWrite(characteristic, characteristic.getValue());
    }

    /**
     * 设置特征值通知
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w("Cydavia", "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * 获得蓝牙设备提供的所有服务
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    private BluetoothGattService bleUartService;  // BLE UART SERVICE
    private BluetoothGattCharacteristic bleUartRxCharacteristic; //RX char
    private BluetoothGattCharacteristic bleUartTxCharacteristic; //Tx char
    private BluetoothGattCharacteristic bleUartCtrlCharacteristic; //Ctrl char
    private BluetoothGattDescriptor bleRxDescriptor;
    private BluetoothGattDescriptor bleCtrlDescriptor;

    public boolean getGattService() {
        if (mBluetoothGatt == null)
            return false;

        bleUartService = new BluetoothGattService(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bleUartRxCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        bleUartCtrlCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
        if (bleUartService == null)
            return false;
        bleUartRxCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));
        if (bleUartRxCharacteristic == null)
            return false;
        setCharacteristicNotification(bleUartRxCharacteristic, true);
        bleRxDescriptor = bleUartRxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        queueWrite(bleRxDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        bleUartCtrlCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
        if (bleUartCtrlCharacteristic == null)
            return false;
        setCharacteristicNotification(bleUartCtrlCharacteristic, true);
        bleCtrlDescriptor = bleUartCtrlCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (bleCtrlDescriptor == null) {
            mType = 0;
        } else {
            try {
                queueWrite(bleCtrlDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mType = 1;
            } catch (Exception e) {
                LogUtils.e("Cydavia", "getGattCtrl Error");
                e.printStackTrace();
                mType = 0;
            }
        }


        return true;
    }


    //BLE 通过TX 向外发送数据
    public void writetoUart(String general) {
        if (mBluetoothGatt == null)
            return;
        if (bleUartService == null) {
            bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (bleUartService == null)
                return;
        }
        bleUartTxCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        bleUartTxCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
        if (bleUartTxCharacteristic == null)
            return;
        queueWrite(bleUartTxCharacteristic, general.getBytes());
    }

    /*BLE 通过TX 向外发送数据*/
    public void writeBuftoUart(byte[] data) {
        if (mBluetoothGatt == null)
            return;
        if (bleUartService == null) {
            bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (bleUartService == null)
                return;
        }
        bleUartTxCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        bleUartTxCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
        if (bleUartTxCharacteristic == null)
            return;
        queueWrite(bleUartTxCharacteristic, data);
    }

    /**
     * 通过Ctrl特征值向外发送二进制数据, 按18字节分段发送
     */
    public void writeBuftoUart2(byte[] data) {
        if (mBluetoothGatt == null)
            return;
        if (bleUartService == null) {
            bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (bleUartService == null)
                return;
        }

        bleUartTxCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);

        bleUartTxCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
        if (bleUartTxCharacteristic == null)
            return;
        int step = 0;
        int i = 0;
        byte[] rawByte;
        while (true) {
            i = data.length - step * stFuckSegmentLength;
            if (i <= 0)
                break;
            if (i >= stFuckSegmentLength)
                rawByte = new byte[stFuckSegmentLength];
            else
                rawByte = new byte[i];
            System.arraycopy(data, step * stFuckSegmentLength, rawByte, 0, rawByte.length);
            LogUtils.e("LBMeter", "Write Fuck:" + ByteUtil.byteToString(rawByte));

            queueWrite(bleUartTxCharacteristic, rawByte);

            step++;
        }
    }

    private static final int stFuckSegmentLength = 18;
    // Placeholder; replace with the device's key values
    private static int[] pinKey = {0x00, 0x00, 0x00, 0x00};
    // Placeholder; replace with the device's key code table
    private static int[] pinKeycode = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * 发送校验码: 随机索引及该索引的Pincode与pinKey异或后的值
     */
    public void sendBackAck() {
        if (mType == 1) {
            if (mBluetoothGatt == null)
                return;
            if (bleUartService == null) {
                bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
                if (bleUartService == null)
                    return;
            }
            if (bleUartCtrlCharacteristic == null) {
                bleUartCtrlCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
                if (bleUartCtrlCharacteristic == null)
                    return;
            }
            SecureRandom r = new SecureRandom();
            int number = r.nextInt(19);
            byte[] pwdChars = new byte[6];
            pwdChars[0] = (byte) 0x01;
            pwdChars[1] = (byte) number;
            int keycode = pinKeycode[number];
            pwdChars[2] = (byte) (keycode ^ pinKey[0]);
            pwdChars[3] = (byte) (keycode ^ pinKey[1]);
            pwdChars[4] = (byte) (keycode ^ pinKey[2]);
            pwdChars[5] = (byte) (keycode ^ pinKey[3]);
            queueWrite(bleUartCtrlCharacteristic, pwdChars);
            CtrlState = 1;
        } else {
            byte[] ctrl = new byte[2];
            ctrl[0] = (byte) 0x00;
            ctrl[1] = (byte) 0x03;

            writeBuftoUart(ctrl);
        }
    }

    public void startTran() {

        if (mType != 1) {
            byte[] ctrl = new byte[2];
            ctrl[0] = (byte) 0x02;
            ctrl[1] = (byte) 0x00;
            if (PubParam.getInstance().isNew) {
                writeBuftoUart2(ctrl);
                writeBuftoUart2(ctrl);
                writeBuftoUart2(ctrl);
                writeBuftoUart2(ctrl);
                writeBuftoUart2(ctrl);
            } else {
                writeBuftoUart(ctrl);
            }
        }

    }

    public void shakeHand() {
        byte[] dat = new byte[6];
        dat[0] = PubParam.CMD_START;
        dat[1] = PubParam.CMD_SHAKEHAND;
        dat[2] = (byte) 0x02;
        dat[3] = (byte) 0x01;
        dat[4] = (byte) 0x02;
        dat[5] = (byte) 0x6D;
        writeBuftoUart2(dat);
    }


    public int getBackAck(byte[] data) {
        if (data[0] != 0x01)
            return 1;
        if (data[2] != (byte) (data[1] ^ pinKey[0]))
            return 2;
        if (data[3] != (byte) (data[1] ^ pinKey[1]))
            return 3;
        if (data[4] != (byte) (data[1] ^ pinKey[2]))
            return 4;
        if (data[5] != (byte) (data[1] ^ pinKey[3]))
            return 5;

        return 0;
    }

    public void setName(String str_name) {
        if (mBluetoothGatt == null)
            return;
        if (bleUartService == null) {
            bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (bleUartService == null)
                return;
        }
        if (bleUartCtrlCharacteristic == null) {
            bleUartCtrlCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
            if (bleUartCtrlCharacteristic == null)
                return;
        }
        String str = '\u0002' + str_name;
        byte[] bytes = str.getBytes();
        queueWrite(bleUartCtrlCharacteristic, bytes);
        CtrlState = 2;
    }
}
