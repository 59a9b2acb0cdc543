package com.vanzoo.ble.bean;

/**
 * Stands in for the ring maker's SDK: the ring's latest readings, filled from the ring's data.
 */
public class LastDataBean {

    private int bloodHighPressure;
    private int bloodLowPressure;
    private int bloodOxygen;
    private int ecg;
    private int hrv;
    private float bodyTemperature;
    private int distance;
    private int heartRate;
    private int pressure;
    private int sleepTime;
    private int sportType;
    private int step;
    private int totalCalorie;
    private int totalDistance;

    public int getBloodHighPressure() {
        return bloodHighPressure;
    }

    public int getBloodLowPressure() {
        return bloodLowPressure;
    }

    public int getBloodOxygen() {
        return bloodOxygen;
    }

    public int getEcg() {
        return ecg;
    }

    public int getHrv() {
        return hrv;
    }

    public float getBodyTemperature() {
        return bodyTemperature;
    }

    public int getDistance() {
        return distance;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getPressure() {
        return pressure;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public int getSportType() {
        return sportType;
    }

    public int getStep() {
        return step;
    }

    public int getTotalCalorie() {
        return totalCalorie;
    }

    public int getTotalDistance() {
        return totalDistance;
    }
}
