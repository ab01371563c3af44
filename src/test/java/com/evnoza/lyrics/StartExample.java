/*
 * Opens MainActivity, follows the intent it starts, and prints that screen's class name followed
 * by every text found under its window, one indented line each.
 */
package com.evnoza.lyrics;

import android.app.Activity;
import android.content.Intent;

import com.evnoza.lyrics.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as the launcher would, with the replacement server in stubs/server,
 * and prints the screen it lands on. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Host.open(MainActivity.class);
		// MainActivity is not the screen shown; the screen shown is the one its intent starts.
		Intent landed = Host.next();
		Activity screen = Host.open(landed);
		System.out.println("Landed on " + screen.getClass().getSimpleName());
		for (String text : Host.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
