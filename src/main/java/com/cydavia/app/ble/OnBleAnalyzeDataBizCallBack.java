package com.cydavia.app.ble;

import com.clj.fastble.exception.BleException;

/**
 * Tells whether notify on the device's UART characteristic was turned on.
 */
public interface OnBleAnalyzeDataBizCallBack {
    void onNotifySuccess(String mac);

    void onNotifyFailure(String mac, BleException exception);
}
