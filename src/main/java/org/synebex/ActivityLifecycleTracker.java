/*
 * Tracks the lifecycle of activities loaded from plugin bundles, keeps a persisted stack of
 * records for activities whose state was saved, and passes every lifecycle event to callbacks that
 * other bundles register. The constructor reads the previous run's process id and the saved
 * ActivityStack from KeyValueStore, then overwrites the stored pid with the current one. Saving
 * state pushes a record and persists the stack; resuming removes the matching record; destroying
 * marks it, and the next onActivityCreated prunes marked records. start publishes a
 * CallbackRegistrar and a BundleRemovalListener, which share callbackEntries with this class under
 * that list's lock.
 */
package org.synebex;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apkplug.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.apkplug.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class ActivityLifecycleTracker implements BundleActivityLifecycleCallbacks, BundleActivator {

	Framework oscar = null;
	private KeyValueStore prefs = null;
	private ServiceRegistration registration = null;
	private RegActivityLifecycleCallbacks callbacksRegistrar = null;
	/**
	 * Keys for the saved stack and the process id in prefs; the constructor reads both before
	 * rewriting them.
	 */
	private String stateKey = "acache_SaveInstanceState";
	private String pidKey = "acache_perpid";
	private ActivityStack savedState = null;
	/**
	 * pid is this process; savedPid is the previous run's stored id, or -1 when none was stored or
	 * it failed to parse.
	 */
	private int pid = -1;
	private int savedPid = -1;

	/**
	 * CallbackRegistrar and BundleRemovalListener lock this list directly, so every read and
	 * structural change here also runs inside synchronized(callbackEntries).
	 */
	ArrayList<CallbackEntry> callbackEntries = new ArrayList<CallbackEntry>();

	public ActivityLifecycleTracker(Framework oscar) {
		this.oscar = oscar;
		prefs = KeyValueStore.get(oscar.getContext());
		pid = android.os.Process.myPid();
		try {
			String savedpid = prefs.getAsString(pidKey);
			if(savedpid != null && savedpid != "")
			{
				savedPid = Integer.parseInt(savedpid);
			}
		} catch (Exception e) {
			new ExceptionReporter(e);
			prefs.put(pidKey, "-1"); 
		}
		prefs.put(pidKey, pid+""); 
		// A stored value that isn't an ActivityStack fails the cast; the key is then cleared and
		// the fallback below starts an empty stack.
		try {
			Object s = prefs.getAsObject(stateKey);
			if (s != null) {
				savedState = (ActivityStack) s;
			}
		} catch (Exception e) {
			new ExceptionReporter(e);
			prefs.put(stateKey, "");
		}
		if (savedState == null) {
			savedState = new ActivityStack();
		}

	}

	/**
	 * Returns a new list, so a caller can remove the matches from callbackEntries without
	 * disturbing this loop. Entries whose bundle was never found keep bundleId 0 and match id 0.
	 */
	List<CallbackEntry> getEntriesByBundleId(long id) {
		List<CallbackEntry> result = new ArrayList<CallbackEntry>();

		synchronized (callbackEntries) {
			for (int i = 0; i < callbackEntries.size(); i++) {
				CallbackEntry l = callbackEntries.get(i);
				if (l.bundleId == id) {
					result.add(l);
				}
			}
		}

		return result;
	}

	/**
	 * Matches callbacks with equals and returns the first hit, or null. CallbackRegistrar calls
	 * this while already holding the lock; Java monitors are reentrant, so the nested synchronized
	 * does not block.
	 */
	CallbackEntry findEntry(BundleActivityLifecycleCallbacks callbacks) {
		CallbackEntry result = null;

		synchronized (callbackEntries) {
			for (int i = 0; i < callbackEntries.size(); i++) {
				CallbackEntry l = callbackEntries.get(i);
				if (l.callbacks.equals(callbacks)) {
					result = l;
					break;
				}
			}
		}

		return result;
	}
	/**
	 * Scans from the newest record backwards and returns the most recent one whose toString equals
	 * the probe's, so a match means whatever ActivityRecord.toString encodes. Returns null when
	 * nothing matches.
	 */
	private ActivityRecord findRecord(ActivityRecord record) {
		ActivityRecord result = null;

			for (int i = 0; i < savedState.getRecords().size(); i++) {
				ActivityRecord l = savedState.getRecords().get(savedState.getRecords().size()-1-i);
				if (l.toString().equals(record.toString())) {
					result = l;
					break;
				}
			}

		return result;
	}
	
	private void pruneDestroyedRecords()
	{
		// Counts down from the newest record, so removing one doesn't shift those still to check.
		for (int i = savedState.getRecords().size() - 1; i >= 0; i--) 
		{
			ActivityRecord l = savedState.getRecords().get(i);
			if(l.isDestroyed())
			{
				savedState.getRecords().remove(l);
			}
		}
	}
	/**
	 * Writes the whole stack; callers run it after each change so the stored copy matches memory.
	 */
	private void saveState()
	{
		prefs.putObject(stateKey, savedState);
	}
	/**
	 * Copies the entries under the lock and returns null when the list is empty, so dispatch loops
	 * run over the copy without the lock and a callback may register or unregister during
	 * dispatch.
	 */
	private Object[] snapshotCallbacks() {
		synchronized (callbackEntries) {
			Object[] objects = null;
			if (callbackEntries.size() > 0) {
				objects = callbackEntries.toArray();
			}
			return objects;
		}
	}

	/**
	 * Removes only the newest matching record, then saves; when nothing matches, nothing is
	 * written.
	 */
	private void removeRecord(ActivityRecord record) {
		for (int i = 0; i < savedState.getRecords().size(); i++) {
			ActivityRecord l = savedState.getRecords().get(savedState.getRecords().size()-1-i);
			if (l.toString().equals(record.toString())) {
				savedState.getRecords().remove(l);
				saveState();
				break;
			}
		}
	}

	private void addRecord(ActivityRecord record) {
		savedState.getRecords().add(record);
		saveState();
	}

	/**
	 * Takes the top record off the stack and loads its class; the removal isn't persisted here.
	 * Returns null on an empty stack or when the class can't be loaded, and the record is gone in
	 * both cases.
	 */
	public Class popLastActivityClass() {
		Class result = null;
		if (savedState.getRecords().size() > 0) {
			ActivityRecord record = savedState.getRecords().get(savedState.getRecords().size()-1);
			savedState.getRecords().remove(record); 
			result = this.loadActivityClass(record);
		}
		return result;
	}

	/**
	 * Keeps records from this process or the previous one and drops the rest, then persists. With
	 * pid 300 and savedPid 200, records from 200 and 300 stay and one from 100 is removed.
	 */
	public void pruneStaleRecords() {
			for (int i = savedState.getRecords().size() - 1; i >= 0; i--) {
				ActivityRecord l = savedState.getRecords().get(i);
				if((l.getPid()!=pid)&&(l.getPid()!=savedPid))
				{
					savedState.getRecords().remove(l);
				}
			}
		
		prefs.putObject(stateKey, savedState);
	}

	public void onLifecycleIdle() {
	}

	/**
	 * Looks the bundle up by symbolic name and starts it if it isn't ACTIVE; a failed start is
	 * only printed and loading still goes ahead through the current revision's class loader.
	 * Returns null when the bundle is unknown or the class is not found.
	 */
	public Class loadActivityClass(ActivityRecord record) {
		Class result = null;
		BundleImpl bundle = oscar.findBundle(record.getSymbolicName());
		if (bundle != null) {
			if (bundle.getState() != org.osgi.framework.Bundle.ACTIVE) {
				try {
					bundle.start();
				} catch (BundleException e) {
					e.printStackTrace();
				}
			}
			try {
				result = bundle.getRecord().getCurrentRevision()
						.getClassLoader().loadClass(record.getClassName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Destroyed records stay in the stack until the next activity is created, because they are
		// removed here rather than at destroy time.
		this.pruneDestroyedRecords();
		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivityCreated(activity, savedInstanceState);
			}
		}
	}

	public void onActivityDestroyed(Activity activity) {
		// Only activities whose class came from a BundleClassLoader are tracked; the loader's
		// module id is parsed to a bundle id, whose symbolic name goes into the record.
		ClassLoader loader = activity.getClass().getClassLoader();
		if (loader instanceof BundleClassLoader) {
			BundleClassLoader bcl = (BundleClassLoader) loader;
			BundleInfo info = bcl.getBundleInfo();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(
					BundleRecord.parseBundleId(info.getModule().getId()));
			if (bundle != null) {
				ActivityRecord aRecord = findRecord(new ActivityRecord(pid, bundle
						.getSymbolicName(), activity));
				if (aRecord != null)
				{
					// The record is only flagged here; the flag isn't persisted, and
					// pruneDestroyedRecords removes the record on the next create.
					aRecord.setDestroyed(true);
				}
			}
		}
		
		onLifecycleIdle();

		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivityDestroyed(activity);
			}

		}
	}

	public void onActivityPaused(Activity activity) {
		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivityPaused(activity);
			}
		}
	}

	public void onActivityResumed(Activity activity) {
		// 后台切前台时会走到这里
		ClassLoader loader = activity.getClass().getClassLoader();
		if (loader instanceof BundleClassLoader) {
			BundleClassLoader bcl = (BundleClassLoader) loader;
			BundleInfo info = bcl.getBundleInfo();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(
					BundleRecord.parseBundleId(info.getModule().getId()));
			if (bundle != null) {
				ActivityRecord aRecord = new ActivityRecord(pid,bundle
						.getSymbolicName(),activity);
				// Once the activity is back, its saved-state record is removed and the stack
				// persisted.
				removeRecord(aRecord);
			}
		}

		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivityResumed(activity);
			}
		}
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		// 从这里获得activity是横屏还是竖屏的
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		try {
			orientation = activity.getResources().getConfiguration().orientation;
			if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
				orientation = activity.getResources().getConfiguration().orientation;
			}
		} catch (Exception e) {

		}
		// Every save pushes a new record, even if one for the same activity is already present;
		// findRecord and removeRecord work from the newest end.
		ClassLoader loader = activity.getClass().getClassLoader();
		if (loader instanceof BundleClassLoader) {
			BundleClassLoader bcl = (BundleClassLoader) loader;
			BundleInfo info = bcl.getBundleInfo();
			BundleImpl bundle = (BundleImpl) oscar.getBundle(
					BundleRecord.parseBundleId(info.getModule().getId()));
			if (bundle != null) {
				ActivityRecord aRecord = new ActivityRecord(pid,bundle
						.getSymbolicName(), activity);
				// 将缓存中，对应的记录，页面状态设置成后台
				addRecord(aRecord);
			}
		}

		onLifecycleIdle();

		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivitySaveInstanceState(activity,
						outState);
			}
		}
	}

	public void onActivityStarted(Activity activity) {
		// 启动后才开始执行这里
		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivityStarted(activity);
			}
		}
	}

	public void onActivityStopped(Activity activity) {
		Object[] entries = snapshotCallbacks();
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				CallbackEntry entry = (CallbackEntry) entries[i];
				entry.callbacks.onActivityStopped(activity);
			}
		}
	}

	@Override
	public void start(BundleContext context) {
		// Published under the RegActivityLifecycleCallbacks interface name so other bundles can
		// add callbacks; the listener drops a bundle's entries when it stops, updates or is
		// uninstalled.
		callbacksRegistrar = new CallbackRegistrar(this);
		registration = context.registerService(
				RegActivityLifecycleCallbacks.class.getName(),
				callbacksRegistrar, null);
		context.addBundleListener(new BundleRemovalListener(this));
	}

	@Override
	public void stop(BundleContext context) {
		// registration is set only in start, so start must have run before stop.
		registration.unregister();
	}
}
