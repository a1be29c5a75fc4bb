/*
 * End-to-end tests start the real launcher on its own thread and wait for the application. They
 * then run every game access and input event on the render thread through onRender. Helpers start
 * fresh runs from the title screen, step frames, and read Box2D bodies and edges from a
 * GameScreen's world. Screens and static scores carry over between tests, so each test sets up the
 * state it needs.
 */
package com.CyraTro.AvalancheRider;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.utils.Array;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the real game as DesktopLauncher starts it, and plays it through each screen's input processor. */
class AvalancheRiderTest
{
	/**
	 * Set once at launch and shared by every test.
	 */
	static Game game;
	/**
	 * Recorded before any test changes the screen, so it shows the very first screen.
	 */
	static Screen firstScreen;
	
	@BeforeAll
	static void launch() throws Exception
	{
		// main blocks while running the game loop, so it gets its own thread; as a daemon thread
		// it won't keep the JVM alive after the tests.
		Thread thread = new Thread(() -> DesktopLauncher.main(new String[0]));
		thread.setDaemon(true);
		thread.start();
		// Gdx.app is null until the application starts, and onRender would fail on it, so this
		// waits up to 30 seconds for it.
		long end = System.currentTimeMillis() + 30000;
		while (Gdx.app == null && System.currentTimeMillis() < end) Thread.sleep(50);
		game = onRender(() -> (Game)Gdx.app.getApplicationListener());
		firstScreen = game.getScreen();
	}
	
