/*
 * An empty interface that declares no methods to implement.
 */
package jp.valdefen.network;

public interface HttpRequestTask{
	
}
