/*
 * Runs a two-player game server over a listening socket that the constructor binds with a
 * one-second accept timeout, plus two threads built by reflection and started by StartServer. The
 * connection thread fills two player slots and resets the shared game state when both become
 * filled. Once both are filled, it accepts further connections with player number -1 and does not
 * keep them. The update thread advances the game state about every 20 ms and then sends each
 * connected client positions, plus puck state, seconds left and scores when these changed or a
 * reset was flagged, with a heartbeat every 25th tick. StopServer clears the run flag, closes the
 * clients, joins both threads and closes the socket.
 */
package talvovel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import sellaNor.IBrivoVioView;

import util.Logging;
import util.SimpleRunnable;

public final class BrivoVio {
	
	// service command implementation
	// ===============================
	
	private volatile boolean serverRunning = false;
	private Thread connectionInitiator = null;
	private Thread heartbeatsandgamestateupdates = null;
	/**
	 * Used only for the heartbeat period, 50 / 2 = 25 ticks; the tick rate itself comes from the
	 * 20 ms sleep in the update loop.
	 */
	private final int updatesPerSecond = 50;
	private volatile boolean cpuControlPaddle1 = false;
	/**
	 * Set when a client joins, when the match resets, or through setMatchWasReset; the update
	 * thread consumes it so that clients get scores, seconds left and puck state.
	 */
	private final AtomicBoolean matchWasReset = new AtomicBoolean(false);
	
	private Logging logging = null;
	
	// server implementation
	// =====================
	public static volatile int Version = 100;
	private int serverPort = 42000;
	private ServerSocket serverSocket = null;
	/**
	 * The slot index is the player number given to each connection; null marks a free slot.
	 */
	private final PaddlePuckConnectionServerSide[] client = new PaddlePuckConnectionServerSide[2];
	/**
	 * Separate objects, so each slot has its own monitor; the update thread sends only while
	 * holding the slot's monitor.
	 */
	private final Integer[] clientLock = new Integer[] {new Integer(0), new Integer(1)};
	private final PaddlePuckGameState gamestate = new PaddlePuckGameState();
	private IBrivoVioView view = null;
	
	// methods
	// =======
	
	public BrivoVio(Logging logging, String ip, int port) throws IOException, Exception {
		this.logging = logging;
		this.serverPort = port;
		this.serverSocket = new ServerSocket();
		this.serverSocket.setReuseAddress(true);
		// "*" binds the port on all local addresses.
		if (ip.compareTo("*")==0)
			this.serverSocket.bind(new InetSocketAddress(this.serverPort));
		else
			this.serverSocket.bind(new InetSocketAddress(ip, this.serverPort));
		// accept then waits at most 1000 ms before it throws SocketTimeoutException, which lets
		// the connection loop recheck serverRunning.
		this.serverSocket.setSoTimeout(1000);
		this.client[0] = null;
		this.client[1] = null;
		// getMethod resolves both run methods by name here, so renaming either method makes the
		// constructor throw.
		this.connectionInitiator = SimpleRunnable.CreateThread(this, "RunConnectionInitiatorThread", "connectionInitiator");
		this.heartbeatsandgamestateupdates = SimpleRunnable.CreateThread(this, "RunHeartbeatsAndGameStateUpdatesThread", "heartbeats");
	}
	
	/**
	 * Ignored while the server runs, so the update thread does not see the view change mid-run.
	 */
	public void setView(IBrivoVioView view) {
		if(!this.serverRunning)
			this.view = view;
	}
	
	public void setCPUcontrolPaddle1(boolean newValue) {
		this.cpuControlPaddle1 = newValue;
	}
	
	public PaddlePuckGameState getGameState() {
		return this.gamestate;
	}
	
	/**
	 * A Thread can be started only once, so a second call, or a call after StopServer, throws
	 * IllegalThreadStateException.
	 */
	public void StartServer() {
		this.serverRunning = true;
		this.connectionInitiator.start();
		this.heartbeatsandgamestateupdates.start();
		this.logging.LogMessage("Server started.");
	}
	
