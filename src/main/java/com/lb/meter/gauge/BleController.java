/*
 * Manages one Bluetooth Low Energy link to a device. initialize() obtains the adapter, connect()
 * opens or reuses a GATT connection, and the shared gattCallback reacts to link changes by
 * starting service discovery or by closing and reconnecting. After discovery,
 * enableNotifications() subscribes to two characteristics of one vendor service, writing their
 * client configuration descriptors one at a time; a successful command descriptor write sets ready
 * to 1. sendChallenge() writes a six-byte handshake frame built from the two static tables, and
 * verifyPacket() checks a reply with the same layout. Discovery results, notifications and reads
 * are handed to the registered listeners.
 */
package com.lb.meter.gauge;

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

import java.util.Random;
import java.util.UUID;

public class BleController {
	/**
	 * Address of the last device passed to connect(); the callback's reconnect path reads it, and
	 * connect() compares it to decide whether the existing GATT object can be reused.
	 */
	private String deviceAddress;
	private BluetoothAdapter bluetoothAdapter;// 本地蓝牙适配器
	/**
	 * Current GATT connection, or null before connect() and after closeGatt(); most methods return
	 * early while it is null.
	 */
	private BluetoothGatt gatt;
	private BluetoothManager bluetoothManager;
	private Context context;
	private DisconnectedListener disconnectedListener;
	private ConnectedListener connectedListener;
	private DataCallback characteristicListener;
	/**
	 * Cached vendor service; enableNotifications() sets it, and sendChallenge(), writeControl()
	 * and writeCommand() look it up only while it is still null.
	 */
	private BluetoothGattService gattService;
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private BluetoothGattCharacteristic commandCharacteristic;
	/**
	 * The two client configuration descriptors; onDescriptorWrite tells the two writes apart by
	 * comparing references to these fields.
	 */
	private BluetoothGattDescriptor notifyDescriptor = null;
	private BluetoothGattDescriptor commandDescriptor = null;
	private ConnectCallback servicesListener;
	// 握手密钥（占位值）
	private static int[] xorKeys = { 0, 0, 0, 0 };

	// 握手密钥表（占位值）
	private static int[] mixTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Becomes 1 only when the command descriptor write reports success; enableNotifications()
	 * resets it to 0, and sendChallenge() and sendStartCommand() branch on it.
	 */
	private int ready = 0;
	// 描述写状态：一次只能有一个描述写在途。0 无，1 通知描述在写，2 通知描述在写且命令描述等它写完
	private int descriptorState = 0;

	public BleController(Context c) {
		this.context = c;
	}

	/**
	 * These methods are called from the Bluetooth stack's callback thread, not the main thread, so
	 * every listener invoked here runs on that thread too.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt_i,
				int status, int newState) {
			// 设置连接状态回调

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// 发送连接成功回调
				if (BleController.this.connectedListener != null) {
					BleController.this.connectedListener.onConnected(gatt_i);
				}
				Logger.info("MyLog", "Connected to GATT server.");
				Logger.info("MyLog",
						"Attempting to start service discovery:"
								+ BleController.this.gatt.discoverServices());
				// Returning here skips the reconnect steps at the end of the method.
				return;
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// 发送断开连接成功回调
				if (BleController.this.disconnectedListener != null) {
					BleController.this.disconnectedListener
							.onDisconnected(gatt_i);
				}
				Logger.info("MyLog", "Disconnected from GATT server.");
				// Clears the shared read flag, which ParamActivity checks before allowing any of
				// its parameter actions.
				PubParam.readOk = false;
				// Closing sets the field to null, so disconnect() below only logs a warning and
				// returns, and connect() below builds a new connection instead of reusing this
				// one.
				closeGatt();
			} else {
				// Other state changes are ignored unless status is 133, in which case control
				// falls through to the same reconnect path as a disconnection.
				if ((status != 133)) {
					return;
				}
			}

			// Reached only after a disconnection or a status of 133: the shared busy flag is
			// cleared, then the remembered address is connected again.
			PubParam.busy = false;

			BleController.this.disconnect();
			BleController.this.connect(deviceAddress);
		}

		// 检测服务回调
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt_i, int status) {
			// A failed discovery, or one with no registered listener, is only logged; nothing
			// retries it here.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& BleController.this.servicesListener != null) {
				BleController.this.servicesListener
						.onServicesDiscovered2(gatt_i);
			} else {
				Logger.info("MyLog",
						new StringBuilder()
								.append("onServicesDiscovered received: ")
								.append(status).toString());
			}
		}

		// 数据改变回调
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt_i,
				BluetoothGattCharacteristic characteristic) {
			if (BleController.this.characteristicListener != null) {
				BleController.this.characteristicListener
						.onCharacteristicChanged2(gatt_i, characteristic);
			}
		}

		// 描述写回调：通知描述写完再写命令描述，命令描述写成才就绪
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt_i,
				BluetoothGattDescriptor descriptor, int status) {
			// Only a successful write of the command descriptor marks the link ready; a failed one
			// leaves ready at 0.
			if (descriptor == BleController.this.commandDescriptor) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					ready = 1;
				}
			} else if (descriptor == BleController.this.notifyDescriptor) {
				// Android accepts one outstanding descriptor write at a time, so a command
				// descriptor write deferred by enableNotifications() (state 2) is issued only now
				// that the notify write has finished.
				if (BleController.this.descriptorState == 2) {
					gatt_i.writeDescriptor(BleController.this.commandDescriptor);
				}
				// Clearing the state lets enableNotifications() write the command descriptor
				// directly if it has not yet reached that step.
				BleController.this.descriptorState = 0;
			}
		}

		// 特征读回调
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt_i,
				BluetoothGattCharacteristic characteristic, int status) {
			if (BleController.this.characteristicListener != null) {
				BleController.this.characteristicListener
						.onCharacteristicRead2(gatt_i, characteristic, status);
			}
		}
	};

	/**
	 * Releases the connection and drops the reference; a second call returns at once because the
	 * field is already null.
	 */
	public void closeGatt() {
		if (this.gatt == null) {
			return;
		}
		this.gatt.close();
		this.gatt = null;
	}

