/*
 * Drives a sensor reached through a Decoder, which reads and writes 64-byte pages by recipient
 * address, covering state switching, firmware flashing, table storage and firmware file packing.
 * Each device operation first reads page 0 to get the device key that every write and soft reset
 * needs, then reads or writes its pages, and then issues a soft reset so the device applies the
 * change. Any failed decoder step ends the operation with false, or null for readTable, at that
 * point. The table operations pack 16-bit values into pages 100 to 227, and createTable builds
 * such values from a piecewise-linear function. Registered listeners are told of the begin,
 * progress and completion of firmware and table transfers.
 */
package sensors14048;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SensorCore20150520 {

    public final static int coreCRC = -1197640194;

    /**
     * Fixed key used to unpack and pack pages 50 and 1 and to encrypt and decrypt table pages; the
     * per-device key used for writes comes from page 0 instead.
     */
    public static final long KEY1[] = { 0x00000000L, 0x00000000L, 0x00000000L, 0x00000000L };

    /**
     * Адрес получателя. По умолчанию -1
     */
    public int recipientAddress = -1;

    /**
     * Lookup table for the MSB-first CRC-32, filled once by the static initializer before crc32
     * can be called.
     */
    private final static long[] tableCRC32 = new long[256];

    /**
     * Link to the device; every page read, page write and soft reset in this class goes through
     * it, addressed by recipientAddress.
     */
    private final Decoder decoder;

    public SensorCore20150520(Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Перевод из состояния full в состояние empty
     *
     * @return
     */
    public synchronized boolean setEmpty() {

        // One 64-byte buffer is reused for all three reads, so each page is unpacked before the
        // next read overwrites it.
        byte data[] = new byte[64];

        // чтение основной информации для вычисления псевдопрозрачного кода
        if (decoder.readPage(recipientAddress, 0, data)) {

            Page0v1 page0 = new Page0v1();
            page0.unpack(data);

            // чтение данных датчика
            if (decoder.readPage(recipientAddress, 50, data)) {
                Page50 page50 = new Page50();
                // Page 50 is decoded so that its other fields survive the rewrite below; only the
                // fields set from page 70 change.
                page50.unpack(data, KEY1);

                // чтение сырых данных
                if (decoder.readPage(recipientAddress, 70, data)) {
                    Page70 page70 = new Page70();
                    page70.unpack(data);

                    // вычисляем данные которые пишем в страницу 50
                    page50.cnt1 = page70.counter;
                    page50.temperature = page70.temperature;
                    page50.conerX = page70.accelerometrX;
                    page50.conerY = page70.accelerometrY;
                    page50.conerZ = page70.accelerometrZ;

                    // запись подготовленной страницы
                    if (decoder.writePage(recipientAddress, 50, page50.pack(KEY1), page0.key)) {

                        // применение новых данных
                        if (decoder.softReset(recipientAddress, page0.key)) {

                            // проверка новых данных
                            if (decoder.readPage(recipientAddress, 50, data)) {
                                // Success depends only on page 50 being readable after the reset;
                                // the data read back is not compared with what was written.
                                return true;
                            }
                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * Перевод из состояния empty в состояние full
     *
     * @return
     */
    public synchronized boolean setFull() {

        // Same read, modify, write, reset and read-back order as setEmpty, but only the counter is
        // stored.
        byte data[] = new byte[64];

        // чтение основной информации для вычисления псевдопрозрачного кода
        if (decoder.readPage(recipientAddress, 0, data)) {
            Page0v1 page0 = new Page0v1();
            page0.unpack(data);

            // чтение данных датчика
            if (decoder.readPage(recipientAddress, 50, data)) {
                Page50 page50 = new Page50();
                page50.unpack(data, KEY1);

                // чтение сырых данных
                if (decoder.readPage(recipientAddress, 70, data)) {
                    Page70 page70 = new Page70();
                    page70.unpack(data);

                    // вычисляем данные которые пишем в страницу 50
                    page50.cnt2 = page70.counter;

                    // запись подготовленной страницы
                    if (decoder.writePage(recipientAddress, 50, page50.pack(KEY1), page0.key)) {

                        // применение новых данных
                        if (decoder.softReset(recipientAddress, page0.key)) {

                            // проверка новых данных
                            if (decoder.readPage(recipientAddress, 50, data)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;

    }

    /**
     * Writes the file beside the input in the layout firmwareApplicationUpdate reads: a 64-byte
     * header, 256 pages of TEA-encrypted program, then the CRC-32 of the unencrypted program.
     */
    public synchronized boolean eSoftEncryption(File file, long[] key) {
        int PAGE_SIZE = 64;
        int HEADER_SIZE = 64;
        // 256 pages of 64 bytes, so the program image is 16384 bytes.
        int PROG_SIZE = 256 * PAGE_SIZE;
        int CRC32_SIZE = 4;
        byte[] header = new byte[HEADER_SIZE];
        byte[] prog = new byte[PROG_SIZE];
        byte[] crc = new byte[CRC32_SIZE];
        FileInputStream fInBin = null;
        FileOutputStream fOutBin = null;
        String fName;
        long crc32;
        try {
            fInBin = new FileInputStream(file.getAbsolutePath());
            fName = file.getPath();
            String[] str = fName.split("\\.bin");
            // Keeps the path up to the first ".bin" and appends the suffix, e.g. "fw.bin" becomes
            // "fw_crypto.bin".
            fName = str[0] + "_crypto.bin";
            // The banner fills the start of the header and the rest is padded with zeros up to 64
            // bytes.
            byte[] banner = "ACME-X SLS c2015".getBytes();
            for (int i = 0; i < HEADER_SIZE; i++) {
                if (i < banner.length) {
                    header[i] = banner[i];
                } else {
                    header[i] = 0;
                }
            }
            for (int i = 0; i < prog.length; i++) {
                prog[i] = (byte) (255 * Math.random());
            }
            fInBin.close();
            fInBin = new FileInputStream(file.getAbsolutePath());
            fInBin.read(prog);
            fInBin.close();
            // The checksum is taken before encryption, so it covers the plain program image.
            crc32 = crc32(prog);
            // Stored least significant byte first, the order firmwareApplicationUpdate uses to
            // rebuild appCRC32.
            crc[0] = (byte) crc32;
            crc[1] = (byte) (crc32 >>> 8);
            crc[2] = (byte) (crc32 >>> 16);
            crc[3] = (byte) (crc32 >>> 24);
            TEA.encrypt(prog, key);
            fOutBin = new FileOutputStream(fName);
            fOutBin.write(header);
            fOutBin.write(prog);
            fOutBin.write(crc);
            fOutBin.close();
            return true;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SensorCore20150520.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SensorCore20150520.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            close(fInBin);
            close(fOutBin);
        }
        return false;
    }

    /**
     * Закрытие потока, который ошибка могла оставить открытым; повторное закрытие ничего не делает.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.getLogger(SensorCore20150520.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Обновление прошиваемой части Проверка не требуется, все контролируется
     * реализацией протокола Декодер Дешифратор
     *
     * @param file
     */
    public boolean firmwareApplicationUpdate(File file) {
        int PAGE_SIZE = 64;
        int HEADER_SIZE = 64;
        int PROG_SIZE = 256 * PAGE_SIZE;
        int CRC32_SIZE = 4;
        byte[] header = new byte[HEADER_SIZE];
        byte[] prog = new byte[PROG_SIZE];
        byte[] crc = new byte[CRC32_SIZE];
        FileInputStream fin = null;
        // сначала проверяем открытие файла
        if (file == null) {
            return false;
        }

        try {
            fin = new FileInputStream(file.getAbsolutePath());
            // Reads the three sections in file order: the header is skipped, prog holds the 256
            // pages and crc the trailing checksum.
            fin.read(header);
            fin.read(prog);
            fin.read(crc);

            // Progress range 0 to 255 matches the page index passed to fireFirmwareUpdateProgress
            // for each page.
            fireFirmwareUpdateBegin(0, 255);

            byte data[] = new byte[PAGE_SIZE];

            // чтение основной информации для вычисления псевдопрозрачного кода
            if (decoder.readPage(recipientAddress, 0, data)) {

                Page0v1 page0 = new Page0v1();
                page0.unpack(data);

                byte page[] = new byte[PAGE_SIZE];

                // Program page n is written to device page 0x08000 + n, so the 256 pages occupy
                // 0x08000 to 0x080FF.
                int PROG_START_ADDR = 0x08000;
                // перепрошивка страниц
                for (int pageCnt = 0; pageCnt < 256; pageCnt++) {
                    // формирование страницы
                    for (int i = 0; i < PAGE_SIZE; i++) {
                        // Copies page pageCnt out of prog, e.g. page 2 takes bytes 128 to 191.
                        page[i] = prog[i + pageCnt * PAGE_SIZE];
                    }
                    // запись страницы 
                    if (decoder.writePage(recipientAddress, PROG_START_ADDR + pageCnt, page, page0.key)) {

                    } else {
                        return false;
                    }
                    // Fired only after the page write succeeds; a failure returns false with no
                    // completion event.
                    fireFirmwareUpdateProgress(pageCnt);
                }

                // The file is fully read before the loop, so it can be closed here; the close in
                // finally then runs again on it.
                fin.close();

                // обновление CRC32
                // чтение основной информации для дальнейшего изменения CRC32 кода
                if (decoder.readPage(recipientAddress, 1, data)) {

                    Page1v1 page1 = new Page1v1();
                    // Page 1 is read and changed rather than rebuilt, so fields other than
                    // appCRC32, comments and possibly reportNumberBoardTesting keep their device
                    // values.
                    page1.unpack(data, KEY1);

                    // Rebuilds the little-endian CRC, e.g. bytes 0x78, 0x56, 0x34, 0x12 give
                    // 0x12345678; masking with 0xFF stops sign extension of negative bytes.
                    page1.appCRC32 = (0xFF & crc[0])
                            + ((0xFF & crc[1]) << 8)
                            + ((0xFF & crc[2]) << 16)
                            + ((0xFF & crc[3]) << 24);

                    GregorianCalendar calendar = new GregorianCalendar();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm");

                    // Records a fixed label with the local time of the update, formatted as
                    // yyyyMMdd-HH:mm.
                    page1.comments = "Configurator v.2_2 " + sdf.format(calendar.getTime());

                    // проверяем
                    // ошибки считывания
                    if (decoder.getReadPageStatus() != 0) {
                        // A non-zero read status from the decoder clears this field before page 1
                        // is written back.
                        page1.reportNumberBoardTesting = "";
                    }

                    // запись подготовленной страницы
                    if (decoder.writePage(recipientAddress, 1, page1.pack(KEY1), page0.key)) {

                    } else {
                        return false;
                    }

                    // завершение перепрошивки
                    // проверяем код ошибки
                    if (decoder.softReset(recipientAddress, page0.key)) {
                        // пока коды ошибок не проверяются
                    } else {
                        return false;
                    }

                    // Completion is reported only after the page 1 write and the soft reset both
                    // succeed.
                    fireFirmwareUpdateComplete("");
                    return true;
                }
            }

            return false;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SensorCore20150520.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SensorCore20150520.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            close(fin);
        }
        return false;
    }

    /**
     * Сохранение таблицы в датчике
     *
     * @param table таблица в формате массива упакованных значений
     */
    public boolean saveTable(int table[]) {

        byte data[] = new byte[64];

        // The range 100 to 227 is the page numbers passed later to fireTableUpdateProgress.
        fireTableUpdateBegin(100, 227);

        // чтение информации для получения ключа
        if (decoder.readPage(recipientAddress, 0, data)) {

            Page0v1 page0 = new Page0v1();
            page0.unpack(data);
            // j runs across all pages, so each page takes 32 values: page 100 holds values 0 to
            // 31, page 101 values 32 to 63, and so on.
            int j = 0;
            byte[] d = new byte[64];
            // перепрошивка страниц
            for (int i = 100; i <= 227; i++) {
                // формирование страницы
                for (int k = 0; k < 64; k += 2) {
                    // Each value is stored as two bytes, low byte first; bits above 16 are
                    // dropped, and positions past the end of the table are written as zero.
                    if (j < table.length) {
                        d[k] = (byte) table[j];
                        d[k + 1] = (byte) (table[j] >> 8);
                    } else {
                        d[k] = 0;
                        d[k + 1] = 0;
                    }
                    j++;
                }
                // The page is encrypted in place, so d is rebuilt in full for every page before
                // the write.
                TEA.encrypt(d, KEY1);
                // запись страницы 
                if (decoder.writePage(recipientAddress, i, d, page0.key)) {

                } else {
                    return false;
                }
                // No completion event is fired if any page write or the soft reset fails.
                fireTableUpdateProgress(i);
            }

            // завершение перепрошивки
            // проверяем код ошибки
            if (decoder.softReset(recipientAddress, page0.key)) {
                // пока коды ошибок не проверяются
            } else {
                return false;
            }

            fireTableUpdateComplete("");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Чтение таблицы
     *
     * @return массив упакованных значений таблицы
     */
    public int[] readTable() {
        // 128 pages of 32 values give exactly 4096 entries, so the array is always full when it is
        // returned.
        int table[] = new int[4096];
        byte data[] = new byte[64];

        fireTableUpdateBegin(100, 227);

        // чтение таблицы
        int k = 0;
        for (int i = 100; i <= 227; i++) {
            if (!decoder.readPage(recipientAddress, i, data)) {
                return null;
            }
            // Reverses the encryption saveTable applies before writing, then rebuilds each value
            // from its two little-endian bytes.
            TEA.decrypt(data, KEY1);

            for (int j = 0; j < 64; j += 2) {
                // Values come out as 0 to 65535, e.g. bytes 0x34, 0x12 give 0x1234.
                table[k] = (0xFF & data[j])
                        + ((0xFF & data[j + 1]) << 8);
                k++;
            }
            fireTableUpdateProgress(i);
        }
        fireTableUpdateComplete("");
        return table;
    }

    /**
     * Создание таблицы в формате упакованного массива
     *
     * @param points точки табличной функции
     * @param table массив упакованных данных таблицы
     * @param maxV величина шкалы (например 10000 или 20000)
     * @return 0-успех 1-недостаточно точек табличной функции 2-массив выделен
     * недостаточно маленький (меньше 2 элементов) 3-массив не соотвествует
     * табличной функции 4-максимальное значение табличной функции не может быть
     * равно 0
     */
    public int createTable(int points[][], int table[], int maxV) {

        // проверка размеров
        if (points.length < 2) {
            // At least two points are needed to form one interval.
            return 1;
        }
        if (table.length < 2) {
            return 2;
        }
        // The last point's x must be a valid table index; the code assumes the points are ordered
        // by ascending x.
        if (table.length <= points[points.length - 1][0]) {
            return 3;
        }

        if (maxV == 0) {
            return 4;
        }

        // Each y is divided by maxV and then scaled to 0 to 65535, so y equal to maxV maps to
        // 65535.
        int maxY = maxV;
        int maxX = table.length - 1;

        int x0 = 0;
        int x1 = 0;

        double y0 = 0;
        double y1 = 0;
        // уравнение прямой
        // y = y0 + (x-x0)*(y1-y0)/(x1-x0);

        // сначала заполнение интервалов между точками
        // или если первая точка не равна нулю то заполняем первую точку
        x0 = points[0][0];
        y0 = (double) points[0][1] / maxY;
        // Sets the first point on its own because the interval loop below starts at x0 + 1.
        table[x0] = (int) (0.5 + 65535.0 * y0);

        // проверять цикл и граничные условия
        int numberOfIntervals = points.length - 1;
        for (int i = 0; i < numberOfIntervals; i++) {
            // формирование точек интервала
            x0 = points[i][0];
            x1 = points[i + 1][0];

            y0 = (double) points[i][1] / maxY;
            y1 = (double) points[i + 1][1] / maxY;

            for (int j = x0 + 1; j <= x1; j++) {
                // Linear interpolation rounded by adding 0.5. With points (0,0) and (10,5000),
                // maxV 10000: at j = 10 the value is 0.5 + 65535 * 0.5 = 32768.
                table[j] = (int) (0.5 + 65535.0 * (y0 + (1.0 * (j - x0) * (y1 - y0) / (x1 - x0))));
            }
        }

        // заполнение конечной точки до значения 1
        if (x1 < maxX) {
            // формирование интервала линейного роста от конечной точки таблицы до верхнего значения
            x0 = x1;
            // If the last point is before the end of the table, the rest rises linearly to 1.0. In
            // the example above with a table of 21 entries, x runs from 10 to 20 and table[20] =
            // (int)(0.5 + 65535) = 65535.
            x1 = maxX;
            y0 = y1;
            y1 = 1;
            // Starts at x0 rather than x0 + 1, so the last given point is written again with the
            // same value.
            for (int j = x0; j <= x1; j++) {
                table[j] = (int) (0.5 + 65535.0 * (y0 + (1.0 * (j - x0) * (y1 - y0) / (x1 - x0))));
            }
        }

        return 0;
    }

    /**
     * MSB-first CRC-32 with polynomial 0x04C11DB7, starting value 0xFFFFFFFF and no final
     * inversion, with the bytes of each 4-byte word fed from the highest index down.
     */
    public long crc32(byte buff[]) {
        // A buffer whose length is not a multiple of 4 returns 0 without being processed; an empty
        // buffer returns 0xFFFFFFFF.
        if ((buff.length % 4) == 0) {
            long crc = 0xFFFFFFFFL;

            for (int i = 0; i < buff.length; i += 4) {
                // Only bits 24 to 31 of crc select the table entry; bits shifted past bit 31 in
                // the long never reach the index because of the mask.
                crc = tableCRC32[(int) (((crc >> 24) ^ (buff[i + 3] & 0xFF)) & 0xFF)] ^ (crc << 8);
                crc = tableCRC32[(int) (((crc >> 24) ^ (buff[i + 2] & 0xFF)) & 0xFF)] ^ (crc << 8);
                crc = tableCRC32[(int) (((crc >> 24) ^ (buff[i + 1] & 0xFF)) & 0xFF)] ^ (crc << 8);
                crc = tableCRC32[(int) (((crc >> 24) ^ (buff[i + 0] & 0xFF)) & 0xFF)] ^ (crc << 8);
            }

            // Drops the bits that the left shifts carried above bit 31.
            crc &= 0xFFFFFFFFL;

            return crc;
        } else {
            return 0;
        }
    }

    static {
        long poly = 0x04c11db7L;

        for (int i = 0; i < 256; i++) {
            // Each entry starts with the byte in the top 8 bits of a 32-bit value and is shifted
            // through 8 steps.
            long crc = (long) i << 24;

            for (int j = 0; j < 8; j++) {
                // When bit 31 is set, the shift drops that bit and the polynomial is XORed in.
                if ((crc & 0x80000000L) == 0x80000000L) {
                    crc = (crc << 1) ^ poly;
                } else {
                    crc <<= 1;
                }
            }

            tableCRC32[i] = crc & 0xFFFFFFFFL;
        }
    }

    //
    // внутренние методы callback обрабатывающие события
    //
    /**
     * Слушатели изменения регистров датчика
     */
    private final ArrayList<Sensors14048Listener> listeners = new ArrayList<>();

    /**
     * Добавить слушателя событий связи с датчиком
     *
     * @param listener
     */
    public void addSensors14048Listener(Sensors14048Listener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    public Sensors14048Listener[] getSensors14048Listeners() {
        // Returns a new array, so changing it does not change the registered listeners.
        return listeners.toArray(new Sensors14048Listener[listeners.size()]);
    }

    /**
     * Удалить слушатель событий связи с датчиков
     *
     * @param listener
     */
    public void removeSensors14048Listener(Sensors14048Listener listener) {
        listeners.remove(listener);
    }
    //
    // непосредственно уведомление слушателей событий
    // Сделать их защищенными для переопределения в классах потомках
    //

    protected void fireFirmwareUpdateBegin(int min, int max) {
        // The begin event carries the range and a counter of 0; the progress events that follow
        // set only the counter.
        Sensors14048Event ev = new Sensors14048Event(this);
        ev.setFirmwareProgressCounterMinValue(min);
        ev.setFirmwareProgressCounterMaxValue(max);
        ev.setFirmwareProgressCounter(0);

        // Listeners are called on the caller's thread, in the order they were added.
        for (Sensors14048Listener listener : listeners) {
            listener.firmwareUpdateBegin(ev);
        }
    }

    protected void fireFirmwareUpdateProgress(int counter) {
        Sensors14048Event ev = new Sensors14048Event(this);
        ev.setFirmwareProgressCounter(counter);

        for (Sensors14048Listener listener : listeners) {
            listener.firmwareUpdateProgress(ev);
        }
    }

    protected void fireFirmwareUpdateComplete(String message) {
        // The completion event carries only the message; all operations here pass an empty string.
        Sensors14048Event ev = new Sensors14048Event(this, message);

        for (Sensors14048Listener listener : listeners) {
            listener.firmwareUpdateComplete(ev);
        }
    }

    protected void fireTableUpdateBegin(int min, int max) {
        Sensors14048Event ev = new Sensors14048Event(this);
        ev.setTableProgressCounterMinValue(min);
        ev.setTableProgressCounterMaxValue(max);
        ev.setTableProgressCounter(0);

        for (Sensors14048Listener listener : listeners) {
            listener.tableUpdateBegin(ev);
        }
    }

    protected void fireTableUpdateProgress(int counter) {
        Sensors14048Event ev = new Sensors14048Event(this);
        ev.setTableProgressCounter(counter);

        for (Sensors14048Listener listener : listeners) {
            listener.tableUpdateProgress(ev);
        }
    }

    protected void fireTableUpdateComplete(String message) {
        Sensors14048Event ev = new Sensors14048Event(this, message);

        for (Sensors14048Listener listener : listeners) {
            listener.tableUpdateComplete(ev);
        }
    }
}
