/*
 * Checks the TEA helper directly. One 8-byte all-zero block encrypted under
 * SensorCore20150520.KEY1 must equal a fixed expected block. A 64-byte page encrypted in place
 * with another key must change, then come back byte for byte when decrypted with that same key.
 */
package sensors14048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.Test;

public class TEATest {

    @Test
    public void zeroKeyZeroBlockGivesReferenceVector() {
        byte[] block = new byte[8];
        TEA.encrypt(block, SensorCore20150520.KEY1);
        assertArrayEquals(new byte[] {0x0A, 0x3A, (byte) 0xEA, 0x41, 0x40, (byte) 0xA9, (byte) 0xBA, (byte) 0x94}, block);
    }

    @Test
    public void pageEncryptedThenDecryptedInPlaceIsUnchanged() {
        long[] key = {0x01234567L, 0x89ABCDEFL, 0xFEDCBA98L, 0x76543210L};
        byte[] page = new byte[64];
        for (int i = 0; i < page.length; i++) {
            page[i] = (byte) (i * 7 + 3);
        }
        byte[] original = page.clone();
        TEA.encrypt(page, key);
        assertFalse(Arrays.equals(original, page));
        TEA.decrypt(page, key);
        assertArrayEquals(original, page);
    }
}
