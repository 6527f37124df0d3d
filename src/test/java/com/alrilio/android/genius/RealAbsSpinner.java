package com.alrilio.android.genius;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets AbsSpinner run Android's own code. Robolectric's default shadow calls onItemSelected from
 * inside setSelection, where Android posts one selection event after layout. Named in
 * robolectric.properties, so the tests and Start get it.
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
