/*
 * Animates radial tentacle figures in an off-screen buffer and shows them full screen on a MIDP
 * device. Each paint call copies the buffer to the screen, optionally greyscaled or darkened. It
 * then draws the next frame into the buffer and calls repaint, so the animation loop is driven by
 * paint rather than by the thread. Each frame advances a shared colour cycle, nudges a chain of
 * phase angles, draws the lines and lays a translucent black layer over the buffer so older lines
 * fade out. The background thread only switches colour and shape modes at random and flashes the
 * backlight.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VisualCanvas extends Canvas implements Runnable
{
    /**
     * Colour shared by all lines in colour mode 1; drawFrame moves it up and down by one step per
     * frame.
     */
    public int red = 0;
    public int green = 0;
    public int blue = 0;
    /**
     * Selects which channels ramp in drawFrame (1 red, 2 green, 3 blue, 4 red+green, 5 red+blue, 6
     * green+blue, 7 all), wrapping from 7 back to 1.
     */
    public int colorPhase = 1;
    public boolean redReverse, greenReverse, blueReverse;

    /**
     * Static, so these drawing coordinates are shared by every instance of the class.
     */
    public static float startX, startY, endX, endY, angle, angleStep, lineLength;
    public Image bufferImage;
    public Graphics bufferGraphics;

    public int shapeMode = 1;
    public int colorMode = 1;
    /**
     * These are read from VisualME.instance when the object is built, so that instance and its
     * settings must exist before construction; later changes to them are not seen here.
     */
    private int segments = Math.abs(VisualME.instance.branches);
    private int chainLength = Math.abs(VisualME.instance.links);
    private int blur = Math.abs(VisualME.instance.blur);
    private float invAspect = 1f / VisualME.instance.aspect;
    private boolean highlightEnabled = VisualME.instance.lightsOn;
    private boolean autoChange = VisualME.instance.randomStyle;
    /**
     * One phase per chain link; phases[0] is written every frame, so links must be at least 1.
     */
    public float[] phases = new float[chainLength];

    public Thread thread;
    
    public VisualCanvas()
    {
        setFullScreenMode(true);
        // The buffer is sized once, to the full-screen size at construction.
        bufferImage = Image.createImage(getWidth(), getHeight());
        bufferGraphics = bufferImage.getGraphics();
        // Starting the thread here means showNotify finds it non-null and does not start a second
        // one.
        thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics g)
    {
        setFullScreenMode(true);
        // Фильтры
        if(VisualME.instance.filterMode == 0)
        {
            // The screen always shows the frame drawn on the previous call, because the next one
            // is drawn into the buffer only at the end of paint.
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        // Фильтр 1 - обесцвечение
        if(VisualME.instance.filterMode == 1)
        {
            int[] rgbData = new int[bufferImage.getWidth()*bufferImage.getHeight()];
            bufferImage.getRGB(rgbData, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            // Обесцвечение
            for(int i=0; i < rgbData.length; i++)
            {
                int alpha = rgbData[i] >> 24 & 0xFF;
                int red = rgbData[i] >> 16 & 0xFF;
                int green = rgbData[i] >> 8 & 0xFF;
                int blue = rgbData[i] & 0xFF;
                int sum = red + green + blue;
                // Each channel becomes the integer mean, so (90, 30, 0) turns into grey 40 while
                // alpha is kept.
                rgbData[i] = (alpha << 24) | (sum / 3 << 16) | (sum / 3 << 8 ) | (sum / 3);
            }
            g.drawRGB(rgbData, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), true);
        }
        // Фильтр 2 - затемнение
        if(VisualME.instance.filterMode == 2)
        {
            // Буфер для получения пикселей изображения
            int[] rgbData = new int[bufferImage.getWidth()*bufferImage.getHeight()];
            bufferImage.getRGB(rgbData, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            // Затемнение
            for(int i=0; i < rgbData.length; i++)
            {
                int alpha = rgbData[i] >> 24 & 0xFF;
                int red = rgbData[i] >> 16 & 0xFF;
                int green = rgbData[i] >> 8 & 0xFF;
                int blue = rgbData[i] & 0xFF;
                // Each channel is halved with integer division, so 255 becomes 127.
                rgbData[i] = (alpha << 24) | (red / 2 << 16) | (green / 2 << 8 ) | (blue / 2);
            }
            g.drawRGB(rgbData, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), bufferImage.getHeight(), true);
        }
        // Drawing here and calling repaint at the end of drawFrame keeps frames coming for as long
        // as paint is called.
        drawFrame(bufferGraphics);
    }

    private void drawFrame(Graphics g)
    {
        setFullScreenMode(true);
        // Смена цветов
        if(colorPhase == 1)
        {
            red++;
            // Red climbs to 254, is stepped back to 253 and set to reverse; the line below then
            // takes it to 251.
            if (red > 253)
            {
                red--;
                redReverse=true;
            }
            // In reverse the increment above and this decrement give a net change of minus one per
            // frame. From 18, red goes to 19 and then 17, which ends the phase.
            if (redReverse) red -= 2;
            // The phase blocks are separate ifs, so the next phase starts ramping in the same call
            // that ends this one.
            if (red < 18 && redReverse) { red = 0; redReverse = false; colorPhase++; }
        }
        if(colorPhase == 2)
        {
            green++;
            if (green > 253)
            {
                green--;
                greenReverse=true;
            }
            if (greenReverse) green -= 2;
            if (green < 18 && greenReverse) { green = 0; greenReverse = false; colorPhase++; }
        }
        if(colorPhase == 3)
        {
            blue++;
            if (blue > 253)
            {
                blue--;
                blueReverse=true;
            }
            if (blueReverse) blue -= 2;
            if (blue < 18 && blueReverse) { blue = 0; blueReverse = false; colorPhase++; }
        }
        if(colorPhase == 4)
        {
            red++;
            green++;
            if (red > 253)
            {
                red--;
                green--;
                redReverse=true;
            }
            if(redReverse)
            {
                red -= 2;
                green -= 2;
            }
            if(red < 18&&redReverse)
            {
                red = 0;
                green = 0;
                redReverse=false;
                colorPhase++;
            }
        }
        if(colorPhase == 5)
        {
            red++;
            blue++;
            if (red > 253)
            {
                red--;
                blue--;
                redReverse = true;
            }
            if(redReverse)
            {
                red -= 2;
                blue -= 2;
            }
            if(red < 18 && redReverse)
            {
                red = 0;
                blue = 0;
                redReverse=false;
                colorPhase++;
            }
        }
        if(colorPhase == 6)
        {
            green++;
            blue++;
            if (green > 253)
            {
                green--;
                blue--;
                greenReverse=true;
            }
            if(greenReverse)
            {
                green -= 2;
                blue -= 2;
            }
            if(green < 18 && greenReverse)
            {
                green = 0;
                blue = 0;
                greenReverse = false;
                colorPhase++;
            }
        }
        if(colorPhase == 7)
        {
            red++;
            green++;
            blue++;
            // Only green is checked. All three channels move together, so they stay equal once the
            // phase begins.
            if (green > 253)
            {
                red--;
                green--;
                blue--;
                greenReverse = true;
            }
            if(greenReverse)
            {
                red -= 2;
                green -= 2;
                blue -= 2;
            }
            if(green < 18 && greenReverse)
            {
                red = 0;
                green = 0;
                blue = 0;
                greenReverse = false;
                colorPhase = 1;
            }
        }

        // This is the clip of the buffer's Graphics, which covers the whole image when no clip has
        // been set.
        int width = g.getClipWidth();
        int height = g.getClipHeight();

        // Длина одного звена
        if(width > height) lineLength = height / invAspect / chainLength;
        else lineLength = width / invAspect / chainLength;

        Random r = new Random();
        angle = (float)(Math.abs(r.nextFloat() * 360) * Math.PI / 180); // Случайный угол
        float rand = Math.abs(r.nextFloat()) * 50; // Случайное число, сравнивающееся в IF
        angleStep = (float)((2 * Math.PI) / segments); // Угол между щупальцами
        // With rand in [0, 50) this happens about one frame in ten and widens the angle range to
        // four turns.
        if(rand < 5) angle = (float)(Math.abs(r.nextFloat() * 1440) * Math.PI / 180); // Изменение угла
        // Adds a random step between -0.1 and 0.1 to the head of the chain.
        phases[0] += Math.sin(angle) / 10; //Изменение угла

        // Плавный переход кончика первого звена к углу поворота
        for(int i=1; i < chainLength; i++)
        {
            // Each phase moves a tenth of the way toward the one before it, so the head's motion
            // spreads down the chain with a lag. For example, 0.1 ahead of 0 gives phases[1] =
            // 0.01.
            phases[i] += (phases[i - 1] - phases[i]) * 0.1 ;
        }

        // Each tentacle starts at the centre and is rotated i * angleStep from the first. The j
        // loop draws chainLength - 1 links per tentacle.
        for(int i=0; i < segments; i++)
        {
            startX = (float)(0.5 * width);
            startY = (float)(0.5 * height);
            for(int j=1; j < chainLength; j++)
            {
                g.setColor(red, green, blue);

                if(shapeMode == 1)
                {
                    endX = (float)(startX + Math.cos(i * angleStep + phases[1]) * lineLength);
                    endY = (float)(startY + Math.sin(i * angleStep + phases[j]) * lineLength);

                    startX += (float)(Math.cos(i * angleStep + phases[j]) * lineLength);
                }
                if(shapeMode == 2)
                {
                    endX = (float)(startX + Math.sin(i * angleStep + phases[j]) * lineLength);
                    endY = (float)(startY + Math.cos(i * angleStep + phases[j]) * lineLength);
                }
                if(shapeMode == 3)
                {
                    endX = (float)(startX + Math.tan(i * angleStep + phases[1]) * lineLength);
                    endY = (float)(startY + Math.cos(i * angleStep + phases[j]) * lineLength);

                    startY -= (float)(Math.sin(i * angleStep + phases[j]) * lineLength);
                }
                if(shapeMode == 4)
                {
                    endX = (float)(startX + Math.tan(i * angleStep + phases[1]) * lineLength);
                    endY = (float)(startY + Math.cos(i * angleStep + phases[j]) * lineLength);

                    startX = startY - (float)(Math.sin(i * angleStep + phases[j]) * lineLength);
                }
                if(shapeMode == 5)
                {
                    endX = (float)(startX + Math.tan(i * angleStep + phases[1]) * lineLength);
                    endY = (float)(startY + Math.cos(i * angleStep + phases[j]) * lineLength);

                    startX = startX*endY*angleStep + phases[j] - (float)(Math.sin(i * angleStep + phases[j]) * lineLength);
                }
                if(shapeMode == 6)
                {
                    endX = (float)(startX + Math.cos(i * angleStep + phases[1]) * lineLength);
                    endY = (float)(startY + Math.sin(i * angleStep + phases[1]) * lineLength);

                    startX += (float)(Math.sin(i * angleStep + phases[j]) * lineLength);
                    startY += (float)(Math.cos(i * angleStep + phases[j]) * lineLength);
                }

                // Modes 2 to 14 replace the colour set above with a gradient along the chain. With
                // integer math, chainLength 10 and j = 5 give 255 * 5 / 10 = 127, so a falling
                // channel is 128.
                if(colorMode == 2) g.setColor(255, 255 - (255 * j / chainLength), 0); // G убывает
                if(colorMode == 3) g.setColor(red, 255 - (255 * j / chainLength), 255); // G высокий уменьшается
                if(colorMode == 4) g.setColor(255 - (255 * j / chainLength), 255, 0); // R убывает
                if(colorMode == 5) g.setColor(255 - (255 * j / chainLength), 255 - (255 * j / chainLength), 255);
                if(colorMode == 6) g.setColor(255 - (255 * j / chainLength), 255, 255); // R убывает, G и B высокие
                if(colorMode == 7) g.setColor(0, 255, 255 - (255 * j / chainLength)); //G высокий, B убывает
                if(colorMode == 8) g.setColor(255, green, 255 - (255 * j / chainLength)); //B убывает
                if(colorMode == 9) g.setColor(255, 255 - (255 * j / chainLength), 255 - (255 * j / chainLength)); //G и B убывают
                if(colorMode == 10) g.setColor(red, 255 - (255 * j / chainLength), 0);
                if(colorMode == 11) g.setColor(255, 255 - (255 * j / chainLength), 255);
                if(colorMode == 12) g.setColor(255 - (255 * j / chainLength), 0, 255);
                if(colorMode == 13) g.setColor(255 - (255 * j / chainLength), (255 * j / chainLength), 0);
                if(colorMode == 14) g.setColor(blue, 255, 255 - (255 * j / chainLength));

                // Coordinates are truncated to int. The next link starts at this link's end.
                g.drawLine((int)startX, (int)startY, (int)endX, (int)endY);
                startX = endX;
                startY = endY;
               
            }
            
        }
        // Затирание изображения с некоторой прозрачностью
        int[] rgbData = new int[width*height];
        // Subtraction binds tighter than the shift, so the alpha byte is 100 - blur and the colour
        // is black. Drawing this with alpha processing darkens the whole buffer a little each
        // frame, so older lines fade over several frames.
        for(int i=0; i < rgbData.length; i++)
        {
            // Например при размытии 60 альфа-канал равен 40
            rgbData[i] = 100 - blur << 24 | 0 | 0 | 0;
        }
        g.drawRGB(rgbData, 0, width, 0, 0, width, height, true);
        // This schedules the paint call that shows this frame and draws the one after it.
        repaint();
    }

    public final void keyPressed(int keyCode)
    {
        // The wrap-around checks come before the plain step checks, and each branch returns, so a
        // single key press changes the mode by exactly one step. Keys 3 and 1 move through shapes
        // 1 to 6.
        if(keyCode == Canvas.KEY_NUM3 && shapeMode == 6) { shapeMode = 1; return; }
        if(keyCode == Canvas.KEY_NUM1 && shapeMode == 1) { shapeMode = 6; return; }
        if(keyCode == Canvas.KEY_NUM3 && shapeMode < 6) { shapeMode++; return; }
        if(keyCode == Canvas.KEY_NUM1 && shapeMode > 1) { shapeMode--; return; }

        // Key 7 moves colour modes up and key 9 moves them down within 1 to 14, wrapping at both
        // ends.
        if(keyCode == Canvas.KEY_NUM7 && colorMode == 14) { colorMode = 1; return; }
        if(keyCode == Canvas.KEY_NUM9 && colorMode == 1) { colorMode = 14; return; }
        if(keyCode == Canvas.KEY_NUM7 && colorMode < 14) { colorMode++; return; }
        if(keyCode == Canvas.KEY_NUM9 && colorMode > 1) { colorMode--; return; }

        // -7 - правая софт-клавиша
        if(keyCode == -7) { VisualME.instance.destroyApp(true); return;}
        if(keyCode == Canvas.KEY_NUM0) VisualME.instance.showMenu();
    }

    protected final void showNotify()
    {
        // A new thread is started only if hideNotify has cleared the old one.
        if(thread == null) { thread = new Thread(this); thread.start(); }
    }

    // Поток останавливается, пока канвас не на экране
    protected final void hideNotify()
    {
        // Clearing the field makes the running loop in run fail its identity check and end.
        thread = null;
    }

    public final void run()
    {
        // The loop runs only while this thread is still the one stored in the field, so replacing
        // or clearing the field stops it.
        while (thread == Thread.currentThread())
        {
            Random r = new Random();
            try
            {       
                // The unsigned shift keeps the value non-negative, so the pause is 0 to 29 ms.
                Thread.sleep((r.nextLong() >>> 1) % 30);
            } catch(InterruptedException ie) {}

            // rand is between 0 and 255.
            int rand = (r.nextInt() >>> 1) % 256;

            if(autoChange)
            {
                // Only rand 16 or 17 gets here, about 2 chances in 256 per pass. This picks colour
                // mode 1 to 14, and the next line picks shape 1 to 6.
                if(rand > 15 && rand < 18) colorMode = (r.nextInt() >>> 1) % 14 + 1; // Время от времени меняется палитра
                if(rand > 115 && rand < 118) shapeMode = (r.nextInt() >>> 1) % 6 + 1; // Время от времени меняется форма
            }

            if(highlightEnabled)
            {
                // This matches rand 166 to 217, 52 of the 256 values.
                if(rand > 165 && rand < 218) // Время от времени включается подсветка дисплея
                {
                    // The colour mode number is passed as the flash duration in milliseconds.
                    VisualME.instance.display.flashBacklight(colorMode);
                }
            }
        }
    }
}
