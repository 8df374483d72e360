// Stand-in for com.amazonaws.services.logs.AmazonCloudWatchLogsClient (aws-android-sdk-logs, not served):
// log groups, streams and events are kept in memory in this process, with CloudWatch's sequence tokens;
// the app's group and stream are there from the start, as the cloud's setup would make them.
package com.amazonaws.services.logs;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.logs.model.DescribeLogStreamsRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsResult;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.LogStream;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AmazonCloudWatchLogsClient {
    /** group name -> stream name -> stream; a stream's events are kept in {@link #EVENTS}. */
    private static final Map<String, Map<String, LogStream>> GROUPS = new TreeMap<>();
    private static final Map<LogStream, List<InputLogEvent>> EVENTS = new HashMap<>();
    private static long lastToken = 49590000000000000L;

    static {
        // The app's log group and its stream, as the cloud's own setup makes them before the app writes.
        GROUPS.put("AxisMobileApp", new TreeMap<>());
        GROUPS.get("AxisMobileApp").put("ConnectionTrack", new LogStream("ConnectionTrack", null));
    }

    /** The store is in memory, so the credentials are not used. */
    public AmazonCloudWatchLogsClient(AWSCredentialsProvider credentialsProvider) {
    }

    /** Streams of the group whose names start with the prefix, in name order, all on one page. */
    public DescribeLogStreamsResult describeLogStreams(DescribeLogStreamsRequest request) {
        synchronized (GROUPS) {
            Map<String, LogStream> streams = GROUPS.get(request.getLogGroupName());
            if (streams == null) {
                throw error("ResourceNotFoundException", "The specified log group does not exist.");
            }
            List<LogStream> found = new ArrayList<>();
            for (LogStream s : streams.values()) {
                if (request.getLogStreamNamePrefix() == null || s.getLogStreamName().startsWith(request.getLogStreamNamePrefix())) {
                    found.add(new LogStream(s.getLogStreamName(), s.getUploadSequenceToken()));
                }
            }
            return new DescribeLogStreamsResult().withLogStreams(found.toArray(new LogStream[0]));
        }
    }

    /**
     * Appends the events to the stream (a first put makes the group and stream). As CloudWatch does, a
     * stream that has events takes only its current upload sequence token, and each put hands out the next.
     */
    public PutLogEventsResult putLogEvents(PutLogEventsRequest request) {
        synchronized (GROUPS) {
            Map<String, LogStream> streams = GROUPS.computeIfAbsent(request.getLogGroupName(), g -> new TreeMap<>());
            LogStream stream = streams.computeIfAbsent(request.getLogStreamName(), n -> new LogStream(n, null));
            String expected = stream.getUploadSequenceToken();
            if (expected != null && !expected.equals(request.getSequenceToken())) {
                throw error("InvalidSequenceTokenException",
                        "The given sequenceToken is invalid. The next expected sequenceToken is: " + expected);
            }
            EVENTS.computeIfAbsent(stream, s -> new ArrayList<>()).addAll(request.getLogEvents());
            String next = String.valueOf(++lastToken);
            stream.setUploadSequenceToken(next);
            return new PutLogEventsResult().withNextSequenceToken(next);
        }
    }

    private static AmazonServiceException error(String code, String message) {
        AmazonServiceException e = new AmazonServiceException(message);
        e.setErrorCode(code);
        e.setStatusCode(400);
        e.setServiceName("AWSLogs");
        return e;
    }
}
