/*
 * Feeds the country list to a HATSpinner through the selection-tracking base adapter. Until the
 * user picks a country, the closed spinner shows a hint string in the hint color. After that it
 * shows the chosen country in the normal text color, while the drop-down always lists the country
 * names. Both colors come from a temporary EditText, so they follow the current theme's defaults.
 */
package com.jalvonex.android.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvonex.android.R;
import com.jalvonex.android.model.CollatedName;
import com.jalvonex.android.ui.CountryList;
import com.jalvonex.android.ui.ViewCache;
import com.jalvonex.android.views.HATSpinner;

/**
 * This adapter class provides array list of countries to the (user) country spinner.
 */
public class CountrySpinnerAdapter extends SelectableSpinnerAdapter<CollatedName> {

    private Context context;

    /**
     * These are color state lists, so they keep the EditText's per-state colors, such as the
     * disabled and focused colors.
     */
    private final ColorStateList textColor;
    private final ColorStateList hintColor;

    public CountrySpinnerAdapter(Context context, HATSpinner spinner) {
        super(spinner, CountryList.getCountries());
        this.context = context;
        //extract the default text and hint color from an edit text widget
        EditText textWidget = new EditText(context);
        this.textColor = textWidget.getTextColors();
        this.hintColor = textWidget.getHintTextColors();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, and a new row is inflated only when none is supplied.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        // The text view is found by id through ViewCache, both for new rows and for recycled ones.
        TextView textWidget = ViewCache.findCachedView(convertView, android.R.id.text1);
        textWidget.setText(getItem(position).getText());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.country_input_spinner, parent, false);
        }
        TextView textWidget = ViewCache.findCachedView(convertView, R.id.value);
        // getSelectedItem stays null while the base adapter is showing its hint. The hint text
        // therefore replaces whatever item the spinner reports at that position.
        if (getSelectedItem() == null) {
            textWidget.setText(context.getResources().getString(R.string.country_input_hint));
            textWidget.setTextColor(hintColor);
        } else {
            textWidget.setText(getItem(position).getText());
            textWidget.setTextColor(textColor);
        }
        return convertView;
    }
}
