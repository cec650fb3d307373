/*
 * Base adapter for spinners that show a hint until the user picks something. The constructor
 * attaches the adapter to the spinner and registers it as the selection listener on a later
 * UI-loop pass. The hintShown flag starts true; the first onItemSelected clears it, and
 * onNothingSelected sets it again, each time followed by a refresh so subclasses can switch
 * between the hint and the item. getSelectedItem returns null while the hint is shown or once the
 * spinner has been garbage-collected.
 */
package com.jalvonex.android.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import com.jalvonex.android.views.HATSpinner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Abstract spinner adapter with selection support.
 */
public abstract class SelectableSpinnerAdapter<T> extends BaseAdapter implements AdapterView.OnItemSelectedListener {

    /**
     * A weak reference, so the adapter does not keep the spinner alive; get() may then return
     * null.
     */
    private WeakReference<Spinner> spinnerRef;

    private boolean hintShown;

    private ArrayList<T> items;

    public SelectableSpinnerAdapter(final HATSpinner spinner, final ArrayList<T> list) {

        this.spinnerRef = new WeakReference<Spinner>(spinner);
        this.items = list;
        this.hintShown = true;
        spinner.setAdapter(this);
        // the spinner listener is added later, once the spinner is completely loaded
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setOnItemSelectedListener(SelectableSpinnerAdapter.this);
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just their positions.
        return position;
    }

    public T getSelectedItem() {
        T selectedItem = null;
        if (!hintShown) {
            Spinner spinner = spinnerRef.get();
            if (spinner != null) {
                int position = spinner.getSelectedItemPosition();
                selectedItem = items.get(position);
            }
        }
        return selectedItem;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Only the first selection after the hint refreshes the views; later selections change
        // nothing here.
        if (hintShown) {
            hintShown = false;
            notifyDataSetChanged(); // refresh spinner view to remove hint selection
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // refresh spinner view to show hint as selected item
        hintShown = true;
        notifyDataSetChanged();
    }
}
