/**
 * Runs a small physics puzzle game in which each stage image becomes a grid of cell codes, and a
 * soft ball of Verlet mass points with a short rope is simulated against that grid until no rice
 * cells remain. loop handles one frame and dispatches on the integer state, covering title images,
 * a start screen, play, a next-stage screen and a completion screen. During play, gameLoopUpdate
 * moves the cursor-driven player, steps Ball, Wind and Particles, and checks for a cleared stage,
 * a fall, a skip or a retry. gameLoopDraw renders through a camera that unproject inverts. The
 * shared table is read and written by nearly every part: Ball and Line collide with it and chip
 * rice cells, setWind paints wind lanes into it, and gameLoopDraw zeroes unknown codes. loadStage
 * must run before any play step, because it rebuilds ball, table, player and SCALE and also lowers
 * state by two.
 */
public class riceblock extends BApplet {
    /**
     * Capacity of the Particles pool; once all 200 slots are live, add silently drops new
     * particles.
     */
    final int PAR_MAX = 200;
    /**
     * Capacity of the Wind pool, which works the same way as the Particles pool.
     */
    final int WIND_MAX = 100;
    Ball ball;
    Particles pars;
    Wind wind;
    BImage[] stages;
    int WIDTH = 0;
    int HEIGHT = 0;
    int VIEW_WIDTH = 0;
    int VIEW_HEIGHT = 0;
    /**
     * Cell codes stored row-major at y*WIDTH+x: 0 empty, 1 wall, 2 ignored by collision, 3 solid,
     * 4..99 rice cells whose value grows when hit, 200 cells the player may occupy, and 1000..1008
     * wind. The fixed size means a stage image may have at most 65536 pixels.
     */
    int[] table = new int[256*256];
    int stage_num = 0;
    BImage images[];
    BImage stage_images[];
    BImage rice_image;
    BImage nori_image;
    BImage nom_image;
    BImage nom2_image;
    /**
     * Per-step displacements added to points lying in wind cells, set in setup: r pushes +x, l
     * pushes -x, t pushes -y and b pushes +y.
     */
    Vec wind_r;
    Vec wind_l;
    Vec wind_t;
    Vec wind_b;
    
    /**
     * World position in cells; gameLoopUpdate may replace this object, which is why the ball's
     * grip re-reads it each frame.
     */
    Vec player;
    Vec prev_player;
    
    /**
     * 0..5 show title images, 7 is the start screen, 8 the next-stage screen, 9 play, 10 the
     * completion text and 11 the last image; 6 and 12 only pass through for one frame.
     */
    int state = 0;
    
    /**
     * The p flags hold last frame's input and the n flags this frame's, so n && !p marks a fresh
     * press and !n && p a release.
     */
    boolean pmousePressed = false;
    boolean pkeyPressed = false;
    boolean nmousePressed = false;
    boolean nkeyPressed = false;
    int mousePressedTime = 0;
    
    int time = 0;
    int finished_time = 0;
    
    int loop_counter = 0;
    
    /**
     * Linear blend: x=0 gives min, x=1 gives max, and x=0.5 with min 2 and max 4 gives 3.
     */
    float interp(float min,float max,float x) {
        return min*(1-x)+max*x;
    }
    
    /**
     * Screen pixels per grid cell.
     */
    float SCALE = 15.0f;
    
    void loadStage() {
        ball = new Ball();
        // Reset first because the fit loop at the end only ever increases SCALE, so the zoom from
        // state 8 would otherwise carry over.
        this.SCALE = 1.0f;
        
        pars.reset();
        wind.reset();
        BImage image = stage_images[stage_num];
        WIDTH = image.width;
        HEIGHT = image.height;
        int sx = 0;
        int sy = 0;
        int ex = 0;
        int ey = 0;
        // map stage pixel colours to cell types
        for(int y = 0;y < HEIGHT;y++) {
            for(int x = 0;x < WIDTH;x++) {
                // Each exact pixel value listed selects a code; any other pixel becomes empty. The
                // start pixel becomes walkable 200, and the ball's pixel is left empty.
                if(image.pixels[y*WIDTH+x] == 0xFFFFFFFF) table[y*WIDTH+x] = 1;
                else if(image.pixels[y*WIDTH+x] == 0xFF00FF00) {
                    sx = x;
                    sy = y;
                    table[y*WIDTH+x] = 200;
                } else if(image.pixels[y*WIDTH+x] == 0xFFFF00FF) {
                    ex = x;
                    ey = y;
                    table[y*WIDTH+x] = 0;
                } else if(image.pixels[y*WIDTH+x] == 0xFFFF0000) table[y*WIDTH+x] = 2;
                else if(image.pixels[y*WIDTH+x] == 0xFF00FFFF) table[y*WIDTH+x] = 3;
                else if(image.pixels[y*WIDTH+x] == 0xFF0000FF) table[y*WIDTH+x] = 1000;
                else if(image.pixels[y*WIDTH+x] == 0xFFFFFF00) table[y*WIDTH+x] = 4;
                else if(image.pixels[y*WIDTH+x] == 0xFF505050) table[y*WIDTH+x] = 200;
                else table[y*WIDTH+x] = 0;
            }
        }
        // Wind lanes stop at the first non-space cell, so this runs only after the whole grid is
        // filled.
        setWind();
        // The ball is built around the origin; trans moves every point and the rope by the same
        // offset, centring the ball in its marked cell.
        ball.trans(new Vec(ex+0.5f,ey+0.5f));
        player = new Vec(sx+0.5f,sy+0.5f);
        prev_player = player.dup();
        
        // Callers depend on this shift: play 9 drops to start screen 7, state 6 drops to 4 and
        // adds 3, and state 8 drops to 6 and nextStage's caller adds 1.
        state-=2;
        
        // Grows SCALE in steps of 0.01 until the map overfills the view above the 32-pixel bar;
        // for a 20x20 stage on 400x400 it stops just above 20.
        while(!(WIDTH*SCALE > width && HEIGHT*SCALE > height-32)) {
            SCALE+=0.01f;
        }
    }
    
    /**
     * Empty cells and every wind code, including a 1000 source, count as open for painting lanes.
     */
    boolean isSpace(int c) {
        return c == 0 || c >= 1000;
    }
    
