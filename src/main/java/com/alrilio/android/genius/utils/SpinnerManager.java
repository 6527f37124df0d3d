/*
 * Binds a Spinner to parallel arrays of display labels and stored values, optionally preceded by a
 * header label that has no value. Constructors resolve resource ids, where an id of 0 or less
 * gives an empty array or empty label, and all funnel into init, which installs the adapter and
 * registers this object as the selection listener. getSelectedValue and setSelectionFromValue
 * convert between adapter positions and value indexes, and both depend on mIncludesDefaultItem
 * matching what updateSpinner last put into the adapter.
 */
package com.alrilio.android.genius.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SpinnerManager implements AdapterView.OnItemSelectedListener {
    
    public interface OnSpinnerChangedListener {
        public void onSpinnerChanged(Spinner spinner, int position, String value);
    }
    
    private Spinner mSpinner;
    private String[] mValues;
    private OnSpinnerChangedListener mListener;
    /**
     * True when a non-empty header label occupies adapter position 0, shifting every real item
     * down by one.
     */
    private boolean mIncludesDefaultItem;
    private String  mDefaultLabel;
    private ArrayAdapter<CharSequence> mAdapter;
    /**
     * Starts false, so the first onItemSelected call is swallowed; after that every selection is
     * forwarded.
     */
    private boolean mSkippedInitialUpdateEvent;
    
    
    public SpinnerManager(Spinner spinner, int labelArrayResId, 
            int valuesArrayResId, int defaultLabelId) {
        this(spinner, android.R.layout.simple_spinner_item, labelArrayResId, valuesArrayResId, defaultLabelId);
    }
    
    public SpinnerManager(Spinner spinner, int viewId, int labelArrayResId, 
            int valuesArrayResId, int defaultLabelId) {
        
        Context c = spinner.getContext();
        Resources r = c.getResources();
        
        String[] labels = null;
        if (labelArrayResId > 0) labels = r.getStringArray(labelArrayResId);
        else labels = new String[0];
        
        String[] values = null;
        if (valuesArrayResId > 0) values = r.getStringArray(valuesArrayResId);
        else values = new String[0];
        
        String defaultLabel = defaultLabelId > 0 ? r.getString(defaultLabelId) : "";
        
        this.init(spinner, viewId, labels, values, defaultLabel);
    }
    
    public SpinnerManager(Spinner spinner, String[] labels, String[] values, String defaultLabel) {
        this(spinner, android.R.layout.simple_spinner_item, labels, values, defaultLabel);
    }
    
    public SpinnerManager(Spinner spinner, int viewId, String[] labels, String[] values, String defaultLabel) {
        init(spinner, viewId, labels, values, defaultLabel);
    }
    
    private void init(Spinner spinner, int viewId, String[] labels, String[] values, String defaultLabel) {
        mSpinner = spinner;
        
        mAdapter = new ArrayAdapter<CharSequence>(spinner.getContext(), viewId);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(this);
        
        // Default needs to be set first!
        setDefaultLabel(defaultLabel);
        
        // updateSpinner reads mIncludesDefaultItem to decide whether to insert the header, hence
        // the setDefaultLabel call before it; the listener is still null here, so no callback
        // fires.
        updateSpinner(labels, values);
    }
    
    /**
     * Set a string to display as the first item to select. Useful for header rows, or "Select an
     * option..." kind of prompts. Set to null to exclude.
     * @param label
     */
    public void setDefaultLabel(String label) {
        mDefaultLabel = label;
        // Changing the label does not rebuild the adapter; the header appears or disappears at the
        // next updateSpinner, while getSelectedValue uses the new flag at once.
        mIncludesDefaultItem = !TextUtils.isEmpty(label);
    }
    
    /**
     * Set whether the initial update event (typically called by adding to a view) should be called.
     * Set to true to skip the first event, and only capture changes.
     * @param b
     */
    public void setSkipInitialUpdateEvent(boolean b) {
        // Passing true clears the flag so the next onItemSelected is dropped; passing false sets
        // it so every event is forwarded.
        mSkippedInitialUpdateEvent = !b;
    }
    
    public void updateSpinner(String[] labels, String[] values) {
        mAdapter.clear();
        
        if (mIncludesDefaultItem) {
            mAdapter.add(mDefaultLabel);
        }
        
        if (labels != null) {
            for (String s : labels) {
                mAdapter.add(s);
            }
        }
        
        // Store the values
        mValues = values;
        
        // The selection resets to the first entry and the listener is notified directly with
        // position 0, which is the header when one is present and so gives a null value.
        mSpinner.setSelection(0);
        if (mListener != null) mListener.onSpinnerChanged(mSpinner, 0, getSelectedValue());
    }
    
    public void setOnSpinnerChangedListener(OnSpinnerChangedListener listener) {
        mListener = listener;
    }
    
    public void clearOnSpinnerChangedListener() {
        mListener = null;
    }
    
    public String getSelectedValue() {
        int pos = mSpinner.getSelectedItemPosition();
        // If it contains a default item, take the offset.
        if (mIncludesDefaultItem) pos--;
        // Example: header "Choose..." with labels {Red, Blue} and values {r, b}; position 2
        // becomes index 1 and returns "b", while position 0 becomes -1 and returns null.
        return pos < 0 ? null : mValues[pos];
    }
    
    public String getSelectedLabel() {
        // Returns the header text when position 0 holds the header.
        return mAdapter.getItem(mSpinner.getSelectedItemPosition()).toString();
    }
    
    /**
     * Sets the spinner's current selection, based on matching Value.
     * @param value
     * @return true if a match was found.
     */
    public boolean setSelectionFromValue(String value) {
        boolean match = false;
        // An empty value selects position 0 and notifies the listener, yet the method still
        // returns false.
        if (TextUtils.isEmpty(value)) {
            mSpinner.setSelection(0);
            if (mListener != null) mListener.onSpinnerChanged(mSpinner, 0, getSelectedValue());
        } else if (mValues != null) {
            for (int i = 0; i < mValues.length; i++) {
                String s = mValues[i];
                // Comparison is case sensitive and stops at the first equal value; the index is
                // shifted one past the header before selecting, so value index 1 becomes position
                // 2. With no match the selection stays as it was.
                if (value.equals(s)) {
                    match = true;
                    i = mIncludesDefaultItem ? i + 1 : i;
                    mSpinner.setSelection(i);
                    if (mListener != null) mListener.onSpinnerChanged(mSpinner, i, value);
                    break;
                }
            }
        }
        
        return match;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        
        // Events are reported with the adapter position, which includes the header offset.
        if (mSkippedInitialUpdateEvent) {
            if (mListener != null) mListener.onSpinnerChanged(mSpinner, pos, getSelectedValue());
        } else {
            mSkippedInitialUpdateEvent = true;
        }
        
    }

    /**
     * A lost selection is not reported to the listener.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

}
