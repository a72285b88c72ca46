/*
 * Runs a verification task each time a message reaches this Handler on its looper, before normal
 * message handling.
 */
package org.synebex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.osgi.framework.BundleException;

class EventHandler extends Handler 
{
	final Framework framework;
	private final AuthChecker task;

	EventHandler(Framework framework,Looper loop,AuthChecker task)
	{
		super(loop);
		this.framework = framework;
		this.task = task;
	}

    /**
     * Runs the check for each incoming message.
     *
     * @param msg - the message
     */

    @Override
    public void handleMessage(Message msg)
    {
        // Any exception from verify is printed and swallowed, so the looper thread keeps running
        // and the message still reaches super.handleMessage.
        try
        {
        	this.task.verify();
        }
        catch(BundleException ex)
        {
        	ex.printStackTrace();
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        super.handleMessage(msg);
    }
}
