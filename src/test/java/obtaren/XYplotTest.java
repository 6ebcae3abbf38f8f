package obtaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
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
}
