/*
 * Connection contract for single requests, queued batch requests and a response without
 * parameters.
 */
package com.ixvelix.bday.interfaces;

import java.util.Map;

public interface IConnection {
	
	String getResponse(String params);
	void addBatchRequest(String url, String params, Map<String,String> postData);
	String getResponse();

}
