/*
 * Mutable bean filled field by field as a listing entry is read; every field starts null and stays
 * null when the JSON leaves it out.
 */
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * One entry of a listing: a file or a folder.
 */
public class Item implements Resource2 {

	private String id;

	private String name;

	private String kind;

	/**
	 * Ids of the entry's parent folders, kept as the very list passed to the setter.
	 */
	private List<String> parents;

	/**
	 * Held as the text the service sent; no date parsing happens here.
	 */
	private String createdDate;

	private String tempLink;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public List<String> getParents() {
		return parents;
	}

	public void setParents(List<String> parents) {
		this.parents = parents;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getTempLink() {
		return tempLink;
	}

	public void setTempLink(String tempLink) {
		this.tempLink = tempLink;
	}
}
