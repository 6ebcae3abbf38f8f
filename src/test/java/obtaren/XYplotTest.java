package obtaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;

public class XYplotTest {

    private static int bluePixelsInRow(XYplot plot, int y) {
        BufferedImage image = new BufferedImage(560, 300, BufferedImage.TYPE_INT_RGB);
        plot.paint(image.getGraphics());
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            if (image.getRGB(x, y) == Color.blue.getRGB()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void curvePaintedInFirstSlotColour() {
        XYplot plot = new XYplot(0, 0, 560, 300);
        // The view is samples 0..1024 and y -10..10, each with its margin: y 5 lies on row 90.
        assertEquals(0, bluePixelsInRow(plot, 90));
        double[] values = new double[1024];
        Arrays.fill(values, 5);
        assertEquals(0, plot.addArray(values, values.length, 1.0, 0));
        assertTrue(bluePixelsInRow(plot, 90) > 400);
    }

    @Test
    public void eleventhArrayIsRefused() {
        XYplot plot = new XYplot(0, 0, 560, 300);
        for (int i = 0; i < 10; i++) {
            assertEquals(i, plot.addArray(new double[4], 4, 1.0, 0));
        }
        assertEquals(-1, plot.addArray(new double[4], 4, 1.0, 0));
    }

    @Test(timeout = 10000)
    public void rangeSetBeforeDisplayAndPaintsWithoutPlotArea() {
        BufferedImage image = new BufferedImage(560, 300, BufferedImage.TYPE_INT_RGB);
        XYplot plot = new XYplot(0, 0, 560, 300);
        plot.setRange(2.0, 2.5);
        // The y labels keep their integer part: 2.0 .. 2.5 reads about 2000 .. 2500 E-3.
        assertTrue(GridTest.stringsPainted(plot, image).stream()
                .anyMatch(s -> !s.startsWith("E") && Double.parseDouble(s) > 1990));
        new XYplot(0, 0, 100, 300).paint(image.getGraphics());
        new XYplot(0, 0, 300, 40).paint(image.getGraphics());
    }

    /** Without a display getGraphics has nothing to draw on: this plot hands out the image's. */
    static class ImagePlot extends XYplot {
        final BufferedImage image = new BufferedImage(600, 420, BufferedImage.TYPE_INT_RGB);

        ImagePlot() {
            super(0, 0, 600, 420);
        }

        @Override
        public Graphics getGraphics() {
            return image.getGraphics();
        }

        void mouse(int id, int button, int x) {
            int mask = InputEvent.getMaskForButton(button);
            dispatchEvent(new MouseEvent(this, id, 0, mask, x, 200, 1, false, button));
        }

        /** The first and last column where the colour is painted. */
        int[] columns(Color color) {
            int[] span = {-1, -1};
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    if (image.getRGB(x, y) == color.getRGB()) {
                        if (span[0] < 0) span[0] = x;
                        span[1] = x;
                    }
                }
            }
            return span;
        }
    }

    @Test
    public void mouseZoomsShiftsAndShowsAllArraysAgain() {
        ImagePlot plot = new ImagePlot();
        double[] sine = new double[800];
        for (int n = 0; n < sine.length; n++) {
            sine[n] = Math.exp(-n / 300.0) * Math.sin(n / 20.0);
        }
        double[] triangle = new double[600];
        for (int n = 0; n < triangle.length; n++) {
            triangle[n] = 1 - Math.abs(n - 300) / 300.0;
        }
        plot.addArray(sine, 800, 1.0, 0);
        plot.addArray(triangle, 600, 1.0, 300);
        plot.setRange(-1.5, 1.5);
        int[] blue = plot.columns(Color.blue);
        int[] red = plot.columns(Color.red);

        // Marking from the triangle's first sample (300) to the sine's last (799) zooms to them:
        // both curves then fill the same columns.
        plot.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, red[0]);
        plot.mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON3, blue[1]);
        plot.mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, blue[1]);
        blue = plot.columns(Color.blue);
        red = plot.columns(Color.red);
        assertEquals(blue[0], red[0]);
        assertEquals(blue[1], red[1], 1);

        // Dragging right moves the window to lower samples: the triangle now starts inside it.
        plot.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 300);
        plot.mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 400);
        plot.mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 400);
        assertEquals(blue[0], plot.columns(Color.blue)[0]);
        assertTrue(plot.columns(Color.red)[0] > blue[0] + 10);

        // The middle button shows samples 0..899: the triangle ends 100 samples after the sine.
        plot.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2, 300);
        blue = plot.columns(Color.blue);
        red = plot.columns(Color.red);
        assertEquals(899.0 / 799, (red[1] - blue[0]) / (double) (blue[1] - blue[0]), 0.01);
    }
}
