/*
 * Shows a support page with the current trip id and the installed app version, and offers two
 * buttons that each open the phone dialer prefilled with a support number from string resources.
 * Both buttons use this activity as their click listener, so onClick tells them apart by view id,
 * and the Up action simply finishes the activity.
 */
package com.alrilio.android.genius.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alrilio.android.genius.R;

/**
 * User support page. Allows the user to review what version they are using and to place one of two support phone calls.
 */
public class SupportActivity extends GeniusActivity implements View.OnClickListener {

    private static final String SERVICE_CLIENT_TAG = "support";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_support);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.support_phone_1).setOnClickListener(this);
        findViewById(R.id.support_phone_2).setOnClickListener(this);
        ((TextView) findViewById(R.id.support_trip_id)).setText(Long.toString(mTripId));
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Formats the version as name followed by code, e.g. versionName "1.2" and versionCode
            // 7 give "1.2 (7)"; if the package lookup throws, the version view keeps whatever text
            // its layout gives it.
            String versionInfo = pInfo.versionName + " (" + pInfo.versionCode + ")";
            ((TextView) findViewById(R.id.support_version)).setText(versionInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Up finishes this activity instead of starting a parent, so whatever lies beneath it
            // in the back stack is shown again.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.support_phone_1: {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // presses call, so no call permission is involved.
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse("tel:" + getString(R.string.support_phone_1)));
                startActivity(intentCall);
                break;
            }

            case R.id.support_phone_2: {
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse("tel:" + getString(R.string.support_phone_2)));
                startActivity(intentCall);
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected String getServiceClientTag() {
        return SERVICE_CLIENT_TAG;
    }

}
