/*
 * Acts as the application object that owns the process-wide state of a meter app talking to a
 * motor controller: persisted settings, two-language UI strings, a receive buffer for controller
 * frames, parameter caches and trip logs. Bluetooth bytes enter through appendReceived, which
 * appends them to a 128-byte buffer and posts a message; the handler then repeatedly validates,
 * dispatches and removes complete frames through hasCompleteFrame, handleFrame and consumeFrame.
 * Outgoing commands are built by sendFrame and written through the registered BleController, and
 * nothing is sent until setSender has supplied one. Reading parameters is a two-step exchange
 * (0x10, then 0x11) whose second reply fills ParamStore and ends in a broadcast, while writes,
 * restores and status frames follow similar request/reply chains. Most state is static and shared
 * with the inner ParamStore, so onCreate must run first to create paramStore, the trip records and
 * the log paths.
 */
package com.lb.meter.gauge;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * 应用单例：保存全局配置，收发控制器协议帧并记录行程日志。
 */
public class PubParam extends Application {

    /**
     * Set only after a second read reply or a manual password check succeeds.
     */
    public static boolean readOk;
    public static boolean busy;
    /**
     * True once a status frame has been parsed; tickTimeout clears it again when status frames
     * stop arriving.
     */
    public static boolean dataReady;
    /**
     * Every parameter read, edit and write path is skipped unless this is 0; checkControllerId
     * sets it back to 0 on a recognised controller.
     */
    public static int errorState;
    /**
     * 0 selects the Chinese tables and any other value selects the English ones; toggleLanguage
     * flips it between 0 and 1.
     */
    public static int language;
    /**
     * Created in onCreate, so any method that reaches paramStore before then would fail.
     */
    public static ParamStore paramStore;

    private static PubParam instance;
    /**
     * Static, so it outlives individual screens; when null, sendFrame drops the frame without a
     * message.
     */
    private static BleController sender;

    /**
     * Holds unparsed received bytes from index 0 up to rxLength; frames are always parsed from the
     * front and shifted out afterwards.
     */
    private static byte[] rxBuffer = new byte[128];  // 缓冲区默认128字节
    private static int rxLength;                      // 接收到的字节数
    /**
     * Set to 1 when the controller accepts a restore request (0x81) and cleared when the following
     * 0x03 reply arrives, which then triggers a fresh parameter read.
     */
    private static int restoreFlag;                   // 恢复参数标志

    /**
     * Also used as the group index for getParamNames, so only 0 and 1 are usable values.
     */
    private static int dataSource;          // 数据源：0=控制器, 1=APP设置
    private static int password;            // 连接密码
    private static int wheelDiameter;       // 车轮直径
    private static float varRatio;          // 变比
    /**
     * Derived as wheelDiameter × 287.2672322442507 / varRatio and divided by the status-frame
     * period to get speed; it must be recomputed whenever either input changes.
     */
    private static float speedFactor;       // 速度换算系数
    /**
     * Overwritten by checkControllerId with the last word of blockA before the value is compared.
     */
    private static int controllerId = 65535; // 控制器标识码（0xFFFE 表示支持）

    /**
     * Filled in onCreate with the values 3 to 34 and sent as the 32-byte payload of the restore
     * commands 0x81 and 0x80.
     */
    private static byte[] defaultPayload = new byte[32]; // 默认32字节负载

    // 参数块缓存，分别位于参数数据的偏移 0、256、512 处
    private static short[] blockA = new short[16];
    /**
     * Only filled by parseParams and only read back by buildParamBytes.
     */
    private static short[] blockB = new short[32];
    private static short[] blockC = new short[48];

    private static final String[] actionNamesZh = {
        " 上传参数",
        " 下载参数",
        " 恢复默认参数",
        " 导入参数",
        " 导出参数",
        "PAIRING_"
    };

    private static final String[] actionNamesEn = {
        " Upload",
        " Download",
        " Default",
        " Import",
        " Export",
        "REQUEST"
    };

    private static final String[] actionDescZh = {
        " 把控制器中的参数上传到软件里",
        " 把软件中的参数下载到控制器里",
        " 把控制器中的参数恢复成默认值",
        " 把文件中的参数导入到软件里",
        " 把软件中的参数导出到文件里"
    };

    private static final String[] actionDescEn = {
        " The controller parameters is uploaded to the software",
        " The software parameters is downloaded to the controller ",
        " To restore the controller parameters to default values",
        " To import the file parameters to the software",
        " To export the software parameters to a file"
    };

    private static final String[] cancelMsgZh = {
        " 取消了上传参数",
        " 取消了下载参数",
        " 取消了恢复默认参数",
        " 取消了导出参数",
        " 取消了导入参数",
        " 导入参数成功 ",
        " 导入参数失败 ",
        " 导出参数成功 ",
        " 导出参数失败 "
    };

    private static final String[] cancelMsgEn = {
        " Cancel the upload parameters",
        " Cancel the download parameters",
        " Cancel the restore default parameters",
        " Canceled the export parameters",
        " Cancel the import parameters",
        " Import parameters success ",
        " Import parameters failed ",
        " Export parameters success ",
        " Export parameters failed "
    };

    private static final String[] dialogMsgZh = {
        " 确定",
        " 取消",
        " 修改参数",
        " 取消了修改参数",
        " 不能修改",
        " 读取参数成功",
        " 修改参数成功",
        " 修改参数失败",
        " 密码"
    };

    private static final String[] dialogMsgEn = {
        " OK",
        " Cancel",
        " Modify the parameters",
        " Canceled modify parameters",
        " Can not be modified",
        " Read parameter success",
        " Modify the parameters success",
        " Failed to modify the parameters",
        " Password"
    };

    private static final String[] connectMsgZh = {
        " 搜索设备",
        " 未在附近找到可用的蓝牙设备",
        " 连接设备",
        " 暂不支持该控制器版本",
        " 再按一次退出程序",
        " 连接密码错误"
    };

    private static final String[] connectMsgEn = {
        " Search devices",
        " Not found available Bluetooth devices in the vicinity",
        " Connecting devices",
        " The controller does not support the version",
        " Press again to exit the software",
        "Wrong password connection",
        "android.bluetooth.device.action."
    };

    private static final String[] onOffZh = {"0: 关闭", "1: 开启"};
    private static final String[] onOffEn = {"0: Close", "1: Open"};
    private static final String[] batteryVoltages = {"48", "36", "24"};
    private static final String[] percentValues = {"20", "40", "60", "80", "100"};

    private static final String[][] paramNamesZh = {
        {"FOC 控制器设置", "EBS使能", "倒车使能", "转把使能", "助力使能", "助力比 (0.1倍)",
         "电池标称电压 (V)", "过压保护值 (V)", "欠压保护值 (V)", "母线电流 (A)",
         "额定相电流 (A)", "正转最大速度 (rpm)", "倒车最大速度 (rpm)", "EBS相电流峰值 (A)",
         "加速率 (%)", "转把有效速度 (rpm)", "连接密码"},
        {"软件设置", "电动车轮径", "变速比"}
    };

