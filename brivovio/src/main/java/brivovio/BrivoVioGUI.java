/*
 * Runs an AWT window that starts and stops a BrivoVio server on a chosen local address and port,
 * shows its log, and draws the game states it reports. The constructor builds the controls, ties a
 * Logging to the log list, makes an off-screen image the size of the canvas and fills the address
 * list. StartServer creates the server, registers this frame as its view and starts it; StopServer
 * stops it and drops the reference, and setGUIstate switches which controls can be used. Once
 * registered, the server can pass a game state to SignalGameStateChanged, which copies the values
 * it needs under the state's lock, scales them to canvas pixels and draws one frame off screen
 * before copying it to the canvas.
 */
package brivovio;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import sellaNor.GUIComponentHandlers;
import sellaNor.IBrivoVioView;

import talvovel.PaddlePuckGameState;
import talvovel.BrivoVio;

import util.Logging;
import util.MyMath.Cartesian2D;
import util.MyMath.Point2D;

/**
 * The server window. It picks the address and port, starts and stops a BrivoVio, shows the
 * log, and draws each game state it is sent onto a canvas.
 */
public class BrivoVioGUI extends Frame implements IBrivoVioView {
    /**
     * Set by StartServer before the server is started and set back to null by StopServer; while it
     * is null the reset and CPU-control handlers do nothing.
     */
    private BrivoVio server = null;
    private Logging logging = null;
    /**
     * True while a frame is being drawn; a SignalGameStateChanged call that arrives meanwhile
     * returns at once, so frames are dropped rather than queued. Volatile so a change made on one
     * thread is seen on another.
     */
    private volatile boolean skipPaint = false;
    /**
     * Off-screen image every frame is drawn into before being copied to the canvas. It is created
     * once, at the canvas size, and never resized.
     */
    Image backbuffer = null;

