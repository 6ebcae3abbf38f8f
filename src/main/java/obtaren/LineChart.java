/*
 * Plots one evenly sampled series onto a Grid as a min/max envelope, one vertical span per screen
 * column. addData sets the samples and their time base; exec, called by the grid after its axes,
 * picks the visible sample range and draws through a new Graphics context.
 */
package obtaren;

import java.awt.Color;
import java.awt.Graphics;

public class LineChart implements GridCallBackInterface {
    /**
     * Each instance takes the next number from a shared counter, which picks its colour in exec:
     * the first is blue, the second red, the seventh and later yellow.
     */
    public LineChart(){
        cnt++;
        iAm = cnt;
    }
    private static int cnt=0;
    private int iAm;
    final static int DATA_SIZE=100000;
    public double data[];
    double dataX[];
    double dataY[];
    final static double SAMPLE_RATE=10E3;

    public int addData(double d[], double min, double smpl_rate ){
        if(d==null)return -1;
        data = d;
        xMin = min;
        // Time of the last sample: 1001 samples at 1000 per second from 0 end at 1.0, with a step
        // of 0.001.
        xMax = min +  (data.length-1)/smpl_rate ;
        stepX = 1.0 / smpl_rate;
        return 0;
    }
    private double stepX=1.0d/SAMPLE_RATE;   // Seconds
    private double xMin=0;                  // Seconds
    private double xMax=2.0;       // Seconds

    public int exec( Grid g ){

        // Nothing is drawn when the series lies wholly outside the view.
        if( ( g.xMin >= xMax) || ( g.xMax <= xMin) ) return -1;
        int n1, n2;
        final double xViewMin, xViewMax;


        if( g.xMin <= xMin ){
            xViewMin = xMin;
            n1 = 0;
        }
        else{
            xViewMin= g.xMin;
            // Nearest sample index to the view edge: with 1001 samples over 0..1 and a view start
            // of 0.25, 1000*0.25 + 0.5 truncates to 250.
            n1 = (int)((data.length - 1)/(xMax - xMin)*( xViewMin - xMin) + 0.5);
        }
        if( g.xMax >= xMax ){
            xViewMax = xMax;
            n2 = data.length - 1;
        }
        else{
            xViewMax= g.xMax;
            n2 = (int)((data.length - 1)/(xMax - xMin)*( xViewMax - xMin) + 0.5);
        }

        Graphics gg;
        gg = g.getGraphics();
        switch( iAm ){
            case 1: gg.setColor(Color.blue); break;
            case 2: gg.setColor(Color.red); break;
            case 3: gg.setColor(Color.orange); break;
            case 4: gg.setColor(Color.cyan); break;
            case 5: gg.setColor(Color.black); break;
            case 6: gg.setColor(Color.magenta); break;
            default: gg.setColor(Color.yellow);break;
        }

        final int xMax1[] = new int[3];    // local value for output pixel of data (greater 0)
        double yMaxForX, yMinForX [] = new double[3];
        int dx;

        double t = xMin + n1*stepX;
        int px = g.math2phiz_x( t );
        xMax1[2] = px;
        xMax1[1] = px;
        xMax1[0] = px;

        yMinForX[2] = yMinForX[1] = yMinForX[0] = yMaxForX = data[n1];

        // Samples mapping to the same pixel column widen its min and max; when the column
        // advances, the finished column gets a vertical span, a line joins the column before at
        // its minimum to the finished column at its maximum, and the new column starts from the
        // current sample.
        for( int n = n1+1; n <= n2; n++ ) {
            t = (t + stepX);
            xMax1[0] = g.math2phiz_x( t );

            dx = xMax1[0] - xMax1[1];
            if ( dx == 0 ) {
                if ( data[n] > yMaxForX ) yMaxForX = data[n];
                if ( data[n] < yMinForX [0] ) yMinForX [0] = data[n];
            }
            else if ( dx > 0 ) {
                gg.drawLine (xMax1[1], g.math2phiz_y(yMinForX [0]),
                        xMax1[1], g.math2phiz_y(yMaxForX ));

                gg.drawLine (xMax1[2], g.math2phiz_y( yMinForX [1]),
                        xMax1[1], g.math2phiz_y(yMaxForX ));
                yMinForX [2] = yMinForX [1];
                yMinForX [1] = yMinForX [0];
                yMaxForX = yMinForX [0] = data[n];
            }
            // The column before moves on only when the column does.
            if ( dx != 0 ) xMax1[2] = xMax1[1];
            xMax1[1] = xMax1[0];
        }
        // The last column is drawn too.
        gg.drawLine (xMax1[1], g.math2phiz_y(yMinForX [0]),
                xMax1[1], g.math2phiz_y(yMaxForX ));
        gg.drawLine (xMax1[2], g.math2phiz_y( yMinForX [1]),
                xMax1[1], g.math2phiz_y(yMaxForX ));
        gg.dispose();
        return -1;
    }

}