    private static final String[][] paramNamesEn = {
        {"FOC Controller setting", "Regen braking enable", "Reverse enable",
         "Throttle enable", "PAS enable", "PAS Ratio (0.1 times)",
         "Nominal battery voltage (V)", "Overvoltage protection value (V)",
         "Undervoltage protection value (V)", "Battery drawn current (A)",
         "Rated phase current (A)", "Maximum Forward speed (rpm)",
         "Maximum Reverse speed (rpm)", "Max EBS phase Current (A)",
         "Acceleration (%)", "Throttle valid speed (rpm)", "Connection password"},
        {"APP setting", "Wheel diameter", "Variable ratio"}
    };

    /**
     * One shared array that getCurrentValues blanks and refills on every call, so callers holding
     * an earlier result see it change.
     */
    private static String[] currentValues = {
        "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
        "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"
    };

    public int width;                // 竖屏宽度：先是屏幕的，后是表盘的
    public int height;               // 竖屏高度：先是屏幕的，后是表盘的
    public int left;                 // 表盘的水平偏移
    public int status;               // 状态字
    public float speed;              // 当前速度
    public int rpm;                  // 转速 (rpm)
    public int top;                  // 表盘的垂直偏移
    public int assist;               // 助力输出
    public int torque;               // 扭矩信号
    public int current;              // 电机电流
    public int rpmPeriod;            // RPM计数周期
    public String logPath;           // 日志路径
    public String dataPath;          // 参数存储路径
    public TripRecord dailyLog;      // 当日里程
    public TripRecord sessionLog;    // 本次行程
    /**
     * Each slot is created in onCreate before loadLog runs, because both loadLog and saveLog call
     * methods on every slot they reach.
     */
    public TripRecord[] historyLogs = new TripRecord[20]; // 历史记录
    public int historyCount;         // 历史记录数量

    /**
     * Counts tickTimeout calls since the last status frame; parseStatusFrame resets it to 0.
     */
    private int retryCount = 0;      // 超时计数（超过15次清除状态数据）
    private int saveCounter = 0;     // 计数器（每5次采样自动保存）
    private SharedPreferences prefs = null;
    private String statusText = "";  // 状态显示文本

    /**
     * Built on the thread that creates the application, so frame parsing and the broadcasts it
     * sends run there rather than on the Bluetooth thread that calls appendReceived.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // appendReceived posts with sendEmptyMessage(0), whose arg1 is 0, so every posted
            // message is handled here.
            if(msg.arg1 == 0){
                synchronized(this){
                    // Drains every complete frame in the buffer in one pass, because a single
                    // Bluetooth chunk can hold several frames or finish an earlier partial one.
                    while(hasCompleteFrame()){
                        handleFrame();
                        consumeFrame();
                    }
                }
            }
            return false;
        }
    });

    /**
     * 处理参数读取响应的第二帧（0x11）
     */
    private void handleReadParams() {
        // Copies the second block's 32-byte payload (buffer offsets 3 to 34) into rawData, then
        // splits it, checks the controller id from blockA and compares the stored password; the
        // result goes out as the cmd extra of one broadcast: 16 on success, 0xfe for a wrong
        // password, 0xff for an unknown controller.
        if(errorState == 0){
            for(int i=0; i<32; i++){
                paramStore.rawData[i] = rxBuffer[i+3];
            }
            paramStore.commit();     // 拆分为使能字节与参数字
            // Relies on blockA having been filled by the earlier 0x10 reply in the same read
            // sequence.
            if(checkControllerId()){    // 检测控制器标识
                if(paramStore.isPasswordMatch()){
                    // Password matched!
                    readOk = true;
                    Intent intent = new Intent("lb.meter.ged.recv");
                    intent.putExtra("cmd", (byte)16);
                    sendBroadcast(intent);  // 发送广播通知界面刷新
                    Log.i("MyLog","s CMD_READ");
                }else{
                    // Password Error!
                    Intent intent = new Intent("lb.meter.ged.recv");
                    intent.putExtra("cmd", (byte)0xfe);
                    sendBroadcast(intent);  // 发送密码错误广播
                    Log.i("MyLog","s CMD_PASSWORD");
                }
            }else{
                Intent intent = new Intent("lb.meter.ged.recv");
                intent.putExtra("cmd", (byte)0xff);
                sendBroadcast(intent);  // 发送不支持广播
            }
        }
    }

    /**
     * 检查是否有完整的数据帧可用
     *
     * 帧格式：[0x66][命令][长度][负载][校验和]
     * - 长度：负载字节数（0-32）
     * - 校验和：前面所有字节按字节累加之和
     */
    private boolean hasCompleteFrame() {
        // Loops until the front of the buffer holds a whole valid frame or too few bytes remain;
        // each rejected start byte is skipped and the check repeats. Example: 66 10 00 76 passes,
        // because 0x66 + 0x10 + 0x00 = 0x76.
        int i;
        byte checksum;

        // The 4-byte minimum is an empty-payload frame: header, command, length and checksum.
        while(true) {
            // 数据不足4字节（最小帧长）
            if(rxLength < 4) {
                return false;
            }
            // 识别有效数据帧
            if(rxBuffer[0] != 0x01 && rxBuffer[0] == 0x66) {
                // 检查负载长度是否合法（≤32）
                if(rxBuffer[2] >= 0 && rxBuffer[2] <= 32) {
                    // 数据不足以形成完整帧
                    if(rxLength < (rxBuffer[2] + 4)) {
                        return false;
                    }

                    // 累加校验和
                    checksum = 0;
                    // The sum is kept in a byte, so it wraps modulo 256 just as sendFrame's does;
                    // after the loop i points at the checksum byte.
                    for(i=0; i<rxBuffer[2]+3; i++) {
                        checksum += rxBuffer[i];
                    }

                    // 检查校验和是否匹配
                    if(checksum == rxBuffer[i]) {
                        // Returning true leaves the frame in place at index 0 for handleFrame and
                        // consumeFrame.
                        return true;
                    }
                }
            }
            // 清除无效数据
            skipToFrameStart();
        }
    }

    /**
     * Assumes hasCompleteFrame has just validated the frame at the front, so length byte + 4 is
     * its full size; the remaining bytes are shifted down to index 0.
     */
    private static void consumeFrame() {
        int i;
        // Example: a status frame with a 32-byte payload removes 36 bytes.
        int consume = rxBuffer[2] + 4;

        if(rxLength < consume){
            return;
        }
        for(i=0; i<(rxLength - consume); i++){
            rxBuffer[i] = rxBuffer[i+consume];
        }
        rxLength -= consume;
    }

