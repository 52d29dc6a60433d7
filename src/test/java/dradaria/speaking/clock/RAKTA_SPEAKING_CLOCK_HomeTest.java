/*
 * Exercises the home screen under Robolectric: the live clock text, the switches and radio buttons
 * backed by saved preferences, the volume bar, the 24-row hours dialog, and the options popup with
 * rate, share and privacy. It also checks that the clock thread ends when the screen is destroyed.
 * Each test saves hour "5" as off before the activity is built. This gives the hours dialog one
 * row that is off and a neighbouring row left at its default. Helpers read back saved flags and
 * the resource ids behind images, so each check compares against R values rather than pixels.
 */
package dradaria.speaking.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListView;

import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_ClockService;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Constant;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Sp;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class RAKTA_SPEAKING_CLOCK_HomeTest {

    private Application app;
    private ActivityController<RAKTA_SPEAKING_CLOCK_Home> controller;
    private RAKTA_SPEAKING_CLOCK_Home home;
    private View screen;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Saved before the activity is built, so the screen's first read of preferences already
        // sees it.
        save("5", false);
        // setup takes the activity through create, start and resume, so its clock thread and
        // service start have already run.
        controller = Robolectric.buildActivity(RAKTA_SPEAKING_CLOCK_Home.class).setup();
        home = controller.get();
        screen = home.getWindow().getDecorView();
    }

    private void save(String key, boolean value) {
        RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, key, value);
    }

    private boolean saved(String key) {
        return RAKTA_SPEAKING_CLOCK_Sp.getBoolean(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, key);
    }

    private int savedInt(String key) {
        return RAKTA_SPEAKING_CLOCK_Sp.getInt(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, key);
    }

    private TextView text(View parent, int id) {
        return parent.findViewById(id);
    }

    private static int image(View parent, int id) {
        // Returns the drawable resource the ImageView was loaded from, so switch states compare as
        // R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the clock thread post its next update and runs it. */
    private void tick() throws InterruptedException {
        // The sleep is real time, because the clock thread runs outside Robolectric's paused main
        // looper; 1100 ms is a little over one second.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String now(String pattern) {
        // Uses the default locale and zone, as the screen is expected to do.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void opensWithLiveClockAndSavedSettings() throws Exception {
        tick();
        assertEquals(now("hh:mm"), text(screen, R.id.tvtime).getText().toString());
        assertEquals(now("a"), text(screen, R.id.tvampm).getText().toString());
        assertEquals(View.VISIBLE, text(screen, R.id.tvampm).getVisibility());
        assertEquals(now("EEEE, d MMMM yyyy"), text(screen, R.id.tvdate).getText().toString());
        // The screen is expected to keep the display awake while it is open.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Spanned hint = (Spanned) text(screen, R.id.tvstatic).getText();
        ForegroundColorSpan accent = hint.getSpans(0, hint.length(), ForegroundColorSpan.class)[0];
        // Only the word "widget" in the hint carries the colour span, and the span uses the accent
        // colour.
        assertEquals("widget", hint.subSequence(hint.getSpanStart(accent), hint.getSpanEnd(accent)).toString());
        assertEquals(home.getColor(R.color.colorAccent), accent.getForegroundColor());

        // With nothing saved, the silent switch starts on, the format is 12-hour and the widget
        // colour is black.
        assertEquals(R.drawable.switch_on, image(screen, R.id.ivsilent));
        assertTrue(((RadioButton) home.findViewById(R.id.rb12)).isChecked());
        assertTrue(((RadioButton) home.findViewById(R.id.rbblack)).isChecked());
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(new ComponentName(home, RAKTA_SPEAKING_CLOCK_ClockService.class), service.getComponent());
        // The started clock service must also be declared in the manifest, or resolveService
        // returns null.
        assertNotNull(app.getPackageManager().resolveService(service, 0));
    }

    @Test
    public void savedSettingsShowAndServiceAskedOnceWhileRunning() {
        save(RAKTA_SPEAKING_CLOCK_Constant.beep, false);
        RAKTA_SPEAKING_CLOCK_Sp.saveInt(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat, 1);
        RAKTA_SPEAKING_CLOCK_Sp.saveInt(app, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.widgetcolor, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Taking the next started service also removes it from the queue, so the null check below
        // sees only what the second screen started.
        running.service = shadowOf(app).getNextStartedService().getComponent();
        // Makes the clock service look running, so isMyServiceRunning finds its class name and the
        // second screen does not start it again.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));

        RAKTA_SPEAKING_CLOCK_Home again = Robolectric.buildActivity(RAKTA_SPEAKING_CLOCK_Home.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.switch_off, image(again.getWindow().getDecorView(), R.id.ivbeep));
        assertTrue(((RadioButton) again.findViewById(R.id.rb24)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rbwhite)).isChecked());
    }

    @Test
    public void radioGroupsSaveChoiceAndRedrawWidget() throws Exception {
        // Cleared so that only the four radio clicks below are counted.
        shadowOf(app).clearBroadcastIntents();
        home.findViewById(R.id.rb24).performClick();
        assertEquals(1, savedInt(RAKTA_SPEAKING_CLOCK_Constant.timeformat));
        tick();
        assertEquals(now("HH:mm"), text(screen, R.id.tvtime).getText().toString());
        // In 24-hour format the AM/PM label is hidden entirely, not left blank.
        assertEquals(View.GONE, text(screen, R.id.tvampm).getVisibility());

        home.findViewById(R.id.rbwhite).performClick();
        assertEquals(1, savedInt(RAKTA_SPEAKING_CLOCK_Constant.widgetcolor));
        home.findViewById(R.id.rbblack).performClick();
        assertEquals(0, savedInt(RAKTA_SPEAKING_CLOCK_Constant.widgetcolor));
        home.findViewById(R.id.rb12).performClick();
        assertEquals(0, savedInt(RAKTA_SPEAKING_CLOCK_Constant.timeformat));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Four clicks give four broadcasts, and the last one is the widget update.
        assertEquals(4, sent.size());
        assertEquals(RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update, sent.get(3).getAction());
    }

    @Test
    public void switchesFlipSavedFlagAndImage() {
        int[] views = {R.id.ivsilent, R.id.ivbeep, R.id.ivspeak};
        String[] keys = {RAKTA_SPEAKING_CLOCK_Constant.silent, RAKTA_SPEAKING_CLOCK_Constant.beep, RAKTA_SPEAKING_CLOCK_Constant.speak};
        // Each switch starts on; one click saves false and shows the off image, and a second click
        // restores both.
        for (int k = 0; k < views.length; k++) {
            home.findViewById(views[k]).performClick();
            assertFalse(saved(keys[k]));
            assertEquals(R.drawable.switch_off, image(screen, views[k]));
            home.findViewById(views[k]).performClick();
            assertTrue(saved(keys[k]));
            assertEquals(R.drawable.switch_on, image(screen, views[k]));
        }
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        SeekBar bar = home.findViewById(R.id.seekvolume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        // The bar maps one to one onto the music stream, from 0 to the stream's maximum.
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        // A change made in code still reaches the audio manager, so the listener does not require
        // the change to come from a user.
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hoursDialogListsAndFlipsEachHour() {
        // The handler is called directly with a null view, so it must not rely on its argument.
        home.change(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list);
        ShadowListView rows = shadowOf(list);
        rows.populateItems();
        assertEquals(24, list.getCount());
        for (int hour = 0; hour < 24; hour++) {
            View row = list.getChildAt(hour);
            // The expected label is (hour + 11) % 12 + 1 with AM below 12. For example, hour 0
            // gives 11 % 12 + 1 = 12 AM, and hour 13 gives 24 % 12 + 1 = 1 PM.
            assertEquals((hour + 11) % 12 + 1 + (hour < 12 ? " AM" : " PM"),
                    text(row, R.id.tvitem).getText() + " " + text(row, R.id.tvampm).getText());
        }
        // Row 5 shows off because of the flag saved in open; row 6 has nothing saved and shows on.
        assertEquals(R.drawable.switch_off, image(list.getChildAt(5), R.id.ivhour));
        assertEquals(R.drawable.switch_on, image(list.getChildAt(6), R.id.ivhour));

        // A click flips the saved flag and redraws the same row at once, without reopening the
        // dialog.
        rows.performItemClick(5);
        assertTrue(saved("5"));
        assertEquals(R.drawable.switch_on, image(list.getChildAt(5), R.id.ivhour));
        rows.performItemClick(6);
        assertFalse(saved("6"));
        assertEquals(R.drawable.switch_off, image(list.getChildAt(6), R.id.ivhour));

        // Done closes the dialog; the flags were already saved on each click.
        dialog.findViewById(R.id.tvdone).performClick();
        assertFalse(dialog.isShowing());
    }

    private PopupWindow openOptions() {
        home.findViewById(R.id.popupview).performClick();
        // The newest popup window the app created is taken as the one the click opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void optionsPopupSwitchRateShareAndPrivacy() {
        PopupWindow popup = openOptions();
        View content = popup.getContentView();
        // Runs pending layout, so the screen positions read next are final.
        shadowOf(Looper.getMainLooper()).idle();
        int[] anchor = new int[2], shown = new int[2];
        home.findViewById(R.id.popupview).getLocationOnScreen(anchor);
        content.getLocationOnScreen(shown);
        // Beside the anchor on its left, tops aligned, on the screen.
        assertEquals(anchor[0], shown[0] + popup.getWidth());
        assertEquals(anchor[1], shown[1]);
        assertTrue(shown[0] >= 0);
        content.findViewById(R.id.ivmain).performClick();
        // The main switch lives in the popup and saves straight away.
        assertFalse(saved(RAKTA_SPEAKING_CLOCK_Constant.main));
        assertEquals(R.drawable.switch_off, image(content, R.id.ivmain));

        content.findViewById(R.id.tvrate).performClick();
        // Each popup action closes the popup before starting its activity.
        assertFalse(popup.isShowing());
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store address is built from the package name, so it must match the app's id exactly.
        assertEquals("market://details?id=dradaria.speaking.clock", rate.getDataString());

        popup = openOptions();
        // A reopened popup reads the saved main flag again instead of keeping a default.
        assertEquals(R.drawable.switch_off, image(popup.getContentView(), R.id.ivmain));
        popup.getContentView().findViewById(R.id.tvshare).performClick();
        assertFalse(popup.isShowing());
        // Share goes through a system chooser, so the send intent is the one wrapped inside it.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=dradaria.speaking.clock"));

        popup = openOptions();
        popup.getContentView().findViewById(R.id.tvprivacy).performClick();
        assertFalse(popup.isShowing());
        Intent privacy = shadowOf(home).getNextStartedActivity();
        // The privacy intent must resolve to an activity declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(privacy, 0));
        RAKTA_SPEAKING_CLOCK_PrivacyPolicy policy = Robolectric.buildActivity(RAKTA_SPEAKING_CLOCK_PrivacyPolicy.class, privacy).setup().get();
        // The policy layout is expected to be a container whose first child shows the privacy
        // text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void backFinishesTheApp() {
        // Back is expected to close the screen instead of leaving it in the background.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void closedScreenStopsItsClockThread() throws InterruptedException {
        controller.destroy();
        // Waits at most two seconds for the thread, so the test fails instead of hanging if the
        // thread never ends.
        home.clockThread.join(2000);
        assertFalse(home.clockThread.isAlive());
    }
}
