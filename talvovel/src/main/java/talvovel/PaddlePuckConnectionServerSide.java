/*
 * Server end of one player's paddle-puck link. The constructor runs the server half of the
 * handshake: it reads the client id, replies with the server id, swaps versions, then sends the
 * player number, closing and throwing on a wrong id, a version mismatch or a number of -1. Once
 * started, a dedicated thread reads message codes and hands paddle input and disconnects to the
 * owning BrivoVio. The Send methods copy values out of the game state under its monitor and then
 * write them under toLock.
 */
package talvovel;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import util.Logging;
import util.SimpleRunnable;

public class PaddlePuckConnectionServerSide extends PaddlePuckConnection
{

	protected volatile boolean processingIncomingMessages = false;
	protected Thread processIncomingMessages = null;

	protected BrivoVio ownerServer = null;

	public PaddlePuckConnectionServerSide(BrivoVio ps, Socket s, int version, int pn, Logging l) throws IOException, Exception
	{
		super(s, l);
		
		// this constructor will be executed by the BrivoVio
		// BrivoVio creates socket and connection
		// throws Exception if PrileLin fails its part of the handshake

		ownerServer = ps;
		// The thread is named by player number so logs and joins can be told apart; it is created
		// here and started only by StartProcessingClientMessages.
		processIncomingMessages = SimpleRunnable.CreateThread(this, "RunProcessIncomingMessagesThread", String.format("processIncomingMessages%1$d", pn));
		processingIncomingMessages = false;

		// A read that waits longer than this throws SocketTimeoutException, which the reader loop
		// reports to the owner as a timeout disconnect.
		socket.setSoTimeout(5000);			// base read timeout decisions on 5 second timeout
		
		// do handshake
		// get identification from client
		String clientId = fromStream.readUTF();
		if (clientId.compareTo("PrileLin") != 0)
		{
			Close();
			throw new Exception("Incoming connection was not from a PrileLin.");
		}
		// server sends string identifier
		toStream.writeUTF("BrivoVio");
		toStream.flush();
		// compare versions, client sends first
		int clientVersion = fromStream.readInt();
		// The server version is sent even on a mismatch, so the client can compare and report both
		// numbers itself.
		toStream.writeInt(version);
		toStream.flush();
		if (clientVersion != version)
		{
			Close();
			throw new Exception(String.format("Version mismatch! client(%1$d) / server(%2$d)", clientVersion, version));
		}
		// send player number to client
		playerNumber = pn;
		// A player number of -1 is sent before the check, so the client reads it and fails with
		// its own too-many-players error.
		toStream.writeInt(playerNumber);
		toStream.flush();
		if (playerNumber == -1)
		{
			Close();
			throw new Exception("Denied an incoming connection: Too many players.");
		}

		connectionState = PaddlePuckConnectionState.Connected;
	}

	public void StartProcessingClientMessages()
	{
		// Set before the thread starts, so a stop requested right after this call holds.
		processingIncomingMessages = true;
		processIncomingMessages.start();
	}

	public void StopProcessingClientMessages(boolean join) throws InterruptedException
	{
		processingIncomingMessages = false;
		if (join)
		{
			logging.LogMessage(String.format("joining Thread:%1$s...", processIncomingMessages.getName()));
			processIncomingMessages.join();
		}
	}