    /**
     * Discards bytes up to the next 0x66 after index 0, or empties the buffer when there is none.
     */
    private void skipToFrameStart() {
        int i;
        int j = 0;

        if(rxLength != 0){
            // The scan ends before the last byte, so a 0x66 that is the final byte is discarded
            // together with the rest.
            for(i=1;i<(rxLength-1);i++){
                if(rxBuffer[i] == 0x66){
                    j = i;
                    break;
                }
            }
            // j stays 0 only when no later 0x66 was found, which means nothing in the buffer can
            // start a frame.
            if (j == 0){
                rxLength = 0;
                return;
            }
        }
        for(i=0; i<(rxLength-j); i++){
            rxBuffer[i] = rxBuffer[i+j];
        }

        rxLength -= j;
    }

    /**
     * Decodes the first 16 payload words as big-endian values; it is only called after handleFrame
     * has checked the payload is 32 bytes.
     */
    private void unpackShorts(short[] out) {
        int count = 16;
        for(int i=0; i<count; i++){
            // Example: payload bytes 0x12, 0x34 become 0x1234; the & 0xFF stops sign extension of
            // negative bytes.
            out[i] = (short)(((short)(rxBuffer[3+i*2] & 0xFF) << 8) | (short)(rxBuffer[3+i*2 +1] & 0xFF));
        }
    }

    /**
     * Reads the fields of a 0x42 status frame at fixed payload positions and derives rpm and speed
     * from a period word.
     */
    private void parseStatusFrame() {
        status = rxBuffer[3] & 255;   // byte 1 - 状态字
        int period = rxBuffer[4] & 0x00FF;  // byte 2 - rpm Period
        rpmPeriod = period;
        if ((period > 0) && (period < 3)) {
            rpmPeriod = period / 3;
        }

        // The big-endian word in payload bytes 2–3 (buffer 5–6) becomes rpmPeriod and replaces
        // what the lines above stored.
        period = ((rxBuffer[5]  & 0x00FF) * 256) + (rxBuffer[6]  & 0x00FF);
        rpmPeriod = period;
        // A zero period, or one above 3500, is treated as standstill, which also keeps the
        // divisions below from dividing by zero.
        if ((rpmPeriod == 0) || (rpmPeriod > 14*250)) {
            rpm = 0;
            speed = 0.0f;
        } else {
            // Example with a period of 600, a 26 wheel diameter and ratio 1.0: rpm = 60000 / 600 =
            // 100 and speed = 7468.95 / 600 ≈ 12.45.
            rpm = 60000 / rpmPeriod;
            speed = speedFactor / rpmPeriod ;
        }
        assist = rxBuffer[7] & 0x00FF;
        // Payload bytes 5–6 (buffer 8–9) are not read; torque and current are big-endian words.
        torque   = ((rxBuffer[10]  & 0x00FF) * 256) + (rxBuffer[11]  & 0x00FF); // Torque
        current  = ((rxBuffer[12]  & 0x00FF) * 256) + (rxBuffer[13]  & 0x00FF); // Current
        // Resetting retryCount here restarts the timeout count that tickTimeout keeps.
        dataReady = true;
        retryCount = 0;
    }

    /**
     * 处理完整的数据帧（主解包循环）
     */
    private void handleFrame() {
        // Dispatches on the command byte at buffer index 1; frames with an unlisted command are
        // dropped without a reply.
        Intent intent;

        // Command 0x02 from the controller starts a parameter read by sending 0x10 with no
        // payload.
        if(rxBuffer[1] == (byte)0x02){
            // 发送读取命令
            sendFrame((byte)0x10, null, 0);
        // 参数读取响应 (0x10-0x1F)
        }else if((rxBuffer[1] & 0xF0) == (byte)0x10){
            // Read replies must carry exactly 32 bytes; shorter ones are ignored and consumed.
            if(rxBuffer[2] != 32) return;
            // The low nibble selects the block: 0 is the identification block stored in blockA, 1
            // is the parameter block handed to handleReadParams.
            int index = rxBuffer[1] & 0x0F;
            switch(index){
                case 0:
                    unpackShorts(blockA);
                    // Requests the second block, so a read always finishes with the 0x11 reply.
                    sendFrame((byte)0x11, null, 0);
                    break;

                case 1:
                    handleReadParams();
                    break;

                default:
                    break;
            }
        // 参数写入响应 (0x20-0x2F)
        }else if((rxBuffer[1] & 0xF0) == (byte)0x20){
            // Only the reply to block 1 (0x21, as sent by writeParams) continues the write by
            // sending 0x80 with the fixed payload.
            if((rxBuffer[1] & 0x0F) == 1){
                if(errorState == 0){
                    sendFrame((byte)0x80, defaultPayload, 32);
                }
            }
        // 状态帧
        }else if(rxBuffer[1] == 0x42){
            parseStatusFrame();
        }else if(rxBuffer[1] == (byte)0x03){
            // 0x03 ends both the write and the restore chains: settings are saved, the UI is told
            // with cmd 3, and after a restore the parameters are read again.
            saveSettings();
            intent = new Intent("lb.meter.ged.recv");
            intent.putExtra("cmd", (byte)3);
            sendBroadcast(intent);
            if(restoreFlag == 1){
                restoreFlag = 0;
                // 恢复完成后重新读取参数
                sendFrame((byte)0x10, null, 0);
            }
        }else if(rxBuffer[1] == (byte)0x81){
            // Marks that a restore is in progress, so the 0x03 reply that follows re-reads the
            // parameters.
            restoreFlag = 1;
            sendFrame((byte)0x80, defaultPayload, 32);
        }else if(rxBuffer[1] == (byte)0x04){
            // 0x04 is only passed on to the UI as a broadcast with cmd 4.
            intent = new Intent("lb.meter.ged.recv");
            intent.putExtra("cmd", (byte)4);
            sendBroadcast(intent);
        }
    }

    /**
     * 获取应用单例
     */
    public static PubParam getInstance() {
        // Set in onCreate, so this returns null if called before the application has been created.
        return instance;
    }

    /**
     * idx 0 is the controller group (17 entries, a title then 16 rows) and idx 1 the app group
     * (title, wheel diameter, ratio).
     */
    public String[] getParamNames(int idx) {
        if(language == 0){
            return paramNamesZh[idx];
        }
        return paramNamesEn[idx];
    }

    /**
     * Returns the range hint written by the last out-of-range check: ParamStore.displayText for
     * controller data, statusText for app data.
     */
    public String getValueText() {
        if(errorState == 0){
            if(dataSource == 0){
                return paramStore.displayText;
            }else{
                return statusText;
            }
        }
        return "";
    }