    /**
     * Paints from the left edge rightwards with 1006 (push +x) until the first blocking cell; the
     * last column is never written.
     */
    void setWindR(int y) {
        for(int x = 0;x < WIDTH-1;x++) {
            if(!isSpace(table[y*WIDTH+x])) break;
            table[y*WIDTH+x] = 1006;
        }
    }
    
    /**
     * Mirror of setWindR: paints from the right edge leftwards with 1004 (push -x); column 0 is
     * never written.
     */
    void setWindL(int y) {
        for(int x = WIDTH-1;x > 0;x--) {
            if(!isSpace(table[y*WIDTH+x])) break;
            table[y*WIDTH+x] = 1004;
        }
    }
    
    /**
     * Paints upwards from the bottom row with 1008 (push -y); row 0 is never written.
     */
    void setWindT(int x) {
        for(int y = HEIGHT-1;y > 0;y--) {
            if(!isSpace(table[y*WIDTH+x])) break;
            table[y*WIDTH+x] = 1008;
        }
    }
    
    /**
     * Paints downwards from the top row with 1002 (push +y); the last row is never written.
     */
    void setWindB(int x) {
        for(int y = 0;y < HEIGHT-1;y++) {
            if(!isSpace(table[y*WIDTH+x])) break;
            table[y*WIDTH+x] = 1002;
        }
    }
    
    /**
     * Sources are border cells holding 1000 or more. Horizontal lanes are painted last, so they
     * overwrite vertical ones where they cross. Because existing wind codes count as space,
     * repeating the call each frame extends a lane into any cell that was zeroed since.
     */
    void setWind() {
        for(int x = 0;x < WIDTH;x++) {
            if(table[0*WIDTH+x] >= 1000) setWindB(x);
            if(table[(HEIGHT-1)*WIDTH+x] >= 1000) setWindT(x);
        }
        for(int y = 0;y < HEIGHT;y++) {
            if(table[y*WIDTH+0] >= 1000) setWindR(y);
            if(table[y*WIDTH+WIDTH-1] >= 1000) setWindL(y);
        }
    }
    
    void updateWind() {
        setWind();
        for(int x = 0;x < WIDTH;x++) {
            // Spawn chance per border source per frame is 2.5% on the top and left edges and 10%
            // on the bottom and right edges; every particle heads inward at 0.8 cells per frame.
            if(table[0*WIDTH+x] >= 1000 && random(0.0f,1.0f) < 0.025f) wind.add(x,0.0f,0.0f,+0.8f,0xFFAAAAFF,0.4f);
            if(table[(HEIGHT-1)*WIDTH+x] >= 1000 && random(0.0f,1.0f) < 0.1f) wind.add(x,HEIGHT-1.f,0.0f,-0.8f,0xFFAAAAFF,0.4f);
        }
        for(int y = 0;y < HEIGHT;y++) {
            if(table[y*WIDTH+0] >= 1000 && random(0.0f,1.0f) < 0.025f) wind.add(0.0f,y,+0.8f,0.0f,0xFFAAAAFF,0.4f);
            if(table[y*WIDTH+WIDTH-1] >= 1000 && random(0.0f,1.0f) < 0.1f) wind.add(WIDTH-1.0f,y,-0.8f,0.0f,0xFFAAAAFF,0.4f);
        }
        wind.update();
    }
    
    void nextStage() {
        // Stage indices only run from 0 to 9. Here state++ takes 8 to 9, and the caller's state++
        // then reaches completion state 10.
        if(stage_num == 9) {
            state++;
            finished_time = millis();
            return;
        }
        
        stage_num++;
        loadStage();
    }
    
    void loadImages() {
        images = new BImage[7];
        images[0] = loadImage("r1.gif");
        images[1] = loadImage("r2.gif");
        images[2] = loadImage("r3.gif");
        images[3] = loadImage("r4.gif");
        images[4] = loadImage("r5.gif");
        images[5] = loadImage("r6.gif");
        images[6] = loadImage("r7.gif");
        
        stage_images = new BImage[25];
        // Files 1.gif through 25.gif map to indices 0..24.
        for(int i = 0;i < 25;i++) {
            stage_images[i] = loadImage((i+1) + ".gif");
        }
        
        rice_image = loadImage("rice.gif");
        nori_image = loadImage("nori.gif");
        nom_image = loadImage("nom.gif");
        nom2_image = loadImage("nom2.gif");
    }
    
    void setup() {
        size(400,400);
        textFont(loadFont("Futura-ExBlack.vlw.gz"),20.0f);
        loadImages();
        framerate(50.0f);
        pars = new Particles();
        wind = new Wind();
        
        state = 0;
        // Wind pushes points 0.02 cells per step.
        float wl = 0.02f;
        wind_r = new Vec(+wl,0.0f);
        wind_l = new Vec(-wl,0.0f);
        wind_t = new Vec(0.0f,-wl);
        wind_b = new Vec(0.0f,+wl);
    }
    
    /**
     * Returns the point at angle t whose radius is 1/s, where s = (|cos(mt/4)|^n2 +
     * |sin(mt/4)|^n3)^(1/n1). For t=0, s=1 and the point is (1,0). A zero s returns the origin so
     * there is no division by zero.
     */
    Vec eval(float m, float n1, float n2, float n3, float t) {
        final float a = 1.0f,b = 1.0f,r = 1.0f;
        float s = pow(pow(abs(cos(m * t / 4) / a),n2) +
        pow(abs(sin(m * t / 4) / b),n3),
        1 / n1);
        if(abs(s) == 0.0f) {
            return new Vec(0,0);
        }
        s = 1/s;
        return new Vec(r * s * cos(t), r * s * sin(t));
    }

