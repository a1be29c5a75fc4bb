/*
 * Runs one play session of an endless downhill run on a Box2D world with a dynamic box for the
 * player, static edge bodies for terrain and dynamic circles for snowballs, while an advancing
 * wall chases the player. Each frame, render first tops up terrain ahead, removes terrain behind
 * and recycles snowballs, then steps physics and applies forces from the left/right/up/down flags
 * that the input processor sets. It then places a shaking camera, draws the parallax backgrounds,
 * terrain, balls, particles and player, and moves to EndScreen once the wall is far enough past
 * the player. The contact listener clears alreadyJumped so that only one jump force is applied per
 * landing. The constructor calls create, which must run before render because it builds the world
 * and playerBody.
 */
package com.CyraTro.AvalancheRider;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;
import java.util.List;

public class GameScreen extends AbstractScreen
{
	/**
	 * Tags stored as body user data. Contacts with CREVASSE bodies do not give the player back its
	 * jump.
	 */
	private enum BodyTypes {PLAYER, GROUND, BALL, CREVASSE};
	
	/**
	 * The camera viewport is this many world units across and high, and every size and distance
	 * below uses the same units.
	 */
	float screenWidthWorldUnits = 100;
	float screenHeightWorldUnits = 100;
	/**
	 * The player box is 8 by 4 world units, and its sprite uses the same size.
	 */
	float playerHalfWidthWorldUnits = 4;
	float playerHalfHeightWorldUnits = 2;
	/**
	 * Parallax scroll offsets for the three background layers, staggered by a third of a screen so
	 * the layers don't line up.
	 */
	float bg1XOffsetWorldUnits = 0;
	float bg2XOffsetWorldUnits = 33;
	float bg3XOffsetWorldUnits = 66;
	float bg1YOffsetWorldUnits = 0;
	float bg2YOffsetWorldUnits = 33;
	float bg3YOffsetWorldUnits = 66;
	float smallestSnowballRadius = 4;
	float largestSnowballRadius = 8;
	/**
	 * Stays 0, so there are no snowballs, until the player passes x 300. From then on render sets
	 * it to x / 100, for example 4 at x 450.
	 */
	int maxBallCount = 0;
	/**
	 * When the wall is within 200 units behind the player, the camera shakes and the background
	 * tints. The wall is never left more than 300 units behind.
	 */
	float closeThreshold = 2 * screenWidthWorldUnits;
	float tooFarThreshold = 3 * screenWidthWorldUnits;
	/**
	 * Caps doomWallSpeed, which render adds to doomWallX once per frame rather than per second of
	 * time.
	 */
	float maxDoomWallSpeed = 1.1f;
	float cameraShakeX = 5;
	float cameraShakeY = 5;
	float groundFriction = 0.25f;
	float playerFriction = 0;
	float ballFriction = 1;
	float playerRestitution = 0.25f;
	float ballRestitution = 0.5f;
	float groundRestitution = 0;
	float density = 0.001f;
	/**
	 * Each generated slope runs 25 to 50 units right and 50 units down to 10 units up, so the
	 * terrain trends downhill.
	 */
	float minGroundDeltaX = 25;
	float maxGroundDeltaX = 50;
	float minGroundDeltaY = -50;
	float maxGroundDeltaY = 10;
	/**
	 * After the player passes x 300, a new slope gets a 10-unit step up with chance 0.15. The
	 * crevasse roll happens only when the ledge roll fails, so its real chance is about 0.85 ×
	 * 0.15 ≈ 0.13.
	 */
	float ledgeHeight = 10;
	float ledgeChance = 0.15f;
	float crevasseDepth = 1000;
	float crevasseWidth = 15;
	float crevasseChance = 0.15f;
	/**
	 * Forces applied on each rendered frame while a key is held. upForce is 0, so holding up after
	 * a jump adds nothing. The one-off jumpForce is what lifts the player.
	 */
	float leftForce = -2;
	float rightForce = 2;
	float upForce = 0;
	float downForce = -1;
	float jumpForce = 500;
	/**
	 * Limits only the vertical forces. render checks the vertical velocity before applying up or
	 * down force.
	 */
	float maxVelocity = 50;
	/**
	 * Set when a jump force is applied and cleared by the contact listener on landing.
	 */
	boolean alreadyJumped = false;
	float gravity = -250;
	private OrthographicCamera camera;
	World world;
	Box2DDebugRenderer renderer;
	ShapeRenderer shapeRenderer;
	SpriteBatch batch;
	BitmapFont font;
	private Texture texture;
	private Sprite sprite;
	private Texture bg1Texture;
	private Sprite bgSprite1a;
	private Sprite bgSprite1b;
	private Sprite bgSprite1c;
	private Sprite bgSprite1d;
	private Texture bg2Texture;
	private Sprite bgSprite2a;
	private Sprite bgSprite2b;
	private Sprite bgSprite2c;
	private Sprite bgSprite2d;
	private Texture bg3Texture;
	private Sprite bgSprite3a;
	private Sprite bgSprite3b;
	private Sprite bgSprite3c;
	private Sprite bgSprite3d;
	Music music;
	/**
	 * Static, so the mute toggle carries over to later GameScreen instances.
	 */
	static boolean muted = false;
	Body playerBody;
	/**
	 * The wall starts 300 units behind the player, which begins at x 0.
	 */
	float doomWallX = -tooFarThreshold;
	float doomWallSpeed = 1.25f;
	boolean left, right, up, down;
	boolean zoomed = true;
	/**
	 * Set once the wall passes the player. It stops control, lowers the music and starts the white
	 * fade.
	 */
	boolean dying = false;
	/**
	 * Kept in left-to-right order as one connected chain. checkGround removes from the front,
	 * extends from the back's end point, and expects the list to hold at least one segment.
	 */
	List<GroundSegment> ground;
	List<Body> balls;
	ParticleEffect snowParticleEffect;
	ParticleEffect longSnowParticleEffect;
	ParticleEffect avalanche1ParticleEffect;
	ParticleEffect avalanche2ParticleEffect;
	ParticleEffect avalanche3ParticleEffect;
	
