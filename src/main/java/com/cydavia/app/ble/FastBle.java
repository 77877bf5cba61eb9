package com.cydavia.app.ble;

import android.app.Application;
import android.content.Intent;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.cydavia.app.PubParam;

/**
 * The FastBle link to the device's UART service: notify on ...cb8 brings the device's frames
 * [CMD_START][command][payload], which are routed to PubParam by their command byte.
 */
public class FastBle {
    public static final String UUID_SERVICE = "0783b03e-8535-b5a0-7140-a304d2495cb7";
    public static final String UUID_NOTIFY = "0783b03e-8535-b5a0-7140-a304d2495cb8";
    public static final String UUID_WRITE = "0783b03e-8535-b5a0-7140-a304d2495cba";

    public static void init(Application app) {
        BleManager.getInstance().init(app);
    }

    public static void destroy() {
        BleManager.getInstance().disconnectAllDevice();
    }

    public static void getBleMessage(final BleDevice bleDevice, final OnBleAnalyzeDataBizCallBack callBack) {
        BleManager.getInstance().notify(bleDevice, UUID_SERVICE, UUID_NOTIFY, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                callBack.onNotifySuccess(bleDevice.getMac());
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                callBack.onNotifyFailure(bleDevice.getMac(), exception);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                analyzeData(data);
            }
        });
    }

    /** Meter data goes to getMeter, the parameter block to getParam, the setting block to getSetting. */
    static void analyzeData(byte[] data) {
        if (data.length < 2 || data[0] != PubParam.CMD_START) return;
        PubParam pub = PubParam.getInstance();
        if (data[1] == PubParam.CMD_LCDMETERS) {
            pub.getMeter(data);
        } else if (data[1] == PubParam.CMD_READ) {
            pub.getParam(data);
        } else if (data[1] == PubParam.CMD_2022_11) {
            pub.getSetting(data);
            // The parameters are all read, as the UART path tells after its last parameter frame.
            Intent intent = new Intent(PubParam.RECV_CMD);
            intent.putExtra("cmd", PubParam.CMD_READ);
            pub.sendBroadcast(intent);
        }
    }
}