    void loop() {
        // Input is sampled once so the whole frame sees consistent values; the previous-frame
        // copies are stored at the very end.
        nmousePressed = mousePressed;
        nkeyPressed = keyPressed;
        background(120.0f,120,140);
        loop_counter++;
        
        if(mousePressed) mousePressedTime++;
        else mousePressedTime = 0;
        
        // States 0..5 each show one title image, and a fresh click advances to the next.
        if(state < 6) {
            image(images[state],0,0,width,height);
            if(nmousePressed && !pmousePressed) {
                state++;
            }
            textSize(32);
            fill(255,255,255);
            // Drawing the text twice in white at offsets of -1 and +1 and then in red gives the
            // red letters an outline.
            text("CLICK",150,394);fill(255,255,255);
            text("CLICK",152,396);fill(255,0,0);
            text("CLICK",151,395);
        } else if(state == 6) {
            // Starts the run timer at stage 0; loadStage lowers state to 4, and the +3 lands on
            // start screen 7.
            time = millis();
            stage_num = 0;
            loadStage();
            state+=3;
        } else if(state == 7) {
            // A click jumps straight to play 9. Until then wind and drawing run but the ball stays
            // still, since gameLoopUpdate is not called.
            if(nmousePressed && !pmousePressed) state+=2;
            updateWind();
            gameLoopDraw();
            cursor(0);
            textSize(32);
            fill(0,0,0);
            rect(0,320,width,32);
            fill(255,255,255);
            text("CLICK START!",110,344);fill(255,255,255);
            text("CLICK START!",112,346);fill(255,0,0);
            text("CLICK START!",111,345);
            fill(0,0,0);
            rect(0,20,width,32);
            fill(255,255,255);
            text("CLICK START!",110,44);fill(255,255,255);
            text("CLICK START!",112,46);fill(255,0,0);
            text("CLICK START!",111,45);
        } else if(state == 8) {
            if(nmousePressed && !pmousePressed) {
                // Order matters: nextStage either reloads (8 becomes 6) or marks completion (8
                // becomes 9), and the increment then gives 7 or 10.
                nextStage();
                state++;
            } else {
                // Zooms in 0.5 per frame up to 50; in this state gameLoopDraw centres the camera
                // on the player instead of the ball.
                SCALE += 0.5f;
                if(SCALE > 50.0f) SCALE = 50.0f;
            }
            gameLoopDraw();
            cursor(0);
            textSize(32);
            fill(0,0,0);
            rect(0,320,width,32);
            fill(255,255,255);
            text("CLICK NEXT STAGE!",80,344);fill(255,255,255);
            text("CLICK NEXT STAGE!",82,346);fill(255,0,0);
            text("CLICK NEXT STAGE!",81,345);
            fill(0,0,0);
            rect(0,20,width,32);
            fill(255,255,255);
            text("CLICK NEXT STAGE!",80,44);fill(255,255,255);
            text("CLICK NEXT STAGE!",82,46);fill(255,0,0);
            text("CLICK NEXT STAGE!",81,45);
        } else if(state == 9) {
            gameLoopUpdate();
            gameLoopDraw();
        } else if(state == 10) {
            cursor(0);
            textSize(32);
            fill(0,0,0);
            rect(0,76,width,32);
            fill(255,255,255);
            text("ALL COMPLETE!",100,100);fill(255,255,255);
            text("ALL COMPLETE!",102,102);fill(255,0,0);
            text("ALL COMPLETE!",101,101);
            
            // Elapsed minutes and seconds with no zero padding; 125000 ms displays as 2:5.
            int ms = finished_time%1000/100;
            int s = ((finished_time-time)/1000)%60;
            int m = (finished_time-time)/1000/60;
            fill(0,0,0);
            rect(0,160,width,32);
            fill(255,255,255);
            text("YOUR TIME " + m + ":" + s,100,185);
            
            if(nmousePressed && !pmousePressed) state++;
        }
        else if(state < 12) {
            // State 11 shows the final image; a click moves to 12, which wraps back to 0.
            image(images[6],0,0,width,height);
            if(nmousePressed && !pmousePressed) {
                state++;
            }
        } else {
            state = 0;
        }
        
        // A one-pixel white frame is drawn around the window in every state.
        stroke(255,255,255);
        line(width-1,0,width-1,height-1);
        line(0,0,0,height-1);
        line(0,0,width-1,0);
        line(0,height-1,width-1,height-1);
        
        pkeyPressed = nkeyPressed;
        pmousePressed = nmousePressed;
    }
    
    int table_at(int x,int y) {
        // Off-map cells read as 0 and never as 200, so the player cannot step outside the grid.
        if(x>=0&&y>=0&&x<WIDTH&&y<HEIGHT) return table[y*WIDTH+x];
        return 0;
    }
    
    void gameLoopUpdate() {
        // Refits after the state-8 zoom is replaced by loadStage's reset; the loop never shrinks
        // SCALE.
        while(!(WIDTH*SCALE > width && HEIGHT*SCALE > height-32)) {
            SCALE+=0.01f;
        }
        
        // Adding to positions only, and not to prev, acts as a velocity kick under Verlet
        // integration, so this is gravity.
        ball.addForce(new Vec(0,0.0075f));
        ball.update();
        updateWind();
        // The ball's collision push can move the player; if that leaves it off a walkable cell, it
        // returns to last frame's spot.
        if(table_at((int)player.x,(int)player.y) != 200) {
            player.assign(prev_player);
        }
        Vec mouse = unproject(mouseX,mouseY);
        // Moves the target 80% back toward the player, so the player covers 20% of the gap per
        // frame; with the player at (5.5,5.5) and the cursor at (10.5,5.5), the target is
        // (6.5,5.5).
        mouse.interp(player,0.8f);
        int mx = (int)mouse.x;
        int my = (int)mouse.y;
        int px = (int)player.x;
        int py = (int)player.y;
        // A full diagonal move is tried first; failing that, each axis is tried alone, which lets
        // the player slide along walls.
        if(table_at(mx,my) == 200) {
            player = mouse;
        } else if(table_at(mx,py) == 200) {
            player.x = mouse.x;
        } else if(table_at(px,my) == 200) {
            player.y = mouse.y;
        }
        // Copies values so prev_player stays a separate object even after player was replaced by
        // mouse.
        prev_player.assign(player);
        
        final float a = 1.0f;
        // Rotation strength rises from 0 at the centre to 1 at either edge; with width 400 and
        // mouseX 100, ternL gets 0.5 and scales it to 0.2 internally.
        if(mouseX < width/2) {
            ball.ternL((1.0f-(float)mouseX/(width/2))*a);
        } else if(mouseX > width/2) {
            ball.ternR((float)(mouseX-width/2)/(width/2)*a);
        }
        
        // A fresh press tries to grab the rope, holding keeps its end on the player, and releasing
        // lets go.
        if(nmousePressed && !pmousePressed) ball.hold(player);
        else if(nmousePressed) ball.holding(player);
        else ball.unhold();
        
        pars.update();
        // Triggers on mouse release inside a 16-pixel radius around (32,384), which is where the
        // Retry label is drawn.
        if(sqrt((mouseX-32)*(mouseX-32)+(mouseY-384)*(mouseY-384)) < 16 && !nmousePressed && pmousePressed) {
            loadStage();
        }
        // Only values 4..99 count; a rice cell pushed to 100 or more is zeroed by gameLoopDraw and
        // drops out of this count.
        int remain = 0;
        for(int y = 0;y < HEIGHT;y++) {
            for(int x = 0;x < WIDTH;x++) {
                int c = table[y*WIDTH+x];
                if(c >= 4 && c < 100) remain++;
            }
        }
        if(remain == 0) {
            // A cleared stage goes to next-stage state 8.
            state--;
        } else if(ball.pts[0].pos.y > HEIGHT+10 && !ball.line.holded) {
            loadStage();
        } else if(nkeyPressed && !pkeyPressed) {
            if(key == 'n' || key == 'N') {
                // Skipping adds a ten-minute penalty by moving the start time back 600000 ms.
                time -= 1000*60*10;
                state--;
            }
            if(key == 'r' || key == 'R' || key == ' ') {
                loadStage();
            }
        }
    }
    
