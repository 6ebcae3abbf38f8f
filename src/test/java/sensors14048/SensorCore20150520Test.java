/*
 * Binds the shared sensor tests in SensorOperationsTestBase to SensorCore20150520, forwarding each
 * operation to the sensor built in createSensor. For this class page 50 is packed and unpacked
 * with KEY1, and page 1 is read in the Page1v1 layout. tableEncrypted answers true, so the base
 * test expects the first stored table word to differ from the plain value. One test of its own
 * adds a tighter createTable bound.
 */
package sensors14048;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

public class SensorCore20150520Test extends SensorOperationsTestBase {

    private SensorCore20150520 sensor;

    void createSensor(Sensors14048Listener listener) {
        sensor = new SensorCore20150520(decoder);
        sensor.recipientAddress = ADDRESS;
        sensor.addSensors14048Listener(listener);
    }

    void setRecipientAddress(int address) { sensor.recipientAddress = address; }
    boolean setEmpty() { return sensor.setEmpty(); }
    boolean setFull() { return sensor.setFull(); }
    boolean eSoftEncryption(File file, long[] key) { return sensor.eSoftEncryption(file, key); }
    boolean firmwareApplicationUpdate(File file) { return sensor.firmwareApplicationUpdate(file); }
    boolean saveTable(int[] table) { return sensor.saveTable(table); }
    int[] readTable() { return sensor.readTable(); }
    int createTable(int[][] points, int[] table, int maxV) { return sensor.createTable(points, table, maxV); }
    long crc32(byte[] buff) { return sensor.crc32(buff); }
    String banner() { return "ACME-X SLS c2015"; }
    /**
     * Packing with KEY1 matches how this class stores page 50, so putPage70 seeds a page the
     * sensor can read and setEmpty/setFull can rewrite.
     */
    byte[] packPage50(Page50 page) { return page.pack(SensorCore20150520.KEY1); }
    boolean tableEncrypted() { return true; }

    Page50 unpackPage50(byte[] data) {
        Page50 page = new Page50();
        page.unpack(data, SensorCore20150520.KEY1);
        return page;
    }

    int appCRC32(byte[] page1) {
        Page1v1 page = new Page1v1();
        page.unpack(page1, SensorCore20150520.KEY1);
        return page.appCRC32;
    }

    // The last point is written into the table, so it must lie within its last index.
    @Test
    public void createTableRefusesLastPointPastTheTable() {
        // The point at index 100 with a 100-entry table sits one past the last index 99, so
        // createTable answers 3, one entry tighter than the base's 99-entry case.
        assertEquals(3, sensor.createTable(new int[][] {{0, 0}, {100, 5000}}, new int[100], 10000));
    }
}
