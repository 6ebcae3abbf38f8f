package sensors14048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;

public class DecoderTest {

    // An address above 127 checks that replies are compared as unsigned bytes.
    static final int ADDRESS = 200;
    static final int KEY = 0x12345678;

    private SensorModuleStub module;
    private Decoder decoder;

    @Before
    public void setUp() {
        module = new SensorModuleStub(ADDRESS);
        Page0v1 page0 = new Page0v1();
        page0.key = KEY;
        System.arraycopy(page0.pack(), 0, module.page(0), 0, 64);
        decoder = new Decoder(module.getInputStream(), module.getOutputStream(), 9600);
    }

    private static byte[] pattern() {
        byte[] data = new byte[64];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0xC0 + i);
        }
        return data;
    }

    @Test
    public void pageWrittenThenReadBack() {
        assertTrue(decoder.writePage(ADDRESS, 300, pattern(), KEY));
        byte[] read = new byte[64];
        assertTrue(decoder.readPage(ADDRESS, 300, read));
        assertArrayEquals(pattern(), read);
        assertEquals(0, decoder.getReadPageStatus());
    }

    @Test
    public void writeWithWrongKeyIsRefused() {
        assertFalse(decoder.writePage(ADDRESS, 50, pattern(), KEY + 1));
        assertArrayEquals(new byte[64], module.page(50));
    }

    @Test
    public void softResetWithPageZeroKey() {
        assertTrue(decoder.softReset(ADDRESS, KEY));
    }

    @Test
    public void readData06hGivesFiveDataBytes() {
        byte[] values = {1, (byte) 0x82, 3, (byte) 0xF4, 5};
        System.arraycopy(values, 0, module.data, 0, 5);
        byte[] buf = new byte[5];
        assertTrue(decoder.readData06h(ADDRESS, buf));
        assertArrayEquals(values, buf);
    }

    @Test
    public void autoSendFramesReachDataListener() throws Exception {
        byte[] values = {9, 8, 7, 6, (byte) 0xA5};
        System.arraycopy(values, 0, module.data, 0, 5);
        assertTrue(decoder.enableAutoSendDataMode07h(ADDRESS));
        assertTrue(decoder.setAutoSendDataModeInterval13h(ADDRESS, 1));
        assertArrayEquals(values, decoder.dataListener(ADDRESS));
        assertTrue(decoder.setDefaultAutoSendDataMode17h(ADDRESS, 1));
        decoder.clearInputStream();
    }

    private static boolean readPageFrom(byte[] reply) {
        Decoder d = new Decoder(new ByteArrayInputStream(reply), new ByteArrayOutputStream(), 9600);
        return d.readPage(ADDRESS, 50, new byte[64]);
    }

    private static byte[] pageReply(SensorModuleStub from) {
        byte[] fields = new byte[67];
        fields[1] = 50;
        System.arraycopy(pattern(), 0, fields, 3, 64);
        return from.frame(0xFD, fields);
    }

    @Test
    public void readPageRejectsBadReplies() {
        assertTrue(readPageFrom(pageReply(new SensorModuleStub(ADDRESS))));

        byte[] corrupted = pageReply(new SensorModuleStub(ADDRESS));
        corrupted[70] ^= 0x01;
        assertFalse(readPageFrom(corrupted));

        assertFalse(readPageFrom(pageReply(new SensorModuleStub(ADDRESS - 1))));

        assertFalse(readPageFrom(new byte[0]));
    }
}
