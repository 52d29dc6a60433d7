/*
 * Tests the home-screen widget. A custom shadow forwards provider-wide updates to each widget id.
 * Each test places one widget, and redraw runs the update service the provider asked to start,
 * then returns the view that widget shows. One test checks the time, date and colour before and
 * after choices made on the home screen, and that a click opens Home. The other checks that
 * enabling the provider schedules a one-second repeating alarm and that disabling it cancels the
 * alarm.
 */
package dradaria.speaking.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_WidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RAKTA_SPEAKING_CLOCK_WidgetTest.ProviderWideAppWidgetManager.class)
public class RAKTA_SPEAKING_CLOCK_WidgetTest {

    /** Hands an update for the whole provider on to each of its widgets, as Android does. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWideAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds lists the ids the shadow created for the provider, so the widget
            // made in placeWidget receives the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widget;

    @Before
    public void placeWidget() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Placing the widget runs the provider's update, which queues the update service that the
        // first redraw expects.
        widget = widgets.createWidget(RAKTA_SPEAKING_CLOCK_WidgetProvider.class, R.layout.rakta_speaking_clock_widget_layout);
    }

    /** Runs the update service that the provider asked for and returns the widget's view. */
    private View redraw() {
        // Runs posted work first, so any start requested by a broadcast is already queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, RAKTA_SPEAKING_CLOCK_WidgetProvider.UpdateService.class), update.getComponent());
        // The update service must be declared in the manifest, or resolveService returns null.
        assertNotNull(app.getPackageManager().resolveService(update, 0));
        // One start command draws the views and pushes them to the widget manager.
        Robolectric.buildService(RAKTA_SPEAKING_CLOCK_WidgetProvider.UpdateService.class, update).create().startCommand(0, 1);
        return widgets.getViewFor(widget);
    }

    private static TextView text(View parent, int id) {
        return parent.findViewById(id);
    }

    @Test
    public void drawsTimeAndDateInTheColourChosenInHome() {
        View view = redraw();
        // With nothing saved, the black choice draws white text; after the white choice below, the
        // text turns black.
        assertEquals(0xFFFFFFFF, text(view, R.id.tvtime).getCurrentTextColor());
        assertEquals(new SimpleDateFormat("hh:mm").format(new Date()), text(view, R.id.tvtime).getText().toString());
        assertEquals(View.VISIBLE, text(view, R.id.tvampm).getVisibility());
        // The widget date uses the short day and month names and is upper-cased.
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy").format(new Date()).toUpperCase(), text(view, R.id.tvdate).getText().toString());

        RAKTA_SPEAKING_CLOCK_Home home = Robolectric.buildActivity(RAKTA_SPEAKING_CLOCK_Home.class).setup().get();
        // Removes the clock service start made by Home, so redraw takes the widget update instead;
        // without this its component check would fail.
        shadowOf(app).clearStartedServices();
        home.findViewById(R.id.rbwhite).performClick();
        home.findViewById(R.id.rb24).performClick();
        view = redraw();
        assertEquals(0xFF000000, text(view, R.id.tvtime).getCurrentTextColor());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(view, R.id.tvtime).getText().toString());
        assertEquals(View.GONE, text(view, R.id.tvampm).getVisibility());

        // The text area carries a click intent that opens Home.
        view.findViewById(R.id.lineartext).performClick();
        assertEquals(new ComponentName(app, RAKTA_SPEAKING_CLOCK_Home.class), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void firstWidgetStartsOneSecondAlarmAndLastCancelsIt() {
        redraw();
        ComponentName provider = new ComponentName(app, RAKTA_SPEAKING_CLOCK_WidgetProvider.class);
        // Sent to the provider as the system does when the first widget is placed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm uses wall-clock time and repeats every 1000 ms.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(1000, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // Firing the alarm leads to another start of the update service, which redraw runs and
        // checks.
        assertNotNull(redraw());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling the provider leaves no scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
