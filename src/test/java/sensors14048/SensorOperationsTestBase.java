/*
 * Runs the operations that SensorCore20150520 and Sensor20150331 share against a SensorModuleStub
 * reached through a Decoder, with each subclass supplying its class's calls and storage formats
 * through the abstract methods. setUp builds the module at ADDRESS and writes KEY into bytes
 * 60..63 of page 0. It then wraps the module's streams in a Decoder and has the subclass create
 * the sensor with a listener that turns every firmware and table event into a line in events. Each
 * test seeds or inspects module pages directly, calls one operation, then checks the pages, the
 * reset count and the event lines.
 */
package sensors14048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The operations SensorCore20150520 and Sensor20150331 share, each run through a Decoder on the
 * module stand-in. A subclass hands those of its class over.
 */
public abstract class SensorOperationsTestBase {

    /**
     * The module answers only frames whose second byte equals its address; tableSavedThenReadBack
     * moves the sensor to 18 to get no reply.
     */
    static final int ADDRESS = 17;
    /**
     * The module accepts page writes (FCh) and resets (FEh) only when the request carries these
     * four bytes as stored in page 0, so every test that writes or resets depends on it.
     */
    static final int KEY = 0x0A0B0C0D;

    /**
     * A fresh directory per test; eSoftEncryption writes fw_crypto.bin beside its source, which
     * the tests then find in this root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected SensorModuleStub module;
    protected Decoder decoder;
    /**
     * One line per listener event, in order; tests clear it right before the operation whose
     * events they count.
     */
    protected final List<String> events = new ArrayList<>();

    /** Creates the sensor on the decoder, addressed at ADDRESS, with the listener registered. */
    abstract void createSensor(Sensors14048Listener listener);
    abstract void setRecipientAddress(int address);
    abstract boolean setEmpty();
    abstract boolean setFull();
    abstract boolean eSoftEncryption(File file, long[] key);
    abstract boolean firmwareApplicationUpdate(File file);
    abstract boolean saveTable(int[] table);
    abstract int[] readTable();
    abstract int createTable(int[][] points, int[] table, int maxV);
    abstract long crc32(byte[] buff);
    /** The banner that eSoftEncryption writes into the header. */
    abstract String banner();
    /** Page 50 as the class stores it: with KEY1 for SensorCore20150520, plain otherwise. */
    abstract byte[] packPage50(Page50 page);
    abstract Page50 unpackPage50(byte[] data);
    /** appCRC32 of page 1, read with KEY1 in the class's page 1 format. */
    abstract int appCRC32(byte[] page1);
    /** True where the table pages are stored TEA-encrypted. */
    abstract boolean tableEncrypted();

    @Before
    public void setUp() {
        module = new SensorModuleStub(ADDRESS);
        // page(0) returns the module's live array, so these stores set its key, 0x0A0B0C0D landing
        // as bytes 0D, 0C, 0B, 0A.
        byte[] page0 = module.page(0);
        page0[60] = (byte) KEY;
        page0[61] = (byte) (KEY >> 8);
        page0[62] = (byte) (KEY >> 16);
        page0[63] = (byte) (KEY >> 24);
        // The module answers a request as soon as its last byte is written, so the reply is
        // already queued when the decoder reads.
        decoder = new Decoder(module.getInputStream(), module.getOutputStream(), 9600);
        // Ranges log as min..max and completion lines append the event message, so a 256-page
        // firmware update logs 258 lines.
        createSensor(new Sensors14048Listener() {
            public void firmwareUpdateBegin(Sensors14048Event ev) {
                events.add("firmware begin " + ev.getFirmwareProgressCounterMinValue() + ".." + ev.getFirmwareProgressCounterMaxValue());
            }
            public void firmwareUpdateProgress(Sensors14048Event ev) {
                events.add("firmware " + ev.getFirmwareProgressCounter());
            }
            public void firmwareUpdateComplete(Sensors14048Event ev) {
                events.add("firmware complete" + ev.getMessage());
            }
            public void tableUpdateBegin(Sensors14048Event ev) {
                events.add("table begin " + ev.getTableProgressCounterMinValue() + ".." + ev.getTableProgressCounterMaxValue());
            }
            public void tableUpdateProgress(Sensors14048Event ev) {
                events.add("table " + ev.getTableProgressCounter());
            }
            public void tableUpdateComplete(Sensors14048Event ev) {
                events.add("table complete" + ev.getMessage());
            }
        });
    }

