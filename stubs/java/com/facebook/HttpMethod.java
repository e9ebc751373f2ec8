/*
 * Stand-in for the Facebook Android SDK's HttpMethod (Facebook sign-in is a service that is not
 * rebuilt here): the method of a GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
