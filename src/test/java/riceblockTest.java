/*
 * Drives the riceblock game only through its public fields and methods. Each test sets the stage
 * number, state, mouse or key fields, runs loop() for some frames, and then checks the state code,
 * grid cells read through table_at, and ball or player positions. The helpers build on each other:
 * frames runs the loops, and click and key hold an input and then release it. walk aims the cursor
 * again every frame, play loads a stage and clicks start, and grab walks to the line's end and
 * presses.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the sketch as the runtime does: one loop() a frame, with the input fields set between
 * frames.
 */
public class riceblockTest {
    /**
     * A new sketch is built for each test, so no state carries over between tests.
     */
    riceblock s;

    @BeforeEach
    void setUp() {
        s = new riceblock();
        s.setup();
    }

    void frames(int n) {
        for(int i = 0;i < n;i++) {
            s.loop();
        }
    }

    /** A click holds the button for a few frames, as a player's does. */
    void click() {
        s.mousePressed = true;
        // Three held frames and then one released frame let the sketch see both the press and the
        // release.
        frames(3);
        s.mousePressed = false;
        frames(1);
    }

    void key(char c) {
        s.key = c;
        s.keyPressed = true;
        frames(3);
        s.keyPressed = false;
        frames(1);
    }

    /** Keeps the cursor over cell position (x,y) for n frames, as the view follows the ball. */
    void walk(float x,float y,int n) {
        for(int i = 0;i < n;i++) {
            // unproject(0,0) gives the cell position at the screen's origin, so the cursor pixel
            // is the target's offset from it times SCALE. For example, an origin at x 10, SCALE 10
            // and a target x of 20.5 give mouseX 105. This is recomputed each frame because the
            // origin moves.
            riceblock.Vec o = s.unproject(0,0);
            s.mouseX = (int)((x-o.x)*s.SCALE);
            s.mouseY = (int)((y-o.y)*s.SCALE);
            frames(1);
        }
    }

    /** Loads stage n as the game does and starts play with the "CLICK START!" click. */
    void play(int n) {
        // stage_num is zero-based, so play(1) loads index 0. Setting state to 9 before loadStage
        // matches how the game calls it, and loadStage leaves state 7 until the start click.
        s.stage_num = n-1;
        s.state = 9;
        s.loadStage();
        s.mouseX = 200;
        s.mouseY = 150;
        click();
        assertEquals(9,s.state);
    }

    /** Walks the player toward the nori line's end until it is near, and presses. */
    void grab() {
        // The walk stops after 60 steps or once the player is within 3 cells of pts[6]. The press
        // is left held, so the caller must release it.
        riceblock.Vec end = s.ball.line.pts[6].pos;
        for(int i = 0;i < 60 && s.player.distance(end) > 3;i++) {
            walk(end.x,end.y,1);
        }
        s.mousePressed = true;
        frames(1);
    }

    @Test
    void titleScreensAdvanceOnClicksThenStartStageOne() {
        for(int i = 0;i < 5;i++) {
            click();
            assertEquals(i+1,s.state);
        }
        // time is set to -1 first, so the later time >= 0 check shows that starting stage one
        // resets the clock.
        s.time = -1;
        click();
        assertEquals(7,s.state);
        assertEquals(0,s.stage_num);
        assertTrue(s.time >= 0);
        assertEquals(4,s.table_at(12,18));
    }

    @Test
    void stageColoursBecomeCellsAndWindRunsFromTheEdge() {
        s.stage_num = 9;
        s.state = 9;
        s.loadStage();
        assertEquals(7,s.state);
        assertEquals(40,s.WIDTH);
        assertEquals(30,s.HEIGHT);
        assertEquals(1,s.table_at(0,0));
        assertEquals(0,s.table_at(1,1));
        assertEquals(200,s.table_at(5,7));
        assertEquals(200,s.table_at(8,10));
        assertEquals(8.5f,s.player.x);
        assertEquals(10.5f,s.player.y);
        assertEquals(0,s.table_at(6,15));
        assertEquals(6.5f,s.ball.pts[0].pos.x,0.001f);
        assertEquals(15.5f,s.ball.pts[0].pos.y,0.001f);
        assertEquals(2,s.table_at(27,15));
        assertEquals(3,s.table_at(11,15));
        assertEquals(4,s.table_at(12,3));
        for(int x = 27;x < 40;x++) {
            assertEquals(1004,s.table_at(x,16));
        }
        assertEquals(4,s.table_at(26,16));
        // These bounds pin SCALE to just above 368/30, about 12.27, within 0.01.
        assertTrue(40*s.SCALE > 400 && 30*s.SCALE > 368 && 30*(s.SCALE-0.01f) <= 368);
    }

