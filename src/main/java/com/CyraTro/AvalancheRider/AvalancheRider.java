/*
 * Starts the game on the title screen, and Game then passes each frame to whichever screen is set.
 */
package com.CyraTro.AvalancheRider;

import com.badlogic.gdx.Game;

public class AvalancheRider extends Game
{
	@Override
	public void create()
	{
		setScreen(new TitleScreen(this));
	}
}
