/*
 * Holds one walking test result: date, distance, time, peak pulse, BMI and the values named fi and
 * vo2max. Items are serializable and sort by date with the newest first.
 */
package bay.nea.data.json;

import java.io.Serializable;

public class WalkingTestItem implements Comparable<WalkingTestItem>, Serializable {
    private long date;
    private int test;
    private float fi;
    private int distance;
    private int time;
    private int pulseMax;
    private float bmi;
    private float vo2max;

    public WalkingTestItem(long date, float fi, int distance, int time, int pulseMax, float bmi, float vo2max) {
        this.date = date;
        this.fi = fi;
        this.distance = distance;
        this.time = time;
        this.pulseMax = pulseMax;
        this.bmi = bmi;
        this.vo2max = vo2max;
    }

    @Override
    public int compareTo(WalkingTestItem another) {
        // Subtracts this date from the other one, so an item dated 2000 comes before one dated
        // 1000 when sorting.
        return (int) (another.date - date);
    }

    public long getDate() {
        return date;
    }

    public float getFi() {
        return fi;
    }

    public int getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }

    public int getPulseMax() {
        return pulseMax;
    }

    public float getBmi() {
        return bmi;
    }
}
