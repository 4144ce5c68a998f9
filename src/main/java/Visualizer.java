/*
 * Draws an animated, colour-cycling pattern of branching chains on a full-screen canvas, fading
 * earlier frames into trails and optionally passing each frame through ImageFilter. The setters,
 * called before start, fix chain length, branch count, speed, trail alpha and modes. start
 * computes the step radius and launches a background thread whose run loop requests a repaint
 * every tick and sometimes randomizes modes. Each paint advances the colour cycle and the phase
 * wave, draws the chains into an off-screen image, darkens that image with a translucent black
 * overlay and copies it to the screen. keyPressed changes draw and colour modes, or returns to the
 * menu or exits through VisualME.instance.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Visualizer extends Canvas implements Runnable {

    private int width;
    private int height;

    /**
     * Half-screen buffer of translucent black pixels. paint draws it twice to cover the whole
     * off-screen image, darkening the previous frame so lines leave fading trails.
     */
    private int pixels[];

    private Graphics offGraphics;
    private Image offImage;

    private Image filtered;

    private int segments;
    private int pointCount;
    private int trailAlpha;
    /**
     * Divisor applied to the shorter screen side when computing the radius; setScale stores 4
     * divided by the form's aspect value.
     */
    private float scale;

    private int filterMode;
    private int figureMode;
    /**
     * Divisor for the per-frame push of the first phase, stored as 10 minus the form value.
     */
    private int speed;

    private boolean lightsOn;
    private boolean randomFilter;
    private boolean randomFigure;
    private boolean vibration;
    private boolean randomStyle;
    /**
     * Each flag is set while its channel is falling in the colour cycle and cleared when the cycle
     * moves to its next phase.
     */
    private boolean fadeR;
    private boolean fadeG;
    private boolean fadeB;

    /**
     * Gates drawing in run. Key 0 clears it and start sets it again, while the thread itself keeps
     * looping.
     */
    private boolean running;

    private int colorR;
    private int colorG;
    private int colorB;

    /**
     * Step 1 to 7 of the colour cycle in paint: red, green, blue, red+green, red+blue, green+blue,
     * then all three, after which it wraps back to 1.
     */
    private int colorPhase;
    /**
     * drawMode runs 1 to 6 and picks the point formula in paint; colorMode runs 1 to 20 and picks
     * the colour scheme. Both change from keys and from run.
     */
    private int drawMode;
    private int colorMode;

    /**
     * Degrees 0 to 359 driving the first phase; paint re-rolls it with a 1 in 20 chance each
     * frame.
     */
    private int angle;
    private float angleStep;
    private float radius;
    /**
     * One phase per chain point. Entry 0 is pushed by the angle, and each later entry trails its
     * predecessor, which produces a wave along the chain.
     */
    private float phases[];

    private Random random;
    private Thread thread;

    public Visualizer() {
        // The size is read once, right after switching to full screen; later paint calls
        // re-request full screen but never resize the buffers.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        pixels = new int[width * (height / 2)];
        offImage = Image.createImage(width, height);
        offGraphics = offImage.getGraphics();
        offGraphics.setColor(0);
        offGraphics.fillRect(0, 0, width, height);

        random = new Random();

        colorR = 0;
        colorG = 0;
        colorB = 0;
        
        colorPhase = 1;

        drawMode = 1;
        colorMode = 1;

        angle = random.nextInt(360);
    }

    /**
     * The radius splits the shorter screen side into pointCount steps, divided by scale. For a
     * 240x320 screen, aspect 4 (scale 1) and 20 links, radius = 240 / 1 / 20 = 12 pixels. This
     * must run after setScale and setPointCount.
     */
    public final void start() {
        if (width > height)
            radius = height / scale / pointCount;
        else
            radius = width / scale / pointCount;
        running = true;
        // The thread is created once; later calls reuse it by setting running.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public final void setPointCount(int pointCount) {
        this.pointCount = pointCount;
        // The new array starts with every phase at zero, so each reconfiguration restarts the
        // wave.
        phases = new float[pointCount];
    }

    public final void setSegments(int segments) {
        this.segments = segments;
        // Angle between neighbouring branches: 15 branches give 2π/15, about 0.42 radians.
        angleStep = (float) (Math.PI * 2 / segments);
    }

    public final void setScale(int scale) {
        // The default aspect value 4 gives scale 1. Larger values give a smaller scale and so a
        // larger radius; for example, 8 gives 0.5 and doubles the radius.
        this.scale = 4f / scale;
    }

    public final void setFigureMode(int figureMode) {
        this.figureMode = figureMode;
    }

    public final void setSpeed(int speed) {
        // The form value 0 to 9 becomes a divisor of 10 to 1, so a higher setting moves the phase
        // faster: 1 gives 9, and 9 gives 1.
        this.speed = 10 - speed;
    }

    public final void setTrailAlpha(int blur) {
        // Blur 60 gives an alpha of 40 out of 255 in the top byte of each black pixel. More blur
        // means a fainter overlay per frame and longer trails. The whole buffer is refilled
        // because the alpha is part of every pixel.
        this.trailAlpha = 100 - blur;
        int rgb = trailAlpha << 24;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = rgb;
        }
    }

    public final void setLightsOn(boolean lightsOn) {
        this.lightsOn = lightsOn;
    }

    public final void setRandomFilter(boolean randomFilter) {
        this.randomFilter = randomFilter;
    }

    public final void setRandomFigure(boolean randomFigure) {
        this.randomFigure = randomFigure;
    }

    public final void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public final void setRandomStyle(boolean randomStyle) {
        this.randomStyle = randomStyle;
    }

    public final void paint(Graphics g) {
        setFullScreenMode(true);
        
        // Each branch raises its channel by 1 per frame. Past 253 the fade flag is set, and every
        // later frame nets minus 1 (plus 1, then minus 2) until the value drops below 18, when it
        // resets to 0 and the next phase begins. From 0 the channel peaks at 254, falls to 251 on
        // the first fade frame and reaches 17 about 234 frames later.
        if (colorPhase == 1) {
            colorR++;
            if(colorR > 253){
                colorR--;
                fadeR = true;
            }
            if(fadeR){
                colorR -= 2;
            }
            if(colorR < 18 && fadeR){
                colorR = 0;
                fadeR = false;
                colorPhase++;
            }
        } else if (colorPhase == 2) {
            colorG++;
            if(colorG > 253){
                colorG--;
                fadeG = true;
            }
            if(fadeG){
                colorG -= 2;
            }
            if(colorG < 18 && fadeG){
                colorG = 0;
                fadeG = false;
                colorPhase++;
            }
        } else if (colorPhase == 3) {
            colorB++;
            if(colorB > 253){
                colorB--;
                fadeB = true;
            }
            if(fadeB){
                colorB -= 2;
            }
            if(colorB < 18 && fadeB){
                colorB = 0;
                fadeB = false;
                colorPhase++;
            }
        } else if (colorPhase == 4) {
            colorR++;
            colorG++;
            if(colorR > 253){
                colorR--;
                colorG--;
                fadeR = true;
            }
            if(fadeR){
                colorR -= 2;
                colorG -= 2;
            }
            if(colorR < 18 && fadeR){
                colorR = 0;
                colorG = 0;
                fadeR = false;
                colorPhase++;
            }
        } else if (colorPhase == 5) {
            colorR++;
            colorB++;
            if(colorR > 253){
                colorR--;
                colorB--;
                fadeR = true;
            }
            if(fadeR){
                colorR -= 2;
                colorB -= 2;
            }
            if(colorR < 18 && fadeR){
                colorR = 0;
                colorB = 0;
                fadeR = false;
                colorPhase++;
            }
        } else if (colorPhase == 6) {
            colorG++;
            colorB++;
            if(colorG > 253){
                colorG--;
                colorB--;
                fadeG = true;
            }
            if(fadeG){
                colorG -= 2;
                colorB -= 2;
            }
            if(colorG < 18 && fadeG){
                colorG = 0;
                colorB = 0;
                fadeG = false;
                colorPhase++;
            }
        } else if (colorPhase == 7) {
            // Only green is tested here; red and blue move in step with it, and this phase wraps
            // the cycle back to 1.
            colorR++;
            colorG++;
            colorB++;
            if(colorG > 253){
                colorR--;
                colorG--;
                colorB--;
                fadeG = true;
            }
            if(fadeG){
                colorR -= 2;
                colorG -= 2;
                colorB -= 2;
            }
            if(colorG < 18 && fadeG){
                colorR = 0;
                colorG = 0;
                colorB = 0;
                fadeG = false;
                colorPhase = 1;
            }
        }

        Graphics graphics = offGraphics;

        // About one frame in 20 picks a new direction for the driving wave.
        if (random.nextInt(20) == 5) {
            angle = random.nextInt(360);
        }
        float angleRad = (float) (Math.PI * angle / 180.0);

        // Only the first point is pushed. Each later point moves 10% of the way toward the one
        // before it, so a change spreads down the chain with a lag. At speed divisor 9, each push
        // is at most 1/9 radian.
        phases[0] += Math.sin(angleRad) / speed;
        for (int i = 1; i < pointCount; i++) {
            phases[i] += (phases[i - 1] - phases[i]) * 0.1;
        }
        // Stays empty unless figure mode is 3, in which case it is rebuilt from the clock every
        // frame.
        String time = "";
        if (figureMode == 3) {
            // Each field is zero-padded, so 9:05:03 prints as "09:05:03".
            Calendar c = Calendar.getInstance();
            StringBuffer buf = new StringBuffer();
            int n;
            if ((n = c.get(Calendar.HOUR_OF_DAY)) < 10) {
                buf.append(0);
            }
            buf.append(n);
            buf.append(':');
            if ((n = c.get(Calendar.MINUTE)) < 10) {
                buf.append(0);
            }
            buf.append(n);
            buf.append(':');
            if ((n = c.get(Calendar.SECOND)) < 10) {
                buf.append(0);
            }
            buf.append(n);
            time = buf.toString();
        }
        // Each branch starts at the screen centre at base angle i * angleStep and walks pointCount
        // - 1 steps of length radius. It draws one figure per step, then moves to the new point.
        for(int i = 0; i < segments; i++) {
            float x = width * .5f;
            float y = height * .5f;
            float nx = 0.0f;
            float ny = 0.0f;
            // The index is clamped so that a one-point chain reads phases[0] and not past the end
            // of the array.
            float phaseOffset = (float) (i * angleStep + phases[Math.min(1, pointCount - 1)]);
            for (int j = 1; j < pointCount; j++) {
                float theta = (float) (i * angleStep + phases[j]);
                // Draw modes differ in how they build the next point (nx, ny) and in whether they
                // also move the current point before drawing. Mode 2 leaves x and y as they are,
                // so the figure runs from the current point to the new one.
                if (drawMode == 1) {
                    nx = (float) (x + Math.cos(phaseOffset) * radius);
                    ny = (float) (y + Math.sin(theta) * radius);
                    x = (float) (x + Math.cos(theta) * radius);
                } else if (drawMode == 2) {
                    nx = (float) (x + Math.sin(theta) * radius);
                    ny = (float) (y + Math.cos(theta) * radius);
                } else if (drawMode == 3) {
                    nx = (float) (x + Math.tan(phaseOffset) * radius);
                    ny = (float) (y + Math.cos(theta) * radius);
                    y = (float) (y - Math.sin(theta) * radius);
                } else if (drawMode == 4) {
                    nx = (float) (x + Math.tan(phaseOffset) * radius);
                    ny = (float) (y + Math.cos(theta) * radius);
                    x = (float) (y - Math.sin(theta) * radius);
                } else if (drawMode == 5) {
                    nx = (float) (x + Math.tan(phaseOffset) * radius);
                    ny = (float) (y + Math.cos(theta) * radius);
                    x = (float) (x * ny * angleStep + phases[j] - Math.sin(theta) * radius);
                } else if (drawMode == 6) {
                    float ax = (float) (x + Math.sin(theta) * radius);
                    float ay = (float) (y + Math.cos(theta) * radius);
                    nx = (float) (ax + Math.cos(phaseOffset) * radius);
                    ny = (float) (ay + Math.sin(phaseOffset) * radius);
                    x = (float) (ax + Math.sin(theta) * radius);
                    y = (float) (ay + Math.cos(theta) * radius);
                }
                // Mode 1 uses the cycling colour. Every other mode fades one or two channels along
                // the chain through n: with 20 links, n is 243 at j = 1 and 13 at j = 19.
                if (colorMode == 1) {
                    graphics.setColor(colorR, colorG, colorB);
                } else {
                    int n = 255 - 255 * j / pointCount;
                    if (colorMode == 2) {
                        graphics.setColor(n, 0, 255);
                    } else if (colorMode == 3) {
                        graphics.setColor(n, 255, 0);
                    } else if (colorMode == 4) {
                        graphics.setColor(n, 255, 255);
                    } else if (colorMode == 5) {
                        graphics.setColor(0, n, 255);
                    } else if (colorMode == 6) {
                        graphics.setColor(255, n, 0);
                    } else if (colorMode == 7) {
                        graphics.setColor(255, n, 255);
                    } else if (colorMode == 8) {
                        graphics.setColor(0, 255, n);
                    } else if (colorMode == 9) {
                        graphics.setColor(255, 0, n);
                    } else if (colorMode == 10) {
                        graphics.setColor(255, 255, n);
                    } else if (colorMode == 11) {
                        graphics.setColor(n, n, 0);
                    } else if (colorMode == 12) {
                        graphics.setColor(n, n, 255);
                    } else if (colorMode == 13) {
                        graphics.setColor(n, 0, n);
                    } else if (colorMode == 14) {
                        graphics.setColor(n, 255, n);
                    } else if (colorMode == 15) {
                        graphics.setColor(0, n, n);
                    } else if (colorMode == 16) {
                        graphics.setColor(255, n, n);
                    } else if (colorMode == 17) {
                        graphics.setColor(colorR, n, 255);
                    } else if (colorMode == 18) {
                        graphics.setColor(255, colorG, n);
                    } else if (colorMode == 19) {
                        graphics.setColor(255, n, colorB);
                    } else if (colorMode == 20) {
                        graphics.setColor(colorB, colorR, n);
                    }
                }
                // Lines join the current and next point. Arcs and rectangles are anchored at the
                // next point, with the current coordinates passed as width and height. Mode 3
                // writes the time string at the current point.
                if (figureMode == 0) {
                    graphics.drawLine((int) x, (int) y, (int) nx, (int) ny);
                } else if (figureMode == 1) {
                    graphics.fillArc((int) nx, (int) ny, (int) x, (int) y, 0, 360);
                } else if (figureMode == 2) {
                    graphics.fillRect((int) nx, (int) ny, (int) x, (int) y);
                } else if (figureMode == 3) {
                    graphics.drawString(time, (int) x, (int) y, Graphics.TOP | Graphics.LEFT);
                }
                // Each step then starts from the previous step's end, which links the steps into a
                // chain.
                x = nx;
                y = ny;
            }
        }

        // With processAlpha true, the translucent black overlay is blended over each half of the
        // image in turn, so earlier drawing fades a little every frame.
        graphics.drawRGB(pixels, 0, width, 0, 0, width, height / 2, true);
        graphics.drawRGB(pixels, 0, width, 0, height / 2, width, height / 2, true);

        // Mode 0 shows the off-screen image as it is. Other modes pass it and the mode to
        // ImageFilter.applyFilter and show the image that call returns.
        if (filterMode == 0) {
            g.drawImage(offImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            filtered = ImageFilter.applyFilter(offImage, filterMode);
            g.drawImage(filtered, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Keys 1 and 3 step the draw mode down or up through 1 to 6 with wrap-around. Keys 7 and 9
     * step the colour mode through 1 to 20. Key 0 pauses drawing and shows the form.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_NUM1) {
            drawMode--;
            if (drawMode <= 0) {
                drawMode = 6;
            }
        } else if (keyCode == Canvas.KEY_NUM3) {
            drawMode++;
            if (drawMode > 6) {
                drawMode = 1;
            }
        } else if (keyCode == Canvas.KEY_NUM7) {
            colorMode++;
            if (colorMode > 20) {
                colorMode = 1;
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            colorMode--;
            if (colorMode <= 0) {
                colorMode = 20;
            }
        } else if (keyCode == -7) {
            // right soft key
            VisualME.instance.destroyApp(true);
        } else if (keyCode == Canvas.KEY_NUM0) {
            // Clearing running first stops further repaints while the form is current; start sets
            // it again on the next Ok.
            running = false;
            VisualME.instance.showMenu();
        }
    }

    /**
     * Loops for the life of the app, sleeping 20 ms between ticks. Each running tick draws one
     * number n from 0 to 255 and treats fixed values of it as rare triggers. Each random mode
     * change therefore has a 1 in 256 chance per tick, and vibration a 3 in 256 chance.
     */
    public final void run() {
        while (true) {
            if (running) {
                int n = random.nextInt(256);
                if (randomStyle) {
                    if (n == 16) {
                        colorMode = random.nextInt(20) + 1;
                    } else if (n == 119) {
                        drawMode = random.nextInt(6) + 1;
                    }
                }
                if (lightsOn) {
                    // Reapplied every tick while enabled, setting light 0 to level 100.
                    DeviceControl.setLights(0, 100);
                }
                if (randomFilter) {
                    if (n == 26) {
                        // Picks a filter mode from 0 to 6.
                        filterMode = random.nextInt(7);
                    }
                }
                if (randomFigure) {
                    if (n == 36) {
                        figureMode = random.nextInt(4);
                    }
                }
                if (vibration) {
                    if (n >= 30 && n <= 32) {
                        // Vibrates for 0 to 199 ms through the MIDlet's Display.
                        VisualME.instance.display.vibrate(random.nextInt(200));
                    }
                }
                // repaint only queues a paint request; the canvas runs paint later on the UI
                // thread.
                repaint();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }
}
