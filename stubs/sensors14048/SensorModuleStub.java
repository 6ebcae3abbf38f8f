/*
 * A plain stand-in for the 14048 sensor module on the serial line (the module is a device and
 * can't be had here). It is not the module's firmware: it keeps 64-byte pages, five data bytes and
 * the auto-send interval, and answers a Decoder's requests over a pair of streams.
 */
package sensors14048;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class SensorModuleStub {

    /** The module's address on the bus, 0..255. */
    public final int address;
    /** The five data bytes of functions 06h and 07h. */
    public final byte[] data = new byte[5];
    /** Soft resets (FEh) accepted so far. */
    public int resets = 0;
    /** A page whose writes the module refuses (status 1), as a failing flash would; -1 for none. */
    public int refusedPage = -1;

    private final Map<Integer, byte[]> pages = new HashMap<>();
    private final ArrayDeque<Integer> pending = new ArrayDeque<>();
    private final byte[] request = new byte[74];
    private int requestLength = 0;
    private volatile int autoSendInterval = 1;
    private Thread autoSender;

    public SensorModuleStub(int address) {
        this.address = address;
    }

    /** The page as a live 64-byte array, zero until written; the user may set it directly. */
    public synchronized byte[] page(int number) {
        return pages.computeIfAbsent(number, n -> new byte[64]);
    }

    /** What the module sends: available() counts the pending bytes, read() gives -1 when none. */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                synchronized (pending) {
                    Integer b = pending.poll();
                    return b == null ? -1 : b;
                }
            }

            @Override
            public int available() {
                synchronized (pending) {
                    return pending.size();
                }
            }
        };
    }

    /** What the module receives: each complete request is answered at once. */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                receive((byte) b);
            }
        };
    }

    private synchronized void receive(byte b) {
        if (requestLength == 0 && b != 0x31) {
            return;
        }
        request[requestLength++] = b;
        if (requestLength < 3) {
            return;
        }
        int length = requestLength(request[2] & 0xFF);
        if (length == 0) {
            requestLength = 0;
        } else if (requestLength == length) {
            requestLength = 0;
            if (crc8(request, length - 1) == (request[length - 1] & 0xFF)
                    && (request[1] & 0xFF) == address) {
                answer(request[2] & 0xFF);
            }
        }
    }

    private static int requestLength(int function) {
        switch (function) {
            case 0x06: case 0x07: return 4;
            case 0x13: case 0x17: return 5;
            case 0xFD: return 6;
            case 0xFE: return 8;
            case 0xFC: return 74;
            default: return 0;
        }
    }

    private void answer(int function) {
        switch (function) {
            case 0x06:
                send(frame(function, data));
                break;
            case 0x07:
                send(frame(function, new byte[] {0}));
                startAutoSend();
                break;
            case 0x13:
                autoSendInterval = request[3] & 0xFF;
                send(frame(function, new byte[] {0}));
                break;
            case 0x17:
                send(frame(function, new byte[] {0}));
                break;
            case 0xFD: {
                byte[] fields = new byte[67];
                fields[1] = request[3];
                fields[2] = request[4];
                System.arraycopy(page(pageNumber()), 0, fields, 3, 64);
                send(frame(function, fields));
                break;
            }
            case 0xFC:
                if (keyMatches(5) && pageNumber() != refusedPage) {
                    System.arraycopy(request, 9, page(pageNumber()), 0, 64);
                    send(frame(function, new byte[] {0}));
                } else {
                    send(frame(function, new byte[] {1}));
                }
                break;
            case 0xFE:
                if (keyMatches(3)) {
                    resets++;
                    send(frame(function, new byte[] {0}));
                } else {
                    send(frame(function, new byte[] {1}));
                }
                break;
        }
    }

    private int pageNumber() {
        return (request[3] & 0xFF) + ((request[4] & 0xFF) << 8);
    }

    //Ключ запроса должен совпасть с байтами 60..63 страницы 0
    private boolean keyMatches(int offset) {
        byte[] page0 = page(0);
        for (int i = 0; i < 4; i++) {
            if (request[offset + i] != page0[60 + i]) {
                return false;
            }
        }
        return true;
    }

    private synchronized void startAutoSend() {
        if (autoSender != null) {
            return;
        }
        autoSender = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(autoSendInterval * 1000L);
                    byte[] values;
                    synchronized (this) {
                        values = data.clone();
                    }
                    send(frame(0x07, values));
                }
            } catch (InterruptedException ex) {
                // the stand-in's thread ends with the program
            }
        });
        autoSender.setDaemon(true);
        autoSender.start();
    }

    //Ответ ставится в очередь целиком
    private void send(byte[] reply) {
        synchronized (pending) {
            for (byte b : reply) {
                pending.add(b & 0xFF);
            }
        }
    }

    /** A reply frame: 0x3E, the address, the function code, the fields, then the crc8. */
    public byte[] frame(int function, byte[] fields) {
        byte[] frame = new byte[fields.length + 4];
        frame[0] = 0x3E;
        frame[1] = (byte) address;
        frame[2] = (byte) function;
        System.arraycopy(fields, 0, frame, 3, fields.length);
        frame[frame.length - 1] = (byte) crc8(frame, frame.length - 1);
        return frame;
    }

    //CRC-8 (полином 0x8C, младший бит первым) по первым length байтам
    static int crc8(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
