/*
 * Plots up to MAX_NUM double arrays as connected lines on an AWT canvas, over a grid with labelled
 * axes whose steps adapt to the shown range. Each array sits at an offset on a shared sample axis,
 * and the visible part is the index window n1..n2, which paint turns into X bounds through range
 * before drawGrid, drawGridAxis and showArray read the bounds, steps and pixel sizes that range
 * stores. Mouse events drive a small state machine: right-drag marks a span with XOR lines and
 * zooms to it on release, left-drag pans the window, and the middle button shows all data again.
 * redraw paints at once through the canvas's own Graphics instead of waiting for a repaint.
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

public class XYplot extends Canvas {
  /**
   * Only isMouseEntered is read by paint, where it decides whether the STATE_SCALE branch can draw
   * XOR markers instead of the full plot.
   */
  private boolean isMouseEntered = false;
  private boolean isMouseExited = false;
  private boolean isMouseButton1Pressed = false;
  private boolean isMouseButton2Pressed = false;
  private boolean isMouseButton1Released = false;
  private boolean isMouseButton2Released = false;
  private boolean isMouseMoved = false;
  private boolean isMouseDragged = false;

  /**
   * STATE_SHOW is idle, STATE_SCALE lasts while the right button selects a zoom span, and
   * STATE_PLOT_DRAGGED lasts while the left button pans.
   */
  private final static int STATE_SHOW = 10;
  private final static int STATE_SCALE = 20;
  private final static int STATE_PLOT_DRAGGED = 30;

  private int state = STATE_SHOW;

  // last x position while dragging the plot
  private int xd;

  final static int MAX_NUM = 10;
  private Font font;
  private int baseSpace;
  private int leftSpace;
  private int rightSpace;
  private int topSpace;
  private int bottomSpace;
  /**
   * xMin..yMax are the displayed bounds, margin included, written by range; d_xm and d_ym are
   * their widths, stepX and stepY the grid spacing, and nX and nY the power of ten shown as the
   * "E" label and divided out of tick labels.
   */
  private double xMin, xMax, yMin, yMax, stepX, stepY, d_xm, d_ym,nX, nY;
  /**
   * Width and height of the plot area in pixels, set by range and used by every data-to-pixel
   * conversion.
   */
  private int d_xf, d_yf;
  /**
   * n1 and n2 are the visible index window counted from start, N is the upper limit for n2, and
   * sample index i is placed at x = (start + i) / F.
   */
  private int n1, n2, start, N;
  private double F;
  /**
   * Ymin and Ymax are the vertical range handed to range on each full paint; setRange changes
   * them.
   */
  private double Ymin,Ymax,Xmin,Xmax;

  /**
   * Pixel columns of the zoom selection; 0 means no marker, so a press at column 0 cannot start a
   * selection.
   */
  private int marker1, marker2, marker2Old;
  private double[][] dataArray;
  private int[] begin;
  private int[] size;
  private double[] scale;
  private Color[] color;

  public XYplot(int x, int y, int w, int h) {
    initPlot(x, y, w, h);

    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

    addMouseListener(new MouseAdapter() {

      @Override
	  public void mouseClicked(MouseEvent e) {
      }

      @Override
	  public void mouseEntered(MouseEvent e) {
        isMouseEntered = true;
        redraw();
      }

      @Override
	  public void mouseExited(MouseEvent e) {
        isMouseEntered = false;
        redraw();
      }

      @Override
	  public void mousePressed(MouseEvent e) {
        // Presses only act in STATE_SHOW, so while one button is zooming or panning the other
        // buttons are ignored until that button is released.
        switch(state) {
        case STATE_SHOW:
          if (e.getButton() == MouseEvent.BUTTON3) {
            rightMousePressedHandler(e);
            // marker2 is still 0 here, so the STATE_SCALE paint draws marker1 once, and its two
            // lines at column 0 (marker2Old and marker2) cancel each other under XOR.
            state = STATE_SCALE;
            redraw();
          } else if (e.getButton() == MouseEvent.BUTTON1) {
            state = STATE_PLOT_DRAGGED;
            xd = e.getX();
          } else if (e.getButton() == MouseEvent.BUTTON2) {
            reset();
            redraw();
          }
          break;
        case STATE_SCALE:
        case STATE_PLOT_DRAGGED:
          break;
        default:
          state = STATE_SHOW;
        }
      }

      @Override
	  public void mouseReleased(MouseEvent e) {
        // A mode only ends on release of the button that started it; releasing another button
        // leaves the state as it is.
        switch(state) {
        case STATE_SHOW:
          break;
        case STATE_SCALE:
          if (e.getButton() == MouseEvent.BUTTON3) {
            rightMouseReleasedHandler(e);
            state = STATE_SHOW;
            redraw();
          }
          break;
        case STATE_PLOT_DRAGGED:
          if (e.getButton() == MouseEvent.BUTTON1) {
            state = STATE_SHOW;
          }
          break;
        default:
          state = STATE_SHOW;
        }
      }
    });

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
	  public void mouseMoved(MouseEvent e) {
      }

      @Override
	  public void mouseDragged(MouseEvent e) {
        switch(state) {
        case STATE_SHOW:
          break;
        case STATE_SCALE:
          mouseDraggedHandler(e);
          redraw();
          break;
        case STATE_PLOT_DRAGGED:
          // Dragging to the right calls shiftLeft, which moves the window to lower indices so the
          // curve follows the mouse; each motion event shifts by the same 3% of the window,
          // however far the mouse moved.
          if(xd < e.getX()) {
            shiftLeft();
          } else if(xd > e.getX()) {
            shiftRight();
          } else if(xd == e.getX()) {
            return;
          }
          xd = e.getX();
          redraw();
          break;
        default:
          state = STATE_SHOW;
        }
      }
    });
    repaint();
  }

  @Override
