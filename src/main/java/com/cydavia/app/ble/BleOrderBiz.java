package com.cydavia.app.ble;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.cydavia.app.LogUtils;
import com.cydavia.app.PubParam;

/**
 * Requests to the device, written to the UART write characteristic ...cba of the connected
 * device. Each frame is [CMD_START][command] followed by the block being sent, if any.
 */
public class BleOrderBiz {

    public static void getBleData() {
        write(new byte[] {PubParam.CMD_START, PubParam.CMD_LCDMETERS});
    }

    public static void getParam() {
        write(new byte[] {PubParam.CMD_START, PubParam.CMD_READ});
    }

    public static void getSetting() {
        write(new byte[] {PubParam.CMD_START, PubParam.CMD_2022_11});
    }

    /** Sends the 102-byte parameter block back, with the write command in byte 1. */
    public static void setParam(byte[] block) {
        byte[] frame = block.clone();
        frame[1] = PubParam.CMD_WRITE;
        write(frame);
    }

    /** Sends the 82-byte setting block back, with the setting write command in byte 1. */
    public static void setSetting(byte[] block) {
        byte[] frame = block.clone();
        frame[1] = PubParam.CMD_2022_21;
        write(frame);
    }

    private static void write(byte[] frame) {
        BleManager.getInstance().write(PubParam.getInstance().bleDevice, FastBle.UUID_SERVICE, FastBle.UUID_WRITE, frame,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtils.e("FastBle", exception.getDescription());
                    }
                });
    }
}
