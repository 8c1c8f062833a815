/*
 * Stand-in for com.facebook.HttpMethod (Facebook SDK): the HTTP method of a Graph API request.
 */
package com.facebook;

public enum HttpMethod {
    GET
}
