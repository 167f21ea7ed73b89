// Stand-in for the jPCT engine's Texture, which no registry serves: a texture is only its colour.
package com.threed.jpct;

import java.awt.Color;

public class Texture
{
	final Color color;

	public Texture(int width, int height, Color color)
	{
		this.color = color;
	}
}
