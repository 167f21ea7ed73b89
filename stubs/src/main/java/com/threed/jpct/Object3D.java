// Stand-in for the jPCT engine's Object3D, which no registry serves: a list of triangles with a
// translation, one texture colour, a visibility and a transparency flag.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class Object3D
{
	final List<SimpleVector[]> triangles;
	final SimpleVector translation = new SimpleVector(0f, 0f, 0f);
	String textureName = null;
	boolean visible = true;
	int transparency = -1;

	public Object3D(int maxTriangles)
	{
		triangles = new ArrayList<SimpleVector[]>(maxTriangles);
	}

	public void addTriangle(SimpleVector a, SimpleVector b, SimpleVector c)
	{
		triangles.add(new SimpleVector[] {a, b, c});
	}

	public void setTexture(String name)
	{
		textureName = name;
	}

	/** No environment mapping here: triangles are filled flat. */
	public void setEnvmapped(boolean mode)
	{
	}

	/** Nothing to prepare: triangles are drawn as they were added. */
	public void build()
	{
	}

	public void translate(SimpleVector v)
	{
		translate(v.x, v.y, v.z);
	}

	public void translate(float x, float y, float z)
	{
		translation.x += x;
		translation.y += y;
		translation.z += z;
	}

	public void clearTranslation()
	{
		translation.x = 0f;
		translation.y = 0f;
		translation.z = 0f;
	}

	/** Any value of 0 or more draws the object half see-through; -1 draws it solid. */
	public void setTransparency(int trans)
	{
		transparency = trans;
	}

	public void setVisibility(boolean mode)
	{
		visible = mode;
	}
}
