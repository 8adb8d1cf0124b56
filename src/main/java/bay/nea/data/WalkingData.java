package bay.nea.data;

import android.location.Location;

import bay.nea.service.BackgroundService;

/**
 * Accumulates one walking measurement from successive location fixes. A startDate of 0 means no
 * accepted fix has come yet.
 */
public class WalkingData {
    private int duration;
    private long startDate;

    private float distance;
    private int startPulse;
    private int stopPulse;
    private float speedAvg;
    private int minHeight = Integer.MAX_VALUE;
    private int maxHeight = Integer.MIN_VALUE;
    private float[] resultHelper = new float[3];
    private Location lastKnownLocation = null;
    private Location startLocation;

    public WalkingData(int pulse) {
        this.startPulse = pulse;
        duration = 0;
        distance = 0;
        speedAvg = 0;
        startDate = 0;
    }

    /**
     * @return in sec.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return milli sec.
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * Ignored until the first accepted fix has set startDate.
     */
    public void setDuration(int duration) {
        if (this.startDate > 0) {
            this.duration = duration;
        }
    }

    /**
     * @return in meters.
     */
    public float getDistance() {
        return distance;
    }

    public void setStartPulse(int pulse) {
        this.startPulse = pulse;
    }

    public void setStopPulse(int pulse) {
        this.stopPulse = pulse;
    }

    public int getStartPulse() {
        return startPulse;
    }

    public int getStopPulse() {
        return stopPulse;
    }

    /**
     * @return true once the total distance is at least MEASUREMENT_DISTANCE meters
     */
    public boolean updateWithNewLocation(Location location) {
        boolean completeCourse = false;
        // Rejects null, the same Location object again, and fixes less accurate than GPS_ACCURACY.
        // A rejected fix returns false even after the course is complete.
        if (location != null && lastKnownLocation != location && !(location.getAccuracy() > BackgroundService.GPS_ACCURACY)) {
            // The first accepted fix is the reference point and the start time; no distance or
            // altitude comes from it.
            if (lastKnownLocation == null) {
                lastKnownLocation = location;
                startLocation = location;
                this.startDate = System.currentTimeMillis();
            }
            else {

                // The distance in metres lands in resultHelper[0]; the other slots take bearings.
                Location.distanceBetween(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), location.getLatitude(), location.getLongitude(), resultHelper);
                // Both timestamps are cut to whole seconds first: a start of 1500 ms and a current
                // time of 3400 ms give 3 - 1 = 2 s.
                duration = (int) ((System.currentTimeMillis() / 1000) - (startDate / 1000));

                int currentHeight = (int) location.getAltitude();

                distance += resultHelper[0];

                if (currentHeight < minHeight) {
                    minHeight = currentHeight;
                }

                if (currentHeight > maxHeight) {
                    maxHeight = currentHeight;
                }

                lastKnownLocation = location;

                // 120 m in 60 s gives 2.0. A second fix within the first second gives Infinity or
                // NaN.
                speedAvg = distance / duration;//in meter per sec.

                completeCourse = distance  >= BackgroundService.MEASUREMENT_DISTANCE;


            }
        }

        return completeCourse;
    }

    public float getSpeedAvg() {
        return speedAvg;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * @return the (maybe rough ) height difference in meter.
     */
    public int getElevation() {
        // Meaningful only after at least one altitude has been recorded; before that the two
        // sentinels are compared.
        return (maxHeight - minHeight);
    }
}
