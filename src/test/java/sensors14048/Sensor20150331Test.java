/*
 * Binds the shared sensor tests in SensorOperationsTestBase to Sensor20150331. createSensor builds
 * the sensor on the base's decoder at ADDRESS with the recording listener. Every other override
 * either forwards straight to the sensor or supplies this class's storage format: page 50 and the
 * table pages are plain, while page 1 is still read with KEY1.
 */
package sensors14048;

import java.io.File;

public class Sensor20150331Test extends SensorOperationsTestBase {

    private Sensor20150331 sensor;

    void createSensor(Sensors14048Listener listener) {
        sensor = new Sensor20150331(decoder);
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
    String banner() { return "EXAMPLE-CO DEV c2015"; }
    /**
     * No key is passed, so page 50 is packed in the unencrypted form this class stores and reads.
     */
    byte[] packPage50(Page50 page) { return page.pack(); }
    boolean tableEncrypted() { return false; }

    Page50 unpackPage50(byte[] data) {
        Page50 page = new Page50();
        page.unpack(data);
        return page;
    }

    int appCRC32(byte[] page1) {
        Page1 page = new Page1();
        // Page 1 uses the Page1 layout here, yet it is still unpacked with KEY1.
        page.unpack(page1, Sensor20150331.KEY1);
        return page.appCRC32;
    }
}
