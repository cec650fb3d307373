/*
 * Binds MainMenuActivity sections to TextView rows created from the given layout resource. Each
 * row shows the section's title and, on its left, its icon. The row at the highlighted position is
 * colored red and all the others dark grey.
 */
package com.jalvonex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.activities.MainMenuActivity;

import java.util.ArrayList;

/**
 * Adapter Class for the menu items.
 */
public class MenuItemAdapter extends ArrayAdapter<MainMenuActivity.Section> {

    /**
     * The default is 0, so the first row is highlighted until setHighlightedPosition is called.
     */
    private int highlightedPosition;

    public MenuItemAdapter(Context context, int resId, ArrayList<MainMenuActivity.Section> sections) {

        super(context, resId, sections);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // ArrayAdapter inflates the resource passed to the constructor. Because of the casts
            // below, that layout's root must be a TextView.
            view = super.getView(position, null, parent);
        } else {
            view = convertView;
        }

        MainMenuActivity.Section section = getItem(position);
        // The color is set on every bind, because a recycled row may still carry the highlight
        // color from another position.
        if (highlightedPosition == position) {
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.jalvonex_red));
        } else {
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.jalvonex_darkgrey));
        }
        ((TextView) view).setText(section.getTitleRes());
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(section.getIconRes(), 0, 0, 0);
        return view;
    }

    /**
     * Call this method when you want a certain position to be highlighted.
     *
     * @param position the position to highlight
     */
    public void setHighlightedPosition(int position) {
        // Only the field changes here. Visible rows repaint after the caller calls
        // notifyDataSetChanged or the list rebinds them.
        this.highlightedPosition = position;
    }

}
