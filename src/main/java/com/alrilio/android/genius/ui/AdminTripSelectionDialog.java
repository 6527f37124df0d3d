package com.alrilio.android.genius.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alrilio.android.genius.R;

/**
 * This Dialog is used to get the Trip Id from an Administrator login.
 *
 */
public class AdminTripSelectionDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /** interface used to return the login information to the callee */
    public interface OnTripEnteredListener {
        /**
         * <p>return the id of the trip entered.</p>
         * @param tripId the ID of the trip
         */
        void onTripEntered(int tripId);
    }

    /** Edit text field for the trip id */
    private EditText mTripIdField;

    /** the OnTripEnteredListener which will receive the id of the trip entered by the user */
    private OnTripEnteredListener mListener;

    /**
     * <p>Creates a new instance of an Admin Trip Selection Dialog.</p>
     * @param context valid and accessible context
     */
    protected AdminTripSelectionDialog(Context context, OnTripEnteredListener listener) {
        super(context);
        mListener = listener;
        setTitle(R.string.dialog_login_admin_title);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_login_admin_btn_continue), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_login_admin_btn_logout), this);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_admin_trip_selection, null, false);
        mTripIdField = (EditText) view.findViewById(R.id.dialog_admin_trip_selection_edit_trip);
        setView(view);
    }

    /**
     * <p>Setup the positive button on click listener to auto dismiss on valid information.</p>
     * {@inheritDoc}
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buttons exist only after super.onCreate. Replacing the click listener here bypasses
        // AlertDialog's automatic dismiss, so the dialog stays open until a trip id is accepted.
        Button pos = getButton(AlertDialog.BUTTON_POSITIVE);
        pos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tripIdStr = mTripIdField.getText().toString();
                // With empty text or no listener, the click does nothing and the dialog stays
                // open.
                if (!TextUtils.isEmpty(tripIdStr) && mListener != null) {
                    try {
                        // Text that is not a number, or is outside int range, throws and is
                        // ignored, so the dialog stays open. A leading minus sign still parses.
                        int tripId = Integer.parseInt(tripIdStr);
                        mListener.onTripEntered(tripId);
                        // The keyboard is hidden before dismiss so it does not stay on screen
                        // after the dialog closes.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mTripIdField.getWindowToken(), 0);
                        dismiss();
                    } catch (NumberFormatException e) {}
                }
            }
        });
    }

    /**
     * <p>When the negative button is pressed - return no trip id</p>
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button reaches this method, because the positive button's listener is
        // replaced in onCreate. The listener is never called from here.
        dialog.dismiss();
    }
}
