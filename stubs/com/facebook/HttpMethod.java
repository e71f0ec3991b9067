// Stand-in for the Facebook SDK's HTTP method of a Graph request (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
    GET
}