	/** Runs the call on the render thread, between frames, and returns its result. */
	static <T> T onRender(Callable<T> call) throws Exception
	{
		// The future carries either the call's value or its exception back to the test thread; get
		// wraps a thrown exception in ExecutionException and throws TimeoutException after 10
		// seconds.
		CompletableFuture<T> result = new CompletableFuture<T>();
		Gdx.app.postRunnable(() ->
		{
			try
			{
				result.complete(call.call());
			}
			catch (Throwable t)
			{
				result.completeExceptionally(t);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}
	
	static void frames(int count) throws Exception
	{
		// Each posted call runs during a later frame and is waited for, so count calls take about
		// count frames.
		for (int i = 0; i < count; i++) onRender(() -> null);
	}
	
	static GameScreen newRun() throws Exception
	{
		// A new TitleScreen installs its own processor, so the typed space always reaches it and
		// switches to a fresh GameScreen.
		onRender(() -> { game.setScreen(new TitleScreen(game)); return Gdx.input.getInputProcessor().keyTyped(' '); });
		return assertInstanceOf(GameScreen.class, game.getScreen());
	}
	
	/** The bodies whose user data is the given GameScreen body type; called on the render thread. */
	static Array<Body> bodies(GameScreen screen, String type)
	{
		Array<Body> all = new Array<Body>();
		Array<Body> found = new Array<Body>();
		screen.world.getBodies(all);
		// Matches on the user data's toString, so an enum constant named like the type string
		// matches without the enum being named here.
		for (Body b : all) if (b.getUserData() != null && b.getUserData().toString().equals(type)) found.add(b);
		return found;
	}
	
	@Test
	void startsOnTitleInA480By500WindowAndSpaceStartsARun() throws Exception
	{
		assertTrue(firstScreen instanceof TitleScreen);
		assertEquals(480, Gdx.graphics.getWidth());
		assertEquals(500, Gdx.graphics.getHeight());
		newRun();
	}
	
	@Test
	void arrowsSlideAndUpJumpsOncePerLanding() throws Exception
	{
		GameScreen screen = newRun();
		frames(60);
		float x = onRender(() -> screen.playerBody.getPosition().x);
		onRender(() -> Gdx.input.getInputProcessor().keyDown(Keys.RIGHT));
		frames(30);
		onRender(() -> Gdx.input.getInputProcessor().keyUp(Keys.RIGHT));
		// Holding right for 30 frames has to move the player more than one unit.
		assertTrue(onRender(() -> screen.playerBody.getPosition().x) > x + 1);
		
		onRender(() -> Gdx.input.getInputProcessor().keyDown(Keys.UP));
		frames(3);
		float vy = onRender(() -> screen.playerBody.getLinearVelocity().y);
		assertTrue(screen.alreadyJumped);
		assertTrue(vy > 50);
		// Held in the air, up gives no second jump: gravity only slows the rise.
		frames(3);
		assertTrue(onRender(() -> screen.playerBody.getLinearVelocity().y) < vy);
		onRender(() -> Gdx.input.getInputProcessor().keyUp(Keys.UP));
		// Waits up to 300 frames for a landing to clear the flag.
		for (int i = 0; i < 300 && screen.alreadyJumped; i++) frames(1);
		assertFalse(screen.alreadyJumped);
	}
	
	@Test
	void landingOnACrevasseWallDoesNotGiveTheJumpBack() throws Exception
	{
		GameScreen screen = newRun();
		frames(30);
		Array<Body> ground = onRender(() -> bodies(screen, "GROUND"));
		// Looks up CREVASSE by reflection in the same enum class as the ground's user data.
		Object crevasse = Enum.valueOf(((Enum<?>)ground.get(0).getUserData()).getDeclaringClass().asSubclass(Enum.class), "CREVASSE");
		onRender(() ->
		{
			// Every ground body becomes crevasse, and the player is dropped from (50, 20) with the
			// jump already used.
			for (Body b : ground) b.setUserData(crevasse);
			screen.playerBody.setTransform(50, 20, 0);
			screen.alreadyJumped = true;
			return null;
		});
		frames(90);
		// The player has to end up within 1 of y = -8.
		assertEquals(-8, onRender(() -> screen.playerBody.getPosition().y), 1);
		assertTrue(screen.alreadyJumped);
	}
	
	@Test
	void mToggleHoldsAcrossRuns() throws Exception
	{
		GameScreen screen = newRun();
		onRender(() -> Gdx.input.getInputProcessor().keyDown(Keys.M));
		// muted is static, so it carries into the next run's screen.
		assertTrue(GameScreen.muted);
		assertEquals(0, screen.music.getVolume());
		GameScreen next = newRun();
		assertTrue(GameScreen.muted);
		assertEquals(0, next.music.getVolume());
		// Switched back so later runs play unmuted.
		onRender(() -> Gdx.input.getInputProcessor().keyDown(Keys.M));
		assertFalse(GameScreen.muted);
	}
	
	/** The two ends of each ground or crevasse edge. */
	static Array<Vector2[]> edges(GameScreen screen) throws Exception
	{
		return onRender(() ->
		{
			Array<Body> ground = bodies(screen, "GROUND");
			ground.addAll(bodies(screen, "CREVASSE"));
			Array<Vector2[]> edges = new Array<Vector2[]>();
			for (Body b : ground)
			{
				Vector2[] ends = {new Vector2(), new Vector2()};
				((EdgeShape)b.getFixtureList().get(0).getShape()).getVertex1(ends[0]);
				((EdgeShape)b.getFixtureList().get(0).getShape()).getVertex2(ends[1]);
				edges.add(ends);
			}
			return edges;
		});
	}
	
	/** Puts the player at x, lets the ground follow, and counts the vertical edges: ledges and crevasse walls. */
	static int walls(GameScreen screen, float x) throws Exception
	{
		// Velocity is zeroed so the player stays near x while the three frames let the ground
		// update.
		onRender(() -> { screen.playerBody.setTransform(x, 0, 0); screen.playerBody.setLinearVelocity(0, 0); return null; });
		frames(3);
		int walls = 0;
		// An edge whose two ends share an x is vertical.
		for (Vector2[] e : edges(screen)) if (e[0].x == e[1].x) walls++;
		return walls;
	}
	
	@Test
	void groundIsMadeAScreenAheadAndRemovedBehindWithHazardsOnlyAfter300() throws Exception
	{
		GameScreen screen = newRun();
		int walls = walls(screen, 295);
		// Only the fixed ledge at x = 125 stands before x = 300.
		assertEquals(1, walls);
		assertEquals(0, screen.balls.size());
		
		walls(screen, 5000);
		float x = onRender(() -> screen.playerBody.getPosition().x);
		Array<Vector2[]> edges = edges(screen);
		// Vector2 compares by value, so a start found among the ends joins exactly onto another
		// edge; exactly one unjoined start means all edges form one chain.
		Set<Vector2> ends = new HashSet<Vector2>();
		float minEnd = Float.MAX_VALUE, maxStart = -Float.MAX_VALUE;
		for (Vector2[] e : edges)
		{
			ends.add(e[1]);
			minEnd = Math.min(minEnd, e[1].x);
			maxStart = Math.max(maxStart, e[0].x);
		}
		int unjoined = 0;
		for (Vector2[] e : edges) if (!ends.contains(e[0])) unjoined++;
		assertEquals(1, unjoined);
		// The ground has to reach at least 100 ahead of the player, and no edge may end more than
		// 350 behind.
		assertTrue(maxStart >= x + 100);
		assertTrue(minEnd >= x - 350);
		assertEquals(50, screen.balls.size());
		// A ball sent 1000 ahead has to be back within 150 of the player two frames later.
		onRender(() -> { screen.balls.get(0).setTransform(x + 1000, 0, 0); return null; });
		frames(2);
		assertEquals(x, onRender(() -> screen.balls.get(0).getPosition().x), 150);
		// Each jump ahead makes about ten segments, each with a ledge or crevasse about one time in four.
		walls = 0;
		// Tries up to ten further jumps of 400 until some ledge or crevasse wall shows up.
		for (int i = 1; i <= 10 && walls == 0; i++) walls = walls(screen, 5000 + 400 * i);
		assertTrue(walls > 0);
	}
	
	@Test
	void avalanchePassingStopsControlsAndHalfAScreenOnEndsTheRun() throws Exception
	{
		GameScreen screen = newRun();
		frames(10);
		// With the wall 10 past the player, the run is dying but the game screen stays.
		onRender(() -> { screen.doomWallX = screen.playerBody.getPosition().x + 10; return null; });
		frames(2);
		assertTrue(screen.dying);
		assertSame(screen, game.getScreen());
		// The run's world is freed once the end screen is up, so the distance is read before.
		float x = onRender(() -> { screen.doomWallX = screen.playerBody.getPosition().x + 60; return screen.playerBody.getPosition().x; });
		frames(2);
		EndScreen end = (EndScreen)game.getScreen();
		assertEquals((int)x, end.score);
	}
	
	@Test
	void endScreenKeepsTheBestAndSpaceGoesBackToTitle() throws Exception
	{
		// best is static and earlier runs may have raised it, so it is reset first.
		EndScreen.best = 0;
		// 100.9 truncates to a best of 100.
		onRender(() -> new EndScreen(game, 100.9f));
		assertEquals(100, EndScreen.best);
		onRender(() -> new EndScreen(game, 50));
		assertEquals(100, EndScreen.best);
		// A tying score leaves best equal to that score.
		EndScreen tie = onRender(() -> new EndScreen(game, 100));
		assertEquals(tie.score, EndScreen.best);
		// Relies on the last EndScreen built here having installed the input processor.
		onRender(() -> Gdx.input.getInputProcessor().keyTyped(' '));
		assertTrue(game.getScreen() instanceof TitleScreen);
	}
	
	@Test
	void creditHighlightsUnderThePointer() throws Exception
	{
		EndScreen end = onRender(() -> new EndScreen(game, 10));
		// libGDX pointer y counts down from the top of the window, so 410 lies near the bottom of
		// the 500-high window.
		onRender(() -> Gdx.input.getInputProcessor().mouseMoved(240, 410));
		assertTrue(end.hovering);
		onRender(() -> Gdx.input.getInputProcessor().mouseMoved(240, 300));
		assertFalse(end.hovering);
	}
}
