/*
 * Keeps the app-wide state for a Bluetooth LE motor controller: protocol command codes, localized
 * UI strings, the editable parameter tables and the live meter readings. Outgoing frames are built
 * in sendCmd as start byte, command code, length, payload and an additive checksum. Incoming bytes
 * go through recvData into recvBuf, and the handler callback then loops parseRecv, doRecvCmd and
 * trimCmd once per complete frame. doRecvCmd dispatches on the command byte: it chains the read
 * requests 18→19→1A→1D and the write steps 28→29→2A→2D→store, and reports results as RECV_CMD
 * broadcasts. The two protocol variants are selected by isNew2022, which a handshake reply with a
 * non-empty payload turns on. onCreate must run before getInstance returns anything and before pM0
 * or mParaModel are used.
 */
package com.cydavia.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.cydavia.app.ble.BleOrderBiz;
import com.cydavia.app.ble.FastBle;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Mixes static and instance state: recvBuf, pM0, iCurGroup and the parameter tables are static and
 * shared by every instance, while meter readings and mParaModel live on the instance that
 * getInstance returns.
 */
public class PubParam extends Application {
	public static final String TAG = "Cydavia";

	// 协议定义
	public static final byte CMD_INVALID = (byte)0xFF; // 无效数据
	/**
	 * Sync byte that begins every frame built by sendCmd; parseRecv and trimRecv search for it to
	 * find frame boundaries.
	 */
	public static final byte CMD_START = (byte)0x66; // 起始字
	/**
	 * A reply to this code with a zero length byte keeps the older protocol; a reply with a
	 * non-zero length byte switches to the 2022 commands.
	 */
	public static final byte CMD_SHAKEHAND = (byte)0x02; // 握手命令码
	/**
	 * doRecvCmd answers this reply with saveConfig and a broadcast; if storeDefault is set, it
	 * also issues a fresh CMD_READ.
	 */
	public static final byte CMD_STORE_OK = (byte)0x03; // 保存OK
	public static final byte CMD_STORE_ERR = (byte)0x04; // 保存错误

	/**
	 * Sent with storeBuf as payload after the CMD_2D echo, and after the controller acknowledges
	 * CMD_RESET_DEFAULT.
	 */
	public static final byte CMD_STORE_FLASH   = (byte)0x80; // 存储到FLASH
	/**
	 * Last step of the older defaultData sequence; its echo sets storeDefault so that the later
	 * store result triggers a re-read.
	 */
	public static final byte CMD_RESET_DEFAULT = (byte)0x81; // 恢复默认值
	public static final byte CMD_PASSWORD      = (byte)0xFE; // 口令验证
	
	/**
	 * Its reply carries the scaling words para5, para6, para9, para10 and para11, which recv18,
	 * recv19, send28 and send29 use to convert between raw values and amps or volts.
	 */
	public static final byte CMD_READ = (byte)0x10; // 通讯读取参数
	public static final byte CMD_WRITE = (byte)0x20; // 通讯修改参数
	public static final byte CMD_LCDMETERS = (byte)0x42; //	码表数据

	
	/**
	 * Older-protocol write codes; in doRecvCmd, the controller's echo of 28, 29 and 2A triggers
	 * the next write, and the echo of 2D triggers the flash store.
	 */
	public static final byte CMD_28	= (byte)0x28; // M0参数1
	public static final byte CMD_29	= (byte)0x29; // M0参数2
	public static final byte CMD_2A	= (byte)0x2A; // M0参数3
	public static final byte CMD_2B	= (byte)0x2B; // M0参数4
	public static final byte CMD_2C	= (byte)0x2C; // M0参数5
	public static final byte CMD_2D	= (byte)0x2D; // M0参数6
	
	/**
	 * Older-protocol read codes; each reply to 18, 19 and 1A requests the next block, 1D ends the
	 * chain, and the 1B and 1C handlers do nothing.
	 */
	public static final byte CMD_18	= (byte)0x18; // M0参数1
	public static final byte CMD_19	= (byte)0x19; // M0参数2
	public static final byte CMD_1A	= (byte)0x1A; // M0参数3
	public static final byte CMD_1B	= (byte)0x1B; // M0参数4
	public static final byte CMD_1C	= (byte)0x1C; // M0参数5
	public static final byte CMD_1D	= (byte)0x1D; // M0参数6

	public static final byte CMD_2022_11 = (byte) 0x11; // READ
	/**
	 * Has the same byte value as CMD_1A, so doRecvCmd tells the two apart only through isNew2022;
	 * the same applies to CMD_2022_2A and CMD_2A.
	 */
	public static final byte CMD_2022_1A = (byte) 0x1A; // PARAM1
	public static final byte CMD_2022_2A = (byte) 0x2A;
	public static final byte CMD_2022_21 = (byte) 0x21; // PARAM2
	/**
	 * Sent after a 2A reply whose length byte is 0; the controller answers with CMD_2022_3A.
	 */
	public static final byte CMD_2022_31 = (byte) 0x31; // store
	/**
	 * A length byte of 1 in this reply means the store succeeded; any other value is broadcast as
	 * CMD_STORE_ERR.
	 */
	public static final byte CMD_2022_3A = (byte) 0x3A; // store result
	/**
	 * 2022 reset-to-default request; the matching 4A reply with length byte 1 makes doRecvCmd call
	 * readData.
	 */
	public static final byte CMD_2022_41 = (byte) 0x41;
	public static final byte CMD_2022_4A = (byte) 0x4A;
	public static final byte CMD_2022_51 = (byte) 0x51;
	/**
	 * Carries meter data in the 2022 protocol and is decoded by RecvMeter, the same way as
	 * CMD_LCDMETERS.
	 */
	public static final byte CMD_2022_5A = (byte) 0x5A;

	public static final int LOG_MAX = 20;
	public static final int LOG_ROW = 13;
	
	/**
	 * Intent action for every result broadcast from doRecvCmd; the "cmd" extra holds CMD_READ,
	 * CMD_STORE_OK or CMD_STORE_ERR.
	 */
	public static final String RECV_CMD = "lb.meter.ged.recv";
	/**
	 * The largest frame: 32 payload bytes plus 4 framing bytes. A frame of exactly this size is
	 * split into two 18-byte writes by sendCmd.
	 */
	private final int CMD_MAX_LEN = 36;
	/**
	 * Framing overhead (start, code, length, checksum), which is also the size of a frame with an
	 * empty payload.
	 */
	private final int CMD_MIN_LEN = 4;
	
	/**
	 * Set true after a completed read chain, a matching password, a 2022 parameter reply or
	 * getSetting.
	 */
	public static boolean bValidDev = false;
	/**
	 * Set true by each meter frame; setCommState clears it after more than 15 calls in a row
	 * without one.
	 */
	public static boolean bComm = false;
	public static boolean bConnect;
	/**
	 * Chooses between writeBuftoUart2 and writeBuftoUart for every send.
	 */
	public boolean isNew = true;
	/**
	 * Only ever set to true in this class, by a handshake reply with a payload; it then steers
	 * readData, defaultData, getTItem and the code overlaps in doRecvCmd.
	 */
	public boolean isNew2022 = false;
	
	/**
	 * 0 selects the _cn string tables; any other value selects the _en tables. The value is
	 * persisted by saveConfig.
	 */
	public static int iLanguage = 0;
	/**
	 * Compared with word 10 of pM0 by bPwd; validPwd sets it from user input.
	 */
	private static int iPassword = 0;
	private static int iDiameter = 0; // 码表轮径
	private static float fVarradio = 0; // 码表变比Var_radio
	/**
	 * Derived in onCreate from iDiameter and fVarradio; RandomData uses it to turn rpm into
	 * fSpeedNew.
	 */
	private static float fRadio = 0; // 码表轮径系数

	public int iWidth = 0;
	public int iHeight = 0;
	public int iLeft = 0;
	public int iTop = 0;

	public int iTemp = 0;
	public int iBatt = 0;
	public int iCurrOld = 0;
	public int iRpm = 0; // 转速
	public float fSpeedOld = 0; // 车轮转速
	public float fSpeedNew = 0; // 车轮转速
	/**
	 * Static, so the current group is shared app-wide; it picks the row for getItem() and gates
	 * setParamBit, setVol and getLimitMsg, which act only when it is 0.
	 */
	private static int iCurGroup = 0;

	/**
	 * 0 means no fault, 1–8 come from the fault byte and 9–14 from the status byte, as decoded in
	 * RecvMeter.
	 */
	public int iState = 0; // M0状态
	public int iUser = 0; // M0用户标定
	public int iVol = 0; // M0电压
	public int iCurr = 0; // M0电流
	public int gear = 0; // 助力档位
	public float iSpeed = 0; // M0车速
	/**
	 * Filled only under the 2022 protocol, as two zero-padded fields joined by a colon.
	 */
	public String totalTime = "00:00";
	/**
	 * Set from 11 ASCII bytes of the 2022 handshake reply.
	 */
	public String mVersion = "";
	public int controllerTempture = 0; // 控制器温度
	public int motorTempture = 0; // 电机温度
	/**
	 * Nearly every method acts only when this is 0. GetVar sets it to 0, and a static int also
	 * starts at 0.
	 */
	public static int devType; // 设备类型 0M0
	
