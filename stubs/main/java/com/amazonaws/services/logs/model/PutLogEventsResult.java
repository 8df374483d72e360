// Stand-in for the AWS SDK CloudWatch Logs model class of this name (aws-android-sdk-logs, not served).
package com.amazonaws.services.logs.model;

public class PutLogEventsResult {
    private String nextSequenceToken;

    public String getNextSequenceToken() {
        return nextSequenceToken;
    }

    public PutLogEventsResult withNextSequenceToken(String nextSequenceToken) {
        this.nextSequenceToken = nextSequenceToken;
        return this;
    }

    @Override
    public String toString() {
        return "{NextSequenceToken: " + nextSequenceToken + "}";
    }
}
