package com.ixvelix.crosspromosdk;

import java.util.HashMap;

/**
 * A object to manage the request for use in the AsyncTasks
 */
class Request {

    private HashMap<String, String> params;
    private String url;
    private HttpMethod method;

    /**
     * Only POST and GET are distinguished when sending; any other method goes out as GET.
     */
    public enum HttpMethod { GET, POST, PUT, DELETE };

    /*  *******************************************************
     *  Construction
     * **/

    public Request(String url) {
        // A request built from a URL alone is a GET with no parameters.
        this(url, new HashMap<String, String>(), HttpMethod.GET);
    }

    public Request(String url, HashMap<String, String> params) {
        this(url, params, HttpMethod.GET);
    }

    public Request(String url, HashMap<String, String> params, HttpMethod method) {
        this.url = url;
        this.params = params;
        this.method = method;
    }

    /*  *******************************************************
     *  Accessors
     * **/

    /**
     * Get the HTTP Method
     * @return The defined http method
     */
    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Get the request parameters (as an associative array)
     * @return The request parameters
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Get the request url
     * @return The request url
     */
    public String getUrl() {
        return url;
    }
}
