package com.alrilio.android.genius.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service manager for Android IntentService invocations. Tasks are submitted with a client tag;
 * the manager starts the service for each task, receives its results as a ResultReceiver and passes
 * them on to the listeners registered for the clients of that task. Finished tasks are dropped once
 * all of their clients have been given the final result.
 */
public class ServiceManager extends ResultReceiver {

    private static final String TAG = "ServiceManager";

    /**
     * The ResultReceiver Handler is created on the thread that first calls getInstance(). That
     * thread needs a Looper, and every onReceiveResult runs on it.
     */
    private static ServiceManager sInstance;

    /** Status reported for tasks that are not known to the manager */
    public static final int STATUS_NONE = 1;

    /** Pending status for tasks that have been submitted but have not yet begun running */
    public static final int STATUS_PENDING = 2;

    /** The intermediate result code for a running task */
    public static final int STATUS_RUNNING = 3;

    /** The generic success callback status */
    public static final int STATUS_SUCCESS = 4;

    /** The generic failure callback status */
    public static final int STATUS_FAILURE = 5;

    // extras sent from the client

    /** Optional task ID to associate with the service task result */
    public static final String EXTRA_TASK_ID = "sm_task_id";

    /** Result receiver for passing back the results from the service */
    public static final String EXTRA_RESULT_RECEIVER = "sm_result_receiver";

    // extras received from the service

    /** Optional message from the service */
    public static final String EXTRA_MESSAGE = "sm_message";

    /** Optional progress parameter for progress updates */
    public static final String EXTRA_PROGRESS = "sm_progress";

    /** Optional error code for STATUS_FAILURE callbacks */
    public static final String EXTRA_ERROR_CODE = "sm_error_code";

    /** Optional serialized exception for STATUS_FAILURE callbacks */
    public static final String EXTRA_EXCEPTION = "sm_exception";

    public static final int ERROR_CODE_UNKNOWN_ERROR = 256;

    public static final int ERROR_CODE_NO_CONNECTION = 512;

    /** Task map is the core of the service-to-activity scheme */
    private ConcurrentHashMap<Integer, ServiceTask> mTasks = new ConcurrentHashMap<Integer, ServiceTask>();

    /** One listener per client */
    private ConcurrentHashMap<String, ServiceResultListener> mListeners = new ConcurrentHashMap<String, ServiceResultListener>();

    /** Mapping of task IDs to client tags, one task can have multiple clients */
    private ConcurrentHashMap<Integer, Vector<String>> mClientTaskMap = new ConcurrentHashMap<Integer, Vector<String>>();

    /**
     * Pre-increment makes the first ID 1, keeping 0 free as the "no task" value used in
     * onReceiveResult.
     */
    private int mTaskCounter = 0;

    /**
     * Get the singleton instance of this class
     * 
     * @return the Service Manager instance
     */
    public synchronized static ServiceManager getInstance() {
        if (null == sInstance) {
            sInstance = new ServiceManager();
        }
        return sInstance;
    }

    /**
     * Constructor. Instantiates the Handler in ResultReceiver.
     */
    private ServiceManager() {
        super(new Handler());
        Log.i(TAG, "Service Manager created");
    }

    /** Call this method to destroy the ServiceManager instance */
    public void destroy() {
        mListeners.clear();
        mTasks.clear();
        mClientTaskMap.clear();
        // Results arriving later for earlier tasks find an empty task map and are dropped.
        sInstance = null;
        Log.i(TAG, "Service Manager destroyed");
    }

    /**
     * Instances of this interface receive the results of the Service tasks of their client.
     */
    public interface ServiceResultListener {

        /**
         * Callback method for passing back results from the Service tasks.
         * 
         * @param task The original task
         * @param status The status of this result (pending, running, success, or failure)
         * @param data The bundle of extras sent along by the service.
         */
        public void onServiceResult(ServiceTask task, int status, Bundle data);
    }

    /**
     * Register a result listener using the given client tag.
     * 
     * @param clientTag a unique client identifier, typically the activity name
     * @param listener the ServiceResultListener instance
     */
    public void registerListener(String clientTag, ServiceResultListener listener) {
        // One listener per tag. Registering again with the same tag replaces the earlier listener.
        mListeners.put(clientTag, listener);
    }