    /**
     * Inverts gameLoopDraw's camera. A screen point equals world*SCALE - offset + half size, so
     * world = (screen + offset - half)/SCALE. It always centres on the ball, as in play.
     */
    Vec unproject(float mx,float my) {
        float hwidth = width/2;
        float hheight = height/2;
        float offset_x = ball.pts[0].pos.x*SCALE;
        if(WIDTH*SCALE > width) {
            // The centre is clamped so the view never shows past the map edges. With WIDTH 30,
            // SCALE 20 and width 400, offset_x stays within 200..400.
            if(offset_x < hwidth) offset_x = hwidth;
            if(offset_x > WIDTH*SCALE-hwidth) offset_x = WIDTH*SCALE-hwidth;
        }
        float offset_y = ball.pts[0].pos.y*SCALE;
        if(HEIGHT*SCALE > height) {
            if(offset_y < hheight) offset_y = hheight;
            if(offset_y > HEIGHT*SCALE-hheight) offset_y = HEIGHT*SCALE-hheight;
        }
        Vec ret = new Vec(0,0);
        ret.x = (mx + offset_x - hwidth)/SCALE;
        ret.y = (my + offset_y - hheight)/SCALE;
        return ret;
    }
    
    void gameLoopDraw() {
        push();
        
        float hwidth = width/2;
        float hheight = height/2;
        translate(hwidth,hheight);
        // The camera follows the ball centre, except in state 8, where it follows the player while
        // zooming.
        Vec objpos = (state != 8 ? ball.pts[0].pos : player);
        float offset_x = objpos.x*SCALE;
        if(WIDTH*SCALE > width) {
            if(offset_x < hwidth) offset_x = hwidth;
            if(offset_x > WIDTH*SCALE-hwidth) offset_x = WIDTH*SCALE-hwidth;
        }
        float offset_y = objpos.y*SCALE;
        if(HEIGHT*SCALE > height) {
            if(offset_y < hheight) offset_y = hheight;
            if(offset_y > HEIGHT*SCALE-hheight) offset_y = HEIGHT*SCALE-hheight;
        }
        
        translate(-offset_x,-offset_y);
        scale(SCALE);
        
        stroke(0,0,0);
        for(int y = 0;y < HEIGHT;y++) {
            for(int x = 0;x < WIDTH;x++) {
                int c = table[y*WIDTH+x];
                if(c == 0) continue;
                
                if(c == 1) {
                    fill(128,100,80);
                    rect(x,y,1,1);
                } else if(c == 2) {
                    noStroke();
                    fill(255,255,255);
                    rect(x,y,1,1);
                    stroke(0,0,0);
                } else if(c == 3) {
                    fill(80,200,255);
                    rect(x,y,1,1);
                } else if(c >= 4 && c < 100) {
                    // Rice darkens as its value grows: 4 gives (254,198,148) and 99 gives
                    // (231,151,101).
                    fill(255-c/4,200-c/2,150-c/2);
                    rect(x,y,1,1);
                } else if(c == 200) {
                    noStroke();
                    fill(80,80,80);
                    rect(x,y,1,1);
                    stroke(0,0,0);
                } else if(c >= 1000 && c <= 1008) {
                    // wind cells are drawn by the wind particles
                } else {
                    // Zeroes every code outside the known ranges, which is how rice cells at 100
                    // or more disappear.
                    table[y*WIDTH+x] = 0;
                }
            }
        }
        
        fill(255,255,255);
        noStroke();
        // The player is a 2x2-cell quad mapped to a 32-pixel texture, and its image switches while
        // the mouse is down.
        beginShape(65);
        texture(nmousePressed ? nom_image : nom2_image);
        vertex(player.x-1,player.y-1,0,0);
        vertex(player.x+1,player.y-1,32,0);
        vertex(player.x-1,player.y+1,0,32);
        vertex(player.x+1,player.y+1,32,32);
        endShape();
        stroke(0,0,0);
        
        ball.draw();
        pars.draw();
        wind.draw();
        pop();
        fill(20,20,20);
        stroke(255,255,255);
        rect(0,height-32,width,32);
        // The Retry label turns red while the cursor is inside the same circle gameLoopUpdate
        // tests.
        if(sqrt((mouseX-32)*(mouseX-32)+(mouseY-384)*(mouseY-384)) < 16) {
            fill(255,100,100);
        } else {
            fill(100,100,255);
        }
        textSize(20);
        text("Retry",8,390);
        fill(200,254,200);
        textSize(22);
        text("STAGE " + (stage_num+1),width*0.3f,390);
        int ms = millis()%1000/100;
        int s = ((millis()-time)/1000)%60;
        int m = (millis()-time)/1000/60;
        fill(254,200,200);
        text("TIME " + m + ":" + s,width*0.53f,390);
        fill(200,200,254);
        // Shows MAX at 50 or more, which is the rate set in setup.
        if(draw_count2 >= 50) text("FPS MAX",width*0.8f,390);
        else text("FPS " + draw_count2,width*0.8f,390);
        // About once a second, the count of draw calls is copied for display and the counter
        // restarts.
        if(draw_count_time <= millis()-1000) {
            draw_count2 = draw_count;
            draw_count = 0;
            draw_count_time = millis();
        }
        draw_count++;
    }
    