	private static PubParam instance;
	private static BluetoothLeClass mmBle;
	/**
	 * Reassembly buffer for incoming Bluetooth chunks; recvLen counts the valid bytes from index
	 * 0, and once parseRecv returns true a complete frame starts at index 0.
	 */
	private static byte[] recvBuf = new byte[128];
	/**
	 * onCreate fills it with the bytes 0x03 through 0x22; it is the payload for CMD_STORE_FLASH
	 * and CMD_RESET_DEFAULT.
	 */
	private static byte[] storeBuf = new byte[32];
	private static int recvLen = 0;
	/**
	 * Set to 1 when the reset is acknowledged, so that the following CMD_STORE_OK issues one
	 * CMD_READ and clears it.
	 */
	private static int storeDefault;
	
	public static ParamM0 pM0;
	public BleDevice bleDevice = null;
	
	// M0数据
	public static boolean bMeter = false;
	/**
	 * Seconds between log saves; UpdateLog saves after iLogTime*4 calls, so the default of 5 saves
	 * on every 20th call.
	 */
	private static int iLogTime = 5;
	public String logFileName;
	public String paramFileName;
	public ParaModel mParaModel;
	public LogData logCur;
	private int iSaveTimes = 0;
	public String iSpeedUnits = "";

	// 字符串数据
	private static final String[] sTitle_cn = {"", "", "", "", "", ""};
	
	/**
	 * Indexed by getTitle; index 5 has no matching sDesc entry, because the description tables
	 * hold five items.
	 */
	private static final String[] sTitle_en = { 
		" Upload", " Save Settings", " Default", " Import", " Export", "REQUEST"
	};

	private static final String[] sDesc_cn = { 
		" 把控制器中的参数上传到软件里", 
		" 把软件中的参数下载到控制器里",
	 	" 把控制器中的参数恢复成默认值", 
	 	" 把文件中的参数导入到软件里",
		" 把软件中的参数导出到文件里"
	};

	private static final String[] sDesc_en = { 
		" The controller parameters is uploaded to the software",
		" The software parameters are downloaded to the controller ",
		" To restore the controller parameters to default values", 
		" To import the file parameters to the software",
		" To export the software parameters to a file"
	};

	private static final String[] sMsg_cn = { 
		" 取消了上传参数", 
		" 取消了下载参数",
		"", 
		" 取消了导出参数", 
		" 取消了导入参数",
		" 导入参数成功 ",
		"", 
		" 导出参数成功 ", 
		" 导出参数失败 "
	};

