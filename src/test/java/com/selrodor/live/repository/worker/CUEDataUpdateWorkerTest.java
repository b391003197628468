/*
 * Checks the periodic WorkManager job named "range" that refreshes the client data. Starting the
 * app must enqueue it with the API key and a first delay running to 04:00. Running the job fetches
 * a changed document from the mock server, which must update the navigation menu, send one local
 * broadcast, cache the body and enqueue a new job. The second test schedules with start times two
 * minutes ahead and two minutes behind to show that the delay wraps to the next day.
 */
package com.selrodor.live.repository.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.AppHarness;
import com.selrodor.live.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import app.cue.repository.ClientDataTest;
import app.cue.repository.CueDataCache;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The daily refresh of the client data. */
@RunWith(RobolectricTestRunner.class)
public class CUEDataUpdateWorkerTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    /** The pending "range" work, read on WorkManager's serial executor (after earlier enqueues). */
    static WorkSpec pending() throws Exception {
        // The DAO query is submitted to WorkManager's serial background executor so it runs after
        // enqueue tasks already queued there; task.get() blocks until it has run.
        WorkManagerImpl wm = WorkManagerImpl.getInstance(AppHarness.app());
        WorkSpecDao dao = wm.getWorkDatabase().workSpecDao();
        // get(0) takes the first unfinished id; with no such work it throws, which fails the test.
        FutureTask<WorkSpec> task = new FutureTask<>(() -> dao.getWorkSpec(dao.getUnfinishedWorkWithName("range").get(0)));
        wm.getWorkTaskExecutor().executeOnBackgroundThread(task);
        return task.get();
    }

    /** Ms from now to the next time of day hh:mm. */
    static long untilNext(String hhmm) {
        // The target is today's date at hh:mm; if that is not after now it moves to tomorrow.
        // Example: now 05:30 with "04:00" gives tomorrow's 04:00, which is 22.5 h = 81,000,000 ms
        // away. A time equal to now also moves to tomorrow.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.with(LocalTime.parse(hhmm));
        return Duration.between(now, next.isAfter(now) ? next : next.plusDays(1)).toMillis();
    }

    @Test
    public void dailyRefreshFetchesCachesNotifiesAndReschedules() throws Exception {
        AppHarness.skipOnboarding();
        Menu menu = ((NavigationView) harness.start().findViewById(R.id.cue_navigation_view)).getMenu();
        WorkSpec first = pending();
        assertTrue(first.isPeriodic());
        assertEquals(AppHarness.KEY, first.input.getString("arg:api_key"));
        // A two-minute tolerance covers the time between scheduling and this check.
        assertTrue(Math.abs(first.initialDelay - untilNext("04:00")) < 120_000);
        assertTrue(AppHarness.waitFor(() -> "Live show".contentEquals(menu.getItem(0).getTitle()), 5000));

        String updated = ClientDataTest.documentWithMenu("Updated show");
        // Replacing the route makes the worker's next fetch return the changed document instead of
        // the sample.
        harness.routes.put("/data/" + AppHarness.KEY, r -> new MockResponse().setBody(updated));
        // A local captured by the anonymous receiver must be effectively final, so the count is
        // kept in a mutable holder.
        AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(AppHarness.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"));
        // As SystemJobService does when the job is due.
        WorkManagerImpl.getInstance(AppHarness.app()).startWork(first.id);

        assertTrue(AppHarness.waitFor(() -> "Updated show".contentEquals(menu.getItem(0).getTitle()), 10000));
        // Exactly one broadcast is expected per refresh; duplicates would fail here.
        assertEquals(1, broadcasts.get());
        // cachedUrl() must return exactly the body that was fetched.
        assertEquals(updated, new CueDataCache(AppHarness.app()).cachedUrl());
        WorkSpec next = pending();
        // A different id shows that the run enqueued a fresh job rather than leaving the old one
        // pending.
        assertNotEquals(first.id, next.id);
        // The new job keeps 04:00 as its start time.
        assertEquals("04:00", next.input.getString("arg:start_time"));
        assertTrue(Math.abs(next.initialDelay - untilNext("04:00")) < 120_000);
    }

    /** The delay runs to the start time today, or tomorrow once it has passed. */
    @Test
    public void delayRunsToTheStartTimeTodayOrTomorrow() throws Exception {
        // A start time 2 minutes ahead should give a delay of about 2 min; one 2 minutes behind
        // has passed, so the delay should be about 23 h 58 min.
        for (int minutes : new int[]{2, -2}) {
            // LocalTime.toString gives "HH:mm", or "HH:mm:ss…" when seconds or nanos are non-zero;
            // substring(0, 5) always leaves "HH:mm".
            String start = LocalTime.now().plusMinutes(minutes).toString().substring(0, 5);
            long expected = untilNext(start);
            CUEDataUpdateWorker.Companion.schedulePeriodicUpdate(AppHarness.app(), AppHarness.KEY, start);
            WorkSpec spec = pending();
            assertEquals(start, spec.input.getString("arg:start_time"));
            // expected is computed just before scheduling, so 5 s of slack is enough; the message
            // prints both values if the check fails.
            assertTrue(spec.initialDelay + " vs " + expected, Math.abs(spec.initialDelay - expected) < 5000);
        }
    }
}
