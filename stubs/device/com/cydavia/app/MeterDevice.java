// Stand-in for the meter program's motor controller, the BLE UART device its FastBle link talks to, under Robolectric's Bluetooth shadows.
package com.cydavia.app;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Usage: {@code MeterDevice dev = new MeterDevice("LBMC-1", "00:11:22:33:44:55").readings(523, 125,
 * 1500, 35, 40, 4); dev.advertise();} then tap it in the list (or save its address as "mac" with
 * ShareUtils so a start connects by itself). It offers service ...cb7 with ...cb8 (notify) and
 * ...cba (write); once notify is on it answers [0x66][cmd]: 0x42 with the readings (little-endian
 * at 2, 4, 12, 18, 20, 22), 0x10 with the 102-byte parameter block, 0x11 with the 82-byte setting
 * block; written 0x20 / 0x21 frames replace those blocks. Connection and answers are posted to the
 * main looper. drop() drops the link.
 */
public class MeterDevice extends UartDevice {
	private BluetoothGattCharacteristic rx;
	private byte[] param = new byte[102];
	private byte[] setting = new byte[82];
	private int voltage, current, rpm, controllerTemp, motorTemp, gear;

	public MeterDevice(String name, String address) {
		super(name, address);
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

	@Override
	protected void offer(BluetoothGattService service) {
		rx = characteristic(service, "8", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		characteristic(service, "a", BluetoothGattCharacteristic.PROPERTY_WRITE);
	}

	@Override
	protected void hear(BluetoothGattCharacteristic c, byte[] in) {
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
	private void send(int cmd, byte[] frame) {
		frame[0] = 0x66;
		frame[1] = (byte) cmd;
		notify(rx, frame);
	}
}
