/*
 * Runs a sketch subclass in an AWT window. main builds the sketch by class name and calls setup
 * once. Then, each frame, it applies queued input, calls loop, and copies the offscreen Java2D
 * image to the canvas. Drawing calls go through a matrix that push and pop save and restore.
 */
import java.awt.*;
import java.awt.event.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.imageio.ImageIO;

/**
 * Stand-in for the base class of the old sketch runtime that riceblock was written against. No
 * registry serves that runtime. It holds only the members riceblock uses, drawing with Java2D into
 * an offscreen image that main() shows in a window.
 */
public class BApplet {
    public static final float TWO_PI = (float)(Math.PI*2);
    public int width;
    public int height;
    public int mouseX;
    public int mouseY;
    public boolean mousePressed;
    public boolean keyPressed;
    public char key;

    private final long start = System.currentTimeMillis();
    private BufferedImage image;
    private Graphics2D g;
    private AffineTransform matrix = new AffineTransform();
    private final ArrayDeque<AffineTransform> matrices = new ArrayDeque<AffineTransform>();
    private Color fillColor = Color.WHITE;
    private Color strokeColor = Color.BLACK;
    private Font font;
    private int shapeKind;
    private final ArrayList<float[]> shape = new ArrayList<float[]>();
    private BImage textureImage;
    private long period = 1000000000L/60;
    private Canvas canvas;
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();

    void setup() {}

    void loop() {}

    /**
     * args[0] names the sketch class. The sketch is set up, shown in a window and looped once a
     * frame at its frame rate. Closing the window ends the program.
     */
    public static void main(String[] args) throws Exception {
        BApplet applet = (BApplet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setup();
        applet.show(args[0]);
        while(true) {
            long next = System.nanoTime()+applet.period;
            applet.input();
            applet.loop();
            Graphics sg = applet.canvas.getGraphics();
            if(sg != null) {
                sg.drawImage(applet.image,0,0,null);
                sg.dispose();
            }
            Toolkit.getDefaultToolkit().sync();
            long wait = next-System.nanoTime();
            if(wait > 0) Thread.sleep(wait/1000000,(int)(wait%1000000));
        }
    }

    private void show(String title) {
        Frame frame = new Frame(title);
        canvas = new Canvas() {
            public void paint(Graphics sg) {
                sg.drawImage(image,0,0,null);
            }
            public void update(Graphics sg) {
                paint(sg);
            }
        };
        canvas.setPreferredSize(new Dimension(width,height));
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                events.add(() -> { mouseX = e.getX(); mouseY = e.getY(); mousePressed = true; });
            }
            public void mouseReleased(MouseEvent e) {
                events.add(() -> { mouseX = e.getX(); mouseY = e.getY(); mousePressed = false; });
            }
            public void mouseMoved(MouseEvent e) {
                events.add(() -> { mouseX = e.getX(); mouseY = e.getY(); });
            }
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                events.add(() -> { key = e.getKeyChar(); keyPressed = true; });
            }
            public void keyReleased(KeyEvent e) {
                events.add(() -> { keyPressed = false; });
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.add(canvas);
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        canvas.requestFocus();
    }

    /**
     * Queued input is applied up to the first change of a button or key, so that every press and
     * every release is seen by at least one frame.
     */
    private void input() {
        boolean m = mousePressed;
        boolean k = keyPressed;
        while(!events.isEmpty() && m == mousePressed && k == keyPressed) {
            events.poll().run();
        }
    }

