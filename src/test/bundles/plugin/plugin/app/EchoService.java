/*
 * Android service that appends the name of each lifecycle callback it receives to a static list,
 * in call order, so a test can read them without holding the instance; onCreate also records the
 * package name.
 */
package plugin.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/** Records its callbacks. */
public class EchoService extends Service {
    public static final List<String> calls = new ArrayList<String>();

    public void onCreate() {
        calls.add("onCreate " + getPackageName());
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        calls.add("onStartCommand");
        // Not sticky, so Android does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        calls.add("onBind");
        return new Binder();
    }

    public boolean onUnbind(Intent intent) {
        calls.add("onUnbind");
        // Returning true asks Android to call onRebind on later binds.
        return true;
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }
}