    int draw_count = 0;
    int draw_count2 = 0;
    int draw_count_time = 0;
    
    /**
     * Mutable 2D vector. Operations change this and return it for chaining, and the two-operand
     * forms overwrite this with the result.
     */
    class Vec {
        float x,y;
        Vec(float xx,float yy) {
            x = xx;
            y = yy;
        }
        Vec() {
            x = 0.0f;
            y = 0.0f;
        }
        Vec set(float xx,float yy) {
            x = xx;
            y = yy;
            return this;
        }
        float length() { return sqrt(x*x+y*y); }
        float distance(Vec v) {
            float dx = x-v.x;
            float dy = y-v.y;
            return sqrt(dx*dx+dy*dy);
        }
        void normalize() {
            float d = length();
            x/=d;
            y/=d;
        }
        Vec add(Vec v1,Vec v2) {
            x = v1.x+v2.x;
            y = v1.y+v2.y;
            return this;
        }
        Vec add(Vec v) {
            x+=v.x;
            y+=v.y;
            return this;
        }
        Vec sub(Vec v1,Vec v2) {
            x = v1.x-v2.x;
            y = v1.y-v2.y;
            return this;
        }
        Vec sub(Vec v) {
            x-=v.x;
            y-=v.y;
            return this;
        }
        Vec mul(Vec v1,float n) {
            x = v1.x*n;
            y = v1.y*n;
            return this;
        }
        Vec mul(float n) {
            x*=n;
            y*=n;
            return this;
        }
        Vec div(Vec v1,float n) {
            x = v1.x/n;
            y = v1.y/n;
            return this;
        }
        Vec div(float n) {
            x/=n;
            y/=n;
            return this;
        }
        Vec dup() {
            return new Vec(x,y);
        }
        Vec assign(Vec v) {
            x = v.x;
            y = v.y;
            return this;
        }
        /**
         * Distance constraint that moves this and p half the error each, in opposite directions.
         * For (0,0), (2,0) and len 1, the points end at (0.5,0) and (1.5,0).
         */
        void adjust(Vec p,float len) {
            Vec n = new Vec().sub(p,this);
            float d = n.length();
            float gap = (len-d);
            // Coincident points have no direction to push along, so nothing moves.
            if(d == 0.0f) return;
            n.div(d);
            n.mul(gap*0.5f);
            this.sub(n);
            p.add(n);
        }
        /**
         * Weighted form: this moves by w0 of the error and p by w1. With len 0 and weights of one
         * half, both meet at their midpoint.
         */
        void adjust(Vec p,float len,float w0,float w1) {
            Vec n = new Vec().sub(p,this);
            float d = n.length();
            float gap = (len-d);
            if(d == 0.0f) return;
            n.div(d);
            Vec n2 = n.dup();
            n2.mul(gap*w1);
            n.mul(gap*w0);
            this.sub(n);
            p.add(n2);
        }
        void interp(Vec p1,Vec p2,float t) {
            x = p1.x*(1-t)+p2.x*t;
            y = p1.y*(1-t)+p2.y*t;
        }
        /**
         * Moves this fraction t of the way toward p1; t=0.5 halves the gap.
         */
        void interp(Vec p1,float t) {
            x = x*(1-t)+p1.x*t;
            y = y*(1-t)+p1.y*t;
        }
    }
    
    /**
     * Verlet point whose velocity is implicit as pos minus prev, so vel is only recomputed inside
     * update.
     */
    class MassPoint {
        Vec pos;
        Vec prev;
        Vec vel;
        float weight;
        MassPoint() {}
        MassPoint(Vec p) {
            pos = new Vec();
            prev = new Vec();
            vel = new Vec();
            pos.assign(p);
            prev.assign(p);
            vel.set(0,0);
            weight = 1.0f;
        }
        
        MassPoint(Vec p,Vec pp) {
            pos = new Vec();
            prev = new Vec();
            pos.assign(p);
            prev.sub(pos,pp);
            vel.sub(pos,prev);
            weight = 1.0f;
        }
        
        /**
         * Shifting pos and prev together relocates the point without adding velocity.
         */
        void trans(Vec off) {
            pos.add(off);
            prev.add(off);
        }
        
        /**
         * Recovers the velocity, damps it per axis, then advances; prev becomes the position
         * before the step.
         */
        void update(float vx,float vy) {
            vel.sub(pos,prev);
            prev.assign(pos);
            vel.x *= vx;
            vel.y *= vy;
            pos.add(vel);
        }
        
        void update(float a) {
            vel.sub(pos,prev);
            prev.assign(pos);
            vel.mul(a);
            pos.add(vel);
        }
        
        /**
         * Default damping keeps 99% of the velocity each step.
         */
        void update() {
            vel.sub(pos,prev);
            prev.assign(pos);
            vel.mul(0.99f);
            pos.add(vel);
        }
        
        void adjust(MassPoint mp,float len) {
            pos.adjust(mp.pos,len);
        }
        
        void adjust(MassPoint mp,float len,float w0,float w1) {
            pos.adjust(mp.pos,len,w0,w1);
        }
    }
    
