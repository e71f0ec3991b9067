/*
 * A mutable bean with three fields: title, authors list and document version. Equality is defined
 * by ordering: compareTo walks the three fields in that order, and equals returns true only when
 * it gives 0. hashCode sums the three fields' hashes plus 1. ContentProperties relies on this
 * compareTo and hashCode for its document field.
 */
package com.amazon.clouddrive.model;

import java.util.List;

public class Document implements Comparable<Document> {

	private String title;

	private List<String> authors;

	private String documentVersion;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public void setAuthors(List<String> authors) {
		this.authors = authors;
	}

	public String getDocumentVersion() {
		return documentVersion;
	}

	public void setDocumentVersion(String documentVersion) {
		this.documentVersion = documentVersion;
	}

    @Override
    public int hashCode() {
        // With all three fields null the hash is 1; authors contributes List.hashCode, which
        // depends on element order.
        int hash = (getTitle() == null ? 0 : getTitle().hashCode()) + 1;
        hash += (getAuthors() == null ? 0 : getAuthors().hashCode());
        hash += (getDocumentVersion() == null ? 0 : getDocumentVersion().hashCode());

        return hash;
    }

    public boolean equals(Object other) {
        if(other == this) return true;
        if(!(other instanceof Document)) return false;
        int compare = this.compareTo((Document)other);
        return compare == 0;
    }

    public int compareTo(Document other) {
        int compare;
        // A null argument yields -1 rather than an exception.
        if(other == null) return -1;
        if(other == this) return 0;

        // Per field: the same reference or both null skips the field, a null on this side returns
        // -1, a null on the other side returns 1, and otherwise the values decide.
        if(this.getTitle() != other.getTitle()) {
            if(this.getTitle() == null) return -1;
            if(other.getTitle() == null) return 1;
            if(this.getTitle() instanceof Comparable) {
                compare = ((Comparable)this.getTitle()).compareTo(other.getTitle());
                if(compare != 0) return compare;
            } else if(!this.getTitle().equals(other.getTitle())) {
                compare = Integer.compare(this.getTitle().hashCode(), other.getTitle().hashCode());
                if(compare != 0) return compare;
            }
        }

        if(this.getAuthors() != other.getAuthors()) {
            if(this.getAuthors() == null) return -1;
            if(other.getAuthors() == null) return 1;
            // Standard List implementations are not Comparable, so authors normally take the
            // equals branch: element-wise equal lists continue, and unequal ones are ordered by
            // List.hashCode.
            if(this.getAuthors() instanceof Comparable) {
                compare = ((Comparable)this.getAuthors()).compareTo(other.getAuthors());
                if(compare != 0) return compare;
            } else if(!this.getAuthors().equals(other.getAuthors())) {
                compare = Integer.compare(this.getAuthors().hashCode(), other.getAuthors().hashCode());
                if(compare != 0) return compare;
            }
        }

        if(this.getDocumentVersion() != other.getDocumentVersion()) {
            if(this.getDocumentVersion() == null) return -1;
            if(other.getDocumentVersion() == null) return 1;
            if(this.getDocumentVersion() instanceof Comparable) {
                compare = ((Comparable)this.getDocumentVersion()).compareTo(other.getDocumentVersion());
                if(compare != 0) return compare;
            } else if(!this.getDocumentVersion().equals(other.getDocumentVersion())) {
                compare = Integer.compare(this.getDocumentVersion().hashCode(), other.getDocumentVersion().hashCode());
                if(compare != 0) return compare;
            }
        }

        // Reached only when title, authors and documentVersion all matched.
        return 0;

    }
}
