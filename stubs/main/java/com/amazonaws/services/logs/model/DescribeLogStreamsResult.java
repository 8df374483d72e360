// Stand-in for the AWS SDK CloudWatch Logs model class of this name (aws-android-sdk-logs, not served).
package com.amazonaws.services.logs.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DescribeLogStreamsResult {
    private final List<LogStream> logStreams = new ArrayList<>();
    private String nextToken;

    public List<LogStream> getLogStreams() {
        return logStreams;
    }

    /** Adds the streams to the list (none: returns this result unchanged). */
    public DescribeLogStreamsResult withLogStreams(LogStream... logStreams) {
        this.logStreams.addAll(Arrays.asList(logStreams));
        return this;
    }

    /** The token of the next page; null, as every stream is on one page. */
    public String getNextToken() {
        return nextToken;
    }

    @Override
    public String toString() {
        return "{LogStreams: " + logStreams + ",NextToken: " + nextToken + "}";
    }
}