public void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }

  @Override
public synchronized void update(Graphics graphic) {
    paint(graphic);
  }

  @Override
public synchronized void paint(Graphics graphic) {
    // Painting is skipped when the canvas is both narrower than 200 and lower than 150, or when
    // the margins leave no plot area.
    if (this.getWidth() < 200 && this.getHeight() < 150) return;
    int x1, x2, y1, y2;
    x1 = leftSpace;
    x2 = this.getWidth() - rightSpace;
    y1 = topSpace;
    y2 = this.getHeight() - bottomSpace;
    if (x2 <= x1 || y2 <= y1) return;

    if (isMouseEntered) {
      switch(state) {
      case STATE_SHOW:
      case STATE_PLOT_DRAGGED:
        // range must run first: the grid, axis and data drawing all read the bounds, steps and
        // pixel sizes it stores. With start 0, F 1 and the window 0..1024, the X range passed is 0
        // to 1024.
        this.range((start + n1)/F,  (start + n2)/F, Ymin, Ymax);
        drawGrid(graphic);
        drawGridAxis(graphic);
        showArray(graphic);
        break;
      // In XOR mode, drawing a line a second time erases it. Redrawing marker2Old removes the line
      // from the previous drag step, and marker2 adds the new one. marker1 is drawn once, on the
      // press, while there is no marker2 yet.
      case STATE_SCALE:
        // XOR drawing of the zoom selection markers
        graphic.setXORMode(Color.red);
        if (marker2 == 0) graphic.drawLine(marker1, y1 + 1, marker1, y2 - 1);
        graphic.drawLine(marker2Old, y1 + 1, marker2Old, y2 - 1);
        graphic.drawLine(marker2, y1 + 1, marker2, y2 - 1);
        graphic.setPaintMode();
        break;
      default:
        state = STATE_SHOW;
      }
    } else {
      // With the mouse outside the canvas the full plot is drawn whatever the state, so no XOR
      // markers appear there.
      this.range((start + n1)/F,  (start + n2)/F, Ymin, Ymax);
      drawGrid(graphic);
      drawGridAxis(graphic);
      showArray(graphic);
    }
  }

  private void initPlot(int x, int y, int w, int h) {
    font = new Font("Arial", Font.PLAIN, 10); // 10 is size of font

    setFont(font);
    setBounds(x, y, w, h); // set corner and size

    // A 10-point font gives baseSpace 20, hence margins of 60 on the left, 40 on the right and 20
    // at top and bottom.
    baseSpace = 2 * (font.getSize());
    leftSpace = 3 * baseSpace;
    rightSpace  = 2 * baseSpace;
    topSpace = baseSpace;
    bottomSpace = baseSpace;

    // A null entry marks a free slot for addArray.
    dataArray = new double [MAX_NUM][];
    begin = new int[MAX_NUM];
    size = new int[MAX_NUM];
    scale = new double[MAX_NUM];
    color = new Color[MAX_NUM];
    color[0] = Color.blue;
    color[1] = Color.red;
    color[2] = Color.green;
    color[3] = Color.cyan;
    color[4] = Color.black;

    start = 0;
    // Default window width of 1024 samples until reset derives N from the stored arrays.
    N = 1024;
    F = 1;
    n1 = 0;
    n2 = N;
    Ymin = -10;
    Ymax = 10;
    stepX = 1;
    stepY = 1;

    // Placeholders only; range overwrites them before every full paint.
    xMin = -10.0;
    xMax =  10.0;
    yMin = 0.0;
    yMax = 10.0;

    marker1 = 0;
    marker2 = 0;
    marker2Old = 0;
  } // initPlot

  // stores the array in the first free slot and returns its index, or -1 if all slots are taken
  public int addArray(double[] arr, int size, double sc, int off) {
    // size is the count of samples drawn and off the position of arr's first sample on the shared
    // axis; the same array added twice takes two slots.
    for (int i = 0; i < MAX_NUM; i++) {
      if (dataArray[i] == null) {
        dataArray[i] = arr;
        this.size[i] = size;
        scale[i] = sc;
        begin[i] = off;
        return(i);
      }
    }
    return(-1);
  }

  public void setRange(double min, double max) {
    Ymin = min;
    Ymax = max;
    redraw();
  }

  // draws at once on the canvas's own Graphics and releases it; before the canvas is displayable
  // there is none, and the first paint shows the new state
  private void redraw() {
    Graphics graphic = this.getGraphics();
    if (graphic == null) return;
    update(graphic);
    graphic.dispose();
  }

  // shows the whole data range again
  private void reset() {
    // N becomes the largest begin + length + 1 over all slots, so an array of 100 samples at
    // offset 20 gives N = 121 and the window 0..121; with no arrays the window is 0..0.
    int i, max = 0;
    for (i = 0; i < MAX_NUM; i++)
    if (dataArray[i] != null)
       max = Math.max(max, begin[i] + dataArray[i].length + 1);

    N =  max;
    n1 = 0;
    n2 = N;
  }

  private void shiftLeft() {
    int n01, n02, delta;
    n01 = n1;
    n02 = n2;
    // The step is 3% of the window width and at least 1. With n1 = 100 and n2 = 1100 it is 30,
    // giving 70..1070; with n1 = 10 the start would be -20, so the window is clamped to 0..1000
    // and keeps its width.
    delta = (int)(0.03 * (n2 - n1));
    if (delta < 1) delta = 1;
    n01 -= delta;
    if (n01 < 0) {
      n01 = 0;
      n02 = (n2 - n1);
    } else n02 = n02 - delta;
    n1 = n01;
    n2 = n02;
  }

  private void shiftRight() {
    int n01, n02, delta;
    n01 = n1;
    n02 = n2;
    delta = (int)(0.03 * (n2 - n1));
    if (delta < 1) delta = 1;
    n02 += delta;
    // Mirror of shiftLeft: moving past N clamps the window's end to N and keeps its width.
    if (n02 > N) {
      n02 = N;
      n01 = N - (n2 - n1);
    } else n01 = n01 + delta;
    n1 = n01;
    n2 = n02;
  }


  private void drawGrid(Graphics graphic) {
    int i = 0, x1, x2, y1, y2;
    double tmp;
    x1 = leftSpace;
    x2 = this.getWidth() - rightSpace;
    y1 = topSpace;
    y2 = this.getHeight() - bottomSpace;

    graphic.setColor(Color.white);
    graphic.fillRect(x1, y1, x2 - x1, y2 -y1);
    // Lines start at the multiple of stepX at or below xMin; those falling left of the plot area
    // are skipped by the continue below.
    if (xMin == 0.0) tmp = xMin;
    else tmp = stepX * Math.floor(xMin/stepX);
    // stepX is determined in 'range'
    while ((i = math2phiz_x(tmp)) <= x2) {
      if (i < x1) {
        tmp += stepX;
        continue;
      }
      // the zero line is drawn darker; the tolerance absorbs round-off in tmp
      if (Math.abs(Math.pow(10, - nX) * tmp) < .00001) graphic.setColor(Color.darkGray);
	  else graphic.setColor(Color.lightGray);
      graphic.drawLine(i, y1, i, y2);
      tmp += stepX;
    }
    if (yMin == 0.0) tmp = yMin;
    else tmp = stepY * Math.floor(yMin/stepY);
    // Larger values map to smaller pixel rows, so this loop climbs the plot and ends once a line
    // would be above the top margin.
    while ((i = math2phiz_y(tmp)) >= y1) {
      if (i > y2) {
        tmp += stepY;
        continue;
      }
      if (Math.abs(Math.pow(10, - nY) * tmp) < .00001) graphic.setColor(Color.darkGray);
      else graphic.setColor(Color.lightGray);
      graphic.drawLine(x1, i, x2, i);
      tmp = tmp + stepY;
    }
  }

  private void drawGridAxis(Graphics graphic) {
    int i = 0, x1, x2, y1, y2, w;
    double tmp, tmp1, tmp2;
    String str;
    x1 = leftSpace;
    x2 = this.getWidth() - rightSpace;
    y1 = topSpace;
    y2 = this.getHeight() - bottomSpace;
    FontMetrics fm = graphic.getFontMetrics();

    // A zero step would make the tick loops below never advance.
    if ((stepX == 0.0) || (stepY == 0.0)) return;
    // The margins are filled with the background colour because update does not clear them, and
    // old labels would otherwise stay.
    graphic.setColor(this.getBackground());
    graphic.fillRect(0, 0 , x1, this.getHeight());
    graphic.fillRect(x1, y2, this.getWidth() - x1, this.getHeight() - y2);
    graphic.setColor(Color.black);
    graphic.drawLine(x1 - 1, y2, x1 -1, 0);
    graphic.drawLine(x1, y2, this.getWidth(), y2);
    str = "E" + String.valueOf((int)(nX));
    graphic.drawString(str, x2 + (rightSpace >> 1), y2 + fm.getHeight());
    str = "E" + String.valueOf((int)(nY));
    graphic.drawString(str, x1 - 15, y1 - (topSpace >> 1));
    if (xMin == 0.0) tmp = xMin;
    else tmp = stepX * Math.floor(xMin/stepX);
    // major ticks and labels of the X axis
    while ((i = x1 + (int)Math.floor(d_xf * ((tmp - xMin)/d_xm))) <= x2) {
      if (i < x1) {
        tmp += stepX;
        continue;
      }
      graphic.drawLine(i, y2 + 1, i, y2 + 5);
      tmp1 = tmp * Math.pow(10, - nX);
      tmp2 = stepX * Math.pow(10, - nX);
      tmp2 -= Math.floor(tmp2);
      // label with two decimal digits
      str = String.valueOf((int)tmp1);
      // The cast drops the sign for values between -1 and 0, so -0.25 becomes "0" and the minus is
      // added back to print "-0.25"; values above -0.01 such as -0.005 print as "0.00".
      if ((int)tmp1 == 0 && tmp1 <= -0.01) str = "-" + str;
      str = str + '.';
      // The fraction is cut, not rounded, to two digits: 1.237 prints as "1.23".
      str = str + String.format("%02d", (int)(100.0*Math.abs(tmp1 - ((int)tmp1))));
      w = fm.stringWidth(str);
      graphic.drawString(str, i - (w >> 1), y2 + fm.getHeight() + 3);
      tmp += stepX;
    }
    // minor ticks of the X axis
    tmp = (stepX  / 5.0) * Math.floor((5.0 * xMin)/stepX);
    graphic.setColor(Color.darkGray);
    while ((i = x1 + (int)Math.floor(d_xf * ((tmp - xMin)/d_xm))) <= x2){
      if (i < x1) {
        tmp += stepX / 5.0;
        continue;
      }
      graphic.drawLine(i, y2 + 1, i, y2 + 3);
      tmp += stepX / 5.0;
    }
    if (yMin == 0.0) tmp = yMin;
    else tmp = stepY * Math.floor(yMin/stepY);
    // major ticks and labels of the Y axis
    while ((i = y1 + (int)Math.floor(d_yf * ((yMax - tmp)/d_ym))) >= y1) {
      if (i > y2) {
        tmp += stepY;
        continue;
      }
      graphic.drawLine(x1 -2 , i, x1 - 6,  i);
      tmp1 = tmp * Math.pow(10, - nY);
      tmp2 = stepY * Math.pow(10, - nY);
      tmp2 -= Math.floor(tmp2);
      str = String.valueOf((int)tmp1);
      if ((int)tmp1 == 0 && tmp1 <= -0.01) str = "-" + str;
      str = str + '.';
      str = str + String.format("%02d", (int)(100.0*Math.abs(tmp1 - ((int)tmp1))));
      w = fm.stringWidth(str);
      // Labels end 7 pixels left of the axis and are roughly centred on their tick.
      graphic.drawString(str, x1 - w -7 , i + (fm.getHeight() >> 1) - 2);
      tmp = tmp + stepY;
    }
    // minor ticks of the Y axis
    tmp = (stepY  / 5.0) * Math.floor((5.0 * yMin)/stepY);
    graphic.setColor(Color.black);
    while ((i = y1 + (int)Math.floor(d_yf * ((yMax - tmp)/d_ym))) >= y1){
      if (i > y2) {
        tmp += stepY / 5.0;
        continue;
      }
      graphic.drawLine(x1 - 2, i, x1-4, i);
      tmp += stepY / 5.0;
    }
  } // drawGridAxis

  // "phiz" is the screen (pixel) space, "math" is the data space