    /**
     * Remove the listener for the given client tag.
     * 
     * @param clientTag a unique client identifier, typically the activity name
     */
    public void unregisterListener(String clientTag) {
        mListeners.remove(clientTag);
    }

    /**
     * Clear all currently registered listeners. Results for clients without a listener are not
     * delivered until a listener is registered again.
     */
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Submit a service task to the manager, attaching a client tag so we can call back when
     * finished.
     * 
     * @param context any valid context, used to start the intent.
     * @param clientTag a unique client identifier, typically the activity name
     * @param task the task to launch in the ServiceManager
     * @return a task ID which can be used by the client to query its status
     */
    public int submitTask(Context context, String clientTag, ServiceTask task) {
        return submitTask(context, clientTag, task, false);
    }

    /**
     * Submit a service task to the manager, attaching a client tag so we can call back when
     * finished, and optionally forcing the run even when the task is a duplicate of one already
     * set.
     * 
     * @param context any valid context, used to start the intent.
     * @param clientTag a unique client identifier, typically the activity name
     * @param task the task to launch in the ServiceManager
     * @param force if true, always run the task. if false, check for a duplicate.
     * @return a task ID which can be used by the client to query its status
     */
    public int submitTask(Context context, String clientTag, ServiceTask task, boolean force) {
        // unless force is true, check to see if we already have an equivalent task queued. in this
        // case, skip the task and make sure we attach the supplied client to the queued one
        if (!force) {
            // Duplicates are found with ServiceTask.equals over every stored task. This includes
            // finished tasks still waiting for a client without a listener, whose stored final
            // result is then replayed instead of running again.
            for (Integer taskId : mTasks.keySet()) {
                ServiceTask existingTask = mTasks.get(taskId);
                if (null != existingTask && existingTask.equals(task)) {
                    Log.i(TAG, "Duplicate task found, skipping");
                    // look up the clients that are monitoring this task, add the caller if not
                    // already in the list
                    Vector<String> listeners = mClientTaskMap.get(taskId);
                    // A client already attached gets no extra callback. The existing ID is still
                    // returned.
                    if (null != listeners && !listeners.contains(clientTag)) {
                        ServiceResultListener listener = mListeners.get(clientTag);
                        ServiceTask.ServiceResult recentResult = existingTask.getMostRecentResult();
                        int status = recentResult.getStatus();
                        // The client is attached only if it still needs a result: either it has no
                        // listener and must collect via getTasks, or the task is not yet finished.
                        if (null != listener)
                            listener.onServiceResult(existingTask, status,
                                    recentResult.getResultData());
                        // if called back with success or failure at this point, leave quietly; if
                        // still in progress, add that client to the list
                        if (null == listener
                                || ServiceManager.STATUS_SUCCESS != status
                                && ServiceManager.STATUS_FAILURE != status)
                            listeners.add(clientTag);
                    }
                    // No new Intent is started for a duplicate.
                    return taskId;
                }
            }
        }

        // store the task in the queue
        int taskId = ++mTaskCounter;

        // set the task status to be PENDING so that we know the task is going to be run at some
        // point
        task.addResult(ServiceManager.STATUS_PENDING, Bundle.EMPTY);

        // PENDING is added before the task becomes visible in the map, so getMostRecentResult
        // always has a result for any stored task.
        mTasks.put(taskId, task);

        // store the client-to-task connection
        Vector<String> listeners = new Vector<String>();
        listeners.add(clientTag);
        // The client list is stored before the service starts, so the first result already finds
        // its clients.
        mClientTaskMap.put(taskId, listeners);

        ServiceTask.ServiceResult recentResult = task.getMostRecentResult();
        int status = recentResult.getStatus();

        // send the status back to the client immediately
        ServiceResultListener listener = mListeners.get(clientTag);
        // The listener gets PENDING synchronously, before submitTask returns.
        if (null != listener)
            listener.onServiceResult(task, status, recentResult.getResultData());

        // launch it
        Intent intent = task.buildIntent(context);
        // CallbackService reads this back and echoes it in every result bundle. That is how
        // onReceiveResult finds the task.
        intent.putExtra(EXTRA_TASK_ID, taskId);
        // The manager itself is parcelled as the ResultReceiver.
        intent.putExtra(EXTRA_RESULT_RECEIVER, this); // results come back through this receiver
        context.startService(intent);

        return taskId;
    }

