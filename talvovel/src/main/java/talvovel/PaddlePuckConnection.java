/*
 * Wraps a socket as typed data streams for the paddle-puck protocol and tracks how far setup has
 * got. The constructor opens both streams and moves the state from NotConnected to Setup;
 * subclasses run the handshake, set the player number and mark Connected. Writes are serialized on
 * toLock and reads on fromLock, so messages sent from different threads don't interleave their
 * int-coded fields.
 */
package talvovel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import util.Logging;

public class PaddlePuckConnection
{

	/**
	 * Separate monitors for reading and writing, so a thread blocked on a read doesn't hold up a
	 * send.
	 */
	protected final Integer fromLock = new Integer(0);
	protected final Integer toLock = new Integer(0);

	protected Logging logging = null;
	protected Socket socket = null;
	protected DataOutputStream toStream = null;
	protected DataInputStream fromStream = null;
	protected PaddlePuckConnectionState connectionState = PaddlePuckConnectionState.NotConnected;
	protected int playerNumber = -1;

	public PaddlePuckConnection(Socket s, Logging l) throws IOException
	{
		logging = l;
		socket = s;
		connectionState = PaddlePuckConnectionState.NotConnected;
		if (socket != null)
		{
			toStream = new DataOutputStream(socket.getOutputStream());
			fromStream = new DataInputStream(socket.getInputStream());
			connectionState = PaddlePuckConnectionState.Setup;
		}
	}

	/**
	 * A second call finds socket null and does nothing.
	 */
	public final void Close() throws IOException
	{
		if (socket != null)
		{
			if (toStream != null) toStream.close();
			toStream = null;
			if (fromStream != null) fromStream.close();
			fromStream = null;
			socket.close();
			socket = null;
			connectionState = PaddlePuckConnectionState.NotConnected;
		}
	}

	public final Socket getSocket() { return socket; }
	public final DataOutputStream getToStream() { return toStream; }
	public final DataInputStream getFromStream() { return fromStream; }
	public final PaddlePuckConnectionState getConnectionState() { return connectionState; }
	public final int getPlayerNumber() { return playerNumber; }

	public final void SendCloseConnection() throws IOException
	{
		synchronized (toLock)
		{
			toStream.writeInt(PaddlePuckMessage.CloseConnection.ordinal());
			toStream.flush();
		}
	}

	public final void SendHeartbeat() throws IOException
	{
		synchronized (toLock)
		{
			toStream.writeInt(PaddlePuckMessage.Heartbeat.ordinal());
			toStream.flush();
		}
	}

}
