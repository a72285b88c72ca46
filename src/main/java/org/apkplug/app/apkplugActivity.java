package org.apkplug.app;

import android.app.Activity;
import android.app.myActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.synebex.BundleClassLoader;
import org.synebex.BundleRecord;
import org.synebex.Framework;
import org.synebex.InstalledBundle;
import org.synebex.ReflectUtil;
import org.synebex.StringResolver;

/**
 * The proxy activity a host declares in its manifest. Each instance runs the plug-in activity that
 * the StartActivity service queued as its delegate: before the delegate's onCreate it takes this
 * activity's window (which then inflates the delegate's layouts), application and state, with its
 * bundle's Context as its base, and after each lifecycle call this activity reports what the
 * delegate reported of its super call.
 */
public class apkplugActivity extends myActivity {
	private static final String ACTIVITY = Activity.class.getName();

	private Activity delegate() {
		// Read through reflection on every call: the delegate lives in myActivity's field
		// "delegate".
		return (Activity) ReflectUtil.getFieldValue(myActivity.class.getName(), this, "delegate");
	}

	private void called() {
		// Copies the delegate's mCalled onto this activity. Android's check that super was called
		// then sees what the delegate reported.
		ReflectUtil.setFieldValue(ACTIVITY, "mCalled", this, ReflectUtil.getFieldValue(ACTIVITY, delegate(), "mCalled"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Activity delegate = delegate();
		// Copies every instance field declared from Activity up to Context onto the delegate, so
		// it shares this activity's window, application and state. Static fields are shared
		// anyway; synthetic ones are skipped.
		try {
			for (Class<?> cls = Activity.class; cls != Context.class; cls = cls.getSuperclass()) {
				for (Field field : cls.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
						field.setAccessible(true);
						field.set(delegate, field.get(this));
					}
				}
			}
		} catch (IllegalAccessException e) {
			// onCreate can't throw a checked exception, so the error is wrapped.
			throw new IllegalStateException(e);
		}
		// Only a class that a bundle loaded gets its bundle's Context; any other keeps this
		// activity's base.
		if (delegate.getClass().getClassLoader() instanceof BundleClassLoader) {
			String id = ((BundleClassLoader) delegate.getClass().getClassLoader()).getBundleInfo().getModule().getId();
			InstalledBundle bundle = (InstalledBundle) Framework.getInstance().getSystemBundleContext()
					.getBundle(BundleRecord.parseBundleId(id));
			// Sets the delegate's ContextWrapper field that StringResolver names to the bundle's
			// plug-in Context.
			ReflectUtil.setFieldValue(ContextWrapper.class.getName(), StringResolver.getInstance(null).getString(2), delegate, bundle.getPluginEnvironment());
		}
		// Clears the resources, theme and inflater copied from this activity, so the delegate
		// builds them again from its new base.
		for (String field : new String[]{"mResources", "mTheme", "mInflater"}) {
			ReflectUtil.setFieldValue(ContextThemeWrapper.class.getName(), field, delegate, null);
		}
		// The window inflates the delegate's layouts from the delegate's resources.
		ReflectUtil.setFieldValue("com.android.internal.policy.PhoneWindow", "mLayoutInflater", getWindow(),
				LayoutInflater.from(delegate));
		// All of the above must happen first: this call runs the delegate's onCreate.
		super.onCreate(savedInstanceState);
		called();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Every lifecycle call follows the same pattern: super first, then report the delegate's
		// mCalled.
		super.onPostCreate(savedInstanceState);
		called();
	}

	@Override
	protected void onStart() {
		super.onStart();
		called();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		called();
	}

	@Override
	protected void onResume() {
		super.onResume();
		called();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		called();
	}

	@Override
	protected void onPause() {
		super.onPause();
		called();
	}

	@Override
	protected void onStop() {
		super.onStop();
		called();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		called();
	}
}
