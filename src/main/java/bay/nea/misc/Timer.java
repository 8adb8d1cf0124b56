/*
 * Counts down whole seconds on an Android Handler and tells its observers as time passes. It is a
 * lazily created singleton. setDuration gives the starting value, startTimer resets the countdown
 * to it and starts ticking, pauseTimer and resumeTimer hold and continue from the current value,
 * and stopTimer halts it. Observers hear on every 30th second, or every second when intense
 * updates are on, and read the remaining time through getTimeString.
 */
package bay.nea.misc;

import android.os.Handler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Observable;

public class Timer extends Observable {
    private NumberFormat format = new DecimalFormat("00");
    private Handler handler = null;
    private int duration = 0;
    private int fullDuration=0;
    private boolean isRunning = false;
    char[] timeString=new char[5];
    private boolean intenseUpdate;

    private static Timer Instance = null;
    public static Timer getInstance(){
        if(Timer.Instance == null){
            Timer.Instance = new Timer();
        }
        return Timer.Instance;
    }

    /**
     * stopTimer uses the handler, which exists only after a startTimer with a positive duration,
     * hence the guard.
     */
    public void destroy(){
        if(handler != null)
            stopTimer();
        deleteObservers();
        Timer.Instance = null;
    }



    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // Each tick lowers duration and reschedules itself one second later, and the chain
            // ends once duration is 0; from 95, observers hear at 90, 60, 30 and 0.
            if(isRunning && duration>0) {
                duration--;
                if(duration % 30 == 0 || intenseUpdate) {
                    setChanged();
                    notifyObservers();
                }
                handler.postDelayed(this, 1000);
            }
          }
    };

    public void startTimer(){
        if(fullDuration>0) {
            // new Handler() binds to the calling thread's Looper, so the first start must come
            // from a thread that has one, and every tick runs there.
            if(handler == null)
                handler = new Handler();
            duration = fullDuration;
            isRunning = true;
            timeString[2] = ':';
            // Removing pending ticks first keeps a restart from running two chains at once; post
            // runs the first tick immediately, so starting from 60 shows 59 at once.
            handler.removeCallbacks(timerRunnable);
            handler.post(timerRunnable);
        }
    }

    public boolean  isRunning(){
        return isRunning;
    }

    public void pauseTimer(){
        if(isRunning) {
            isRunning = false;
            handler.removeCallbacks(timerRunnable);
        }
    }
    public void resumeTimer(){
        if(!isRunning && duration>0) {
            isRunning = true;
            handler.post(timerRunnable);
        }
    }

    public void setDuration(int duration){
        this.fullDuration =duration;
    }

    public void stopTimer(){
        isRunning = false;
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Writes digits as the character '0' plus the value (48 is '0'), so 125 seconds gives 02:05.
     * There are only two minute digits, so the format fits durations below 6000 seconds, and the
     * colon is written by startTimer.
     */
    public String getTimeString() {
        short minutes=(short)(duration/60);
        short seconds=(short)(duration%60);
        timeString[0]=(char)(minutes/10+48);
        timeString[1]=(char)(minutes%10+48);
        timeString[3]=(char)(seconds/10+48);
        timeString[4]=(char)(seconds%10+48);
          return new String(timeString) ;
    }

    public void setIntenseUpdate(boolean intenseUpdate){
        this.intenseUpdate = intenseUpdate;
    }

    public boolean isIntenseUpdate(){
        return intenseUpdate;
    }
}
