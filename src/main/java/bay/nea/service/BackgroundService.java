/*
 * Measures a GPS-tracked walk and keeps the user's weekly reminder alarm. A bound client gets the
 * instance through LocalBinder, registers a listener, sets the start pulse and calls
 * startLocationMonitoring. From then on, GPS status and location callbacks decide whether the fix
 * is recent and accurate enough, feed positions into a WalkingData object and update an ongoing
 * notification, until WalkingData reports that the distance is done. A once-per-second runnable on
 * a shared static handler pushes the elapsed duration to the listener. The static setNextAlarm
 * arms a one-shot wake-up broadcast to AlarmReceiver, which posts a reminder and restarts the
 * service so the following alarm gets scheduled.
 */
package bay.nea.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import bay.nea.HealthActivity;
import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.AlarmSchedule;
import bay.nea.data.User;
import bay.nea.data.WalkingData;

import java.util.Calendar;
import java.util.Map;

/**
 * This class is responsible for:
 * - setting alarms
 * - notifying the user if an alarm has occured in background
 * - notifying the user when to finish or cancel GPS monitoring.
 */
public class BackgroundService extends Service implements LocationListener, GpsStatus.Listener {

    /**
     * Binder to access the BackgroundService instance
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing instance, so a bound component can call the service's public
         * methods directly.
         */
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }
    /**
     * One binder object, returned by onBind to every client.
     */
    private final LocalBinder mBinder = new LocalBinder();
    /**
     * For handling runnable, if service is running periodically
     */
    final static Handler handler = new Handler();

    /**
     * Information about location manager
     */
    static final String locationProvider = LocationManager.GPS_PROVIDER;
    /**
     * Assigned in onCreate; every method that uses it depends on onCreate having run first.
     */
    LocationManager locationManager;
    /**
     * Holds at most one listener; registering replaces the previous one, and null means nobody is
     * attached, so calls on it are guarded.
     */
    OnLocationChangeListener locationChangeListener;
    /**
     * Created lazily by the three-argument setNotification; the two-argument variant dereferences
     * it, so it needs a three-argument call first.
     */
    NotificationCompat.Builder builder;

    /**
     * Static so AlarmReceiver can see an active walk without a service instance and suppress its
     * reminder.
     */
    private static boolean isMeasuring=false;

    /**
     * Put into the notification's intent as the "code" extra, so HealthActivity can tell it was
     * opened from the measurement notification.
     */
    public static final int MEASUREMENT_CODE = 1;
    /**
     * Status texts passed to the listener's showPendingStart and used as notification titles.
     */
    public static final String STATUS_TEXT_COMPLETED="M\u00e9r\u00e9s befejez\u0151d\u00f6tt";
    public static final String STATUS_TEXT_IN_PROGRESS="A m\u00e9r\u00e9s folyamatban...";
    public static final String STATUS_TEXT_WAITING="V\u00e1rakoz\u00e1s a pontos poz\u00edci\u00f3ra...";
    public static final String STATUS_TEXT_STARTED="A m\u00e9r\u00e9s ind\u00edt\u00e1sa...";
    public static final String STATUS_TEXT_CANCELLED="M\u00e9r\u00e9s megszak\u00edtva";

    /**
     * Static and set in onCreate; both setNotification variants post through it.
     */
    private static NotificationManager notificationManager;
    /**
     * Every measurement notification uses this id, so each notify replaces the previous one
     * instead of stacking.
     */
    private static final int MEASURE_ID = 1;


    private float[] result = new float[3];

    /**
     * Null until the first location after a start; its timestamp and accuracy drive the fix checks
     * in onGpsStatusChanged.
     */
    private Location lastKnownLocation;
    /**
     * Created on the first location callback and cleared on stop, so each walk gets a fresh
     * object.
     */
    private WalkingData walkingData;
    /**
     * The values are read from the xml resources
     */
    public static int MEASUREMENT_DISTANCE;
    /**
     * Both fields are static and stay 0 until onCreate reads the resources; GPS_ACCURACY is
     * compared against Location.getAccuracy in metres.
     */
    public static int GPS_ACCURACY;
    /**
     * GPS fix and accuracy state of the last known location
     */
    private boolean isGPSFix,isGPSAccurated;
    /**
     * Passed to the WalkingData constructor on the first location, so setStartPulse must be called
     * before monitoring starts.
     */
    int startPulse;

    /**
     * Static so the static setNextAlarm can reach it; null until some instance's onCreate has run.
     */
    private static AlarmManager alarmMgr;

    /**
     * Built with the same intent and request code 0 each time, so PendingIntent matching makes
     * cancel remove an alarm set by an earlier instance.
     */
    private static PendingIntent alarmIntent;
    public static final int ALARM_EVENT_ID=3333;

    public static boolean isMeasuring(){
        return isMeasuring;
    }


    /**
     * Reads the live provider state each time; it needs onCreate to have assigned locationManager.
     */
    public boolean isGPSEnabled (){
       return locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
    }

    /**
     * Setting alarm when the service is started
     */
    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        // Logs the start flags and id for each start request.
        Logg.m("BackgroundService -> onStartCommand "+flags+" / "+startId);
        // Schedules only after the static user data has been restored, since setNextAlarm reads
        // the user's schedule.
        if(HealthApplication.tryRestoreStaticData()){
            setNextAlarm();
        }
        Logg.m("alarm set: "+User.getInstance().getAlarmSchedule().getScheduleSet().size());
        return super.onStartCommand(intent,MEASUREMENT_CODE,startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Loaded before any measurement, so the thresholds are in place when callbacks arrive.
        MEASUREMENT_DISTANCE=getResources().getInteger(R.integer.total_distance_in_meters);
        GPS_ACCURACY=getResources().getInteger(R.integer.gps_min_accuracy);

        Logg.m("BackgroundService -> onCreate ");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        notificationManager = (NotificationManager)HealthApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // A broadcast PendingIntent, so the alarm is delivered to AlarmReceiver rather than to
        // this service.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        walkingData=null;
        lastKnownLocation=null;
    }
    public void setStartPulse (int pulse){
        this.startPulse=pulse;
    }

    /**
     * GPS fixing is possible only in this method
     */
    public void startLocationMonitoring (){
        // The guard makes a second start during a walk a no-op, so listeners and the runnable are
        // never registered twice.
        if(!isMeasuring) {
            // The runnable reposts itself every second until stopLocationMonitoring removes it.
            handler.postDelayed(updateRunnable, 1000);
            // Resetting the flags and the last location means a new walk must see a fresh,
            // accurate fix before any distance counts.
            isGPSFix=false;
            isGPSAccurated=false;
            lastKnownLocation=null;
            locationManager.addGpsStatusListener(this);
            // Minimum interval 1000 ms and minimum distance 0, so every GPS update is delivered.
            locationManager.requestLocationUpdates(locationProvider, 1000, 0, this);
            isMeasuring=true;
            // On the first start this creates the builder, which is why the later builder calls
            // can rely on it.
            setNotification(STATUS_TEXT_IN_PROGRESS, STATUS_TEXT_WAITING, false);
            if(builder!=null){
                builder.setAutoCancel(false)
                       .setOngoing(true);
            }
        }
    }

    /**
     * Setting a flag to quit location updates in onLocationChanged and
     * removing any updates
     * @param stoppedBeforeEnd - true when the walk is stopped before its end, false when it has
     *                           completed and its finish notification stays
     */
    public void stopLocationMonitoring (boolean stoppedBeforeEnd){
        // Does nothing when no walk is active, so onDestroy can call it unconditionally.
        if(isMeasuring) {
            // Stops the per-second duration updates.
            handler.removeCallbacks(updateRunnable);
            lastKnownLocation=null;
            // When stopped before the end, the null content removes the ongoing measurement notification.
            if(stoppedBeforeEnd) setNotification(null,true);
            if(locationChangeListener!=null)
                locationChangeListener.showPendingStart(stoppedBeforeEnd?STATUS_TEXT_COMPLETED:STATUS_TEXT_CANCELLED);
            // Cleared after the listener call; anyone needing the final data must take it from
            // onFinishMeasurement or getWalkingData before stopping.
            walkingData=null;
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
            // The flag is cleared last, after GPS listening has been removed.
            isMeasuring=false;
        }
    }

    /**
     * Updates the measurement duration every second and notifies the listener
     */
    final Runnable updateRunnable = new Runnable () {
        public void run () {
            // Nothing is reported until the first location has created walkingData.
            if(walkingData!=null && isMeasuring) {
                // Whole seconds from truncated timestamps; for example, start 10 500 ms and now 73
                // 200 ms give 73 - 10 = 63 s.
                walkingData.setDuration((int) (System.currentTimeMillis()/1000-walkingData.getStartDate()/1000));
                if (locationChangeListener != null)
                    locationChangeListener.onLocationUpdated(walkingData);
            }
            // Reposts even without data, so the ticking continues while waiting for the first
            // location.
            handler.postDelayed(this, 1000);
        }
    };

    public void registerLocationChangeListener(OnLocationChangeListener listener){
        this.locationChangeListener = listener;
    }
    public void unregisterListener(){
        this.locationChangeListener = null;
    }


    @Override
    public void onGpsStatusChanged(int event) {
        Logg.m("onGpsStatusChanged "+event);
        // With no listener attached the whole switch is skipped, so the fix flags are not updated
        // either.
        if(locationChangeListener!=null) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    locationChangeListener.showPendingStart(STATUS_TEXT_STARTED);
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    isGPSFix=isGPSAccurated=false;
                    if(locationChangeListener!=null)
                        locationChangeListener.showPendingStart(STATUS_TEXT_COMPLETED);
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    /*
                    In newer versions it doesn't mean, that I had a position there
                    The accuracy has to be tested
                     */
                    isGPSFix=true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if(lastKnownLocation!=null) {
                        // A fix counts only while the last location is under 5000 ms old; a
                        // location 12 s old clears it and the listener gets the current data.
                        isGPSFix=System.currentTimeMillis()-lastKnownLocation.getTime()<5000;
                        // Strictly below the threshold: with a threshold of 20, an accuracy of 15
                        // passes and 20 does not.
                        isGPSAccurated=lastKnownLocation.getAccuracy()<GPS_ACCURACY;
                        if(!isGPSFix && locationChangeListener!=null) locationChangeListener.onLocationUpdated(walkingData);
                    }
                    // Both conditions are required before the in-progress status is shown.
                    if(isGPSFix && isGPSAccurated){
                        locationChangeListener.showPendingStart(STATUS_TEXT_IN_PROGRESS);
                    }else
                        locationChangeListener.showPendingStart(STATUS_TEXT_WAITING);
                    break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first callback of a walk creates the data with the stored start pulse.
        if(walkingData==null)
            walkingData=new WalkingData(startPulse);
        // Without a fix, positions are only stored, so the satellite-status check has a timestamp
        // and accuracy to test.
        if(!isGPSFix){
            if(location!=null) lastKnownLocation=location;
        }else {
            Logg.m("accuracy: " +location.getAccuracy()+" isacc:" + isGPSAccurated+" fixed: "+isGPSFix);
            // A position reaches WalkingData only when accurate and when an earlier position
            // exists.
            if (isGPSAccurated && lastKnownLocation != null) {
                // A true result ends the walk: the finish notification becomes cancellable, and
                // the return skips storing the location; monitoring stays on until
                // stopLocationMonitoring is called.
                if (walkingData.updateWithNewLocation(location)) {
                    Logg.m("onFinishMeasurement called");
                    setNotification(STATUS_TEXT_COMPLETED, "Megtett t\u00e1v: "+((int)walkingData.getDistance())+" m", true);
                    if(locationChangeListener!=null)
                        locationChangeListener.onFinishMeasurement(walkingData);
                    return;
                }else
                    Logg.m("walking :"+((int)walkingData.getDistance())+" m ("+((int)walkingData.getDistance())+">"+MEASUREMENT_DISTANCE+")");
            }
            // Progress text such as "350 m / 1000 m" when MEASUREMENT_DISTANCE is 1000.
            setNotification(((int)walkingData.getDistance())+" m / "+MEASUREMENT_DISTANCE+" m",false);
            // Stored even when inaccurate, so the freshness check always sees the newest position.
            lastKnownLocation=location;
        }
    }

    /**
     * Null before the first location of a walk and after a stop.
     */
    public WalkingData getWalkingData(){
        return walkingData;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Logg.m("onStatusChanged :"+s+" -> "+i);
    }

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {}


    /**
     * set the time for the user in the selected set
     */
    public static void setNextAlarm (){
        // Cancelling first keeps at most one pending reminder, and an empty schedule ends with no
        // alarm at all.
        if(alarmMgr!=null) alarmMgr.cancel(alarmIntent);
        Calendar calendar = Calendar.getInstance();
        /**
         * In Europe, the first day is Monday
         */
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        /**
         * The week-days are mapped to [0..6]
         */
        final int currentDayNumber=(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)?6:calendar.get(Calendar.DAY_OF_WEEK)-2;
        // Monday maps to 0 through Saturday 5, and Sunday to 6; for example, Calendar.WEDNESDAY
        // (4) gives 2.
        Logg.m("alarm changed -> service "+calendar.toString()+" current daynumber:"+currentDayNumber);
        if(User.getInstance().getAlarmSchedule() != null
                && User.getInstance().getAlarmSchedule().getScheduleSet().size() >= 1){
            // Map keyed by those day numbers 0..6, holding only days that have an entry.
            final Map<Integer,AlarmSchedule.DaySchedule> schedules=User.getInstance().getAlarmSchedule().getScheduleSet();
            AlarmSchedule.DaySchedule currentDay=schedules.get(currentDayNumber);
            boolean isTodayButPast=false;
            // Compares in minutes since midnight: a slot at 7:30 (450) is past at 8:05 (485); an
            // equal minute still counts as today.
            if(currentDay!=null && currentDay.getTimeInMinute()<
                    (calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE))){
                //-- the schedule is today, but passed already
                int nextday=currentDayNumber+1;
                // Wraps Sunday to Monday.
                if(nextday>6) nextday=0;
                currentDay=schedules.get(nextday);
                isTodayButPast=true;
            }
            if(currentDay==null){
                //-- search for the next saved day
                for(int i=currentDayNumber+1;i<7;i++){
                    currentDay=schedules.get(i);
                    if(currentDay!=null)
                        break;
                }
                Logg.m("alarm changed -> not the rest of the week ");
            }
            if(currentDay==null){
                //-- search for the next saved day
                for(int i=0;i<currentDayNumber;i++){
                    currentDay=schedules.get(i);
                    if(currentDay!=null)
                        break;
                }
                Logg.m("alarm changed -> not begin of the week ");
            }
            // Only today has an entry and its time has passed: reuse it, and the loop below moves
            // it a week ahead.
            if(currentDay==null && isTodayButPast) {
                //-- panic, nothing is found but the day is today :-(
                Logg.m("alarm changed -> today but passed ");
                currentDay=schedules.get(currentDayNumber);
            }
            if(currentDay!=null){
                Logg.m("alarm changed -> alarm found ");
                //this will be the closest day from today on
                calendar.set(Calendar.HOUR_OF_DAY,currentDay.getTimeInMinute()/60);
                calendar.set(Calendar.MINUTE,currentDay.getTimeInMinute()%60);
                // Steps forward day by day from today to the chosen weekday; i == 0 means today.
                for(int i=0;i<8;i++){
                    final int dayNumber=(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)?6:calendar.get(Calendar.DAY_OF_WEEK)-2;
                    if(dayNumber==currentDay.getDayNumber()){
                        // For example, on Wednesday at 9:00 with only Wednesday 8:00 scheduled,
                        // the alarm moves to next Wednesday 8:00.
                        if(i==0 && isTodayButPast){
                            Logg.m("NEXT alarm delayed 1 week");
                            calendar.add(Calendar.DAY_OF_MONTH, 7);
                        }
                        Logg.m("NEXT alarm set to:"+calendar.get(Calendar.MONTH)+". h\u00f3 "+calendar.get(Calendar.DAY_OF_MONTH)+".");
                        // A one-shot wake-up alarm; AlarmReceiver's delayed restart arms the
                        // following one.
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),alarmIntent );
                        break;
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }else
                Logg.m("Schedule not found");
        }
    }

    public void clearAlarm(){
        if(alarmMgr!=null) alarmMgr.cancel(alarmIntent);
    }

    @Override
    public void onDestroy() {
        // Stops any walk before cancelling notifications and removing handler work.
        Logg.m("BackgroundService -> onDestroy ");
        // Stopping before the end also cancels the measurement notification before the listeners are
        // removed.
        stopLocationMonitoring(true);
        // Cancels every notification posted through this manager, reminders included.
        notificationManager.cancelAll();
        // The handler is shared with AlarmReceiver, so a pending service restart posted there is
        // dropped as well.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * register / unregister connect service interface communication
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * For updating only
     * @param content
     * @param cancellable
     */
    public void setNotification (String content,boolean cancellable){
        // Null content removes the measurement notification; otherwise the existing builder must
        // already be present.
        if(content==null) notificationManager.cancel(MEASURE_ID);
        else{
            builder.setContentText(content).setAutoCancel(cancellable).setOngoing(!cancellable);
            notificationManager.notify(MEASURE_ID, builder.build());
        }
    }
    /**
     * Creates the builder on first use with a tap intent to HealthActivity, and later only changes
     * title, text and cancel behaviour.
     */
    public void setNotification (String title,String content,boolean cancellable){
        if(builder==null) {
            builder = new NotificationCompat.Builder(HealthApplication.getContext())
                    .setContentText(content)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_menu_movement)
                    .setAutoCancel(cancellable)
                    .setOngoing(!cancellable)
                    .setContentIntent(PendingIntent.getActivity(HealthApplication.getContext(), 10,
                            new Intent(HealthApplication.getContext(),HealthActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("code",MEASUREMENT_CODE)
                            ,PendingIntent.FLAG_UPDATE_CURRENT));
        }else
            builder.setContentTitle(title)
                   .setContentText(content).setAutoCancel(cancellable).setOngoing(!cancellable);
        // Posting under the same id replaces the previous measurement notification.
        notificationManager.notify(MEASURE_ID, builder.build());
    }
    /**
     * Callbacks the service uses to report walk status, progress and completion to its one
     * registered client.
     */
    public interface OnLocationChangeListener {
        /**
         * Shows the current measurement status text
         */
        public void showPendingStart(String status);

        /**
         * Called with the walkingData when the measurement is finished
         *
         * @param walkingData
         */
        public void onFinishMeasurement(WalkingData walkingData);

        /**
         * Update display values
         */
        public void onLocationUpdated(WalkingData walkingData);
    }
    /**
     * Receives the wake-up broadcast armed by setNextAlarm.
     */
    public static class AlarmReceiver extends BroadcastReceiver{
        public static final int ALARM_CODE=2;
        public static final int ALARM_ID=333;
        /**
         * Static members persist across broadcasts while the process lives, so the builder and
         * intent are built once.
         */
        static Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        static NotificationCompat.Builder mBuilder;
        static Intent mainIntent;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mBuilder==null) mBuilder = new NotificationCompat.Builder(context);
            if(mainIntent==null){
                mainIntent = new Intent(context, HealthActivity.class);
                mainIntent.putExtra("code", ALARM_CODE);
            }

            mBuilder.setContentTitle("Eml\u00e9keztet\u0151!")
                    .setContentText("Ideje gyakorolni!")
                    .setSmallIcon(R.drawable.ic_menu_event)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(
                            context,
                            ALARM_CODE, mainIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSound(alarmSound);
            // The reminder is posted only when no broadcast PendingIntent with ALARM_ID for
            // mainIntent exists and no walk is being measured.
            if(PendingIntent.getBroadcast(context, ALARM_ID, mainIntent, PendingIntent.FLAG_NO_CREATE)==null &&!isMeasuring()) {
                Notification notification=mBuilder.build();
                // Keeps the sound from replaying if the same notification is updated.
                notification.flags|=Notification.FLAG_ONLY_ALERT_ONCE;
                // The receiver's own context is used, as the service may not exist in this process.
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ALARM_ID, notification);
            }
            // After 60 s the current minute is past today's slot, so the restarted service's
            // setNextAlarm moves on instead of re-arming the same time.
            handler.postDelayed(postRunnable, 60*1000);
        }

        // The service is started to set the next alarm, as after a boot: in a new process it
        // restores the data and creates the alarm manager first.
        final static Runnable postRunnable = new Runnable () {
            public void run () {
                HealthApplication.getContext().startService(new Intent(HealthApplication.getContext(), BackgroundService.class));
            }
        };
    }


    /**
     * Restarts scheduling after boot, since set alarms do not survive a reboot.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start the service, which sets the alarm.
            Intent myIntent = new Intent(context, BackgroundService.class);
            context.startService(myIntent);
        }
    }
}
