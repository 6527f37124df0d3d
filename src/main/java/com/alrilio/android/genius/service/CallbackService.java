package com.alrilio.android.genius.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Abstract base IntentService class for using the Service Manager callback mechanism. Each request
 * reports its running state and its final state (success or failure) back through the result
 * receiver supplied with the Intent, tagged with the task ID of the request.
 * <p>
 * To implement in your Service, follow these rules:
 * <ul>
 * <li>Intents that you send may include the extra EXTRA_RESULT_RECEIVER (optional)
 * <li>You should receive these intents in onHandleCallbackIntent() instead of the usual
 * onHandleIntent()
 * <li>Report the outcome using one of the setSuccessful() or setFailure() methods. Or, forget to do
 * any of that in which case it assumes a successful completion
 * <li>If you want to do progressive updates, use sendProgress()
 * </ul>
 */
public abstract class CallbackService extends IntentService {

    //
    // private fields
    //

    /** Task ID from the incoming Intent */
    private int mTaskId;

    /** Callback ResultReceiver from the incoming Intent */
    private ResultReceiver mReceiver;

    /** Bundle for the callback. Gets initialized from the Intent extras */
    private Bundle mCallbackBundle;

    /** State flag for the success or failure of the operation */
    private boolean mSuccessful;

    /**
     * Constructor
     * 
     * @param name the name of the worker thread (useful for debugging)
     */
    public CallbackService(String name) {
        super(name);
    }

    /**
     * For subclasses: Override this in place of the normal onHandleIntent()
     * 
     * @param intent the incoming intent for this service
     */
    public abstract void onHandleCallbackIntent(Intent intent);

    /** Handles the callback details around the subclass work. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to 0 when absent. ServiceManager hands out task IDs starting at 1, so a result
        // tagged 0 matches no task.
        mTaskId = intent.getIntExtra(ServiceManager.EXTRA_TASK_ID, 0);
        // Optional. Every send is skipped while this is null, so the service still runs its work
        // without a receiver.
        mReceiver = intent.getParcelableExtra(ServiceManager.EXTRA_RESULT_RECEIVER);
        // take the extras so that we can collect outgoing parameters into them
        mCallbackBundle = intent.getExtras();
        // Without incoming extras the task ID must be put back by hand, or the receiver could not
        // tell which task the results belong to.
        if (mCallbackBundle == null) {
            mCallbackBundle = new Bundle();
            mCallbackBundle.putInt(ServiceManager.EXTRA_TASK_ID, mTaskId);
        }
        // Reset for every Intent, because the fields are reused across the Intents handled one
        // after another on the worker thread.
        setSuccessful(); // until told otherwise, we'll assume success
        try {
            sendMessage(ServiceManager.STATUS_RUNNING, mCallbackBundle); // flag as running
            onHandleCallbackIntent(intent); // do the work
        } catch (Exception e) {
            // on any exception, set the error state
            setFailure(ServiceManager.ERROR_CODE_UNKNOWN_ERROR, e);
        } finally {
            // always send one last message with the final state
            sendMessage(mSuccessful ? ServiceManager.STATUS_SUCCESS : ServiceManager.STATUS_FAILURE,
                    mCallbackBundle);
        }
    }

    public void setSuccessful() {
        mSuccessful = true;
    }

    /**
     * Writes into the shared callback bundle, so the code and exception travel with the final
     * STATUS_FAILURE message.
     */
    public void setFailure(int errorCode, Exception e) {
        mSuccessful = false;
        mCallbackBundle.putInt(ServiceManager.EXTRA_ERROR_CODE, errorCode);
        mCallbackBundle.putSerializable(ServiceManager.EXTRA_EXCEPTION, e);
    }

    public void sendMessage(int code, Bundle extras) {
        if (mReceiver != null)
            mReceiver.send(code, extras);
    }

    /**
     * The message stays in the bundle and is resent with every later message, including the final
     * one.
     */
    public void sendMessage(int code, String message) {
        mCallbackBundle.putString(ServiceManager.EXTRA_MESSAGE, message);
        sendMessage(code, mCallbackBundle);
    }

    public void sendProgress(int code, int progress) {
        mCallbackBundle.putInt(ServiceManager.EXTRA_PROGRESS, progress);
        sendMessage(code, mCallbackBundle);
    }

    /**
     * Use this to manipulate the outgoing callback Bundle, such as when you wish to put results into
     * the Bundle itself.
     * 
     * @return the callback Bundle for the active Intent request
     */
    public Bundle getCallbackBundle() {
        // This is the Intent's own extras bundle. Anything put here goes out with the final status
        // message.
        return mCallbackBundle;
    }
}
