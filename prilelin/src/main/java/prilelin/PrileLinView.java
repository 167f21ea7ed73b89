/*
 * Draws a two-player table game with jPCT and turns captured mouse motion into paddle input for
 * the owning client. The constructor builds every mesh once from the dimensions in the owner's
 * game state, so that state must be ready before construction. Each paint copies paddle and puck
 * positions and scores from the game state under its lock into the scene objects, renders into an
 * off-screen frame buffer, overlays score and clock text, and blits the result. A compare-and-set
 * flag drops any paint that starts while another is still running.
 */
package prilelin;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.concurrent.atomic.AtomicBoolean;

import sellaNor.IPrileLinView;

import talvovel.PrileLin;

import util.Logging;

public class PrileLinView extends Canvas implements IPrileLinView
{
	private Logging				logging				= null;
	private PrileLin	ownerClient			= null;
	private Frame				tlFrame				= null;
	private Cursor				noCursor			= null;
	private Robot				robot				= null;
	/**
	 * Volatile because mouseMovedHandler reads it without locking while setMouseCaptured, which is
	 * public, may write it from another thread.
	 */
	private volatile boolean	mouseCaptured		= false;
	private final AtomicBoolean	skipPaint			= new AtomicBoolean(false);
	private FrameBuffer			fb					= null;
	private World				world				= null;
	/**
	 * Indexed by player number; paint moves entry n to getPaddlePosition(n).
	 */
	private Object3D[]			paddle				= null;
	private Object3D			puck				= null;
	/**
	 * Thin disc shown on the table under the puck only while the puck state is nonzero.
	 */
	private Object3D			puckShadow			= null;

