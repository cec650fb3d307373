/*
 * A TextView whose suggested minimum size is its own minimum height and width from Jelly Bean on,
 * and 0 on older versions.
 */
package com.jalvonex.android.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class HATTextView extends TextView {

	public HATTextView(Context context) {
		super(context);
	}
	
	public HATTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HATTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		// getMinimumHeight and getMinimumWidth exist on View only from API 16, so older versions
		// fall back to 0.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return 0;
		} else {
			return getMinimumHeight();
		}
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return 0;
		} else {
			return getMinimumWidth();
		}
	}
}
