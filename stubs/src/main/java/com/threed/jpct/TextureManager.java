// Stand-in for the jPCT engine's TextureManager, which no registry serves: textures by name.
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager
{
	private static final TextureManager instance = new TextureManager();
	private final Map<String, Texture> textures = new HashMap<String, Texture>();

	public static TextureManager getInstance()
	{
		return instance;
	}

	public synchronized void addTexture(String name, Texture texture)
	{
		textures.put(name, texture);
	}

	synchronized Texture getTexture(String name)
	{
		return textures.get(name);
	}
}