	public void StopServer() {
		this.serverRunning = false;
		// Takes the same array lock as the disconnect handler, so a client-side disconnect cannot
		// clear slots during this loop.
		synchronized(this.client) {
			for(int i = 0; i < 2; i++) if(this.client[i] != null) {
				try {
					// Requested before the close message, so the player's reply isn't taken as a
					// second disconnect.
					this.client[i].StopProcessingClientMessages(false);
					this.client[i].SendCloseConnection();
					this.client[i].Close();
					this.client[i].StopProcessingClientMessages(true);
				}
				catch(Exception e) {
					this.logging.LogException(e);
				}
				finally {
					this.client[i] = null;
				}
			}
		}
		this.logging.LogMessage("joining heartbeats and gamestate updates thread...");
		try {
			this.heartbeatsandgamestateupdates.join();
		} catch (InterruptedException ex) {
			this.logging.LogException(ex);
		}
		this.logging.LogMessage("joining connectionInitiator thread...");
		try { this.connectionInitiator.join(); } catch(InterruptedException ie) { this.logging.LogException(ie); }
		try {
			this.logging.LogMessage("closing server socket...");
			// Closed only after both threads have been joined, so no accept is pending on it.
			this.serverSocket.close();
		}
		catch(Exception e) { this.logging.LogException(e); }
		this.logging.LogMessage("Server stopped.");
	}
	
	
	public void setMatchWasReset(boolean matchWasReset) {
		this.matchWasReset.set(matchWasReset);
	}
	
	public void RunHeartbeatsAndGameStateUpdatesThread() {
		int count = 0;
		boolean wasReset = false;
		while(this.serverRunning) {
				try {
					// first update gamestate...
					int psPre = 0;
					int psPost = 0;
					int[] sPre = new int[2]; 
					int[] sPost = new int[2];
					int preSecs = 0; 
					int postSecs = 0;
					synchronized(this.gamestate) {
						psPre = this.gamestate.getPuckState();
						sPre[0] = this.gamestate.getScore(0);
						sPre[1] = this.gamestate.getScore(1);
						preSecs = this.gamestate.getSecondsLeft();
						this.gamestate.Update(this.cpuControlPaddle1);
						psPost = this.gamestate.getPuckState();
						sPost[0] = this.gamestate.getScore(0);
						sPost[1] = this.gamestate.getScore(1);
						postSecs = this.gamestate.getSecondsLeft();
						// Taken and cleared in one step, so a reset flagged during the sends below
						// goes out next tick; one taken stays pending until a tick's sends complete.
						wasReset = this.matchWasReset.getAndSet(false) || wasReset;
						// count cycles through 0 to 24 and sends a heartbeat at 0: one every 25
						// ticks, about every half second at 20 ms per tick.
						count = (count + 1) % (this.updatesPerSecond / 2);
					}
					if(this.view != null)
						this.view.SignalGameStateChanged(this.gamestate);
					// ...then send updates to all connected clients
					for(int i = 0; i < 2; i++) if(this.client[i] != null) {
						synchronized(this.clientLock[i]) {
							if(this.client[i] == null) continue;
							if(count == 0)
								this.client[i].SendHeartbeat();
							this.client[i].SendGameStatePositionsUpdate(this.gamestate);
							if(psPre != psPost)
								this.client[i].SendGameStatePuckStateUpdate(this.gamestate);
							if(preSecs != postSecs)
								this.client[i].SendGameStateMatchSecondsLeft(this.gamestate);
							// A score change or reset resends scores, seconds left and puck state
							// together; after a reset, all three go out even if nothing else
							// changed.
							if(sPre[0] != sPost[0] || sPre[1] != sPost[1] || wasReset) {
								this.client[i].SendGameStateScoresUpdate(this.gamestate);
								this.client[i].SendGameStateMatchSecondsLeft(this.gamestate);
								this.client[i].SendGameStatePuckStateUpdate(this.gamestate);
							}
							
						}
					}
					// signal match was reset
					wasReset = false;
				}
				catch(Exception e) {
					this.logging.LogException(e);
				}
				
				// This sleep sets the tick rate of about 50 updates per second, not counting the
				// time a tick takes.
				try { Thread.sleep(20); }
				catch(InterruptedException ex) {
					this.logging.LogException(ex);
				}
		}
	}
	
