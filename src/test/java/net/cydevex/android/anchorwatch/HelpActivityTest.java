/*
 * Checks that the HelpActivity SendMail button starts a chooser titled "Send feedback with". The
 * chooser wraps an ACTION_SENDTO mailto intent whose subject is the help_feedback_subject string.
 */
package net.cydevex.android.anchorwatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void sendOpensMailChooser() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        activity.findViewById(R.id.SendMail).performClick();
        // Robolectric records started activities instead of launching them, so the next started
        // activity is the chooser itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail intent sits inside the chooser as EXTRA_INTENT and is read back with its class.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.help_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
