/*
 * Runs Decoder's page, reset and data commands against a SensorModuleStub through the module's
 * streams. It also runs readPage and dataListener against hand-built streams that control when
 * bytes arrive and what they hold. setUp puts a Page0v1 carrying KEY into page 0 of the module.
 * writePage and softReset succeed with that key, while a write with any other key is refused and
 * leaves the page zero.
 */
package sensors14048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        // pack gives the 64-byte page image, which is copied straight into the module's page 0.
        System.arraycopy(page0.pack(), 0, module.page(0), 0, 64);
        decoder = new Decoder(module.getInputStream(), module.getOutputStream(), 9600);
    }

    private static byte[] pattern() {
        // Bytes 0xC0 to 0xFF all have the top bit set, so any signed handling of page data would
        // change them.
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
        // Status 0 follows the successful read.
        assertEquals(0, decoder.getReadPageStatus());
    }

    // A reply left over from an earlier request is dropped before the page is asked for.
    @Test
    public void readPageSkipsStaleBytes() throws Exception {
        // A request frame to address 200, whose last byte is the CRC-8 of the first three. It is
        // written straight to the module so that its reply is already waiting when readPage
        // starts.
        byte[] request = {0x31, (byte) ADDRESS, 6, 0};
        request[3] = (byte) SensorModuleStub.crc8(request, 3);
        module.getOutputStream().write(request);
        assertTrue(decoder.readPage(ADDRESS, 0, new byte[64]));
    }

    @Test
    public void writeWithWrongKeyIsRefused() {
        assertFalse(decoder.writePage(ADDRESS, 50, pattern(), KEY + 1));
        // Page 50 of the module stays all zeros.
        assertArrayEquals(new byte[64], module.page(50));
    }

    @Test
    public void softResetWithPageZeroKey() {
        assertTrue(decoder.softReset(ADDRESS, KEY));
    }

    @Test
    public void readData06hGivesFiveDataBytes() {
        // 0x82 and 0xF4 are above 0x7F, which checks that data bytes come back unchanged.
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
        // Auto-send is switched on with interval 1, then dataListener picks the five data bytes
        // out of an auto-sent frame.
        assertTrue(decoder.enableAutoSendDataMode07h(ADDRESS));
        assertTrue(decoder.setAutoSendDataModeInterval13h(ADDRESS, 1));
        assertArrayEquals(values, decoder.dataListener(ADDRESS));
        // The default mode is set and the input is cleared so that no frames are left in the
        // stream.
        assertTrue(decoder.setDefaultAutoSendDataMode17h(ADDRESS, 1));
        decoder.clearInputStream();
    }

    // The reply comes in once the request has gone out.
    private static boolean readPageFrom(byte[] reply) {
        // available reports 0 until the decoder writes its first byte. A decoder that read before
        // sending would therefore see no reply.
        boolean[] sent = {false};
        InputStream in = new FilterInputStream(new ByteArrayInputStream(reply)) {
            @Override
            public int available() throws IOException {
                return sent[0] ? super.available() : 0;
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                sent[0] = true;
            }
        };
        return new Decoder(in, out, 9600).readPage(ADDRESS, 50, new byte[64]);
    }

    // At 9600 baud the frame's bytes come in about a millisecond apart.
    @Test
    public void dataListenerWaitsForBytesArrivingOneByOne() throws Exception {
        byte[] values = {1, 2, 3, 4, 5};
        byte[] frame = new SensorModuleStub(ADDRESS).frame(7, values);
        InputStream serial = new InputStream() {
            // read returns -1 until 10 ms after the first call, then yields one more frame byte
            // each millisecond. dataListener has to keep polling through these gaps rather than
            // stop at the first -1.
            long start;
            int next;

            @Override
            public int read() {
                if (start == 0) {
                    start = System.nanoTime() + 10_000_000L;
                }
                boolean due = next < frame.length && System.nanoTime() >= start + next * 1_000_000L;
                return due ? frame[next++] & 0xFF : -1;
            }
        };
        Decoder d = new Decoder(serial, new ByteArrayOutputStream(), 9600);
        assertArrayEquals(values, d.dataListener(ADDRESS));
    }

    private static byte[] pageReply(SensorModuleStub from) {
        // The reply has 67 fields. Byte 1 holds 50, the page that readPageFrom asks for, and bytes
        // 3 to 66 hold the pattern.
        byte[] fields = new byte[67];
        fields[1] = 50;
        System.arraycopy(pattern(), 0, fields, 3, 64);
        return from.frame(0xFD, fields);
    }

    @Test
    public void readPageRejectsBadReplies() {
        assertTrue(readPageFrom(pageReply(new SensorModuleStub(ADDRESS))));

        byte[] corrupted = pageReply(new SensorModuleStub(ADDRESS));
        // One flipped bit inside the reply must make readPage fail.
        corrupted[70] ^= 0x01;
        assertFalse(readPageFrom(corrupted));

        // A well-formed reply from address 199 is not the one asked for.
        assertFalse(readPageFrom(pageReply(new SensorModuleStub(ADDRESS - 1))));

        // No reply at all gives false.
        assertFalse(readPageFrom(new byte[0]));
    }
}
