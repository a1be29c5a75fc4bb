package com.CyraTro.AvalancheRider;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

public class DesktopLauncher
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("AvalancheRider");
		// EndScreen's pixel layout and click area assume this window size.
		config.setWindowedMode(480, 500);
		// Locked size keeps the window exactly 480 by 500.
		config.setResizable(false);
		// The avalanche moves a fixed step each frame, so the frame rate is held at 60.
		config.setForegroundFPS(60);
		// Blocks this thread running the game loop until the window closes.
		new Lwjgl3Application(new AvalancheRider(), config);
	}
}
