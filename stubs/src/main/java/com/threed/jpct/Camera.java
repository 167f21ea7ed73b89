// Stand-in for the jPCT engine's Camera, which no registry serves: a pinhole camera with a
// position, a viewing direction and a field of view (the view plane's width at distance 1).
package com.threed.jpct;

public class Camera
{
	float fov = 1f;
	SimpleVector position = new SimpleVector(0f, 0f, 0f);
	// Unit axes of the camera: right, down (y grows downward) and forward.
	SimpleVector right = new SimpleVector(1f, 0f, 0f);
	SimpleVector down = new SimpleVector(0f, 1f, 0f);
	SimpleVector forward = new SimpleVector(0f, 0f, 1f);

	public void setFOV(float fov)
	{
		this.fov = fov;
	}

	public void setPosition(float x, float y, float z)
	{
		position = new SimpleVector(x, y, z);
	}

	public void lookAt(SimpleVector target)
	{
		forward = normalize(new SimpleVector(target.x - position.x, target.y - position.y, target.z - position.z));
		// right = worldDown x forward, down = forward x right
		right = normalize(new SimpleVector(forward.z, 0f, -forward.x));
		down = new SimpleVector(forward.y * right.z - forward.z * right.y, forward.z * right.x - forward.x * right.z,
				forward.x * right.y - forward.y * right.x);
	}

	private static SimpleVector normalize(SimpleVector v)
	{
		float l = (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
		return l == 0f ? v : new SimpleVector(v.x / l, v.y / l, v.z / l);
	}
}
