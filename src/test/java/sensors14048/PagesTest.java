/*
 * Round-trips each page class through pack and unpack and compares every field. Page1, Page1v1 and
 * Page50 are also packed with KEY and unpacked with it. Page1 is additionally unpacked without the
 * key to show that encryption really changed the bytes. Page50 is checked for its CRC-8 byte and
 * for the mapping between baud rates and speed codes.
 */
package sensors14048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PagesTest {

    /**
     * TEA uses the low 32 bits of each element, so these four values make up the whole key.
     */
    static final long[] KEY = {0x11111111L, 0x22222222L, 0x33333333L, 0x44444444L};

    @Test
    public void page0KeepsFieldsAndKey() {
        // Every string is compared exactly as unpacked, so any padding or cutting by pack would
        // fail the test.
        Page0 p = new Page0();
        p.copyright = "(c) 2015 Sensors";
        p.boardID = "PileGauge 14048 ";
        p.serialNumber = "0000000000001234";
        p.dateManufacture = "15apr105";
        p.testerID = "abc ";
        // A key with the top bit set is negative as an int and must survive pack and unpack
        // unchanged.
        p.key = 0x87654321;
        Page0 q = new Page0();
        q.unpack(p.pack());
        assertEquals(p.copyright, q.copyright);
        assertEquals(p.boardID, q.boardID);
        assertEquals(p.serialNumber, q.serialNumber);
        assertEquals(p.dateManufacture, q.dateManufacture);
        assertEquals(p.testerID, q.testerID);
        assertEquals(0x87654321, q.key);
    }

    @Test
    public void page0v1KeepsShortStrings() {
        // Strings shorter than those in page0KeepsFieldsAndKey must come back with nothing added.
        Page0v1 p = new Page0v1();
        p.copyright = "(c)";
        p.boardID = "A6043DA";
        p.coreCRC32 = 0xB89E4AFE;
        p.reportNumberFinalTesting = "R-17";
        p.key = 0x0A0A0A0A;
        Page0v1 q = new Page0v1();
        q.unpack(p.pack());
        assertEquals("(c)", q.copyright);
        assertEquals("A6043DA", q.boardID);
        assertEquals(0xB89E4AFE, q.coreCRC32);
        assertEquals("R-17", q.reportNumberFinalTesting);
        assertEquals(0x0A0A0A0A, q.key);
    }

    private static Page1 page1() {
        Page1 p = new Page1();
        // The trailing spaces in the version are part of the value and must be kept.
        p.coreVersion = "1.0.14  ";
        p.coreCRC32 = 0xF00DCAFE;
        p.coreDateTime = "20150331-12:00";
        p.coreStend = "abc ";
        p.appVersion = "20150403";
        p.appCRC32 = 0x12345678;
        p.appDateTime = "20150403-09:30";
        p.appStend = "xyz ";
        return p;
    }

    private static void assertPage1(Page1 p, Page1 q) {
        assertEquals(p.coreVersion, q.coreVersion);
        assertEquals(p.coreCRC32, q.coreCRC32);
        assertEquals(p.coreDateTime, q.coreDateTime);
        assertEquals(p.coreStend, q.coreStend);
        assertEquals(p.appVersion, q.appVersion);
        assertEquals(p.appCRC32, q.appCRC32);
        assertEquals(p.appDateTime, q.appDateTime);
        assertEquals(p.appStend, q.appStend);
    }

    @Test
    public void page1KeepsFieldsPlainAndEncrypted() {
        Page1 p = page1();
        Page1 plain = new Page1();
        plain.unpack(p.pack());
        assertPage1(p, plain);

        // Unpacking a copy of the encrypted bytes without the key must give a different appCRC32.
        // The keyed unpack of the original must then restore every field.
        byte[] encrypted = p.pack(KEY);
        Page1 wrongKey = new Page1();
        wrongKey.unpack(encrypted.clone());
        assertNotEquals(p.appCRC32, wrongKey.appCRC32);
        Page1 q = new Page1();
        q.unpack(encrypted, KEY);
        assertPage1(p, q);
    }

    @Test
    public void page1v1KeepsFieldsThroughTea() {
        Page1v1 p = new Page1v1();
        p.appCRC32 = 0x9ABCDEF0;
        p.reportNumberBoardTesting = "board-77";
        p.comments = "Configurator v.2_2 20150520-10:00";
        Page1v1 q = new Page1v1();
        q.unpack(p.pack(KEY), KEY);
        assertEquals(0x9ABCDEF0, q.appCRC32);
        assertEquals("board-77", q.reportNumberBoardTesting);
        assertEquals(p.comments, q.comments);
    }

    private static Page50 page50() {
        Page50 p = new Page50();
        // Several values sit at the edges of their ranges. cnt1 has the top bit set, temperature
        // and conerX are negative with conerX at the 16-bit minimum, and l1, v and fMax go past
        // the signed 16-bit range.
        p.deviceAddress = 200;
        p.speed = 5;
        p.autoSendTime = 4;
        p.autoSendMode = 1;
        p.periods = 1560;
        p.cnt1 = 0x80000001;
        p.cnt2 = 123456;
        p.temperature = -240;
        p.conerX = -32768;
        p.conerY = 1234;
        p.conerZ = -1;
        p.tauXYZ = 7;
        p.filterLenght = 16;
        p.l1 = 65535;
        p.l2 = 300;
        p.v = 40000;
        p.fMode = 2;
        p.fMin = 10;
        p.fMax = 50000;
        p.iMode = 1;
        p.i4mA = 400;
        p.i20mA = 2000;
        return p;
    }

    private static void assertPage50(Page50 p, Page50 q) {
        // The pairs are compared by index, so a failure message names the field by its position in
        // this list.
        int[][] pairs = {
            {p.deviceAddress, q.deviceAddress}, {p.speed, q.speed}, {p.autoSendTime, q.autoSendTime},
            {p.autoSendMode, q.autoSendMode}, {p.periods, q.periods}, {p.cnt1, q.cnt1}, {p.cnt2, q.cnt2},
            {p.temperature, q.temperature}, {p.conerX, q.conerX}, {p.conerY, q.conerY},
            {p.conerZ, q.conerZ}, {p.tauXYZ, q.tauXYZ}, {p.filterLenght, q.filterLenght},
            {p.l1, q.l1}, {p.l2, q.l2}, {p.v, q.v}, {p.fMode, q.fMode}, {p.fMin, q.fMin},
            {p.fMax, q.fMax}, {p.iMode, q.iMode}, {p.i4mA, q.i4mA}, {p.i20mA, q.i20mA}};
        for (int i = 0; i < pairs.length; i++) {
            assertEquals("field " + i, pairs[i][0], pairs[i][1]);
        }
    }

    @Test
    public void page50KeepsFieldsAndCarriesCrc8() {
        Page50 p = page50();
        byte[] plain = p.pack();
        // The last of the 64 bytes is the CRC-8 of the 63 before it. & 0xFF reads it as unsigned
        // so it matches crc8's int result.
        assertEquals(SensorModuleStub.crc8(plain, 63), plain[63] & 0xFF);
        Page50 q = new Page50();
        q.unpack(plain);
        assertPage50(p, q);
        // unpack keeps that byte in crc8.
        assertEquals(SensorModuleStub.crc8(plain, 63), q.crc8);

        Page50 r = new Page50();
        r.unpack(p.pack(KEY), KEY);
        assertPage50(p, r);
        // Decrypting restores the same CRC-8 byte that the plain page carries.
        assertEquals(SensorModuleStub.crc8(plain, 63), r.crc8);
    }

    @Test
    public void page50BaudRateCodes() {
        // Rates map to codes 1 to 10 in this order; for example, 9600 is code 5. getBoundRate
        // turns a code back into its rate.
        int[] rates = {1200, 2400, 4800, 7200, 9600, 14400, 19200, 38400, 57600, 115200};
        Page50 p = new Page50();
        for (int i = 0; i < rates.length; i++) {
            assertTrue(p.setBoundRate(rates[i]));
            assertEquals(i + 1, p.speed);
            assertEquals(rates[i], p.getBoundRate());
        }
        // An unlisted rate returns false and leaves speed at its last code, 10. An unknown code,
        // 11, reads back as rate 0.
        assertFalse(p.setBoundRate(300));
        assertEquals(10, p.speed);
        p.speed = 11;
        assertEquals(0, p.getBoundRate());
    }

    @Test
    public void page70KeepsStatusAndValues() {
        Page70 p = new Page70();
        // 0xA5 and the counter's top bit check the unsigned and full 32-bit fields. -32768 and
        // -240 check the negative ones.
        p.status = 0xA5;
        p.accelerometrX = -32768;
        p.accelerometrY = 1000;
        p.accelerometrZ = -5;
        p.temperature = -240;
        p.level = 65535;
        p.counter = 0x89ABCDEF;
        p.level1 = 0x1234;
        Page70 q = new Page70();
        q.unpack(p.pack());
        assertEquals(0xA5, q.status);
        assertEquals(-32768, q.accelerometrX);
        assertEquals(1000, q.accelerometrY);
        assertEquals(-5, q.accelerometrZ);
        assertEquals(-240, q.temperature);
        assertEquals(65535, q.level);
        assertEquals(0x89ABCDEF, q.counter);
        assertEquals(0x1234, q.level1);
    }
}