    /**
     * Stick constraint between two points, with a rest length taken from their starting distance
     * or given directly.
     */
    class MassPointLink {
        MassPoint first;
        MassPoint second;
        float distance;
        MassPointLink() {}
        MassPointLink(MassPoint m1,MassPoint m2) {
            first = m1;
            second = m2;
            distance = m1.pos.distance(m2.pos);
        }
        MassPointLink(MassPoint m1,MassPoint m2,float l) {
            first = m1;
            second = m2;
            distance = l;
        }
        void adjust() {
            float w = first.weight+second.weight;
            // The heavier point moves less; with the unit weights used here, each end takes half
            // the correction.
            first.adjust(second,distance,second.weight/w,first.weight/w);
        }
        /**
         * s scales the rest length; the rope passes 0.25, so its length-1 links rest at 0.25.
         */
        void adjust(float s) {
            float w = first.weight+second.weight;
            first.adjust(second,distance*s,second.weight/w,first.weight/w);
        }
    }
    
    /**
     * Rope of 8 points hanging from the ball centre; its last point can be pinned to the player
     * while held.
     */
    class Line {
        MassPoint pts[];
        MassPointLink links[];
        float scale;
        boolean holded;
        Vec holded_pos;
        Line(Vec p1,Vec p2) {
            int count = 8;
            pts = new MassPoint[count];
            // The step is a count-th of the span, so the last point sits at 7/8 of the way to p2.
            float tx = (p2.x-p1.x)/count;
            float ty = (p2.y-p1.y)/count;
            for(int i = 0;i < pts.length;i++) {
                pts[i] = new MassPoint(new Vec(p1.x+tx*i,p1.y+ty*i));
            }
            
            scale = 0.25f;
            links = new MassPointLink[count-1];
            for(int i = 0,k = 0;i < pts.length-1;i++) {
                links[k++] = new MassPointLink(pts[i],pts[i+1],1.0f);
            }
            // Swaps each slot with a random later one, giving a random permutation, so constraints
            // are relaxed in shuffled order rather than construction order.
            for(int i = 0;i < links.length;i++) {
                MassPointLink tmp = links[i];
                int index = (int)random(i,links.length);
                links[i] = links[index];
                links[index] = tmp;
            }
            holded = false;
        }
        /**
         * Setting prev equal to pos leaves every point at rest on the straight line from p1 to p2.
         */
        void align(Vec p1,Vec p2) {
            float xx = (p2.x-p1.x)/(pts.length-1);
            float yy = (p2.y-p1.y)/(pts.length-1);
            for(int i = 0;i < pts.length;i++) {
                pts[i].prev.x = pts[i].pos.x = p1.x+xx*i;
                pts[i].prev.y = pts[i].pos.y = p1.y+yy*i;
            }
        }
        void trans(Vec v) {
            for(int i = 0;i < pts.length;i++) {
                pts[i].trans(v);
            }
        }
        void addForce(Vec v) {
            for(int i = 0;i < pts.length;i++) {
                pts[i].pos.add(v);
            }
        }
        void draw() {
            // Pins the held end before drawing so the rope reaches the player in this frame.
            if(holded) {
                pts[pts.length-1].pos.assign(holded_pos);
            }
            
            fill(255,255,255);
            noStroke();
            beginShape(65);
            texture(nori_image);
            float nx = 0.0f;
            float ny = 0.0f;
            float d = 0.0f;
            for(int i = 0;i < pts.length-1;i++) {
                // (nx,ny) is the segment turned by 90 degrees; dividing by 3*d gives a normal of
                // length 1/3, so the strip is 2/3 of a cell wide.
                nx = -(pts[i+1].pos.y-pts[i].pos.y);
                ny = (pts[i+1].pos.x-pts[i].pos.x);
                d = sqrt(nx*nx+ny*ny);
                if(d == 0.0f) continue;
                d*=3;
                nx/=d;
                ny/=d;
                vertex(pts[i].pos.x+nx,pts[i].pos.y+ny,0,64.0f/pts.length*i);
                vertex(pts[i].pos.x-nx,pts[i].pos.y-ny,32,64.0f/pts.length*i);
            }
            // The final pair reuses the last segment's normal, and its texture coordinate reaches
            // 64, the bottom of the image.
            int i = pts.length-1;
            vertex(pts[i].pos.x+nx,pts[i].pos.y,0,64.0f);
            vertex(pts[i].pos.x-nx,pts[i].pos.y,32,64.0f);
            endShape();
            stroke(0,0,0);
        }
        /**
         * Returns the hit position for walls and rice, and null otherwise. It pushes points in
         * wind cells and undoes the step on solid cells, while code 2 and empty cells have no
         * effect.
         */
        Vec collide(MassPoint p) {
            if(p.pos.x < 0 || p.pos.y < 0 || p.pos.x > WIDTH || p.pos.y > HEIGHT) return null;
            
            Vec ret = null;
            int mx = 0,my = 0,m = 0;
            mx = (int)p.pos.x;
            my = (int)p.pos.y;
            m = table[my*WIDTH+mx];
            if(m == 1) {
                ret = p.pos.dup();
                p.pos.assign(p.prev);
            }
            else if(m == 2) {
            } else if(m == 3) {
                // Code 3 blocks the point like a wall but reports no hit.
                p.pos.assign(p.prev);
            } else if(m >= 4 && m < 100) {
                ret = p.pos.dup();
                p.pos.assign(p.prev);
            }
            else if(m == 1002) p.pos.add(wind_b);
            else if(m == 1008) p.pos.add(wind_t);
            else if(m == 1004) p.pos.add(wind_l);
            else if(m == 1006) p.pos.add(wind_r);
            return ret;
        }
        void update() {
            for(int i = 0;i < pts.length;i++) {
                final float vx = 0.95f;
                Vec r = collide(pts[i]);
                pts[i].update(vx);
                // A hit past index 1 that lies more than a cell from the rope's start collapses
                // every later point onto the hit point and ends the pass, so the rope stops at the
                // obstacle.
                if(i > 1 && r != null && r.distance(pts[0].pos) > 1.0f) {
                    for(int j = i+1;j < pts.length;j++) {
                        pts[j].pos.assign(pts[i].pos);
                        pts[j].prev.assign(pts[i].pos);
                    }
                    break;
                }
            }
            if(holded) {
                pts[pts.length-1].pos.assign(holded_pos);
            }
            // Three relaxation passes pull the links closer to their rest lengths than a single
            // pass would.
            adjust();
            adjust();
            adjust();
        }
        void adjust() {
            for(int i = 0;i < links.length;i++) {
                links[i].adjust(scale);
            }
        }
    }
    
