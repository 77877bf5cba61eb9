/*
 * Holds the statistics of one trip, built up by update calls at a fixed 200 ms tick after reset,
 * or loaded by parseCsvLine from a line written by toCsvLine. Speeds are kept in tenths of km/h,
 * voltages and currents in tenths of volts and amps, and distance in decimetres. getDisplayValues
 * converts them to 14 strings, the last one empty, in the same order as the StatsAdapter headers.
 */
package com.lb.meter.gauge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TripRecord {
    public Date startTime;
    public long durationMs;
    /**
     * Whole decimetres; 10000 make a kilometre, as the display divides by 10000.
     */
    public long distance;
    private double distanceFraction;  // the part of a decimetre not yet in distance
    public int maxSpeed;
    public int maxRpm;
    public int avgSpeed;
    public int maxVoltage;
    public int minVoltage;
    public int maxCurrent;
    public double energy;
    public double consumptionPer100km;
    public int maxMotorTemp;
    public int maxCtrlTemp;
    public int minVoltageBase;
    public int minVoltageCountdown;
    /**
     * Set true by reset and by a successful parse.
     */
    public boolean valid = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private String formatDuration(){
        long hours = durationMs / 3600000;
        // Example: 3725000 ms gives 1 hour, the 125000 ms left give 2 minutes, then 5000 ms give 5
        // seconds, printed as 01:02:05.
        long minutes = (durationMs - 3600000*hours) / 60000;
        long seconds = (durationMs - 3600000*hours - 60000*minutes) / 1000;
        return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds);
    }

    public String toCsvLine() {
        // Thirteen comma-separated fields in the order parseCsvLine reads them back; the start
        // time format has no comma, so the split stays aligned.
        return String.format(Locale.US,"%s,%d,%d,%d,%d,%d,%d,%d,%d,%f,%f,%d,%d",
                dateFormat.format(startTime), durationMs, distance,
                maxSpeed, maxRpm, avgSpeed, maxVoltage, minVoltage, maxCurrent,
                energy, consumptionPer100km, maxMotorTemp, maxCtrlTemp);
    }

    public void reset(){
        startTime = new Date(System.currentTimeMillis());
        durationMs = 0;
        distance = 0;
        distanceFraction = 0;
        maxSpeed = 0;
        maxRpm = 0;
        avgSpeed = 0;
        maxVoltage = 0;
        minVoltage = 0;
        maxCurrent = 0;
        energy = 0;
        consumptionPer100km = 0;
        maxMotorTemp = 0;
        maxCtrlTemp = 0;
        minVoltageBase = 0;
        minVoltageCountdown = 0;
        valid = true;
    }

    /**
     * Returns 0 on success and -1 when the field count is not 13 or any field fails to parse;
     * fields assigned before a failing one keep their new values.
     */
    public int parseCsvLine(String line) {
        try {
            String[] fields = line.split(",");
            if (fields.length != 13) return -1;
            startTime = dateFormat.parse(fields[0]);
            durationMs = Long.parseLong(fields[1]);
            distance = Long.parseLong(fields[2]);
            maxSpeed = Integer.parseInt(fields[3]);
            maxRpm = Integer.parseInt(fields[4]);
            avgSpeed = Integer.parseInt(fields[5]);
            maxVoltage = Integer.parseInt(fields[6]);
            minVoltage = Integer.parseInt(fields[7]);
            maxCurrent = Integer.parseInt(fields[8]);
            energy = Double.parseDouble(fields[9]);
            consumptionPer100km = Double.parseDouble(fields[10]);
            maxMotorTemp = Integer.parseInt(fields[11]);
            maxCtrlTemp = Integer.parseInt(fields[12]);
            // Seeding the base from the stored minimum means later updates restart the countdown
            // only for lower readings.
            minVoltageBase = minVoltage;
            valid = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    // called about every 200ms
    public void update(float speed, int rpm, int voltage, int current) {
        // Adding time before the average is computed keeps durationMs above zero in the division
        // below.
        durationMs += 200;
        // In 0.2 s, a speed v in km/h covers v/18 m, which is v/1.8 dm. At 36 km/h that is 20 dm
        // per tick. The fraction of a decimetre left over is kept for the next tick.
        this.distanceFraction += speed/1.8;  // distance travelled in one 200ms tick, in decimetres
        this.distance += (long)this.distanceFraction;
        this.distanceFraction -= (long)this.distanceFraction;
        // Gives tenths of km/h: 100 dm covered in 1000 ms yields 100*3600/1000 = 360, shown as
        // 36.0.
        this.avgSpeed = (int)(this.distance*3600/this.durationMs);
        // Scaled after the distance step, so only the maximum is stored in tenths; 12.34 km/h
        // becomes 123.
        speed *= 10;

        int speedInt = (int)speed;
        if(speedInt > this.maxSpeed) this.maxSpeed = speedInt;
        if(rpm > this.maxRpm) this.maxRpm = rpm;
        if(voltage > this.maxVoltage) this.maxVoltage = voltage;

        // A new low voltage only becomes the minimum once no lower value has been seen for 40 updates.
        if(this.minVoltage == 0)
            this.minVoltage = voltage;  // first init
        // After reset the base is 0, so the first reading starts the countdown. A later lower
        // reading restarts it, so the minimum moves only after 40 updates, about 8 s, with nothing
        // lower.
        if(minVoltageBase == 0 || voltage<minVoltageBase) {
            minVoltageBase = voltage;
            minVoltageCountdown = 40;  // count down 40 updates before the value becomes valid
        }
        if(minVoltageCountdown>0) {
            minVoltageCountdown--;
            if(minVoltageCountdown==0)
                minVoltage = minVoltageBase;
        }

        if(current > this.maxCurrent) this.maxCurrent = current;
        // Volts and amps are in tenths, so V*I/100 is watts. Multiplying by 0.2 s and dividing by
        // 3600 gives Wh for this tick.
        this.energy += (double)voltage*current / (10.0*10.0*3600.0*1000.0/200.0);
        // Wh per 100 km: 10 Wh over 100000 dm (10 km) gives 10000*10*100/100000 = 100.
        this.consumptionPer100km = this.distance==0? 0: 10000.0*this.energy*100/this.distance;
    }

    public String formatStartTime(){
        return String.format(Locale.US,"%s", dateFormat.format(startTime));
    }

    public String[] getDisplayValues(){
        return new String[]{
                String.format(Locale.US,"%s", dateFormat.format(startTime)),
                formatDuration(),
                String.format(Locale.US,"%.3f", distance/10000.0),
                String.format(Locale.US,"%.1f", maxSpeed/10.0),
                String.format(Locale.US,"%d", maxRpm),
                String.format(Locale.US,"%.1f", avgSpeed/10.0),
                String.format(Locale.US,"%.1f", maxVoltage/10.0),
                String.format(Locale.US,"%.1f", minVoltage/10.0),
                String.format(Locale.US,"%.1f", maxCurrent/10.0),
                String.format(Locale.US,"%.3f", energy),
                String.format(Locale.US,"%.3f", consumptionPer100km),
                String.format(Locale.US,"%d", maxMotorTemp),
                String.format(Locale.US,"%d", maxCtrlTemp),
                ""
        };
    }
}
