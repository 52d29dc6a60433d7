/*
 * Drives the clock service under Robolectric to check the hourly announcement. Local time is set
 * by swapping the default time zone, and a minute-tick broadcast is sent. The test then finishes
 * the speech engine's start-up and lets the beep play out before reading what was spoken. Setup
 * opens the home screen at 14:59 and builds the service from the intent the screen asked to start.
 * A tick later in hour 14 is therefore expected to be the same hour, and a tick at 15:30 a new
 * one.
 */
package dradaria.speaking.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_ClockService;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Constant;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Sp;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class RAKTA_SPEAKING_CLOCK_AnnouncementTest {

    /**
     * Taken when the test instance is built, before any setClock call, so restoreZone can put back
     * the real zone and later test classes in the same JVM are not left on the fake one.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ServiceController<RAKTA_SPEAKING_CLOCK_ClockService> service;
    private ShadowMediaPlayer player;
    private RAKTA_SPEAKING_CLOCK_Home home;

    @Before
    public void startClockService() {
        app = RuntimeEnvironment.getApplication();
        // The beep asset lasts 0.34 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(340, 0));
        // A player starts at full volume, as on a device.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            mediaPlayer.setVolume(1f, 1f);
            // Keeps the shadow of the newest player; tickAt clears it first, so a null afterwards
            // means the tick created no player at all.
            player = shadow;
        });
        // Set before the activity and service start, so the hour they first read is 14.
        setClock(14, 59);
        home = Robolectric.buildActivity(RAKTA_SPEAKING_CLOCK_Home.class).setup().get();
        // Uses the intent the home screen itself started, so the service sees exactly what the
        // screen passes it; startCommand uses flags 0 and start id 1.
        service = Robolectric.buildService(RAKTA_SPEAKING_CLOCK_ClockService.class, shadowOf(home).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to hour:minute by choosing the time zone. */
    private static void setClock(int hour, int minute) {
        long day = 24 * 3600_000L;
        // The offset is the target time of day minus the current UTC time of day, so UTC plus the
        // offset lands on hour:minute now. For example, a target of 14:59 is 53,940,000 ms; at
        // 10:00 UTC (36,000,000 ms) the offset is +17,940,000 ms, or +4:59. The offset stays
        // within one day (86,400,000 ms), so the int cast cannot overflow, and it may be negative.
        long offset = (hour * 60 + minute) * 60_000L - System.currentTimeMillis() % day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "clock"));
    }

    private void save(String key, boolean value) {
        // Writes into the same preferences file the app reads, so the next tick sees the switch.
        RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, key, value);
    }

    /** A minute tick at hour:30, then the speech engine starting and the beep playing out. */
    private String tickAt(int hour) {
        // Minute 30 leaves half an hour before the hour turns, so the real clock moving on during
        // the test cannot change the hour.
        setClock(hour, 30);
        player = null;
        // Clears the last engine instance, so a null instance below means this tick created no
        // engine.
        ShadowTextToSpeech.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Runs the queued broadcast delivery and whatever the receivers post on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return null;
        }
        // Robolectric never reports the engine ready on its own, so success is delivered by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // One second is longer than the 340 ms beep set up above, so the player has played to its
        // end before the spoken text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void tickInSameHourOnlyRedrawsWidget() {
        // Drops earlier broadcasts, so only those caused by this tick are counted.
        shadowOf(app).clearBroadcastIntents();
        assertNull(tickAt(14));
        assertNull(player);
        // The same-hour tick is expected to cause exactly one broadcast of its own, a widget
        // update, sent after the tick itself.
        assertEquals(List.of(Intent.ACTION_TIME_TICK, RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update),
                shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList()));
    }

    @Test
    public void newHourBeepsThenSpeaksTheHour() {
        assertEquals("3 'O Clock PM", tickAt(15));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(1f, player.getLeftVolume(), 0f);

        // Hour 0 is spoken as 12 AM, matching row 0 of the hours table.
        assertEquals("12 'O Clock AM", tickAt(0));

        // Time format 1 is the 24-hour choice, and its spoken form differs from the 12-hour one.
        RAKTA_SPEAKING_CLOCK_Sp.saveInt(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat, 1);
        assertEquals("15 ' O Clock", tickAt(15));
    }

    @Test
    public void switchesAndRingerKeepItQuiet() {
        save(RAKTA_SPEAKING_CLOCK_Constant.main, false);
        assertNull(tickAt(15));
        assertNull(player);
        save(RAKTA_SPEAKING_CLOCK_Constant.main, true);

        // Row 16 of the hours dialog turned off silences 16:00 and no other hour.
        home.change(null);
        ShadowListView list = shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list));
        list.populateItems();
        list.performItemClick(16);
        assertNull(tickAt(16));
        assertEquals("5 'O Clock PM", tickAt(17));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // With the ringer silent and the silent switch off, the tick must make no sound; with the
        // switch on, it speaks anyway.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        save(RAKTA_SPEAKING_CLOCK_Constant.silent, false);
        assertNull(tickAt(18));
        assertNull(player);
        save(RAKTA_SPEAKING_CLOCK_Constant.silent, true);
        assertEquals("7 'O Clock PM", tickAt(19));
    }

    @Test
    public void beepOffStillSpeaksAndSpeakOffSaysNothing() {
        save(RAKTA_SPEAKING_CLOCK_Constant.beep, false);
        assertEquals("3 'O Clock PM", tickAt(15));
        // With the beep off, a player is still created but at volume 0, and speech still follows.
        assertEquals(0f, player.getLeftVolume(), 0f);

        save(RAKTA_SPEAKING_CLOCK_Constant.speak, false);
        assertNull(tickAt(16));
        // With speech off, nothing is spoken, yet a player was still created and reached its end,
        // since a null player here would throw.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void destroyedServiceStopsListening() {
        Intent tick = new Intent(Intent.ACTION_TIME_TICK);
        // The service's tick receiver is registered only while the service lives.
        assertTrue(shadowOf(app).hasReceiverForIntent(tick));
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(tick));
    }
}