    /**
     * Get the status of an existing task. This can be used by the clients to see if they got
     * disconnected during the completion of an asynchronous task and need to reconnect to its
     * result.
     * 
     * @param taskId the ID of the task in question, generated by the ServiceManager
     * @return the status of the most recently added result for that task, or STATUS_NONE if the
     *         task is not known
     */
    public int getTaskStatus(int taskId) {
        ServiceTask task = mTasks.get(taskId);
        if (null == task) {
            return ServiceManager.STATUS_NONE;
        }
        return task.getMostRecentResult().getStatus();
    }

    /**
     * Get any tasks that are associated with the given client tag. Finished (success or failure)
     * tasks are returned once and the client is then disconnected from them.
     * 
     * @param tag the unique tag for this client
     * @return a list of ServiceTask objects associated with this client, or an empty list if no
     *         such tasks are available.
     */
    public List<ServiceTask> getTasks(String tag) {
        List<ServiceTask> results = new ArrayList<ServiceTask>();
        // this operation uses a temporary list for the tasks to remove
        List<Integer> removeIds = new ArrayList<Integer>();
        for (Integer taskId : mTasks.keySet()) {
            ServiceTask task = mTasks.get(taskId);
            Vector<String> listeners = mClientTaskMap.get(taskId);
            if (null != task && null != listeners && listeners.contains(tag)) {
                // task is valid and was assigned to this client; collect it
                results.add(task);
                // note that we only drop completed (success or failure), running tasks must be kept
                // around until they are done
                int status = task.getMostRecentResult().getStatus();
                // Pending and running tasks are returned on every call. A finished task is
                // returned once per client, which is then detached.
                if (ServiceManager.STATUS_SUCCESS == status
                        || ServiceManager.STATUS_FAILURE == status) {
                    // disconnect this client
                    listeners.remove(tag);
                    if (listeners.isEmpty())
                        removeIds.add(taskId); // queue it for removal
                }
            }
        }
        // Removal is done after the scan. A task is dropped only once no client remains attached.
        for (Integer id : removeIds) {
            mTasks.remove(id); // kill this task
            mClientTaskMap.remove(id);
        }
        return results;
    }

    /**
     * Method for being the handler's receiver and delegating to the interface for each client that
     * is registered when the result is received.
     */
    @Override
    protected void onReceiveResult(int status, Bundle data) {
        // A result without data or without a task ID is looked up as 0 and ignored.
        int taskId = 0;
        if (null != data) {
            // get the associated task ID
            taskId = data.getInt(EXTRA_TASK_ID, 0);
        }
        ServiceTask task = mTasks.get(taskId);
        if (null != task) {
            // add the result to the task
            task.addResult(status, data);
            // and call back the clients of this task
            Vector<String> clients = mClientTaskMap.get(taskId);
            if (null != clients) {
                List<String> removeClients = new ArrayList<String>();
                for (String client : clients) {
                    ServiceResultListener listener = mListeners.get(client);
                    // Clients without a listener stay attached, so they can still pick up the
                    // final result through getTasks.
                    if (null != listener) {
                        listener.onServiceResult(task, status, data);
                        if (ServiceManager.STATUS_SUCCESS == status
                                || ServiceManager.STATUS_FAILURE == status) {
                            // client is finished
                            removeClients.add(client);
                        }
                    }
                    // note: a client without a listener keeps waiting for the result
                }
                // Removing inside the loop above would modify the Vector during its fail-fast
                // iteration.
                for (String client : removeClients) {
                    // omit the client if it is finished
                    clients.remove(client);
                }
                // once a task has no clients, it is complete
                if (clients.isEmpty()) {
                    // If any client lacked a listener when the final result arrived, the task
                    // stays stored until that client collects it.
                    mTasks.remove(taskId);
                    mClientTaskMap.remove(taskId);
                }
            }
        }
    }

}