    @Test
    void playerWalksOnGroundGrabsTheLineAndRiceFillsAndClears() {
        play(1);
        walk(20.5f,18,30);
        assertEquals(200,s.table_at((int)s.player.x,(int)s.player.y));
        assertTrue(s.player.y > 16.5f);
        assertEquals(20,(int)s.player.x);

        grab();
        assertTrue(s.ball.line.holded);
        walk(30,16.5f,40);
        assertTrue(s.ball.line.holded);
        assertTrue(s.ball.pts[0].pos.x > 14);
        s.mousePressed = false;
        frames(1);
        assertFalse(s.ball.line.holded);

        play(1);
        // The ball is lifted above the ground and dropped so that rice lands along row 18.
        s.ball.trans(s.new Vec(9,-4));
        frames(60);
        int filled = 0;
        for(int x = 12;x < 30;x++) {
            // Cells on this stretch start at 4 on stage one, so a positive sum means rice has
            // filled them.
            filled += s.table_at(x,18)-4;
        }
        assertTrue(filled > 0);
        boolean grains = false;
        for(int i = 0;i < s.PAR_MAX;i++) {
            grains |= s.pars.alives[i];
        }
        assertTrue(grains);
        // Index 18*40+20 is cell (20,18) in a 40-wide grid. A value of 100 there clears to 0
        // within one frame.
        s.table[18*40+20] = 100;
        frames(1);
        assertEquals(0,s.table_at(20,18));
    }

    @Test
    void clearedStageZoomsInAndClickLoadsTheNextMap() {
        play(1);
        for(int i = 0;i < s.table.length;i++) {
            // Zeroing every cell in 4..99 meets the clear condition.
            if(s.table[i] >= 4 && s.table[i] < 100) s.table[i] = 0;
        }
        frames(1);
        assertEquals(8,s.state);
        float scale = s.SCALE;
        frames(5);
        assertTrue(s.SCALE > scale);
        click();
        assertEquals(7,s.state);
        assertEquals(1,s.stage_num);
        assertEquals(4,s.table_at(10,9));
    }

    @Test
    void retryButtonKeyAndFallenBallReloadTheStage() {
        play(1);
        // The press at (32,384) keeps state 9, and the reload happens on the release frame.
        s.mouseX = 32;
        s.mouseY = 384;
        s.mousePressed = true;
        frames(1);
        assertEquals(9,s.state);
        s.mousePressed = false;
        frames(1);
        assertEquals(7,s.state);

        play(1);
        s.table[18*40+12] = 50;
        key('r');
        assertEquals(7,s.state);
        assertEquals(4,s.table_at(12,18));

        play(1);
        // Moving the ball down by the stage's height drops it out of the stage, which reloads it
        // unless the line is held.
        s.ball.trans(s.new Vec(0,s.HEIGHT));
        frames(1);
        assertEquals(7,s.state);
    }

    @Test
    void heldBallBelowTheStageDoesNotReload() {
        play(1);
        grab();
        assertTrue(s.ball.line.holded);
        s.ball.trans(s.new Vec(0,s.HEIGHT+40));
        frames(1);
        assertEquals(9,s.state);
    }

    @Test
    void skipClearsTheStageAndCostsTenMinutes() {
        play(1);
        int time = s.time;
        key('n');
        assertEquals(8,s.state);
        // 600000 ms is the ten minutes that skipping costs.
        assertEquals(time-600000,s.time);
    }

    @Test
    void lastStageEndsOnAllCompleteThenEndingThenFirstTitle() {
        play(10);
        s.state = 8;
        // finished_time is set to -1 so the later check shows the last clear stamps it.
        s.finished_time = -1;
        click();
        assertEquals(10,s.state);
        assertTrue(s.finished_time >= 0);
        click();
        assertEquals(11,s.state);
        click();
        assertEquals(0,s.state);
    }

    @Test
    void windStreamStopsAtRiceExtendsWhenItClearsAndThrowsParticles() {
        play(9);
        for(int y = 17;y < 30;y++) {
            assertEquals(1008,s.table_at(30,y));
        }
        assertEquals(4,s.table_at(30,16));
        // Setting cell (30,16) to 100 clears the rice there. The wind then extends up through row
        // 15 and stops at the 200 cell in row 14.
        s.table[16*40+30] = 100;
        frames(2);
        assertEquals(1008,s.table_at(30,16));
        assertEquals(1008,s.table_at(30,15));
        assertEquals(200,s.table_at(30,14));
        boolean rising = false;
        for(int i = 0;i < 100;i++) {
            frames(1);
            for(int j = 0;j < s.WIND_MAX;j++) {
                // A negative dys marks a wind particle moving upward.
                rising |= s.wind.alives[j] && s.wind.dys[j] < 0;
            }
        }
        assertTrue(rising);
    }

    @Test
    void ballRestsOnCyanAndFallsThroughRed() {
        play(1);
        for(int x = 13;x < 30;x++) {
            // Row 18 is overwritten with 3s for the resting check, and then with 2s for the
            // fall-through check.
            s.table[18*40+x] = 3;
        }
        s.ball.trans(s.new Vec(14,-4));
        frames(80);
        assertTrue(s.ball.pts[0].pos.y < 18);
        for(int x = 13;x < 30;x++) {
            s.table[18*40+x] = 2;
        }
        frames(40);
        assertTrue(s.ball.pts[0].pos.y > 19);
    }
}
