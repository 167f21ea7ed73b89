/*
 * Builds an AWT window for a Paddle Puck game client: a view panel, host and port fields, Connect
 * and Disconnect buttons, and a log list. The constructor wraps the log list in a Logging object
 * and creates the PrileLin client with it. It then builds a PrileLinView sized to the laid-out
 * panel, adds the view to the panel, hands it to the client and starts the client's regular update
 * thread. Connect and Disconnect drive the client and switch the controls through setGUIstate, and
 * they point the view's camera at the player or at the whole field. main turns on antialiasing
 * when it sees "/aa" and opens the window on the event-dispatch thread.
 */
package prilelin;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import sellaNor.GUIComponentHandlers;

import talvovel.PrileLin;

import util.Logging;

/**
 * Paddle Puck Client GUI.
 *
 * Graphical version of the Paddle Puck Client.
 *
 * - can connect to server / disconnect
 * - handles user actions
 * - displays client-side game background logic messages in a text listbox
 *
 */
public class PrileLinGUI extends Frame
{
	/**
	 * Stays null if the constructor's try block fails before the view is built; Connect checks for
	 * null before using it.
	 */
	private PrileLinView view = null;
	/**
	 * Stays null if the PrileLin constructor throws; exitForm checks for that before stopping the
	 * client.
	 */
	private PrileLin client = null;
	private Logging logging = null; // class for logging to GUI

	/**
	 * Creates new form for the client
	 */
	public PrileLinGUI(boolean antialias)
	{
		// create the controls
		initComponents();

		// %1$d needs PrileLin.Version to be an integer type, or String.format throws.
		setTitle(String.format("Paddle Puck Client (%1$d)",PrileLin.Version));
		
		// listLog lives in GUI and logging object wraps accessing it
		logging = new Logging(listLog);
		
		// The client is built first because the view takes it as an argument. The panel's width
		// and height are read after initComponents has called pack, so the view gets the panel's
		// laid-out size rather than zero.
		try
		{
			client = new PrileLin(logging);
			// ... now add the shared view and set up
			view = new PrileLinView(logging,this,client,panelView.getWidth(),panelView.getHeight(),antialias);

			panelView.add(view);
		    // The view is handed to the client before the update thread is started.
		    client.setView(view);
		    client.StartRegularUpdatesThread();
		}
		catch(Exception exc)
		{
			// Any failure here, including from building the view or starting the thread, is only
			// logged. The window still opens, possibly with client or view left null.
			logging.LogException(exc); // log the exception
		}
	}

	public void Connect()
	{
		try
		{
			// parseInt throws NumberFormatException on empty or non-numeric text, for example
			// "42a". This happens before setGUIstate(true), so the catch below leaves the inputs
			// editable. The port range is not checked here.
			int port = Integer.parseInt(textFieldPort.getText());
			int localPort = Integer.parseInt(textFieldLocalPort.getText());
			// The inputs are locked before the connect attempt; if ConnectToServer throws, the
			// catch restores them with setGUIstate(false).
			setGUIstate(true); // when connected....
			logging.LogMessage("trying to connect...");
				// The local port is passed even though its field is hidden, so it is the default
				// 42001 unless that text is changed.
				client.ConnectToServer(textFieldHost.getText(),port,localPort);
				// ... set the view to this player
				if (view != null) view.SetCameraToPlayer(client.getPlayerNumber());
		}
		catch(Exception exc)
		{
			logging.LogException(exc); // log the exception
			logging.LogMessage("Failed to connect. Check cable/port/server/firewall/etc...");
			setGUIstate(false); // setting things back to default if we failed
		}
	}

