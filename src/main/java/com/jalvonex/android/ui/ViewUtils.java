/*
 * Removes a global layout listener from the view's current tree observer.
 */
package com.jalvonex.android.ui;

import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

public class ViewUtils
{
	public static void removeLayoutListener(View view, OnGlobalLayoutListener listener)
	{
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
}