    /**
     * Soft ball made of a centre point and 12 outline points, joined by 78 links, one per pair of
     * points, and carrying a Line as its rope.
     */
    class Ball {
        MassPoint pts[];
        MassPointLink links[];
        Vec texs[];
        float scale;
        Line line;
        Ball() {
            int count = 12;
            pts = new MassPoint[count+1];
            texs = new Vec[count+1];
            float s = 1.000f;
            pts[0] = new MassPoint(new Vec(0,0));
            texs[0] = new Vec(32,32);
            // The shape constants give eval's curve three lobes.
            float m = 3,n1 = 0.85f,n2 = 1.0f,n3 = 1.0f;
            for(int i = 1;i < pts.length;i++) {
                // The angle starts two steps past zero, so point i sits at (i+2)/12 of a turn.
                float t = (i+2)*TWO_PI/count;
                Vec p = eval(m,n1,n2,n3,t);
                p.mul(s);
                pts[i] = new MassPoint(p);
                
                // Texture coordinates place the outline on a radius-32 circle around the centre
                // (32,32) of the rice image.
                texs[i] = new Vec(cos(t)*32+32,sin(t)*32+32);
            }
            
            scale = 1;
            // The rope starts at the centre, which is still at the origin here, and points toward
            // outline point 8.
            line = new Line(pts[0].pos,pts[8].pos);
            // For 13 points this is 13*12/2 = 78 links, one for each pair of points.
            links = new MassPointLink[pts.length*(pts.length-1)/2];
            for(int i = 0,k = 0;i < pts.length;i++) {
                for(int j = i+1;j < pts.length;j++) {
                    links[k++] = new MassPointLink(pts[i],pts[j]);
                }
            }
            for(int i = 0;i < links.length;i++) {
                MassPointLink tmp = links[i];
                int index = (int)random(i,links.length);
                links[i] = links[index];
                links[index] = tmp;
            }
        }
        void trans(Vec v) {
            for(int i = 0;i < pts.length;i++) {
                pts[i].trans(v);
            }
            line.trans(v);
        }
        void addForce(Vec v) {
            for(int i = 0;i < pts.length;i++) {
                pts[i].pos.add(v);
            }
            line.addForce(v);
        }
        void draw() {
            fill(255,255,255);
            stroke(0,0,0);
            // Only outline points 1..12 form the textured shape; the centre point is not a vertex.
            beginShape(256);
            texture(rice_image);
            for(int i = 1;i < pts.length;i++) {
                vertex(pts[i].pos.x,pts[i].pos.y,texs[i].x,texs[i].y);
            }
            endShape();
            // Copying both pos and prev snaps the rope's start to the ball centre without giving
            // it velocity.
            line.pts[0].pos.assign(pts[0].pos);
            line.pts[0].prev.assign(pts[0].prev);
            line.draw();
        }
        
        void update() {
            adjust();
            adjust();
            adjust();
            loop:for(int i = 0;i < pts.length;i++) {
                // The player acts as a round obstacle of radius 1.5. The point takes 60% of the
                // overlap, and the player, passed by reference, takes 40%.
                if(pts[i].pos.distance(player) < 1.5f) {
                    pts[i].pos.adjust(player,1.5f,0.6f,0.4f);
                }
                // Points outside the map skip collision entirely.
                if(pts[i].pos.x < 0 || pts[i].pos.y < 0 || pts[i].pos.x > WIDTH || pts[i].pos.y > HEIGHT) continue loop;
                // Up to five tries, each halving the step back toward prev; if the point is still
                // inside after five, it snaps to prev. After five halvings the remaining step is
                // 1/32 of the original.
                for(int count = 0;count < 5;count++) {
                    int mx = 0,my = 0,m = 0;
                    mx = (int)pts[i].pos.x;
                    my = (int)pts[i].pos.y;
                    m = table[my*WIDTH+mx];
                    if(m == 1) {
                        pts[i].pos.interp(pts[i].prev,0.5f);
                    }
                    else if(m == 2) continue loop;
                    else if(m == 3) {
                        pts[i].pos.interp(pts[i].prev,0.5f);
                    } else if(m >= 4 && m < 100) {
                        pts[i].pos.interp(pts[i].prev,0.5f);
                        // Damage is 40 times the speed from the previous step. At speed 0.3 the
                        // cell gains 12 and 2 particles are sprayed.
                        int rice = (int)(40*pts[i].vel.length());
                        table[my*WIDTH+mx] += rice;
                        pars.add(pts[i].pos.x,pts[i].pos.y,pts[i].vel.x*0.2f,pts[i].vel.y*0.2f-0.2f,0xFFFFEE80,0.25f,rice/5);
                    } else if(m == 1002) {
                        pts[i].pos.add(wind_b);
                        continue loop;
                    } else if(m == 1008) {
                        pts[i].pos.add(wind_t);
                        continue loop;
                    } else if(m == 1004) {
                        pts[i].pos.add(wind_l);
                        continue loop;
                    } else if(m == 1006) {
                        pts[i].pos.add(wind_r);
                        continue loop;
                    } else continue loop;
                }
                pts[i].pos.assign(pts[i].prev);
            }
            
            // Holding the rope damps horizontal motion more (0.925) than vertical motion (0.98).
            float vx = (line.holded ? 0.925f : 0.99f);
            float vy = (line.holded ? 0.98f : 0.99f);
            for(int i = 0;i < pts.length;i++) {
                pts[i].update(vx,vy);
            }
            adjust();
            line.update();
            if(line.holded) {
                line.adjust();
                // With rest length 0, the rope's first point and the ball centre both move to
                // their midpoint. This is how a held rope drags the ball.
                line.pts[0].pos.adjust(pts[0].pos,0);
                adjust();
                line.adjust();
                line.pts[0].pos.adjust(pts[0].pos,0);
            }
        }
        
