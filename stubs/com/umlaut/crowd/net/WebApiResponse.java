/*
 * Stand-in for the umlaut insight Core SDK's HTTP response (com.umlaut.crowd.net.WebApiResponse):
 * the status code and the body as text, as WebApiClient returns them.
 */
package com.umlaut.crowd.net;

public class WebApiResponse {

    public final int responseCode;
    public final String content;

    public WebApiResponse(int responseCode, String content) {
        this.responseCode = responseCode;
        this.content = content;
    }
}
