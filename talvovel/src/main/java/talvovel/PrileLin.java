package talvovel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import sellaNor.IPrileLinView;

import util.Logging;
import util.SimpleRunnable;

/**
 * Client end of a match: connects to a server and forwards paddle input, or runs the game locally
 * while not connected.
 */
public final class PrileLin
{

	private Logging logging = null;

	public static volatile int Version = 100;
	private int serverPort = 42000;

	private Socket clientSocket = null;
	private final Integer serverLock = new Integer(0);
	private PaddlePuckConnectionClientSide server = null;

	private final PaddlePuckGameState gamestate = new PaddlePuckGameState();
	private IPrileLinView view = null;

	private Thread sendInputSignalView = null;
	/**
	 * 50 updates per second matches the 20 ms sleep in the update loop (1000 / 50 = 20).
	 */
	private final int updatesPerSecond = 50;

	private final Integer secondsLock = new Integer(0);
	private int secondsLeft = 0;

	private final Integer deltaLock = new Integer(0);
	private float pdx = 0.0f;
	private float pdz = 0.0f;

	public PrileLin(Logging l) throws Exception
	{
		logging = l;
		// The second argument matches the name of SendInputAndSignalViewThread below.
		sendInputSignalView = SimpleRunnable.CreateThread(this, "SendInputAndSignalViewThread", "sendInputSignalView");
	}

	/**
	 * The view is set only while the update thread isn't running; calls during its run are
	 * ignored.
	 */
	public void setView(IPrileLinView view)
	{
		if (!sendInputSignalView.isAlive())
		{
			this.view = view;
		}
	}

	/**
	 * Call at most once; Thread.start throws IllegalThreadStateException on a second call.
	 */
	public void StartRegularUpdatesThread()
	{
		sendInputSignalView.start();
	}

	/**
	 * The loop exits at its next sleep, which then throws InterruptedException.
	 */
	public void StopRegularUpdatesThread()
	{
		sendInputSignalView.interrupt();
	}

	public void ConnectToServer(String host, int port, int localPort) throws IOException, Exception
	{
		serverPort = port;

		clientSocket = new Socket();

		// Address reuse must be set before the socket binds, which connect does.
		clientSocket.setReuseAddress(true);

		// Gives up after 5000 ms with SocketTimeoutException.
		clientSocket.connect(new InetSocketAddress(host, serverPort), 5000);

		// The constructor runs the handshake and throws if the peer isn't a matching server or no
		// player slot is free.
		server = new PaddlePuckConnectionClientSide(this, clientSocket, Version, logging);
		logging.LogMessage(String.format("Connected as player %1$s", (server.getPlayerNumber() == 0) ? "ONE" : "TWO"));
		// Reading starts only after the handshake, so the reader thread never sees handshake
		// bytes.
		server.StartProcessingServerMessages();
	}

	public void DisconnectFromServer()
	{
		// tell the server we are leaving, close the connection and wait for the incoming message thread
		synchronized (serverLock)
		{
			if (server != null)
			{
				try
				{
					// The stop is requested before the close message goes out, so the reader
					// doesn't take the server's reply as a second disconnect.
					server.StopProcessingServerMessages(false);
					// The close message goes out before the streams are closed.
					server.SendCloseConnection();
					server.Close();
					server.StopProcessingServerMessages(true);
				}
				catch (Exception e)
				{
					logging.LogException(e);
				}
				finally
				{
					server = null;
					logging.LogMessage("Disconnected.");
				}
			}
		}
		// Runs even when server is already null; a failure here is only logged.
		try
		{
			logging.LogMessage("closing client socket...");
			clientSocket.close();
		}
		catch (Exception e)
		{
			logging.LogException(e);
		}
	}

	public int getPlayerNumber()
	{
		synchronized (serverLock)
		{
			if (server != null) return server.getPlayerNumber();
		}
		// -1 means not connected; isConnected depends on this value.
		return -1;
	}

	public boolean isConnected()
	{
		return (getPlayerNumber() != -1);
	}

	public PaddlePuckGameState getGameState()
	{
		return gamestate;
	}

	public int getSecondsLeft()
	{
		int r = 0;
		synchronized (secondsLock)
		{
			r = secondsLeft;
		}
		return r;
	}

