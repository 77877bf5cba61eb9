// Stand-in for the gauge program's motor controller, the BLE device BleController talks to, under Robolectric's Bluetooth shadows.
package com.lb.meter.gauge;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.cydavia.app.UartDevice;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Usage: {@code GaugeDevice dev = new GaugeDevice("LingBo", "00:11:22:33:44:55").password(1234)
 * .status(2, 500, 3, 120, 45); dev.advertise();} then tap it in the list (or let a saved address
 * connect). It offers the service with ...cb8 (notify), ...cb9 (write, notify) and ...cba
 * (write), answers the challenge with BleController's own key tables and the frames
 * [0x66][cmd][len][payload][sum]: 0x10 block A, 0x11 the 32-byte parameter block, 0x42 status,
 * 0x21 keeps the written block, 0x80 stores it (0x03, or 0x04 after failStore(true)), 0x81
 * restores the first block and answers 0x81. Connection and answers are posted to the main
 * looper, answers in 20-byte notifications. drop() drops the link; quiet(true) stops status.
 */
public class GaugeDevice extends UartDevice {
	private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	private BluetoothGattCharacteristic data, command;
	private byte[] params = new byte[32];
	private byte[] defaults = new byte[32];
	private byte[] written;
	private boolean supported = true, failStore, quiet;
	private int status, period, assist, torque, current;

	public GaugeDevice(String name, String address) {
		super(name, address);
	}

	/** Block A word 15: 0xFFFE when supported. */
	public GaugeDevice supported(boolean on) {
		supported = on;
		return this;
	}

	/** The 32-byte parameter block; also what 0x81 restores. */
	public GaugeDevice params(byte[] block) {
		params = block.clone();
		defaults = block.clone();
		return this;
	}

	/** The password word (words[10], little-endian at bytes 26-27) of the block. */
	public GaugeDevice password(int value) {
		params[26] = defaults[26] = (byte) value;
		params[27] = defaults[27] = (byte) (value >> 8);
		return this;
	}

	public GaugeDevice status(int status, int period, int assist, int torque, int current) {
		this.status = status;
		this.period = period;
		this.assist = assist;
		this.torque = torque;
		this.current = current;
		return this;
	}

	public GaugeDevice failStore(boolean fail) {
		failStore = fail;
		return this;
	}

	/** While quiet, status polls go unanswered. */
	public GaugeDevice quiet(boolean on) {
		quiet = on;
		return this;
	}

	public byte[] params() {
		return params.clone();
	}

	@Override
	protected void offer(BluetoothGattService service) {
		data = characteristic(service, "8", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		command = characteristic(service, "9", BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		characteristic(service, "a", BluetoothGattCharacteristic.PROPERTY_WRITE);
		rx.reset();
	}

	@Override
	protected void hear(BluetoothGattCharacteristic c, byte[] in) {
		if (!c.getUuid().equals(command.getUuid()))
			return;
		if (rx.size() == 0 && in.length == 6 && in[0] == 1) {
			answerChallenge(in);
			return;
		}
		if (rx.size() == 0 && in[0] != 0x66)
			return; // start commands [2,0] need no answer
		rx.write(in, 0, in.length);
		byte[] b = rx.toByteArray();
		if (b.length < 3 || b.length < (b[2] & 0xFF) + 4)
			return;
		rx.reset();
		int n = (b[2] & 0xFF) + 3;
		byte sum = 0;
		for (int i = 0; i < n; i++)
			sum += b[i];
		if (sum != b[n])
			return;
		frames.add(b);
		byte[] payload = Arrays.copyOfRange(b, 3, n);
		switch (b[1] & 0xFF) {
			case 0x10:
				byte[] a = new byte[32];
				if (supported) {
					a[30] = (byte) 0xFF;
					a[31] = (byte) 0xFE;
				}
				send(0x10, a);
				break;
			case 0x11:
				send(0x11, params);
				break;
			case 0x42:
				if (!quiet)
					send(0x42, new byte[] { (byte) status, 0, (byte) (period >> 8), (byte) period, (byte) assist, 0, 0,
							(byte) (torque >> 8), (byte) torque, (byte) (current >> 8), (byte) current });
				break;
			case 0x21:
				written = payload;
				send(0x21, new byte[0]);
				break;
			case 0x80:
				if (!failStore && written != null)
					params = written;
				send(failStore ? 0x04 : 0x03, new byte[0]);
				break;
			case 0x81:
				params = defaults.clone();
				written = null; // the 0x80 that follows stores the defaults
				send(0x81, new byte[0]);
				break;
		}
	}

	/** The challenge is [1, i, k^x0..k^x3] with k = mixTable[i]; the answer [1, k, k^x0..k^x3]. */
	private void answerChallenge(byte[] in) {
		int[] xor = ReflectionHelpers.getStaticField(BleController.class, "xorKeys");
		int[] mix = ReflectionHelpers.getStaticField(BleController.class, "mixTable");
		int k = mix[in[1]];
		for (int i = 0; i < 4; i++)
			if (in[2 + i] != (byte) (k ^ xor[i]))
				return;
		notify(command, new byte[] { 1, (byte) k, (byte) (k ^ xor[0]), (byte) (k ^ xor[1]), (byte) (k ^ xor[2]), (byte) (k ^ xor[3]) });
	}

	private void send(int cmd, byte[] payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = 0x66;
		f[1] = (byte) cmd;
		f[2] = (byte) payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] += f[i];
		for (int i = 0; i < f.length; i += 20)
			notify(data, Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
	}
}
