/*
 * Walks a view tree depth first and gives every list or grid in it a transparent cache colour
 * hint. Only the children present at the time of the call are reached, so rows an adapter adds
 * later are not visited.
 */
package com.evnoza.lyrics;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Gives a view tree the app's look. Colours and images that the screens set (such as the nav
 * bar's highlight) are left as they are.
 */
public class AppTheme {
	public static void apply(View view) {
		if (view instanceof AbsListView) {
			((AbsListView) view).setCacheColorHint(Color.TRANSPARENT);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				apply(group.getChildAt(i));
			}
		}
	}
}