private double phiz2math_x(int index) {
    // Inverse of math2phiz_x: pixel column x1 gives xMin, and each pixel adds d_xm / d_xf.
    int x1;
    x1 = leftSpace;
    return xMin + (index - x1) * (d_xm/d_xf);
} // phiz2math_x

private double phiz2math_y(int index) {
int y1;
    y1 = topSpace;
    return yMax - d_ym * (index - y1)/ (1.0*d_yf);
  } // phiz2math_y

  /**
   * Linear map placing xMin at x1 and xMax at x1 + d_xf. With xMin 0, d_xm 100 and d_xf 400, the
   * value 25 lands 100 pixels right of x1.
   */
  private int math2phiz_x(double s) {
    int x1;
    x1 = leftSpace;
    return ((int)(x1 + Math.floor( d_xf * s/d_xm - d_xf * xMin/ d_xm)));
  } // math2phiz_x

  /**
   * Vertical axis is flipped: yMax maps to y1 at the top, yMin to the bottom edge.
   */
  private int math2phiz_y(double s) {
    int y1;
    y1 = topSpace;
    return((int)(y1 + Math.floor( d_yf * yMax/ d_ym - d_yf * s / d_ym)));
  } // math2phiz_y

  // sets the displayed bounds with a margin and picks the grid steps and axis exponents
  public void range(double ix_min, double ix_max, double iy_min, double iy_max) {
    // Example: X 0..1024 gets 3% margins, -30.72..1054.72 with d_xm 1085.44, so nX = 3; with d_xf
    // 400 the needed step is 40*1085.44/400 = 108.5, and 0.2e3 = 200 is the first candidate large
    // enough, labelled under E3 as 0.20, 0.40 and so on.
    int x1, x2, y1, y2;
    // Smallest gap in pixels allowed between grid lines, 40 across and 20 down.
    int l_min_x = 40;
    int l_min_y = 20;
    double a_step[] =
    {0.1, 0.2, .25, 0.5, 1.0, 2.0, 2.5, 5.0};
    x1 = leftSpace;
    x2 = this.getWidth() - rightSpace;
    y1 = topSpace;
    y2 = this.getHeight() - bottomSpace;

    double tmp;

    if (Math.abs(ix_min) <= Math.abs(ix_max)) tmp = Math.abs(ix_max);
    else tmp = Math.abs(ix_min);
    d_xm = ix_max - ix_min;
    // A zero-width range is widened to ±0.1 around zero, or by half its magnitude: 5..5 becomes
    // 2.5..7.5.
    if (d_xm != 0.0) {
      xMin = ix_min - 0.03 * d_xm;
      xMax = ix_max + 0.03 * d_xm;
    }
    else if (tmp == 0) {
      xMin = -0.1;
      xMax = 0.1;
    }
    else {
      xMin = ix_min - 0.5 * Math.abs(ix_min);
      xMax = ix_max + 0.5 * Math.abs(ix_max);
    }
    d_xm = xMax - xMin;
    if (Math.abs(iy_min) <= Math.abs(iy_max)) tmp = Math.abs(iy_max);
    else tmp = Math.abs(iy_min);
    d_ym = iy_max - iy_min;
    // Y gets 5% margins: -10..10 becomes -11..11, d_ym 22 and nY 1; with d_yf 200 the needed step
    // is 2.2, so stepY is 2.5.
    if (d_ym != 0.0) {
      yMin = iy_min - 0.05 * d_ym;
      yMax = iy_max + 0.05 * d_ym;
    }
    else if (tmp == 0) {
      yMin = -0.1;
      yMax = 0.1;
    }
    else {
      yMin = iy_min - 0.5 * tmp;
      yMax = iy_max + 0.5 * tmp;
    }
    d_ym = yMax - yMin;

    // X axis
    d_xf = x2 - x1;
    nX = Math.floor(Math.log10(d_xm)); // decade of the range
    int i;
    for (i = 0; i < 8; i++) {
      // The first mantissa whose step spans at least l_min_x pixels is taken; if none of the eight
      // does, stepX keeps its previous value.
      if ((l_min_x * d_xm / (1.0 * d_xf)) <= a_step[i] * Math.pow(10,nX)) {
        stepX = a_step[i] * Math.pow(10,nX);
        break;
      }
    }

    // The label exponent is rounded down to a multiple of three, so 4 becomes 3 and -1 becomes -3,
    // while stepX keeps the unrounded decade.
    nX = 3 * Math.floor(nX/3);

    // Y axis
    d_yf = y2 - y1;
    nY = Math.floor(Math.log10(d_ym));  // decade of the range
    for (i = 0; i < 8; i++) {
      if ((l_min_y * d_ym / (1.0*d_yf)) <= a_step[i] * Math.pow(10,nY)) {
        stepY = a_step[i] * Math.pow(10,nY);
        break;
      }
    } //for
    nY = 3 * Math.floor(nY/3);
  } // range

  // draws the visible part of every stored array
  public void showArray(Graphics graphic) {
    int i, end, j, n0;
    int xOld, yOld , x, y;
    double tmp;
    for (j = 0; j < MAX_NUM; j++) {

      if (dataArray[j] != null) {
        double [] buf = dataArray[j];
        // n0 is where the slot's first sample falls in window coordinates; slots lying wholly
        // outside n1..n2 are skipped.
        n0 = begin[j] - start;
        if ((n0 >= n2)||((n0 + this.size[j]) <= n1)) continue;
        // Drawing runs from max(n0, n1) to min(n0 + size - 1, n2): begin 20, size 100 and window
        // 50..80 draw buffer elements 30..60.
        if (n0 > n1) i = n0;
        else i = n1;
        if (n2 >= (n0 + this.size[j])) end = n0 + this.size[j] - 1;
        else end = n2;
       // The first visible point only sets the pen; each later point adds a segment, so a slot
       // with one visible sample draws nothing.
       tmp = (i + start)/F;
        xOld = math2phiz_x(tmp);
        tmp = scale[j] * buf[i - n0];
        yOld = math2phiz_y(tmp);
        i++;
        graphic.setColor(color[j]);
        while (i <= end) {
          x = math2phiz_x((start + i)/F);
          tmp = scale[j] * buf[i - n0];
          y = math2phiz_y(tmp);
          graphic.drawLine(xOld, yOld, x, y);
          xOld = x;
          yOld = y;
          i++;
        }
      }
    } // for j
  } // showArray

  private void rightMousePressedHandler(MouseEvent event) {
    int x, y, x1, x2, y1, y2;

    x1 = leftSpace;
    x2 = this.getWidth() - rightSpace;
    y1 = topSpace;
    y2 = this.getHeight() - bottomSpace;
    x = event.getX();
    y = event.getY();
    // A press outside the plot area leaves marker1 at 0, and the release then changes nothing.
    if ((x > x1) && (x < x2) && (y > y1) && (y < y2))
      marker1 = x;
  } // rightMousePressedHandler

  private void rightMouseReleasedHandler(Graphics graphic, int x, int y) {
    int c1, c2;
    int n01, n02;
    if (marker1 <= 0) return;
    if (marker1 !=  x) {
      if (marker1 > x) {
        marker2 = marker1;
        marker1 = x;
      }
      else {
        marker2 = x;
      }
      c1 = math2phiz_x((start + n1)/F);
      c2 = math2phiz_x((start + n2)/F);
      n01  = n1 + (int)(.5 + 1.0 * (marker1 - c1) * (n2 - n1) / (1.0 * (c2 - c1)));
      n02 = n1 + (int)(.5 + 1.0 * (marker2 - c1) * (n2 - n1) / (1.0 * (c2 - c1)));
      if ((n02 - n01) >= 2 && (n02 - n01) <= N) {
        n1 = n01;
        n2 = n02;
      }
    }
    marker2 = 0;
    marker1 = 0;
  } // rightMouseReleasedHandler

  // zooms into the range selected between the two markers
  private void rightMouseReleasedHandler(MouseEvent event) {
    int c1, c2;
    int n01, n02;
    int x, y;
    x = event.getX();
    y = event.getY();
    // marker1 of 0 means the press was outside the plot area, so the window stays.
    if (marker1 <= 0) return;
    if (marker1 !=  x) {
      // The markers are ordered so marker1 is the left edge whatever the drag direction.
      if (marker1 > x) {
        marker2 = marker1;
        marker1 = x;
      }
      else {
        marker2 = x;
      }
      // Marker pixels are mapped back to indices along the line through the window's end pixels.
      // With n1 0, n2 1000, c1 72, c2 472 and markers at 172 and 272, the new window is 250..500.
      c1 = math2phiz_x((start + n1)/F);
      c2 = math2phiz_x((start + n2)/F);
      n01  = n1 + (int)(.5 + 1.0 * (marker1 - c1) * (n2 - n1) / (1.0 * (c2 - c1)));
      n02 = n1 + (int)(.5 + 1.0 * (marker2 - c1) * (n2 - n1) / (1.0 * (c2 - c1)));
      // The zoom is kept only if it spans at least 2 samples and no more than N, so a tiny drag
      // does not collapse the plot.
      if ((n02 - n01) >= 2 && (n02 - n01) <= N) {
        n1 = n01;
        n2 = n02;
      }
    }
    // All markers go back to 0 so the next right press starts a new selection.
    marker2Old = 0;
    marker2 = 0;
    marker1 = 0;
  } // rightMouseReleasedHandler

  private void mouseMovedHandler(Graphics graphic, int x, int y) {
  } // mouseMovedHandler

  private void mouseDraggedHandler(MouseEvent event) {
    int x, y ;
    int x1, x2, y1, y2;

    x1 = leftSpace;
    x2 = this.getWidth() - rightSpace;
    y1 = topSpace;
    y2 = this.getHeight() - bottomSpace;
    x = event.getX();
    y = event.getY();

    // marker2Old keeps the previous column so paint can erase that line in XOR before drawing the
    // new one; drags outside the plot area leave both markers as they were.
    if ((x > x1) && (x < x2) && (y > y1) && (y < y2))
      if (marker1 > 0) {
        marker2Old = marker2;
        marker2 = x;
      }
  } // mouseDraggedHandler

  class Bounds {
    private int x0, y0, width, height;
    Bounds(int x, int y, int w, int h) {
      x0 = x;
      y0 = y;
      width = w;
      height = h;
    }
  }
}
