/*
 * Base activity for the app's screens. It copies trip context from the launching intent and
 * forwards it to the activities it starts. It also connects to the ServiceManager singleton under
 * a tag that each subclass supplies. Tasks submitted through startGeniusTask report back through
 * onServiceResult, which drives the action bar progress indicator. The listener is registered only
 * between onResume and onPause.
 */
package com.alrilio.android.genius.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.alrilio.android.genius.R;
import com.alrilio.android.genius.service.GeniusService;
import com.alrilio.android.genius.service.ServiceManager;
import com.alrilio.android.genius.service.ServiceTask;

import java.util.List;

public abstract class GeniusActivity extends SherlockFragmentActivity
        implements ServiceManager.ServiceResultListener {

    public final static String EXTRA_CAN_MANAGE = "com.alrilio.android.genius.extra.can_manage";
    public final static String EXTRA_TRIP_ID = "com.alrilio.android.genius.extra.trip_id";
    public final static String EXTRA_ROLE = "com.alrilio.android.genius.extra.role";
    public final static String EXTRA_TRIP_NAME = "com.alrilio.android.genius.extra.trip_name";

    protected ProgressBar mProgress;
    protected TextView mActionTitle;
    /**
     * Set once any task reports success or failure.
     */
    protected boolean mFinishedFirstTask;
    protected long mTripId;
    protected String mTripName;
    protected boolean mCanManage;
    protected String mRole;

    private ServiceManager mServiceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so subclasses call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Absent extras give 0, null or false.
        mTripId = getIntent().getLongExtra(EXTRA_TRIP_ID, 0);
        mTripName = getIntent().getStringExtra(EXTRA_TRIP_NAME);
        mCanManage = getIntent().getBooleanExtra(EXTRA_CAN_MANAGE, false);
        mRole = getIntent().getStringExtra(EXTRA_ROLE);
        mServiceManager = ServiceManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProgress(false);
        // A result that arrives while paused is not seen by the listener, so the latest result of
        // each task under this tag is replayed here. Progress is hidden first and shown again when
        // a replayed task is pending or running.
        mServiceManager.registerListener(getServiceClientTag(), this);

        List<ServiceTask> tasks = mServiceManager
                .getTasks(getServiceClientTag());
        for (ServiceTask task : tasks) {
            ServiceTask.ServiceResult sr = task.getMostRecentResult();
            onServiceResult(task, sr.getStatus(),
                    sr.getResultData());
        }
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause means later results are only seen through the replay
        // in onResume.
        mServiceManager.unregisterListener(getServiceClientTag());
        super.onPause();
    }

    public void goToDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP returns to an existing dashboard, finishing the activities above it, and the
        // reverse animation plays as a backward step.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startGeniusActivity(intent);
        overridePendingTransition(R.anim.reverse_activity_enter,
                R.anim.reverse_activity_exit);
    }

    public void startGeniusTask(Intent intent) {
        startGeniusTask(0, intent);
    }

    /**
     * Only the intent's action and extras are copied. The task always targets GeniusService, with
     * the id as its token, under this screen's tag.
     */
    public void startGeniusTask(int id, Intent intent) {
        ServiceTask task = new ServiceTask(GeniusService.class);
        task.setAction(intent.getAction());
        task.setExtras(intent.getExtras());
        task.setToken(id);
        mServiceManager.submitTask(this, getServiceClientTag(), task);
    }

    /**
     * Passes the trip context on so that the next screen's onCreate reads the same values.
     */
    public void startGeniusActivity(Intent intent) {
        intent.putExtra(EXTRA_TRIP_ID, mTripId);
        intent.putExtra(EXTRA_TRIP_NAME, mTripName);
        intent.putExtra(EXTRA_CAN_MANAGE, mCanManage);
        intent.putExtra(EXTRA_ROLE, mRole);
        startActivity(intent);
    }

    public void showProgress(boolean show) {
        getSherlock().setProgressBarIndeterminateVisibility(show);
    }

    /**
     * Must return the same value across the lifecycle, because submit, register, unregister and
     * getTasks all use it.
     */
    protected abstract String getServiceClientTag();

    @Override
    public void onServiceResult(ServiceTask task, int status,
            Bundle resultData) {
        // Pending and running show the progress indicator. Success and failure hide it and mark
        // that a task has finished. Subclasses call super to keep this behaviour.
        switch (status) {
        case ServiceManager.STATUS_PENDING:
        case ServiceManager.STATUS_RUNNING:
            showProgress(true);
            break;
        case ServiceManager.STATUS_SUCCESS:
        case ServiceManager.STATUS_FAILURE:
            showProgress(false);
            mFinishedFirstTask = true;
            break;
        default:
            break;
        }
    }
}
