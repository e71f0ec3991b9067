/*
 * A mutable bean of eleven fields, from name and id to creation date and temporary link; the
 * setters that carry @Override implement a supertype. Equality is defined by ordering: compareTo
 * walks nine fields from name to status and returns the first non-zero result. equals returns true
 * only when compareTo gives 0, and hashCode sums the same nine fields. createdDate and tempLink
 * take part in none of these, so two nodes differing only there are equal.
 */
package com.amazon.clouddrive.model;

import java.util.List;
import java.util.Map;

/**
 * Comparable only to other Node instances, which lets sorted collections order nodes by the
 * compareTo below.
 */
public class Node implements MutableNode, Comparable<Node> {

	private String name;

	private String description;

	private List<String> parents;

	private String id;

	private ContentProperties contentProperties;

	private Map<String, Map<String, String>> properties;

	private String kind;

	private List<String> labels;

	private String status;

	private String createdDate;

	private String tempLink;

	/**
	 * When the node was made, as ISO 8601 text.
	 */
	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * A link to the file's content that needs no sign-in; asked for with the listing.
	 */
	public String getTempLink() {
		return tempLink;
	}

	public void setTempLink(String tempLink) {
		this.tempLink = tempLink;
	}

	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getParents() {
		return parents;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list change this node's hash and
	 * ordering.
	 */
	@Override
	public void setParents(List<String> parents) {
		this.parents = parents;
	}

	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public ContentProperties getContentProperties() {
		return contentProperties;
	}

	@Override
	public void setContentProperties(ContentProperties contentProperties) {
		this.contentProperties = contentProperties;
	}

	public Map<String, Map<String, String>> getProperties() {
		return properties;
	}

	/**
	 * The nested map is stored as given; its contents feed hashCode and equality through
	 * Map.hashCode and Map.equals.
	 */
	@Override
	public void setProperties(Map<String, Map<String, String>> properties) {
		this.properties = properties;
	}

	public String getKind() {
		return kind;
	}

	@Override
	public void setKind(String kind) {
		this.kind = kind;
	}

	public List<String> getLabels() {
		return labels;
	}

	@Override
	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

    @Override
    public int hashCode() {
        // Starts at 1, so a node whose nine counted fields are all null hashes to 1; the sum wraps
        // on int overflow.
        int hash = (getName() == null ? 0 : getName().hashCode()) + 1;
        hash += (getDescription() == null ? 0 : getDescription().hashCode());
        hash += (getParents() == null ? 0 : getParents().hashCode());
        hash += (getId() == null ? 0 : getId().hashCode());
        // Delegates to ContentProperties.hashCode, which sums its own nine fields.
        hash += (getContentProperties() == null ? 0 : getContentProperties().hashCode());
        // Map.hashCode sums each entry's key hash XOR value hash, so the inner maps contribute
        // recursively.
        hash += (getProperties() == null ? 0 : getProperties().hashCode());
        hash += (getKind() == null ? 0 : getKind().hashCode());
        hash += (getLabels() == null ? 0 : getLabels().hashCode());
        hash += (getStatus() == null ? 0 : getStatus().hashCode());
        return hash;
    }

    /**
     * null and non-Node arguments fail the instanceof check and return false.
     */
    public boolean equals(Object other) {
        if(other == this) return true;
        if(!(other instanceof Node)) return false;
        int compare = this.compareTo((Node)other);
        return compare == 0;
    }

    /**
     * A null argument returns -1; otherwise fields are compared in declaration order and the first
     * non-zero result wins, so name dominates: nodes named "a" and "b" give -1 whatever their ids.
     */
    public int compareTo(Node other) {
        int compare;
        if(other == null) return -1;
        if(other == this) return 0;

        // Same-reference or both-null names skip the block; a null name on this side returns -1,
        // on the other side 1; otherwise String.compareTo decides.
        if(this.getName() != other.getName()) {
            if(this.getName() == null) return -1;
            if(other.getName() == null) return 1;
            if(this.getName() instanceof Comparable) {
                compare = ((Comparable)this.getName()).compareTo(other.getName());
                if(compare != 0) return compare;
            } else if(!this.getName().equals(other.getName())) {
                compare = Integer.compare(this.getName().hashCode(), other.getName().hashCode());
                if(compare != 0) return compare;
            }
        }

        if(this.getDescription() != other.getDescription()) {
            if(this.getDescription() == null) return -1;
            if(other.getDescription() == null) return 1;
            if(this.getDescription() instanceof Comparable) {
                compare = ((Comparable)this.getDescription()).compareTo(other.getDescription());
                if(compare != 0) return compare;
            } else if(!this.getDescription().equals(other.getDescription())) {
                compare = Integer.compare(this.getDescription().hashCode(), other.getDescription().hashCode());
                if(compare != 0) return compare;
            }
        }

        // Standard List implementations are not Comparable, so parents take the equals branch:
        // element-wise equal lists continue, and others are ordered by List.hashCode.
        if(this.getParents() != other.getParents()) {
            if(this.getParents() == null) return -1;
            if(other.getParents() == null) return 1;
            if(this.getParents() instanceof Comparable) {
                compare = ((Comparable)this.getParents()).compareTo(other.getParents());
                if(compare != 0) return compare;
            } else if(!this.getParents().equals(other.getParents())) {
                compare = Integer.compare(this.getParents().hashCode(), other.getParents().hashCode());
                if(compare != 0) return compare;
            }
        }

        // id is compared only after name, description and parents all match, so it does not act as
        // a primary key in this ordering.
        if(this.getId() != other.getId()) {
            if(this.getId() == null) return -1;
            if(other.getId() == null) return 1;
            if(this.getId() instanceof Comparable) {
                compare = ((Comparable)this.getId()).compareTo(other.getId());
                if(compare != 0) return compare;
            } else if(!this.getId().equals(other.getId())) {
                compare = Integer.compare(this.getId().hashCode(), other.getId().hashCode());
                if(compare != 0) return compare;
            }
        }

        // ContentProperties implements Comparable, so this defers to its nine-field compareTo.
        if(this.getContentProperties() != other.getContentProperties()) {
            if(this.getContentProperties() == null) return -1;
            if(other.getContentProperties() == null) return 1;
            if(this.getContentProperties() instanceof Comparable) {
                compare = ((Comparable)this.getContentProperties()).compareTo(other.getContentProperties());
                if(compare != 0) return compare;
            } else if(!this.getContentProperties().equals(other.getContentProperties())) {
                compare = Integer.compare(this.getContentProperties().hashCode(), other.getContentProperties().hashCode());
                if(compare != 0) return compare;
            }
        }

        // Standard Map implementations are not Comparable, so properties use Map.equals across all
        // entries, including inner maps, and are ordered by Map.hashCode when unequal.
        if(this.getProperties() != other.getProperties()) {
            if(this.getProperties() == null) return -1;
            if(other.getProperties() == null) return 1;
            if(this.getProperties() instanceof Comparable) {
                compare = ((Comparable)this.getProperties()).compareTo(other.getProperties());
                if(compare != 0) return compare;
            } else if(!this.getProperties().equals(other.getProperties())) {
                compare = Integer.compare(this.getProperties().hashCode(), other.getProperties().hashCode());
                if(compare != 0) return compare;
            }
        }

        // kind and status are plain strings here, ordered lexicographically by String.compareTo.
        if(this.getKind() != other.getKind()) {
            if(this.getKind() == null) return -1;
            if(other.getKind() == null) return 1;
            if(this.getKind() instanceof Comparable) {
                compare = ((Comparable)this.getKind()).compareTo(other.getKind());
                if(compare != 0) return compare;
            } else if(!this.getKind().equals(other.getKind())) {
                compare = Integer.compare(this.getKind().hashCode(), other.getKind().hashCode());
                if(compare != 0) return compare;
            }
        }

        // labels follow the same List rule as parents: equals first, and hash order only when
        // unequal.
        if(this.getLabels() != other.getLabels()) {
            if(this.getLabels() == null) return -1;
            if(other.getLabels() == null) return 1;
            if(this.getLabels() instanceof Comparable) {
                compare = ((Comparable)this.getLabels()).compareTo(other.getLabels());
                if(compare != 0) return compare;
            } else if(!this.getLabels().equals(other.getLabels())) {
                compare = Integer.compare(this.getLabels().hashCode(), other.getLabels().hashCode());
                if(compare != 0) return compare;
            }
        }

        if(this.getStatus() != other.getStatus()) {
            if(this.getStatus() == null) return -1;
            if(other.getStatus() == null) return 1;
            if(this.getStatus() instanceof Comparable) {
                compare = ((Comparable)this.getStatus()).compareTo(other.getStatus());
                if(compare != 0) return compare;
            } else if(!this.getStatus().equals(other.getStatus())) {
                compare = Integer.compare(this.getStatus().hashCode(), other.getStatus().hashCode());
                if(compare != 0) return compare;
            }
        }

        // Reached only when all nine fields match, the one case where equals is true for distinct
        // nodes.
        return 0;

    }
}
