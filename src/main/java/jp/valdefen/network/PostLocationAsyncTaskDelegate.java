package jp.valdefen.network;

/**
 * Receives the answer of PostLocationAsyncTask: the server's Location header or body, or null when
 * the post failed.
 */
public interface PostLocationAsyncTaskDelegate {
    /**
     * Implementations must accept null, which means the post failed.
     */
    void onPostLocation(String result);
}
