/*
 * Holds the timeout that the stub reads, in seconds, on each runJob call.
 */
package org.talend;

public class TalendJobHTTPClientConfiguration {

    // call timeout in seconds
    private int timeout = 20;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
