/*
 * Callback that hands a response body back, optionally with a caller-supplied code.
 */
package com.rallelin.iirsi.AsyncTask;

public interface OnApiCalled {

	void onApiResult(String result);
	
	void onApiResultWithCode(String result, int code);
}
