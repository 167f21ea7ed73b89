/*
 * Exercises BrivoVio directly on a free loopback port that is new for each test, using PrileLin
 * clients and raw sockets that do the handshake by hand: the name "PrileLin" and its Version are
 * written as UTF and int, and the server's name, its Version and the player number are read back.
 * Tests cover who is let in, state pushed to players, direction of player input, reuse of freed
 * slots, an unknown message type, and stopping. Tear-down stops the server when one is set, then
 * waits until each client sees the drop. The static helpers are package-visible for reuse.
 */
package talvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.Logging;

/**
 * A real BrivoVio on 127.0.0.1 with real PrileLin clients, as the two windows join them.
 */
public class BrivoVioTest
{
	/**
	 * A new free port for each test; some tests restart a server on the same number.
	 */
	private int port;
	/**
	 * Set to null by tests that have already stopped it, so the tear-down skips it.
	 */
	private BrivoVio server;
	/**
	 * Each client made here, so the tear-down can wait for each drop and shut each one down.
	 */
	private final ArrayList<PrileLin> clients = new ArrayList<PrileLin>();

	@Before
	public void startServer() throws Exception
	{
		port = freePort();
		server = new BrivoVio(new Logging(null), "127.0.0.1", port);
		server.StartServer();
	}

	@After
	public void stopAll() throws InterruptedException
	{
		// the server goes first: a player leaving while it stops is a race of its own
		if (server != null) returnsInTime("StopServer", server::StopServer);
		// Each client must see its connection closed before its update thread is stopped.
		for (PrileLin c : clients)
		{
			waitFor("players dropped", () -> !c.isConnected());
			c.StopRegularUpdatesThread();
			c.DisconnectFromServer();
		}
	}

	static int freePort() throws Exception
	{
		// Port 0 makes the system pick a free port, and closing the socket leaves the number for
		// the server.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Runs the call on its own thread and fails if it hasn't returned within 5 s. */
	static void returnsInTime(String what, Runnable call) throws InterruptedException
	{
		Thread t = new Thread(call);
		// A daemon thread does not keep the JVM alive if the call never returns.
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(what + " never returned", t.isAlive());
	}

	private PrileLin connect() throws Exception
	{
		PrileLin c = new PrileLin(new Logging(null));
		clients.add(c);
		c.ConnectToServer("127.0.0.1", port, 0);
		return c;
	}

	/** A slot freed on the server's reader thread may not be taken yet: retries for 5 s. */
	private PrileLin connectWhenFree() throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			try
			{
				return connect();
			}
			catch (Exception e)
			{
				// Past the 5 s deadline, the last refusal is rethrown, so the test reports it.
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** A raw peer that does a client's handshake and then does whatever the test says. */
	private Socket handshake(int expectedPlayer) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		// A 5 s read timeout makes a silent server fail the read below instead of blocking it.
		s.setSoTimeout(5000);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		out.writeUTF("PrileLin");
		out.writeInt(PrileLin.Version);
		assertEquals("BrivoVio", in.readUTF());
		assertEquals(BrivoVio.Version, in.readInt());
		// The player number the server hands out is checked against the slot the test expects.
		assertEquals(expectedPlayer, in.readInt());
		return s;
	}

	private static boolean closedByPeer(InputStream in) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// Any data that arrives is read and dropped; the loop returns true only at end of stream.
		while (System.currentTimeMillis() < end)
			if (in.read() == -1) return true;
		return false;
	}

	@Test
	public void firstTwoClientsBecomePlayersAndOthersAreRefused() throws Exception
	{
		assertEquals(0, connect().getPlayerNumber());
		// Version is static and shared, so finally restores it even if the assertion fails.
		PrileLin.Version = BrivoVio.Version + 1;
		try
		{
			connect();
			fail("another Version was let in");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Version mismatch"));
		}
		finally
		{
			PrileLin.Version = BrivoVio.Version;
		}
		try (Socket stranger = new Socket("127.0.0.1", port))
		{
			stranger.setSoTimeout(5000);
			// A peer whose greeting is some other name gets its connection closed without a reply,
			// so the first read returns -1.
			new DataOutputStream(stranger.getOutputStream()).writeUTF("SomethingElse");
			assertEquals(-1, stranger.getInputStream().read());
		}
		// Neither refused peer held slot 1, so the next client still becomes player 1.
		assertEquals(1, connect().getPlayerNumber());
		try
		{
			connect();
			fail("a third player was let in");
		}
		catch (Exception e)
		{
			// A third client is refused with this exact message.
			assertEquals("Connection denied: Too many players.", e.getMessage());
		}
	}

