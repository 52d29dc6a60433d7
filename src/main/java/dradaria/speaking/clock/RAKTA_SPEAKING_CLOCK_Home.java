/*
 * Runs the speaking clock's main screen: a live time and date display, switches for silent, beep
 * and speak, the 12/24-hour format, the widget colour, per-hour choices and the music volume.
 * onCreate loads the ads, finds the views, reads the stored format and widget colour, calls
 * setData and then starts the clock service. setData builds the fonts and date formats, starts a
 * thread that refreshes the display every second, and wires each control. Each toggle keeps a
 * Boolean field in step with the value it writes through RAKTA_SPEAKING_CLOCK_Sp under prefname,
 * and onDestroy interrupts the thread that setData started.
 */
package dradaria.speaking.clock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Locale;

import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_ClockService;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Constant;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Helper;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_ListViewAdapter;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_RelativePopupWindow;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_Sp;
import dradaria.speaking.clock.util.RAKTA_SPEAKING_CLOCK_WidgetProvider;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RAKTA_SPEAKING_CLOCK_Home extends Activity {

    TextView header, tvampm, tvdate, tvtime, tvstatic;
    Context context;
    Typeface tfthin, tfroboto;
    /**
     * Asset file names passed to Typeface.createFromAsset in setData; the header gets the thin
     * face and the time view the Roboto face.
     */
    String thin = "Montserrat-Thin.otf";
    String roboto = "Roboto-Light.ttf";
    SimpleDateFormat sdf24, sdf12, sdfampm, sdfdate;
    SeekBar seekVolume;
    ImageView ivsilent, ivbeep, ivspeak;
    /**
     * Cached switch states. Each toggle method flips both its field and the stored value, so the
     * next click reads its current state from the field. main is read only when option opens its
     * popup.
     */
    Boolean silent, beep, speak, main;
    AudioManager audioManager;
    View popupview;
    /**
     * format: 0 means 12-hour display and any other value means 24-hour. wColor: 0 checks the
     * black widget radio button and any other value checks white.
     */
    int format, wColor;

    RadioButton rb12, rb24, rbwhite, rbblack;
    RadioGroup rghour, rgwidget;
    InterstitialAd mInterstitialAd;
    /**
     * Created and started by setData, and interrupted in onDestroy.
     */
    Thread clockThread;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font handling reach every view
        // inflated for this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rakta_speaking_clock_activity_home);

        // A single interstitial is requested here. silent and option show it only when isLoaded
        // reports true, so a click before loading finishes shows no ad.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.full_ad_unit_id));

        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest1);

        // The screen stays on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        header = findViewById(R.id.my_header_text);
        tvampm = findViewById(R.id.tvampm);
        tvtime = findViewById(R.id.tvtime);
        tvdate = findViewById(R.id.tvdate);
        tvstatic = findViewById(R.id.tvstatic);

        seekVolume = findViewById(R.id.seekvolume);

        ivsilent = findViewById(R.id.ivsilent);
        ivbeep = findViewById(R.id.ivbeep);
        ivspeak = findViewById(R.id.ivspeak);
        popupview = findViewById(R.id.popupview);

        rghour = findViewById(R.id.rgrouphour);
        rgwidget = findViewById(R.id.rgroupwidget);

        rb12 = findViewById(R.id.rb12);
        rb24 = findViewById(R.id.rb24);
        rbwhite = findViewById(R.id.rbwhite);
        rbblack = findViewById(R.id.rbblack);

        // Both values must be read before setData, which uses them to check the matching radio
        // buttons.
        format = RAKTA_SPEAKING_CLOCK_Sp.getInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat);
        wColor = RAKTA_SPEAKING_CLOCK_Sp.getInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.widgetcolor);

        setData();

        startClockService();

    }

    /**
     * Must run after the views and context are set, because it uses them at once. It also attaches
     * listeners only after the initial checked and progress states are set, so restoring saved
     * state does not trigger the listeners.
     */
    public void setData() {
        tfthin = Typeface.createFromAsset(context.getAssets(), thin);
        header.setTypeface(tfthin);

        tfroboto = Typeface.createFromAsset(context.getAssets(), roboto);
        tvtime.setTypeface(tfroboto);

        String widget = getResources().getString(R.string.widgetinfo);
        // Only the first occurrence is coloured, since indexOf finds the first match. For "Add the
        // widget", the span covers characters 8 to 14. If the string has no "widget", tvstatic
        // keeps its layout text.
        if (widget.contains("widget")) {
            Spannable spannable = new SpannableString(widget);
            spannable.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                    widget.indexOf("widget"),
                    widget.indexOf("widget") + "widget".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvstatic.setText(spannable);
        }

        // hh runs 01 to 12 and HH runs 00 to 23. At 13:05, format 0 shows "01:05" with the AM/PM
        // marker, and any other format shows "13:05". All four formats follow the default locale.
        sdf12 = new SimpleDateFormat("hh:mm", Locale.getDefault());
        sdf24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdfampm = new SimpleDateFormat("a", Locale.getDefault());
        sdfdate = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());

        clockThread = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // Views may only be changed on the UI thread, so each tick posts one
                        // runnable there while the sleeping stays on this background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // format is re-read on every tick, so a choice saved by the rghour
                                // listener shows within about one second.
                                format = RAKTA_SPEAKING_CLOCK_Sp.getInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat);
                                final long date = System.currentTimeMillis();
                                String d = sdfdate.format(date);
                                String time = null;
                                if (format == 0) {
                                    time = sdf12.format(date);
                                    tvampm.setVisibility(View.VISIBLE);
                                }
                                else {
                                    time = sdf24.format(date);
                                    tvampm.setVisibility(View.GONE);
                                }
                                // The marker is formatted and set on every tick, but it is visible
                                // only in 12-hour mode.
                                String ampm = sdfampm.format(date);

                                tvdate.setText(d);
                                tvtime.setText(time);
                                tvampm.setText(ampm);
                            }
                        });
                        // The loop wakes once per second, so the displayed minute changes at most
                        // about one second late. Only interrupt() or an exception ends it;
                        // onDestroy interrupts it, so it stops with the activity.
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // Interrupted by onDestroy: the loop simply ends.
                } catch (Exception e) {
                    // Any other exception ends the loop for good, and its text is passed to
                    // RAKTA_SPEAKING_CLOCK_Helper.show with the activity as context.
                    RAKTA_SPEAKING_CLOCK_Helper.show(context, "Inside Thread : " + e.toString());
                }
            }
        };
        clockThread.start();

        // Each if unboxes the Boolean, which assumes RAKTA_SPEAKING_CLOCK_Sp.getBoolean returns a
        // non-null value. If it returned null, the if would throw.
        silent = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.silent);
        if (silent) {
            ivsilent.setImageResource(R.drawable.switch_on);
        } else {
            ivsilent.setImageResource(R.drawable.switch_off);
        }

        beep = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.beep);
        if (beep) {
            ivbeep.setImageResource(R.drawable.switch_on);
        } else {
            ivbeep.setImageResource(R.drawable.switch_off);
        }

        speak = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.speak);
        if (speak) {
            ivspeak.setImageResource(R.drawable.switch_on);
        } else {
            ivspeak.setImageResource(R.drawable.switch_off);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is 0 to the music stream's maximum index. The current volume is set as
        // progress before the listener is attached, so this first positioning does not call
        // setStreamVolume.
        seekVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change sets the music volume. Flags 0
                // asks for no volume panel and no sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The stored format picks the checked button before the listener is attached, so the
        // restore does not broadcast or save.
        if (format == 0) {
            rb12.setChecked(true);
        } else {
            rb24.setChecked(true);
        }
        rghour.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Sends the widget update broadcast, then saves 0 for rb12 and 1 otherwise. These
                // are the same codes the clock thread reads, so the home screen follows within a
                // second.
                Intent i = new Intent(RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update);
                context.sendBroadcast(i);
                if (rghour.getCheckedRadioButtonId() == R.id.rb12) {
                    RAKTA_SPEAKING_CLOCK_Sp.saveInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat, 0);
                } else {
                    RAKTA_SPEAKING_CLOCK_Sp.saveInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat, 1);
                }
            }
        });

        // Same pattern as the hour group. Stored 0 checks rbblack and any other value checks
        // rbwhite. The listener saves 0 for black and 1 for white after broadcasting the widget
        // update.
        if (wColor == 0) {
            rbblack.setChecked(true);
        } else {
            rbwhite.setChecked(true);
        }
        rgwidget.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Intent i = new Intent(RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update);
                context.sendBroadcast(i);
                if (rgwidget.getCheckedRadioButtonId() == R.id.rbblack) {
                    RAKTA_SPEAKING_CLOCK_Sp.saveInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.widgetcolor, 0);
                } else {
                    RAKTA_SPEAKING_CLOCK_Sp.saveInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.widgetcolor, 1);
                }
            }
        });
    }

    public void main(View v) {
    }

    /**
     * Shows the interstitial if it has loaded, then flips silent. The switch icon, the stored
     * value and the field all change together.
     */
    public void silent(View v) {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        if (silent) {
            ivsilent.setImageResource(R.drawable.switch_off);
            RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.silent, false);
            silent = false;
        } else {
            ivsilent.setImageResource(R.drawable.switch_on);
            RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.silent, true);
            silent = true;
        }
    }

    /**
     * Flips beep the same way silent does, but without the ad.
     */
    public void beepSound(View v) {
        if (beep) {
            ivbeep.setImageResource(R.drawable.switch_off);
            RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.beep, false);
            beep = false;
        } else {
            ivbeep.setImageResource(R.drawable.switch_on);
            RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.beep, true);
            beep = true;
        }
    }

    public void speakControl(View v) {
        if (speak) {
            ivspeak.setImageResource(R.drawable.switch_off);
            RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.speak, false);
            speak = false;
        } else {
            ivspeak.setImageResource(R.drawable.switch_on);
            RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.speak, true);
            speak = true;
        }
    }

    /**
     * Opens a transparent dialog listing RAKTA_SPEAKING_CLOCK_Constant.hours. Each row toggles a
     * stored Boolean keyed by its list position as text, so the third row uses key "2". Only the
     * done button's listener dismisses it.
     */
    public void change(View v) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflater.inflate(R.layout.rakta_speaking_clock_listview_dropdown, null);
        final Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
        dialog.setContentView(dialogView);
        ListView lv = dialogView.findViewById(R.id.list);
        TextView done = dialogView.findViewById(R.id.tvdone);

        RAKTA_SPEAKING_CLOCK_ListViewAdapter adapter = new RAKTA_SPEAKING_CLOCK_ListViewAdapter(context, RAKTA_SPEAKING_CLOCK_Constant.hours);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ImageView iv = view.findViewById(R.id.ivhour);
                // The stored value, not the icon, decides the toggle. The icon on the tapped row
                // view is then changed directly to match the new value.
                Boolean hourOn = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, i + "");
                if (hourOn) {
                    iv.setImageResource(R.drawable.switch_off);
                    RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, i + "", false);
                } else {
                    iv.setImageResource(R.drawable.switch_on);
                    RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, i + "", true);
                }
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a popup with the main switch and links to rate, share and the privacy policy. Each
     * link closes the popup after it acts.
     */
    public void option(View v) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.rakta_speaking_clock_list_item_more, null, false);

        RAKTA_SPEAKING_CLOCK_RelativePopupWindow window = new RAKTA_SPEAKING_CLOCK_RelativePopupWindow();
        window.setContentView(view);
        // The dimension values are in pixels and are truncated to int for the popup size.
        window.setWidth((int) getResources().getDimension(R.dimen.more_width));
        window.setHeight((int) getResources().getDimension(R.dimen.more_height));
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));

        final ImageView sw = view.findViewById(R.id.ivmain);
        TextView tvrate = view.findViewById(R.id.tvrate);
        TextView tvshare = view.findViewById(R.id.tvshare);
        TextView tvprivacy = view.findViewById(R.id.tvprivacy);

        // main is re-read each time the popup opens. The sw listener then flips this same field
        // along with the stored value.
        main = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.main);

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        if (main) {
            sw.setImageResource(R.drawable.switch_on);
        } else {
            sw.setImageResource(R.drawable.switch_off);
        }

        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (main) {
                    sw.setImageResource(R.drawable.switch_off);
                    RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.main, false);
                    main = false;
                } else {
                    sw.setImageResource(R.drawable.switch_on);
                    RAKTA_SPEAKING_CLOCK_Sp.saveBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.main, true);
                    main = true;
                }
            }
        });

        tvrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RAKTA_SPEAKING_CLOCK_Helper.rate(context);
                window.dismiss();
            }
        });

        tvshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RAKTA_SPEAKING_CLOCK_Helper.share(context);
                window.dismiss();
            }
        });

        tvprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy screen from this activity's context, then dismisses the
                // popup.
                startActivity(new Intent(context, RAKTA_SPEAKING_CLOCK_PrivacyPolicy.class));
                window.dismiss();
            }
        });

        // The popup stands to the left of popupview, with their tops aligned.
        window.showOnAnchor(popupview, RAKTA_SPEAKING_CLOCK_RelativePopupWindow.ALIGN_TOP, RAKTA_SPEAKING_CLOCK_RelativePopupWindow.TO_LEFT);
    }

    /*
    * Starts the clock service if it is not already running
    * */
    public void startClockService() {
        // RAKTA_SPEAKING_CLOCK_Helper.isMyServiceRunning decides whether to start the service.
        // When it reports true, no intent is sent, so a repeated onCreate does not start the
        // service a second time.
        if (!RAKTA_SPEAKING_CLOCK_Helper.isMyServiceRunning(context, RAKTA_SPEAKING_CLOCK_ClockService.class)) {
            Intent intent = new Intent(context, RAKTA_SPEAKING_CLOCK_ClockService.class);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one that share its task affinity,
        // so back leaves the whole stack rather than just this screen.
        finishAffinity();
    }
}