	/**
	 * Each pass reads one int code and its payload. A read failure is passed to the owner only
	 * while processing is still wanted, so a stop requested before the socket is closed doesn't
	 * raise a second disconnect. The loop ends only when the flag is cleared.
	 */
	public void RunProcessIncomingMessagesThread()
	{
		int ppmType = 0;
		PaddlePuckMessage ppm = PaddlePuckMessage.Undefined;
		float[] d = null;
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
					// Codes are enum ordinals; one outside the table is treated as a stream error
					// instead of indexing past the array.
					if (ppmType < 0 || ppmType >= allppms.length)
						throw new IOException(String.format("Unknown message type %1$d", ppmType));
					ppm = allppms[ppmType];
					
					switch(ppm)
					{
						// Unlike the client side, the server doesn't answer a heartbeat; it only
						// logs it.
						case Heartbeat:
							logging.LogMessage(String.format("received heartbeat from client[%1$d]", playerNumber));
							break;
						case CloseConnection:
							ownerServer.HandleClientDisconnectedByMessage(playerNumber);
							break;
						case DesiredPaddleDisplacement:
							d = readDesiredPaddleDisplacement();
							ownerServer.HandleDesiredPaddleDisplacementMessage(playerNumber, d[0], d[1]);
							break;
					}
				}
			}
			catch (EOFException eofe)
			{
				logging.LogException(eofe);
				if (processingIncomingMessages) ownerServer.HandleClientDisconnectedByEndOfStream(playerNumber);
			}
			catch (SocketTimeoutException ste)
			{
				logging.LogException(ste);
				if (processingIncomingMessages) ownerServer.HandleClientDisconnectedByTimeout(playerNumber);
			}
			catch (IOException ioe)
			{
				logging.LogException(ioe);
				if (processingIncomingMessages) ownerServer.HandleClientDisconnectedByIOError(playerNumber);
			}
		}
	}

	/**
	 * The payload is dx then dz, in the order the client writes them. The reader loop already
	 * holds fromLock, and Java monitors are re-entrant, so taking it again here doesn't block.
	 */
	private float[] readDesiredPaddleDisplacement() throws IOException
	{
		float[] r = new float[2];
		synchronized (fromLock)
		{
			r[0] = fromStream.readFloat();
			r[1] = fromStream.readFloat();
		}
		return r;
	}

	/**
	 * Flattens the positions into nine floats: indices 0 to 2 for paddle 0, 3 to 5 for paddle 1
	 * and 6 to 8 for the puck, the layout the client's handler unpacks. The snapshot is taken
	 * under the game-state monitor, which is released before writing, so a slow socket doesn't
	 * hold up game updates.
	 */
	public void SendGameStatePositionsUpdate(PaddlePuckGameState gs) throws IOException
	{
		float[] p = new float[9];
		synchronized (gs)
		{
			float[] paddle0pos = gs.getPaddlePosition(0);
			float[] paddle1pos = gs.getPaddlePosition(1);
			float[] puckpos = gs.getPuckPosition();

			for (int i = 0; i < 3; i++)
			{
				p[i] = paddle0pos[i];
				p[i + 3] = paddle1pos[i];
				p[i + 6] = puckpos[i];
			}
		}
		synchronized (toLock)
		{
			toStream.writeInt(PaddlePuckMessage.GameStatePositionsUpdate.ordinal());
			for (int i = 0; i < 9; i++) toStream.writeFloat(p[i]);
			toStream.flush();
		}
	}

	public void SendGameStatePuckStateUpdate(PaddlePuckGameState gs) throws IOException
	{
		int ps = 0;
		synchronized (gs)
		{
			ps = gs.getPuckState();
		}
		synchronized (toLock)
		{
			toStream.writeInt(PaddlePuckMessage.GameStatePuckStateUpdate.ordinal());
			toStream.writeInt(ps);
			toStream.flush();
		}
	}

	/**
	 * Scores go out as player 0 then player 1, matching the client's two-int read.
	 */
	public void SendGameStateScoresUpdate(PaddlePuckGameState gs) throws IOException
	{
		int[] score = new int[2];
		synchronized (gs)
		{
			score[0] = gs.getScore(0);
			score[1] = gs.getScore(1);
		}
		synchronized (toLock)
		{
			toStream.writeInt(PaddlePuckMessage.GameStateScoresUpdate.ordinal());
			toStream.writeInt(score[0]);
			toStream.writeInt(score[1]);
			toStream.flush();
		}
	}
	
	/**
	 * The same snapshot-then-send pattern as the other updates, with the remaining seconds sent as
	 * one int.
	 */
	public void SendGameStateMatchSecondsLeft(PaddlePuckGameState gs) throws IOException
	{
		int sleft = 0;
		synchronized(gs)
		{
			sleft = gs.getSecondsLeft();
		}
		synchronized(toLock)
		{
			toStream.writeInt(PaddlePuckMessage.GameStateMatchSecondsLeft.ordinal());
			toStream.writeInt(sleft);
			toStream.flush();
		}
	}

}
