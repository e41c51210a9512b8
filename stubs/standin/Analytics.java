// Stand-in for the analytics service (its SDK and server are not rebuilt here): once started it
// records and logs the events it is given; before that it takes none.
package standin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private static boolean started = false;
    private static final List<String> events = new ArrayList<>();

    public static synchronized void start(Context context) {
        started = true;
        Log.d("Analytics", "started for " + context.getPackageName());
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    public static synchronized void onEvent(String event, String value) {
        if (!started) {
            return;
        }
        events.add(event + "=" + value);
        Log.d("Analytics", "event " + event + "=" + value);
    }

    public static synchronized List<String> events() {
        return new ArrayList<>(events);
    }
}
