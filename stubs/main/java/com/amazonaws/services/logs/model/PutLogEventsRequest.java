// Stand-in for the AWS SDK CloudWatch Logs model class of this name (aws-android-sdk-logs, not served).
package com.amazonaws.services.logs.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PutLogEventsRequest {
    private String logGroupName;
    private String logStreamName;
    private final List<InputLogEvent> logEvents = new ArrayList<>();
    private String sequenceToken;

    public String getLogGroupName() {
        return logGroupName;
    }

    public PutLogEventsRequest withLogGroupName(String logGroupName) {
        this.logGroupName = logGroupName;
        return this;
    }

    public String getLogStreamName() {
        return logStreamName;
    }

    public PutLogEventsRequest withLogStreamName(String logStreamName) {
        this.logStreamName = logStreamName;
        return this;
    }

    public List<InputLogEvent> getLogEvents() {
        return logEvents;
    }

    /**
     * Appends to the events already held, while the SDK's method of this name replaces the list.
     */
    public PutLogEventsRequest withLogEvents(Collection<InputLogEvent> logEvents) {
        this.logEvents.addAll(logEvents);
        return this;
    }

    public String getSequenceToken() {
        return sequenceToken;
    }

    public void setSequenceToken(String sequenceToken) {
        this.sequenceToken = sequenceToken;
    }

    public PutLogEventsRequest withSequenceToken(String sequenceToken) {
        this.sequenceToken = sequenceToken;
        return this;
    }
}
