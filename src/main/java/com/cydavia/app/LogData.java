/*
 * Holds one ride log record and builds it up from live samples. Init stamps the start time and
 * zeroes every total; then UpdateData is fed one reading per 250 ms tick and keeps running maxima,
 * a delayed minimum voltage, distance, average speed and energy. Data2Str and Str2Data turn the
 * record into and out of one comma-separated line of 20 fields in the same order. getStr and
 * getStrExl format it for display (14 values) or export (20 values). Fields keep raw units;
 * conversion to km, km/h, V and A happens only in the getStr methods.
 */
package com.cydavia.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogData{
	public  String StartDate;  //日期（yyyy-MM-dd）
	public  Date StartTime;  //起点日期的时间
	public  long Duration; //行驶持续时间 单位ms
	/**
	 * Counts tenths of a metre, since UpdateData adds fspeed/1.44 for each 250 ms sample.
	 */
	public  long Dsitance; //骑行总里程  Km = Dsitance / 10000
	public  int MaxSpeed;  //最高速度 Km/h = MaxSpeed/10
	public  int MaxMSpeed; //最高转速 单位r/min
	public  int AveSpeed;  //平均速度 Km/h = AveSpeed/10
	public  int MaxVol;   //最大电压 单位v/10  V=MaxVol/10
	public  int MinVol;   //最小电压 单位v/10  V=MinVol/10
	public  int MaxCurr;  //最大电流 单位a/10  A=MaxCurr/10
	public  double Consumed;  //耗电量 单位w.h
	public  double Consumed100;  //百公里能耗（单位 w.h)
	public  int MaxTemp;    //电机最高温度 单位℃
	public  int MaxCtrlTemp;    //控制器最高温度 单位℃
	public boolean bValid;  // 本条log是否有效
	/**
	 * Candidate minimum voltage that becomes MinVol only after MinVolCount runs down with no lower
	 * reading; 0 means no candidate yet.
	 */
	public int MinVolBuf ; //最小电压buffer
	public int MinVolCount; //最小电压bufferRefresh计时器
	/**
	 * Shared with Str2Data so the timestamp text written by Data2Str parses back to the same
	 * second; milliseconds are dropped.
	 */
	private SimpleDateFormat sdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private SimpleDateFormat sdfDate   = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public int CtrlTemp;
	public int MotorTemp;
	public int Vol;
	public int Curr;
	public int Speed;
	public int MSpeed;
	public String SpeedMode;

	public int getMaxMSpeed() {
		return MaxMSpeed;
	}

	public void setMaxMSpeed(int mMaxMSpeed) {
		this.MaxMSpeed = mMaxMSpeed;
	}

	/**
	 * bValid stays false until Init or a successful Str2Data.
	 */
	public LogData() {
		bValid = false;

	}

	/**
	 * Field order here must match the indexes read by Str2Data; %f writes six decimals for the two
	 * energy values.
	 */
	public String Data2Str(){
		String strData = String.format(Locale.US, "%s,%d,%d,%d,%d,%d," +
						"%d,%d,%d,%f," +
						"%f,%d,%d,%d,%d," +
						"%d,%d,%d,%d,%s",
				sdf.format(StartTime), Duration
				,Dsitance,MaxSpeed,MaxMSpeed,AveSpeed,MaxVol
				,MinVol,MaxCurr,Consumed,Consumed100,MaxTemp
				,MaxCtrlTemp,CtrlTemp,MotorTemp,Vol,Curr,Speed,MSpeed,SpeedMode);

		return strData;
	}

	public String getStartDate(){
		return StartDate;
	}

	/**
	 * Returns 0 on success and -1 if any field is missing or malformed. On failure, fields parsed
	 * before the error keep their new values and bValid is left unchanged. StartDate is not set
	 * here.
	 */
	public int Str2Data(String strData){
		try {
			String[] strArry = strData.split(",");
			StartTime = sdf.parse(strArry[0]);
			Duration = Long.parseLong(strArry[1]);
			Dsitance = Long.parseLong(strArry[2]);
			MaxSpeed = Integer.parseInt(strArry[3]);
			MaxMSpeed = Integer.parseInt(strArry[4]);
			AveSpeed = Integer.parseInt(strArry[5]);
			MaxVol = Integer.parseInt(strArry[6]);
			MinVol = Integer.parseInt(strArry[7]);
			MaxCurr = Integer.parseInt(strArry[8]);
			Consumed = Double.parseDouble(strArry[9]);   //w.h
			Consumed100 = Double.parseDouble(strArry[10]);
			MaxTemp = Integer.parseInt(strArry[11]);
			MaxCtrlTemp = Integer.parseInt(strArry[12]);

			CtrlTemp = Integer.parseInt(strArry[13]);
			MotorTemp = Integer.parseInt(strArry[14]);
			Vol = Integer.parseInt(strArry[15]);
			Curr = Integer.parseInt(strArry[16]);
			Speed = Integer.parseInt(strArry[17]);
			MSpeed = Integer.parseInt(strArry[18]);
			SpeedMode= strArry[19];
			// Seeds the buffer with the loaded minimum so later UpdateData calls only replace it
			// with a lower reading.
			MinVolBuf = MinVol;
			bValid = true;

		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		return 0;
	}


	/**
	 * The zero MinVol and MinVolBuf make the first UpdateData sample the starting minimum.
	 */
	public void Init(){
		StartTime = new Date(System.currentTimeMillis());
		StartDate = sdfDate.format(StartTime);
		Duration = 0;
		Dsitance = 0;
		MaxSpeed = 0;
		MaxMSpeed = 0;
		AveSpeed = 0;
		MaxVol = 0;   //最大电压
		MinVol = 0;
		MaxCurr = 0;  //最大电流
		Consumed = 0;

		Consumed100 = 0;
		MaxTemp = 0;    //电机最高温度
		MaxCtrlTemp = 0;

		MinVolBuf = 0;
		MinVolCount = 0;

		CtrlTemp=0;
		MotorTemp=0;
		Vol=0;
		Curr=0;
		Speed=0;
		MSpeed=0;
		SpeedMode="";
		bValid = true;
	}

	//调用此函数前需要判断数据有效性
	public void UpdateData(float fspeed, int iMSpeed, int iVol, int iCurr, int iMotorTemp,int iCtrlTemp,int nFault){
		// Speed arrives in km/h. Distance is counted in units of 0.1 m: at 250 ms per call,
		// 36 km/h covers 2.5 m, and 36/1.44 = 25.
		int iSpeed = (int)(fspeed);
		int iSpeedInc = (int)(fspeed /1.44);

		if(nFault==1){
			SpeedMode="E";
		}else if(nFault==2){
			SpeedMode="N";
		}else{
			SpeedMode="S";
		}

		// Incrementing before the average keeps Duration above zero for the division below.
		Duration += 250;  // ms

		Dsitance += iSpeedInc;                 // 此函数每250ms调用一次
		// Tenths of km/h from 0.1 m units × 3600 / ms: 25 units in 250 ms gives 25×3600/250 = 360,
		// i.e. 36.0 km/h.
		AveSpeed =  (int)((Dsitance * 3600) / Duration);

		Vol = iVol;
		Curr = iCurr;
		MotorTemp = iMotorTemp;
		CtrlTemp = iCtrlTemp;
		Speed = iSpeed;
		MSpeed = iMSpeed;

		if(iMotorTemp > MaxTemp){
			MaxTemp = iMotorTemp;
		}
		if(iCtrlTemp > MaxCtrlTemp){
			MaxCtrlTemp = iCtrlTemp;
		}

		if(fspeed*10 > MaxSpeed){  // MaxSpeed is in tenths of km/h
			// A reading of 36.57 km/h is stored as 365.
			MaxSpeed = (int)(fspeed*10);
		}
		if(iMSpeed > MaxMSpeed){
			MaxMSpeed = iMSpeed;
		}
		if(iVol > MaxVol){
			MaxVol = iVol;
		}

		if(MinVol == 0){  //首次以第一值为最小值
			MinVol = iVol;
		}

		// A new lower voltage restarts a 40-tick window, 40 × 250 ms = 10 s.
		if(MinVolBuf == 0 || iVol < MinVolBuf){  //电压最小值维护
			MinVolBuf = iVol;
			MinVolCount  = 40;
		}

		// 连续10s不出现新的最小值
		if(MinVolCount > 0){
			MinVolCount --;
			// The count is also decremented in the call that set it to 40, so MinVol takes the
			// buffered value on the 40th call, counting that one, if no lower reading arrives.
			if(MinVolCount == 0){
				MinVol = MinVolBuf;
			}
		}

		if(iCurr > MaxCurr){
			MaxCurr = iCurr;
		}
		// Voltage and current are both in tenths, and each sample lasts 1/14400 h, so 100 × 14400
		// = 1440000 turns V·A into Wh for each sample.
		Consumed += (double) iVol * iCurr /1440000;

		if(Dsitance == 0){
			Consumed100 = 0;
		}else{
			// Dsitance/10000 is km, so this is Wh per km × 100; 5 Wh over 20000 units (2 km) gives
			// 5×1000000/20000 = 250.
			Consumed100 = Consumed*10000 *100 /Dsitance; //w.h /100km
		}

	}

	//region =========================
	public String getStartTime(){

		return String.format(Locale.US,"%s", sdf.format(StartTime));
	}

	/**
	 * Splits Duration into hours, minutes and whole seconds: 3723000 ms gives "01:02:03"; hours
	 * are not wrapped at 24.
	 */
	private String getDuration(){
		long lHour = Duration /3600000;
		long lTmp = lHour *3600000;
		long lMin = (Duration - lTmp) /60000;
		lTmp += lMin*60000;
		long lSec = (Duration- lTmp) /1000;
		return String.format(Locale.US,"%02d:%02d:%02d", lHour, lMin,lSec);
	}

	/**
	 * Returns the 14 summary values in the order of LogSubAdapter's labels; the last entry is
	 * empty to match its empty label.
	 */
	public String[] getStr(){

		String str[] = new String[14];
		str[0] = String.format(Locale.US,"%s", sdf.format(StartTime));
		str[1] =getDuration();
		str[2] = String.format(Locale.US,"%.3f", Dsitance/10000.0);
		str[3]  = String.format(Locale.US,"%.1f", MaxSpeed/10.0);
		str[4]=  String.format(Locale.US,"%d", MaxMSpeed);
		str[5]  = String.format(Locale.US,"%.1f", AveSpeed/10.0);
		str[6]= String.format(Locale.US,"%.1f", MaxVol/10.0);
		str[7]  = String.format(Locale.US,"%.1f", MinVol/10.0);
		str[8] =  String.format(Locale.US,"%.1f", MaxCurr/10.0);
		str[9]  = String.format(Locale.US,"%.3f", Consumed);
		str[10]=   String.format(Locale.US,"%.3f", Consumed100);
		str[11] = String.format(Locale.US,"%d", MaxTemp);
		str[12]= String.format(Locale.US,"%d", MaxCtrlTemp);
		str[13] = "";

		return str;
	}

	/**
	 * Adds the six current readings to the 14 summary values, in Data2Str order; a null SpeedMode
	 * becomes an empty string.
	 */
	public String[] getStrExl(){

		String str[] = new String[20];
		str[0] = String.format(Locale.US,"%s", sdf.format(StartTime));
		str[1] =getDuration();
		str[2] = String.format(Locale.US,"%.3f", Dsitance/10000.0);
		str[3]  = String.format(Locale.US,"%.1f", MaxSpeed/10.0);
		str[4]=  String.format(Locale.US,"%d", MaxMSpeed);
		str[5]  = String.format(Locale.US,"%.1f", AveSpeed/10.0);
		str[6]= String.format(Locale.US,"%.1f", MaxVol/10.0);
		str[7]  = String.format(Locale.US,"%.1f", MinVol/10.0);
		str[8] =  String.format(Locale.US,"%.1f", MaxCurr/10.0);
		str[9]  = String.format(Locale.US,"%.3f", Consumed);
		str[10]=   String.format(Locale.US,"%.3f", Consumed100);
		str[11] = String.format(Locale.US,"%d", MaxTemp);
		str[12]= String.format(Locale.US,"%d", MaxCtrlTemp);
		str[13]  = String.format(Locale.US,"%d", CtrlTemp);
		str[14] = String.format(Locale.US,"%d", MotorTemp);
		str[15]= String.format(Locale.US,"%.1f", Vol/10.0);
		str[16]  = String.format(Locale.US,"%.1f", Curr/10.0);
		str[17] = String.format(Locale.US,"%d", Speed);
		str[18]= String.format(Locale.US,"%d", MSpeed);
		str[19]	= String.format(Locale.US,"%s", SpeedMode == null ? "" : SpeedMode);
		return str;
	}

	//endregion

}
