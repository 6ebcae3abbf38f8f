/*
 * Example of the library: a calibration table built, saved to the sensor module and read back,
 * shown on a Grid with a LineChart, on an XYplot, and as points in a JTable with MyJTableProfile.
 * The module is the stand-in from stubs/. Run it as the README says.
 */
import dorsavan.MyJTableProfile;
import java.awt.GridLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import obtaren.Grid;
import obtaren.LineChart;
import obtaren.XYplot;
import sensors14048.Decoder;
import sensors14048.SensorCore20150520;
import sensors14048.SensorModuleStub;
import sensors14048.Sensors14048Event;
import sensors14048.Sensors14048Listener;

public class CalibrationTableExample {

    public static void main(String[] args) {
        // The module is made with address 1, and the sensor is given that same address before any
        // table call below.
        SensorModuleStub module = new SensorModuleStub(1);
        // The Decoder reaches the module only through the module's own input and output streams,
        // at 9600 baud.
        Decoder decoder = new Decoder(module.getInputStream(), module.getOutputStream(), 9600);
        SensorCore20150520 sensor = new SensorCore20150520(decoder);
        sensor.recipientAddress = module.address;
        // The listener is registered before the table calls, so any events they raise are printed.
        // Only the three table callbacks print anything; the firmware ones stay empty because
        // nothing here updates firmware.
        sensor.addSensors14048Listener(new Sensors14048Listener() {
            public void firmwareUpdateBegin(Sensors14048Event ev) { }
            public void firmwareUpdateProgress(Sensors14048Event ev) { }
            public void firmwareUpdateComplete(Sensors14048Event ev) { }
            public void tableUpdateBegin(Sensors14048Event ev) {
                // Prints the page counter bounds the event carries. For example, an event holding
                // 0 and 63 prints "table: begin, pages 0..63".
                System.out.println("table: begin, pages " + ev.getTableProgressCounterMinValue() + ".." + ev.getTableProgressCounterMaxValue());
            }
            public void tableUpdateProgress(Sensors14048Event ev) {
                System.out.println("table: page " + ev.getTableProgressCounter());
            }
            public void tableUpdateComplete(Sensors14048Event ev) {
                System.out.println("table: complete " + ev.getMessage());
            }
        });

        // There are three calibration points as {x, y} pairs. The same array later fills the rows
        // of the JTable.
        int[][] points = {{0, 0}, {1000, 2500}, {3000, 9000}};
        int[] table = new int[4096];
        // The table array goes to createTable and then to saveTable. Both results are only printed
        // and never checked, so the example carries on even if either call fails.
        System.out.println("createTable: " + sensor.createTable(points, table, 10000));
        System.out.println("saveTable: " + sensor.saveTable(table));
        // A null result ends the example here, before any window is built.
        int[] readBack = sensor.readTable();
        if (readBack == null) {
            System.out.println("readTable failed");
            return;
        }
        // LineChart and XYplot take double arrays, so the read-back ints are widened one at a
        // time.
        double[] values = new double[readBack.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = readBack[i];
        }

        // The chart is added to the grid. The grid's view spans every sample index on x and
        // 0..65535 on y.
        Grid grid = new Grid();
        LineChart chart = new LineChart();
        chart.addData(values, 0, 1);
        grid.addData(chart);
        grid.setViewRange(0, values.length - 1, 0, 65535);

        // The read-back array goes into the plot's first slot with offset 0, so it starts at
        // sample 0.
        XYplot plot = new XYplot(0, 0, 400, 400);
        plot.addArray(values, values.length, 1.0, 0);

        // The rows come from the calibration points, not from the read-back table, so this pane
        // shows what was given to createTable.
        DefaultTableModel model = new DefaultTableModel(new Object[] {"x", "y"}, 0);
        for (int[] point : points) {
            model.addRow(new Object[] {point[0], point[1]});
        }
        JTable pointsTable = new JTable(model);
        // The profile object is not kept. Constructing it is enough to give the table its Enter,
        // Tab, Insert and Delete handling.
        new MyJTableProfile(pointsTable);

        JFrame frame = new JFrame("Calibration table");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The frame has three equal columns, filled in the order the components are added: grid,
        // plot, then the points table. The scroll pane gives the JTable a visible header.
        frame.setLayout(new GridLayout(1, 3));
        frame.add(grid);
        frame.add(plot);
        frame.add(new JScrollPane(pointsTable));
        frame.setSize(1200, 400);
        frame.setVisible(true);
        // XYplot redraws through its own Graphics, which it has once the window is shown.
        plot.setRange(0, 65535);
    }
}
