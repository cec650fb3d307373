/*
 * A Spinner that also calls its item-selected listener when setSelection picks the position that
 * is already selected, a case the base Spinner does not report.
 */
package com.jalvonex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class HATSpinner extends Spinner {
    public HATSpinner(Context context) {
        super(context);
    }

    public HATSpinner(Context context, int mode) {
        super(context, mode);
    }

    public HATSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HATSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HATSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }


    @Override
    public void setSelection(int position) {

        // Checked before super.setSelection changes the position. Example: with item 2 selected,
        // setSelection(2) still calls onItemSelected with position 2.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
