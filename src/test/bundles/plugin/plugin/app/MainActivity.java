package plugin.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the plug-in's own string. */
public class MainActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.hello);
        setContentView(text);
    }
}
