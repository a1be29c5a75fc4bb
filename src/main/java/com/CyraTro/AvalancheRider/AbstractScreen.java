/*
 * Base for every screen: it keeps the game to switch screens with and a sprite batch to draw with.
 * Each frame it clears to opaque black, and subclasses call it before drawing. Hiding a screen
 * disposes it, and subclasses that override dispose are reached through that call.
 */
package com.CyraTro.AvalancheRider;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public abstract class AbstractScreen implements Screen
{
	final Game game;
	/**
	 * Each screen makes its own batch, so each is freed with its screen.
	 */
	SpriteBatch batch;
	
	public AbstractScreen(Game game)
	{
		this.game = game;
		batch = new SpriteBatch();
	}
	
	@Override
	public void render(float delta)
	{
		// Subclasses call this first, so their drawing lands on a fresh black frame.
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	@Override
	public void show() {}
	
	// A screen is left for good once another is set, so its resources are freed then.
	@Override
	public void hide()
	{
		dispose();
	}
	
	@Override
	public void resize(int width, int height) {}
	
	@Override
	public void pause() {}
	
	@Override
	public void resume() {}
	
	@Override
	public void dispose()
	{
		batch.dispose();
	}
}