	public PrileLinView(Logging lg, Frame tlF, PrileLin own, int width, int height, boolean antialias)
			throws Exception
	{
		logging = lg;
		tlFrame = tlF;
		ownerClient = own;

		setBackground(Color.BLACK);
		setForeground(Color.WHITE);
		setSize(width, height);

		Toolkit tk = Toolkit.getDefaultToolkit();
		Image img = tk.createImage("");
		Point hotspot = new Point(0, 0);
		noCursor = tk.createCustomCursor(img, hotspot, "noCursor");
		robot = new Robot();

		// Textures are registered before the create helpers run because each mesh looks up its
		// texture by name in the shared TextureManager.
		world = new World();
		world.setAmbientLight(100, 100, 100);
		world.addLight(new SimpleVector(0, -430, 0), Color.WHITE);
		TextureManager.getInstance().addTexture("texHome0",
				new Texture(2, 2, new Color(0, 128, 0)));
		TextureManager.getInstance().addTexture("texHome1",
				new Texture(2, 2, new Color(0, 128, 128)));
		TextureManager.getInstance().addTexture("texPaddle",
				new Texture(2, 2, new Color(128, 128, 255)));
		TextureManager.getInstance().addTexture("texPuck",
				new Texture(2, 2, new Color(64, 64, 64)));
		TextureManager.getInstance().addTexture("texTable",
				new Texture(2, 2, new Color(128, 128, 0)));
		TextureManager.getInstance().addTexture("texBorder",
				new Texture(2, 2, new Color(128, 64, 0)));

		world.addObject(createTableCenterPiece("texTable"));
		world.addObject(createTableBorder("l", "texBorder"));
		world.addObject(createTableBorder("r", "texBorder"));
		world.addObject(createTableHomeZone(0, "texHome0"));
		world.addObject(createTableHomeZone(1, "texHome1"));
		paddle = new Object3D[2];
		paddle[0] = createPaddleObject("texPaddle");
		paddle[1] = createPaddleObject("texPaddle");
		world.addObject(paddle[0]);
		world.addObject(paddle[1]);
		puck = createPuckObject(false, 20, "texPuck");
		puckShadow = createPuckObject(true, 20, "texPuck");
		world.addObject(puck);
		world.addObject(puckShadow);

		// Must follow world creation since it moves the world camera; player 0's view stays until
		// the owner calls it again.
		SetCameraToPlayer(0);

		fb = new FrameBuffer(width, height, (antialias ? 1 : FrameBuffer.SAMPLINGMODE_NORMAL));

		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				mouseClickedHandler(e);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				mouseMovedHandler(e);
			}
		});
	}

	public final void SetCameraToPlayer(int playerNumber)
	{
		// With a table depth of 400 the camera sits at z 340 looking at z 100, or z -340 looking
		// at z -100 for player 0, and always 100 units up (negative y is up here).
		float camZ = ownerClient.getGameState().getTabledepth() * 0.85f;
		float lookZ = ownerClient.getGameState().getTabledepth() / 4.0f;

		if (playerNumber == 0)
		{
			// invert view
			camZ = -camZ;
			lookZ = -lookZ;
		}

		world.getCamera().setFOV(1.0f);
		world.getCamera().setPosition(0, -ownerClient.getGameState().getTabledepth() / 4.0f, camZ);
		world.getCamera().lookAt(new SimpleVector(0, 0, lookZ));
	}

	public void CenterMouse()
	{
		int x = getLocationOnScreen().x + getWidth() / 2;
		int y = getLocationOnScreen().y + getHeight() / 2;
		robot.mouseMove(x, y);
	}

	public synchronized void SignalUpdate()
	{
		// Paints on the calling thread instead of queuing an AWT repaint; synchronized keeps
		// concurrent callers of this method apart, and the flag in paint keeps them apart from the
		// AWT thread.
		Graphics g = getGraphics();
		paint(g);
		g.dispose();
	}

	public synchronized void SignalServerDisconnected()
	{
		((PrileLinGUI) tlFrame).Disconnect();
	}

	public void paint(Graphics g)
	{
		// Checked and set in one step, so the AWT thread and the update thread never paint at once.
		if (!skipPaint.compareAndSet(false, true))
		{
			// The skipped frame is not redrawn later; the next update or AWT paint shows the
			// current state.
			return;
		}

		int score0 = 0;
		int score1 = 0;
		int seconds = ownerClient.getSecondsLeft();
		// Positions and scores are read under the game state's monitor so they form one snapshot;
		// rendering happens after the lock is released.
		synchronized (ownerClient.getGameState())
		{
			float[] pos = ownerClient.getGameState().getPaddlePosition(0);
			paddle[0].clearTranslation();
			paddle[0].translate(pos[0], pos[1], pos[2]);
			pos = ownerClient.getGameState().getPaddlePosition(1);
			paddle[1].clearTranslation();
			paddle[1].translate(pos[0], pos[1], pos[2]);
			pos = ownerClient.getGameState().getPuckPosition();
			puck.clearTranslation();
			puck.translate(pos[0], pos[1], pos[2]);
			if (ownerClient.getGameState().getPuckState() != 0)
			{
				// set transparent entire object
				puck.setTransparency(0);
				puckShadow.clearTranslation();
				// The shadow keeps the puck's x and z but sits at y 0, the table surface, so it
				// marks the puck's spot below it.
				puckShadow.translate(pos[0], 0, pos[2]);
				puckShadow.setVisibility(true);
				puckShadow.setTransparency(0);
			}
			else
			{
				// disable transparency
				puck.setTransparency(-1);
				puckShadow.setVisibility(false);
			}

			score0 = ownerClient.getGameState().getScore(0);
			score1 = ownerClient.getGameState().getScore(1);
		}
		// renderScene must precede draw, and update must come before drawing the text so the
		// overlay lands on the finished image.
		fb.clear(Color.BLACK);
		world.renderScene(fb);
		world.draw(fb);
		fb.update();
		Graphics fbg = fb.getGraphics();
		fbg.setFont(getFont());
		fbg.setColor(Color.GREEN);
		fbg.drawString(String.format("Player ONE: %1$d", score0), 0, 12);
		fbg.setColor(Color.CYAN);
		fbg.drawString(String.format("Player TWO: %1$d", score1), 0, 24);
		fbg.setColor(Color.WHITE);
		// Negative seconds count down to the next match, so -7 prints "next match starts in 7s";
		// 125 prints "02:05".
		if (seconds < 0)
		{
			fbg.drawString(String.format("next match starts in %1$ds", -seconds), 0, 36);
		}
		else
		{
			fbg.drawString(String.format("%1$02d:%2$02d", seconds / 60, seconds % 60), 0, 36);
		}

		fb.display(g);
		// Cleared only after display, so a paint arriving mid-frame is dropped instead of
		// interleaving with this one.
		skipPaint.set(false);
	}

	private void mouseClickedHandler(MouseEvent e)
	{
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			// Each left-button release toggles capture on or off.
			setMouseCaptured(!mouseCaptured);
		}
	}

	public synchronized void setMouseCaptured(boolean mCaptured)
	{
		mouseCaptured = mCaptured;
		if (mouseCaptured)
		{
			tlFrame.setCursor(noCursor);
			// Centering at once makes the first motion delta measure from the canvas center.
			CenterMouse();
		}
		else
		{
			tlFrame.setCursor(Cursor.getDefaultCursor());
		}
	}

	private void mouseMovedHandler(final MouseEvent e)
	{
		if (mouseCaptured)
		{
			// get center position
			int cx = getLocationOnScreen().x + getWidth() / 2;
			int cy = getLocationOnScreen().y + getHeight() / 2;
			final float scale = 0.3f;
			// Moving 10 pixels right and 5 down gives dx 3 and dy 1.5, sent as (3, -1.5) because
			// screen y grows downward.
			float dx = (e.getXOnScreen() - cx) * scale;
			float dy = (e.getYOnScreen() - cy) * scale;
			// Zero deltas are skipped so a pointer already at the center, as after CenterMouse,
			// does not trigger another recenter.
			if (dx != 0 || dy != 0)
			{
				ownerClient.AccumulateDesiredPaddleDisplacement(dx, -dy);
				CenterMouse();
			}
		}
	}

	private Object3D createTableCenterPiece(String textureName)
	{
		// Spans the full width and the depth between the two home zones; with depth 400 and home
		// zone depth 50 it covers z -150 to 150.
		final Object3D r = new Object3D(2);

		final float twh = ownerClient.getGameState().getTablewidth() / 2.0f;
		final float tdh = ownerClient.getGameState().getTabledepth() / 2.0f;
		final float hzd = ownerClient.getGameState().getHomezonedepth();

		SimpleVector[] sv = new SimpleVector[4];

		sv[0] = new SimpleVector(-twh, 0, tdh - hzd);
		sv[1] = new SimpleVector(twh, 0, tdh - hzd);
		sv[2] = new SimpleVector(twh, 0, -tdh + hzd);
		sv[3] = new SimpleVector(-twh, 0, -tdh + hzd);

		r.addTriangle(sv[0], sv[2], sv[1]);
		r.addTriangle(sv[0], sv[3], sv[2]);

		r.setTexture(textureName);
		r.setEnvmapped(true);
		r.build();
		return r;
	}

	private Object3D createTableHomeZone(final int whichOne, String textureName)
	{
		// Any index other than 0 or 1 yields null instead of a mesh.
		if (whichOne != 0 && whichOne != 1)
		{
			return null;
		}
		final Object3D r = new Object3D(2);

		final float twh = ownerClient.getGameState().getTablewidth() / 2.0f;
		final float tdh = ownerClient.getGameState().getTabledepth() / 2.0f;
		final float hzd = ownerClient.getGameState().getHomezonedepth();

		SimpleVector[] sv = new SimpleVector[4];

		if (whichOne == 0)
		{
			// Zone 0 covers the negative-z end, z -200 to -150 in the same example, and zone 1 the
			// mirrored positive end.
			sv[0] = new SimpleVector(-twh, 0, -tdh + hzd);
			sv[1] = new SimpleVector(twh, 0, -tdh + hzd);
			sv[2] = new SimpleVector(twh, 0, -tdh);
			sv[3] = new SimpleVector(-twh, 0, -tdh);
		}
		else if (whichOne == 1)
		{
			sv[0] = new SimpleVector(-twh, 0, tdh);
			sv[1] = new SimpleVector(twh, 0, tdh);
			sv[2] = new SimpleVector(twh, 0, tdh - hzd);
			sv[3] = new SimpleVector(-twh, 0, tdh - hzd);
		}

		r.addTriangle(sv[0], sv[2], sv[1]);
		r.addTriangle(sv[0], sv[3], sv[2]);

		r.setTexture(textureName);
		r.setEnvmapped(true);
		r.build();
		return r;
	}

	private Object3D createPaddleObject(String textureName)
	{
		// Box of six faces with two triangles each, resting on the table at y 0 and rising to y
		// -h; paint translates it to the paddle position.
		final Object3D r = new Object3D(12);

		final float pdh = ownerClient.getGameState().getPaddledepth() / 2.0f;
		final float pwh = ownerClient.getGameState().getPaddlewidth() / 2.0f;
		final float h = ownerClient.getGameState().getPaddleheight();

		SimpleVector[] sv = new SimpleVector[8];
		sv[0] = new SimpleVector(-pwh, -h, -pdh);
		sv[1] = new SimpleVector(pwh, -h, -pdh);
		sv[2] = new SimpleVector(pwh, 0, -pdh);
		sv[3] = new SimpleVector(-pwh, 0, -pdh);
		sv[4] = new SimpleVector(-pwh, -h, pdh);
		sv[5] = new SimpleVector(pwh, -h, pdh);
		sv[6] = new SimpleVector(pwh, 0, pdh);
		sv[7] = new SimpleVector(-pwh, 0, pdh);

		r.addTriangle(sv[0], sv[2], sv[1]);
		r.addTriangle(sv[0], sv[3], sv[2]);
		r.addTriangle(sv[5], sv[7], sv[4]);
		r.addTriangle(sv[5], sv[6], sv[7]);
		r.addTriangle(sv[4], sv[3], sv[0]);
		r.addTriangle(sv[4], sv[7], sv[3]);
		r.addTriangle(sv[1], sv[6], sv[5]);
		r.addTriangle(sv[1], sv[2], sv[6]);
		r.addTriangle(sv[3], sv[6], sv[2]);
		r.addTriangle(sv[3], sv[7], sv[6]);
		r.addTriangle(sv[4], sv[1], sv[5]);
		r.addTriangle(sv[4], sv[0], sv[1]);

		r.setTexture(textureName);
		r.setEnvmapped(true);
		r.build();
		return r;
	}

	private Object3D createPuckObject(boolean createShadow, int sideFaces, String textureName)
	{
		// Fewer than four sides are raised to four so the outline stays a closed polygon.
		final int faces = sideFaces >= 4 ? sideFaces : 4;
		// The solid puck needs four triangles per segment (two side, top, bottom) and the shadow
		// only the top, so 20 sides give 80 or 20 triangles.
		final int m = createShadow ? 1 : 4;
		final Object3D ret = new Object3D(faces * m);

		float ph = ownerClient.getGameState().getPuckheight();
		if (createShadow)
		{
			// The shadow ignores the puck height and is a flat disc 0.15 units above the table.
			ph = 0.15f;
		}
		final float r = ownerClient.getGameState().getPuckradius();
		// For 20 sides each segment spans 2π/20, about 0.314 radians.
		final float alpha = 2.0f * (float) Math.PI / faces;

		final SimpleVector svBotCenter = new SimpleVector(0, 0, 0);
		final SimpleVector svTopCenter = new SimpleVector(0, -ph, 0);
		SimpleVector[] svTopCircle = new SimpleVector[faces];
		SimpleVector[] svBotCircle = new SimpleVector[faces];

		for (int i = 0; i < faces; i++)
		{
			svTopCircle[i] = new SimpleVector(r * Math.cos(i * alpha), -ph, r * Math.sin(i * alpha));
			if (!createShadow)
			{
				svBotCircle[i] = new SimpleVector(svTopCircle[i].x, 0, svTopCircle[i].z);
			}
		}

		for (int i = 0; i < faces; i++)
		{
			// Wraps the last segment back to vertex 0 so the ring closes.
			int j = (i + 1) % faces;
			if (!createShadow)
			{
				ret.addTriangle(svTopCircle[j], svTopCircle[i], svBotCircle[i]);
				ret.addTriangle(svTopCircle[j], svBotCircle[i], svBotCircle[j]);
			}
			ret.addTriangle(svTopCenter, svTopCircle[i], svTopCircle[j]);
			if (!createShadow)
			{
				ret.addTriangle(svBotCenter, svBotCircle[j], svBotCircle[i]);
			}
		}

		ret.setTexture(textureName);
		ret.setEnvmapped(true);
		ret.build();
		return ret;
	}

	private Object3D createTableBorder(final String leftOrRight, String textureName)
	{
		// Box one quarter of the table width wide, as deep as the table and as tall as a paddle,
		// built centered on the origin.
		final Object3D r = new Object3D(12);

		final float bdh = ownerClient.getGameState().getTabledepth() / 2.0f;
		final float bwh = ownerClient.getGameState().getTablewidth() / 8.0f;
		final float twh = ownerClient.getGameState().getTablewidth() / 2.0f;
		final float h = ownerClient.getGameState().getPaddleheight();

		SimpleVector[] sv = new SimpleVector[8];
		sv[0] = new SimpleVector(-bwh, -h, -bdh);
		sv[1] = new SimpleVector(bwh, -h, -bdh);
		sv[2] = new SimpleVector(bwh, 0, -bdh);
		sv[3] = new SimpleVector(-bwh, 0, -bdh);
		sv[4] = new SimpleVector(-bwh, -h, bdh);
		sv[5] = new SimpleVector(bwh, -h, bdh);
		sv[6] = new SimpleVector(bwh, 0, bdh);
		sv[7] = new SimpleVector(-bwh, 0, bdh);

		r.addTriangle(sv[0], sv[2], sv[1]);
		r.addTriangle(sv[0], sv[3], sv[2]);
		r.addTriangle(sv[5], sv[7], sv[4]);
		r.addTriangle(sv[5], sv[6], sv[7]);
		r.addTriangle(sv[4], sv[3], sv[0]);
		r.addTriangle(sv[4], sv[7], sv[3]);
		r.addTriangle(sv[1], sv[6], sv[5]);
		r.addTriangle(sv[1], sv[2], sv[6]);
		r.addTriangle(sv[3], sv[6], sv[2]);
		r.addTriangle(sv[3], sv[7], sv[6]);
		r.addTriangle(sv[4], sv[1], sv[5]);
		r.addTriangle(sv[4], sv[0], sv[1]);

		r.setTexture(textureName);
		r.setEnvmapped(true);
		r.build();

		// The translation places the inner face on the table edge: width 200 gives twh 100 and bwh
		// 25, so the box center sits at x ±125 and spans 100 to 150; any other string leaves the
		// box centered.
		if (leftOrRight.compareTo("l") == 0)
		{
			r.translate(new SimpleVector(-twh - bwh, 0, 0));
		}
		else if (leftOrRight.compareTo("r") == 0)
		{
			r.translate(new SimpleVector(twh + bwh, 0, 0));
		}

		return r;
	}

}
