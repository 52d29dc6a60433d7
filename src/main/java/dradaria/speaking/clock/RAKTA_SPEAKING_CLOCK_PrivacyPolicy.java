/*
 * Inflates the policy layout as the whole screen when the activity is created; it keeps no state
 * and reads no intent extras.
 */
package dradaria.speaking.clock;

import android.app.Activity;
import android.os.Bundle;

/*
 * Shows the app's privacy policy.
 */
public class RAKTA_SPEAKING_CLOCK_PrivacyPolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rakta_speaking_clock_activity_privacy);
    }
}
