package sensors14048;

/**
 * Tiny Encryption Algorithm: блоки по 64 бита, 32 цикла, ключ 128 бит.
 * Шифрование выполняется на месте, по целым 8-байтным блокам. Каждый блок - два
 * 32-битных слова в порядке little-endian, как все многобайтные поля протокола.
 * Ключ - младшие 32 бита каждого из четырёх элементов key.
 */
public class TEA {

    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;

    public static void encrypt(byte[] data, long[] key) {
        int k0 = (int) key[0], k1 = (int) key[1], k2 = (int) key[2], k3 = (int) key[3];
        for (int i = 0; i + 8 <= data.length; i += 8) {
            int v0 = getWord(data, i);
            int v1 = getWord(data, i + 4);
            int sum = 0;
            for (int n = 0; n < CYCLES; n++) {
                sum += DELTA;
                v0 += ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
                v1 += ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
            }
            putWord(data, i, v0);
            putWord(data, i + 4, v1);
        }
    }

    public static void decrypt(byte[] data, long[] key) {
        int k0 = (int) key[0], k1 = (int) key[1], k2 = (int) key[2], k3 = (int) key[3];
        for (int i = 0; i + 8 <= data.length; i += 8) {
            int v0 = getWord(data, i);
            int v1 = getWord(data, i + 4);
            int sum = DELTA * CYCLES;
            for (int n = 0; n < CYCLES; n++) {
                v1 -= ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
                v0 -= ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
                sum -= DELTA;
            }
            putWord(data, i, v0);
            putWord(data, i + 4, v1);
        }
    }

    //Слово из четырёх байт, младший байт первый
    private static int getWord(byte[] data, int offset) {
        return (data[offset] & 0xFF) +
                ((data[offset + 1] & 0xFF) << 8) +
                ((data[offset + 2] & 0xFF) << 16) +
                ((data[offset + 3] & 0xFF) << 24);
    }

    private static void putWord(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
