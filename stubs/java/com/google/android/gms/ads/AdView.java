// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView). Not the real
// library: an empty frame that can be inflated from layouts and records its lifecycle calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public boolean resumed;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void resume() {
		resumed = true;
	}

	public void pause() {
		resumed = false;
	}

	public void destroy() {
		resumed = false;
	}
}
