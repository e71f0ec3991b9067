/*
 * An immutable record of one metric occurrence, made up of a name, timestamp, count and
 * CloudDriveException. All four are fixed in the constructor with no checks and read back through
 * getters. MetricListener.onMetricEvent receives these events.
 */
package com.amazon.clouddrive.metrics;

import com.amazon.clouddrive.exceptions.CloudDriveException;

/**
 * Represents an event corresponding to a metric we are tracking.
 */
public class MetricEvent {

    private final String name;
    private final long timestamp;
    private final int count;
    private final CloudDriveException error;

    public MetricEvent(String name, long timestamp, int count, CloudDriveException error) {
        this.name = name;
        this.timestamp = timestamp;
        this.count = count;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public CloudDriveException getError() {
        return error;
    }
}
