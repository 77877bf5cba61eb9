/*
 * Plain holder for one set of parameters in package-private fields: four fixed byte buffers of
 * 102, 32, 32 and 82 bytes, two strings, and int and double values, where para5, para6 and para9
 * to para11 start at 1.
 */
package com.cydavia.app;

public class ParaModel {
    byte[] motorParaString = new byte[102];
    byte[] speedParameterString = new byte[32];
    byte[] currentParameterString = new byte[32];
    byte[] threeGearsParameterString = new byte[82];
    String voltageParmeterString;
    String motorParameterString;
    int batteryVoltage;
    int softUnderVoltage;
    int undervoltage;
    int maxVoltage;
    int minVoltage;
    int rotedMotorSpeed;
    double maxElectric;
    double maxInputElectric;
    double minElectric;
    int para5 = 1;
    int para6 = 1;
    double busCurrent;
    int para9 = 1;
    int para10 = 1;
    int para11 = 1;
    int polePairs;
    int phaseShiftValue;
    int acceleration;
    int reversingOutputRatio;
    int normalModePercent;
    int sportModelPercent;
    int savingModePercent;
    double phaseCurrent;
}
