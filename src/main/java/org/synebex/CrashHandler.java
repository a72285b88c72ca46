/*
 * Uncaught-exception handler that prints the thread name, starts a CrashToastThread to show the
 * exception's message as a toast, and prints the stack trace. Because handleCrash returns true for
 * every input, uncaughtException always takes the branch that prints the stack trace.
 */
package org.synebex;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

	Context mContext;
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private boolean handleCrash(Throwable ex)
	{
		if(ex != null)
		{
			 String errname = ex.getLocalizedMessage();
			 new CrashToastThread(this,errname).start();
		}
		return true;
	}	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		System.out.println("MyCrashHandler Thread name:"+thread.getName());
		if (!handleCrash(ex) && defaultHandler != null)
		{
			defaultHandler.uncaughtException(thread, ex);
		}
		else 
		{
			ex.printStackTrace();
		}
	}
}
