/*
 * Tests how plug-in activities are tracked. startMain asks the StartActivity service to open the
 * plug-in's MainActivity, takes the intent the host really started, and builds that activity
 * through the host's class loader. The tracker behind the registrar keeps bundle callback entries
 * and a stack of saved-state records. That stack is stored in a KeyValueStore next to the last
 * process id, so a new process can bring back the last saved activity.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.apkplug.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.apkplug.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.apkplug.Bundle.StartActivity;
import org.apkplug.app.apkplugActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class LifecycleTest extends HostTestCase {

    /**
     * The intent is sent with the plug-in's own bundle context; the controller wraps whatever
     * class the host actually started.
     */
    private ActivityController<Activity> startMain(BundleImpl apk) throws Exception {
        service(StartActivity.class).StartActivity(apk.getRecord().getBundleContext(),
                new Intent().setClassName("plugin.app", "plugin.app.MainActivity"));
        return launch(org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());
    }

    private ActivityLifecycleTracker tracker() {
        // The registrar service is a CallbackRegistrar, and its owner field holds the tracker.
        return ((CallbackRegistrar) service(RegActivityLifecycleCallbacks.class)).owner;
    }

    private int records() {
        // Reads the tracker's private savedState stack by reflection; its size is the number of
        // saved activity records.
        return ((ActivityStack) ReflectUtil.getFieldValue(ActivityLifecycleTracker.class.getName(), tracker(), "savedState"))
                .getRecords().size();
    }

    @Test
    public void bundleCallbacksHearEachActivityStepUntilUnregisteredStoppedOrUninstalled() throws Exception {
        start();
        BundleImpl apk = installApk();
        apk.start();
        List<?> events = (List<?>) system.getService(system.getServiceReference(List.class.getName()));
        BundleActivityLifecycleCallbacks callbacks = (BundleActivityLifecycleCallbacks) apk.getRecord().getActivator();
        // One full pass through create, start, resume, pause, save, stop and destroy, each adding
        // one line to the activator's list.
        ActivityController<Activity> proxy = startMain(apk).setup().pause().saveInstanceState(new Bundle()).stop();
        proxy.destroy();
        assertEquals(Arrays.asList("created MainActivity", "started MainActivity", "resumed MainActivity",
                "paused MainActivity", "saved MainActivity", "stopped MainActivity", "destroyed MainActivity"), events);

        RegActivityLifecycleCallbacks registrar = service(RegActivityLifecycleCallbacks.class);
        // After unregistering, a second launch must add nothing, and stopping the bundle adds
        // nothing either, so the list stays at 7 lines.
        registrar.unregisterActivityLifecycleCallbacks(callbacks);
        startMain(apk).setup();
        apk.stop();
        assertEquals(7, events.size());
        registrar.registerActivityLifecycleCallbacks(callbacks);
        // Re-registration is recorded under the APK's bundle id.
        assertEquals(apk.getBundleId(), tracker().findEntry(callbacks).bundleId);
        apk.uninstall();
        // Uninstalling removes every callback entry the bundle left behind.
        assertTrue(tracker().callbackEntries.isEmpty());
    }

    @Test
    public void theLastSavedActivityComesBackInANewProcess() throws Exception {
        // The first process runs as pid 100.
        ShadowProcess.setPid(100);
        start();
        BundleImpl apk = installApk();
        apk.start();
        ActivityController<Activity> main = startMain(apk).setup().pause().saveInstanceState(new Bundle()).stop();
        // Saving state and stopping leaves one record.
        assertEquals(1, records());
        main.restart().resume();
        // Resuming takes the record off again.
        assertEquals("a resumed activity's record is dropped", 0, records());
        // Saving again leaves a record for the restart in a new process.
        main.pause().saveInstanceState(new Bundle()).stop();
        framework.shutdown();

        // Pid 200 makes the next start a new process.
        ShadowProcess.setPid(200);
        start();
        // Launching the host's apkplugActivity brings the last saved plug-in activity back as its
        // delegate.
        ActivityController<Activity> back = launch(new Intent().setClassName(host, apkplugActivity.class.getName())).create();
        Activity delegate = (Activity) ReflectUtil.getFieldValue("android.app.myActivity", back.get(), "delegate");
        assertEquals("plugin.app.MainActivity", delegate.getClass().getName());
        // The delegate's class must come from the loader of the plug-in's current revision.
        assertSame(oscar().findBundle("plugin.app").getRecord().getCurrentRevision().getContentLoader(),
                delegate.getClass().getClassLoader());
    }

    @Test
    public void recordsOfOlderProcessesAndUnreadableStoresAreDropped() throws Exception {
        KeyValueStore store = KeyValueStore.get(host);
        ActivityStack stack = new ActivityStack();
        // Two records for pid 100 and one for pid 200, with 200 stored as the last pid.
        stack.getRecords().add(new ActivityRecord(100, "plugin.app", host));
        stack.getRecords().add(new ActivityRecord(100, "plugin.app", host));
        stack.getRecords().add(new ActivityRecord(200, "plugin.app", host));
        store.putObject("acache_SaveInstanceState", stack);
        store.put("acache_perpid", "200");
        // Starting as pid 300 keeps only the record whose pid equals the stored last pid, 200, so
        // one record remains.
        ShadowProcess.setPid(300);
        start();
        assertEquals(1, records());
        framework.shutdown();

        // Unreadable pid and stack values are dropped, and start still succeeds.
        store.put("acache_perpid", "not a pid");
        store.put("acache_SaveInstanceState", "not a stack");
        start();
        assertEquals(0, records());
        // The current pid is written back as the new last pid.
        assertEquals("300", store.getAsString("acache_perpid"));
        // With no records, there is no activity class to bring back.
        assertNull(tracker().popLastActivityClass());
    }
}
