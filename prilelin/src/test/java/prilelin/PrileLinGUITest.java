/*
 * Tests the client window against a real BrivoVio started on a free loopback port before each
 * test. The window is built and shown on the event thread. Its private PrileLin is read by
 * reflection so tests can check the same game state, player number and connection that the window
 * drives. Tests dispatch events to the window's controls and view, paint the view into their own
 * image to check colours, and add extra PrileLin players to fill server slots. Tear-down stops the
 * server first, waits until every client sees the drop, then disconnects them all and disposes the
 * window on the event thread.
 */
package prilelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import talvovel.BrivoVio;
import talvovel.PaddlePuckGameState;
import talvovel.PrileLin;
import util.Logging;

/**
 * The client window built for real, with its view, driven through its own controls against a
 * real BrivoVio on 127.0.0.1.
 */
public class PrileLinGUITest
{
	// the view's texture colours: home zones, table, border
	private static final int HOME0 = new Color(0, 128, 0).getRGB();
	private static final int HOME1 = new Color(0, 128, 128).getRGB();
	private static final int TABLE = new Color(128, 128, 0).getRGB();
	private static final int BORDER = new Color(128, 64, 0).getRGB();

	private PrileLinGUI gui;
	private PrileLin client;
	private PrileLinView view;
	private int port;
	private BrivoVio server;
	/**
	 * Extra players made by otherPlayer, to take slots ahead of the window or fill them; close
	 * disconnects each of them.
	 */
	private final ArrayList<PrileLin> others = new ArrayList<PrileLin>();

