/*
 * Tests the relay from the SDK alarm receivers into JobScheduler jobs and back out. The first test
 * feeds intents to DataTransportAlarmReceiver and MeasurementAlarmReceiver and reads the pending
 * jobs. The second runs SdkReceiverRelayJobService while the plugin cannot load, then calls the
 * plugin-side JobDelegate directly to see it rebroadcast the stored intent through
 * LocalBroadcastManager. parameters builds the JobParameters for both paths by reflection, and
 * ProcessReset clears the static bridges between tests.
 */
package com.drarobex.shadow.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.SpannableString;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarobex.shadow.api.JobBridge;
import com.drarobex.shadow.api.JobDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowJobService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginProcess.class)
public class SdkRelayTest {
    @Rule public final ProcessReset reset = new ProcessReset();

    @Test
    public void anAlarmBroadcastIsQueuedOnceAsAJobAndOneWithARefusedExtraIsNot() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Intent alarm = new Intent("alarm").putExtra("attempt", 2).putExtra("backend", "cct");

        // Two equal alarm intents still leave one pending job, so a duplicate is not queued twice.
        // The SpannableString extra makes the measurement receiver queue nothing.
        new DataTransportAlarmReceiver().onReceive(app, alarm);
        new DataTransportAlarmReceiver().onReceive(app, new Intent(alarm));
        new MeasurementAlarmReceiver().onReceive(app, new Intent("alarm").putExtra("text", new SpannableString("x")));

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The job's id and its two extras are what the relay service works from: RELAY_KIND picks
        // the delegate, and RELAY_INTENT carries the alarm as an intent: URI.
        assertEquals(0x53440000, jobs.get(0).getId());
        assertEquals(JobBridge.DATA_TRANSPORT_ALARM, jobs.get(0).getExtras().getString(JobBridge.RELAY_KIND));
        assertEquals(alarm.toUri(Intent.URI_INTENT_SCHEME), jobs.get(0).getExtras().getString(JobBridge.RELAY_INTENT));
        assertEquals(SdkReceiverRelayJobService.class.getName(), jobs.get(0).getService().getClassName());

        // The measurement receiver's valid alarm gets the next id, so each receiver has its own
        // job id; index 1 relies on the earlier job staying first in the list.
        new MeasurementAlarmReceiver().onReceive(app, alarm);
        assertEquals(0x53440001, scheduler.getAllPendingJobs().get(1).getId());
    }

    @Test
    public void aJobWhosePluginCannotLoadIsRescheduledAndThePluginDelegateDeliversTheBroadcast() throws Exception {
        // The plugin stops on a hidden string in its Application's onCreate, after it has
        // installed its job factory as it attached.
        assertTrue(run(JobBridge.DATA_TRANSPORT_ALARM).getIsRescheduleNeeded());

        // The receiver matches on the "alarm" action alone, so it counts whatever the delegate
        // sends locally under that action.
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("alarm"));
        PersistableBundle extras = new PersistableBundle();
        // The relayed intent carries attempt 3, unlike run's bare alarm, so the extra the receiver
        // sees shows that the delegate parsed RELAY_INTENT.
        extras.putString(JobBridge.RELAY_INTENT, new Intent("alarm").setClass(app, DataTransportAlarmReceiver.class)
                .putExtra("attempt", 3).toUri(Intent.URI_INTENT_SCHEME));
        JobDelegate delegate = JobBridge.create(JobBridge.DATA_TRANSPORT_ALARM);
        // The callback fails the test if the delegate ever calls it, so this delivery must not ask
        // for a reschedule.
        assertFalse(delegate.onStartJob(parameters(0x53440000, extras), reschedule -> fail()));
        assertEquals(1, received.size());
        assertEquals(3, received.get(0).getIntExtra("attempt", 0));
        try {
            // create throws IllegalArgumentException for a kind it does not know.
            JobBridge.create("other");
            fail("an unknown kind has no delegate");
        } catch (IllegalArgumentException expected) {
            // not rescheduled by the host
        }
    }

    private static ShadowJobService run(String kind) throws Exception {
        // The service is built and created but not bound, and its onStartJob must return true,
        // meaning the work goes on after the call returns.
        SdkReceiverRelayJobService service = Robolectric.buildService(SdkReceiverRelayJobService.class).create().get();
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JobBridge.RELAY_KIND, kind);
        extras.putString(JobBridge.RELAY_INTENT, new Intent("alarm").toUri(Intent.URI_INTENT_SCHEME));
        assertTrue(service.onStartJob(parameters(0x53440000, extras)));
        ShadowJobService shadow = shadowOf(service);
        // Waits until the shadow records jobFinished; the caller then reads its reschedule flag.
        Screens.await(shadow::getIsJobFinished);
        return shadow;
    }

    /** JobParameters as the system hands them to a job: its constructor is hidden. */
    static JobParameters parameters(int id, PersistableBundle extras) throws Exception {
        // The constructor with the most parameters is picked and its arguments are filled by type,
        // so the helper does not depend on one exact signature.
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        // The first int gets the id and every later int gets 0. Booleans get false, longs 0L, the
        // PersistableBundle gets extras, and any other type stays null. For example, (int,
        // PersistableBundle, int, boolean) becomes (id, extras, 0, false).
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class && !idSet) { args[i] = id; idSet = true; }
            else if (types[i] == int.class) args[i] = 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
            else if (types[i] == PersistableBundle.class) args[i] = extras;
        }
        // The constructor is not public, hence setAccessible; a primitive slot of a type not
        // handled above stays null and makes newInstance throw.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
