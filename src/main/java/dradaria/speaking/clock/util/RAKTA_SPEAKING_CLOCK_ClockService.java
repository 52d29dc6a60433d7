/*
 * Keeps the hour announcer alive. On creation it registers an AlarmReceiver for the system's
 * once-a-minute time tick and seeds hourcheck with the current hour, so the first tick does not
 * announce; onDestroy unregisters that same receiver instance.
 */
package dradaria.speaking.clock.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Calendar;

public class RAKTA_SPEAKING_CLOCK_ClockService extends Service {


    RAKTA_SPEAKING_CLOCK_AlarmReceiver ar;
    Calendar calendar;

    Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        registerAlarmReceiver();

        calendar = Calendar.getInstance();
        RAKTA_SPEAKING_CLOCK_Constant.hourcheck = calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance re-registers the receiver in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterAlarmReceiver();
    }

    public void registerAlarmReceiver() {
        ar = new RAKTA_SPEAKING_CLOCK_AlarmReceiver();
        IntentFilter filter = new IntentFilter();
        // TIME_TICK reaches only receivers registered at run time, which is why the receiver lives
        // as long as this service does.
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(ar, filter);
    }

    public void unregisterAlarmReceiver() {

        unregisterReceiver(ar);
    }


}