	/**
	 * Pairs a terrain edge shape with its static body. The shape stays undisposed so its vertices
	 * can be read for generation and drawing, and it is released together with the body.
	 */
	private class GroundSegment
	{
		EdgeShape edge;
		Body body;
		
		public GroundSegment(EdgeShape edge, Body body)
		{
			this.edge = edge;
			this.body = body;
		}
		
		public EdgeShape getEdge() {return edge;}
		public Body getBody() {return body;}
		
		/**
		 * Removes the body from the world and then frees the shape. The segment must not be used
		 * afterward.
		 */
		public void destroy()
		{
			world.destroyBody(body);
			edge.dispose();
		}
	}
	
	public GameScreen(Game game)
	{
		super(game);
		create();
	}
	
	/**
	 * Builds the world, renderers, audio, sprites and particle effects, then the starting terrain,
	 * and installs keyboard handling last.
	 */
	public void create()
	{
		ground = new ArrayList<GroundSegment>();
		balls = new ArrayList<Body>();
		camera = new OrthographicCamera(screenWidthWorldUnits, screenHeightWorldUnits);
		world = new World(new Vector2(0, gravity), true);
		renderer = new Box2DDebugRenderer();
		shapeRenderer = new ShapeRenderer();
		batch = new SpriteBatch();
		font = new BitmapFont();
		
		music = Gdx.audio.newMusic(Gdx.files.internal("Sonic the Hedgehog 3 - Ice Cap Smooth Jazz.mp3"));
		music.setLooping(true);
		if (muted) music.setVolume(0);
		else music.setVolume(0.5f);
		music.play();
		
		// Passing true asks for mipmaps, which the MipMapLinearLinear filters need. The sprite
		// takes a 200×100 region and scales it to the 8×4 player box, and its centred origin makes
		// rotation turn around the body centre.
		texture = new Texture(Gdx.files.internal("penguin3.png"), true);
		texture.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.MipMapLinearLinear);
		sprite = new Sprite(texture, 200, 100);
		sprite.setSize(playerHalfWidthWorldUnits * 2.0f, playerHalfHeightWorldUnits * 2.0f);
		sprite.setOrigin(playerHalfWidthWorldUnits, playerHalfHeightWorldUnits);

		// Each layer has four one-screen copies laid out 2×2, so the scrolled offsets in render
		// always leave the view covered.
		bg1Texture = new Texture(Gdx.files.internal("mountains1.png"));
		bgSprite1a = new Sprite(bg1Texture, 512, 512);
		bgSprite1a.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite1b = new Sprite(bg1Texture, 512, 512);
		bgSprite1b.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite1c = new Sprite(bg1Texture, 512, 512);
		bgSprite1c.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite1d = new Sprite(bg1Texture, 512, 512);
		bgSprite1d.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bg2Texture = new Texture(Gdx.files.internal("mountains2.png"));
		bgSprite2a = new Sprite(bg2Texture, 512, 512);
		bgSprite2a.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite2b = new Sprite(bg2Texture, 512, 512);
		bgSprite2b.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite2c = new Sprite(bg2Texture, 512, 512);
		bgSprite2c.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite2d = new Sprite(bg2Texture, 512, 512);
		bgSprite2d.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bg3Texture = new Texture(Gdx.files.internal("mountains3.png"));
		bgSprite3a = new Sprite(bg3Texture, 512, 512);
		bgSprite3a.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite3b = new Sprite(bg3Texture, 512, 512);
		bgSprite3b.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite3c = new Sprite(bg3Texture, 512, 512);
		bgSprite3c.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		bgSprite3d = new Sprite(bg3Texture, 512, 512);
		bgSprite3d.setSize(screenWidthWorldUnits, screenHeightWorldUnits);
		
