package com.alrilio.android.genius.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * <p>Populated by a Service Client -> when used with ServiceClient will contain all of the
 * data and track task status and results.</p>
 *
 */
public class ServiceTask {
	
	private String mAction;
	private Vector<String> mCategories;
	private Object mToken;
	private Class<? extends CallbackService> mServiceClass;
	private Bundle mExtras;
	private ServiceResult mMostRecentResult;
	private Vector<ServiceResult> mResultHistory;
	
	/**
	 * <p>Constructor for the ServiceTask.</p>
	 * @param callbackService
	 */
	public ServiceTask(Class<? extends CallbackService> callbackService) {
		mServiceClass = callbackService;
		mCategories = new Vector<String>();
		mExtras = new Bundle();
		mResultHistory = new Vector<ServiceTask.ServiceResult>();
		// Seeds the history with one entry, so getMostRecentResult is never null and
		// getResultHistory is never empty, even before any real result arrives.
		addResult(ServiceManager.STATUS_NONE, Bundle.EMPTY);
	}
	
	/**
	 * <p>Add a new result to the ServiceTask.</p>
	 * @param status
	 * @param data
	 */
	public void addResult(int status, Bundle data) {
		long timestamp = System.currentTimeMillis();
		ServiceResult result = new ServiceResult(status, data, timestamp);
		// Every result is kept in arrival order, including repeats of the same status, so the
		// history only grows for the life of the task.
		mResultHistory.add(result);
		mMostRecentResult = result;
	}
	
	/**
	 * <p>Get the most recent result passed in to the ServiceTask.</p>
	 * @return the ServiceResult
	 */
	public ServiceResult getMostRecentResult() {
		return mMostRecentResult;
	}
	
	/**
	 * <p>Get the list of ServiceResults.</p>
	 * @return the result history
	 */
	public List<ServiceResult> getResultHistory() {
		// Returns the live Vector rather than a copy, so changes a caller makes show up in this
		// task's history.
		return mResultHistory;
	}
	
	/**
	 * <p>Set the action.</p>
	 * @param action - Intent action
	 */
	public void setAction(String action) {
		mAction = action;
	}
	
	/**
	 * <p>Add a category.</p>
	 * @param category - Intent category
	 */
	public void addCategory(String category) {
		mCategories.add(category);
	}
	
	/**
	 * <p>Set the token for the ServiceTask.</p>
	 * @param token - token used by the ServiceClient to identify this task
	 */
	public void setToken(Object token) {
		mToken = token;
	}
	
	/**
	 * <p>Get the task token.</p>
	 * @return the token of this task
	 */
	public Object getToken() {
		return mToken;
	}
	
	/**
	 * <p>Get the extras for the service.</p>
	 * @return the Bundle of extras
	 */
	public Bundle getExtras() {
		return mExtras;
	}
	
	/**
	 * <p>Populate the extras for the service.</p>
	 * @param extras - Bundle of extras
	 */
	public void setExtras(Bundle extras) {
		// Null becomes an empty Bundle, so buildIntent can always pass mExtras to putExtras.
		mExtras = extras != null ? extras : new Bundle();
	}
	
	/**
	 * <p>Builds the identical Intent for this ServiceTask.</p>
	 * @param context - Context used to construct the Intent
	 * @return identical Intent of the ServiceTask
	 */
	public Intent buildIntent(Context context) {
		Intent intent = new Intent(context, mServiceClass);
		intent.setAction(mAction);
		intent.putExtras(mExtras);
		for (String category : mCategories) {
			intent.addCategory(category);
		}
		return intent;
	}
	