	public void RunConnectionInitiatorThread() {
		while(this.serverRunning) {
			Thread.yield();
			try {
				/*
				 * accept two clients
				 */
				boolean acceptDummy = false;
				// Slot states are recorded before accepting, so a change to both slots filled can
				// be detected below.
				boolean preC0con = this.client[0] != null;
				boolean preC1con = this.client[1] != null;
				// Slots are filled in order: while slot 0 is empty, each accept timeout throws out
				// of the loop, so slot 1 is tried only after slot 0 is filled.
				for(int i = 0; i < 2; i++) if(this.client[i] == null) {
					synchronized(this.clientLock[i]) {
						// Assigned and started under the slot lock, so the update thread sees
						// either no client or one already processing messages.
						this.client[i] = new PaddlePuckConnectionServerSide(this, this.serverSocket.accept(), Version, i, this.logging);
						this.client[i].StartProcessingClientMessages();
						this.matchWasReset.set(true);
					}
					
					this.logging.LogMessage(String.format("player %1$s connected.", (i == 0 ? "ONE" : "TWO") ));
				}
				/*
				 * are two clients present?
				 */
				boolean postC0con = this.client[0] != null;
				boolean postC1con = this.client[1] != null;
				// Example: before (true, false), after (true, true) gives a reset; if both were
				// already filled before, there is no reset.
				if(postC0con && postC1con && (!preC0con || !preC1con)) {
					// both clients connected after one or both of them disconnected previously?
					// then reset gamestate since a new match can now be started...
					synchronized(this.gamestate) {
						this.gamestate.Reset();
						this.matchWasReset.set(true);
					}
				}
				/*
				 * accept and ignore
				 */
				acceptDummy = this.client[0] != null && this.client[1] != null;
				if(acceptDummy) {
					new PaddlePuckConnectionServerSide(this, this.serverSocket.accept(), Version, -1, this.logging);
				}
			}
			catch(SocketTimeoutException e) { 
				// expected whenever no connection arrives within the socket timeout
				this.logging.LogMessage("waiting for connections...");
			}
			catch(Exception e) {
				this.logging.LogException(e);
			}
		}
	}
	
	public void HandleClientDisconnectedByMessage(int playerNumber)
	{
		// Player numbers outside 0 and 1, such as the -1 given to extra connections, are ignored.
		if(playerNumber >= 0 && playerNumber < 2) {
			synchronized(this.client) {
				// Closed and cleared under the slot's lock too, which the update thread holds while it
				// sends, so it never sends to a closed or cleared slot.
				synchronized(this.clientLock[playerNumber]) {
					try {
						if(this.client[playerNumber] != null) {
							this.client[playerNumber].Close();
							this.client[playerNumber].StopProcessingClientMessages(false);
							this.logging.LogMessage(String.format("Player %1$s disconnected.", (playerNumber == 0 ? "ONE" : "TWO"))); 
						}
					}
					catch(Exception e) {
						this.logging.LogException(e);
					}
					finally {
						// The slot is cleared even if closing throws, so the connection thread can
						// accept a new player into it.
						this.client[playerNumber] = null;
					}
				}
			}
		}
	}
	
	/**
	 * Each of the three disconnect causes logs its reason and then takes the same path as a
	 * disconnect message.
	 */
	public void HandleClientDisconnectedByTimeout(int playerNumber) {
		this.logging.LogMessage(String.format("Disconnecting player %1$s due to SocketTimeoutException...", (playerNumber == 0 ? "ONE" : "TWO")));
		HandleClientDisconnectedByMessage(playerNumber);
	}
	
	public void HandleClientDisconnectedByEndOfStream(int playerNumber) {
		this.logging.LogMessage(String.format("Disconnecting player %1$s due to EOFException on incoming data stream...", (playerNumber == 0 ? "ONE" : "TWO")));
		HandleClientDisconnectedByMessage(playerNumber);
	}
	
	public void HandleClientDisconnectedByIOError(int playerNumber) {
		this.logging.LogMessage(String.format("Disconnecting player %1$s due to IOException on incoming data stream...", (playerNumber == 0 ? "ONE" : "TWO")));
		HandleClientDisconnectedByMessage(playerNumber);
	}
	
	public void HandleDesiredPaddleDisplacementMessage(int playerNumber, float dx, float dz) {
		synchronized(this.gamestate) {
			// Player 1's input is negated on both axes, so dx 0.5, dz -0.2 becomes -0.5, 0.2;
			// player 0's is passed unchanged.
			this.gamestate.setDesiredPaddleDisplacement(playerNumber, (playerNumber == 0 ? dx : -dx), (playerNumber == 0 ? dz : -dz));
		}
	}
}
