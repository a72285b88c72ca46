/*
 * Thread group that, for any uncaught exception in its threads, prints the thread name, shows the
 * message in a toast through a CrashGroupToastThread using mContext, and prints the stack trace.
 */
package org.synebex;

import android.content.Context;

public class CrashThreadGroup extends ThreadGroup
{
	Context mContext;
	public CrashThreadGroup(String name,Context context) {
		super(name);
		mContext = context;
	}
	
	private boolean handleCrash(Throwable ex)
	{
		if(ex != null)
		{
			 String errname = ex.getLocalizedMessage();
			 new CrashGroupToastThread(this,errname).start();
		}
		return true;
	}
	
	
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		System.out.println("MyThreadGroup Thread name:"+t.getName());
		// handleCrash returns true for every input, so this always prints the stack trace instead
		// of calling ThreadGroup's handling.
		if (!handleCrash(e))
		{    
			super.uncaughtException(t, e);
		}
		else 
		{
			e.printStackTrace();
		}
	}
}
