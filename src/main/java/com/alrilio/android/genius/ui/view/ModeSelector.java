/*
 * Lays out a row of buttons as mutually exclusive modes. Every child, whether added by
 * addModeButton or by any addView overload, gets a click handler that calls setSelectedMode with
 * the button's text. setSelectedMode restyles every child by comparing its text with the chosen
 * label, stores that label and reports it to the listener. The appearance setters only store
 * resource ids, so their styles show only on buttons added or selections made after they are
 * called.
 */
package com.alrilio.android.genius.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ModeSelector extends LinearLayout {
    
    /**
     * Receives the child index of the matched button, or -1 when no child's text matches, along
     * with the label exactly as passed in.
     */
    public interface OnModeSelectedListener {
        public void onModeSelected(ModeSelector selector, int position, String label);
    }
    
    private String mSelectedModeLabel;
    /**
     * Text appearance and background resource ids; a value of 0, the field default, leaves the
     * button's current look unchanged.
     */
    private int mDefaultTextStyle;
    private int mDefaultBackground;
    private int mSelectedTextStyle;
    private int mSelectedBackground;
    private OnModeSelectedListener mListener;
    private Context mContext;
    
    public ModeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ModeSelector(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context c) {
        mContext = c;
    }
    
    public void setOnModeSelectedListener(OnModeSelectedListener listener) {
        mListener = listener;
    }
    
    /**
     * Each addView overload casts the child to Button, so adding any other view type fails with
     * ClassCastException before the view is added.
     */
    @Override
    public void addView(View child, int width, int height) {
        super.addView(prepareChild((Button) child), width, height);
    }
    
    @Override
    public void addView(View child, int index) {
        super.addView(prepareChild((Button) child), index);
    }
    
    @Override
    public void addView(View child) {
        super.addView(prepareChild((Button) child));
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(prepareChild((Button) child), params);
    }
    
    private Button prepareChild(Button child) {
        // The label is captured once here, so changing a button's text later does not change what
        // a click on it selects.
        final String label = child.getText().toString();
        child.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ModeSelector.this.setSelectedMode(label);
            }
        });
        
        return child;
    }
    
    public void addModeButton(String label, int margin) {
        Button b = new Button(mContext);
        b.setPadding(0, 0, 0, 0);
        if (mDefaultBackground > 0) b.setBackgroundResource(mDefaultBackground);
        b.setText(label);
        if (mDefaultTextStyle > 0) b.setTextAppearance(mContext, mDefaultTextStyle);
        
        // With WRAP_CONTENT width and weight 1, the leftover row width is split equally among
        // buttons; the margin is applied on all four sides.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1);
        layout.setMargins(margin, margin, margin, margin);
        addView(b, layout);
        
        // If this button is the first one added, make it the default.
        if (getChildCount() == 1) setSelectedMode(label);
    }
    
    public void addModeButton(String label) {
        addModeButton(label, 0);
    }
    
    /**
     * Matching ignores case, so "Easy" selects a button labelled "EASY". If several buttons match,
     * all get the selected style and the reported position is the last match. The label is stored
     * and the listener called even when nothing matches.
     */
    public void setSelectedMode(String modeLabel) {
        int selectedPos = -1;
        for (int i = 0; i < getChildCount(); i++) {
            Button b = (Button) getChildAt(i);
            if (b.getText().toString().equalsIgnoreCase(modeLabel)) {
                selectedPos = i;
                if (mSelectedTextStyle > 0) b.setTextAppearance(b.getContext(), mSelectedTextStyle);
                if (mSelectedBackground > 0) b.setBackgroundResource(mSelectedBackground);
            } else {
                if (mDefaultTextStyle > 0) b.setTextAppearance(b.getContext(), mDefaultTextStyle);
                if (mDefaultBackground > 0) b.setBackgroundResource(mDefaultBackground);
            }
        }
        
        mSelectedModeLabel = modeLabel;
        
        if (mListener != null) mListener.onModeSelected(this, selectedPos, modeLabel);
    }
    
    public String getSelectedModeLabel() {
        return mSelectedModeLabel;
    }
    
    /**
     * Neither appearance setter restyles existing buttons; new ids take effect at the next
     * setSelectedMode or addModeButton call.
     */
    public void setSelectedAppearance(int textAppearance, int background) {
        mSelectedTextStyle = textAppearance;
        mSelectedBackground = background;
    }
    
    public void setDefaultAppearance(int textAppearance, int background) {
        mDefaultBackground = background;
        mDefaultTextStyle = textAppearance;
    }
    
}
