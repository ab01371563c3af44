/*
 * Supplies MainActivity as the main activity class that the shared BaseGCMIntentService asks its
 * subclasses for.
 */
package com.evnoza.lyrics.services;

import android.app.Activity;

import com.evnoza.lyrics.activities.MainActivity;
import com.evnoza.services.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {
	
	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return MainActivity.class;
	}
	
}