    public BrivoVioGUI() {
        // Must come first: it creates every component that the following lines use, including
        // listLog and canvasView.
        initComponents(); // update title with version
        setTitle(String.format("Paddle Puck Server (%1$d)",BrivoVio.Version));

        logging = new Logging(listLog);
        
        // pack() in initComponents has already made the canvas displayable and given it its
        // laid-out size, so createImage can return an image of that size; the frame is not
        // resizable, so the size stays valid.
        backbuffer = canvasView.createImage(canvasView.getWidth(), canvasView.getHeight());

        // "*" goes in first so that it is index 0, the entry selected below.
        ddlServerAdapter.add("*");
        try {
            // Adds every address of every interface, both IPv4 and IPv6, loopback included, in the
            // order the platform enumerates them.
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = ias.nextElement();
                    ddlServerAdapter.add(ia.getHostAddress());
                }
            }
        } catch (SocketException se) {
            // On failure the list keeps whatever was added before the exception, which is at least
            // "*".
            logging.LogMessage("Exception occured while enumerating network interfaces.");
            logging.LogException(se);
        }
        finally {
            // In finally so that an entry is selected whether or not enumeration failed; index 0
            // is always "*".
            ddlServerAdapter.select(0);
        }
    }

    private void StartServer() {
        try {
            // A port field that does not hold an int, such as an empty one, makes parseInt throw;
            // the catch below logs it, and the controls stay in the stopped state because
            // setGUIstate(true) is never reached.
            int port = Integer.parseInt(textFieldPort.getText());
            server = new BrivoVio(
                    logging, 
                    ddlServerAdapter.getSelectedItem(),
                    port);
            // Cleared before the view is attached, so the first state the new server reports gets
            // drawn.
            skipPaint = false;
            // The view is registered before the server starts, so game states reported from the
            // start can reach this frame.
            server.setView(this);
            server.StartServer();
            // Runs only if construction and StartServer completed without throwing.
            setGUIstate(true);
        } catch(Exception e) {
            logging.LogException(e);
        }
    }

    /**
     * Does nothing when no server exists, so it can also be called from exitForm when none was
     * started.
     */
    private void StopServer() {
        try {
            if(server!=null) {
                server.StopServer();
                // Reached only after StopServer returns normally; on an exception the reference
                // and the running state of the controls are left as they were.
                server = null;
                setGUIstate(false);
            }
        } catch (Exception e) {
            logging.LogException(e);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        listLog = new List();
        textFieldPort = new TextField();
        labelPort = new Label();
        buttonStartServer = new Button();
        buttonStopServer = new Button();
        btnResetGameState = new Button();
        cbCPUcontrol = new Checkbox();
        ddlServerAdapter = new Choice();
        lblNetworkInterface = new Label();
        canvasView = new Canvas();

        setLocationRelativeTo(null);
        setMinimumSize(new Dimension(640, 480));
        setName("frameSellaNor"); // NOI18N
        // A fixed size keeps the canvas the same size as the backbuffer made once in the
        // constructor.
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        listLog.setName("listLog"); // NOI18N

        textFieldPort.setName("textFieldPort"); // NOI18N
        // Default port shown at start-up; StartServer reads it with parseInt.
        textFieldPort.setText("42000");
        // Each typed key in the port field is handed to the shared handler in
        // GUIComponentHandlers.
        textFieldPort.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                textFieldPortKeyTyped(evt);
            }
        });

        labelPort.setName("labelPort"); // NOI18N
        labelPort.setText("Port:");

        buttonStartServer.setLabel("Start Server");
        buttonStartServer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonStartServerActionPerformed(evt);
            }
        });

        // Starts disabled, matching setGUIstate(false), since no server exists yet.
        buttonStopServer.setEnabled(false);
        buttonStopServer.setLabel("Stop Server");
        buttonStopServer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonStopServerActionPerformed(evt);
            }
        });

        btnResetGameState.setLabel("Reset GameState");
        btnResetGameState.setName("btnResetGameState"); // NOI18N
        btnResetGameState.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnResetGameStateActionPerformed(evt);
            }
        });

        cbCPUcontrol.setLabel("CPU controls Player TWO");
        cbCPUcontrol.setName("cbCPUcontrol"); // NOI18N
        cbCPUcontrol.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                cbCPUcontrolItemStateChanged(evt);
            }
        });

        ddlServerAdapter.setName("ddlServerAdapter"); // NOI18N

        lblNetworkInterface.setName("lblNetworkInterface"); // NOI18N
        lblNetworkInterface.setText("Network Interface:");

        canvasView.setBackground(Color.black);
        canvasView.setName("canvasView"); // NOI18N

        // A Swing GroupLayout arranges these AWT components: the log list across the top, the
        // adapter and port row below it, then the buttons and checkbox on the left and the canvas
        // on the right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(listLog, GroupLayout.DEFAULT_SIZE, 687, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(cbCPUcontrol, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                                    .addGroup(GroupLayout.Alignment.LEADING, layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(btnResetGameState, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                            .addComponent(buttonStartServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(buttonStopServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 48, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(lblNetworkInterface, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(ddlServerAdapter, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)))
                        .addGap(49, 49, 49)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(labelPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(textFieldPort, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
                                .addGap(235, 235, 235))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(canvasView, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(listLog, GroupLayout.PREFERRED_SIZE, 246, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblNetworkInterface, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(ddlServerAdapter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFieldPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(buttonStartServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(buttonStopServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnResetGameState, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cbCPUcontrol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(96, 96, 96))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(canvasView, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                        .addContainerGap())))
        );

        // Sizes the frame to the layout and makes it displayable, which the constructor relies on
        // when it creates the backbuffer.
        pack();
    }// </editor-fold>

    /**
     * Stops any running server before the process exits.
     */
    private void exitForm(WindowEvent evt) {
     StopServer();
     System.exit(0);
    }

    private void textFieldPortKeyTyped(KeyEvent evt) {
        GUIComponentHandlers.PortTextFieldKeyTyped(evt);
    }

    /**
     * The checkbox state is applied after a successful start because cbCPUcontrolItemStateChanged
     * ignores changes made while no server existed. If StartServer failed, server is null and
     * nothing is applied.
     */
    private void buttonStartServerActionPerformed(ActionEvent evt) {
        StartServer();
        if(server!=null)
            server.setCPUcontrolPaddle1(cbCPUcontrol.getState());
    }

    private void buttonStopServerActionPerformed(ActionEvent evt) {
        StopServer();
    }

    /**
     * Resets the current game state and then sets the server's match-reset flag.
     */
    private void btnResetGameStateActionPerformed(ActionEvent evt) {
        if(server!=null) {
            server.getGameState().Reset();
            server.setMatchWasReset(true);
        }
    }

    /**
     * Forwards each toggle to a running server; with no server the new state is picked up at the
     * next start.
     */
    private void cbCPUcontrolItemStateChanged(ItemEvent evt) {
        if (server != null) {
            server.setCPUcontrolPaddle1(cbCPUcontrol.getState());
        }
    }
    
    /**
     * While running, the port, adapter and Start button are disabled and only Stop is enabled; the
     * false branch reverses all four.
     */
    private void setGUIstate(boolean running) {
        if(running) {
            textFieldPort.setEnabled(false);
            buttonStartServer.setEnabled(false);
            buttonStopServer.setEnabled(true);
            ddlServerAdapter.setEnabled(false);
        } else {
            textFieldPort.setEnabled(true);
            buttonStartServer.setEnabled(true);
            buttonStopServer.setEnabled(false);
            ddlServerAdapter.setEnabled(true);
        }
    }
    
    public void SignalGameStateChanged(PaddlePuckGameState gs) {
        // A frame still being drawn turns this call into a no-op, so no game state is drawn twice
        // over at once.
        if(skipPaint)
            return;
        
        skipPaint = true;
        
        // PaddlePuckGameView abstraction:
        Point2D paddle0=null, paddle1=null, puck=null;
        float paddleWidth=0, paddleDepth=0, puckRadius=0, tableWidth=0, tableDepth=0, homeZoneDepth=0;
        int score0=0, score1=0;
        int puckState=0;
        int seconds=0;
        
        Point2D canvasCenter=null;
        float unit=0;

        // Holds gs's monitor only while copying, so all values come from the same moment and the
        // drawing below runs without the lock.
        synchronized(gs) {
            // Each 3D position is mapped by Point2D.from3DmapXZtoYX onto the 2D drawing plane.
            paddle0 = Point2D.from3DmapXZtoYX(gs.getPaddlePosition(0));
            paddle1 = Point2D.from3DmapXZtoYX(gs.getPaddlePosition(1));
            puck = Point2D.from3DmapXZtoYX(gs.getPuckPosition());
            paddleWidth = gs.getPaddlewidth();
            paddleDepth = gs.getPaddledepth();
            puckRadius = gs.getPuckradius();
            tableWidth = gs.getTablewidth();
            tableDepth = gs.getTabledepth();
            homeZoneDepth = gs.getHomezonedepth();
            score0 = gs.getScore(0);
            score1 = gs.getScore(1);
            puckState = gs.getPuckState();
            seconds = gs.getSecondsLeft();
        }
        // ui helpers:
        canvasCenter = new Point2D(canvasView.getWidth()/2.0f,canvasView.getHeight()/2.0f);
        // Pixels per table unit: the table's depth is stretched across the full canvas width. For
        // example, a 400-pixel canvas and a tableDepth of 2.0 give 200 pixels per unit.
        unit = canvasView.getWidth() / tableDepth;
        
        // convert to canvas units:
        paddleWidth *= unit;
        // Every length is scaled by the same factor, so the table keeps its proportions on screen.
        paddleDepth *= unit;
        puckRadius *= unit;
        tableWidth *= unit;
        tableDepth *= unit;
        homeZoneDepth *= unit;
        paddle0.scale(unit);
        paddle1.scale(unit);
        puck.scale(unit);
        // translate to canvas origin.
        paddle0 = Cartesian2D.vectorSum(canvasCenter, paddle0);
        paddle1 = Cartesian2D.vectorSum(canvasCenter, paddle1);
        puck = Cartesian2D.vectorSum(canvasCenter, puck);
        
        // rendering:
        Graphics frontGraphics = canvasView.getGraphics();
        // All drawing goes to the backbuffer; the canvas is written only once, at the end.
        Graphics g = backbuffer.getGraphics();
                // clean frame buffer
        g.clearRect(0,0,canvasView.getWidth(),canvasView.getHeight());
                // map&tables
        g.setColor(Color.ORANGE);
        // Orange middle area between the two home zones. With tableDepth 400 px and homeZoneDepth
        // 50 px it starts at centre.x-150 and is 300 px wide.
        g.fillRect(
                (int)(canvasCenter.x-tableDepth/2f+homeZoneDepth), 
                (int)(canvasCenter.y-tableWidth/2.0f),
                (int)(tableDepth-2.0f*homeZoneDepth), 
                (int)(tableWidth));
        g.setColor(Color.GREEN);
        // Green home zone along the left edge, in the colour used for Player ONE's score.
        g.fillRect(
                (int)(canvasCenter.x-tableDepth/2f), 
                (int)(canvasCenter.y-tableWidth/2.0f),
                (int)(homeZoneDepth), 
                (int)(tableWidth));
        g.setColor(Color.CYAN);
        // Cyan home zone along the right edge, in the colour used for Player TWO's score.
        g.fillRect(
                (int)(canvasCenter.x+tableDepth/2f-homeZoneDepth),
                (int)(canvasCenter.y-tableWidth/2.0f),
                (int)(homeZoneDepth), 
                (int)(tableWidth));
                // puck
        if(puckState==0) {
            // A puckState of 0 draws the puck dark grey; any other value draws it red.
            g.setColor(Color.DARK_GRAY);
        } else {
            g.setColor(Color.RED);
        }
        // The oval's bounding square is centred on the puck, with sides of twice the radius.
        g.fillOval(
                (int)(puck.x-puckRadius), 
                (int)(puck.y-puckRadius),
                (int)(puckRadius*2.0f), 
                (int)(puckRadius*2.0f));
                // paddles
        g.setColor(Color.BLUE);
        // Paddle depth runs along the canvas x axis and width along y, matching the table's
        // orientation, and each rectangle is centred on its paddle.
        g.fillRect(
                (int)(paddle0.x-paddleDepth/2f), 
                (int)(paddle0.y-paddleWidth/2f),
                (int)paddleDepth, 
                (int)paddleWidth);
        g.fillRect(
                (int)(paddle1.x-paddleDepth/2f), 
                (int)(paddle1.y-paddleWidth/2f),
                (int)paddleDepth, 
                (int)paddleWidth);
                // scores
        g.setColor(Color.GREEN);
        g.drawString(String.format("Player ONE: %1$d", score0), 0, 10);
        g.setColor(Color.CYAN);
        g.drawString(String.format("Player TWO: %1$d", score1), 0, 20);
        g.setColor(Color.WHITE);
        // A negative value is a countdown to the next match, so -3 shows "next match starts in
        // 3s"; otherwise it is shown as minutes and seconds, so 125 shows "02:05".
        if (seconds < 0) {
            g.drawString(String.format("next match starts in %1$ds", -seconds), 150, 10);
        } else {
            g.drawString(String.format("%1$02d:%2$02d", seconds / 60, seconds % 60), 150, 10);
        }
        
        // blit while frame not visible:
        frontGraphics.drawImage(backbuffer, 0, 0, canvasView);
        // Both graphics contexts are created on every call and must be released here.
        g.dispose();
        frontGraphics.dispose();
        
        // Lets the next reported state be drawn.
        skipPaint = false;
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the frame on the AWT event thread, where its components are created and
        // used.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new BrivoVioGUI().setVisible(true);
            }
        });
    }

    private Button btnResetGameState;
    private Button buttonStartServer;
    private Button buttonStopServer;
    private Canvas canvasView;
    private Checkbox cbCPUcontrol;
    /**
     * Holds "*" followed by each local address found; the selection is passed as the server's
     * address.
     */
    private Choice ddlServerAdapter;
    private Label labelPort;
    private Label lblNetworkInterface;
    private List listLog;
    private TextField textFieldPort;
    // End of variables declaration
}