	public void Disconnect()
	{
		// The client is disconnected first; the controls are then switched back to their
		// not-connected state.
		client.DisconnectFromServer();
		setGUIstate(false); // when disconnected....
		view.SetCameraToPlayer(0); // ... show entire field
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{

		listLog = new List();
		labelHost = new Label();
		textFieldHost = new TextField();
		labelPort = new Label();
		textFieldPort = new TextField();
		buttonConnect = new Button();
		buttonDisconnect = new Button();
		panelView = new Panel();
		labelInstructions = new Label();
		lblLocalPort = new Label();
		textFieldLocalPort = new TextField();

		// The frame cannot be resized, so the panel size the constructor reads after pack is the
		// size the view keeps.
		setMinimumSize(new java.awt.Dimension(640, 480));
		setResizable(false);
		// Only focus loss does anything, and it ends the view's mouse capture through
		// formWindowLostFocus.
		addWindowFocusListener(new java.awt.event.WindowFocusListener() {
			public void windowGainedFocus(java.awt.event.WindowEvent evt)
			{
			}
			public void windowLostFocus(java.awt.event.WindowEvent evt)
			{
				formWindowLostFocus(evt);
			}
		});
		// Closing the window goes to exitForm, which ends the whole process.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				exitForm(evt);
			}
		});

		listLog.setName("listLog"); // NOI18N

		labelHost.setName("labelHost"); // NOI18N
		labelHost.setText("Host:");

		textFieldHost.setName("textFieldHost"); // NOI18N
		textFieldHost.setText("127.0.0.1");

		labelPort.setName("labelPort"); // NOI18N
		labelPort.setText("Host-Port:");

		textFieldPort.setName("textFieldPort"); // NOI18N
		textFieldPort.setText("42000");
		// Both port fields route key presses to the same shared handler in GUIComponentHandlers.
		textFieldPort.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
				textFieldPortKeyTyped(evt);
			}
		});

		buttonConnect.setLabel("Connect");
		buttonConnect.setName("buttonConnect"); // NOI18N
		buttonConnect.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				buttonConnectActionPerformed(evt);
			}
		});

		// Disconnect starts disabled, which matches what setGUIstate(false) sets.
		buttonDisconnect.setEnabled(false);
		buttonDisconnect.setLabel("Disconnect");
		buttonDisconnect.setName("buttonDisconnect"); // NOI18N
		buttonDisconnect.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				buttonDisconnectActionPerformed(evt);
			}
		});

		panelView.setName("panelView"); // NOI18N

		GroupLayout panelViewLayout = new GroupLayout(panelView);
		panelView.setLayout(panelViewLayout);
		// The gaps give the empty panel a preferred size of 620 by 310 that may grow up to
		// Short.MAX_VALUE.
		panelViewLayout.setHorizontalGroup(
			panelViewLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0, 620, Short.MAX_VALUE)
		);
		panelViewLayout.setVerticalGroup(
			panelViewLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGap(0, 310, Short.MAX_VALUE)
		);

		labelInstructions.setAlignment(Label.CENTER);
		labelInstructions.setText("click anywhere in the view below to grab the paddle / move mouse to move paddle / click again to release paddle"); // NOI18N

		lblLocalPort.setName("lblLocalPort"); // NOI18N
		lblLocalPort.setText("Local-Port:");
		// The local port label and field are hidden but still exist, and Connect still reads the
		// field.
		lblLocalPort.setVisible(false);

		textFieldLocalPort.setName("tbLocalPort");
		textFieldLocalPort.setText("42001");
		textFieldLocalPort.setVisible(false);
		textFieldLocalPort.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
				textFieldLocalPortKeyTyped(evt);
			}
		});

		// From top to bottom: the instructions, the view panel taking the spare height, one row of
		// connection controls, and the log list.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(listLog, GroupLayout.DEFAULT_SIZE, 620, Short.MAX_VALUE)
					.addComponent(panelView, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(labelInstructions, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 620, Short.MAX_VALUE)
					.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
						.addComponent(labelHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(textFieldHost, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(labelPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(textFieldPort, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lblLocalPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(textFieldLocalPort, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
						.addGap(26, 26, 26)
						.addComponent(buttonConnect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(buttonDisconnect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(labelInstructions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(panelView, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(buttonConnect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(buttonDisconnect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(textFieldHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(textFieldPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblLocalPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(textFieldLocalPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(listLog, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		// pack sizes the frame to its preferred layout and gives panelView its bounds before the
		// constructor reads them.
		pack();
	}

	private void exitForm(java.awt.event.WindowEvent evt)
	{
		// Exiting stops the update thread and calls disconnect whether or not a connection was
		// ever made, then ends the process, also when the client could not be created.
		if (client != null)
		{
			client.StopRegularUpdatesThread();
			client.DisconnectFromServer();
		}
		// Exits with status 0 whether or not stopping and disconnecting worked.
		System.exit(0);
	}

	private void textFieldPortKeyTyped(java.awt.event.KeyEvent evt)
	{
		GUIComponentHandlers.PortTextFieldKeyTyped(evt);
	}

	private void buttonConnectActionPerformed(java.awt.event.ActionEvent evt)
	{
		Connect();
	}

	private void buttonDisconnectActionPerformed(java.awt.event.ActionEvent evt)
	{
		Disconnect();
	}

	private void formWindowLostFocus(java.awt.event.WindowEvent evt)
	{
		// When the window loses focus, mouse capture is released so the paddle is no longer
		// grabbed.
		view.setMouseCaptured(false);
	}

	private void textFieldLocalPortKeyTyped(java.awt.event.KeyEvent evt)
	{
		GUIComponentHandlers.PortTextFieldKeyTyped(evt);
	}

	/**
	 * The Connect and Disconnect buttons are always set to opposite enabled states, and the host
	 * and port fields are editable only in the not-connected state.
	 */
	private void setGUIstate(boolean connected)
	{
		if(connected)
		{
			// coming from disconnect/not-connected
			textFieldPort.setEnabled(false);
			textFieldLocalPort.setEnabled(false);
			textFieldHost.setEnabled(false);
			buttonConnect.setEnabled(false); // only Disconnect is available
			buttonDisconnect.setEnabled(true);
		}
		else
		{
			// coming from connected
			textFieldPort.setEnabled(true);
			textFieldLocalPort.setEnabled(true);
			textFieldHost.setEnabled(true);
			buttonConnect.setEnabled(true); // reset back to default value
			buttonDisconnect.setEnabled(false); // reset back to default value
		}
	}

	/**
	 * Static because main sets it before any frame exists; the Runnable then reads it when it
	 * builds the frame.
	 */
	private static boolean antialias = false;

	private Button buttonConnect;
	private Button buttonDisconnect;
	private Label labelInstructions;
	private Label labelHost;
	private Label labelPort;
	private Label lblLocalPort;
	private List listLog;
	private Panel panelView;
	private TextField textFieldHost;
	private TextField textFieldLocalPort;
	private TextField textFieldPort;

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{

		// An argument must equal "/aa" exactly, case included, to turn on antialiasing. Other
		// arguments are ignored, and repeating the flag changes nothing.
		for(int i = 0;i < args.length;i++)
		{
			if(args[i].compareTo("/aa") == 0)
			{
				antialias = true;
			}
		}

		/*
		 * Create and show the GUI on the event-dispatching thread.
		 */
		java.awt.EventQueue.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				// Runs on the event-dispatch thread because of invokeLater, so the components are
				// created and shown there.
				new PrileLinGUI(antialias).setVisible(true);
			}
		});
	}
}