        /**
         * Pulls each outline point from 3 upward a fraction t of the way toward its next
         * neighbour, and point 12 toward point 3; the links then restore the shape, which turns
         * the outline. Points 1 and 2 are left out of the shift.
         */
        void ternR(float t) {
            // A full-strength input of 1 moves each point 40% of the way toward its neighbour.
            t *= 0.4f;
            pts[pts.length-1].pos.interp(pts[3].pos,t);
            for(int i = 3;i < pts.length-1;i++) {
                pts[i].pos.interp(pts[i+1].pos,t);
            }
            adjust();
        }
        
        /**
         * Mirror of ternR, pulling each point toward the previous neighbour instead.
         */
        void ternL(float t) {
            t *= 0.4f;
            pts[3].pos.interp(pts[pts.length-1].pos,t);
            for(int i = pts.length-1;i > 3;i--) {
                pts[i].pos.interp(pts[i-1].pos,t);
            }
            adjust();
        }
        
        void adjust() {
            for(int i = 0;i < links.length;i++) {
                links[i].adjust(scale);
            }
        }
        
        void hold(Vec pos) {
            // The grab succeeds only if the player is within 4 cells of the rope's second-to-last
            // point.
            if(line.pts[line.pts.length-2].pos.distance(pos) < 4) {
                line.holded = true;
                // Stores a reference rather than a copy, and holding refreshes it because player
                // may be replaced.
                line.holded_pos = pos;
            }
        }
        
        void holding(Vec pos) {
            if(line.holded) {
                line.holded_pos = pos;
            }
        }
        
        void unhold() {
            line.holded = false;
        }
    }
    
    /**
     * Fixed pool of rice particles stored in parallel arrays and indexed by slot; alives marks the
     * slots in use.
     */
    class Particles {
        float xs[] = new float[PAR_MAX];
        float ys[] = new float[PAR_MAX];
        float dxs[] = new float[PAR_MAX];
        float dys[] = new float[PAR_MAX];
        float sizes[] = new float[PAR_MAX];
        int cols[] = new int[PAR_MAX];
        boolean alives[] = new boolean[PAR_MAX];
        Particles() {
            for(int i = 0;i < PAR_MAX;i++) {
                alives[i] = false;
            }
        }
        /**
         * Takes the first free slot.
         */
        void add(float xx,float yy,float dx,float dy,int c,float s) {
            for(int i = 0;i < PAR_MAX;i++) {
                if(alives[i]) continue;
                alives[i] = true;
                xs[i] = xx;
                ys[i] = yy;
                dxs[i] = dx;
                dys[i] = dy;
                cols[i] = c;
                sizes[i] = s;
                break;
            }
        }
        void add(float xx,float yy,float dx,float dy,int c,float s,int count) {
            for(int i = 0;i < count;i++) {
                // Each copy jitters velocity and size by up to 50% either way.
                add(xx,yy,dx+random(-dx*0.5f,dx*0.5f),dy+random(-dy*0.5f,dy*0.5f),c,s+random(-s*0.5f,s*0.5f));
            }
        }
        void update() {
            for(int i = 0;i < PAR_MAX;i++) {
                if(alives[i]) {
                    xs[i] += dxs[i];
                    ys[i] += dys[i];
                    // A gravity of 0.01 per frame; particles die only after falling below the map.
                    dys[i] += 0.01f;
                    if(ys[i] > HEIGHT) alives[i] = false;
                }
            }
        }
        
        void draw() {
            noStroke();
            for(int i = 0;i < PAR_MAX;i++) {
                if(!alives[i]) continue;
                fill(cols[i]);
                ellipse(xs[i],ys[i],sizes[i],sizes[i]);
            }
        }
        
        void reset() {
            for(int i = 0;i < PAR_MAX;i++) {
                alives[i] = false;
            }
        }
    }
    
    /**
     * Fixed pool of streaks that drift along the wind lanes and show them.
     */
    class Wind {
        float xs[] = new float[WIND_MAX];
        float ys[] = new float[WIND_MAX];
        float dxs[] = new float[WIND_MAX];
        float dys[] = new float[WIND_MAX];
        float sizes[] = new float[WIND_MAX];
        int cols[] = new int[WIND_MAX];
        boolean alives[] = new boolean[WIND_MAX];
        Wind() {
            for(int i = 0;i < WIND_MAX;i++) {
                alives[i] = false;
            }
        }
        void add(float xx,float yy,float dx,float dy,int c,float s) {
            for(int i = 0;i < WIND_MAX;i++) {
                if(alives[i]) continue;
                alives[i] = true;
                // The spawn point is jittered within its cell so streaks from one source do not
                // line up exactly.
                xs[i] = xx+random(0.0f,1.0f);
                ys[i] = yy+random(0.0f,1.0f);
                dxs[i] = dx;
                dys[i] = dy;
                cols[i] = c;
                sizes[i] = s;
                break;
            }
        }
        void add(float xx,float yy,float dx,float dy,int c,float s,int count) {
            for(int i = 0;i < count;i++) {
                add(xx,yy,dx+random(-dx*0.5f,dx*0.5f),dy+random(-dy*0.5f,dy*0.5f),c,s+random(-s*0.5f,s*0.5f));
            }
        }
        void update() {
            for(int i = 0;i < WIND_MAX;i++) {
                if(alives[i]) {
                    xs[i] += dxs[i];
                    ys[i] += dys[i];
                    int mx = (int)xs[i];
                    int my = (int)ys[i];
                    // A streak dies when it leaves the map or enters a cell coded below 1000, so
                    // it never crosses a wall.
                    if(!(mx>=0&&my>=0&&mx<WIDTH&&my<HEIGHT) || table[my*WIDTH+mx] < 1000) alives[i] = false;
                }
            }
        }
        
        void draw() {
            stroke(150,150,255);
            beginShape(32);
            for(int i = 0;i < WIND_MAX;i++) {
                if(!alives[i]) continue;
                // Each streak runs from two steps back to its current spot, which is 1.6 cells
                // long at speed 0.8.
                vertex(xs[i]-dxs[i]*2,ys[i]-dys[i]*2);
                vertex(xs[i],ys[i]);
            }
            endShape();
        }
        
        void reset() {
            for(int i = 0;i < WIND_MAX;i++) {
                alives[i] = false;
            }
        }
    }
}
