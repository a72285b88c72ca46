package org.apkplug.app;

import android.app.myActivity;

/**
 * The proxy activity a host declares in its manifest. Each instance runs the plug-in activity that
 * the StartActivity service queued as its delegate.
 */
public class apkplugActivity extends myActivity {
}
