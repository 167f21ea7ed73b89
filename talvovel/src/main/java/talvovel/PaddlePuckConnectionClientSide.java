package talvovel;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import util.Logging;
import util.SimpleRunnable;

/**
 * Client end of a connection: runs the client half of the handshake and reads server messages on
 * its own thread.
 */
public class PaddlePuckConnectionClientSide extends PaddlePuckConnection
{

	protected volatile boolean processingIncomingMessages = false;
	protected Thread processIncomingMessages = null;

	protected PrileLin ownerClient = null;

	public PaddlePuckConnectionClientSide(PrileLin pc, Socket s, int version, Logging l) throws IOException, Exception
	{
		super(s, l);
		
		// this constructor will be executed by the PrileLin
		// PrileLin creates socket and connection
		// throws Exception if the server fails its part of the handshake

		ownerClient = pc;
		processIncomingMessages = SimpleRunnable.CreateThread(this, "RunProcessIncomingServerMessagesThread", "processIncomingServerMessages");
		processingIncomingMessages = false;

		// Reads waiting longer than 5 s throw SocketTimeoutException, which the reader loop treats
		// as a disconnect.
		socket.setSoTimeout(5000);			// base read timeout decisions on 5 second timeout
		
		// do handshake
		// client sends string identifier
		toStream.writeUTF("PrileLin");
		// Order must mirror the server: send id, read id, send version, read version, read player
		// number.
		toStream.flush();
		// get identification from server
		String serverId = fromStream.readUTF();
		// Any other reply closes the connection, and the exception reaches whoever constructed
		// this.
		if (serverId.compareTo("BrivoVio") != 0)
		{
			Close();
			throw new Exception("Outgoing connection was accepted by something other than a BrivoVio.");
		}
		// compare versions
		toStream.writeInt(version);
		toStream.flush();
		// The server sends its version before checking ours, so this read completes even on a
		// mismatch.
		int serverVersion = fromStream.readInt();
		if (serverVersion != version)
		{
			Close();
			throw new Exception(String.format("Version mismatch! client(%1$d) / server(%2$d)", version, serverVersion));
		}
		// get player number from server
		playerNumber = fromStream.readInt();
		// -1 is the server's signal that no player slot is free.
		if (playerNumber == -1)
		{
			Close();
			throw new Exception("Connection denied: Too many players.");
		}

		connectionState = PaddlePuckConnectionState.Connected;
	}

	public void StartProcessingServerMessages()
	{
		// Set before the thread starts, so a stop requested right after this call holds.
		processingIncomingMessages = true;
		processIncomingMessages.start();
	}

	/**
	 * With join true this waits for the reader to exit; never pass true from the reader thread
	 * itself, since a thread joining itself waits forever.
	 */
	public void StopProcessingServerMessages(boolean join) throws InterruptedException
	{
		processingIncomingMessages = false;
		if (join)
		{
			logging.LogMessage(String.format("joining Thread:%1$s...", processIncomingMessages.getName()));
			processIncomingMessages.join();
		}
	}

	public void RunProcessIncomingServerMessagesThread()
	{
		int ppmType = 0;
		PaddlePuckMessage ppm = PaddlePuckMessage.Undefined;
		float[] p = null;
		int ps = 0;
		int[] s = null;
		int sleft = 0;
		PaddlePuckMessage[] allppms = PaddlePuckMessage.values();

		while (processingIncomingMessages)
		{
			// let other threads do work
			Thread.yield();

			try
			{
				// stream already connected and version compatible so just process messages
				synchronized (fromLock)
				{
					ppmType = fromStream.readInt();
					// An out-of-range type is handled like a stream error and ends in a
					// disconnect.
					if (ppmType < 0 || ppmType >= allppms.length)
						throw new IOException(String.format("Unknown message type %1$d", ppmType));
					ppm = allppms[ppmType];

					switch (ppm)
					{
						case Heartbeat:
							logging.LogMessage("received heartbeat from server");
							// Heartbeats from the server are echoed back.
							SendHeartbeat();
							break;
						case CloseConnection:
							ownerClient.HandleServerDisconnectedByMessage();
							break;
						case GameStatePositionsUpdate:
							// update the positions of the paddles and the puck
							p = readGameStatePositionsUpdate();
							ownerClient.HandleGameStatePositionsUpdate(p);
							break;
						case GameStatePuckStateUpdate:
							// update the state of the puck
							ps = readGameStatePuckStateUpdate();
							ownerClient.HandleGameStatePuckStateUpdate(ps);
							break;
						case GameStateScoresUpdate:
							// update the scores of the players
							s = readGameStateScoresUpdate();
							ownerClient.HandleGameStateScoresUpdate(s);
							break;
						case GameStateMatchSecondsLeft:
							// update the seconds left for the match
							sleft = readGameStateMatchSecondsLeft();
							ownerClient.HandleGameStateMatchSecondsLeft(sleft);
							break;
					}
				}
			}
			catch (EOFException eofe)
			{
				logging.LogException(eofe);
				// Errors after a stop was requested are only logged, so a deliberate close doesn't
				// trigger a second disconnect.
				if (processingIncomingMessages) ownerClient.HandleServerDisconnectedByEndOfStream();
			}
			catch (SocketTimeoutException ste)
			{
				logging.LogException(ste);
				if (processingIncomingMessages) ownerClient.HandleServerDisconnectedByTimeout();
			}
			catch (IOException ioe)
			{
				logging.LogException(ioe);
				if (processingIncomingMessages) ownerClient.HandleServerDisconnectedByIOException();
			}
		}
	}

	/**
	 * Wire layout: type int, then dx and dz as 4-byte floats.
	 */
	public final void SendDesiredPaddleDisplacement(float dx, float dz) throws IOException
	{
		synchronized (toLock)
		{
			toStream.writeInt(PaddlePuckMessage.DesiredPaddleDisplacement.ordinal());
			toStream.writeFloat(dx);
			toStream.writeFloat(dz);
			toStream.flush();
		}
	}
	
	/**
	 * The read loop already holds fromLock; Java monitors are reentrant, so locking again here
	 * doesn't block.
	 */
	private float[] readGameStatePositionsUpdate() throws IOException
	{
		float[] p = new float[9];
		synchronized (fromLock)
		{
			for (int i = 0; i < 9; i++) p[i] = fromStream.readFloat();
		}
		return p;
	}

	private int readGameStatePuckStateUpdate() throws IOException
	{
		int r = 0;
		synchronized (fromLock)
		{
			r = fromStream.readInt();
		}
		return r;
	}

	private int[] readGameStateScoresUpdate() throws IOException
	{
		int[] s = new int[2];
		synchronized (fromLock)
		{
			s[0] = fromStream.readInt();
			s[1] = fromStream.readInt();
		}
		return s;
	}

	private int readGameStateMatchSecondsLeft() throws IOException
	{
		int sleft = 0;
		synchronized(fromLock)
		{
			sleft = fromStream.readInt();
		}
		return sleft;
	}

}
