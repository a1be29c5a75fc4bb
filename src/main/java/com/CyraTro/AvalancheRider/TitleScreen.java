/*
 * Title screen that draws the name and a start hint and waits for space to begin a run; its font
 * is freed along with the batch when the screen is left.
 */
package com.CyraTro.AvalancheRider;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class TitleScreen extends AbstractScreen
{
	BitmapFont font = new BitmapFont();
	
	public TitleScreen(final Game game)
	{
		super(game);
		// This replaces whatever input processor the previous screen had set.
		Gdx.input.setInputProcessor(new InputAdapter()
		{
			@Override
			public boolean keyTyped(char character)
			{
				// setScreen hides this screen, which disposes the font and batch through
				// AbstractScreen.hide, so nothing may draw with them afterwards.
				if (character == ' ') game.setScreen(new GameScreen(game));
				return false;
			}
		});
	}
	
	@Override
	public void render(float delta)
	{
		super.render(delta);
		batch.begin();
		// The scale is kept on the font data, so it is set again before each text that needs a
		// different size.
		font.getData().setScale(3.0f);
		font.draw(batch, "AvalancheRider", 80, 300);
		font.getData().setScale(1.5f);
		font.draw(batch, "(space to start)", 160, 200);
		batch.end();
	}
	
	@Override
	public void dispose()
	{
		font.dispose();
		super.dispose();
	}
}