	private static final String[] sMsg_en = { 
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

	private static final String[] sDlg_cn = {
		"", "", "", 
		"", "", "", 
		"", "", ""
	};

	private static final String[] sDlg_en = { 
		"", " Cancel", " Modify the parameters", 
		" Canceled modify parameters", " Can not be modified",
		" Read parameter success",
		" Modify the parameters success", 
		" Failed to modify the parameters", " Password"
	};

	private static final String[] sDev_cn = {
		"", "", "", 
		"", "", ""
	};
	
	private static final String[] sDev_en = { 
		" Search devices", 
		" Not found available Bluetooth devices in the vicinity",
		" Connecting devices", 
		" The controller does not support the version", 
		" Press again to exit the software",
		"Wrong password connection", 
		"android.bluetooth.device.action."
		};

	private static final String[] sList1_cn= {
		"", ""
	};

	/**
	 * Indexed by a single bit (0 or 1) in ParamM0.Param2Str, so each on/off flag maps to one of
	 * these two labels.
	 */
	private static final String[] sList1_en= {
			"0: Close", "1: Open"
	};
	
	private static final String[] sList2 = {
			"48", "36", "24"
	};
	
	private static final String[] sList3 = {
			"20", "40", "60", "80", "100"
	};
	
	/**
	 * Returned by getList(4); every other index returns sList5.
	 */
	private static final String[] sList4= {
			"120", "96", "72", "60", "48", "36", "24"
	};
	
	private static final String[] sList5= {
			"", "mile/h"
	};
	
	public int getGroup()
	{
		return iCurGroup;
	}
	
	public void setGroup(int group)
	{
		iCurGroup = group;
	}
	
	/**
	 * Counts the rows of sItem_cn, which is 2.
	 */
	public int getGroupNum() {
		return sItem_cn.length;
	}
	/**
	 * The first string of each sItem row is the group heading; the remaining strings are item
	 * labels.
	 */
	public String getGroupName(int idx)
	{
		return iLanguage == 0 ? sItem_cn[idx][0] : sItem_en[idx][0];
	}
	
	private static final String[][] sItem_cn = {
		{
			"", "", "", "", "", 
			"", "", 
			"", "", "", 
			"", "", 
			"", "", 
			"", "", ""
		},
		{
			"", "", ""
		}
	};

	/**
	 * Row 0 is a heading plus 16 item labels and row 1 is a heading plus 2; getItem returns a
	 * whole row, heading included.
	 */
	private static final String[][] sItem_en = { 
		{
			"FOC Controller setting", "Regen braking enable", "Reverse enable",
			"Throttle enable", "PAS enable", "PAS Ratio (0.1 times)",
			"Nominal battery voltage (V)", "Overvoltage protection value (V)", "Undervoltage protection value (V)",
			"Battery drawn current (A)", "Rated phase current (A)",
			"Maximum Forward speed (rpm)", "Maximum Reverse speed (rpm)",
			"Max EBS phase Current (A)", "Acceleration (%)","Throttle valid speed (rpm)",
	 		"Connection password"
		},
		{
			"APP setting", "Wheel diameter", "Variable ratio"
		},
	};

	private static String[] sParam = {
		"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", 
		"0", "0", "0", "0", "0", "0", "0", "0", "0", "0"
	};
	
	private static final String[] tTitle_cn = {"", "", "",
			"", "", "",
			""};
		private static final String[] tTitle_en = {"Setting", "Motor Parameters", "Voltage Parameters",
				"Current Parameters", "Speed Parameters", "3-Gears Func Setting", "APP Setting"};
	private static final String[][] tItem_cn = {
		{
			"", "", ""
		},
		{
			"", "", "", "", ""
		},
		{
			"最大相线电流(A)", "", "最大输入电流(A)"
		},
		{
			""
		},
		{
			"运动模式电流(%)", "", "节能模式电流(%)"
		},
		{
			"", ""
		}};

	/**
	 * Like tItem_cn except that row 4 has six entries, matching the six values that send2022_21
	 * sends.
	 */
	private static final String[][] tItem_cn_2022 = {
		{
			"", "", ""
		},
		{
			"", "", "", "", ""
		},
		{
			"最大相线电流(A)", "", "最大输入电流(A)"
		},
		{
			""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", ""
		}};

	private static final String[][] tItem_en = { 
		{
			"Phase Angle", "Pole Pairs", "Motor Rated Speed(rpm)"
		},
		{
			"Battery Nominal Voltage(V)","Maximum Working Voltage(V)", "Minimum Working Voltage(V)", 
			"Undervoltage Protection Value(V)","Voltage of Current Decrease(V)"
		},
		{
			"Maximum Phase Current(A)", "Motor Start-Up Phase Current(A)","Battery Drawn Current Limit(A)"
		},
		{
			"Acceleration"			
		},		
		{	
			"Sports Gear Current Limit Ratio(%)","Normal Gear Current Limit Ratio(%)", 
			"ECO Gear Current Limit Ratio(%)"		
		},
		{
			"LOG Record Interval(s)","Speed Unit"
		}};

	private static final String[][] tItem_en_2022 = { 
		{
			"Phase Angle", "Pole Pairs", "Motor Rated Speed(rpm)"
		},
		{
			"Battery Nominal Voltage(V)","Maximum Working Voltage(V)", "Minimum Working Voltage(V)",
			"Undervoltage Protection Value(V)","Voltage of Current Decrease(V)"
		},
		{
			"Maximum Phase Current(A)", "Motor Start-Up Phase Current(A)","Battery Drawn Current Limit(A)"
		},
		{
			"Acceleration"			
		},		
		{	
			"Sports Gear Current Limit Ratio(%)","Normal Gear Current Limit Ratio(%)",
			"ECO Gear Current Limit Ratio(%)","Bus Current(A)","Phase Current(A)",
			"Reversing Output Ratio(%)"
		},
		{
			"LOG Record Interval(s)","Speed Unit"
		}};

	/**
	 * Display values for the tabs, one row per group. setTParam fills them from mParaModel,
	 * setParam overwrites them with user edits, and the send methods parse them back. Row 4 has
	 * six slots so it fits both the three-item older layout and the six-item 2022 layout.
	 */
	private static final String[][] tParam = {
		{
			"0", "0", "0"
		},
		{
			"0", "0", "0", "0", "0"
		},
		{
			"0", "0", "0"
		},
		{
			"0"
		},
		{
			"0", "0", "0","0","0","0"
		},
		{
			"0", ""
		}
	};
	
	// 固件数据
	private static short vParam0[] = new short[16]; // 参数I
	/**
	 * The three vParam arrays hold 16-bit words that file2Param and param2file exchange with
	 * 1024-byte file images; vParam0[15] is the word GetVar tests.
	 */
	private static short vParam1[] = new short[32]; // 参数II
	private static short vParam2[] = new short[48]; // 状态参数
	private static int Version_Info = 0xFFFF;
	private SharedPreferences mShared = null;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static PubParam getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		FastBle.init(this);
		CrashReport.initCrashReport(getApplicationContext(),"",false);
		// Published before the rest of the setup, so getInstance already returns this object while
		// mParaModel and pM0 are still being created.
		instance = this;
		mParaModel = new ParaModel();
		pM0 = new ParamM0();

		mShared = getSharedPreferences("Ezoutboard", 0);
		iLanguage = mShared.getInt("language", 0);
		iPassword = mShared.getInt("password", 0);

		//轮径、变比初始化
		iDiameter = mShared.getInt("diameter", 0);
		iLogTime = mShared.getInt("LogTime", 5);
		iSpeedUnits = mShared.getString("SpeedUnits","");
		// getFloat throws ClassCastException when the key holds a value of another type; the catch
		// then falls back to a ratio of 1.
		try {
			fVarradio = mShared.getFloat("varradio", 0);
		}
		catch(Exception e)  {
			fVarradio = (float)1.0;
		}
		
		// 初始化参数
		if (iDiameter <= 0 || iDiameter > 100) {
			iDiameter = 26;
		}
		
		if (fVarradio <= 0 || fVarradio > 100) {
			fVarradio = 1;
		}
		// With the defaults, 26 * 287.2672322442507 / 1 gives about 7468.95.
		fRadio = (float) (iDiameter * 287.2672322442507 / fVarradio);

		// 初始化存储
		for (int i = 0; i < storeBuf.length; i++) {
			storeBuf[i] = (byte) (0x3 + i);
		}
		
		// M0参数
		logCur = new LogData();
		
		// 创建文件夹目录
		File file;
		// Uses a folder under external storage when it is mounted and a root-level folder
		// otherwise; mkdir creates only one level and its result is not checked.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// SDCard相关目录
			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "Ezoutboard");
		} else {
			file = new File(File.separator + "Ezoutboard");
		}
		if (!file.exists()) {
			file.mkdir();
		}
		
		BleManager.getInstance().init(this);
	}
	
	/**
	 * Does nothing before onCreate has set mShared; commit writes synchronously on the calling
	 * thread.
	 */
	public void saveConfig() {
		if (mShared == null)
			return;
		
		SharedPreferences.Editor editor = mShared.edit();
		editor.putInt("language", iLanguage);
		editor.putInt("password", iPassword);
		editor.putInt("diameter", iDiameter);
		editor.putFloat("varradio", fVarradio);
		editor.putInt("LogTime", iLogTime);
		editor.putString("SpeedUnits",iSpeedUnits);
		editor.commit();
	}
	
	public void CloseLog() {
		
	}
	
	public void LoadLog() {
		
	}
	
	public void SaveLog(String date, String s) {
		DBHelper.getInstance(instance).save(date, s);
	}
	
	public void UpdateLog() {
		// A fresh record is started whenever the previous one has been saved and invalidated.
		if (!logCur.bValid) logCur.Init();
		logCur.UpdateData(iSpeed, iRpm, iVol, iCurr, motorTempture, controllerTempture, gear);
		// Example: with iLogTime 5, the 20th call saves the record, resets the counter and marks
		// the record invalid, so the next call starts a new one.
		if (++iSaveTimes >= (iLogTime * 4)) { // 要保存
			iSaveTimes = 0;
			if (logCur.bValid) this.SaveLog(logCur.getStartDate(), logCur.Data2Str());
			logCur.bValid = false;
		}
	}
	
	public void changeLang() {
		if (iLanguage == 0)
			iLanguage = 1;
		else
			iLanguage = 0;
		// Both the toggle and the persistence happen here, so callers need not call saveConfig.
		saveConfig();
	}

	public String getTitle(int idx) {
		return (iLanguage == 0) ? sTitle_cn[idx] : sTitle_en[idx];
	}
	
	public String getTabTitle(int idx) {
		return (iLanguage == 0) ? tTitle_cn[idx] : tTitle_en[idx];
	}
	
	public String getDesc(int idx) {
		return (iLanguage == 0) ? sDesc_cn[idx] : sDesc_en[idx];
	}

	public String getMsg(int idx) {
		return (iLanguage == 0) ? sMsg_cn[idx] : sMsg_en[idx];
	}

	public String getDlg(int idx) {
		return (iLanguage == 0) ? sDlg_cn[idx] : sDlg_en[idx];
	}

	public String getDev(int idx) {
		return (iLanguage == 0) ? sDev_cn[idx] : sDev_en[idx];
	}

	/**
	 * Any index other than 4, including 5, returns sList5.
	 */
	public String[] getList(int idx) {
		if (idx == 4)
			return sList4;
		else if (idx == 5)
			return sList5;
		else
			return sList5;
	}
	
	public String[] getItem() {
		return getItem(iCurGroup);
	}
	
	public String[] getItem(int index) {
		return (iLanguage == 0) ? sItem_cn[index] : sItem_en[index];
	}

	/**
	 * The 2022 tables differ only in row 4, so the index meaning is the same for both protocols.
	 */
	public String[] getTItem(int index)
	{
		if(isNew2022){
			return (iLanguage == 0) ? tItem_cn_2022[index] : tItem_en_2022[index];
		}else {
			return (iLanguage == 0) ? tItem_cn[index] : tItem_en[index];
		}
	}
	public String[] getTParam(int index) {
		return tParam[index];
	}

	public void setTParam() {
		// Locale.US keeps "." as the decimal separator, which the later Double.valueOf calls in
		// send29 and send2022_21 need in order to parse these strings.
		tParam[0][0] = String.format(Locale.US, "%d", mParaModel.phaseShiftValue);
		tParam[0][1] = String.format(Locale.US, "%d", mParaModel.polePairs);
		tParam[0][2] = String.format(Locale.US, "%d", mParaModel.rotedMotorSpeed);

		tParam[1][0] = String.format(Locale.US, "%d", mParaModel.batteryVoltage);
		tParam[1][1] = String.format(Locale.US, "%d", mParaModel.maxVoltage);
		tParam[1][2] = String.format(Locale.US, "%d", mParaModel.minVoltage);
		tParam[1][3] = String.format(Locale.US, "%d", mParaModel.undervoltage);
		tParam[1][4] = String.format(Locale.US, "%d", mParaModel.softUnderVoltage);

		// Currents are shown with one decimal place and voltages and percentages as whole numbers.
		tParam[2][0] = String.format(Locale.US, "%.1f", mParaModel.maxElectric);
		tParam[2][1] = String.format(Locale.US, "%.1f", mParaModel.minElectric);
		tParam[2][2] = String.format(Locale.US, "%.1f", mParaModel.maxInputElectric);

		tParam[3][0] = String.format(Locale.US, "%d", mParaModel.acceleration);

		tParam[4][0] = String.format(Locale.US, "%d", mParaModel.sportModelPercent);
		tParam[4][1] = String.format(Locale.US, "%d", mParaModel.normalModePercent);
		tParam[4][2] = String.format(Locale.US, "%d", mParaModel.savingModePercent);
		tParam[4][3] = String.format(Locale.US, "%.1f", mParaModel.busCurrent);
		tParam[4][4] = String.format(Locale.US, "%.1f", mParaModel.phaseCurrent);
		tParam[4][5] = String.format(Locale.US, "%d", mParaModel.reversingOutputRatio);

		// Row 5 comes from local settings, not from the controller.
		tParam[5][0] = String.format(Locale.US, "%d", iLogTime);
		tParam[5][1] = String.format(Locale.US, "%s", iSpeedUnits);
	}
	
	// 解析文件数据
	public void file2Param(byte[] buffer) {
		// Image layout: bytes 0–31 hold vParam0, 256–319 vParam1, 512–607 vParam2 and 768–799
		// pM0.ParamBuf, with each word big-endian. A buffer shorter than 800 bytes throws inside
		// the try and leaves the arrays partly updated.
		try {
			for (int i = 0; i < 16; i++) {
				// Masking stops sign extension; for example, bytes 0x12 and 0x34 give 0x1234 =
				// 4660.
				short power1 = (short) (buffer[i * 2] & 0xFF);
				short power2 = (short) (buffer[i * 2 + 1] & 0xFF);
				vParam0[i] = (short) (power1 * 256 + power2);
			}

			for (int i = 0; i < 32; i++) {
				short power1 = (short) (buffer[i * 2 + 256] & 0xFF);
				short power2 = (short) (buffer[i * 2 + 257] & 0xFF);
				vParam1[i] = (short) (power1 * 256 + power2);
			}

			for (int i = 0; i < 48; i++) {
				short power1 = (short) (buffer[i * 2 + 512] & 0xFF);
				short power2 = (short) (buffer[i * 2 + 513] & 0xFF);
				vParam2[i] = (short) (power1 * 256 + power2);
			}

			for (int i = 0; i < 32; i++) {
				pM0.ParamBuf[i] = buffer[768 + i];
			}
			// Rebuilds ByteParam and WordParam from the raw block that was just copied.
			pM0.Buf2Param();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 转换参数到文件中,1024字节
	public byte[] param2file() {
		// Writes the same layout that file2Param reads; bytes outside the four blocks stay 0.
		byte[] buffer = new byte[1024];

		for (int i = 0; i < 1024; i++)
			buffer[i] = 0;

		try {
				for (int i = 0; i < 16; i++) {
					// Masks to the unsigned 16-bit value before splitting it into a high and a low
					// byte.
					int tmpVar = vParam0[i] & 0x0FFFF;
					buffer[i * 2 + 0] = Integer.valueOf((tmpVar >> 8) & 0xFF)
							.byteValue();
					buffer[i * 2 + 1] = Integer.valueOf((tmpVar >> 0) & 0xFF)
							.byteValue();
				}

				for (int i = 0; i < 32; i++) {
					int tmpVar = vParam1[i] & 0x0FFFF;
					buffer[i * 2 + 256] = Integer.valueOf((tmpVar >> 8) & 0xFF)
							.byteValue();
					buffer[i * 2 + 256 + 1] = Integer.valueOf((tmpVar >> 0) & 0xFF)
							.byteValue();
				}

			for (int i = 0; i < 48; i++) {
				int tmpVar = vParam2[i] & 0x0FFFF;
				buffer[i * 2 + 512] = Integer.valueOf((tmpVar >> 8) & 0xFF)
						.byteValue();

				buffer[i * 2 + 512 + 1] = Integer.valueOf((tmpVar >> 0) & 0xFF)
						.byteValue();
			}

			for (int i = 0; i < 32; i++) {
				buffer[768 + i] = pM0.ParamBuf[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	// 获取版本号和设备类型
	public boolean GetVar() {
		// Reads the last word of vParam0; only the value 0xFFFE is accepted, and it sets devType
		// 0.
		Version_Info = vParam0[15] & 0x0FFFF;
		
		if (Version_Info == 0xFFFE) {
			devType = 0; // M0
			return true;
		}
		return false;
	}
	
	public boolean validPwd(String pwd)
	{
		// getStrInt truncates, so "12.9" becomes 12 and unparsable text becomes 0. The value is
		// persisted only when bPwd matches.
		iPassword = getStrInt(pwd);
		if (pM0.bPwd()) {
			saveConfig();
			bValidDev = true;
			return true;
		}
		return false;
	}
	
	public String getLimitMsg() {
		// In group 0 the range message comes from pM0; in other groups it comes from this class's
		// CheckParam.
		if (devType == 0)
			return iCurGroup == 0 ? pM0.sLimitMsg : sLimitMsg;
		else
			return "";
	}
	
	/**
	 * Returns true when the value is out of range, so true means invalid.
	 */
	public boolean isInvalidParam(int group, int index, String s)
	{
		if (devType == 0)
			return pM0.CheckParam(group, index, s);
		else
			return false;
	}
	
	private String sLimitMsg = "";
	/**
	 * Returns true when out of range: id 0 is an integer wheel diameter in 1..100 and id 1 a ratio
	 * in 0.2..100. Any other id is always accepted.
	 */
	public boolean CheckParam(int id, String s) {
		float min = -1;
		float max = -1;
		
		if (id == 0) { // 轮径
			int tmp = getStrInt(s);
			min = 1;
			max = 100;
			sLimitMsg = String.format(Locale.US, "", tmp, (int)min, (int)max);
			if (tmp < min || tmp > max) 
				return true;
		} else if (id == 1) { // 倍率
			float tmp = getStrFloat(s);
			min = (float) 0.2;
			max = 100;
			sLimitMsg = String.format(Locale.US, "", tmp, min, max);
			if (tmp < min || tmp > max)
				return true;
		}
		return false;
	}
	
	public boolean isInvalidParam(int group, int index)
	{
			return false;
	}


	
	/**
	 * tParam is updated before parsing, so a non-numeric log interval is still stored in the table
	 * even though Integer.valueOf throws and iLogTime keeps its old value.
	 */
	public void setParam(int group, int index, String s) {
		try {
			if (devType == 0) {
				tParam[group][index] = s;
				if(group == 5 && index == 0){
					iLogTime = Integer.valueOf(s);
					saveConfig();
				}else if(group == 5 && index == 1){
					iSpeedUnits = s;
					saveConfig();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Applies only to group 0; the flag index maps to a bit in ParamM0.Bit2Param.
	 */
	public void setParamBit(int p, boolean bb) {
		try {
			if (devType == 0) {
				if (iCurGroup == 0)
					pM0.Bit2Param(p, bb);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void setVol(int p) {
		try {
			if (devType == 0)
			{
				if (iCurGroup == 0)
					pM0.SetVol(p);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * sendCmd silently drops every frame until this has been set.
	 */
	public void setBLE(BluetoothLeClass ble) {
		mmBle = ble;
	}
	
	public BluetoothLeClass getBLE() {
		return mmBle;
	}

	// 握手获取版本信息
	public synchronized void shakeHand() {
		// Produces the 6-byte frame 66 02 02 01 02 6D, where the last byte is the low 8 bits of
		// 0x66+2+2+1+2.
		sendCmd(CMD_SHAKEHAND, new byte[] {0x01, 0x02}, 2);
	}

	// 读设备数据
	public synchronized void readData() {
		// The 2022 protocol needs a single request; the older one sends CMD_READ for the scaling
		// words and 250 ms later CMD_18, whose reply starts the 18→19→1A→1D chain.
		if(isNew2022){
			sendCmd(CMD_2022_11, null, 0);
		}else {
			sendCmd(CMD_READ, null, 0);
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        sendCmd(CMD_18, null, 0);
			    }
			}, 250);
		}
	}

	// 写设备数据
	public synchronized void writeData() {
		// Sends the motor block first, then after 250 ms patches the three gear percentages into
		// bytes 25–27, the same offsets getSetting reads, and sends the settings block. A value
		// that is not a whole number makes parseShort throw inside the delayed task.
		BleOrderBiz.setParam(mParaModel.motorParaString);
		handler.postDelayed(() -> {
				short par1 = Short.parseShort(tParam[4][0]);
				short par2 = Short.parseShort(tParam[4][1]);
				short par3 = Short.parseShort(tParam[4][2]);
				mParaModel.threeGearsParameterString[25] = (byte) par1;
				mParaModel.threeGearsParameterString[26] = (byte) par2;
				mParaModel.threeGearsParameterString[27] = (byte) par3;
			BleOrderBiz.setSetting(mParaModel.threeGearsParameterString);
		}, 250);
	}

	private void send28() {
		// Converts degrees into a fraction of a 16-bit turn: 90 gives 90*65535/360 = 16383. This
		// inverts the conversion in recv18.
		short par1 = (short)(Integer.valueOf(tParam[0][0]) * 65535 / 360);
		short par2 = Short.valueOf(tParam[0][1]);
		short par3 = Short.valueOf(tParam[0][2]);
		// Converts volts with integer arithmetic; for example, with para10 = 20, 48 V gives
		// 48*655360/3300 = 9532.
		short par7 = (short)(Integer.valueOf(tParam[1][1]) * (mParaModel.para10 * 32768) / 3300);
		short par8 = (short)(Integer.valueOf(tParam[1][2]) * (mParaModel.para10 * 32768) / 3300);
		short par9 = (short)(Integer.valueOf(tParam[1][3]) * (mParaModel.para10 * 32768) / 3300);
		short par10 = (short)(Integer.valueOf(tParam[1][4]) * (mParaModel.para10 * 32768) / 3300);
		// Payload offsets 2, 4, 6, 14, 16, 18 and 26 are the recvBuf offsets in recv18 minus the 3
		// header bytes, so untouched bytes are resent exactly as they were read.
		System.arraycopy(ByteUtil.shortToBytes(par1),0,mParaModel.motorParaString,2,2);
		System.arraycopy(ByteUtil.shortToBytes(par2),0,mParaModel.motorParaString,4,2);
		System.arraycopy(ByteUtil.shortToBytes(par3),0,mParaModel.motorParaString,6,2);
		System.arraycopy(ByteUtil.shortToBytes(par7),0,mParaModel.motorParaString,14,2);
		System.arraycopy(ByteUtil.shortToBytes(par8),0,mParaModel.motorParaString,16,2);
		System.arraycopy(ByteUtil.shortToBytes(par9),0,mParaModel.motorParaString,18,2);
		System.arraycopy(ByteUtil.shortToBytes(par10),0,mParaModel.motorParaString,26,2);
		// 发送参数
		sendCmd(CMD_28, mParaModel.motorParaString, 32);
	}

	private void send29() {
		// Inverts recv19. The start-up current goes to payload offset 0 and the maximum to offset
		// 4, matching recvBuf 3 and 7; the battery limit at offset 10 is multiplied by 1000/para9.
		short par1 = (short) (Double.valueOf(tParam[2][1])*(mParaModel.para5/1000.0)*mParaModel.para6/1000.0*32767.0/16500.0*1000.0);
		short par2 = (short) (Double.valueOf(tParam[2][0])*(mParaModel.para5/1000.0)*mParaModel.para6/1000.0*32767.0/16500.0*1000.0);
		short par3 = (short)(Double.valueOf(tParam[2][2])*(1000.0/mParaModel.para9));

		System.arraycopy(ByteUtil.shortToBytes(par1),0,mParaModel.currentParameterString,0,2);
		System.arraycopy(ByteUtil.shortToBytes(par2),0,mParaModel.currentParameterString,4,2);
		System.arraycopy(ByteUtil.shortToBytes(par3),0,mParaModel.currentParameterString,10,2);
		// 发送参数
		sendCmd(CMD_29, mParaModel.currentParameterString, 32);
	}

	private void send2a(){
		short par1 = Short.valueOf(tParam[3][0]);

		// Offset 16 corresponds to recvBuf 19, the field recv1A reads.
		System.arraycopy(ByteUtil.shortToBytes(par1),0,mParaModel.speedParameterString,16,2);
		sendCmd(CMD_2A,mParaModel.speedParameterString, 32);
	}
	private void send2d(){
		short par1 = Short.valueOf(tParam[4][0]);
		short par2 = Short.valueOf(tParam[4][1]);
		short par3 = Short.valueOf(tParam[4][2]);

		// Offsets 14, 16 and 18 correspond to recvBuf 17, 19 and 21, the fields recv1D reads.
		System.arraycopy(ByteUtil.shortToBytes(par1),0,mParaModel.threeGearsParameterString,14,2);
		System.arraycopy(ByteUtil.shortToBytes(par2),0,mParaModel.threeGearsParameterString,16,2);
		System.arraycopy(ByteUtil.shortToBytes(par3),0,mParaModel.threeGearsParameterString,18,2);
		sendCmd(CMD_2D,mParaModel.threeGearsParameterString, 32);
	}

	private void send2022_21(){
		short par1 = Short.valueOf(tParam[4][0]);
		short par2 = Short.valueOf(tParam[4][1]);
		short par3 = Short.valueOf(tParam[4][2]);
		// Currents are sent in tenths, so "12.5" becomes 125, which recv2022_1A divides by 10
		// again.
		short par4 = (short)(Double.valueOf(tParam[4][3])*10);
		short par5 = (short)(Double.valueOf(tParam[4][4])*10);
		short par6 = Short.valueOf(tParam[4][5]);

		System.arraycopy(ByteUtil.shortToBytes(par4),0,mParaModel.threeGearsParameterString,0,2);
		System.arraycopy(ByteUtil.shortToBytes(par5),0,mParaModel.threeGearsParameterString,2,2);
		// The percentages are single bytes at offsets 8, 12, 16 and 26, matching recvBuf 11, 15,
		// 19 and 29 in recv2022_1A.
		mParaModel.threeGearsParameterString[26] = (byte)par6;
		mParaModel.threeGearsParameterString[8] = (byte)par1;
		mParaModel.threeGearsParameterString[12] = (byte)par2;
		mParaModel.threeGearsParameterString[16] = (byte)par3;
		sendCmd(CMD_2022_21,mParaModel.threeGearsParameterString, 32);
	}

	// 恢复默认参数
	public synchronized void defaultData() {
		// The 2022 protocol resets with one command. The older one sends zeroed 28/29/2A/2D blocks
		// 150 ms apart and then CMD_RESET_DEFAULT. Because this method is synchronized and sleeps,
		// recvData and other synchronized methods of this object wait until it finishes.
		if(isNew2022){
			sendCmd(CMD_2022_41,null, 0);
			return;
		}
		
		sendCmd(CMD_28, new byte[32], 32);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCmd(CMD_29, new byte[32], 32);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCmd(CMD_2A, new byte[32], 32);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCmd(CMD_2D, new byte[32], 32);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCmd(CMD_RESET_DEFAULT, storeBuf, 32);
	}
	
	// 发送通讯数据
	public synchronized void sendCmd(byte code, byte[] cmd, int len) {
		
		// Frame: CMD_START, code, length byte, len payload bytes, checksum. cmd may be null only
		// when len is 0.
		if (mmBle == null) return;
		
		// Lengths above 252 are dropped without sending.
		if (len > 252) return;
		
		byte[] buffer = new byte[len + 4];
		
		buffer[0] = CMD_START;
		buffer[1] = code;
		buffer[2] = (byte) len;
		if (len > 0)
			System.arraycopy(cmd, 0, buffer, 3, len);
		buffer[len + 3] = 0; // 校验
		
		for (int i = 0; i < len + 3; i++) {
			// Byte addition wraps, so the checksum is the sum of all preceding bytes modulo 256.
			buffer[len + 3] += buffer[i];
		}
		
		byte[][] data;
		// Only a frame of exactly 36 bytes, meaning a 32-byte payload, is split into two 18-byte
		// writes with 300 ms after each; all other sizes go out in one write.
		if (buffer.length == CMD_MAX_LEN) {
			data = new byte[2][18];
			
			for (int i = 0; i < 2; i ++) 
				for (int j = 0; j < 18; j++) {
					data[i][j] = buffer[i * 18 + j];
				}
			for (int i = 0; i < 2; i++) {
				if (isNew)
					mmBle.writeBuftoUart2(data[i]);
				else
					mmBle.writeBuftoUart(data[i]);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			if (isNew)
				mmBle.writeBuftoUart2(buffer);
			else 
				mmBle.writeBuftoUart(buffer);
		}
		
		String str = "";
		for (int i = 0; i < buffer.length; i ++)
			str += String.format("", buffer[i]);
		LogUtils.e(TAG, "SendCmd [" + str + "]");
	}

	/**
	 * Calls to setCommState since the last meter frame; RecvMeter resets it to 0.
	 */
	private int iComm = 0;
	
	public void setCommState() {
		// Trace: iComm rises from 0 to 16 over the first 16 calls, and the 17th call clears the
		// readings, as does every later call until a meter frame arrives.
		if (iComm > 15) {
			bComm = false;
			iBatt = 0;
			iUser = 0;
			iVol = 0;
			iCurr = 0;
			iRpm = 0;
			iState = 0;
			fSpeedOld = 0;
			fSpeedNew = 0;
			gear = 0;
			controllerTempture = 0; // 控制器温度
			motorTempture = 0; // 电机温度
		} else {
			iComm++;
		}
	}

	// 串口数据
	public synchronized void recvData(byte[] data, int len) {
		// A chunk that does not start with CMD_START, or is at most 2 bytes long, is appended, and
		// the buffer is emptied first if it would overflow. A chunk that starts with CMD_START
		// replaces everything buffered, discarding any partial frame.
		if (len <= 0) return;
		if (len > data.length || len > recvBuf.length) return;
		
		if (data[0] != CMD_START || data.length <= 2) {
			if (recvLen + len > recvBuf.length) {
				recvLen = 0;
			}
			System.arraycopy(data, 0, recvBuf, recvLen, len);
			recvLen += len;
			handler.sendEmptyMessage(0);		
		} else {
			byte bLen = data[2];
			
			recvLen = 0;
			System.arraycopy(data, 0, recvBuf, 0, len);
			recvLen = len;
			
			// A 32-byte payload, 36 bytes in all, arrives as two chunks, so parsing waits for the
			// continuation chunk, which goes through the append path.
			if (bLen < CMD_MAX_LEN - CMD_MIN_LEN) 
				handler.sendEmptyMessage(0);
		}
	}
	
	// 通讯数据处理
	private Handler handler = new Handler(new Handler.Callback() { 
		// The Handler is built without an explicit Looper, so it runs on the looper of the thread
		// that constructs this object. sendEmptyMessage leaves arg1 at 0, so every posted message
		// reaches the parsing loop.
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.arg1==0)
			{     
		        synchronized (this) {
					// Handles every complete frame now buffered; a partial frame stays in recvBuf
					// until more bytes arrive.
					while (parseRecv()) {
						doRecvCmd();
						trimCmd();
					}
				}
				
			}
			return false;
		}
	});
	
	/**
	 * Discards leading bytes until index 0 holds CMD_START with a length byte in 0..32, then
	 * returns true only when the whole frame is buffered; for example, length 32 needs 36 bytes.
	 */
	private boolean parseRecv() {
		while (true) {
			if (recvLen < CMD_MIN_LEN) return false;
			if (recvBuf[0] != CMD_START) {
				trimRecv();
				continue;
			}
			if (recvBuf[2] < 0 || recvBuf[2] > 32) {
				trimRecv();
				continue;
			}
			
			if (recvLen < (CMD_MIN_LEN + recvBuf[2])) return false;
			return true;
		}
 	}
	
	/**
	 * Searches from index 1 up to recvLen-2 for the next CMD_START and shifts it to the front; for
	 * example, [00 66 10 …] with recvLen 5 becomes [66 10 …] with recvLen 4. If no start byte is
	 * found, the whole buffer is emptied.
	 */
	private void trimRecv() {
		if (recvLen == 0) return;
		
		// 查找下一起始字
		int idx = 0;
		for (int i = 1; i < recvLen - 1; i++) {
			if (recvBuf[i] == CMD_START) {
				idx = i;
				break;
			}
		}
		if (idx != 0) {
			for (int i = 0; i < recvLen - idx; i++) {
				recvBuf[i] = recvBuf[i + idx];
			}
			recvLen -= idx;
		} else {
			recvLen = 0;
		}
	}
	
	/**
	 * Removes the frame just handled (length byte + 4) and moves any following bytes to the front;
	 * a length byte of 2 removes 6 bytes.
	 */
	private static void trimCmd() {
		int len = recvBuf[2] + 4; // 数据长度 + 帧头3字节 + 校验1字节
		
		if (recvLen < len) return;

		for (int i = 0; i < recvLen - len; i++) {
			recvBuf[i] = recvBuf[i + len];
		}
		
		recvLen -= len;
	}

	/**
	 * The order of the branches matters: 0x1A and 0x2A serve both protocols, so the !isNew2022
	 * guards make them fall through to the 2022 branches further down.
	 */
	private synchronized void doRecvCmd() {
		if (recvBuf.length <= 2) return;

		// 协议解析
		byte cmd = recvBuf[1];

		if (cmd == CMD_SHAKEHAND) {
			// An empty handshake payload leaves the older protocol in place; otherwise payload
			// bytes 1..11 become mVersion and the 2022 read is sent at once.
			if(recvBuf[2]==0) return;//不是2022协议直接返回
			// 分配 2022指令
			isNew2022 = true;
			byte[] model = new byte[11];
			System.arraycopy(recvBuf, 4, model, 0, 11);
			try {
				mVersion = new String(model,"ascii");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sendCmd(CMD_2022_11, null, 0);
		} else if (cmd == (byte)0x61) {

		} else if (cmd == CMD_READ) {
			// Each scaling value is a big-endian word; for example, 0x01 0xF4 gives 500.
			mParaModel.para5 = (recvBuf[11] & 0xFF) * 256 + (recvBuf[12] & 0xFF);
			mParaModel.para6 = (recvBuf[13] & 0xFF) * 256 + (recvBuf[14] & 0xFF);
			mParaModel.para9 = (recvBuf[19] & 0xFF) * 256 + (recvBuf[20] & 0xFF);
			mParaModel.para10 = (recvBuf[21] & 0xFF) * 256 + (recvBuf[22] & 0xFF);
			mParaModel.para11 = (recvBuf[23] & 0xFF) * 256 + (recvBuf[24] & 0xFF);
		} else if (cmd == CMD_LCDMETERS) {//0x42
			bMeter = true;
			RecvMeter();
		} else if (cmd == CMD_18) {
			recv18();
			sendCmd(CMD_19, null, 0);
		} else if (cmd == CMD_19) {
			recv19();
			sendCmd(CMD_1A, null, 0);
		} else if (!isNew2022 && cmd == CMD_1A) {
			recv1A();
			sendCmd(CMD_1D, null, 0);
		} else if (cmd == CMD_1B) {
			recv1B();
		} else if (cmd == CMD_1C) {
			recv1C();
		} else if (cmd == CMD_1D) {
			recv1D();
			// 1D is the last reply of the older read chain, so the device counts as valid and the
			// UI is told that the read finished.
			PubParam.bValidDev = true;
			// 读取成功
			Intent intent = new Intent(RECV_CMD);
			intent.putExtra("cmd", CMD_READ);
			sendBroadcast(intent);
			LogUtils.i(TAG, "s CMD_READ");
		} else if (cmd == CMD_STORE_OK) { // 保存OK
			saveConfig(); // 保存新密码
			Intent intent = new Intent(RECV_CMD);
			intent.putExtra("cmd", CMD_STORE_OK);
			sendBroadcast(intent);
			if(storeDefault==1)
			{
				storeDefault = 0;
				sendCmd(CMD_READ,null,0);
			}
		} else if (cmd == CMD_STORE_ERR) {
			// write failed
			Intent intent = new Intent(RECV_CMD);
			intent.putExtra("cmd", CMD_STORE_ERR);
			sendBroadcast(intent);			
		} else if (cmd == CMD_RESET_DEFAULT) {
			// The controller's echo of the reset leads to a flash store; storeDefault then makes
			// that store's CMD_STORE_OK trigger a re-read.
			storeDefault = 1;
			sendCmd(CMD_STORE_FLASH, storeBuf, 32);
		} else if (cmd == CMD_28) {
			// Write chain: the echo of each block sends the next one, and after the 2D echo the
			// flash store is sent.
			send29();
		} else if (cmd == CMD_29) {
			send2a();
		} else if (!isNew2022 && cmd == CMD_2A) {
			send2d();
		} else if (cmd == CMD_2D) {
			sendCmd(CMD_STORE_FLASH, storeBuf, 32);
		} else if (isNew2022 && cmd == CMD_2022_1A){
			PubParam.bValidDev = true;
			recv2022_1A();
			// 读取成功
			Intent param2022intent = new Intent(RECV_CMD);
			param2022intent.putExtra("cmd", CMD_READ);
			sendBroadcast(param2022intent);
		} else if (isNew2022 && cmd == CMD_2022_2A){
			// Here the length byte acts as a status: 0 means the parameters were accepted, so the
			// store command follows.
			if(recvBuf[2] == 0){
				sendCmd(CMD_2022_31,null,0);
			}else{//失败
				Intent intent = new Intent(RECV_CMD);
				intent.putExtra("cmd", CMD_STORE_ERR);
				sendBroadcast(intent);
			}
		} else if (cmd == CMD_2022_3A) {//处理存储返回2022
			if(recvBuf[2] == 1){
				Intent intent = new Intent(RECV_CMD);
				intent.putExtra("cmd", CMD_STORE_OK);
				sendBroadcast(intent);
			}else{
				Intent intent = new Intent(RECV_CMD);
				intent.putExtra("cmd", CMD_STORE_ERR);
				sendBroadcast(intent);
			}
		} else if (cmd == CMD_2022_4A){// 自动回到了读取参数
			// After a successful 2022 reset, the parameters are read back so the tables show the
			// default values.
			if(recvBuf[2] == 1)
			{
				readData();
			}
		} else if (cmd == CMD_2022_5A){// 码表数据返回
			bMeter = true;
			RecvMeter();
		}
	}
	
	/**
	 * Parses as a float and truncates toward zero: "12.9" gives 12 and "-3.7" gives -3. Null or
	 * unparsable input gives 0.
	 */
	public int getStrInt(String s) {
		float f = 0;
		try {
			f = Float.parseFloat(s);
		} catch (Exception e) {
			e.printStackTrace();
			return (int) f;
		}
		return (int) f;
	}

	/**
	 * Returns 0 for null or unparsable input.
	 */
	public float getStrFloat(String s) {
		float f = 0;
		try {
			f = Float.parseFloat(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	public void setSpeed(float f) {
		iSpeed = f;
	}
	
	/**
	 * Raw 32-byte parameter block: 6 single-byte values followed by 12 little-endian words at
	 * bytes 6–29.
	 */
	private class ParamM0
	{
		public byte[] ParamBuf = new byte[32];
		public byte[] ByteParam = new byte[6];
		public short[] WordParam = new short[12];

		private int[] paramIndexMap = new int[] {};
		
		public String sLimitMsg = "";
		
		public ParamM0()
		{
			for (int i = 0; i < ParamBuf.length; i++)
				ParamBuf[i] = 0;
			for (int i = 0; i < ByteParam.length; i++) 
				ByteParam[i] = 0;
			for (int i = 0; i < WordParam.length; i++)
				WordParam[i] = 0;
		}

		/**
		 * Words are little-endian: ParamBuf[6] = 0x34 and ParamBuf[7] = 0x12 give WordParam[0] =
		 * 0x1234.
		 */
		public void Buf2Param() {
			for (int i = 0; i < ByteParam.length; i++)
				ByteParam[i] = ParamBuf[i];
			for (int i = 0; i < WordParam.length; i++)
				WordParam[i] = getShort(i * 2 + ByteParam.length);
		}

		public void Param2Buf() {
			for (int i = 0; i < ByteParam.length; i++)
				ParamBuf[i] = ByteParam[i];
			for (int i = 0; i < WordParam.length; i++) {
				// Writes the high byte at the odd offset and the low byte at the even one, the
				// inverse of getShort.
				ParamBuf[i * 2 + ByteParam.length + 1] = Integer.valueOf((WordParam[i]
						>> 8) & 0xFF).byteValue();
				ParamBuf[i * 2 + ByteParam.length] = Integer.valueOf(WordParam[i] & 0xFF)
						.byteValue();
			}
		}
		
		private short getShort(int index) {
			return (short) ((ParamBuf[index] & 0xFF) + 
					(ParamBuf[index + 1] & 0xFF) * 256);
		}
		
		// 字符串转参数
		public void Str2Param(int idx, String s) {
			// Maps a display index to a storage index and does nothing if the text equals the
			// current display string. Storage index 14 is scaled by 10/7 in integer arithmetic, so
			// 49 becomes 70.
			int idx1 = paramIndexMap[idx];
			int tmp = 0;

			if (s.compareTo(Param2Str(idx1)) == 0)
				return;
			if (idx1 < ByteParam.length)
				ByteParam[idx1] = (byte)getStrInt(s);
			else if (idx1 < (ByteParam.length + WordParam.length))
			{
				if (idx1 == 14)
				{
					tmp = getStrInt(s);
					tmp = tmp * 10 / 7;
					WordParam[idx1 - ByteParam.length] = (short)tmp;
				}
				else
					WordParam[idx1 - ByteParam.length] = (short)getStrInt(s);
			}
		}
		
		// 位设置参数
		public void Bit2Param(int idx, boolean b) {
			// Indexes 0–3 set or clear the matching bit of ByteParam[0]; for example, idx 2 with
			// true ORs in 0x04. Other indexes are ignored.
			if (idx == 0) {
				if (b)
					ByteParam[0] |= (0x01 << 0);
				else
					ByteParam[0] &= ~(0x01 << 0);
			} else if (idx == 1) {
				if (b)
					ByteParam[0] |= (0x01 << 1);
				else
					ByteParam[0] &= ~(0x01 << 1);
			} else if (idx == 2) {
				if (b)
					ByteParam[0] |= (0x01 << 2);
				else
					ByteParam[0] &= ~(0x01 << 2);
			} else if (idx == 3) {
				if (b)
					ByteParam[0] |= (0x01 << 3);
				else
					ByteParam[0] &= ~(0x01 << 3);
			}
		}

		public void SetVol(int total) {
			// Choices 0, 1 and 2 follow the order of sList2 (48, 36, 24) for ByteParam[2]; any
			// other value leaves the bytes unchanged.
			if (total == 0) {
				ByteParam[2] = 48;
				ByteParam[3] = 62;
				ByteParam[4] = 42;
			} else if (total == 1) {
				ByteParam[2] = 36;
				ByteParam[3] = 52;
				ByteParam[4] = 31;
			} else if (total == 2) {
				ByteParam[2] = 24;
				ByteParam[3] = 36;
				ByteParam[4] = 20;
			}
		}
		
		// 参数转字符串
		public String Param2Str(int idx) {
			int idx1 = paramIndexMap[idx];
			int tmp = 0;
			if (idx1 < ByteParam.length)
				tmp = (ByteParam[idx1] & 0xFF);
			else if (idx1 < (ByteParam.length + WordParam.length))
				tmp = (WordParam[idx1 - ByteParam.length] & 0xFFFF);
			
			// Storage index 0 is a bit field, and display indexes 0–3 each show one bit through
			// sList1.
			if (idx1 == 0){
				if(idx == 0)
					return (iLanguage == 0) ? sList1_cn[(tmp >> 0) & 0x01] : sList1_en[(tmp >> 0) & 0x01];
				else if(idx == 1)
					return (iLanguage == 0) ? sList1_cn[(tmp >> 1) & 0x01] : sList1_en[(tmp >> 1) & 0x01];
				else if(idx == 2)
					return (iLanguage == 0) ? sList1_cn[(tmp >> 2) & 0x01] : sList1_en[(tmp >> 2) & 0x01];
				else if(idx == 3)
					return (iLanguage == 0) ? sList1_cn[(tmp >> 3) & 0x01] : sList1_en[(tmp >> 3) & 0x01];
			} 
			if (idx1 == 14) {
				// Inverts the 10/7 scaling of Str2Param by finding i in 35..70 with i*10/7 equal
				// to the stored word; for example, 70 finds 49. If nothing matches, tmp*7/10 is
				// used instead.
				int i = 35;
				for (i = 35; i <= 70; i++) {
					if (tmp == (i * 10 / 7))
						break;
				}
				if (i > 70) 
					return String.format(Locale.US, "", tmp * 7 / 10);
				else
					return String.format(Locale.US, "", i);
			} else if (idx1 == 16) {
				return String.format(Locale.US, "", PubParam.iPassword);
			} else {
				return String.format(Locale.US, "", tmp);
			}
		}
		
		// 参数范围检查
		public boolean CheckParam(int group, int index, String s) {
				// Returns true when out of range; the defaults are 0..100 for group 4 and 1..100
				// for the log interval. An index with no range of its own sets max to -1, so every
				// value except -1 counts as invalid there.
				int min = -1;
				int max = 100;
				int value = getStrInt(s);
					if (group == 0) {
						if (index == 0) { // 相角
							min = -120;
							max = 120;
						} else if (index == 1) { // 极对数
							min = 2;
							max = 28;
						} else if (index == 2) { // 电机额定转速
							min = 1;
							max = 11250;
						} else {
							max = -1;
						}
					} else if (group == 1) {
						if (index == 3) { // 欠压保护值
							min = 38;
							max = 48;
						} else if (index == 4) { // 降流电压
							min = 43;
							max = 48;
						} else {
							max = -1;
						}
					} else if (group == 2) {
						if (index == 0) { // 最大相电流
							min = 1;
							max = 130;
						} else if (index == 1) { // 启动相电流
							min = 1;
							max = 240;
						} else if (index == 2) { // 电池限流
							min = 1;
							max = 90;
						} else {
							max = -1;
						}
					} else if (group == 3) {
						if (index == 0) { // 加速度
							min = 50;
							max = 1200;
						} else {
							max = -1;
						}
					} else if (group == 4) {
						// Bus and phase current are decimals and are checked as floats in 0.1..150
						// and 0.5..350.
						if (index == 3) { // Bus电流
							double v = getStrFloat(s);
							sLimitMsg = String.format(Locale.US, "", v, 0.1, 150.0);
							if(v<0.1||v>150)
							{
								return true;
							}
							return false;
						}else if (index == 4) { // 相电流
							double v = getStrFloat(s);
							sLimitMsg = String.format(Locale.US, "", v, 0.5, 350.0);
							if(v<0.5||v>350)
							{
								return true;
							}
							return false;
						}
						min = 0;
					}else if (group == 5) { // 日志
						if (index != 0)
							return false;
						min = 1; // 日志时间
					} else {
						max = -1;
					}
				sLimitMsg = String.format(Locale.US, "", value, min, max);
				return value < min || value > max;
		}

		// 检查密码
		public boolean bPwd() {
			// Compares the unsigned word at bytes 26–27 with the stored password.
			return ((WordParam[10] & 0xFFFF) == iPassword);
		}
	}
	
	
	private DecimalFormat formatTime = new DecimalFormat("00");
	/**
	 * Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
	 */
	private int round(double value) {
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
		return bd.intValue();
	}
	
	//0x18 命令
	private void  recv18() {
		mParaModel.polePairs =(recvBuf[7] & 0xFF) * 256 + (recvBuf[8] & 0xFF);//电机极对数
		mParaModel.rotedMotorSpeed = ByteUtil.bytesToShort(recvBuf[9],recvBuf[10]);//电机额定转速
		// For example, a raw value of 16384 gives 16384*360/65535.0 ≈ 90.001, which rounds to 90
		// degrees.
		mParaModel.phaseShiftValue = round((ByteUtil.bytesToShort(recvBuf[5],recvBuf[6])*360/65535.0));//相角
		mParaModel.undervoltage = round((ByteUtil.bytesToShort(recvBuf[21],recvBuf[22])*3300/(mParaModel.para10 * 32768.0)));//调欠电压
		mParaModel.maxVoltage = round((ByteUtil.bytesToShort(recvBuf[17],recvBuf[18])*3300/(mParaModel.para10 * 32768.0)));//最高工作电压
		mParaModel.minVoltage = round((ByteUtil.bytesToShort(recvBuf[19],recvBuf[20])*3300/(mParaModel.para10 * 32768.0)));//最低工作电压
		// The nominal battery voltage is inferred from the rounded minimum working voltage; a
		// value not listed leaves batteryVoltage unchanged.
		switch(mParaModel.minVoltage) {
			case 18:
				mParaModel.batteryVoltage=24;
				break;
			case 28:
				mParaModel.batteryVoltage=36;
				break;
			case 30:
				mParaModel.batteryVoltage=48;
				break;
			case 32:
				mParaModel.batteryVoltage=60;
				break;
			case 34:
				mParaModel.batteryVoltage=72;
				break;
			case 36:
				mParaModel.batteryVoltage=84;
				break;
			case 38:
				mParaModel.batteryVoltage=96;
				break;
			case 40:
				mParaModel.batteryVoltage=120;
				break;
		}
		mParaModel.softUnderVoltage =round((ByteUtil.bytesToShort(recvBuf[29],recvBuf[30])*3300/(mParaModel.para10 * 32768.0)));

		//保存参数
		System.arraycopy(recvBuf,3,mParaModel.motorParaString,0,32);
	}
	//0x19 命令
	private void  recv19() {
		// With para5 = para6 = 1000, a raw value of 32767 gives 32767*16500/32767/1000 = 16.5 A.
		mParaModel.minElectric = ByteUtil.bytesToShort(recvBuf[3],recvBuf[4])*16500.0/(mParaModel.para5/1000.0*(mParaModel.para6/1000.0) * 32767.0)/1000.0;//最小电流
		mParaModel.maxElectric = ByteUtil.bytesToShort(recvBuf[7],recvBuf[8])*16500.0/(mParaModel.para5/1000.0*(mParaModel.para6/1000.0) * 32767.0)/1000.0;//最大电流
		// For example, with para9 = 100, a raw value of 500 gives 500/(1000/100) = 50.0 A.
		mParaModel.maxInputElectric = ByteUtil.bytesToShort(recvBuf[13],recvBuf[14])/(1000.0/mParaModel.para9);//最大输入电流

		//将数据复制到ParaModel
		System.arraycopy(recvBuf,3,mParaModel.currentParameterString,0,32);
	}
	//0x1A 命令
	private void  recv1A() {
		mParaModel.acceleration = ByteUtil.bytesToShort(recvBuf[19],recvBuf[20]);// 加速度 
		System.arraycopy(recvBuf,3,mParaModel.speedParameterString,0,32);
	}
	//0x1B 命令use LCD
	private void  recv1B() {

	}
	//0x1C 命令LCD
	private void  recv1C() {

	}
	//0x1D 命令 
	private void  recv1D() {
		// Last block of the older read chain; setTParam refreshes every table row from mParaModel.
		mParaModel.sportModelPercent = ByteUtil.bytesToShort(recvBuf[17],recvBuf[18]);
		mParaModel.normalModePercent = ByteUtil.bytesToShort(recvBuf[19],recvBuf[20]);
		mParaModel.savingModePercent = ByteUtil.bytesToShort(recvBuf[21],recvBuf[22]);

		//将数据复制到ParaModel
		System.arraycopy(recvBuf,3,mParaModel.threeGearsParameterString,0,32);
		setTParam();
	}

	//2022 #1A 参数配置1接收
	private void  recv2022_1A() {
		// In the 2022 layout the percentages and the pole pair count are single bytes, and the
		// currents are words in tenths of an amp.
		mParaModel.polePairs = (recvBuf[7] & 0xFF);//极对数
		mParaModel.busCurrent = ByteUtil.bytesToShort(recvBuf[3],recvBuf[4])/10.0;//Bus电流
		mParaModel.phaseCurrent = ByteUtil.bytesToShort(recvBuf[5],recvBuf[6])/10.0;//Phase电流
		mParaModel.reversingOutputRatio = (recvBuf[29] & 0xFF);//反向输出
		mParaModel.sportModelPercent = (recvBuf[11] & 0xFF);//运动模式
		mParaModel.normalModePercent = (recvBuf[15] & 0xFF);//正常模式
		mParaModel.savingModePercent = (recvBuf[19] & 0xFF);//节能模式


		System.arraycopy(recvBuf,3,mParaModel.threeGearsParameterString,0,32);
		setTParam();
	}
	//2022 #2A ack

	private void  recv2022_2A() {

	}

	//处理码表数据
	private void RecvMeter() {
		// The controller temperature byte is offset by 25, so a raw 60 gives 35.
		controllerTempture = (recvBuf[11] & 0xFF) - 25; //控制器温度
		motorTempture = (recvBuf[12] & 0xFF); //电机温度
		// Integer arithmetic: a raw 100 with 5 pole pairs gives 100*120/30 = 400. Zero pole pairs
		// throws ArithmeticException.
		iRpm = ByteUtil.bytesToShort(recvBuf[3],recvBuf[4])*2*60 /(6 * mParaModel.polePairs);
		byte byteS = recvBuf[5];
		byte byteF = recvBuf[6];
		// Only exact single-bit values match, so a byte with two bits set keeps the previous
		// iState. The status byte is checked second and overrides the fault code; both bytes zero
		// clear iState.
		switch (byteF){
			case (byte)0x80:
				iState = 8; //	过流
				break;
			case (byte)0x04:
				iState = 3; //	短路
				break;
			case (byte)0x08:
				iState = 4; //	电机过温
				break;
			case (byte)0x10:
				iState = 5; //	功率器件过温
				break;
			case (byte)0x20:
				iState = 6; //	速度传感器故障
				break;
			case (byte)0x40:
				iState = 7;
				break;
			case (byte)0x01:
				iState = 1; //	电池过压
				break;
			case (byte)0x02:
				iState = 2; //	欠压
				break;
		}
		switch (byteS){
			case (byte)0x01:
				iState = 9;
				break;
			case (byte)0x02:
				iState = 10; //	标定cpu错误
				break;
			case (byte)0x04:
				iState = 11; //	外挂flash（code区）错误
				break;
			case (byte)0x08:
				iState = 12; //	外挂flash（数据暂）错误
				break;
			case (byte)0x10:
				iState = 13; //	平衡器故障
				break;
			case (byte)0x20:
				iState = 14; //	控制器环境
				break;
		}
		if (recvBuf[6] == 0 && recvBuf[5] == 0){
			iState = 0;
		}

		iVol = ByteUtil.bytesToShort(recvBuf[7],recvBuf[8]); //电池电压
		iCurr = ByteUtil.bytesToShort(recvBuf[9],recvBuf[10]);//电池电流
		gear = (recvBuf[13] & 0xFF);//助力档位
		// 电量
		if (iVol >= 480) {
			iBatt = 6;
		} else if (iVol >= 470 && iVol <= 479) {
			iBatt = 5;
		} else if (iVol >= 460 && iVol <= 469) {
			iBatt = 4;
		} else if (iVol >= 450 && iVol <= 459) {
			iBatt = 3;
		} else if (iVol >= 440 && iVol <= 449) {
			iBatt = 2;
		} else if (iVol >= 420 && iVol <= 439) {
			iBatt = 1;
		} else {
			iBatt = 0;
		}

		if(isNew2022){//码表新协议
			// For example, a word of 3 and a byte of 7 give "03:07".
			totalTime = formatTime.format(ByteUtil.bytesToShort(recvBuf[17],recvBuf[18]))+":"+formatTime.format((recvBuf[19] & 0xFF));
		}
		// Marks the link alive and restarts the timeout counted by setCommState.
		bComm = true;
		iComm = 0;
	}

	private void RecvMeter2022()
	{

	}

	/**
	 * Clears only the live meter values; bComm and iState keep their current state.
	 */
	public void resetMeter(){
		iSpeed = 0.0f;
		iRpm = 0;
		controllerTempture = 0; // 控制器温度
		motorTempture = 0; // 电机温度

		iVol = 0; // M0电压
		iCurr = 0; // M0电流

		iBatt = 0;
		gear = 0;
	}

	public void getMeter(byte[] data) {
		// Uses a different frame layout from RecvMeter; rpm and current are stored as absolute
		// values.
		iRpm = ByteUtil.bytesToInt(data[15],data[14],data[13],data[12]);
		if (iRpm < 0)
			iRpm = -iRpm;
		controllerTempture = ByteUtil.bytesToShort(data[19],data[18]);
		motorTempture = ByteUtil.bytesToShort(data[21],data[20]);

		iVol = ByteUtil.bytesToShort(data[3],data[2]);
		iCurr = ByteUtil.bytesToShort(data[5],data[4]);
		if (iCurr < 0)
			iCurr = -iCurr;

		// 电量
		if (iVol >= 720) {
			iBatt = 6;
		} else if (iVol >= 480) {
			iBatt = 5;
		} else if (iVol >= 470) {
			iBatt = 4;
		} else if (iVol >= 460) {
			iBatt = 3;
		} else if (iVol >= 450) {
			iBatt = 2;
		} else if (iVol >= 420) {
			iBatt = 1;
		} else {
			iBatt = 0;
		}
		//档位
		gear = (ByteUtil.bytesToShort(data[23],data[22])&0x07);
	}

	public void getParam(byte[] bt) {
		// Stores the caller's array itself, so later changes through either reference affect the
		// same bytes.
		mParaModel.motorParaString = bt;
		BleOrderBiz.getSetting();
	}

	public void getSetting(byte[] bt) {
		// Bytes 25–27 are the same offsets writeData patches before sending the settings block.
		mParaModel.sportModelPercent = (bt[25] & 0xFF);//运动模式
		mParaModel.normalModePercent = (bt[26] & 0xFF);//正常模式
		mParaModel.savingModePercent = (bt[27] & 0xFF);//节能模式
		// Copies 82 bytes, so a shorter bt throws ArrayIndexOutOfBoundsException before bValidDev
		// is set.
		System.arraycopy(bt,0,mParaModel.threeGearsParameterString,0,82);
		setTParam();
		bValidDev = true;
	}

	// 测试数据
	public void RandomData() {
		// Test generator: iState cycles 0..8, and iRpm steps 0, 200, 400, then 645 instead of 600,
		// then back to 0.
		iCurr += (int) (Math.random() * 10);
		iCurr = iCurr > 25 ? 0 : iCurr;

		if (iState > 7) {
			iState = 0;
		} else {
			iState++;
		}

		iRpm += 200;
		if (iRpm > 600) {
			iRpm = 0;
		} else if (iRpm == 600) {
			iRpm = 645;
		}

		fSpeedOld = fSpeedNew;
		// With the default fRadio ≈ 7468.95, 645 rpm gives about 80.29.
		fSpeedNew = fRadio * iRpm / 60000.0f;
	}
}
