/*
 * Volley retry policy that gives each request exactly one attempt. The timeout is fixed at
 * construction, 10000 ms by default, and retry rethrows the error at once, so no second try is
 * made.
 */
package de.briredex.ife.bc.network.additional;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class NoRetryPolicy implements RetryPolicy {

    private static final int DEFAULT_TIMEOUT = 10000;

    private int mCurrentTimeoutMs;

    public NoRetryPolicy() {
        this(DEFAULT_TIMEOUT);
    }

    public NoRetryPolicy(int mCurrentTimeoutMs) {
        this.mCurrentTimeoutMs = mCurrentTimeoutMs;
    }

    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        throw error;
    }

}
