// Stand-in for the jPCT engine's World, which no registry serves: it projects each visible
// object's triangles through the camera and fills them flat in the texture's colour, in the order
// the objects were added. No lighting, no depth buffer; triangles behind the camera are skipped.
package com.threed.jpct;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class World
{
	private static final float NEAR = 1f;

	private final List<Object3D> objects = new ArrayList<Object3D>();
	private final Camera camera = new Camera();

	/** No lighting: colours are drawn as the textures give them. */
	public void setAmbientLight(int r, int g, int b)
	{
	}

	public void addLight(SimpleVector position, Color color)
	{
	}

	public void addObject(Object3D object)
	{
		objects.add(object);
	}

	public Camera getCamera()
	{
		return camera;
	}

	/** Projection happens in draw, so there is nothing to prepare. */
	public void renderScene(FrameBuffer buffer)
	{
	}

	public void draw(FrameBuffer buffer)
	{
		Graphics2D g = buffer.graphics;
		Composite solid = g.getComposite();
		float focal = buffer.image.getWidth() / camera.fov;
		float cx = buffer.image.getWidth() / 2f;
		float cy = buffer.image.getHeight() / 2f;
		for (Object3D o : objects)
		{
			if (!o.visible) continue;
			Texture t = TextureManager.getInstance().getTexture(o.textureName);
			g.setColor(t == null ? Color.WHITE : t.color);
			g.setComposite(o.transparency >= 0 ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f) : solid);
			for (SimpleVector[] tri : o.triangles)
			{
				int[] xs = new int[3];
				int[] ys = new int[3];
				boolean behind = false;
				for (int i = 0; i < 3 && !behind; i++)
				{
					float x = tri[i].x + o.translation.x - camera.position.x;
					float y = tri[i].y + o.translation.y - camera.position.y;
					float z = tri[i].z + o.translation.z - camera.position.z;
					float depth = x * camera.forward.x + y * camera.forward.y + z * camera.forward.z;
					behind = depth < NEAR;
					xs[i] = Math.round(cx + focal * (x * camera.right.x + y * camera.right.y + z * camera.right.z) / depth);
					ys[i] = Math.round(cy + focal * (x * camera.down.x + y * camera.down.y + z * camera.down.z) / depth);
				}
				if (!behind) g.fillPolygon(xs, ys, 3);
			}
		}
		g.setComposite(solid);
	}
}
