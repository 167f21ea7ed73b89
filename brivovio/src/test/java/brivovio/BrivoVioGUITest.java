package brivovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import talvovel.PaddlePuckGameState;
import talvovel.PrileLin;
import util.Logging;

/**
 * The server window built for real and driven through its own controls, with real PrileLin
 * clients on 127.0.0.1.
 */
public class BrivoVioGUITest
{
	/**
	 * A fresh window for each test, built in open and disposed in close.
	 */
	private BrivoVioGUI gui;
	private int port;
	/**
	 * Each client made by connect, so close can shut every one of them down after the server
	 * stops.
	 */
	private final ArrayList<PrileLin> clients = new ArrayList<PrileLin>();

	@Before
	public void open() throws Exception
	{
		// invokeAndWait builds the window on the event thread and returns only once it exists, so
		// the tests never see gui as null.
		EventQueue.invokeAndWait(() -> gui = new BrivoVioGUI());
		// Binding port 0 lets the system pick a free port, and the try closes that socket so the
		// server can bind the number later.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
	}

	@After
	public void close() throws Exception
	{
		// the server goes first: a player leaving while it stops is a race of its own
		returnsInTime("clean-up", () -> {
			// The click happens only while the button is enabled, because tests that never started
			// the server or already stopped it leave it disabled; returnsInTime fails the
			// tear-down if the click does not return within 5 s.
			if (button("Stop Server").isEnabled()) click(button("Stop Server"));
		});
		for (PrileLin c : clients)
		{
			// Each client must see its connection closed by the server before its update thread is
			// stopped and it disconnects.
			waitFor("players dropped", () -> !c.isConnected());
			c.StopRegularUpdatesThread();
			c.DisconnectFromServer();
		}
		gui.dispose();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked before any sleep, so a condition that already holds returns at
		// once.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	private static void returnsInTime(String what, Runnable call) throws InterruptedException
	{
		Thread t = new Thread(call);
		// As a daemon thread, a hung call does not keep the JVM alive after the assertion below
		// fails.
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(what + " never returned", t.isAlive());
	}

	/** The component of that type whose name, or label, is given. */
	private <T extends Component> T find(Class<T> type, String nameOrLabel)
	{
		// Only the window's direct children are searched, and the first match wins.
		for (Component c : gui.getComponents())
		{
			// Buttons and checkboxes match on their label as well as their name; every other type
			// matches on its name only.
			String label = c instanceof Button ? ((Button) c).getLabel() : c instanceof Checkbox ? ((Checkbox) c).getLabel() : null;
			if (type.isInstance(c) && (nameOrLabel.equals(c.getName()) || nameOrLabel.equals(label))) return type.cast(c);
		}
		throw new AssertionError("no " + nameOrLabel);
	}

	private Button button(String label)
	{
		return find(Button.class, label);
	}

	private static void click(Button b)
	{
		// dispatchEvent runs the button's action listeners on the calling thread before it
		// returns, so callers can assert on the result right after the click.
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	private boolean logged(String message)
	{
		// Log lines end in "> " followed by the message, so only that suffix is compared and
		// whatever comes before it is ignored.
		return Arrays.stream(find(List.class, "listLog").getItems()).anyMatch(i -> i.endsWith("> " + message));
	}

	private void startServer()
	{
		find(TextField.class, "textFieldPort").setText(Integer.toString(port));
		click(button("Start Server"));
		// The start must already be logged when the click returns, because nothing here waits for
		// it.
		assertTrue(logged("Server started."));
	}

	private PrileLin connect() throws Exception
	{
		PrileLin c = new PrileLin(new Logging(null));
		clients.add(c);
		c.ConnectToServer("127.0.0.1", port, 0);
		return c;
	}

	private void assertRunningControls(boolean running)
	{
		// While running, the start button, port field and adapter choice are disabled and the stop
		// button is enabled; while stopped, it is the other way round.
		assertEquals(!running, button("Start Server").isEnabled());
		assertEquals(running, button("Stop Server").isEnabled());
		assertEquals(!running, find(TextField.class, "textFieldPort").isEnabled());
		assertEquals(!running, find(Choice.class, "ddlServerAdapter").isEnabled());
	}

	@Test
	public void adapterListHoldsAnyFirstThenTheLocalAddresses()
	{
		Choice adapters = find(Choice.class, "ddlServerAdapter");
		assertEquals("*", adapters.getItem(0));
		assertEquals("*", adapters.getSelectedItem());
		boolean loopback = false;
		// Item 0 is "*", so the search for the loopback address starts at 1, and any later
		// position passes.
		for (int i = 1; i < adapters.getItemCount(); i++) loopback |= adapters.getItem(i).equals("127.0.0.1");
		assertTrue(loopback);
		assertEquals("42000", find(TextField.class, "textFieldPort").getText());
	}

	@Test
	public void startServerBindsAndLocksTheControlsButAnEmptyPortOnlyLogs() throws Exception
	{
		// With an empty port the click must log no start and leave every control in its stopped
		// state.
		find(TextField.class, "textFieldPort").setText("");
		click(button("Start Server"));
		assertFalse(logged("Server started."));
		assertRunningControls(false);

		startServer();
		assertRunningControls(true);
		PrileLin c = connect();
		// The first client on a new server gets player number 0.
		assertEquals(0, c.getPlayerNumber());
		waitFor("the game thread's countdown", () -> c.getSecondsLeft() < 0);
	}

	@Test
	public void canvasShowsTableHomeZonesPuckPaddlesScoresAndClock() throws Exception
	{
		startServer();
		// The back buffer is read while the game thread keeps drawing, so pixel reads see frames
		// drawn after this line.
		BufferedImage img = (BufferedImage) gui.backbuffer;
		int w = img.getWidth(), h = img.getHeight();
		// The table is taken to span 240 units across the image, giving pixels per unit; for
		// example, a 480-pixel-wide image gives 2, so a point 50 units right of centre is at cx +
		// 100.
		float unit = w / 240f;
		int cx = w / 2, cy = h / 2;
		// Drawing happens on another thread, so the first frame is polled for rather than read
		// once.
		waitFor("the puck drawn red while not in play", () -> img.getRGB(cx, cy) == Color.RED.getRGB());
		assertEquals(Color.ORANGE.getRGB(), img.getRGB(cx + (int) (50 * unit), cy));
		assertEquals(Color.GREEN.getRGB(), img.getRGB(cx - (int) (112 * unit), cy + (int) (30 * unit)));
		assertEquals(Color.CYAN.getRGB(), img.getRGB(cx + (int) (112 * unit), cy + (int) (30 * unit)));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(cx - (int) (105 * unit), cy));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(cx + (int) (105 * unit), cy));
		// White is looked for in x 150 to 249 and y 0 to 11, and cyan in x 0 to 99 and y 11 to 20.
		assertTrue("scores and clock", countColour(img, Color.WHITE, 150, 0, 100, 12) > 0 && countColour(img, Color.CYAN, 0, 11, 100, 10) > 0);

		click(button("Stop Server"));
		// After the stop, a new state is updated until its puck state is 0 and is passed straight
		// to the window, which should draw the puck dark gray at that state's position.
		PaddlePuckGameState gs = new PaddlePuckGameState();
		while (gs.getPuckState() != 0) gs.Update(false);
		gui.SignalGameStateChanged(gs);
		// Element 2 of the puck position is scaled by unit into a horizontal pixel offset from the
		// centre.
		int puckX = cx + (int) (gs.getPuckPosition()[2] * unit);
		assertEquals(Color.DARK_GRAY.getRGB(), img.getRGB(puckX, cy));
	}

