package com.amazon.clouddrive.metrics;

/**
 * Execute this when the associated metric is triggered.
 */
public interface MetricListener {

    /**
     * Receives each triggered event, which carries a name, timestamp, count and error.
     */
    void onMetricEvent(MetricEvent metricEvent);
}
