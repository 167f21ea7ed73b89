/*
 * Lifecycle of a connection: no socket, handshake in progress, handshake complete.
 */
package talvovel;

public enum PaddlePuckConnectionState
{
	
	NotConnected,
	Setup,
	Connected;
	
}
