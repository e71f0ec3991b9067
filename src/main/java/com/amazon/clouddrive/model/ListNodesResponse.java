package com.amazon.clouddrive.model;

import java.util.List;

/**
 * One page of nodes; nextToken is null on the last page.
 */
public class ListNodesResponse {

    private final List<Node> data;
    private final String nextToken;

    public ListNodesResponse(List<Node> data, String nextToken) {
        this.data = data;
        this.nextToken = nextToken;
    }

    public List<Node> getData() {
        return data;
    }

    public String getNextToken() {
        return nextToken;
    }
}
