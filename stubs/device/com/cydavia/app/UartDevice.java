// The common part of the device stand-ins (MeterDevice, GaugeDevice) under Robolectric's Bluetooth shadows.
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
 * A named device at an address that takes every connectGatt: it offers service ...cb7 (the
 * characteristics a subclass lays out in offer()), posts the connection to the main looper, hands
 * each write to hear() and notifies through notify(). drop() drops the link.
 */
public abstract class UartDevice {
	static final String BASE = "0783b03e-8535-b5a0-7140-a304d2495cb";
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	/** Every frame the program wrote, in order. */
	public final List<byte[]> frames = new ArrayList<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	protected UartDevice(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Adds the characteristics (made with characteristic()) to the service, on each connection. */
	protected abstract void offer(BluetoothGattService service);

	/** A value the program wrote to c. */
	protected abstract void hear(BluetoothGattCharacteristic c, byte[] in);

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
		offer(service);
		shadowOf(g).addDiscoverableService(service);
		for (BluetoothGattCharacteristic c : service.getCharacteristics())
			if (c.getDescriptor(CCC) != null)
				shadowOf(g).allowCharacteristicNotification(c);
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new Radio());
		main.post(() -> {
			if (!shadowOf(g).isClosed())
				shadowOf(g).notifyConnection(device.getAddress());
		});
	}

	/** Characteristic ...cb + last, with a CCC descriptor when it notifies. */
	protected static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String last, int props) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(BASE + last), props, 0);
		if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
			c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(c);
		return c;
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
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			app.onCharacteristicChanged(g, c);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			hear(c, c.getValue().clone());
		}
	}

	/** Notifies value through c (on the main looper) when the program has turned notify on through the CCC. */
	protected void notify(final BluetoothGattCharacteristic c, final byte[] value) {
		final BluetoothGatt g = gatt;
		main.post(() -> {
			byte[] ccc = c.getDescriptor(CCC).getValue();
			if (shadowOf(g).isClosed() || ccc == null || ccc[0] == 0)
				return;
			c.setValue(value);
			app.onCharacteristicChanged(g, c, value);
		});
	}
}
