/*
 * Broadcast receiver whose onReceive does nothing with the intent it is handed.
 */
package plugin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A receiver the manifest declares. */
public class PingReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