	public void SendInputAndSignalViewThread()
	{
		float spdx = 0.0f;
		float spdz = 0.0f;
		try
		{
			while (true)
			{
				// While connected the server runs the game; otherwise it runs locally with input
				// applied to paddle 0.
				if (isConnected())
				{
					// send accumulated paddle input to server
					try
					{
						synchronized (deltaLock)
						{
							// Copy and reset under one lock, so input added meanwhile lands in the
							// next batch and none is lost.
							spdx = pdx;
							spdz = pdz;
							resetDesiredPaddleDisplacement();
						}
						// Nothing is sent when there was no movement.
						if (spdx != 0.0f || spdz != 0.0f)
						{
							synchronized (serverLock)
							{
								// The reader thread may have dropped the server since isConnected.
								if (server != null) server.SendDesiredPaddleDisplacement(spdx, spdz);
							}
						}
					}
					catch (IOException ioe)
					{
						logging.LogMessage("failed to send paddle input to server!");
						logging.LogException(ioe);
					}
				}
				else
				{
					synchronized (deltaLock)
					{
						gamestate.setDesiredPaddleDisplacement(0, pdx, pdz);
						gamestate.Update(true);
						resetDesiredPaddleDisplacement();
					}
					
					synchronized(secondsLock)
					{
						secondsLeft = gamestate.getSecondsLeft();
					}
				}

				// signal view
				if (view != null) view.SignalUpdate();

				// sleep until next update time
				Thread.sleep(20);
			}
		}
		catch (InterruptedException ie)
		{
			logging.LogException(ie);
		}
	}

	/**
	 * Called from input handlers; deltas add up until the update thread drains them.
	 */
	public void AccumulateDesiredPaddleDisplacement(float adx, float adz)
	{
		synchronized (deltaLock)
		{
			pdx += adx;
			pdz += adz;
		}
	}

	/**
	 * deltaLock is reentrant, so callers already holding it can call this.
	 */
	private void resetDesiredPaddleDisplacement()
	{
		synchronized (deltaLock)
		{
			pdx = 0.0f;
			pdz = 0.0f;
		}
	}
	
	/**
	 * Also reached from the reader thread on stream errors; clearing server makes isConnected
	 * false, and the update thread switches to local play.
	 */
	public void HandleServerDisconnectedByMessage()
	{
		// back out and handle message indicating server has disconnected from us
		synchronized (serverLock)
		{
			try
			{
				server.Close();
				server.StopProcessingServerMessages(false);
				logging.LogMessage("Server disconnected.");
			}
			catch (Exception e)
			{
				logging.LogException(e);
			}
			finally
			{
				server = null;
				if (view != null) view.SignalServerDisconnected();
			}
		}
	}

	public void HandleServerDisconnectedByTimeout()
	{
		// server timed out, allow message handling logic to complete
		logging.LogMessage("Disconnecting from server due to SocketTimeoutException...");
		HandleServerDisconnectedByMessage();
	}

	public void HandleServerDisconnectedByEndOfStream()
	{
		// end of data stream, allow message handling logic to complete
		logging.LogMessage("Disconnecting from server due to EOFException on incoming data stream...");
		HandleServerDisconnectedByMessage();
	}

	public void HandleServerDisconnectedByIOException()
	{
		// misc incoming data stream error, allow message handling logic to complete
		logging.LogMessage("Disconnecting from server due to IOException on incoming data stream...");
		HandleServerDisconnectedByMessage();
	}
	
	/**
	 * p holds 9 floats, three coordinates each: paddle 0 in p[0..2], paddle 1 in p[3..5], puck in
	 * p[6..8].
	 */
	public void HandleGameStatePositionsUpdate(float[] p)
	{
		// update the positions of the paddles and the puck
		synchronized (gamestate)
		{
			// paddle 0 position
			gamestate.setPaddlePosition(0, p[0], p[1], p[2]);

			// paddle 1 position
			gamestate.setPaddlePosition(1, p[3], p[4], p[5]);

			// puck position
			gamestate.setPuckPosition(p[6], p[7], p[8]);
		}
	}

	public void HandleGameStatePuckStateUpdate(int ps)
	{
		// update the state of the puck
		synchronized (gamestate)
		{
			gamestate.setPuckState(ps);
		}
	}

	public void HandleGameStateScoresUpdate(int[] s)
	{
		// update the scores of the players
		synchronized (gamestate)
		{
			gamestate.setScore(0, s[0]);
			gamestate.setScore(1, s[1]);
		}
	}
	
	/**
	 * Written here by server messages while connected, and by the local game loop otherwise.
	 */
	public void HandleGameStateMatchSecondsLeft(int sleft)
	{
		// update the number of seconds left for the match
		synchronized(secondsLock)
		{
			secondsLeft = sleft;
		}
	}

}
