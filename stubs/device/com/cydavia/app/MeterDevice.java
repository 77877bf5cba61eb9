// Stand-in for the meter program's motor controller, the BLE UART device its FastBle link talks to, under Robolectric's Bluetooth shadows.
package com.cydavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Usage: {@code MeterDevice dev = new MeterDevice("LBMC-1", "00:11:22:33:44:55").readings(523, 125,
 * 1500, 35, 40, 4); dev.advertise();} then tap it in the list (or save its address as "mac" with
 * ShareUtils so a start connects by itself). It offers service ...cb7 with ...cb8 (notify) and
 * ...cba (write); once notify is on it answers [0x66][cmd]: 0x42 with the readings (little-endian
 * at 2, 4, 12, 18, 20, 22), 0x10 with the 102-byte parameter block, 0x11 with the 82-byte setting
 * block; written 0x20 / 0x21 frames replace those blocks. Connection and answers are posted to the
 * main looper. drop() drops the link.
 */
public class MeterDevice {
	static final String BASE = "0783b03e-8535-b5a0-7140-a304d2495cb";
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	/** Every frame the program wrote, in order. */
	public final List<byte[]> frames = new ArrayList<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic rx;
	private byte[] param = new byte[102];
	private byte[] setting = new byte[82];
	private int voltage, current, rpm, controllerTemp, motorTemp, gear;

	public MeterDevice(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Voltage and current in tenths (523 = 52.3 V), rpm, controller and motor temperatures, gear code. */
	public MeterDevice readings(int voltage, int current, int rpm, int controllerTemp, int motorTemp, int gear) {
		this.voltage = voltage;
		this.current = current;
		this.rpm = rpm;
		this.controllerTemp = controllerTemp;
		this.motorTemp = motorTemp;
		this.gear = gear;
		return this;
	}

	/** The 102-byte parameter block, answered to 0x10. */
	public MeterDevice param(byte[] block) {
		param = block.clone();
		return this;
	}

	/** The 82-byte setting block, answered to 0x11. */
	public MeterDevice setting(byte[] block) {
		setting = block.clone();
		return this;
	}

	public byte[] param() {
		return param.clone();
	}

	public byte[] setting() {
		return setting.clone();
	}

	/** Reports the advertisement (name, address) to every running LE scan. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
			cb.onLeScan(device, -60, new byte[0]);
	}

	public void drop() {
		final BluetoothGatt g = gatt;
		main.post(() -> shadowOf(g).notifyDisconnection(device.getAddress()));
	}

	private void accept(BluetoothGatt g) {
		gatt = g;
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BASE + "7"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(UUID.fromString(BASE + "8"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BASE + "a"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).allowCharacteristicNotification(rx);
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new Radio());
		main.post(() -> {
			if (!shadowOf(g).isClosed())
				shadowOf(g).notifyConnection(device.getAddress());
		});
	}

	/** The air between the program's callback and this device: passes everything on, hears writes. */
	private class Radio extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			hear(c.getValue().clone());
		}
	}

	private void hear(byte[] in) {
		if (in.length < 2 || in[0] != 0x66)
			return;
		frames.add(in);
		switch (in[1]) {
			case 0x42:
				byte[] m = new byte[24];
				put(m, 2, voltage, 2);
				put(m, 4, current, 2);
				put(m, 12, rpm, 4);
				put(m, 18, controllerTemp, 2);
				put(m, 20, motorTemp, 2);
				put(m, 22, gear, 2);
				send(0x42, m);
				break;
			case 0x10:
				send(0x10, param.clone());
				break;
			case 0x11:
				send(0x11, setting.clone());
				break;
			case 0x20:
				param = in;
				break;
			case 0x21:
				setting = in;
				break;
		}
	}

	private static void put(byte[] b, int at, int value, int len) {
		for (int i = 0; i < len; i++)
			b[at + i] = (byte) (value >> (8 * i));
	}

	/** Notifies [0x66][cmd][rest of the block] on the main looper, when notify is on through the CCC. */
	private void send(int cmd, final byte[] frame) {
		frame[0] = 0x66;
		frame[1] = (byte) cmd;
		final BluetoothGatt g = gatt;
		main.post(() -> {
			byte[] ccc = rx.getDescriptor(CCC).getValue();
			if (shadowOf(g).isClosed() || ccc == null || ccc[0] == 0)
				return;
			rx.setValue(frame);
			app.onCharacteristicChanged(g, rx, frame);
		});
	}
}
