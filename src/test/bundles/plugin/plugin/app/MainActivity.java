package plugin.app;

import android.app.Activity;
import android.os.Bundle;

/** Shows the plug-in's own layout, with its own string. */
public class MainActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R.layout.panel resolves through the plug-in's own R class.
        setContentView(R.layout.panel);
    }
}