	@Before
	public void open() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server = new BrivoVio(new Logging(null), "127.0.0.1", port);
		server.StartServer();
		EventQueue.invokeAndWait(() -> {
			// The window must be showing, because mouse() calls getLocationOnScreen, which throws
			// on a component that is not showing.
			gui = new PrileLinGUI(false);
			gui.setVisible(true);
		});
		// The field is private, so reflection reads the window's own client instead of a new one.
		Field f = PrileLinGUI.class.getDeclaredField("client");
		f.setAccessible(true);
		client = (PrileLin) f.get(gui);
		// A null name matches the first PrileLinView found at any depth.
		view = find(PrileLinView.class, null);
		// Points the window at this test's server, so buttonConnect reaches it unless a test
		// changes the field.
		field("textFieldPort").setText(Integer.toString(port));
	}

	@After
	public void close() throws Exception
	{
		// the server goes first: a player leaving while it stops is a race of its own
		returnsInTime(server::StopServer);
		// The window's client and every extra player must see the drop before any of them
		// disconnects.
		waitFor("disconnected", () -> !client.isConnected() && others.stream().noneMatch(PrileLin::isConnected));
		client.StopRegularUpdatesThread();
		client.DisconnectFromServer();
		for (PrileLin o : others) o.DisconnectFromServer();
		EventQueue.invokeAndWait(gui::dispose);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	private static void returnsInTime(Runnable call) throws InterruptedException
	{
		Thread t = new Thread(call);
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse("never returned", t.isAlive());
	}

	private <T extends Component> T find(Class<T> type, String name)
	{
		// A breadth-first search: the list grows while it is walked, and the index loop reaches
		// the children appended below.
		ArrayList<Component> all = new ArrayList<Component>(Arrays.asList(gui.getComponents()));
		for (int i = 0; i < all.size(); i++)
		{
			Component c = all.get(i);
			// The search returns before expanding a match, so a matching container's own children
			// are never reached.
			if (type.isInstance(c) && (name == null || name.equals(c.getName()))) return type.cast(c);
			if (c instanceof Container) all.addAll(Arrays.asList(((Container) c).getComponents()));
		}
		throw new AssertionError("no " + name);
	}

	private TextField field(String name)
	{
		return find(TextField.class, name);
	}

	private void click(String button)
	{
		Button b = find(Button.class, button);
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	private boolean logged(String message)
	{
		return Arrays.stream(find(List.class, "listLog").getItems()).anyMatch(i -> i.endsWith("> " + message));
	}

	private PrileLin otherPlayer() throws Exception
	{
		PrileLin o = new PrileLin(new Logging(null));
		others.add(o);
		o.ConnectToServer("127.0.0.1", port, 0);
		return o;
	}

	/** What the view shows: painted again until a paint isn't skipped for a running one. */
	private BufferedImage shown() throws InterruptedException
	{
		// TYPE_INT_RGB keeps every pixel opaque, so getRGB results compare equal to the opaque
		// colour constants.
		BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		waitFor("a painted view", () -> {
			// A paint may leave the image unchanged, so the view is painted again until the centre
			// pixel shows the table colour.
			view.paint(img.getGraphics());
			return img.getRGB(view.getWidth() / 2, view.getHeight() / 2) == TABLE;
		});
		return img;
	}

	/** The home zone seen at the bottom of the view: the camera's player. */
	private int nearHomeZone() throws InterruptedException
	{
		// Three pixels above the bottom edge, in the middle of the view, lies the home zone of the
		// player the camera belongs to.
		return shown().getRGB(view.getWidth() / 2, view.getHeight() - 3);
	}

	private void assertConnectedControls(boolean connected)
	{
		assertEquals(!connected, find(Button.class, "buttonConnect").isEnabled());
		assertEquals(connected, find(Button.class, "buttonDisconnect").isEnabled());
		assertEquals(!connected, field("textFieldHost").isEnabled());
		assertEquals(!connected, field("textFieldPort").isEnabled());
	}

	/** A mouse event on the view, dx pixels right of its centre on screen. */
	private void mouse(int id, int dx)
	{
		Point p = view.getLocationOnScreen();
		// The event carries both view-relative and screen coordinates, with a click count of 1 and
		// BUTTON1.
		int x = view.getWidth() / 2 + dx, y = view.getHeight() / 2;
		view.dispatchEvent(new MouseEvent(view, id, 0, 0, x, y, p.x + x, p.y + y, 1, false, MouseEvent.BUTTON1));
	}

	private static int count(BufferedImage img, Color colour, int top)
	{
		int n = 0;
		// Each scan covers x 0 to 199 and a 12-row band from top, so bands 0, 12 and 24 hold
		// green, cyan and white text.
		for (int x = 0; x < 200; x++)
			for (int y = top; y < top + 12; y++)
				if (img.getRGB(x, y) == colour.getRGB()) n++;
		return n;
	}

	@Test
	public void viewShowsTableBordersZonesPaddlesPuckScoresAndClock() throws Exception
	{
		BufferedImage img = shown();
		int w = img.getWidth(), h = img.getHeight();
		// Bottom centre shows player ONE's home zone, and five pixels in from the left shows the
		// border.
		assertEquals(HOME0, img.getRGB(w / 2, h - 3));
		assertEquals(BORDER, img.getRGB(5, h - 3));
		assertEquals(new Color(128, 128, 255).getRGB(), img.getRGB(w / 2, h - 60));
		// Near the top and left of centre, the far home zone appears in its own colour.
		assertEquals(HOME1, img.getRGB(w / 2 - 60, 10));
		// not in play during the countdown, the puck is drawn half see-through over the table
		assertTrue("puck", Arrays.stream(img.getRGB(0, 0, w, h / 2, null, 0, w)).mapToObj(Color::new)
				.anyMatch(c -> Math.abs(c.getRed() - 96) <= 1 && Math.abs(c.getGreen() - 96) <= 1 && Math.abs(c.getBlue() - 32) <= 1));
		// The bands should hold green, cyan and white text: scores and clock.
		assertTrue(count(img, Color.GREEN, 0) > 0 && count(img, Color.CYAN, 12) > 0 && count(img, Color.WHITE, 24) > 0);
	}

	@Test
	public void localPlayRunsTheMatchInTheClient() throws Exception
	{
		// A negative seconds-left means the countdown has ended and the paddle takes input.
		waitFor("the local countdown", () -> client.getSecondsLeft() < 0);
		int before = client.getGameState().getGamecycle();
		client.AccumulateDesiredPaddleDisplacement(3f, 0f);
		// A displacement of 3 along x should move paddle ONE to x = 3.
		waitFor("paddle ONE moved", () -> client.getGameState().getPaddlePosition(0)[0] == 3f);
		// The game cycle moved on while nothing was connected, showing the client runs the match
		// on its own.
		assertTrue(client.getGameState().getGamecycle() > before);
	}

	@Test
	public void clickGrabsThePaddleAndAClickOrLostFocusReleasesIt() throws Exception
	{
		// The first release over the view grabs the paddle and sets a custom cursor.
		mouse(MouseEvent.MOUSE_RELEASED, 0);
		assertEquals(Cursor.CUSTOM_CURSOR, gui.getCursor().getType());
		mouse(MouseEvent.MOUSE_MOVED, 10);
		// A 10-pixel move right of centre while grabbed is expected to show as paddle x = 3.
		waitFor("paddle ONE moved by the mouse", () -> client.getGameState().getPaddlePosition(0)[0] == 3f);

		// A second release lets go: the default cursor returns, and a further move leaves x at 3
		// after 100 ms.
		mouse(MouseEvent.MOUSE_RELEASED, 0);
		assertEquals(Cursor.DEFAULT_CURSOR, gui.getCursor().getType());
		mouse(MouseEvent.MOUSE_MOVED, 10);
		Thread.sleep(100);
		assertEquals(3f, client.getGameState().getPaddlePosition(0)[0], 0f);

		// After grabbing again, losing window focus alone must bring back the default cursor.
		mouse(MouseEvent.MOUSE_RELEASED, 0);
		gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_LOST_FOCUS));
		assertEquals(Cursor.DEFAULT_CURSOR, gui.getCursor().getType());
	}

	@Test
	public void connectTakesAPlayerTurnsTheCameraAndLocksTheControls() throws Exception
	{
		// The extra player takes slot 0 first, so the window joins as player TWO with number 1.
		otherPlayer();
		click("buttonConnect");
		assertTrue(logged("Connected as player TWO"));
		assertEquals(1, client.getPlayerNumber());
		assertConnectedControls(true);
		// The camera has turned, so player TWO's home zone is now at the bottom of the view.
		assertEquals(HOME1, nearHomeZone());
	}

	@Test
	public void failedConnectIsLoggedAndTheControlsComeBack() throws Exception
	{
		// An empty port makes the connect fail, and the controls stay unlocked.
		field("textFieldPort").setText("");
		click("buttonConnect");
		assertTrue(logged("Failed to connect. Check cable/port/server/firewall/etc..."));
		assertConnectedControls(false);

		// Two extra players fill both slots, so the next connect is refused by the server.
		otherPlayer();
		otherPlayer();
		// Clearing the log means the message asserted next can only come from this second attempt.
		find(List.class, "listLog").removeAll();
		field("textFieldPort").setText(Integer.toString(port));
		click("buttonConnect");
		assertTrue(logged("Failed to connect. Check cable/port/server/firewall/etc..."));
		assertFalse(client.isConnected());
		assertConnectedControls(false);
	}

	@Test
	public void whileConnectedInputGoesToTheServerAndItsStateIsShown() throws Exception
	{
		click("buttonConnect");
		assertEquals(0, client.getPlayerNumber());
		PaddlePuckGameState gs = server.getGameState();
		// The server's state is written under its own lock.
		synchronized (gs)
		{
			gs.setPaddlePosition(1, 7f, 0f, 100f);
		}
		// Grabbing and moving while connected should move paddle ONE on the server, not only
		// locally.
		mouse(MouseEvent.MOUSE_RELEASED, 0);
		mouse(MouseEvent.MOUSE_MOVED, 10);
		waitFor("paddle ONE moved on the server", () -> gs.getPaddlePosition(0)[0] == 3f);
		// The client must then show the server's positions for both paddles and the server's
		// seconds-left.
		waitFor("the server's state at the client", () -> client.getGameState().getPaddlePosition(0)[0] == 3f
				&& client.getGameState().getPaddlePosition(1)[0] == 7f && client.getSecondsLeft() == gs.getSecondsLeft());
	}

	@Test
	public void disconnectReturnsToLocalPlayAndPlayerOnesCamera() throws Exception
	{
		otherPlayer();
		click("buttonConnect");
		assertEquals(HOME1, nearHomeZone());
		// The disconnect must return within 5 s.
		returnsInTime(() -> click("buttonDisconnect"));
		assertFalse(client.isConnected());
		assertConnectedControls(false);
		// After disconnecting, the camera goes back to player ONE, and local play takes paddle
		// input again.
		assertEquals(HOME0, nearHomeZone());
		client.AccumulateDesiredPaddleDisplacement(3f, 0f);
		waitFor("paddle ONE moved locally", () -> client.getGameState().getPaddlePosition(0)[0] == 3f);
	}

	@Test
	public void serverLeavingResetsTheControls() throws Exception
	{
		click("buttonConnect");
		assertConnectedControls(true);
		// When the server stops on its own, the client must notice and unlock the controls without
		// any click.
		returnsInTime(server::StopServer);
		waitFor("controls reset", () -> !client.isConnected() && find(Button.class, "buttonConnect").isEnabled());
		assertConnectedControls(false);
	}

	@Test
	public void portFieldsTakeDigitsAndBackspaceUpToFiveCharacters()
	{
		// Both port fields follow the same rule.
		for (TextField f : new TextField[] {field("textFieldPort"), field("tbLocalPort")})
		{
			// At four characters, 'x' is consumed and '1' passes; at five, '1' is consumed and
			// backspace still passes.
			f.setText("4200");
			assertTrue(typed(f, 'x'));
			assertFalse(typed(f, '1'));
			f.setText("42001");
			assertTrue(typed(f, '1'));
			assertFalse(typed(f, '\b'));
		}
	}

	/** Whether the field's key listener consumed the typed character. */
	private static boolean typed(TextField field, char c)
	{
		KeyEvent e = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
		// The listeners are called directly, so the text stays as set and only the consumed flag
		// reports the decision.
		for (KeyListener l : field.getKeyListeners()) l.keyTyped(e);
		return e.isConsumed();
	}

}
