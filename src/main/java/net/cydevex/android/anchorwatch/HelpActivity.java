/*
 * Shows the help screen and lets the user send feedback: the SendMail button's click handler calls
 * sendFeedbackEmail, which opens a chooser for apps that handle a mailto intent with a preset
 * subject.
 */
package net.cydevex.android.anchorwatch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class HelpActivity extends Activity {

    private Button sendButton;

    private void sendFeedbackEmail() {
        if (Log.isLoggable("HelpActivity", Log.VERBOSE)) {
            Log.v("HelpActivity", "sendMessageToDev()");
        }

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; only the recipient and
        // subject are filled in, so the message body is left to the user.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.help_feedback_subject));
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.help_feedback_title)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.isLoggable("HelpActivity", Log.VERBOSE)) {
            Log.v("HelpActivity", "onCreate(savedInstanceState: " + savedInstanceState + ")");
        }
        super.onCreate(savedInstanceState);

        // Needs a theme with an action bar, since getActionBar returns null otherwise.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Must come before the findViewById lookup below, which searches this inflated layout.
        setContentView(R.layout.settings_help);

        // Set user action callback handler.
        this.sendButton = findViewById(R.id.SendMail);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackEmail();
            }
        });
    }
}