    /**
     * Seeds page 50, in the subclass's format, with periods and cnt2 that setEmpty must keep, and
     * page 70 with raw readings it must copy.
     */
    private void putPage70() {
        Page50 page50 = new Page50();
        page50.periods = 1560;
        page50.cnt2 = 99;
        System.arraycopy(packPage50(page50), 0, module.page(50), 0, 64);
        Page70 raw = new Page70();
        raw.counter = 123456789;
        raw.temperature = -240;
        raw.accelerometrX = -300;
        raw.accelerometrY = 400;
        raw.accelerometrZ = 16000;
        System.arraycopy(raw.pack(), 0, module.page(70), 0, 64);
    }

    /**
     * setEmpty copies the page 70 counter into cnt1 and the temperature and accelerometer readings
     * into temperature and conerX..Z, keeps cnt2 and periods, and resets once; setFull then moves
     * the counter into cnt2 only.
     */
    @Test
    public void setEmptyAndSetFullRecordRawValuesInPage50() {
        putPage70();
        assertTrue(setEmpty());
        // Unpacked from a copy, leaving the module's page exactly as the sensor stored it.
        Page50 empty = unpackPage50(module.page(50).clone());
        assertEquals(123456789, empty.cnt1);
        assertEquals(-240, empty.temperature);
        assertEquals(-300, empty.conerX);
        assertEquals(400, empty.conerY);
        assertEquals(16000, empty.conerZ);
        assertEquals(99, empty.cnt2);
        assertEquals(1560, empty.periods);
        assertEquals(1, module.resets);

        // Bytes 11..14 of page 70 now read 7, 0, 0, 0, a little-endian 7 that setFull must store
        // in cnt2 while cnt1 keeps 123456789.
        module.page(70)[11] = 7;
        module.page(70)[12] = module.page(70)[13] = module.page(70)[14] = 0;
        assertTrue(setFull());
        Page50 full = unpackPage50(module.page(50).clone());
        assertEquals(7, full.cnt2);
        assertEquals(123456789, full.cnt1);
        assertEquals(2, module.resets);
    }

