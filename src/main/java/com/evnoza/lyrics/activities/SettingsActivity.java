/*
 * Preference screen stored in the "settings" shared-preferences file. Changes to
 * notifications-enabled register or unregister the device for push messages through GCMRegistrar
 * and GCMHelpers. It listens only between onStart and onStop. With a connection, the current regId
 * and the registered-on-server flag decide the step; server changes go through ApiIntentService,
 * whose callback updates that flag. Without a connection, any preference change resets the
 * notifications setting from App.Settings and opens ErrorActivity.
 */
package com.evnoza.lyrics.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.google.android.gcm.GCMRegistrar;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.services.ApiIntentService;
import com.evnoza.utilities.ConnectivityUtils;

public class SettingsActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and before any content is added,
        // or the request is rejected.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        // Set before addPreferencesFromResource so the preferences read and write the "settings"
        // file, the same one the listener in onStart watches.
        getPreferenceManager().setSharedPreferencesName("settings");

        addPreferencesFromResource(R.xml.preferences);

        // we'll pick up changes based off sharedPreference changes or lack thereof
    }

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // SETTINGS
        // check if Network is available for the service
        if (ConnectivityUtils.isConnected(this)) {

            // Only this key leads to work; other keys are ignored while connected.
            if (key.equals("notifications-enabled")) {
                Boolean status = sharedPreferences.getBoolean(key, false);
                App.Settings.setAllowNotifications(status);

                // A boolean resource turns the push registration off without touching the stored
                // setting above.
                if(getResources().getBoolean(R.bool.use_google_cloud_messaging)) {

                    if (!status) {
                        // must unregister
                        try {
                            // If these device or manifest checks throw, the exceptions caught
                            // below are only printed and no registration step runs.
                            GCMRegistrar.checkDevice(this);
                            GCMRegistrar.checkManifest(this);

                            // The regId is read before unregistering, so the removal request below
                            // still carries the old id.
                            String regId = GCMRegistrar.getRegistrationId(this);
                            if (!regId.equals("")) {
                                GCMHelpers.unregister(getApplicationContext());
                            }

                            if (GCMRegistrar.isRegisteredOnServer(this)) {
                                // we are registered with the registrar, now we'll be removed from
                                // our service
                                Intent intent = new Intent(this, ApiIntentService.class);
                                intent.setAction("com.evnoza.intent.action.REMOVE_NOTIFICATION_REGISTRATION");
                                intent.putExtra("packageName", getPackageName());
                                intent.putExtra("regId", regId);

                                ResultReceiver resultReceiver = new ResultReceiver(null){
                                    @Override
                                    protected void onReceiveResult(int resultCode,
                                            Bundle resultData) {
                                        // Result 1 marks the device as no longer registered on the
                                        // server, 2 keeps it registered, and any other code leaves
                                        // the flag unchanged.
                                        switch(resultCode) {
                                            case 1:{
                                                // after successful completion we need to mark the user as unregistered
                                                // from the server
                                                GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);

                                            }break;
                                            case 2:{
                                                GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
                                            }break;
                                        }
                                    }
                                };

                                intent.putExtra("callback", resultReceiver);
                                startService(intent);
                            }
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    } else if (status) {
                        // must register
                        try {
                            GCMRegistrar.checkDevice(this);
                            GCMRegistrar.checkManifest(this);

                            String regId = GCMRegistrar.getRegistrationId(this);
                            // An empty regId means no registration exists yet, so
                            // GCMHelpers.register starts one; with an id, only the server side may
                            // need adding.
                            if (regId.equals("")) {
                                GCMHelpers.register(getApplicationContext());
                            } else {
                                // already registered, check with our service
                                if (!GCMRegistrar.isRegisteredOnServer(this)) {
                                    Intent intent = new Intent(this, ApiIntentService.class);
                                    intent.setAction("com.evnoza.intent.action.ADD_NOTIFICATION_REGISTRATION");
                                    intent.putExtra("packageName", getPackageName());
                                    intent.putExtra("regId", regId);

                                    ResultReceiver resultReceiver = new ResultReceiver(null){
                                        @Override
                                        protected void onReceiveResult(int resultCode,
                                                Bundle resultData) {
                                            // Result 1 sets the registered-on-server flag and 2
                                            // clears it, so the next change knows whether a server
                                            // call is needed.
                                            switch(resultCode) { 
                                                case 1:{
                                                    // after successful completion we need to mark the user as registered
                                                    // on the server
                                                    GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
                                                }break;
                                                case 2:{
                                                    GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
                                                }break;
                                            }
                                        }
                                    };

                                    intent.putExtra("callback", resultReceiver);
                                    startService(intent);
                                }
                            }
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // reset the setting
            if (App.Settings.allowNotifications()) {
                App.Settings.setNotificationsEnabled(true);
            } else {
                App.Settings.setNotificationsEnabled(false);
            }

            // display network unavailable screen
            Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
            startActivity(intent);
        }
    }

    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so changes are only handled while the screen is
        // visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    protected void onStop() {
        super.onStop();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