    void size(int w,int h) {
        width = w;
        height = h;
        image = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    void framerate(float fps) {
        period = (long)(1000000000L/fps);
    }

    int millis() {
        return (int)(System.currentTimeMillis()-start);
    }

    float random(float lo,float hi) {
        float r = lo+(float)Math.random()*(hi-lo);
        return (r == hi && hi > lo) ? lo : r;
    }

    float sqrt(float a) {
        return (float)Math.sqrt(a);
    }

    float sin(float a) {
        return (float)Math.sin(a);
    }

    float cos(float a) {
        return (float)Math.cos(a);
    }

    float pow(float a,float b) {
        return (float)Math.pow(a,b);
    }

    float abs(float a) {
        return Math.abs(a);
    }

    BImage loadImage(String name) {
        try {
            return new BImage(ImageIO.read(BApplet.class.getResource("/"+name)));
        } catch(Exception e) {
            throw new RuntimeException("cannot load " + name,e);
        }
    }

    /**
     * No font file ships: this is the machine's bold sans-serif, narrowed so the status bar's
     * labels keep apart.
     */
    Font loadFont(String name) {
        return new Font(Font.SANS_SERIF,Font.BOLD,20).deriveFont(AffineTransform.getScaleInstance(0.7,1.0));
    }

    void textFont(Font f,float size) {
        font = f.deriveFont(size);
    }

    void textSize(float size) {
        font = font.deriveFont(size);
    }

    void cursor(int kind) {
        if(canvas != null) canvas.setCursor(Cursor.getPredefinedCursor(kind));
    }

    void background(float r,float gr,float b) {
        g.setColor(new Color((int)r,(int)gr,(int)b));
        g.fillRect(0,0,width,height);
    }

    void fill(float r,float gr,float b) {
        fillColor = new Color((int)r,(int)gr,(int)b);
    }

    void fill(int argb) {
        fillColor = new Color(argb,true);
    }

    void stroke(float r,float gr,float b) {
        strokeColor = new Color((int)r,(int)gr,(int)b);
    }

    void noStroke() {
        strokeColor = null;
    }

    void push() {
        matrices.push(new AffineTransform(matrix));
    }

    void pop() {
        matrix = matrices.pop();
    }

    void translate(float x,float y) {
        matrix.translate(x,y);
    }

    void scale(float s) {
        matrix.scale(s,s);
    }

    /**
     * Shapes are transformed before they are drawn, so outlines stay one pixel thin at any scale.
     */
    private void draw(Shape s,boolean filled) {
        Shape t = matrix.createTransformedShape(s);
        if(filled) {
            g.setColor(fillColor);
            g.fill(t);
        }
        if(strokeColor != null) {
            g.setColor(strokeColor);
            g.draw(t);
        }
    }

    void rect(float x,float y,float w,float h) {
        draw(new Rectangle2D.Float(x,y,w,h),true);
    }

    void ellipse(float x,float y,float w,float h) {
        draw(new Ellipse2D.Float(x-w/2,y-h/2,w,h),true);
    }

    void line(float x1,float y1,float x2,float y2) {
        draw(new Line2D.Float(x1,y1,x2,y2),false);
    }

    void text(String s,float x,float y) {
        g.setTransform(matrix);
        g.setFont(font);
        g.setColor(fillColor);
        g.drawString(s,x,y);
        g.setTransform(new AffineTransform());
    }

    void image(BImage img,float x,float y,float w,float h) {
        AffineTransform t = new AffineTransform(matrix);
        t.translate(x,y);
        t.scale(w/img.width,h/img.height);
        g.drawImage(img.image,t,null);
    }

    /**
     * Kinds: 32 draws the vertices in pairs as lines, 65 as a triangle strip, any other as one
     * polygon.
     */
    void beginShape(int kind) {
        shapeKind = kind;
        shape.clear();
        textureImage = null;
    }

    void texture(BImage img) {
        textureImage = img;
    }

    void vertex(float x,float y) {
        vertex(x,y,0,0);
    }

    /**
     * u and v are in the texture's pixels.
     */
    void vertex(float x,float y,float u,float v) {
        shape.add(new float[] {x,y,u,v});
    }

    void endShape() {
        if(shapeKind == 32) {
            for(int i = 0;i+1 < shape.size();i+=2) {
                line(shape.get(i)[0],shape.get(i)[1],shape.get(i+1)[0],shape.get(i+1)[1]);
            }
        } else if(shapeKind == 65) {
            for(int i = 0;i+2 < shape.size();i++) {
                face(shape.subList(i,i+3));
            }
        } else if(shape.size() > 2) {
            face(shape);
        }
    }

    private Path2D.Float outline(java.util.List<float[]> pts) {
        Path2D.Float path = new Path2D.Float();
        path.moveTo(pts.get(0)[0],pts.get(0)[1]);
        for(int i = 1;i < pts.size();i++) {
            path.lineTo(pts.get(i)[0],pts.get(i)[1]);
        }
        path.closePath();
        return path;
    }

    private void face(java.util.List<float[]> pts) {
        if(textureImage != null) {
            for(int i = 1;i+1 < pts.size();i++) {
                textured(pts.get(0),pts.get(i),pts.get(i+1));
            }
        }
        draw(outline(pts),textureImage == null);
    }

    /**
     * The texture is mapped onto the triangle by the affine map that takes each vertex's (u,v) to
     * its (x,y).
     */
    private void textured(float[] a,float[] b,float[] c) {
        float du1 = b[2]-a[2];
        float dv1 = b[3]-a[3];
        float du2 = c[2]-a[2];
        float dv2 = c[3]-a[3];
        float det = du1*dv2-du2*dv1;
        if(det == 0.0f) return;
        float m00 = ((b[0]-a[0])*dv2-(c[0]-a[0])*dv1)/det;
        float m01 = ((c[0]-a[0])*du1-(b[0]-a[0])*du2)/det;
        float m10 = ((b[1]-a[1])*dv2-(c[1]-a[1])*dv1)/det;
        float m11 = ((c[1]-a[1])*du1-(b[1]-a[1])*du2)/det;
        AffineTransform t = new AffineTransform(matrix);
        t.concatenate(new AffineTransform(m00,m10,m01,m11,a[0]-m00*a[2]-m01*a[3],a[1]-m10*a[2]-m11*a[3]));
        g.setClip(matrix.createTransformedShape(outline(java.util.List.of(a,b,c))));
        g.drawImage(textureImage.image,t,null);
        g.setClip(null);
    }
}
