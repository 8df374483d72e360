// Stand-in for the AWS SDK CloudWatch Logs model class of this name (aws-android-sdk-logs, not served).
package com.amazonaws.services.logs.model;

public class InputLogEvent {
    private Long timestamp;
    private String message;

    public InputLogEvent withTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public InputLogEvent withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        return "{Timestamp: " + timestamp + ",Message: " + message + "}";
    }
}
