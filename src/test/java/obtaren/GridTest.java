/*
 * Paints Grid into an offscreen image and checks the pixels and strings it draws. The tests cover
 * four things: added data sources paint in order, a LineChart's samples land where math2phiz_x and
 * math2phiz_y place them, ticks and labels paint on narrow and small views, and setViewRange and
 * left-button drags change xMin, xMax, yMin and yMax. ImageGrid makes this possible without a
 * screen by handing paint the image's Graphics.
 */
package obtaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;
import org.junit.Test;

public class GridTest {

    /** Without a display getGraphics has nothing to draw on: this Grid hands out the image's. */
    static class ImageGrid extends Grid {
        /**
         * The image is the same size as the component, so every pixel the grid paints falls inside
         * it.
         */
        final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

        ImageGrid() {
            setSize(400, 300);
        }

        @Override
        public Graphics getGraphics() {
            return image.getGraphics();
        }

        void paintImage() {
            paint(getGraphics());
        }

        Color at(int x, int y) {
            // TYPE_INT_RGB pixels are opaque, so a Color built from getRGB compares equal to
            // Color.blue or Color.white.
            return new Color(image.getRGB(x, y));
        }
    }

    @Test
    public void lineChartDrawsSeriesOnGridInOrder() {
        ImageGrid grid = new ImageGrid();
        List<Integer> calls = new ArrayList<>();
        // Each lambda is a data source that records when it is painted. The chart is added between
        // the two lambdas.
        grid.addData(g -> { calls.add(1); return 0; });
        // The only LineChart made in these tests, so instance 1: blue.
        LineChart chart = new LineChart();
        // These are 129 samples from -0.5 to 0.5. With the range 0..128, sample n lies at x =
        // n/128; for example, sample 64 lies at x 0.5, y 0.
        double[] samples = new double[129];
        for (int n = 0; n < samples.length; n++) {
            samples[n] = n / 128.0 - 0.5;
        }
        assertEquals(0, chart.addData(samples, 0, 128));
        grid.addData(chart);
        grid.addData(g -> { calls.add(2); return 0; });
        grid.paintImage();
        assertEquals(List.of(1, 2), calls);
        for (int n : new int[] {10, 64, 120}) {
            assertEquals(Color.blue, grid.at(grid.math2phiz_x(n / 128.0), grid.math2phiz_y(samples[n])));
        }
        // A point above the line at x 10/128 must stay white.
        assertEquals(Color.white, grid.at(grid.math2phiz_x(10 / 128.0), grid.math2phiz_y(0.9)));

        // Null data is refused with -1 and leaves the previous samples in place, so the next paint
        // still draws them.
        assertEquals(-1, chart.addData(null, 5, 1));
        assertSame(samples, chart.data);
        grid.image.getGraphics().clearRect(0, 0, 400, 300);
        grid.paintImage();
        assertEquals(Color.blue, grid.at(grid.math2phiz_x(64 / 128.0), grid.math2phiz_y(samples[64])));

        // Ten samples to a pixel column, stepping up after column 199: the segment to column 200
        // starts low in column 199.
        double[] step = new double[2801];
        // Each sample is set low or high according to the pixel column its x falls in, with x =
        // n/2800.
        for (int n = 0; n < step.length; n++) {
            step[n] = grid.math2phiz_x(n / 2800.0) < 200 ? -0.8 : 0.8;
        }
        chart.addData(step, 0, 2800);
        grid.image.getGraphics().clearRect(0, 0, 400, 300);
        grid.paintImage();
        // -0.4 lies between the two levels, so only the rising segment can colour that pixel.
        assertEquals(Color.blue, grid.at(199, grid.math2phiz_y(-0.4)));
    }

    /** The strings that one paint draws. */
    static List<String> stringsPainted(Canvas canvas, BufferedImage image) {
        List<String> strings = new ArrayList<>();
        // DebugGraphics passes drawing on to the image's Graphics. The override records each
        // string in the order it is drawn.
        canvas.paint(new DebugGraphics(image.getGraphics()) {
            @Override
            public void drawString(String str, int x, int y) {
                strings.add(str);
                super.drawString(str, x, y);
            }
        });
        return strings;
    }

    /**
     * The timeout fails the test if painting does not finish on the cramped sizes below.
     */
    @Test(timeout = 10000)
    public void ticksOnNarrowCanvasesAndLabelsAwayFromZero() {
        ImageGrid grid = new ImageGrid();
        // A canvas 130 px wide and one 50 px high only need to paint without error.
        grid.setSize(130, 300);
        grid.setViewRange(0, 9.5, -1, 1);
        grid.paintImage();
        grid.setSize(400, 50);
        grid.setViewRange(-1, 1, 0, 9.5);
        grid.paintImage();

        grid.setSize(400, 300);
        // A view 0.5 wide gets labels scaled by E-3, so 2.2 and 5.2 read as 2200.0 and 5200.0.
        grid.setViewRange(2.0, 2.5, 5.0, 5.5);
        List<String> labels = stringsPainted(grid, grid.image);
        assertTrue(labels.contains("E-3"));
        assertTrue(labels.contains("2200.0"));
        assertTrue(labels.contains("5200.0"));
    }

    private static void mouse(Grid grid, int id, int x, int y) {
        grid.dispatchEvent(new MouseEvent(grid, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void viewRangeRejectsEmptyRangesAndLeftDragPans() {
        ImageGrid grid = new ImageGrid();
        // An empty x range or a reversed y range returns -1 and keeps the range set before.
        assertEquals(0, grid.setViewRange(0, 3, -1, 1));
        assertEquals(-1, grid.setViewRange(2, 2, -1, 1));
        assertEquals(-1, grid.setViewRange(0, 1, 1, -1));
        assertEquals(0, grid.xMin, 0);
        assertEquals(3, grid.xMax, 0);
        assertEquals(-1, grid.yMin, 0);

        // The plot is 300 px wide for 3 units: dragging 50 px right moves the view 0.5 left.
        mouse(grid, MouseEvent.MOUSE_PRESSED, 100, 100);
        mouse(grid, MouseEvent.MOUSE_DRAGGED, 150, 100);
        mouse(grid, MouseEvent.MOUSE_RELEASED, 150, 100);
        // The drag was horizontal, so y stays at -1..1.
        assertEquals(-0.5, grid.xMin, 1e-9);
        assertEquals(2.5, grid.xMax, 1e-9);
        assertEquals(-1, grid.yMin, 1e-9);
        assertEquals(1, grid.yMax, 1e-9);
    }
}
