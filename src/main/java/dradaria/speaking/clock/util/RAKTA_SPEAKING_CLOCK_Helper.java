/*
 * Static helpers for messages, logging, the store page, sharing and the service check.
 */
package dradaria.speaking.clock.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import dradaria.speaking.clock.R;

public class RAKTA_SPEAKING_CLOCK_Helper {

    /**
     * Posted to the main thread, since callers such as the clock thread run elsewhere.
     */
    public static void show(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logs only at debug level, under the caller's tag.
     */
    public static void showLog(String tag, String message) {
        Log.d(tag, message);
    }

    private static String storeLink(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /**
     * Opens the store link with a plain view intent, so whichever installed app handles market
     * links answers it.
     */
    public static void rate(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(context))));
    }

    /**
     * Sends plain text made of the app name, a space and the store link, through a system chooser
     * titled with the share string.
     */
    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " " + storeLink(context));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Matches by full class name against each running service the activity manager reports,
     * returning on the first hit and false when none match.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