	@Test
	public void connectedClientGetsPositionsSecondsAndHeartbeats() throws Exception
	{
		// A real list as the log sink lets the test search the client's log for heartbeat lines.
		java.awt.List log = new java.awt.List();
		PrileLin c = new PrileLin(new Logging(log));
		clients.add(c);
		c.ConnectToServer("127.0.0.1", port, 0);
		PaddlePuckGameState gs = server.getGameState();
		synchronized (gs)
		{
			gs.setPaddlePosition(1, 7f, 0f, 100f);
		}
		waitFor("positions", () -> c.getGameState().getPaddlePosition(1)[0] == 7f && c.getGameState().getPaddlePosition(1)[2] == 100f);
		// Once the countdown has ended, the client's seconds-left must be negative and equal to
		// the server's.
		waitFor("seconds left", () -> c.getSecondsLeft() < 0 && c.getSecondsLeft() == gs.getSecondsLeft());
		waitFor("heartbeat", () -> {
			for (String item : log.getItems())
				if (item.endsWith("received heartbeat from server")) return true;
			return false;
		});
	}

	@Test
	public void playerTwosDisplacementIsNegated() throws Exception
	{
		PrileLin one = connect();
		PrileLin two = connect();
		one.StartRegularUpdatesThread();
		two.StartRegularUpdatesThread();
		PaddlePuckGameState gs = server.getGameState();
		// input is sent again until it shows, since the match is reset once both are in
		waitFor("both paddles moved", () -> {
			one.AccumulateDesiredPaddleDisplacement(1f, 1f);
			two.AccumulateDesiredPaddleDisplacement(1f, 1f);
			float[] p0 = gs.getPaddlePosition(0);
			float[] p1 = gs.getPaddlePosition(1);
			// Both sent (1, 1), yet player ONE moved to +x and to z above -105, while player TWO
			// moved to -x and to z below 105.
			return p0[0] > 0f && p0[2] > -105f && p1[0] < 0f && p1[2] < 105f;
		});
	}

	@Test
	public void leavingPlayerFreesItsSlotAndTheMatchResetsWhenTwoArePresent() throws Exception
	{
		PrileLin one = connect();
		// A raw peer takes slot 1 and closes at once, which frees the slot.
		try (Socket peer = handshake(1))
		{
			// end of stream
		}
		// The freed slot may not be free yet, so the connect is retried until it becomes player 1
		// again.
		assertEquals(1, connectWhenFree().getPlayerNumber());
		one.DisconnectFromServer();
		PaddlePuckGameState gs = server.getGameState();
		synchronized (gs)
		{
			// A score set while only one player is present, so the reset below shows up as this
			// score returning to 0.
			gs.setScore(1, 4);
		}
		// The client rejoining slot 0 makes two players present, which should reset the score to
		// 0.
		assertEquals(0, connectWhenFree().getPlayerNumber());
		waitFor("match reset", () -> gs.getScore(1) == 0);
	}

	@Test
	public void unknownMessageTypeEndsTheConnection() throws Exception
	{
		try (Socket peer = handshake(0))
		{
			// The int written equals the count of message types, one past the highest ordinal, so
			// it names no known type.
			new DataOutputStream(peer.getOutputStream()).writeInt(PaddlePuckMessage.values().length);
			assertTrue(closedByPeer(peer.getInputStream()));
		}
	}

	@Test
	public void stopServerClosesThePlayersAndFreesThePort() throws Exception
	{
		PrileLin one = connect();
		PrileLin two = connect();
		returnsInTime("StopServer", server::StopServer);
		// Null stops the tear-down from stopping this server a second time.
		server = null;
		waitFor("players dropped", () -> !one.isConnected() && !two.isConnected());
		// A new server on the same port is built but never started, so the tear-down has one to
		// call StopServer on.
		server = new BrivoVio(new Logging(null), "127.0.0.1", port);
	}

	@Test
	public void disconnectAndStopServerAlwaysReturn() throws Exception
	{
		// Twenty rounds of connect, a 300 ms pause, then a disconnect that must return within 5 s;
		// connectWhenFree covers a slot not yet freed from the round before.
		for (int i = 0; i < 20; i++)
		{
			PrileLin c = connectWhenFree();
			Thread.sleep(300);
			returnsInTime("DisconnectFromServer", c::DisconnectFromServer);
		}
		returnsInTime("StopServer", server::StopServer);
		// Fifteen rounds of start, two players, a 300 ms pause and a timed stop, all on the same
		// port number.
		for (int i = 0; i < 15; i++)
		{
			server = new BrivoVio(new Logging(null), "127.0.0.1", port);
			server.StartServer();
			connect();
			connect();
			Thread.sleep(300);
			returnsInTime("StopServer", server::StopServer);
			// Null after each stop, so the next round or the tear-down does not stop it again.
			server = null;
		}
	}

}
