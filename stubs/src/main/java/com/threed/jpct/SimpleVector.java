// Stand-in for the jPCT engine's SimpleVector, which no registry serves: a plain 3D vector.
package com.threed.jpct;

public class SimpleVector
{
	public float x;
	public float y;
	public float z;

	public SimpleVector(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public SimpleVector(double x, double y, double z)
	{
		this((float) x, (float) y, (float) z);
	}
}