		snowParticleEffect = new ParticleEffect();
		snowParticleEffect.load(Gdx.files.internal("data/snow.p"), Gdx.files.internal("data"));
		longSnowParticleEffect = new ParticleEffect();
		longSnowParticleEffect.load(Gdx.files.internal("data/longSnow.p"), Gdx.files.internal("data"));
		avalanche1ParticleEffect = new ParticleEffect();
		avalanche1ParticleEffect.load(Gdx.files.internal("data/avalanche1.p"), Gdx.files.internal("data"));
		avalanche2ParticleEffect = new ParticleEffect();
		avalanche2ParticleEffect.load(Gdx.files.internal("data/avalanche2.p"), Gdx.files.internal("data"));
		avalanche3ParticleEffect = new ParticleEffect();
		avalanche3ParticleEffect.load(Gdx.files.internal("data/avalanche3.p"), Gdx.files.internal("data"));
		
		createWorld();
		
		// Keys only set or clear flags, or toggle volume between 0 and 0.5. The physics response
		// happens in render. Key handlers return false so the event is not consumed.
		Gdx.input.setInputProcessor(new InputProcessor()
		{
			public boolean keyDown(int keycode)
			{
				if (keycode == Keys.LEFT) left = true;
				else if (keycode == Keys.RIGHT) right = true;
				else if (keycode == Keys.UP) up = true;
				else if (keycode == Keys.DOWN) down = true;
				else if (keycode == Keys.SPACE) {}
				else if (keycode == Keys.M)
				{
					muted = !muted;
					if (muted) music.setVolume(0);
					else music.setVolume(0.5f);
				}
				return false;
			}
			public boolean keyUp(int keycode)
			{
				if (keycode == Keys.LEFT) left = false;
				else if (keycode == Keys.RIGHT) right = false;
				else if (keycode == Keys.UP) up = false;
				else if (keycode == Keys.DOWN) down = false;
				return false;
			}
			public boolean keyTyped(char character) {return false;}
			public boolean touchDown(int x, int y, int pointer, int button) {return true;}
			public boolean touchUp(int x, int y, int pointer, int button) {return false;}
			public boolean touchDragged(int x, int y, int pointer) {return false;}
			public boolean scrolled(float amountX, float amountY) {return false;}
			public boolean mouseMoved(int screenX, int screenY) {return false;}
		});
	}
	
	/**
	 * Puts the player at the origin and lays a connected start course. A long slope behind leads
	 * to flat ground at y -10, then comes a 10-unit step at x 125 and a drop to (150,-60). These
	 * four segments keep default friction and restitution, unlike generated ones.
	 */
	private void createWorld()
	{
		playerBody = createBox(BodyDef.BodyType.DynamicBody, playerHalfWidthWorldUnits, playerHalfHeightWorldUnits, density);
		playerBody.setTransform(0, 0, 0);
		playerBody.getFixtureList().get(0).setFriction(playerFriction);
		playerBody.getFixtureList().get(0).setRestitution(playerRestitution);
		playerBody.setLinearDamping(-1);
		
		EdgeShape poly = new EdgeShape();
		poly.set(new Vector2(-2000, 2000), new Vector2(-25, -10));
		BodyDef def = new BodyDef();
		def.type = BodyType.StaticBody;
		Body box = world.createBody(def);
		box.setUserData(BodyTypes.GROUND);
		box.createFixture(poly, 1);
		GroundSegment newGround = new GroundSegment(poly, box);
		ground.add(newGround);
		
		poly = new EdgeShape();
		poly.set(new Vector2(-25, -10), new Vector2(125, -10));
		def = new BodyDef();
		def.type = BodyType.StaticBody;
		box = world.createBody(def);
		box.setUserData(BodyTypes.GROUND);
		box.createFixture(poly, 1);
		newGround = new GroundSegment(poly, box);
		ground.add(newGround);
		
		poly = new EdgeShape();
		poly.set(new Vector2(125, -10), new Vector2(125, -10 + ledgeHeight));
		def = new BodyDef();
		def.type = BodyType.StaticBody;
		box = world.createBody(def);
		box.setUserData(BodyTypes.GROUND);
		box.createFixture(poly, 1);
		newGround = new GroundSegment(poly, box);
		ground.add(newGround);
		
		poly = new EdgeShape();
		poly.set(new Vector2(125, -10 + ledgeHeight), new Vector2(150, -60));
		def = new BodyDef();
		def.type = BodyType.StaticBody;
		box = world.createBody(def);
		box.setUserData(BodyTypes.GROUND);
		box.createFixture(poly, 1);
		newGround = new GroundSegment(poly, box);
		ground.add(newGround);
		// The last start segment begins at x 125, past the player's x 0 plus 100, so no new ground
		// is made until the player moves right.
		checkGround();
		
		// maxBallCount is still 0 here, so this only runs through an empty list.
		checkBalls();
		
		world.setContactListener(new ContactListener()
		{
			public void beginContact(Contact contact)
			{
				// Snowballs have no user data, so landing on one also clears the jump flag. Only
				// crevasse walls and floors do not.
				Body a = contact.getFixtureA().getBody();
				Body b = contact.getFixtureB().getBody();
				if ((a == playerBody && b.getUserData() != BodyTypes.CREVASSE) ||
						(b == playerBody && a.getUserData() != BodyTypes.CREVASSE)) alreadyJumped = false;
			}
			public void endContact(Contact contact) {}
			public void preSolve(Contact contact, Manifold oldManifold) {}
			public void postSolve(Contact contact, ContactImpulse impulse) {}
		});
	}
	
	/**
	 * Box2D copies the shape into the fixture, so the temporary shape can be freed right away.
	 */
	private Body createBox(BodyType type, float halfWidth, float halfHeight, float density)
	{
		BodyDef def = new BodyDef();
		def.type = type;
		Body box = world.createBody(def);
		PolygonShape poly = new PolygonShape();
		poly.setAsBox(halfWidth, halfHeight);
		box.createFixture(poly, density);
		poly.dispose();
		return box;
	}
	
	/**
	 * A segment counts as behind only when its right end is left of both the wall and one screen
	 * left of the player. For example, with the player at 500 and the wall at 250, an end at 240
	 * is removed but an end at 300 is kept.
	 */
	private boolean isGroundOffScreen(GroundSegment groundSegment)
	{
		EdgeShape edge = groundSegment.getEdge();
		Vector2 point2 = new Vector2();
		edge.getVertex2(point2);
		if (point2.x < doomWallX &&
				point2.x < playerBody.getPosition().x - screenWidthWorldUnits) return true;
		return false;
	}
	
	/**
	 * Tests the left end of the last segment. Generation goes on while that start point lies less
	 * than one screen ahead of the player.
	 */
	private boolean shouldMakeNewGround(GroundSegment groundSegment)
	{
		EdgeShape edge = groundSegment.getEdge();
		Vector2 point2 = new Vector2();
		edge.getVertex1(point2);
		if (point2.x < playerBody.getPosition().x + screenWidthWorldUnits) return true;
		return false;
	}
	
	private void checkGround()
	{
		// Segments are ordered, so removal stops at the first one still needed.
		while (isGroundOffScreen(ground.get(0)))
		{
			GroundSegment segment = ground.remove(0);
			segment.destroy();
		}
		
		while (shouldMakeNewGround(ground.get(ground.size() - 1)))
		{
			GroundSegment lastGround = ground.get(ground.size() - 1);
			EdgeShape lastEdge = lastGround.getEdge();
			Vector2 point = new Vector2();
			lastEdge.getVertex2(point);
			// Each new slope starts at the previous segment's right end, which keeps the chain
			// connected. For example, from (200,-40) the new end falls in x [225,250) and y
			// [-90,-30).
			float x = (float)(point.x + minGroundDeltaX + (maxGroundDeltaX - minGroundDeltaX) * Math.random());
			float y = (float)(point.y + minGroundDeltaY + (maxGroundDeltaY - minGroundDeltaY) * Math.random());
			EdgeShape poly = new EdgeShape();
			poly.set(new Vector2(point.x, point.y), new Vector2(x, y));
			BodyDef def = new BodyDef();
			def.type = BodyType.StaticBody;
			Body box = world.createBody(def);
			box.setUserData(BodyTypes.GROUND);
			box.createFixture(poly, 1);
			box.getFixtureList().get(0).setFriction(groundFriction);
			box.getFixtureList().get(0).setRestitution(groundRestitution);
			GroundSegment newGround = new GroundSegment(poly, box);
			ground.add(newGround);
			
			// Ledges and crevasses appear only after the player passes x 300, which leaves the
			// opening flat and safe.
			if (playerBody.getPosition().x > 300)
			{
				if (Math.random() < ledgeChance)
				{
					poly = new EdgeShape();
					// A vertical step up. The next slope starts from its top, at (x, y + 10).
					poly.set(new Vector2(x, y), new Vector2(x, y + ledgeHeight));
					def = new BodyDef();
					def.type = BodyType.StaticBody;
					box = world.createBody(def);
					box.setUserData(BodyTypes.GROUND);
					box.createFixture(poly, 1);
					box.getFixtureList().get(0).setFriction(groundFriction);
					box.getFixtureList().get(0).setRestitution(groundRestitution);
					newGround = new GroundSegment(poly, box);
					ground.add(newGround);
				}
				else if (Math.random() < crevasseChance)
				{
					// Three CREVASSE edges make a pit 15 wide and 1000 deep: down, across the
					// floor, and back up to the same height. The next slope continues from (x +
					// 15, y).
					poly = new EdgeShape();
					poly.set(new Vector2(x, y), new Vector2(x, y - crevasseDepth));
					def = new BodyDef();
					def.type = BodyType.StaticBody;
					box = world.createBody(def);
					box.setUserData(BodyTypes.CREVASSE);
					box.createFixture(poly, 1);
					box.getFixtureList().get(0).setFriction(groundFriction);
					box.getFixtureList().get(0).setRestitution(groundRestitution);
					newGround = new GroundSegment(poly, box);
					ground.add(newGround);
					poly = new EdgeShape();
					poly.set(new Vector2(x, y - crevasseDepth), new Vector2(x + crevasseWidth, y - crevasseDepth));
					def = new BodyDef();
					def.type = BodyType.StaticBody;
					box = world.createBody(def);
					box.setUserData(BodyTypes.CREVASSE);
					box.createFixture(poly, 1);
					box.getFixtureList().get(0).setFriction(groundFriction);
					box.getFixtureList().get(0).setRestitution(groundRestitution);
					newGround = new GroundSegment(poly, box);
					ground.add(newGround);
					poly = new EdgeShape();
					poly.set(new Vector2(x + crevasseWidth, y - crevasseDepth), new Vector2(x + crevasseWidth, y));
					def = new BodyDef();
					def.type = BodyType.StaticBody;
					box = world.createBody(def);
					box.setUserData(BodyTypes.CREVASSE);
					box.createFixture(poly, 1);
					box.getFixtureList().get(0).setFriction(groundFriction);
					box.getFixtureList().get(0).setRestitution(groundRestitution);
					newGround = new GroundSegment(poly, box);
					ground.add(newGround);
				}
			}
		}
	}
	
	/**
	 * True when the ball is outside a square reaching 100 units from the player in each direction.
	 */
	private boolean isBallOffScreen(Body b)
	{
		Vector2 point2 = b.getPosition();
		if (point2.x < playerBody.getPosition().x - screenWidthWorldUnits ||
				point2.x > playerBody.getPosition().x + screenWidthWorldUnits ||
				point2.y < playerBody.getPosition().y - screenHeightWorldUnits ||
				point2.y > playerBody.getPosition().y + screenHeightWorldUnits) return true;
		return false;
	}
	
	/**
	 * Balls are only ever added, up to maxBallCount, with radius 4 to 8 and a small random
	 * starting velocity. Balls that leave the area are moved back in front of the view rather than
	 * destroyed.
	 */
	private void checkBalls()
	{
		while (balls.size() < maxBallCount)
		{
			float r = (float)(smallestSnowballRadius + Math.random() * (largestSnowballRadius - smallestSnowballRadius));
			Body circle = createCircle(BodyType.DynamicBody, r, density);
			circle.setLinearVelocity((float)Math.random() * 10, -5 + (float)Math.random() * 10);
			balls.add(circle);
		}
		for (Body b : balls)
		{
			if (isBallOffScreen(b))
			{
				// Respawn is half a screen left of the player and up to a screen above. The
				// horizontal speed is a random multiple of up to 100 times the player's, so the
				// ball is thrown forward through the view.
				float x = playerBody.getPosition().x - screenWidthWorldUnits / 2;
				float y = (float)(playerBody.getPosition().y + screenHeightWorldUnits * Math.random());
				float dx = (float)(playerBody.getLinearVelocity().x * 100 * Math.random());
				float dy = (float)(playerBody.getLinearVelocity().y - Math.random() * 10);
				b.setTransform(x, y, (float)(360 * Math.random()));
				b.setLinearVelocity(dx, dy);
			}
		}
	}
	
	/**
	 * The edge is built in body coordinates from the origin, and the body is then moved to
	 * (x1,y1), so the world end points come out as given.
	 */
	private Body createEdge(BodyType type, float x1, float y1, float x2, float y2, float density)
	{
		BodyDef def = new BodyDef();
		def.type = type;
		Body box = world.createBody(def);
		EdgeShape poly = new EdgeShape();
		poly.set(new Vector2(0, 0), new Vector2(x2 - x1, y2 - y1));
		box.createFixture(poly, density);
		box.setTransform(x1, y1, 0);
		poly.dispose();
		return box;
	}
	
	private Body createCircle(BodyType type, float radius, float density)
	{
		BodyDef def = new BodyDef();
		def.type = type;
		Body box = world.createBody(def);
		CircleShape poly = new CircleShape();
		poly.setRadius(radius);
		Fixture fixture = box.createFixture(poly, density);
		fixture.setRestitution(ballRestitution);
		fixture.setFriction(ballFriction);
		poly.dispose();
		return box;
	}
	
	@Override
	public void dispose()
	{
		batch.dispose();
		music.dispose();
		// Only the shapes need freeing here. Disposing the world destroys the bodies that remain.
		for (GroundSegment segment : ground) segment.getEdge().dispose();
		world.dispose();
		renderer.dispose();
		shapeRenderer.dispose();
		font.dispose();
		texture.dispose();
		bg1Texture.dispose();
		bg2Texture.dispose();
		bg3Texture.dispose();
		snowParticleEffect.dispose();
		longSnowParticleEffect.dispose();
		avalanche1ParticleEffect.dispose();
		avalanche2ParticleEffect.dispose();
		avalanche3ParticleEffect.dispose();
		super.dispose();
	}
	
	@Override
	public void resize(int width, int height)
	{
	}
	
	@Override
	public void pause()
	{
	}
	
	@Override
	public void resume()
	{
	}
	
	/**
	 * True once the wall is within closeThreshold (200) of the player.
	 */
	private boolean isDoomWallClose()
	{
		if (doomWallX > playerBody.getPosition().x - closeThreshold) return true;
		return false;
	}
	
	@Override
	public void render(float delta)
	{
		// Terrain and balls are updated before the step, so new bodies take part in it.
		checkGround();
		checkBalls();
		
		world.step(Gdx.graphics.getDeltaTime(), 4, 4);
		
		if (!dying)
		{
			// Forces applied after the step take effect in the next step.
			if (left) playerBody.applyForceToCenter(new Vector2(leftForce, 0), true);
			if (right) playerBody.applyForceToCenter(new Vector2(rightForce, 0), true);
			if (up && playerBody.getLinearVelocity().y < maxVelocity)
			{
				// A press after landing gives one 500-unit push and a random spin of -18 to 18.
				// After that, holding up only applies upForce.
				if (alreadyJumped) playerBody.applyForceToCenter(new Vector2(0, upForce), true);
				else
				{
					playerBody.applyForceToCenter(new Vector2(0, jumpForce), true);
					playerBody.applyTorque((float)(-18 + Math.random() * 36), true);
					alreadyJumped = true;
				}
			}
			if (down && playerBody.getLinearVelocity().y > -maxVelocity) playerBody.applyForceToCenter(new Vector2(0, downForce), true);
		}
		else if (!muted) music.setVolume(0.25f);
		
		// The camera leads the player by a quarter screen.
		camera.position.set(playerBody.getPosition().x + screenWidthWorldUnits / 4, playerBody.getPosition().y, 0);
		if (isDoomWallClose())
		{
			// Shake scales with how close the wall is. With the wall 50 behind, w = (200-50)/200 =
			// 0.75, so offsets go up to ±3.75.
			float dx = (float)(-cameraShakeX + cameraShakeX * 2 * Math.random());
			float dy = (float)(-cameraShakeY + cameraShakeY * 2 * Math.random());
			float w = (closeThreshold - (playerBody.getPosition().x - doomWallX)) / closeThreshold;
			dx *= w;
			dy *= w;
			camera.position.set(playerBody.getPosition().x + screenWidthWorldUnits / 4 + dx, playerBody.getPosition().y + dy, 0);
		}
		
		Gdx.gl.glClearColor(0, 0.12f, 0.25f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// Blends the clear colour from its dark blue toward white as the wall nears. w is capped
		// at 1, so the colour reaches full white once the wall reaches the player.
		if (isDoomWallClose())
		{
			float w = (closeThreshold - (playerBody.getPosition().x - doomWallX)) / closeThreshold;
			w = Math.min(1, w);
			float r = w;
			float g = Math.min(1, (float)(0.12f + 0.88 * w));
			float b = Math.min(1, 0.25f + 0.75f * w);
			Gdx.gl.glClearColor(r, g, b, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		}
		
		camera.update();
		batch.setProjectionMatrix(camera.combined);
		// Screen y runs downward, so unprojecting (0, height) gives the bottom-left corner of the
		// view in world units.
		Vector3 bottomLeftScreen = new Vector3(0, Gdx.graphics.getHeight(), 0);
		camera.unproject(bottomLeftScreen);
		
		// Nearer layers scroll faster: layer 1 moves 1/100 of the x velocity per frame and layer 3
		// moves 1/300. Vertical scroll is 1/500 for every layer. Offsets wrap to 0 once they pass
		// one screen.
		bg1XOffsetWorldUnits += playerBody.getLinearVelocity().x / 100;
		bg2XOffsetWorldUnits += playerBody.getLinearVelocity().x / 200;
		bg3XOffsetWorldUnits += playerBody.getLinearVelocity().x / 300;
		bg1YOffsetWorldUnits -= playerBody.getLinearVelocity().y / 500;
		bg2YOffsetWorldUnits -= playerBody.getLinearVelocity().y / 500;
		bg3YOffsetWorldUnits -= playerBody.getLinearVelocity().y / 500;
		if (bg1XOffsetWorldUnits > screenWidthWorldUnits) bg1XOffsetWorldUnits = 0;
		if (bg2XOffsetWorldUnits > screenWidthWorldUnits) bg2XOffsetWorldUnits = 0;
		if (bg3XOffsetWorldUnits > screenWidthWorldUnits) bg3XOffsetWorldUnits = 0;
		if (bg1YOffsetWorldUnits > screenHeightWorldUnits) bg1YOffsetWorldUnits = 0;
		if (bg2YOffsetWorldUnits > screenHeightWorldUnits) bg2YOffsetWorldUnits = 0;
		if (bg3YOffsetWorldUnits > screenHeightWorldUnits) bg3YOffsetWorldUnits = 0;
		// Each layer's four copies sit at the offset corner, one screen right, one screen down,
		// and both.
		bgSprite1a.setPosition(bottomLeftScreen.x - bg1XOffsetWorldUnits, bottomLeftScreen.y + bg1YOffsetWorldUnits);
		bgSprite1b.setPosition(bottomLeftScreen.x + screenWidthWorldUnits - bg1XOffsetWorldUnits, bottomLeftScreen.y + bg1YOffsetWorldUnits);
		bgSprite1c.setPosition(bottomLeftScreen.x - bg1XOffsetWorldUnits, bottomLeftScreen.y - screenHeightWorldUnits + bg1YOffsetWorldUnits);
		bgSprite1d.setPosition(bottomLeftScreen.x + screenWidthWorldUnits - bg1XOffsetWorldUnits, bottomLeftScreen.y - screenHeightWorldUnits + bg1YOffsetWorldUnits);
		bgSprite2a.setPosition(bottomLeftScreen.x - bg2XOffsetWorldUnits, bottomLeftScreen.y + bg2YOffsetWorldUnits);
		bgSprite2b.setPosition(bottomLeftScreen.x + screenWidthWorldUnits - bg2XOffsetWorldUnits, bottomLeftScreen.y + bg2YOffsetWorldUnits);
		bgSprite2c.setPosition(bottomLeftScreen.x - bg2XOffsetWorldUnits, bottomLeftScreen.y - screenHeightWorldUnits + bg2YOffsetWorldUnits);
		bgSprite2d.setPosition(bottomLeftScreen.x + screenWidthWorldUnits - bg2XOffsetWorldUnits, bottomLeftScreen.y - screenHeightWorldUnits + bg2YOffsetWorldUnits);
		bgSprite3a.setPosition(bottomLeftScreen.x - bg3XOffsetWorldUnits, bottomLeftScreen.y + bg3YOffsetWorldUnits);
		bgSprite3b.setPosition(bottomLeftScreen.x + screenWidthWorldUnits - bg3XOffsetWorldUnits, bottomLeftScreen.y + bg3YOffsetWorldUnits);
		bgSprite3c.setPosition(bottomLeftScreen.x - bg3XOffsetWorldUnits, bottomLeftScreen.y - screenHeightWorldUnits + bg3YOffsetWorldUnits);
		bgSprite3d.setPosition(bottomLeftScreen.x + screenWidthWorldUnits - bg3XOffsetWorldUnits, bottomLeftScreen.y - screenHeightWorldUnits + bg3YOffsetWorldUnits);
		
		batch.begin();
		bgSprite1a.draw(batch);
		bgSprite1b.draw(batch);
		bgSprite1c.draw(batch);
		bgSprite1d.draw(batch);
		bgSprite2a.draw(batch);
		bgSprite2b.draw(batch);
		bgSprite2c.draw(batch);
		bgSprite2d.draw(batch);
		bgSprite3a.draw(batch);
		bgSprite3b.draw(batch);
		bgSprite3c.draw(batch);
		bgSprite3d.draw(batch);
		batch.end();
		
		// The wall advances only after the player passes x 300. Before that the control hints are
		// drawn at fixed world positions near the start.
		if (playerBody.getPosition().x > 300)
		{
			doomWallSpeed += 0.0001;
			doomWallSpeed = Math.min(doomWallSpeed, maxDoomWallSpeed);
			doomWallX += doomWallSpeed;
			maxBallCount = (int)(playerBody.getPosition().x / 100);
		}
		else
		{
			batch.begin();
			font.getData().setScale(0.5f);
			font.draw(batch, "Left and right to slide!", 0, 5);
			font.draw(batch, "Up to jump over crags!", 90, 10);
			batch.end();
		}
		// The run ends when the wall is half a screen past the player. The final x is passed on as
		// the distance reached, and return skips drawing the rest of this frame.
		if (doomWallX > playerBody.getPosition().x) dying = true;
		if (doomWallX > playerBody.getPosition().x + screenWidthWorldUnits / 2)
		{
			music.stop();
			game.setScreen(new EndScreen(game, playerBody.getPosition().x));
			return;
		}
		// Drags the wall forward so it is never more than 300 behind. For example, with the player
		// at 1000 and the wall at 500, the wall jumps to 700.
		if (doomWallX < playerBody.getPosition().x - tooFarThreshold) doomWallX = playerBody.getPosition().x - tooFarThreshold;
		
		// Blending is needed for the translucent wall and the death fade.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		// The corners on the wall's own x are half transparent and the corners a screen to the
		// left are opaque, so the wall fades in at its leading edge.
		shapeRenderer.setProjectionMatrix(camera.combined);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		// The width is negative, so the rectangle extends left from the wall's x.
		shapeRenderer.rect(doomWallX, bottomLeftScreen.y, -screenWidthWorldUnits, camera.viewportHeight, new Color(1, 1, 1, 0.5f), Color.WHITE, Color.WHITE, new Color(1, 1, 1, 0.5f));
		shapeRenderer.end();
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(1, 1, 1, 1);
		// For each pair of neighbouring segments, two triangles fill from the surface down to a
		// baseline one screen below the view's bottom. One fan comes from the segment's ends to
		// its midpoint on the baseline, and the second bridges to the next segment's midpoint,
		// leaving no gaps under the joint.
		for (int i = 0; i < ground.size() - 1; i++)
		{
			GroundSegment g1 = ground.get(i);
			GroundSegment g2 = ground.get(i + 1);
			Vector2 v1 = new Vector2();
			Vector2 v2 = new Vector2();
			Vector2 v3 = new Vector2();
			g1.getEdge().getVertex1(v1);
			g1.getEdge().getVertex2(v2);
			g2.getEdge().getVertex2(v3);
			Vector3 screen = new Vector3(camera.viewportWidth / 2, Gdx.graphics.getHeight(), 0);
			camera.unproject(screen);
			shapeRenderer.triangle(v1.x, v1.y, v2.x, v2.y, (v1.x + v2.x) / 2, screen.y - screenHeightWorldUnits);
			shapeRenderer.triangle((v1.x + v2.x) / 2, screen.y - screenHeightWorldUnits, v2.x, v2.y, (v2.x + v3.x) / 2, screen.y - screenHeightWorldUnits);
		}
		shapeRenderer.end();
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(Color.WHITE);
		// Balls are drawn twice, white filled and then a black outline, each with 32 segments.
		for (Body b : balls) shapeRenderer.circle(b.getPosition().x, b.getPosition().y, b.getFixtureList().get(0).getShape().getRadius(), 32);
		shapeRenderer.end();
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		shapeRenderer.setColor(Color.BLACK);
		for (Body b : balls) shapeRenderer.circle(b.getPosition().x, b.getPosition().y, b.getFixtureList().get(0).getShape().getRadius(), 32);
		shapeRenderer.end();
		
		// The body position is the box centre, so half extents are subtracted to get the sprite's
		// corner. The body angle is in radians.
		sprite.setPosition(playerBody.getPosition().x - playerHalfWidthWorldUnits, playerBody.getPosition().y - playerHalfHeightWorldUnits);
		sprite.setRotation(playerBody.getAngle() * MathUtils.radiansToDegrees);
		batch.begin();
		Vector3 middleLeftScreen = new Vector3(0, Gdx.graphics.getHeight() / 2, 0);
		camera.unproject(middleLeftScreen);
		// The avalanche effects follow the wall at the view's vertical middle. Falling snow spawns
		// one screen above the player and long snow two screens ahead.
		avalanche1ParticleEffect.setPosition(doomWallX, middleLeftScreen.y);
		avalanche1ParticleEffect.draw(batch, delta);
		avalanche2ParticleEffect.setPosition(doomWallX, middleLeftScreen.y);
		avalanche2ParticleEffect.draw(batch, delta);
		avalanche3ParticleEffect.setPosition(doomWallX, middleLeftScreen.y);
		avalanche3ParticleEffect.draw(batch, delta);
		snowParticleEffect.setPosition(playerBody.getPosition().x, playerBody.getPosition().y + screenHeightWorldUnits);
		snowParticleEffect.draw(batch, delta);
		longSnowParticleEffect.setPosition(playerBody.getPosition().x + 2 * screenWidthWorldUnits, playerBody.getPosition().y);
		longSnowParticleEffect.draw(batch, delta);
		sprite.draw(batch);
		if (dying)
		{
			Vector3 bottomRightScreen = new Vector3(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0);
			camera.unproject(bottomRightScreen);
			// The fade opacity is how far across the view the wall has come, from 0 at its left
			// edge to 1 at its right edge, capped at 1.
			float w = (doomWallX - bottomLeftScreen.x) / (bottomRightScreen.x - bottomLeftScreen.x);
			w = Math.min(1, w);
			float r = w;
			float g = Math.min(1, (float)(0.12f + 0.88 * w));
			float b = Math.min(1, 0.25f + 0.75f * w);
			// Flushing draws the queued sprites first, so the overlay covers them.
			batch.flush();
			shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			shapeRenderer.setColor(new Color(r, g, b, w));
			shapeRenderer.rect(bottomLeftScreen.x, bottomLeftScreen.y, screenWidthWorldUnits, screenHeightWorldUnits);
			shapeRenderer.end();
		}
		batch.end();
	}
}
