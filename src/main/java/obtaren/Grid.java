/*
 * Draws a 2-D plot area on an AWT canvas: a white frame with grid lines, tick marks, two-decimal
 * labels and power-of-ten captions, then runs each registered callback to paint data over it. The
 * math view range (xMin..xMax, yMin..yMax) is the shared state; reCalc turns it and the canvas
 * size into frame pixels, tick steps and label exponents, and the conversion methods map between
 * math values and pixels using that result. Left-dragging pans the view, right-dragging selects a
 * rectangle that becomes the new view on release, and plain movement XOR-draws a crosshair. Every
 * change of view goes through setViewRange, which recomputes and repaints.
 */
package obtaren;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class Grid extends Canvas {

    /**
     * Stores a callback that draw runs, in the order added, after the axes are painted; the
     * returned value is always 0.
     */
    public int addData( GridCallBackInterface data ){
        draw[dataCounter++]=data;
        return 0;
    }
    // Constructor

    public Grid() {
        // Default bounds
        setBounds(0, 40, 200, 200);

        // font
        setFont(new Font("Arial", Font.PLAIN, 10));

        // Events Enabled
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only reports the click count on standard output; the view is not changed.
                System.out.println("mouseClicked " + e.getClickCount());
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            // A press starts a gesture only when none is in progress and only inside the frame;
            // the left button starts panning from the press point, the right button records the
            // first corner of a zoom rectangle.
            public void mousePressed(MouseEvent e) {
                int x, y;
                switch (mouseState) {
                    case 10:
                    case 20:
                        break;
                    default:
                        x = e.getX();
                        y = e.getY();
                        if (x >= xf1 && x <= xf2 && y >= yf1 && y <= yf2) {

                            if (e.getButton() == MouseEvent.BUTTON1) {
                                mouseXold = x;
                                mouseYold = y;
                                mouseState = 10;
                            }
                            if (e.getButton() == MouseEvent.BUTTON3) {
                                markerX[0] = x;
                                markerY[0] = y;
                                mouseState = 20;
                                // Both crosshair slots become invalid, so the cursorRedraw that
                                // follows draws nothing and the drag starts a fresh crosshair.
                                cursorY[0] = cursorX[0] = cursorX[1] = cursorY[1] = -1;
                                cursorRedraw();
                            }
                        }
                        break;
                }
            }

            // A release always ends the gesture and clears the zoom corners; only a right-button
            // release inside the frame while selecting applies a zoom.
            public void mouseReleased(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                if (x >= xf1 && x <= xf2 && y >= yf1 && y <= yf2) {
                    switch (mouseState) {
                        case 10:
                            break;
                        case 20:
                            if (e.getButton() == MouseEvent.BUTTON3) {
                                // Orders the corners so markerX[0] is the left edge; the y test
                                // puts the lower screen point, which is the smaller math value, in
                                // markerY[0].
                                if (x < markerX[0]) {
                                    markerX[1] = markerX[0];
                                    markerX[0] = x;
                                } else markerX[1] = x;

                                if (y >= markerY[0]) {
                                    markerY[1] = markerY[0];
                                    markerY[0] = y;
                                } else markerY[1] = y;

                                // With the 0..1 by -1..1 view in a 300 by 260 pixel frame at
                                // (60,20), corners (60,150) and (210,20) give a=0, b=0.5, c=0,
                                // d=1. A release at the press point gives a equal to b, which
                                // setViewRange rejects, leaving the view unchanged.
                                double a, b, c, d;
                                a = phiz2math_x(markerX[0]);
                                b = phiz2math_x(markerX[1]);
                                c = phiz2math_y(markerY[0]);
                                d = phiz2math_y(markerY[1]);

                                setViewRange(a, b, c, d);
                            }
                            break;
                        default:
                            mouseState = 0;
                            break;
                    }
                }
                // The release may land outside the frame, so this reset is unconditional; repaint
                // then clears any crosshair left on screen.
                markerY[0] = markerY[1] = markerX[0] = markerX[1] = -1;
                repaint();
                mouseState = 0;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {

            // Only while idle does movement inside the frame move the crosshair: the old position
            // shifts to slot 1 so cursorRedraw XORs it away and draws the new one from slot 0.
            // Leaving the frame erases the crosshair once and marks both slots invalid.
            public void mouseMoved(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                if (x >= xf1 && x <= xf2 && y >= yf1 && y <= yf2) {
                    switch (mouseState) {
                        case 0:
                            // A slot counts as valid when x+y is not negative; the -1 pair sums to
                            // -2.
                            if (cursorX[0] + cursorY[0] >= 0) {
                                cursorX[1] = cursorX[0];
                                cursorY[1] = cursorY[0];
                            }
                            cursorX[0] = x;
                            cursorY[0] = y;
                            cursorRedraw();
                            break;
                        default:
                            break;
                    }
                } else if (cursorX[0] + cursorY[0] >= 0) {
                    // Invalidating slot 1 first makes cursorRedraw XOR only over slot 0, which
                    // erases it.
                    cursorX[1] = cursorY[1] = -1;
                    cursorRedraw();
                    cursorX[0] = cursorY[0] = -1;
                }
            }

            // Panning shifts the view by the math distance between the last and current pointer,
            // in the opposite sense, so the plot follows the pointer; at 1/300 units per pixel a
            // 30-pixel drag to the right subtracts 0.1 from xMin and xMax.
            public void mouseDragged(MouseEvent e) {
                int x, y;
                x = e.getX();
                y = e.getY();
                switch (mouseState) {
                    case 10:
                        if (x >= xf1 && x <= xf2 && y >= yf1 && y <= yf2) {
                            double a, b, c, d;
                            double dxm, dym;
                            a = phiz2math_x(mouseXold);
                            b = phiz2math_x(x);
                            c = phiz2math_y(mouseYold);
                            d = phiz2math_y(y);
                            // Math y grows upward, so dragging down makes dym positive and raises
                            // both y limits.
                            dxm = a - b;
                            dym = c - d;
                            // The current point becomes the reference, so each event applies only
                            // its own increment.
                            mouseXold = x;
                            mouseYold = y;
                            setViewRange(xMin + dxm, xMax + dxm, yMin + dym, yMax + dym);
                            repaint();
                        }
                        break;
                    // While selecting, the crosshair follows the pointer to mark the opposite zoom
                    // corner.
                    case 20:
                        if (x >= xf1 && x <= xf2 && y >= yf1 && y <= yf2) {
                            if (cursorX[0] + cursorY[0] >= 0) {
                                cursorX[1] = cursorX[0];
                                cursorY[1] = cursorY[0];
                            }
                            cursorX[0] = x;
                            cursorY[0] = y;
                            cursorRedraw();
                        }
                        break;
                    default:
                        mouseState = 0;
                        break;
                }
            }
        });
    }

    // Public
    public void update(Graphics g) {
        // Recalculating on every paint gives a resized canvas a new frame layout; the canvas is
        // not cleared before drawing.
        reCalc();
        draw(g);
    }

    public void paint(Graphics g) {
        reCalc();
        draw(g);
    }

    private void draw(Graphics g) {
        FontMetrics fm;
        String str;
        int x, y, w;
        double tmp, tmp1;
        // Painting wipes any XOR crosshair, so all slots are invalidated and the next cursorRedraw
        // does not XOR a stale line back in.
        cursorX[0] = cursorY[0] = cursorX[1] = cursorY[1] = -1;
        // Drawing is skipped only when the canvas is both narrower than 200 and lower than 150
        // pixels.
        if (getWidth() < 200 && getHeight() < 150) return;
        g.setColor(Color.white);
        g.fillRect(xf1, yf1, wf, hf);
        // Grid

        // Vertical grid
        if (xMin == 0) tmp = xMin;
        else {
            // Starts at the last multiple of stepX at or below xMin, e.g. xMin 0.3 with step 0.2
            // gives 0.2. math2phiz_x clamps into the frame, so values past xMax land on xf2 and
            // end the loop.
            tmp = stepX * Math.floor(xMin / stepX);
        }
        for (; ;) {
            x = math2phiz_x(tmp);
            if ((x < xf1)) tmp += stepX;
            else if (x >= xf2) break;
            else {
                // A line is drawn dark as the zero line when the value, scaled by the label
                // exponent, is within 1E-5 of zero, which absorbs the rounding left by adding the
                // step repeatedly.
                if (Math.abs(Math.pow(10.0, -scaleX) * tmp) < 1E-5) {
                    // zero line
                    g.setColor(Color.darkGray);
                } else g.setColor(Color.lightGray);
                g.drawLine(x, yf1, x, yf2);
                tmp += stepX;
            }
        }

        // Horizontal grid
        if (yMin == 0) tmp = yMin;
        else {
            // Same start rule as the vertical grid; screen y runs from yf2 at the bottom up to
            // yf1, where the loop stops.
            tmp = stepY * Math.floor(yMin / stepY);
        }
        for (; ;) {
            y = math2phiz_y(tmp);
            if (y > yf2) tmp += stepY;
            else if (y <= yf1) break;
            else {
                if (Math.abs(Math.pow(10.0, -scaleY) * tmp) < 1E-5) {
                    // zero line
                    g.setColor(Color.darkGray);
                } else g.setColor(Color.lightGray);
                g.drawLine(xf1, y, xf2, y);
                tmp += stepY;
            }
        }

        // Scalen

        fm = g.getFontMetrics();

        // fill background
        g.setColor(getBackground());

        // The margins are refilled with the background colour so labels from the previous paint do
        // not remain.
        g.fillRect(0, 0, xf1, yf2 + 1);

        g.fillRect(0, yf2 + 1, getWidth(), bottomSpace);

        // lines

        g.setColor(Color.black);
        g.drawLine(xf1 - 1, yf1, xf1 - 1, yf2);
        g.drawLine(xf1 - 1, yf2 + 1, xf2, yf2 + 1);

        // Exponent labels of both axes
        g.setColor(Color.black);
        // The caption gives the power of ten the labels are divided by; reCalc keeps it a multiple
        // of 3, so E-3 means labels in thousandths.
        str = "E" + String.valueOf((int) scaleX);
        g.drawString(str, xf2 + (rightSpace >> 1), yf2 + fm.getHeight());


        str = "E" + String.valueOf((int) scaleY);
        g.drawString(str, xf1 - 15, yf1 - (topSpace >> 1));

        g.setColor(Color.black);
        if (xMin == 0) tmp = xMin;
        else {
            // Label ticks start from a cast to int, which truncates toward zero instead of
            // flooring; ticks at or left of the frame edge are skipped by the x <= xf1 test.
            tmp = stepX * ((int) (xMin / stepX));
        }
        for (; ;) {
            x = math2phiz_x(tmp);
            if (x <= xf1) tmp += stepX;
            else if (x >= xf2) break;
            else {
                g.drawLine(x, yf2 + 2, x, yf2 + 6);
                // Labels are scaled by the exponent and rounded to two decimals half away from
                // zero: 1.234 gives 123.9, cast to 123, so 1.23; -0.456 gives -46.1, cast to -46,
                // so -0.46.
                tmp1 = tmp * Math.pow(10.0, -scaleX);
                if (tmp1 >= 0.) {
                    str = String.valueOf(((int) (tmp1 * 100 + 0.5)) / 100.0);
                } else {
                    str = String.valueOf(((int) (tmp1 * 100 - 0.5)) / 100.0);
                }
                w = fm.stringWidth(str);
                g.setColor(Color.black);
                g.drawString(str, x - (w >> 1), yf2 + fm.getHeight() + 3);
                tmp += stepX;
            }
        }
        // Subgrid
        tmp = (stepX / 5.0) * ((int) (5 * xMin / stepX));
        for (; ;) {
            x = math2phiz_x(tmp);
            if (x <= xf1) tmp += stepX / 5.0;
            else if (x >= xf2) break;
            else {
                g.drawLine(x, yf2 + 2, x, yf2 + 4);
                tmp += stepX / 5.0;
            }
        }

        g.setColor(Color.black);

        // left -> right
        if (yMin == 0) tmp = yMin;
        else {
            tmp = stepY * ((int) (yMin / stepY));
        }
        for (; ;) {
            y = math2phiz_y(tmp);
            if (y >= yf2) tmp += stepY;
            else if (y <= yf1) break;
            else {
                // Y ticks point left from the axis; labels end seven pixels before the frame,
                // roughly centred on the tick.
                g.drawLine(xf1 - 2, y, xf1 - 6, y);
                tmp1 = tmp * Math.pow(10.0, -scaleY);
                if (tmp1 >= 0.) {
                    str = String.valueOf(((int) (tmp1 * 100 + 0.5)) / 100.0);
                } else {
                    str = String.valueOf(((int) (tmp1 * 100 - 0.5)) / 100.0);
                }
                w = fm.stringWidth(str);
                x = xf1;
                g.setColor(Color.black);
                g.drawString(str, x - w - 7, y + (fm.getHeight() >> 1) - 2);
                tmp += stepY;
            }
        }
        tmp = (stepY / 5.0) * ((int) (5 * yMin / stepY));
        for (; ;) {
            y = math2phiz_y(tmp);
            if (y >= yf2) tmp += stepY / 5.0;
            else if (y <= yf1) break;
            else {
                g.drawLine(xf1 - 2, y, xf1 - 4, y);
                tmp += stepY / 5.0;
            }
        }

        // draw data

        for (int i = 0; i < draw.length; i++)
            if (draw[i] != null)
                draw[i].exec(this);
    }

    // Private
    private void cursorRedraw() {
        Graphics g;
        g = getGraphics();
        // In XOR mode a line drawn twice restores the pixels beneath it, so slot 1 holds the
        // previous crosshair to erase and slot 0 the new one to draw.
        g.setXORMode(Color.green);
        if (cursorX[1] + cursorY[1] >= 0) {
            g.drawLine(cursorX[1], yf1, cursorX[1], yf2);
            g.drawLine(xf1, cursorY[1], xf2, cursorY[1]);
        }
        if (cursorX[0] + cursorY[0] >= 0) {
            g.drawLine(cursorX[0], yf1, cursorX[0], yf2);
            g.drawLine(xf1, cursorY[0], xf2, cursorY[0]);
        }
        g.setPaintMode();
        // getGraphics hands out a new context, which is disposed once both crosshairs are drawn.
        g.dispose();
    }

    public double xMin = 0;         // min value MATH
    public double xMax = 1.0;       // max value MATH
    public double yMin = -1.0;      // min value MATH
    public double yMax =  1.0;      // max value MATH
    /**
     * The differences are computed once from the initial limits and refreshed by every reCalc.
     */
    public double dXm = xMax - xMin;// diff value x MATH
    public double dYm = yMax - yMin;// diff value y MATH

    /**
     * Steps and exponents stay 0 until the first reCalc.
     */
    public double stepX = 0;        // x-step MATH
    public double stepY = 0;        // y-step MATH
    public double scaleX = 0;       // scale MATH
    public double scaleY = 0;       // scale MATH

    // the spaces around can be use to print more information (ie. semi )
    private int baseSpace = 10;
    private int leftSpace = 3 * baseSpace;
    private int rightSpace = 2 * baseSpace;
    private int topSpace =  baseSpace;
    private int bottomSpace = baseSpace;

    /**
     * Frame bounds in canvas pixels, inclusive at both ends and set by reCalc; wf and hf count
     * pixels, so wf = xf2 - xf1 + 1.
     */
    public int xf1 = 0;              // JAVA XScreen
    public  int yf1 = 0;             // JAVA XScreen
    public int xf2 = 0;            // JAVA XScreen
    public  int yf2 = 0;            // JAVA XScreen
    public int wf = 0;              // JAVA XScreen
    public int hf = 0;              // JAVA XScreen

    private int cursorX[] = {-1, -1};
    private int cursorY[] = {-1, -1};
    private int mouseXold, mouseYold;
    private int markerX[] = {-1, -1};
    private int markerY[] = {-1, -1};
    private int mouseState = 0;  // 0 idle, 10 panning, 20 zoom selection

    /**
     * Derives margins from the font size, and frame bounds, tick steps and exponents from the view
     * and canvas size. With a 10-point font on a 400 by 300 canvas the margins are 60, 40, 20 and
     * 20, giving xf1 60, xf2 359, yf1 20, yf2 279, wf 300 and hf 260.
     */
    private int reCalc() {

        {
            Font f;
            f = this.getFont();

            baseSpace = 2 * f.getSize();
            leftSpace = 3 * baseSpace;
            rightSpace =  2 * baseSpace;
            topSpace =  baseSpace;
            bottomSpace =  baseSpace;

            xf1 = leftSpace;
            xf2 = getWidth() - rightSpace - 1;
            yf1 = topSpace;
            yf2 = getHeight() - bottomSpace - 1;
            wf = xf2 - xf1 + 1;
            hf = yf2 - yf1 + 1;

            dXm = xMax - xMin;
            dYm = yMax - yMin;

            // The decade of each range: a range of 1 gives 0, a range of 0.03 gives -2.
            scaleX = Math.floor(Math.log10(dXm));
            scaleY = Math.floor(Math.log10(dYm));

            int dXf = getWidth();
            int dYf = getHeight();

            double steps[] = {0.1, 0.2, 0.25, 0.5, 1, 2, 2.5, 5};

            final double stepXfMin = 70;
            // Where no step keeps ticks that far apart (a narrow canvas), the next decade is the
            // step, so the loops in draw still advance.
            stepX = 10 * Math.pow(10.0, scaleX);
            // Takes the first step in the list, times the decade, that keeps ticks at least 70
            // pixels apart across the whole canvas width: the default view on 400 pixels needs
            // 70*1/400 = 0.175 and gets 0.2.
            for (int i = 0; i < 8; i++) {
                if ((stepXfMin * dXm / (1.0 * dXf)) <= (steps[i] * Math.pow(10.0, scaleX))) {
                    stepX = (steps[i] * Math.pow(10.0, scaleX));
                    break;
                }
            }
            // Y ticks need only 30 pixels; a range of 2 over 300 pixels needs 0.2 and gets 0.2.
            final double stepYfMin =  30;
            stepY = 10 * Math.pow(10.0, scaleY);
            for (int i = 0; i < 8; i++) {
                if ((stepYfMin * dYm / (1.0 * dYf)) <= (steps[i] * Math.pow(10.0, scaleY))) {
                    stepY = (steps[i] * Math.pow(10.0, scaleY));
                    break;
                }
            }
            // Exponents are rounded down to a multiple of 3 only after the steps are chosen, so
            // this changes labels and the zero-line test but not spacing; -4 becomes -6.
            scaleX = 3.0 * Math.floor(scaleX/3.0);
            scaleY = 3.0 * Math.floor(scaleY/3.0);

        }
        return 0;
    }
// end public int reCalc( )

    public int setViewRange(double xMin, double xMax, double yMin, double yMax) {
        // An empty or reversed range returns -1 and leaves the view as it was.
        if (xMax - xMin <= 0) return -1;
        if (yMax - yMin <= 0) return -1;
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        reCalc();
        repaint();
        return 0;
    }
// end public int setViewRange( .. )

    public double phiz2math_x(int z) {
        // Linear map with xf1 at xMin and dXm/wf units per pixel; with xMin 0, dXm 1, wf 300 and
        // xf1 60, pixel 210 gives 0.5.
        return (xMin + (z - xf1) * (dXm / wf));
    }

    public double phiz2math_y(int z) {
        // Screen y grows downward, so yf1 maps to yMax; with yMax 1, dYm 2, yf1 20 and hf 260,
        // pixel 150 gives 0.
        return (yMax - dYm * (z - yf1) / (1.0 * hf));
    }

    public int math2phiz_x(double z){
        int tmp;
        // Scales by wf-1 so xMax lands on xf2; values outside the view are clamped to the frame
        // edges, which is what ends the grid loops in draw. With the 0..1 view, xf1 60 and wf 300,
        // 0.5 maps to 209.
        tmp = (int) (xf1 + (wf - 1) * z /dXm - (wf - 1) * xMin / dXm);
        if(tmp<xf1)tmp=xf1;
        if(tmp>xf2)tmp=xf2;
        return tmp;
    }
    public int math2phiz_y(double z){
        int tmp;
        // yMax maps to yf1 and yMin to yf2+1, clamped to yf2; with yMax 1, dYm 2, yf1 20 and hf
        // 260, the value 0 maps to 150.
        tmp=(int)(yf1  + hf * yMax / dYm - hf*z/dYm );
        if(tmp<yf1)tmp=yf1;
        if(tmp>yf2)tmp=yf2;
        return tmp;
    }

    /**
     * Up to ten callbacks, filled in order by addData; draw skips empty slots.
     */
    private GridCallBackInterface draw[] = new GridCallBackInterface[10];
    private int dataCounter = 0;

}
