/*
 * Announces the hour aloud and keeps the clock widget refreshed. Each broadcast it receives
 * compares the current hour with the shared hourcheck field. Within the same hour it only sends
 * the widget update broadcast. On a new hour it stores that hour and goes through hourSpeak to
 * speak, which also refreshes the widget. Speaking creates a TextToSpeech engine and builds the
 * phrase from hourcheck and the saved time format. If the master and per-hour switches are on, it
 * then plays a bundled beep whose completion listener starts the speech.
 */
package dradaria.speaking.clock.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RAKTA_SPEAKING_CLOCK_AlarmReceiver extends BroadcastReceiver {

    /**
     * Replaced with a fresh player by each Play, so the completion listener in speak acts on the
     * player made for the current announcement; that listener releases it.
     */
    MediaPlayer mediaPlayer;
    TextToSpeech tts;

    SimpleDateFormat sdfampm;

    @Override
    public void onReceive(Context context, Intent intent) {

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // The clock service also sets hourcheck when it starts, so the first broadcast after that
        // matches, and nothing is spoken until the hour changes.
        if (RAKTA_SPEAKING_CLOCK_Constant.hourcheck == hour) {

            Intent i = new Intent(RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update);
            context.sendBroadcast(i);

        } else {

            // Stored before speaking because speak builds its phrase and picks the per-hour switch
            // from hourcheck, not from the local hour.
            RAKTA_SPEAKING_CLOCK_Constant.hourcheck = hour;

            hourSpeak(context);

        }

    }

    public void hourSpeak(Context context) {


        speak(context);

    }

    public void speak(final Context context) {

        Intent i = new Intent(RAKTA_SPEAKING_CLOCK_WidgetProvider.Clock_Widget_Update);
        context.sendBroadcast(i);

        // Everything below runs in onInit, once the engine reports its status; a status of ERROR
        // skips the speech and the beep, and shuts the engine down at once.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {

                    tts.setLanguage(Locale.getDefault());

                    String speech = null;

                    int format = RAKTA_SPEAKING_CLOCK_Sp.getInt(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.timeformat);

                    // Format 0 is the 12-hour style: hourcheck 15 gives h 3 and "3 'O Clock"
                    // followed by the locale's PM marker, and hourcheck 0 gives 12. Any other
                    // format speaks the 0 to 23 value as it is.
                    if (format == 0) {

                        sdfampm = new SimpleDateFormat("a", Locale.getDefault());
                        String ampm = sdfampm.format(System.currentTimeMillis());
                        int h;
                        if (RAKTA_SPEAKING_CLOCK_Constant.hourcheck > 12) {

                            h = RAKTA_SPEAKING_CLOCK_Constant.hourcheck - 12;
                        } else if (RAKTA_SPEAKING_CLOCK_Constant.hourcheck == 0) {
                            h = 12;
                        } else {
                            h = RAKTA_SPEAKING_CLOCK_Constant.hourcheck;
                        }
                        speech = h + " 'O Clock " + ampm;

                    } else {
                        speech = RAKTA_SPEAKING_CLOCK_Constant.hourcheck + " ' O Clock";
                    }

                    Boolean main = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.main);

                    // The per-hour key is the hour as text, such as "7", the same form the list
                    // adapter reads by row position. All four switches read as true when they were
                    // never saved.
                    Boolean hourOn = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, "" + RAKTA_SPEAKING_CLOCK_Constant.hourcheck);


                    Boolean silent = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.silent);

                    Boolean speak = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(context, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.speak);

                    if (main && hourOn) {

                        // When the silent preference is false, the beep and speech play only if
                        // the ringer is in normal mode; when it is true, they play whatever the
                        // ringer mode.
                        if (!silent) {

                            if (!silentMode(context)) {

                                Play(context);

                                final String f = speech;

                                // Speech waits for the beep to finish, so it is heard only when
                                // the beep was played and the speak switch is on.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {

                                        if (speak) {
                                            tts.speak(f, TextToSpeech.QUEUE_FLUSH, null);
                                        }
                                        mp.release();
                                    }
                                });
                            }

                        } else {

                            Play(context);

                            final String f = speech;

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    if (speak) {
                                        tts.speak(f, TextToSpeech.QUEUE_FLUSH, null);
                                    }
                                    mp.release();
                                }
                            });

                        }

                    }

                    // Stops and releases the engine ten seconds after initialisation, whether or
                    // not anything was spoken, so a phrase still playing at that point is cut off.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            tts.stop();
                            tts.shutdown();

                        }
                    }, 10000);


                } else {
                    tts.shutdown();
                }
            }
        });
    }

    /**
     * Returns true for the silent and vibrate ringer modes and false for normal mode; any other
     * mode value keeps the false default.
     */
    public Boolean silentMode(Context context) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Boolean silent = false;

        switch (am.getRingerMode()) {

            case AudioManager.RINGER_MODE_NORMAL:

                RAKTA_SPEAKING_CLOCK_Helper.showLog("MMM", "Normal Mode");

                silent = false;

                break;

            case AudioManager.RINGER_MODE_SILENT:

                RAKTA_SPEAKING_CLOCK_Helper.showLog("MMM", "Silent Mode");

                silent = true;

                break;

            case AudioManager.RINGER_MODE_VIBRATE:

                RAKTA_SPEAKING_CLOCK_Helper.showLog("MMM", "Vibrant Mode");

                silent = true;

                break;

        }

        return silent;

    }

    public void Play(Context con) {
        mediaPlayer = new MediaPlayer();
        try {

            // The start offset and length are passed because a descriptor from openFd can point
            // into the package file rather than to a standalone file at offset zero.
            AssetFileDescriptor descriptor = con.getAssets().openFd("beep.mp3");

            long start = descriptor.getStartOffset();

            long length = descriptor.getLength();

            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), start, length);
            descriptor.close();

            Boolean beep = RAKTA_SPEAKING_CLOCK_Sp.getBoolean(con, RAKTA_SPEAKING_CLOCK_Constant.prefname, RAKTA_SPEAKING_CLOCK_Constant.beep);

            // With the beep preference off, the file still plays at zero volume, so the completion
            // listener still fires and the speech is not lost.
            if (!beep) {
                mediaPlayer.setVolume(0, 0);
            }

            // prepare is synchronous, so start can follow at once. An IOException from opening or
            // preparing is only printed, and then no completion listener fires, so nothing is
            // spoken.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
