/*
 * main hands this class to JUnitCore, so the Robolectric runner hosts it from a plain launch
 * without a test report. It prints any failure traces and exits with 0 or 1. The single test looks
 * up the launcher activity from the manifest instead of naming a class, builds it, and prints the
 * clock line once a second, three times. It then lays out the window at a fixed size and draws it
 * into a bitmap.
 */
package dradaria.speaking.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher would, with Robolectric as the host: prints what the home
 * screen shows and writes a picture of it to target/home.png. Run it with mvn test-compile exec:exec.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RAKTA_SPEAKING_CLOCK_Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RAKTA_SPEAKING_CLOCK_Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code lets the calling build step fail when the test fails.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Whatever activity the manifest marks as launcher is used, so the run follows the
        // manifest.
        Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(home, launch).setup().get();
        for (int second = 0; second < 3; second++) {
            // The clock thread runs in real time, so it is given a second before the main looper
            // runs what it posted.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(((TextView) screen.findViewById(R.id.tvtime)).getText() + " "
                    + ((TextView) screen.findViewById(R.id.tvampm)).getText() + "  "
                    + ((TextView) screen.findViewById(R.id.tvdate)).getText());
        }

        View decor = screen.getWindow().getDecorView();
        // The decor is measured and laid out by hand at 480 by 800, since nothing in the test host
        // does this for it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode from the class annotation is what makes this draw produce real
        // pixels.
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/home.png");
    }
}
