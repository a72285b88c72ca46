/*
 * Runs as a shell Activity whose behaviour comes from a second Activity instance created when the
 * shell is constructed. The constructor pops a class from the shared ClassRegistry stack and
 * instantiates it as the delegate. From then on, nearly every callback and input dispatch that the
 * system makes on this object is passed straight to that delegate, and the delegate's result is
 * returned. Theme lookup and theme setting stay on this object through super. The class sits in
 * the android.app package so it can call the delegate's protected Activity methods, which Java
 * permits between classes of the same package.
 */
package android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.apkplug.app.FrameworkInstance;
import org.synebex.FrameworkInstanceWrapper;
import org.synebex.ClassRegistry;

public class myActivity extends Activity {

	private FrameworkInstance framework = null;
	/**
	 * Every forwarding method below calls this field. If instantiation in the constructor fails,
	 * it stays null and any forwarded call then throws NullPointerException.
	 */
	private Activity  delegate = null;

	public myActivity(){
		super();
		if(framework != null){
			try {
				framework = new FrameworkInstanceWrapper();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each construction consumes one registry entry, so an entry must be pushed before every
		// shell instance is created.
		try {
			// instantiate the activity class taken from the top of the registry's stack
			delegate = (Activity) ClassRegistry.getRegistry().getClassStack().pop().newInstance();
		} catch (IllegalAccessException e) {
			// Reflection failures are only printed, so construction still succeeds with delegate
			// left null. Other runtime exceptions, such as a failed cast to Activity, are not
			// caught and propagate out of the constructor.
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The system's base context is given only to the shell through super; this call does not pass
	 * it on to delegate.
	 */
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}

    /**
     * From here on, each override passes its arguments unchanged to the same method on delegate
     * and returns that result. The delegate therefore decides whether a key, touch or trackball
     * event counts as consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event){ return delegate.dispatchKeyEvent(event); }
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event){ return delegate.dispatchPopulateAccessibilityEvent(event); }
    public boolean dispatchTouchEvent(MotionEvent ev){ return delegate.dispatchTouchEvent(ev); }
    public boolean dispatchTrackballEvent(MotionEvent ev){ return delegate.dispatchTrackballEvent(ev); }
    /**
     * The class loader reported for this activity is the delegate's, not the one belonging to the
     * shell's own class.
     */
    public ClassLoader getClassLoader(){ return delegate.getClassLoader(); }
    /**
     * Theme handling is the exception to forwarding: getTheme and setTheme act on this object,
     * which holds the attached context, instead of on delegate.
     */
    public Resources.Theme getTheme(){ return super.getTheme(); }
    /**
     * Protected callbacks like this one can be invoked on another Activity instance only because
     * both classes are declared in android.app.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){ delegate.onActivityResult(requestCode, resultCode, data); }
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first){ delegate.onApplyThemeResource(theme, resid, first); }
    public void onAttachedToWindow(){ delegate.onAttachedToWindow(); }
    public void onBackPressed(){ delegate.onBackPressed(); }
    protected void onChildTitleChanged(Activity childActivity, CharSequence title){ delegate.onChildTitleChanged(childActivity, title); }
    public void onConfigurationChanged(Configuration newConfig){ delegate.onConfigurationChanged(newConfig); }
    public void onContentChanged(){ delegate.onContentChanged(); }
    public boolean onContextItemSelected(MenuItem item){ return delegate.onContextItemSelected(item); }
    public void onContextMenuClosed(Menu menu){ delegate.onContextMenuClosed(menu); }
    /**
     * Lifecycle callbacks from onCreate to onDestroy reach delegate in the order the system calls
     * them on the shell. The shell itself does not run the Activity base implementation for these
     * callbacks.
     */
    protected void onCreate(Bundle savedInstanceState){ delegate.onCreate(savedInstanceState); }
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){ delegate.onCreateContextMenu(menu, v, menuInfo); }
    public CharSequence onCreateDescription(){ return delegate.onCreateDescription(); }
    public boolean onCreateOptionsMenu(Menu menu){ return delegate.onCreateOptionsMenu(menu); }
    public boolean onCreatePanelMenu(int featureId, Menu menu){ return delegate.onCreatePanelMenu(featureId, menu); }
    protected void onDestroy(){ delegate.onDestroy(); }
    public void onDetachedFromWindow(){ delegate.onDetachedFromWindow(); }
    public boolean onKeyDown(int keyCode, KeyEvent event){ return delegate.onKeyDown(keyCode, event); }
    public boolean onKeyLongPress(int keyCode, KeyEvent event){ return delegate.onKeyLongPress(keyCode, event); }
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){ return delegate.onKeyMultiple(keyCode, repeatCount, event); }
    public boolean onKeyUp(int keyCode, KeyEvent event){ return delegate.onKeyUp(keyCode, event); }
    public void onLowMemory(){ delegate.onLowMemory(); }
    public boolean onMenuItemSelected(int featureId, MenuItem item){ return delegate.onMenuItemSelected(featureId, item); }
    public boolean onMenuOpened(int featureId, Menu menu){ return delegate.onMenuOpened(featureId, menu); }
    protected void onNewIntent(Intent intent){ delegate.onNewIntent(intent); }
    public boolean onOptionsItemSelected(MenuItem item){ return delegate.onOptionsItemSelected(item); }
    public void onOptionsMenuClosed(Menu menu){ delegate.onOptionsMenuClosed(menu); }
    public void onPanelClosed(int featureId, Menu menu){ delegate.onPanelClosed(featureId, menu); }
    protected void onPause(){ delegate.onPause(); }
    protected void onPostCreate(Bundle savedInstanceState){ delegate.onPostCreate(savedInstanceState); }
    protected void onPostResume(){ delegate.onPostResume(); }
    protected void onPrepareDialog(int id, Dialog dialog){ delegate.onPrepareDialog(id, dialog); }
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args){ delegate.onPrepareDialog(id, dialog, args); }
    public boolean onPrepareOptionsMenu(Menu menu){ return delegate.onPrepareOptionsMenu(menu); }
    public boolean onPreparePanel(int featureId, View v, Menu menu){ return delegate.onPreparePanel(featureId, v, menu); }
    protected void onRestart(){ delegate.onRestart(); }
    protected void onRestoreInstanceState(Bundle savedInstanceState){ delegate.onRestoreInstanceState(savedInstanceState); }
    protected void onResume(){ delegate.onResume(); }
    /**
     * The object kept across a configuration change is whatever delegate returns, so the delegate
     * controls what state survives.
     */
    public Object onRetainNonConfigurationInstance(){ return delegate.onRetainNonConfigurationInstance(); }
    protected void onSaveInstanceState(Bundle outState){ delegate.onSaveInstanceState(outState); }
    public boolean onSearchRequested(){ return delegate.onSearchRequested(); }
    protected void onStart(){ delegate.onStart(); }
    protected void onStop(){ delegate.onStop(); }
    protected void onTitleChanged(CharSequence title, int color){ delegate.onTitleChanged(title, color); }
    public boolean onTouchEvent(MotionEvent event){ return delegate.onTouchEvent(event); }
    public boolean onTrackballEvent(MotionEvent event){ return delegate.onTrackballEvent(event); }
    public void onUserInteraction(){ delegate.onUserInteraction(); }
    protected void onUserLeaveHint(){ delegate.onUserLeaveHint(); }
    public void onWindowAttributesChanged(WindowManager.LayoutParams params){ delegate.onWindowAttributesChanged(params); }
    public void onWindowFocusChanged(boolean hasFocus){ delegate.onWindowFocusChanged(hasFocus); }
    public void openContextMenu(View view){ delegate.openContextMenu(view); }
    public void openOptionsMenu(){ delegate.openOptionsMenu(); }
    public void setTheme(int resid){ super.setTheme(resid); }
}