    /**
     * Type 1 gives the on/off labels, 2 the battery voltages, 3 the percentages; any other type
     * falls back to on/off.
     */
    public String[] getOptions(int type) {
        if(language == 0){
            if(type == 1) return onOffZh;
            if(type == 2) return batteryVoltages;
            if(type == 3) return percentValues;
            return onOffZh;
        }
        if(type == 1) return onOffEn;
        if(type == 2) return batteryVoltages;
        if(type == 3) return percentValues;
        return onOffEn;
    }

    public String getCancelMessage(int idx) {
        if(language == 0){
            return cancelMsgZh[idx];
        }
        return cancelMsgEn[idx];
    }

    /**
     * Index 0 matches the group title and stays blank; rows 1 and up hold display strings for the
     * current group, and every entry is blank while errorState is non-zero.
     */
    public String[] getCurrentValues() {
        try{
            for(int i=0;i<currentValues.length;i++){
                currentValues[i] = "";
            }
            // The group follows dataSource, so controller data fills 16 values and app data fills
            // 2.
            String[] names = getCurrentParamNames();
            for(int i=1;i<names.length;i++){        // names[0] 为分组标题
                if(errorState == 0){
                    if(dataSource == 0){            // 当后台数据来自控制器
                        // Shifted by one because ParamStore rows start at 0 while index 0 here is
                        // the title.
                        currentValues[i] = paramStore.getDisplayValue(i-1);
                    }else{                          // 当后台数据来自APP
                        // Example: diameter 26 and ratio 1.0 give "26" and "1.0".
                        if(i == 1){
                            currentValues[i] = String.format(Locale.US, "%d", wheelDiameter); // "车轮直径"
                        }else if(i == 2){
                            currentValues[i] = String.format(Locale.US, "%.1f", varRatio);     // "变速比"
                        }else{
                            currentValues[i] = "";
                        }
                    }
                }
            }
            return currentValues;
        }catch(Exception e){
            e.printStackTrace();
            return currentValues;
        }
    }

