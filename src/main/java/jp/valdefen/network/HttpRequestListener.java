/*
 * Receives a finished HttpRequestAsyncTask's response body or its exception.
 */
package jp.valdefen.network;

public interface HttpRequestListener {

    void onReceiveError(HttpRequestAsyncTask task, Exception e);

    void onReceiveResponse(HttpRequestAsyncTask task, String responseBody);

}
