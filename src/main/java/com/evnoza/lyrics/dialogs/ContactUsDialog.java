/*
 * Collects an email address, a subject and a message, checks them, and passes them to
 * LyricsApiIntentService as an ACTION_SEND_CONTACT_US request. The dialog closes as soon as the
 * service starts. The outcome arrives later through a ResultReceiver and is shown as a Toast by
 * the static showResults, which relies on the static mContext set by the most recently built
 * dialog. Builder only constructs the dialog and can show it.
 */
package com.evnoza.lyrics.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoza.lyrics.AppTheme;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.services.LyricsApiIntentService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that lets the user send a contact message
 */
public class ContactUsDialog extends Dialog {
    /**
     * Static, so each new dialog overwrites it. showResults still uses it after the dialog has
     * closed, and it must be an Activity because of the cast there.
     */
    static Context mContext;
    EditText email;
    EditText body;
    EditText subject;
    /**
     * Shows validation errors inline; it is made visible only when a check fails.
     */
    TextView message;

    public ContactUsDialog(Context context) {
        super(context, R.style.AppDialog);
        mContext = context;
        setContentView(R.layout.dialog_contact_us);

        LinearLayout wrapper = (LinearLayout)findViewById(R.id.contactContent);
        View rootView = wrapper.getRootView();
        AppTheme.apply(rootView);
        email = (EditText)findViewById(R.id.contactEmail);
        body = (EditText)findViewById(R.id.contactMessage);
        subject = (EditText)findViewById(R.id.contactSubject);
        message = (TextView)findViewById(R.id.message);

        View btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent mIntent;
                // Emptiness is checked first, so the email pattern is tested only once all three
                // fields have text.
                if (email.getText().length() > 0 && body.getText().length() > 0 && subject.getText().length() > 0) {
                    // matches() must cover the whole input: a local part of letters, digits, ".",
                    // "_" or "-", then one or more domain labels each followed by a dot, then a
                    // final label of lowercase letters only, so an uppercase final label is
                    // rejected.
                    Pattern pEmail = Pattern.compile("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-z]+");
                    Matcher mEmail = pEmail.matcher(email.getText().toString());

                    if (!mEmail.matches()) {
                        message.setText("Please enter a valid email address.");
                        message.setVisibility(View.VISIBLE);
                    } else {
                        // The service is started from the application context, while mContext
                        // stays the source for the later Toast.
                        final Context context = mContext.getApplicationContext();
                        mIntent = new Intent(context, LyricsApiIntentService.class);
                        mIntent.setAction(LyricsApiIntentService.ACTION_SEND_CONTACT_US);
                        mIntent.putExtra("email", email.getText().toString());
                        mIntent.putExtra("subject", subject.getText().toString());
                        mIntent.putExtra("body", body.getText().toString());

                        // A ResultReceiver with a null handler gets its callback on whatever
                        // thread sends the result, which is why showResults posts to the UI
                        // thread.
                        mIntent.putExtra(LyricsApiIntentService.EXTRA_CALLBACK, new ResultReceiver(null) {
                            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                                // On SUCCESS, a toast reports success only if the JSON response
                                // has "status" equal to "SUCCESS"; a missing status, any other
                                // value or unparsable JSON all produce the failure toast. Result
                                // codes other than SUCCESS and FAILURE show nothing.
                                switch(resultCode) {
                                    case LyricsApiIntentService.SUCCESS:
                                        try {
                                            JSONObject response = new JSONObject(resultData.getString("response"));
                                            if (response.has("status")) {
                                                if (!response.getString("status").equals("SUCCESS")) {
                                                    showResults("Unable to send, please try again later.");
                                                } else {
                                                    showResults("Message sent successfully.");
                                                }
                                            } else {
                                                showResults("Unable to send, please try again later.");
                                            }
                                        } catch (JSONException e) {
                                            showResults("Unable to send, please try again later.");
                                        }
                                        break;
                                    case LyricsApiIntentService.FAILURE:
                                        showResults("Unable to send, please try again later.");
                                        break;
                                }
                            }
                        });

                        context.startService(mIntent);
                        // Dismissed right after the request is queued, before any result comes
                        // back, so the user hears back only through the toast.
                        ContactUsDialog.this.dismiss();
                    }
                } else {
                    message.setText("Please fill in all fields.");
                    message.setVisibility(View.VISIBLE);
                }
            }
        });

        View btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ContactUsDialog.this.dismiss();
            }
        });
    }

    /**
     * Static so that the receiver can call it after the dialog is gone. It runs the Toast on the
     * UI thread of the Activity held in mContext.
     */
    public static void showResults(final String message){
        Runnable mRunnable = new Runnable() {
            public void run() {
                Toast.makeText(
                        mContext.getApplicationContext(),
                        message,
                        Toast.LENGTH_SHORT).show();
            }
        };
        ((Activity) mContext).runOnUiThread(mRunnable);
    }

    /**
     * Builds this dialog.
     */
    public static class Builder {
        Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ContactUsDialog create() {
            return new ContactUsDialog(context);
        }

        /**
         * Each call builds a new dialog, which also replaces the shared static mContext.
         */
        public void show() {
            ContactUsDialog dialog = create();
            dialog.show();
        }

        /**
         * Shorthand for the constructor, so that create() or show() can be chained.
         */
        public static Builder from(Context context) {
            return new Builder(context);
        }
    }
}
