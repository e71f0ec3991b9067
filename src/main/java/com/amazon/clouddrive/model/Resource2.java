package com.amazon.clouddrive.model;

/**
 * Something the service answers with, read from a JSON object.
 */
public interface Resource2 {
}