	/**
     * <p>Check the passed in object for compatibility with this ServiceTask.</p>
     * @param that object to compare to
     * @return whether the passed in object and this ServiceTask are the same
     */
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that == null) {
            return false;
        } else if (this.getClass() != that.getClass()) {
            return false;
        }
        ServiceTask to = (ServiceTask) that;
        if (this.mAction == null) {
            if (to.mAction != null) {
                return false;
            }
        } else if (!this.mAction.equals(to.mAction)) {
            return false;
        }
        if (this.mCategories == null) {
            if (to.mCategories != null) {
                return false;
            }
        } else if (!this.mCategories.equals(to.mCategories)) {
            return false;
        }
        if (this.mToken == null) {
            if (to.mToken != null) {
                return false;
            }
        } else if (!this.mToken.equals(to.mToken)) {
            return false;
        }
        if (this.mServiceClass == null) {
        } else if (to.mServiceClass == null) {
            return false;
        } else if (!this.mServiceClass.getCanonicalName().equals(to.mServiceClass.getCanonicalName())) {
            return false;
        }
        Bundle pExtras = to.mExtras;
        if (mExtras == null) {
        } else if (pExtras == null) {
            return false;
        } else {
            Set<String> keys = mExtras.keySet();
            Set<String> pKeys = pExtras.keySet();
            // Checking sizes first means the one-way key lookup below is enough to prove both key
            // sets are the same.
            if (keys.size() != pKeys.size()) {
                return false;
            }
            for (String key : keys) {
                if (!pExtras.containsKey(key)) {
                    return false;
                }
                
                Object pValue = pExtras.get(key);
                Object value = mExtras.get(key);
                // Values are compared with equals, so array values match only when they are the
                // same array instance, and a null value matches only null.
                if (pValue != null) {
                    if (!pValue.equals(value)) {
                        return false;
                    }
                } else if (value != null) {
                    return false;
                }
            }
        }
        return true;
    }
	
	/**
	 * <p>Keeps track of data and status for a result.</p>
	 *
	 */
	public static class ServiceResult{
		private int mStatus;
		private long mTimestamp;
		private Bundle mResultData; 
		
		/**
		 * <p>Create a new ServiceResult.</p>
		 * @param status
		 * @param data
		 * @param timestamp
		 */
		public ServiceResult(int status, Bundle data, long timestamp) {
			mStatus = status;
			mResultData = data;
			mTimestamp = timestamp;
		}
		
		/**
		 * <p>Get the status.</p>
		 * @return
		 */
		public int getStatus() {
			return mStatus;
		}
		
		/**
		 * <p>Get the result data.</p>
		 * @return
		 */
		public Bundle getResultData() {
			return mResultData;
		}
		
		/**
		 * <p>Get the timestamp.</p>
		 * @return
		 */
		public long getTimestamp() {
			return mTimestamp;
		}
		
		/**
		 * <p>Get the Progress from the result data.</p>
		 * @return
		 */
		public int getProgress() {
			// Returns 0 both when there is no result data and when the progress key is absent.
			return mResultData != null ? mResultData.getInt(ServiceManager.EXTRA_PROGRESS, 0) : 0;
		}
		
		/**
		 * <p>Get the progress message from the result data.</p>
		 * @return
		 */
		public String getMessage() {
			// Returns an empty string only when there is no result data at all; when the Bundle
			// lacks the key, Bundle.getString returns null.
			return mResultData != null ? mResultData.getString(ServiceManager.EXTRA_MESSAGE) : "";
		}
		
		/**
		 * <p>Get the callback exception form the result data.</p>
		 * @return
		 */
		public Exception getException() {
			// Whatever is stored under this key is cast to Exception; the result is null when
			// there is no data or no entry.
			return mResultData != null ? (Exception) mResultData.getSerializable(ServiceManager.EXTRA_EXCEPTION) : null;
		}
		
		/**
		 * <p>Get the Error Code from the result data.</p>
		 * @return
		 */
		public int getErrorCode() {
			// Falls back to an unknown error both when there is no result data and when the key is
			// absent.
			return mResultData != null
					? mResultData.getInt(ServiceManager.EXTRA_ERROR_CODE, ServiceManager.ERROR_CODE_UNKNOWN_ERROR)
					: ServiceManager.ERROR_CODE_UNKNOWN_ERROR;
		}
	}
}
