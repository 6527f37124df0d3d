/*
 * Checks ServiceManager's task bookkeeping without running the service. A task submitted twice
 * under two client keys gets one id and starts one service, and a success sent back reaches both
 * listeners. A finished task with no listener keeps its status until getTasks hands it out once,
 * after which the manager no longer returns it.
 */
package com.alrilio.android.genius.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.alrilio.android.genius.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    private Application mApp;
    private ServiceManager mManager;

    @Before
    public void setUp() {
        Host.reset();
        mApp = RuntimeEnvironment.getApplication();
        mManager = ServiceManager.getInstance();
    }

    /**
     * Each call builds a task with the same action, trip id, extras and token, which is what the
     * duplicate test below expects the manager to merge.
     */
    private static ServiceTask fetchRounds() {
        ServiceTask task = new ServiceTask(GeniusService.class);
        task.setAction(GeniusService.ACTION_FETCH_TRIP_ROUNDS);
        Bundle extras = new Bundle();
        extras.putLong(GeniusService.EXTRA_TRIP_ID, 10);
        task.setExtras(extras);
        task.setToken(0);
        return task;
    }

    /**
     * Reports success for taskId as the service would; idling the main looper then delivers
     * anything the manager posted there.
     */
    private void finish(int taskId) {
        Bundle result = new Bundle();
        result.putInt(ServiceManager.EXTRA_TASK_ID, taskId);
        mManager.send(ServiceManager.STATUS_SUCCESS, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void duplicateTaskRunsOnceAndReachesBothClients() {
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        mManager.registerListener("rounds", (task, status, data) -> first.add(status));
        mManager.registerListener("scorecard", (task, status, data) -> second.add(status));

        int id = mManager.submitTask(mApp, "rounds", fetchRounds());
        assertEquals(id, mManager.submitTask(mApp, "scorecard", fetchRounds()));
        assertNotNull(shadowOf(mApp).getNextStartedService());
        // The second submit started no service: only one intent was queued.
        assertNull(shadowOf(mApp).getNextStartedService());

        finish(id);
        // Each listener sees pending at submit, then success.
        assertEquals(List.of(ServiceManager.STATUS_PENDING, ServiceManager.STATUS_SUCCESS), first);
        assertEquals(List.of(ServiceManager.STATUS_PENDING, ServiceManager.STATUS_SUCCESS), second);
        // Once the result has reached registered listeners, the task's status is back to none.
        assertEquals(ServiceManager.STATUS_NONE, mManager.getTaskStatus(id));
    }

    @Test
    public void finishedTaskIsReplayedOnceToALateListener() {
        int id = mManager.submitTask(mApp, "rounds", fetchRounds());
        finish(id);
        // With no listener registered, the success stays recorded.
        assertEquals(ServiceManager.STATUS_SUCCESS, mManager.getTaskStatus(id));

        List<ServiceTask> replayed = mManager.getTasks("rounds");
        assertEquals(1, replayed.size());
        assertEquals(ServiceManager.STATUS_SUCCESS, replayed.get(0).getMostRecentResult().getStatus());
        // A second getTasks returns nothing, so the result is replayed only once.
        assertTrue(mManager.getTasks("rounds").isEmpty());
    }
}
