// Stand-in for the AWS SDK CloudWatch Logs model class of this name (aws-android-sdk-logs, not served).
package com.amazonaws.services.logs.model;

public class DescribeLogStreamsRequest {
    private String logGroupName;
    private String logStreamNamePrefix;

    public String getLogGroupName() {
        return logGroupName;
    }

    public DescribeLogStreamsRequest withLogGroupName(String logGroupName) {
        this.logGroupName = logGroupName;
        return this;
    }

    public String getLogStreamNamePrefix() {
        return logStreamNamePrefix;
    }

    public DescribeLogStreamsRequest withLogStreamNamePrefix(String logStreamNamePrefix) {
        this.logStreamNamePrefix = logStreamNamePrefix;
        return this;
    }
}