	private static int countColour(BufferedImage img, Color colour, int x, int y, int w, int h)
	{
		int n = 0;
		// The count covers x from x to x + w - 1 and y from y to y + h - 1, so the rectangle must
		// lie inside the image or getRGB throws.
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (img.getRGB(i, j) == colour.getRGB()) n++;
		return n;
	}

	@Test
	public void resetGameStateIsPushedToThePlayers() throws Exception
	{
		startServer();
		PrileLin one = connect();
		PrileLin two = connect();
		waitFor("the pushes on joining", () -> one.getSecondsLeft() < 0 && two.getSecondsLeft() < 0);
		// The 200 ms lets the pushes from joining arrive first, so they do not overwrite the score
		// set next.
		Thread.sleep(200);
		for (PrileLin c : clients) c.getGameState().setScore(0, 3);
		// The score is set only in each client's own copy, and the pause checks that nothing
		// overwrote it before reset is clicked.
		Thread.sleep(100);
		assertEquals(3, one.getGameState().getScore(0));
		click(find(Button.class, "btnResetGameState"));
		// Only a reset pushed from the server can bring both clients' copies back to 0.
		waitFor("scores back to 0", () -> one.getGameState().getScore(0) == 0 && two.getGameState().getScore(0) == 0);
	}

	@Test
	public void cpuControlsPlayerTwosPaddleWhenChecked() throws Exception
	{
		startServer();
		Checkbox cpu = find(Checkbox.class, "cbCPUcontrol");
		// setState fires no item listeners, so the state is set first and the matching ItemEvent
		// is dispatched by hand.
		cpu.setState(true);
		cpu.dispatchEvent(new ItemEvent(cpu, ItemEvent.ITEM_STATE_CHANGED, cpu, ItemEvent.SELECTED));
		connect();
		PrileLin two = connect();
		two.StartRegularUpdatesThread();
		// player TWO pushes sideways and forwards: the CPU keeps the paddle on the puck's x
		waitFor("paddle TWO moved forwards", () -> {
			// The input is sent again on every poll until the paddle moves.
			two.AccumulateDesiredPaddleDisplacement(1f, 1f);
			// A z below 100 shows paddle TWO has moved forwards.
			return two.getGameState().getPaddlePosition(1)[2] < 100f;
		});
		// The sideways push was overridden: paddle TWO's x equals the puck's x within 0.01.
		assertEquals(two.getGameState().getPuckPosition()[0], two.getGameState().getPaddlePosition(1)[0], 0.01f);
	}

	@Test
	public void stopServerTellsThePlayersAndGivesTheControlsBack() throws Exception
	{
		startServer();
		PrileLin one = connect();
		PrileLin two = connect();
		// The stop must return within 5 s even with two players connected.
		returnsInTime("Stop Server", () -> click(button("Stop Server")));
		assertTrue(logged("Server stopped."));
		assertRunningControls(false);
		waitFor("players dropped", () -> !one.isConnected() && !two.isConnected());
	}

	@Test
	public void portFieldTakesDigitsAndBackspaceUpToFiveCharacters()
	{
		TextField field = find(TextField.class, "textFieldPort");
		// The default text "42000" already has five characters, so 'x' and a digit are both
		// consumed (refused) while backspace passes; at "4200" a digit passes.
		assertTrue(typed(field, 'x'));
		assertTrue(typed(field, '7'));
		assertFalse(typed(field, '\b'));
		field.setText("4200");
		assertFalse(typed(field, '7'));
	}

	/** Whether the field's key listener consumed the typed character. */
	static boolean typed(TextField field, char c)
	{
		KeyEvent e = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
		// The listeners are called directly instead of dispatching the event, so the text never
		// changes and only the consumed flag shows the decision.
		for (KeyListener l : field.getKeyListeners()) l.keyTyped(e);
		return e.isConsumed();
	}

}