    /**
     * Returns 0.0 for null or text that is not a number, so callers cannot tell 0 from bad input.
     */
    public float parseFloatSafe(String input) {
        try{
            return Float.parseFloat(input);
        }catch(Exception e){
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Parses as a float and truncates, so "26.9" gives 26 and "-3.7" gives -3; bad input gives 0.
     */
    public int parseIntSafe(String input) {
        try{
            return (int)Float.parseFloat(input);
        }catch(Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 查询指定功能的名字:上传、下载、恢复默认、导入、导出
     */
    public String getActionName(int idx) {
        if(language == 0) {
            return actionNamesZh[idx];
        }
        return actionNamesEn[idx];
    }

    /**
     * Re-checks the stored value of a controller row; it returns true when that value is out of
     * range (the meaning validateValue uses) and false for app rows or while errorState is set.
     */
    public boolean validateParam(int group, int row) {
        if(errorState != 0) return false;
        if(group != 0) return false;
        String value = paramStore.getDisplayValue(row); // 获取原值
        return paramStore.validateValue(row, value);    // 校验原值
    }

    /**
     * Like the range checks it calls, returns true when the value is out of range and false when
     * it is accepted, and also false whenever errorState is non-zero.
     */
    public boolean validateInput(int row, String value) {
        if(errorState == 0) {
            if(dataSource == 0) {
                return paramStore.validateValue(row, value); // 范围判断
            }
            return checkRangeText(row, value);
        }
        return false;
    }

    /**
     * Packs the cached blocks into a 1024-byte image: big-endian words at offsets 0, 256 and 512,
     * and the raw parameter bytes at 768, the layout parseParams reads back.
     */
    public byte[] buildParamBytes() {
        byte[] out = new byte[1024];

        for(int i=0; i<out.length; i++){
            out[i] = 0;
        }

        try{
            int i=0;
            // Example: a word 0x1234 becomes bytes 0x12, 0x34 at offsets 2i and 2i + 1.
            for(i=0; i<blockA.length; i++){
                out[0 + i*2 +1] = Integer.valueOf(blockA[i] & 0x00FF).byteValue();
                out[0 + i*2] = Integer.valueOf((blockA[i] >> 8) & 0x00FF).byteValue();
            }
            for(i=0; i<blockB.length; i++){
                out[256 + i*2 +1] = Integer.valueOf(blockB[i] & 0x00FF).byteValue();
                out[256 + i*2] = Integer.valueOf((blockB[i] >> 8) & 0x00FF).byteValue();
            }
            for(i=0; i<blockC.length; i++){
                out[512 + i*2 +1] = Integer.valueOf(blockC[i] & 0x00FF).byteValue();
                out[512 + i*2] = Integer.valueOf((blockC[i] >> 8) & 0x00FF).byteValue();
            }
            // The 32 parameter bytes are copied as they are, so their own little-endian word order
            // is kept.
            for(i=0; i<paramStore.rawData.length; i++){
                out[768 + i] = paramStore.rawData[i];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Starts the read sequence; the reply handling in handleFrame sends the follow-up 0x11
     * request.
     */
    public void requestRead() {
        synchronized(this){
            sendFrame((byte)0x10, null, 0);
        }
    }

    /**
     * 接收蓝牙数据
     */
    public void appendReceived(byte[] data, int length) {
        // Zero or negative lengths are ignored.
        if(length <= 0) return;
        // Example: with 100 bytes buffered and 40 arriving, 40 exceeds the 28 free bytes, so the
        // old bytes are dropped and the new chunk is stored from index 0.
        if(length > rxBuffer.length - rxLength){
            // 缓冲区空间不足，丢弃已缓存数据
            rxLength = 0;
            // A chunk larger than the whole buffer is dropped too, and the buffer is left empty.
            if(length > rxBuffer.length) return;
        }
        System.arraycopy(data, 0, rxBuffer, rxLength, length);
        // The message posted next makes the handler parse the new bytes on its own thread.
        rxLength += length;
        // 异步处理：不阻塞蓝牙接收
        handler.sendEmptyMessage(0);
    }

    /**
     * 保存参数到SharedPreferences
     */
    public void saveSettings() {
        // Does nothing until onCreate has opened the preferences; language, password, wheel
        // diameter and ratio are the only values kept across restarts.
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("language", language);
        editor.putInt("password", password);
        editor.putInt("diameter", wheelDiameter);
        editor.putFloat("varradio", varRatio);
        // commit writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }

    /**
     * 发送协议帧（核心发送逻辑）
     */
    public void sendFrame(byte cmd, byte[] payload, int len) {
        // Builds a frame 0x66, cmd, len, payload, checksum, where the checksum is the byte sum of
        // everything before it. Example: cmd 0x10 with no payload gives 66 10 00 76.
        synchronized(this){
            // Nothing is sent, and no error is raised, when there is no sender or the payload is
            // longer than 252 bytes.
            if(sender != null && len <= 252){
                int frameLen = len + 4;
                byte[] packet = new byte[frameLen];

                packet[0] = 0x66;
                packet[1] = cmd;
                // The length is stored in one byte, and the receive side only accepts 0 to 32.
                packet[2] = (byte) len;

                // 复制负载
                if(len > 0){
                    System.arraycopy(payload, 0, packet, 3, len);
                }

                // 计算校验和
                packet[len+3] = 0;
                // The byte addition wraps modulo 256, the same sum that hasCompleteFrame checks.
                for(int i=0; i<(len+3); i++){
                    packet[len+3] += packet[i];
                }

                // 36字节的帧分成两包发送
                if(frameLen != 36){
                    // Frames of any length other than 36 go out in a single write.
                    sender.writeCommand(packet);
                }else{
                    // A 32-byte payload gives a 36-byte frame, which is written as two 18-byte
                    // halves.
                    byte[][] chunks = new byte[2][18];
                    for(int j=0; j<2; j++){
                        for(int k=0; k<18; k++){
                            chunks[j][k] = packet[j*18 + k];
                        }
                    }
                    for(int j=0; j<2; j++){
                        sender.writeCommand(chunks[j]);
                        try {
                            // Pauses 300 ms after each half, so a 36-byte send blocks the caller
                            // for about 600 ms while holding the lock.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // 输出帧头日志（负载可能含连接密码，不输出）
                String logMsg = "";
                // Only the header bytes are logged.
                for(int i=0; i<3; i++){
                    logMsg += String.format("%02x ", packet[i]);
                }
                Log.i("MyLog", "SendCmd ["+logMsg+"]");
            }
        }
    }

    /**
     * The sender is stored statically, so it stays in use for the whole process until replaced.
     */
    public void setSender(BleController sender) {
        PubParam.sender = sender;
    }

    /**
     * 状态帧超时计数，超过15次后清除状态数据
     */
    public void tickTimeout() {
        // Clears the live readings on the 17th call in a row without a status frame; once past the
        // limit every further call clears them again until a status frame resets the count.
        if(retryCount > 15){
            dataReady = false;
            status = 0;
            torque = 0;
            current = 0;
            rpm = 0;
            assist = 0;
            speed = 0.0f;
            return;
        }
        retryCount++;
    }

    /**
     * 0 makes edits and displays use the controller parameters, 1 the app settings; getParamNames
     * and getParamName use it as an index, so no other value works.
     */
    public void setDataSource(int source) {
        dataSource = source;
    }

    /**
     * Controller rows go to ParamStore; for app data, row 0 is the wheel diameter and row 1 the
     * ratio, and any other row is ignored.
     */
    public void setParamValue(int row, String value) {
        try{
            if(errorState != 0) return;
            if(dataSource == 0){
                paramStore.setValue(row, value);
                // Row 15 maps to the password word, so the static password is updated too, to keep
                // the displayed value and isPasswordMatch consistent with the edit.
                if(row == 15){
                    password = parseIntSafe(value);
                }
                return;
            }
            if(row == 0){
                wheelDiameter = parseIntSafe(value);
                // Out-of-range diameters fall back to 26 instead of being rejected, e.g. "150"
                // stores 26.
                if(wheelDiameter < 1 || wheelDiameter > 100){
                    wheelDiameter = 26;
                }
            }else if(row == 1){
                varRatio = parseFloatSafe(value);
                // Ratios below 0.2 or above 100 fall back to 1.0.
                if(varRatio < 0.2 || varRatio > 100.0f){
                    varRatio = 1.0f;
                }
            }else{
                return;
            }
            // Recomputed after either change so the next status frame uses the new wheel setup;
            // for example, diameter 26 with ratio 2.0 gives about 3734.47.
            speedFactor = (float)(wheelDiameter * 287.2672322442507 / varRatio);
            saveSettings();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only changes ParamStore's enable bits when controller data is shown; the change reaches the
     * controller only after writeParams.
     */
    public void setFlag(int index, boolean enabled) {
        try{
            if(errorState == 0 && dataSource == 0){
                paramStore.setBit(index, enabled);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tags 0, 1 and 2 set the 48, 36 and 24 V voltage and protection levels; other tags change
     * nothing.
     */
    public void setBatteryPreset(int tag) {
        try{
            if(errorState == 0 && dataSource == 0){
                paramStore.setPreset(tag);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the typed password as the app's password and compares it with the password word last
     * read from the controller; it is saved only when they match.
     */
    public boolean checkPassword(String value) {
        password = parseIntSafe(value);
        if(paramStore.isPasswordMatch()){
            saveSettings();
            readOk = true;
            return true;
        }
        return false;
    }

    /**
     * Packs the edited flags and words back into rawData and sends them as block 1 (0x21); the
     * controller's 0x21 reply makes handleFrame continue with 0x80.
     */
    public void writeParams() {
        synchronized(this){
            if(errorState == 0){
                saveSettings();
                // Must come before the send because the payload is rawData itself.
                paramStore.encodeStore();
                // With 32 bytes the frame is 36 long, so sendFrame splits it and blocks for about
                // 600 ms.
                sendFrame((byte)0x21, paramStore.rawData, 32);
            }
        }
    }

    /**
     * APP设置的范围检查，返回 true 表示超出范围
     */
    public boolean checkRangeText(int row, String value) {
        // Also stores a hint such as " x=150   [1 ≤ x ≤ 100]" in statusText for getValueText; rows
        // other than 0 and 1 return false and leave the text unchanged.
        if(row == 0){
            int num = parseIntSafe(value);
            statusText = String.format(Locale.US, " x=%d   [%d ≤ x ≤ %d]", num, 1, 100);
            if(num < 1 || num > 100){
                return true;
            }
        }else if(row == 1){
            float num = parseFloatSafe(value);
            statusText = String.format(Locale.US, " x=%.3f   [%.1f ≤ x ≤ %.0f]", num, 0.2f, 100.0f);
            if(num < 0.2f || num > 100.0f){
                return true;
            }
        }
        return false;
    }

    /**
     * 本次行程有效时保存日志并重新加载记录
     */
    public void startNewTrip() {
        // An invalid session means nothing has been recorded yet, so there is nothing to close.
        if(sessionLog.valid){
            saveLog();
            dailyLog = new TripRecord();
            sessionLog = new TripRecord();
            // Reloading after the save puts the session just written at the head of the history
            // and brings back the daily record from the file.
            loadLog();
        }
    }

    /**
     * 检查控制器标识（blockA[15]=0xFFFE 表示支持）
     */
    public boolean checkControllerId() {
        // The id is the last word of the identification block, masked to 0–65535; only 65534 is
        // accepted, and a mismatch leaves errorState as it was.
        controllerId = blockA[15] & 0x0000FFFF;
        if(controllerId == 65534){
            errorState = 0;
            return true;
        }
        return false;
    }

    /**
     * 加载历史行程记录
     */
    public void loadLog() {
        // Reads the first line as the daily record and up to 20 further lines as history, stopping
        // at the first line that does not parse (parseCsvLine returns 0 on success).
        int count;

        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logPath)));
            String firstLine = reader.readLine();
            if(firstLine != null){
                // If the first line is missing or does not parse, historyCount is left as it was.
                if(dailyLog.parseCsvLine(firstLine) == 0){
                    // Counts the daily line plus each history line parsed, so it ranges from 1 to
                    // 21.
                    historyCount = 1;
                    for(count=0; count<20; count++){
                        String nextLine = reader.readLine();
                        if(nextLine == null) break;
                        if(historyLogs[count].parseCsvLine(nextLine) != 0) break;
                        historyCount++;
                    }
                    reader.close();
                    Log.i("MyLog","LoadLog ["+logPath+"]");
                    return;
                }
            }
            reader.close();
        }catch(Exception e){
            e.printStackTrace();
            Log.i("MyLog","LoadLog Error");
        }
    }

    /**
     * 保存当日与历史行程记录
     */
    public void saveLog() {
        // Overwrites the whole file on each save: the daily record, the current session, then
        // history entries up to the first invalid one.
        try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logPath)))){
            if(dailyLog.valid){
                writer.write(dailyLog.toCsvLine());
                writer.newLine();
            }
            if(sessionLog.valid){
                writer.write(sessionLog.toCsvLine());
                writer.newLine();
            }
            for(int i=0; i<20; i++){
                if(!historyLogs[i].valid) break;
                // historyLogs[0] is skipped when its start time matches the session's, so a
                // session already reloaded into history is not written a second time.
                if(i != 0){
                    writer.write(historyLogs[i].toCsvLine());
                    writer.newLine();
                }else if(historyLogs[0].formatStartTime().compareTo(sessionLog.formatStartTime()) != 0){
                    writer.write(historyLogs[i].toCsvLine());
                    writer.newLine();
                }
            }
            writer.close();
            // Asks the media scanner to index the file so it shows up for other apps and over USB.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(logPath))));
        }catch(Exception e){
            e.printStackTrace();
            Log.i("MyLog","Save Log ["+logPath+"] Error");
        }
    }

    /**
     * 记录一次采样到当日与本次行程，每5次保存一次日志
     */
    public void recordSample() {
        // Invalid records are reset first so the sample starts a new daily record or session
        // instead of adding to empty ones.
        if(!dailyLog.valid){
            dailyLog.reset();
        }
        if(!sessionLog.valid){
            sessionLog.reset();
        }

        sessionLog.update(speed, rpm, torque, current);
        dailyLog.update(speed, rpm, torque, current);

        // Saves on every fifth sample; for example samples 5, 10 and 15 write the file, so up to
        // four samples can be lost if the process ends.
        saveCounter++;
        if(saveCounter >= 5){
            saveCounter = 0;
            saveLog();
        }
    }

    /**
     * 切换界面语言
     */
    public void toggleLanguage() {
        // Only the stored flag changes; text already shown keeps its language until it is fetched
        // again.
        language = language == 0 ? 1 : 0;
        saveSettings();
    }

    /**
     * 加载设置、初始化日志路径并读取历史记录
     */
    @Override
    public void onCreate() {
        // Order matters: paramStore and the settings come first, speedFactor needs the clamped
        // settings, and loadLog needs the records and logPath created below.
        super.onCreate();
        instance = this;

        // Creating paramStore here means controller parameters start as all zeros until the first
        // read.
        paramStore = new ParamStore();
        this.prefs = getSharedPreferences("GoldenMotor", Context.MODE_PRIVATE);
        language = prefs.getInt("language", 0);
        password = prefs.getInt("password", 0);

        wheelDiameter = this.prefs.getInt("diameter", 0);

        // getFloat throws when the stored value under this key is not a float, which lands on the
        // 1.0 default.
        try {
            varRatio = this.prefs.getFloat("varradio", 0.0f);
        } catch (Exception e) {
            varRatio = 1.0f;
        }

        // A missing diameter reads as 0, so a first launch ends up with 26 and ratio 1.0.
        if (wheelDiameter <= 0 || wheelDiameter > 100) {
            wheelDiameter = 26;
        }
        if (varRatio <= 0.0f || varRatio > 100.0f) {
            varRatio = 1.0f;
        }

        // Example: 26 × 287.2672322442507 / 1.0 ≈ 7468.95.
        speedFactor = (float) (wheelDiameter * 287.2672322442507 / varRatio);

        // The fixed restore payload holds the bytes 3, 4, ... 34.
        for (int i = 0; i < defaultPayload.length; i++) {
            defaultPayload[i] = (byte) (i + 3);
        }

        dailyLog = new TripRecord();
        sessionLog = new TripRecord();

        for (int i = 0; i < 20; i++) {
            historyLogs[i] = new TripRecord();
        }

        File logDir;
        // Uses a folder on external storage when it is mounted, otherwise a folder under the
        // file-system root; mkdir creates only that one level.
        if (Environment.getExternalStorageState().equals("mounted")) {
            logDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GoldenMotor");
        } else {
            logDir = new File("/GoldenMotor");
        }

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        // logPath holds the trip log; dataPath is only set here.
        logPath = logDir.getAbsolutePath() + File.separator + "GoldenMotor.log";
        dataPath = logDir.getAbsolutePath() + File.separator + "GoldenMotor.dat";

        loadLog();
    }

    /**
     * Starts the restore chain: the controller answers 0x81, handleFrame sends 0x80, and the final
     * 0x03 triggers a fresh read.
     */
    public void restoreDefaults() {
        synchronized(this){
            // The password is reset and saved right after the request is sent, without waiting for
            // the controller's reply.
            sendFrame((byte)0x81, defaultPayload, 32);
            password = 0;
            saveSettings();
        }
    }

    /**
     * 从1024字节的参数数据中解析各参数块
     */
    public void parseParams(byte[] data) {
        // Reverses buildParamBytes; data must hold at least 800 bytes, and a shorter array throws
        // part way, which is caught and leaves the blocks partly updated.
        int i;
        try{
            for(i=0; i<16; i++){
                blockA[i] = (short)(((short)(data[0 + i*2 +0] & 0xFF) << 8) | (short)(data[0 + i*2 +1] & 0xFF));
            }
            for(i=0; i<32; i++){
                blockB[i] = (short)(((short)(data[256 + i*2 +0] & 0xFF) << 8) | (short)(data[256 + i*2 +1] & 0xFF));
            }
            for(i=0; i<48; i++){
                blockC[i] = (short)(((short)(data[512 + i*2 +0] & 0xFF) << 8) | (short)(data[512 + i*2 +1] & 0xFF));
            }
            // Fills rawData from offset 768 and then splits it with commit so that flags and words
            // match the imported bytes.
            for(i=0; i<paramStore.rawData.length; i++){
                paramStore.rawData[i] = data[768 + i];
            }

            paramStore.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Index 0–4 selects upload, download, restore, import or export.
     */
    public String getActionDesc(int idx) {
        if(language == 0) {
            return actionDescZh[idx];
        }
        return actionDescEn[idx];
    }

    /**
     * The English table has one more entry than the Chinese one, so indexes 0–5 work in both
     * languages.
     */
    public String getConnectMessage(int idx) {
        if(language == 0){
            return connectMsgZh[idx];
        }
        return connectMsgEn[idx];
    }

    public String getDialogMessage(int idx) {
        if(language == 0) {
            return dialogMsgZh[idx];
        }
        return dialogMsgEn[idx];
    }

    public int getDataSource() {
        return dataSource;
    }

    /**
     * Returns the title entry of the group; idx must be 0 or 1.
     */
    public String getParamName(int idx) {
        if(language == 0){
            return paramNamesZh[idx][0];
        }
        return paramNamesEn[idx][0];
    }

    /**
     * 获取参数分组数量
     */
    public int getParamCount() {
        // Both language tables have two groups, so this is 2.
        return paramNamesZh.length;
    }

    /**
     * 获取当前数据源对应的参数名称
     */
    public String[] getCurrentParamNames() {
        // Works because dataSource 0 and 1 line up with the controller and app groups.
        return getParamNames(dataSource);
    }

    /**
     * 控制器参数存储：原始字节与拆分后的使能字节、参数字
     */
    private class ParamStore {
        /**
         * The 32-byte block 1 payload as received or as about to be written; bytes 0–5 are flags,
         * 6–29 words, and 30–31 are left untouched by encodeStore.
         */
        public byte[] rawData;
        /**
         * Byte-sized parameters; flags[0] holds the four enable bits, flags[2] the battery
         * voltage, and flags[3] and flags[4] the protection levels.
         */
        public byte[] flags;
        /**
         * Twelve 16-bit parameters; words[8] is the scaled phase current and words[10] the
         * password.
         */
        public short[] words;
        /**
         * Range hint from the last validateValue call that set one, shown by getValueText.
         */
        public String displayText;
        /**
         * Maps a display row to a storage slot: slots 0–5 are flags, slots 6–17 are words[slot -
         * 6]. For example row 9 maps to slot 14 (phase current) and row 15 to slot 16 (password);
         * rows past 20 are out of bounds.
         */
        private int[] indexMap = new int[]{0,0,0,0,1,2,3,4,5,14,6,15,7,8,17,16,9,10,11,12,13};

        /**
         * Starts with every parameter at zero, so the password word is 0 until the first read.
         */
        public ParamStore() {
            int i;

            this.rawData = new byte[32];
            this.flags = new byte[6];
            this.words = new short[12];

            for(i=0; i<rawData.length; i++){
                rawData[i] = 0;
            }

            for(i=0; i<flags.length; i++){
                flags[i] = 0;
            }

            for(i=0; i<words.length; i++){
                words[i] = 0;
            }
            this.displayText = "";
        }

        /**
         * Little-endian, unlike the big-endian blocks: bytes 0x34, 0x12 give 0x1234.
         */
        private short readWord(int offset) {
            return (short)(((short)(rawData[offset] & 0xFF)) + (short)(rawData[offset+1] & 0xFF) * 256);
        }

        // flags[0] 的位：bit0 EBS，bit1 倒车，bit2 转把，bit3 助力
        public void setBit(int index, boolean bitValue) {
            // Only indexes 0–3 change a bit; any other index is ignored.
            if (index == 0) {  // 0x1 - ebs使能
                if (bitValue)
                    this.flags[0] = (byte) (this.flags[0] | 0x1);   // flags[0] |= 0x1
                else
                    this.flags[0] = (byte) (this.flags[0] & (~0x1)); // flags[0] &= ~0x1
            } else if (index == 1) {  // 0x2 - 倒车使能
                if (bitValue)
                    this.flags[0] = (byte) (this.flags[0] | 0x2);
                else
                    this.flags[0] = (byte) (this.flags[0] & (~0x2));
            } else if (index == 2) {  // 0x4 - 转把使能
                if (bitValue)
                    this.flags[0] = (byte) (this.flags[0] | 0x4);
                else
                    this.flags[0] = (byte) (this.flags[0] & (~0x4));
            } else if (index == 3) {  // 0x8 - 助力使能
                if (bitValue)
                    this.flags[0] = (byte) (this.flags[0] | 0x8);
                else
                    this.flags[0] = (byte) (this.flags[0] & (~0x8));
            }
        }

        /*
         * flags 取自 rawData[0..5]
         * words 取自 rawData[6..29]，每两个字节为一个小端16位值
         * words[10] 为连接密码
         */
        public void commit() {
            // Must run after rawData changes so that flags, words and the password check see the
            // new bytes.
            int i;

            for (i = 0; i < this.flags.length; i++) {
                this.flags[i] = this.rawData[i];
            }
            for (i = 0; i < this.words.length; i++) {
                // Words start after the six flag bytes, so word i comes from bytes 6 + 2i and 7 +
                // 2i.
                this.words[i] = readWord((i * 2) + this.flags.length);
            }
        }

        /**
         * Returns true when the value is out of range and false when it is accepted; rows 0–3 are
         * on/off switches and always pass.
         */
        public boolean validateValue(int row, String value) {
            int min;
            int max;
            int num;

            // These rows take their values from option lists, so no range applies.
            if (row < 4) {
                return false;
            }
            // Truncates, so "30.9" is checked as 30.
            num = parseIntSafe(value);
            if (row == 4) { // 助力比
                min = 10;
                max = 100;
            } else if (row == 5) { // 电池标称电压 48, 36, 24
                // Voltage is checked against a set, not a range, and the hint is only written when
                // the value fails.
                if ((num == 48) || (num == 36) || (num == 24)) {
                    return false;
                }
                this.displayText = String.format(Locale.US, " x=%d   {48, 36, 24}",
                        num);
                return true;
            } else if (row == 6) { // 过压保护值
                // Protection limits depend on the voltage already stored in flags[2], not on one
                // being edited, so a new battery preset has to be applied first.
                if (this.flags[2] == 48) {
                    min = 61;
                    max = 65;
                } else if (this.flags[2] == 36) {
                    min = 48;
                    max = 65;
                } else if (this.flags[2] == 24) {
                    min = 36;
                    max = 65;
                } else {
                    // With an unknown stored voltage the range becomes [-1, -1], which rejects any
                    // non-negative value.
                    min = -1;
                    max = -1;
                }
            } else if (row == 7) { // 欠压保护值
                if (this.flags[2] == 48) {
                    min = 34;
                    max = 48;
                } else if (this.flags[2] == 36) {
                    min = 27;
                    max = 36;
                } else if (this.flags[2] == 24) {
                    min = 19;
                    max = 24;
                } else {
                    min = -1;
                    max = -1;
                }
            } else if (row == 8) { // 母线电流
                min = 10;
                max = 30;
            } else if (row == 9) { // 额定相电流
                min = 35;
                max = 70;
            } else if (row == 10) { // 正转最大速度
                min = 100;
                max = 700;
            } else if (row == 11) { // 倒车最大速度
                min = 15;
                max = 380;
            } else if (row == 12) { // EBS相电流峰值
                min = 20;
                max = 80;
            } else if (row == 13) { // 加速率
                min = 0;
                max = 100;
            } else if (row == 14) { // 转把有效速度
                min = 0;
                max = 700;
            } else if (row == 15) { // 连接密码
                min = 0;
                max = 9999;
            } else {
                min = -1;
                max = -1;
            }
            // Example: row 8 with "35" sets " x=35   [10 ≤ x ≤ 30]" and returns true.
            this.displayText = String.format(Locale.US, " x=%d   [%d ≤ x ≤ %d]", num, min, max);
            if (num < min || num > max) {
                return true;
            }
            return false;
        }

        /**
         * Reverses commit: flags go back to bytes 0–5 and each word is written low byte first from
         * byte 6, so rawData is ready for writeParams to send.
         */
        public void encodeStore() {
            int i;

            for(i=0; i<this.flags.length; i++){
                this.rawData[i] = this.flags[i];
            }

            for(i=0; i<this.words.length; i++){
                // Example: word 0x1234 is written as 0x34 then 0x12.
                this.rawData[this.flags.length + i*2 + 1] = Integer.valueOf((this.words[i] >> 8) & 0xFF).byteValue();
                this.rawData[this.flags.length + i*2] = Integer.valueOf(this.words[i] & 0xFF).byteValue();
            }
        }

        /**
         * Turns a display row into the text shown for it: an on/off label for the enable bits,
         * amps for the phase current, the app's password for the password row, and the plain
         * number otherwise.
         */
        public String getDisplayValue(int index) {
            // Slots from 18 up would match neither branch and give raw 0.
            int slot = indexMap[index];
            int raw = 0;

            // Flag bytes are read unsigned, so a stored 0xC8 shows as 200 rather than -56.
            if(slot < this.flags.length){
                raw = this.flags[slot] & 0xFF;
            }else if( slot < this.flags.length + this.words.length){
                raw = this.words[slot - this.flags.length] & 0xFFFF;
            }
            //---------------------------获取使能接口参数----------------------------
            if(slot == 0){
                // Rows 0–3 share slot 0 and each picks its own bit; bit 0 = 1 gives "1: Open" in
                // English.
                if(index == 0){     //0x01 - ebs使能
                    if(PubParam.language == 0){
                        return PubParam.onOffZh[(raw >> 0) & 0x01];
                    }else{
                        return PubParam.onOffEn[(raw >> 0) & 0x01];
                    }
                }
                if(index == 1){     //0x02 - 倒车使能
                    if(PubParam.language == 0){
                        return PubParam.onOffZh[(raw >> 1) & 0x01];
                    }else{
                        return PubParam.onOffEn[(raw >> 1) & 0x01];
                    }
                }
                if(index == 2){     //0x04 - 转把使能
                    if(PubParam.language == 0){
                        return PubParam.onOffZh[(raw >> 2) & 0x01];
                    }else{
                        return PubParam.onOffEn[(raw >> 2) & 0x01];
                    }
                }
                if(index == 3){     //0x08 - 助力使能
                    if(PubParam.language == 0){
                        return PubParam.onOffZh[(raw >> 3) & 0x01];
                    }else{
                        return PubParam.onOffEn[(raw >> 3) & 0x01];
                    }
                }
            //--------------------额定相电流（按10/7换算存储）---------------------------
            } else if (slot == 14){
                // The phase current is stored as amps × 10 / 7, so 35 A is stored as 50 and 70 A
                // as 100. A search through 35–70 recovers exact amps. Values outside that set fall
                // back to raw × 7 / 10.
                int i = 35;
                // Example: raw 52 gives 51 at i = 36 and 52 at i = 37, so it shows "37"; raw 200
                // matches nothing and shows 200 × 7 / 10 = 140.
                while(i <= 70) {
                        if (raw == (i * 10 / 7)){
                            break;
                        }
                    i++;
                }
                if( i > 70){
                    return String.format(Locale.US, "%d",
                            raw*7/10);
                }else{
                    return String.format(Locale.US, "%d",
                            i);
                }
            //--------------------password                       -------------------------------
            }else if(slot == 16){
                // Shows the app's password rather than the stored word, so the password read from
                // the controller is not displayed.
                return String.format(Locale.US, "%d",
                            PubParam.password);
            }
            return String.format(Locale.US, "%d",
                        raw);
        }
        //--------------------设置电池参数数据---------------------------
        public void setPreset(int tag) {
            // Each preset sets the voltage and both protection levels together; for 48 V those are
            // 62 and 42.
            if (tag == 0) {
                this.flags[2] = 48;    // 48V电池
                this.flags[3] = 62;    // 过压保护值
                this.flags[4] = 42;    // 欠压保护值
                return;
            } else if (tag == 1) {
                this.flags[2] = 36;    // 36V电池
                this.flags[3] = 52;    // 过压保护值
                this.flags[4] = 31;    // 欠压保护值
                return;
            } else if (tag == 2) {
                this.flags[2] = 24;    // 24V电池
                this.flags[3] = 36;    // 过压保护值
                this.flags[4] = 20;    // 欠压保护值
            }
        }

        /**
         * Writes a row's new value into flags or words in its stored form; rawData changes only
         * when encodeStore runs.
         */
        public void setValue(int index, String value) {
            int slot = indexMap[index];

            // Values equal to the current display text are skipped, so an unchanged phase current
            // is not re-encoded; for example "37" would give 370 / 7 = 52 again.
            if( value.compareTo(getDisplayValue(index)) != 0 ){
                if(slot < this.flags.length){
                    // A row mapped to slot 0 replaces the whole enable byte, not a single bit; the
                    // byte cast keeps only the low 8 bits, so 300 is stored as 44.
                    this.flags[slot] = (byte)parseIntSafe(value);
                }else if(slot < this.flags.length + this.words.length){
                    if(slot == 14){
                        // Amps are stored × 10 / 7, rounded down, so 35 A is stored as 50.
                        this.words[slot - this.flags.length] =
                                (short)((parseIntSafe(value)*10)/7);
                    }else{
                        this.words[slot - this.flags.length] =
                                (short)(parseIntSafe(value));
                    }

                }
            }
        }

        /**
         * Compares the unsigned password word (0–65535) with the app's password; both are 0 before
         * any read, so they match then.
         */
        public boolean isPasswordMatch() {
            return ((this.words[10] & 0xFFFF) == PubParam.password);
        }

    }
}
