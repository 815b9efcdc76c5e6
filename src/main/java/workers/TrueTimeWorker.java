/*
 * Initializes the TrueTime library once on a background thread against a fixed NTP host. Failures
 * are only logged and nothing is reported to the caller.
 */
package workers;

import com.instacart.library.truetime.TrueTime;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrueTimeWorker {
    private static final String TAG = "TrueTimeWorker";
    private static final String NTP_POOL_ADDRESS = "time.google.com";

    public static void startWorker() {
        ExecutorService service = Executors.newSingleThreadExecutor();

        service.execute(() -> {
            TrueTime myTimeInstance = TrueTime.build();
            try {
                // The timeout is 60 * 1000 ms, which is 60 seconds.
                myTimeInstance.withConnectionTimeout(60 * 1000).withNtpHost(NTP_POOL_ADDRESS).initialize();
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Error getting time " + e.getMessage());
            }
        });
        // Lets the submitted task run to completion, then releases the thread.
        service.shutdown();
    }
}
