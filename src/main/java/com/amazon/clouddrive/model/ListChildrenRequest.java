package com.amazon.clouddrive.model;

/**
 * Asks for one page of the children of a folder node.
 */
public class ListChildrenRequest {

    private final String id;
    private boolean tempLink;
    private String startToken;

    public ListChildrenRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean getTempLink() {
        return tempLink;
    }

    public void setTempLink(boolean tempLink) {
        this.tempLink = tempLink;
    }

    /**
     * The nextToken of the previous page; null for the first page.
     */
    public String getStartToken() {
        return startToken;
    }

    public void setStartToken(String startToken) {
        this.startToken = startToken;
    }
}
