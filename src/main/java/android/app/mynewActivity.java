/*
 * Declares a second shell Activity with the same forwarding surface as the other shell in this
 * package, and with only the default constructor. Every input, menu, window and lifecycle method
 * passes its arguments to the private delegate field and returns its result. attachBaseContext,
 * getTheme and setTheme act on this object through super instead. Because the class lives in
 * android.app, it can call the delegate's protected Activity methods, as Java allows within one
 * package.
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

public class mynewActivity extends Activity {
	/**
	 * Every forwarding method reads this field. It starts null, and any forwarded call made while
	 * it is null throws NullPointerException.
	 */
	private Activity  delegate = null;
	/**
	 * The base context supplied by the system is attached only to this shell through super and is
	 * not handed to delegate.
	 */
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}

    /**
     * Each method from here forwards unchanged. Return values, such as whether a key event was
     * consumed, come from delegate rather than from Activity's own handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event){ return delegate.dispatchKeyEvent(event); }
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event){ return delegate.dispatchPopulateAccessibilityEvent(event); }
    public boolean dispatchTouchEvent(MotionEvent ev){ return delegate.dispatchTouchEvent(ev); }
    public boolean dispatchTrackballEvent(MotionEvent ev){ return delegate.dispatchTrackballEvent(ev); }
    /**
     * Class resolution through this activity uses the loader that delegate reports, not the
     * shell's own.
     */
    public ClassLoader getClassLoader(){ return delegate.getClassLoader(); }
    /**
     * Theme lookup stays on this object via super, so it reflects the theme set through setTheme
     * at the end of the class.
     */
    public Resources.Theme getTheme(){ return super.getTheme(); }
    protected void onActivityResult(int requestCode, int resultCode, Intent data){ delegate.onActivityResult(requestCode, resultCode, data); }
    /**
     * Theme application is forwarded even though theme lookup and setting are not, so the delegate
     * sees each applied resource id.
     */
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first){ delegate.onApplyThemeResource(theme, resid, first); }
    public void onAttachedToWindow(){ delegate.onAttachedToWindow(); }
    public void onBackPressed(){ delegate.onBackPressed(); }
    protected void onChildTitleChanged(Activity childActivity, CharSequence title){ delegate.onChildTitleChanged(childActivity, title); }
    public void onConfigurationChanged(Configuration newConfig){ delegate.onConfigurationChanged(newConfig); }
    public void onContentChanged(){ delegate.onContentChanged(); }
    public boolean onContextItemSelected(MenuItem item){ return delegate.onContextItemSelected(item); }
    public void onContextMenuClosed(Menu menu){ delegate.onContextMenuClosed(menu); }
    /**
     * The system's lifecycle calls, onCreate through onDestroy, are handed to delegate in the
     * order they arrive. The shell does not run the Activity base code for them.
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
    /**
     * Both onPrepareDialog overloads are forwarded separately, so the delegate receives whichever
     * form the system calls, with or without the args Bundle.
     */
    protected void onPrepareDialog(int id, Dialog dialog){ delegate.onPrepareDialog(id, dialog); }
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args){ delegate.onPrepareDialog(id, dialog, args); }
    public boolean onPrepareOptionsMenu(Menu menu){ return delegate.onPrepareOptionsMenu(menu); }
    public boolean onPreparePanel(int featureId, View v, Menu menu){ return delegate.onPreparePanel(featureId, v, menu); }
    protected void onRestart(){ delegate.onRestart(); }
    protected void onRestoreInstanceState(Bundle savedInstanceState){ delegate.onRestoreInstanceState(savedInstanceState); }
    protected void onResume(){ delegate.onResume(); }
    /**
     * The object retained across a configuration change comes from delegate.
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
    /**
     * Like getTheme, setTheme goes to super, so the theme resource id is applied to this shell
     * rather than to delegate.
     */
    public void setTheme(int resid){ super.setTheme(resid); }

}
