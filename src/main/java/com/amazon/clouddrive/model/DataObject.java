package com.amazon.clouddrive.model;

import java.util.List;

/**
 * One page of a listing; nextToken asks for the next page and is null on the last one.
 */
public class DataObject implements Resource2 {

	private List<Item> data;

	private Integer count;

	private String nextToken;

	public List<Item> getData() {
		return data;
	}

	public void setData(List<Item> data) {
		this.data = data;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getNextToken() {
		return nextToken;
	}

	public void setNextToken(String nextToken) {
		this.nextToken = nextToken;
	}
}
