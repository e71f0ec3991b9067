package com.amazon.clouddrive.model;

/**
 * Asks for the nodes that match a filter, such as "isRoot:true".
 */
public class ListNodesRequest {

    private String filters;

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
