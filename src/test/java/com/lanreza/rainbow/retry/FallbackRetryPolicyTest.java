/*
 * Checks the fallback retry policy. While the checker reports offline, it refuses without spending
 * a retry; online, each named step gets its own count of three. The test zeroes the retry delay
 * and installs a checker it controls, restoring both in finally.
 */
package com.lanreza.rainbow.retry;

import static org.junit.Assert.assertEquals;

import com.lanreza.rainbow.UploadConfig;
import com.lanreza.rainbow.service.ConnectChangedReceiver;
import com.lanreza.rainbow.upload.UploadException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FallbackRetryPolicyTest {

    /** Each step gets three retries of its own; offline nothing is retried and no retry is used up. */
    @Test
    public void countsRetriesPerStepAndRefusesOffline() {
        long delay = FallbackRetryPolicy.delayMs;
        UploadConfig.Checker checker = UploadConfig.getInstance().getChecker();
        // No wait between retries, so the calls below return at once.
        FallbackRetryPolicy.delayMs = 0;
        final boolean[] online = {false};
        UploadConfig.getInstance().setChecker(new UploadConfig.Checker() {
            public boolean check() { return online[0]; }
        });
        try {
            FallbackRetryPolicy policy = new FallbackRetryPolicy();
            // The same error is used for every call, so only the step name and the network state
            // vary.
            UploadException error = UploadException.withCodes(421, 0);
            List<Boolean> answers = new ArrayList<>();
            // an offline answer marks the network receiver offline: give its state back
            int network = ConnectChangedReceiver.lastNetworkType;
            answers.add(policy.shouldRetry("key_upload_file_chunk", error));
            ConnectChangedReceiver.lastNetworkType = network;
            online[0] = true;
            // Four calls on one step: three retries are allowed and the fourth is refused.
            for (int i = 0; i < 4; i++) {
                answers.add(policy.shouldRetry("key_upload_file_chunk", error));
            }
            // A different step name starts its own count, so it is retried even though the first
            // step has run out.
            answers.add(policy.shouldRetry("save_file", error));
            assertEquals("[false, true, true, true, false, true]", answers.toString());
        } finally {
            // later tests' uploads wait and check the network as the app does
            FallbackRetryPolicy.delayMs = delay;
            UploadConfig.getInstance().setChecker(checker);
        }
    }
}
