/*
 * A request type with no fields, so all instances are interchangeable. compareTo gives 0 between
 * any two of them, 1 against other Request types and -1 against null, and hashCode is the constant
 * 1.
 */
package com.amazon.clouddrive.model;

public class GetAccountEndpointRequest implements Request {

    public boolean equals(Object other) {
        if(other == this) return true;
        if(!(other instanceof GetAccountEndpointRequest)) return false;
        int compare = this.compareTo((GetAccountEndpointRequest)other);
        return compare == 0;
    }

    public int compareTo(Request other) {
        if(other == null) return -1;
        if(other == this) return 0;
        if(!(other instanceof GetAccountEndpointRequest)) return 1;
        return 0;

    }

    @Override
    public int hashCode() {
        return 1;
    }
}
