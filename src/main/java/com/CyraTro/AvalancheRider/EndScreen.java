/*
 * Shows the end-of-run screen: the distance of the finished run cut to whole meters, the best such
 * score so far, one randomly picked fact, and a music credit that can be clicked. The constructor
 * fixes the score, raises the shared best, and installs an input handler that replaces any earlier
 * one. The handler sets the hover flag, which render reads each frame to colour the credit. Typing
 * a space switches to a new title screen.
 */
package com.CyraTro.AvalancheRider;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Align;

import java.awt.Desktop;
import java.net.URI;

public class EndScreen extends AbstractScreen {
    BitmapFont font;
    int score;
    /**
     * Static, so the best score outlives each screen and is shared by every later end screen until
     * the process exits.
     */
    static int best = 0;
    boolean hovering;
    private String[] funFacts = {
            "Fun fact: There are 18 species of penguin in the world! 13 have declining populations; 5 are in danger of extinction.",
            "Fun fact: The only penguin that naturally crosses into the Northern Hemisphere is the Galapagos penguin!",
            "Fun fact: Penguin wings evolved into flippers millions of years ago. Penguins swim faster and dive deeper than any other bird.",
            "Fun fact: While swimming, penguins leap out of the water to cover their feathers with bubbles, increasing their hydrodynamics.",
            "Fun fact: Penguins can swim as fast as 20 miles per hour!",
            "Fun fact: Penguins have white bellies and black backs to help camouflage them under water- just like fish.",
            "Fun fact: Penguins eyes work better underwater than they do in the air.",
            "Fun fact: The emperor penguin can weight up to 90 pounds; the fairy penguin only weighs 2 pounds.",
           "Fun fact: Although penguin nests can contain millions of penguins, parents and chicks recognize each other by their chirps.",
           "Fun fact: Emperor penguin parents take turns keeping eggs warm, going months without eating while the other hunts and recharges fat supplies!",
           "Fun fact: Penguins can live for 15-20 years, 75 percent of which is spent in the water!",
            "Fun fact: Penguins can drink salt water. They have glands in their eyes that removes the salt!",
            "Fun fact: Penguins huddle in groups to stay warm and take turns being on the colder outside.",
            "Fun fact: Penguins don't sit on their eggs like most birds. Instead, they balance their eggs on their feet!",
            "Fun fact: King and emperor penguins lay one egg. All other penguins lay two eggs!",
            "Fun fact: Penguins mate for life!",
            "Fun fact: Penguins communicate by gesturing with their heads and flippers!",
            "Fun fact: 89% of avalance victims are male.",
            "Fun fact: Avalanches travel 60-80 miles per hour!",
            "Fun fact: A trained dog can find a buried victim eight times faster than a team of 20 people.",
            "Fun fact: A field of study in robotics is creating robots that help find avalance victims!"
            
        };

    /**
     * Field initializers run in source order, so funFacts is already filled here. Math.random
     * gives [0,1), so with 21 facts the index is 0 to 20; for example, 0.5 gives 10.5, which
     * truncates to 10.
     */
    int factIndex = (int)(funFacts.length*Math.random());
    public EndScreen(final Game game, float distance){
        super(game);
        // The cast truncates toward zero, so 12.9 meters shows as 12.
        score = (int)distance;
        // Best is updated before the first frame is drawn, so render sees best equal to score
        // whenever this run set or tied the record.
        if (best < score ) best = score;
        font = new BitmapFont();
        Gdx.input.setInputProcessor(new InputProcessor() {
            @Override
            public boolean keyDown(int keycode) {
                return false;
            }

            @Override
            public boolean keyUp(int keycode) {
                return false;
            }

            @Override
            public boolean keyTyped(char character) {
                if (character == ' ') {
                    // The old screen's own input handler is replaced when the title screen
                    // installs its own.
                    game.setScreen(new TitleScreen(game));
                }
                return false;
            }

            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // Returning true marks the press as handled, so the matching touchUp below can act
                // on the release.
                return true;
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                // clicking the music credit opens the track page
                if(screenX > 15 && screenX < 475 && screenY > 400 && screenY < 420){
                    try {
                        Desktop.getDesktop()
                                .browse(
                                        new URI(
                                                "http://soundcloud.com/demo-artist/sonic-the-hedgehog-3-ice-cap"));
                    } catch (Exception e) {
                        // Opening the browser can fail, for example when no desktop browser is
                        // available; the error is only printed and the screen stays open.
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                return false;
            }

            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                if(screenX > 15 && screenX < 475 && screenY > 400 && screenY < 420){
                    // Render reads this flag on the next frame to draw the credit in blue instead
                    // of orange.
                    hovering = true;
                }
                else hovering = false;
                return true;
            }

            @Override
            public boolean scrolled(float amountX, float amountY) {
                return false;
            }
        });
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        batch.begin();
        font.setColor(Color.WHITE);
        // Scale is state kept on the shared font, so it is set before each block of text.
        // Otherwise the 1.0 left at the end of one frame would carry over to the next.
        font.getData().setScale(2.0f);
        font.draw(batch, "You slid " + score + " meters!", 120, 490);
        font.getData().setScale(1.5f);
        font.setColor(Color.RED);
        // A run that only ties the earlier best also takes this branch.
        if(best == score) {
            font.draw(batch, "That's a new best!", 140, 460);
        }else font.draw(batch, "Best: " + best + " meters", 140, 460);
        font.setColor(Color.CYAN);
        font.getData().setScale(1.5f);
        String fact = funFacts[factIndex];
        // Wrapping is on with a width of 450, so long facts break into several lines, left-aligned
        // from x = 10 downward from y = 300.
        font.draw(batch, fact, 10, 300, 450, Align.left, true);
        if(hovering)font.setColor(Color.BLUE);
        else font.setColor(Color.ORANGE);
        font.getData().setScale(1.5f);
        font.draw(batch, "Music: Ice Cap Smooth Jazz by Demo Artist",25 , 100  );
        font.setColor(Color.BLUE);
        font.setColor(Color.LIGHT_GRAY);
        font.getData().setScale(1.0f);
        font.draw(batch, "(space to play again)", 175, 20 );
        batch.end();
    }

    @Override
    public void dispose() {
        // The font was created by this screen, so it is freed here before the parent's own
        // cleanup.
        font.dispose();
        super.dispose();
    }
}
