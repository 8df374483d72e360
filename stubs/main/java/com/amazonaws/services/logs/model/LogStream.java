// Stand-in for the AWS SDK CloudWatch Logs model class of this name (aws-android-sdk-logs, not served).
package com.amazonaws.services.logs.model;

/**
 * Keeps only a name and an upload sequence token, while the SDK's LogStream has more fields.
 */
public class LogStream {
    private final String logStreamName;
    private String uploadSequenceToken;

    public LogStream(String logStreamName, String uploadSequenceToken) {
        this.logStreamName = logStreamName;
        this.uploadSequenceToken = uploadSequenceToken;
    }

    public String getLogStreamName() {
        return logStreamName;
    }

    public String getUploadSequenceToken() {
        return uploadSequenceToken;
    }

    public void setUploadSequenceToken(String uploadSequenceToken) {
        this.uploadSequenceToken = uploadSequenceToken;
    }

    @Override
    public String toString() {
        return "{LogStreamName: " + logStreamName + ",UploadSequenceToken: " + uploadSequenceToken + "}";
    }
}
