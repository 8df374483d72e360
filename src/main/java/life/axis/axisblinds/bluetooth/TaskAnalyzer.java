/*
 * Measures the elapsed time of named tasks on the elapsedRealtime clock; starting a name again
 * overwrites its start, and ending a name that was never started logs nothing.
 */
package life.axis.axisblinds.bluetooth;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Times named tasks: addTaskTimer starts the clock, endTaskTimer logs the time taken.
 */
public class TaskAnalyzer {

    private static final String tag = "TaskAnalyzer";
    private final HashMap<String, Long> taskStart = new HashMap<>();

    public TaskAnalyzer() {
    }

    public synchronized void addTaskTimer(String task) {
        taskStart.put(task, SystemClock.elapsedRealtime());
    }

    public synchronized void endTaskTimer(String task) {
        // remove makes each start count once: a second end for the same name finds null and is
        // silent.
        Long start = taskStart.remove(task);
        if (start != null)
            Log.d(tag, task + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