	/**
	 * Returns true when a connection attempt was started, not when it completed; the outcome
	 * arrives in onConnectionStateChange. Without a successful initialize() the adapter is null
	 * and this returns false.
	 */
	public boolean connect(String address) {
		if ((this.bluetoothAdapter == null) || (address == null)) {
			Logger.warn("MyLog",
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if ((this.deviceAddress != null) && (address.equals(this.deviceAddress))
				&& (this.gatt != null)) {
			Logger.debug("MyLog",
					"Trying to use an existing mBluetoothGatt for connection.");
			if (this.gatt.connect()) {
				Logger.debug("MyLog",
						"Trying to use an existing mBluetoothGatt for connection12323.");
				return true;
			} else {
				Logger.debug("MyLog",
						"Trying to use an existing mBlu23123etoothGatt for connection.");
				return false;
			}
		}

		BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Logger.warn("MyLog", "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		this.gatt = device.connectGatt(this.context, false, this.gattCallback);
		Logger.debug("MyLog", "Trying to create a new connectionsdfdfdf.");
		// The address is stored only after a new GATT object is created.
		this.deviceAddress = address;

		return true;
	}

	/**
	 * Only requests a disconnect; the GATT object stays open until the disconnected callback calls
	 * closeGatt().
	 */
	public void disconnect() {
		if ((this.bluetoothAdapter == null) || (this.gatt == null)) {
			Logger.warn("MyLog", "BluetoothAdapter not initialized");
			return;
		}
		this.gatt.disconnect();
	}

	// 校验握手应答：返回0表示通过，否则返回出错的字节位置
	public int verifyPacket(byte[] packet) {
		// Expects at least six bytes; byte 0 must be 1, and bytes 2 to 5 must each equal byte 1
		// XOR the matching xorKeys entry, cast to a byte. The first mismatch decides the result: a
		// packet starting with 2 returns 1 without checking the rest, and one that passes bytes 0
		// to 2 but fails byte 3 returns 3.
		if (packet[0] != 1) {
			return 1;
		}
		if (packet[2] != (byte) (packet[1] ^ xorKeys[0])) {
			return 2;
		}
		if (packet[3] != (byte) (packet[1] ^ xorKeys[1])) {
			return 3;
		}
		if (packet[4] != (byte) (packet[1] ^ xorKeys[2])) {
			return 4;
		}
		if (packet[5] != (byte) (packet[1] ^ xorKeys[3])) {
			return 5;
		}
		return 0;
	}

	/**
	 * Call after service discovery, since getService() finds nothing before that. Returns false
	 * when the connection, service or a characteristic is missing, and true otherwise, even when
	 * the command descriptor is absent, in which case ready stays 0.
	 */
	public boolean enableNotifications() {

		if (this.gatt == null) {
			return false;
		}
		Logger.warn("MyLog", "BluetoothAda23123pter not initialized");
		// 初始化GATT服务
		this.gattService = new BluetoothGattService(
				UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), 0);
		// 初始化GATT特征值
		this.notifyCharacteristic = new BluetoothGattCharacteristic(
				UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), 10,
				0);
		this.commandCharacteristic = new BluetoothGattCharacteristic(
				UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), 10,
				0);

		// 取Gatt服务
		this.gattService = this.gatt.getService(UUID
				.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
		if (this.gattService == null) {
			return false;
		}

		// 取通知数据特征值
		this.notifyCharacteristic = this.gattService
				.getCharacteristic(UUID
						.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));
		if (this.notifyCharacteristic == null) {
			return false;
		}

		// 设置自动通知
		setNotification(this.notifyCharacteristic, true);

		// 取描述特征值
		this.notifyDescriptor = this.notifyCharacteristic
				.getDescriptor(UUID
						.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		this.notifyDescriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Marks a descriptor write as in flight before issuing it, so the command descriptor step
		// below knows whether to wait for onDescriptorWrite.
		this.descriptorState = 1;
		this.gatt.writeDescriptor(this.notifyDescriptor);

		// 取命令数据特征值
		this.commandCharacteristic = this.gattService
				.getCharacteristic(UUID
						.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
		// A missing command characteristic returns false even though the notify descriptor write
		// has already been sent.
		if (this.commandCharacteristic == null) {
			return false;
		}

		// 设置自动通知
		setNotification(this.commandCharacteristic, true);

		// 取描述特征值
		this.commandDescriptor = this.commandCharacteristic
				.getDescriptor(UUID
						.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (this.commandDescriptor != null) {
			try {
				this.commandDescriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// 命令描述写成后由 onDescriptorWrite 置就绪；通知描述还在写时等它的回调再写
				ready = 0;
				// State 0 means the notify write's callback already ran, so writing now cannot
				// overlap it; otherwise state 2 hands this write over to onDescriptorWrite.
				if (this.descriptorState == 0) {
					this.gatt.writeDescriptor(this.commandDescriptor);
				} else {
					this.descriptorState = 2;
				}
			} catch (Exception e) {
				Logger.logError("MyLog", "getGattCtrl Error");
				e.printStackTrace();
				ready = 0;
			}
		} else {
			ready = 0;
		}

		return true;
	}

	/**
	 * Must succeed before connect(), setNotification() or disconnect() do anything; the manager is
	 * fetched once and the adapter on every call.
	 */
	public boolean initialize() {
		if (this.bluetoothManager == null) {
			this.bluetoothManager = ((BluetoothManager) this.context
					.getSystemService(Context.BLUETOOTH_SERVICE));
			if (this.bluetoothManager == null) {
				Logger.info("MyLog",
						"Unable to initialize BluetoothManager.");
				return false;
			}
		}

		this.bluetoothAdapter = this.bluetoothManager.getAdapter();

		if (this.bluetoothAdapter == null) {
			Logger.info("MyLog",
					"Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * When ready is 1, builds a six-byte frame and writes it to the command characteristic;
	 * otherwise writes the two-byte control frame {0, 3} through writeControl() and returns.
	 */
	public void sendChallenge() {
		Logger.debug("MyLog", "996");
		if (this.ready != 1) { // 没通过权限验证
			writeControl(new byte[] { 0, 3 });
			return;
		}

		if (this.gatt == null) {
			return;
		}

		// 取Gatt服务
		if (this.gattService == null) {
			this.gattService = this.gatt.getService(UUID
					.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if (this.gattService == null) {
				return;
			}
		}

		// 取数据特征值
		if (this.commandCharacteristic == null) {
			this.commandCharacteristic = this.gattService
					.getCharacteristic(UUID
							.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
			if (this.commandCharacteristic == null) {
				return;
			}
		}

		// A fresh Random picks an index from 0 to 18 into mixTable; the index itself is sent in
		// byte 1 so the frame names which entry was used.
		Random ran = new Random();
		int keyIndex = ran.nextInt(19);
		int key = mixTable[keyIndex];

		byte[] buffer = new byte[6];
		buffer[0] = 1;
		buffer[1] = (byte) keyIndex;
		// Byte 0 is the fixed marker 1; bytes 2 to 5 hold the chosen entry XORed with each of the
		// four xorKeys, and the byte cast keeps only the low eight bits of each result.
		buffer[2] = (byte) (key ^ xorKeys[0]);
		buffer[3] = (byte) (key ^ xorKeys[1]);
		buffer[4] = (byte) (key ^ xorKeys[2]);
		buffer[5] = (byte) (key ^ xorKeys[3]);

		this.commandCharacteristic.setValue(buffer);

		this.gatt.writeCharacteristic(this.commandCharacteristic);
	}

	/**
	 * Only enables local delivery of changes to gattCallback; the peripheral sends them once the
	 * characteristic's configuration descriptor is written, which enableNotifications() does.
	 */
	public void setNotification(
			BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if ((this.bluetoothAdapter == null) || (this.gatt == null)) {
			Logger.warn("MyLog", "BluetoothAdapter not initialized");
			return;
		}
		this.gatt.setCharacteristicNotification(
				characteristic, enabled);
	}

	public void setCharacteristicListener(DataCallback cb) {
		this.characteristicListener = cb;
	}

	public void setServicesListener(ConnectCallback cb) {
		this.servicesListener = cb;
	}

	/**
	 * Writes {2, 0} to the command characteristic only while ready is not 1; when ready is 1 it
	 * does nothing.
	 */
	public void sendStartCommand() {
		if (this.ready != 1) { // 没通过权限验证
			writeCommand(new byte[] { 2, 0 });
			return;
		}
	}

	/**
	 * 向读写发送数据
	 * 
	 * @param data
	 */
	public void writeControl(byte[] data) {
		// Looks the control characteristic (UUID ending cba) up again on every call; the service
		// is fetched only while the cached field is null.
		if (this.gatt == null)
			return;

		// 取Gatt服务
		if (this.gattService == null) {
			this.gattService = this.gatt.getService(UUID
					.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if (this.gattService == null) {
				return;
			}
		}

		// 初始化GATT特征值
		this.writeCharacteristic = new BluetoothGattCharacteristic(
				UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), 10, 0);

		// 取数据特征值
		this.writeCharacteristic = this.gattService
				.getCharacteristic(UUID
						.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
		if (this.writeCharacteristic == null) {
			return;
		}

		// 设置数据特征值
		this.writeCharacteristic.setValue(data);

		// 写数据特征值
		this.gatt.writeCharacteristic(this.writeCharacteristic);
	}

	/**
	 * 向读写发送数据
	 * 
	 * @param data
	 */
	public void writeCommand(byte[] data) {
		Logger.logError("LBMeter", "qweqweqweqwe");

		// Same steps as writeControl() but aimed at the command characteristic that
		// sendChallenge() also writes; both methods overwrite the shared writeCharacteristic
		// field.
		if (this.gatt == null)
			return;

		// 取Gatt服务
		if (this.gattService == null) {
			this.gattService = this.gatt.getService(UUID
					.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if (this.gattService == null) {
				return;
			}
		}

		// 初始化GATT特征值
		this.writeCharacteristic = new BluetoothGattCharacteristic(
				UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"), 10, 0);

		// 取数据特征值
		this.writeCharacteristic = this.gattService
				.getCharacteristic(UUID
						.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
		if (this.writeCharacteristic == null) {
			return;
		}

		// 设置数据特征值
		this.writeCharacteristic.setValue(data);

		// 写数据特征值
		this.gatt.writeCharacteristic(this.writeCharacteristic);
	}

	/**
	 * Listener interfaces the GATT callback forwards to; each method receives the BluetoothGatt
	 * that raised the event.
	 */
	public static abstract interface DisconnectedListener {
		public abstract void onDisconnected(BluetoothGatt gatt);
	}

	public static abstract interface ConnectedListener {
		public abstract void onConnected(BluetoothGatt gatt);
	}

	public static abstract interface ConnectCallback {
		public abstract void onServicesDiscovered2(BluetoothGatt gatt);
	}

	/**
	 * Receives both notification changes and read results; registered through
	 * setCharacteristicListener().
	 */
	public static abstract interface DataCallback {

		public abstract void onCharacteristicChanged2(BluetoothGatt gatt,
				BluetoothGattCharacteristic pCharacteristic);

		public abstract void onCharacteristicRead2(BluetoothGatt gatt,
				BluetoothGattCharacteristic pCharacteristic, int status);
	}

}
