/*
 * Setter-only view of a node's writable fields, so code can fill a node without knowing its class;
 * it declares no getters.
 */
package com.amazon.clouddrive.model;

import java.util.List;
import java.util.Map;

/**
 * The settable fields of a node.
 */
public interface MutableNode {

	void setName(String name);

	void setDescription(String description);

	void setParents(List<String> parents);

	void setId(String id);

	void setContentProperties(ContentProperties contentProperties);

	void setProperties(Map<String, Map<String, String>> properties);

	void setKind(String kind);

	void setLabels(List<String> labels);

	void setStatus(String status);
}
