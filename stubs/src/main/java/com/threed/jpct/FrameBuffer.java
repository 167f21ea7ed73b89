// Stand-in for the jPCT engine's FrameBuffer, which no registry serves: an image that the world is
// drawn into, then shown on a Graphics. Any sampling mode but SAMPLINGMODE_NORMAL turns Java2D
// antialiasing on.
package com.threed.jpct;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class FrameBuffer
{
	public static final int SAMPLINGMODE_NORMAL = 0;

	final BufferedImage image;
	final Graphics2D graphics;

	public FrameBuffer(int width, int height, int samplingMode)
	{
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		graphics = image.createGraphics();
		if (samplingMode != SAMPLINGMODE_NORMAL)
		{
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
	}

	public void clear(Color color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/** The world draws straight into the image, so there is nothing left to finish. */
	public void update()
	{
	}

	public Graphics getGraphics()
	{
		return graphics;
	}

	public void display(Graphics g)
	{
		g.drawImage(image, 0, 0, null);
	}
}
