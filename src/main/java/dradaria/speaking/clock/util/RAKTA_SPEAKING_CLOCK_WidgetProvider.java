/*
 * Drives the home-screen clock widget. While at least one widget exists, a repeating alarm
 * broadcasts Clock_Widget_Update. That broadcast, the alarm receiver's own refresh broadcasts and
 * each system onUpdate all start UpdateService. UpdateService rebuilds the widget's RemoteViews
 * from the current time and the saved settings, then pushes them to every instance of this
 * provider. The alarm is set when the first widget is added and cancelled when the last one is
 * removed.
 */
package dradaria.speaking.clock.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import dradaria.speaking.clock.R;
import dradaria.speaking.clock.RAKTA_SPEAKING_CLOCK_Home;

public class RAKTA_SPEAKING_CLOCK_WidgetProvider extends AppWidgetProvider {

    /**
     * Plain action string shared with the alarm receiver, which sends it to ask for a redraw.
     */
    public static final String Clock_Widget_Update = "RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update";

    private PendingIntent createUpdatePendingIntent(Context context) {

        Intent intent = new Intent(Clock_Widget_Update);

        // Request code 0 and an equal intent let onDisabled get back a matching PendingIntent,
        // which AlarmManager needs in order to cancel the alarm set in onEnabled.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createUpdatePendingIntent(context));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 1);
        // The first alarm comes one second from now and then repeats every 1000 ms. RTC alarms do
        // not wake a sleeping device, so redraws pause while it sleeps.
        am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 1000, createUpdatePendingIntent(context));
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // super handles the standard widget broadcasts and dispatches them to onEnabled, onUpdate
        // and onDisabled; the custom update action is checked afterwards.
        super.onReceive(context, intent);

        if (Clock_Widget_Update.equals(intent.getAction())) {

            context.startService(new Intent(context, UpdateService.class));

            RAKTA_SPEAKING_CLOCK_Helper.showLog("WWW", "Widgets Updated");

        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        context.startService(new Intent(context, UpdateService.class));

        RAKTA_SPEAKING_CLOCK_Helper.showLog("WWW", "Widgets Updated");
    }

    public static class UpdateService extends Service {

        @Override
        public void onStart(Intent intent, int startId) {

            // Runs on every start request, so each update broadcast leads to one full rebuild and
            // push of the views.
            RemoteViews updateViews = buildUpdate(UpdateService.this);

            // Addressing the provider by ComponentName updates all of its widget instances with
            // the same views.
            ComponentName widget = new ComponentName(UpdateService.this, RAKTA_SPEAKING_CLOCK_WidgetProvider.class);

            AppWidgetManager awm = AppWidgetManager.getInstance(UpdateService.this);
            awm.updateAppWidget(widget, updateViews);

            stopSelf(startId);
        }

        private RemoteViews buildUpdate(Context context) {

            int wColor = RAKTA_SPEAKING_CLOCK_Sp.getInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.widgetcolor);

            RemoteViews updateViews;

            // A widgetcolor of 0 selects rakta_speaking_clock_widget_layout, and any other value
            // selects the _white layout; both must contain the view ids set below.
            if (wColor == 0) {
                updateViews = new RemoteViews(context.getPackageName(), R.layout.rakta_speaking_clock_widget_layout);
            } else {
                updateViews = new RemoteViews(context.getPackageName(), R.layout.rakta_speaking_clock_widget_layout_white);
            }

            int format = RAKTA_SPEAKING_CLOCK_Sp.getInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat);

            SimpleDateFormat sdf12 = new SimpleDateFormat("hh:mm", Locale.getDefault());
            SimpleDateFormat sdf24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat sdfampm = new SimpleDateFormat("a", Locale.getDefault());
            SimpleDateFormat sdfdate = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());

            long date = System.currentTimeMillis();

            String d = sdfdate.format(date).toUpperCase();

            String time;

            // Format 0 shows hh:mm with the marker visible, so 15:07 reads "03:07" plus the
            // locale's PM marker. Any other format shows "15:07" and hides the marker view, though
            // its text is still set.
            if (format == 0) {
                time = sdf12.format(date);
                updateViews.setViewVisibility(R.id.tvampm, View.VISIBLE);
            } else {
                time = sdf24.format(date);
                updateViews.setViewVisibility(R.id.tvampm, View.GONE);
            }

            String ampm = sdfampm.format(date);

            updateViews.setTextViewText(R.id.tvampm, ampm);
            updateViews.setTextViewText(R.id.tvtime, time);
            updateViews.setTextViewText(R.id.tvdate, d);

            Intent intent = new Intent(context, RAKTA_SPEAKING_CLOCK_Home.class);
            // Tapping the lineartext view opens the home activity, and FLAG_UPDATE_CURRENT reuses
            // one PendingIntent across redraws.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setOnClickPendingIntent(R.id.lineartext, pendingIntent);

            return updateViews;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

}
