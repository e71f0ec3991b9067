package com.amazon.clouddrive.model;

/**
 * Resource interface for resources.
 */
public interface Resource extends Comparable<Resource> {
}
