package com.amazon.clouddrive.model;

/**
 * Request interface for request objects.
 */
public interface Request extends Comparable<Request> {
}