    /**
     * A 1000-byte image whose byte i is the low 8 bits of i*31 (i=9 gives 279, stored as 23); it
     * is shorter than the 16384-byte image, so padding is exercised.
     */
    private File firmware() throws Exception {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), image);
        return file;
    }

    /**
     * Little-endian 32-bit read: bytes 4F E7 AB 1D give 0x1DABE74F.
     */
    private static int le32(byte[] b, int offset) {
        return (b[offset] & 0xFF) + ((b[offset + 1] & 0xFF) << 8) + ((b[offset + 2] & 0xFF) << 16) + ((b[offset + 3] & 0xFF) << 24);
    }

    /**
     * The output is 64 header bytes starting with banner(), 16384 image bytes (256 pages of 64)
     * and a 4-byte little-endian crc32, 16452 in all; the crc covers the decrypted, padded image.
     */
    @Test
    public void eSoftEncryptionWritesHeaderEncryptedImageAndCrc() throws Exception {
        long[] key = {1L, 2L, 3L, 4L};
        File source = firmware();
        assertTrue(eSoftEncryption(source, key));
        byte[] out = Files.readAllBytes(new File(folder.getRoot(), "fw_crypto.bin").toPath());
        assertEquals(16452, out.length);
        byte[] banner = banner().getBytes();
        assertArrayEquals(banner, Arrays.copyOf(out, banner.length));
        // Only the first 1000 decrypted bytes are compared, since the rest is padding.
        byte[] image = Arrays.copyOfRange(out, 64, 64 + 16384);
        TEA.decrypt(image, key);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Arrays.copyOf(image, 1000));
        assertEquals((int) crc32(image), le32(out, 64 + 16384));
    }

    /**
     * Each encrypted 64-byte block k of the file, at offset 64+64k, must reach page 0x8000+k
     * unchanged; for example k=255 copies bytes 16384..16447 into page 0x80FF.
     */
    @Test
    public void firmwareApplicationUpdateWritesImagePage1AndResets() throws Exception {
        assertTrue(eSoftEncryption(firmware(), new long[] {5L, 6L, 7L, 8L}));
        File crypto = new File(folder.getRoot(), "fw_crypto.bin");
        byte[] file = Files.readAllBytes(crypto.toPath());
        events.clear();
        assertTrue(firmwareApplicationUpdate(crypto));
        for (int page = 0; page < 256; page++) {
            assertArrayEquals(Arrays.copyOfRange(file, 64 + page * 64, 128 + page * 64), module.page(0x8000 + page));
        }
        // Page 1 must carry the crc from the file's tail, read through the subclass's page 1
        // format.
        assertEquals(le32(file, 64 + 16384), appCRC32(module.page(1).clone()));
        assertEquals(1, module.resets);
        // 258 events: begin with range 0..255, progress 0..255 at indexes 1..256, then the
        // complete line.
        assertEquals(258, events.size());
        assertEquals("firmware begin 0..255", events.get(0));
        assertEquals("firmware 255", events.get(256));
        assertEquals("firmware complete", events.get(257));
    }

    /**
     * The module answers status 1 for page 0x800A, so the update must stop there: page 1 stays as
     * before, no reset is sent, and the last event is progress 9 with no complete line.
     */
    @Test
    public void firmwareApplicationUpdateStopsAtARefusedPage() throws Exception {
        assertTrue(eSoftEncryption(firmware(), new long[] {5L, 6L, 7L, 8L}));
        byte[] page1 = module.page(1).clone();
        module.refusedPage = 0x8000 + 10;
        events.clear();
        assertFalse(firmwareApplicationUpdate(new File(folder.getRoot(), "fw_crypto.bin")));
        assertArrayEquals(page1, module.page(1));
        assertEquals(0, module.resets);
        assertEquals("firmware 9", events.get(events.size() - 1));
    }

    /**
     * 4096 16-bit entries fill 8192 bytes, 128 pages numbered 100..227; entry i holds 16i+5 masked
     * to 16 bits, so entry 4095 holds 65525.
     */
    @Test
    public void tableSavedThenReadBack() {
        int[] table = new int[4096];
        for (int i = 0; i < table.length; i++) {
            table[i] = (i * 16 + 5) & 0xFFFF;
        }
        assertTrue(saveTable(table));
        assertEquals(1, module.resets);
        assertEquals(130, events.size());
        assertEquals("table begin 100..227", events.get(0));
        assertEquals("table 227", events.get(128));
        assertEquals("table complete", events.get(129));
        // The first entry as stored, little-endian, equals 5 only when the table pages are kept
        // plain.
        int firstRaw = (module.page(100)[0] & 0xFF) + ((module.page(100)[1] & 0xFF) << 8);
        assertEquals(tableEncrypted(), firstRaw != table[0]);

        events.clear();
        // Reading back reports the same 130 events, ending in the complete line.
        assertArrayEquals(table, readTable());
        assertEquals("table complete", events.get(129));

        // The module ignores frames for address 18, so readTable gets no reply and returns null.
        setRecipientAddress(ADDRESS + 1);
        assertNull(readTable());
    }

    /**
     * Results fit v*65536/maxV: 5000 gives 32768 at index 100 and 2500 gives 16384 at index 50.
     * Past the last point, entries rise linearly to 65535 at the last index, so index 133 gets
     * 32768+33*32767/99, truncated to 43690.
     */
    @Test
    public void createTableInterpolatesAndRisesToFullScale() {
        int[] table = new int[200];
        assertEquals(0, createTable(new int[][] {{0, 0}, {100, 5000}}, table, 10000));
        assertEquals(0, table[0]);
        assertEquals(16384, table[50]);
        assertEquals(32768, table[100]);
        assertEquals(43690, table[133]);
        assertEquals(65535, table[199]);
    }

    /**
     * Index 99 is the last of 100 entries, so no rise follows and it keeps 32768, while index 98
     * interpolates to 98*32768/99 = 32437.01, truncated to 32437.
     */
    @Test
    public void createTableLastPointOnTheLastIndexKeepsItsValue() {
        int[] table = new int[100];
        assertEquals(0, createTable(new int[][] {{0, 0}, {99, 5000}}, table, 10000));
        assertEquals(32437, table[98]);
        assertEquals(32768, table[99]);
    }

    /**
     * Codes: 1 for fewer than two points, 2 for a one-entry table, 3 when the last point index 100
     * lies beyond a 99-entry table, 4 for maxV 0.
     */
    @Test
    public void createTableErrorCodes() {
        int[][] points = {{0, 0}, {100, 5000}};
        assertEquals(1, createTable(new int[][] {{0, 0}}, new int[200], 10000));
        assertEquals(2, createTable(points, new int[1], 10000));
        assertEquals(3, createTable(points, new int[99], 10000));
        assertEquals(4, createTable(points, new int[200], 0));
    }

    /**
     * A 3-byte buffer is not a whole 4-byte word, and the expected result is 0.
     */
    @Test
    public void crc32OfWords() {
        assertEquals(0x1DABE74FL, crc32(new byte[] {1, 2, 3, 4}));
        assertEquals(0L, crc32(new byte[] {1, 2, 3}));
    }
}
