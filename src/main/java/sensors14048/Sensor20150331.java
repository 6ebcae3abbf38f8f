/*
 * Drives one sensor device through a Decoder at recipientAddress by reading, patching and writing
 * numbered 64-byte pages. Every operation that writes first reads page 0 for the key that each
 * page write and soft reset needs. setEmpty and setFull copy readings from page 70 into page 50,
 * while saveTable and readTable move a 4096-entry 16-bit table through pages 100 to 227.
 * eSoftEncryption builds an image file (64-byte header, TEA-encrypted 16 KiB body, 4-byte CRC of
 * the plaintext), and firmwareApplicationUpdate reads that layout, writes the body from page
 * 0x8000 and records the CRC in page 1. Long operations report begin, progress and complete events
 * to registered listeners.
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

public class Sensor20150331 {

    /**
     * The decoder is the only path to the device; every page read, write and reset goes through
     * it.
     */
    public Sensor20150331(Decoder aDecoder) {
        decoder = aDecoder;
    }

    /**
     * Reads pages 0, 50 and 70 in that order, copies page 70's counter, temperature and three
     * accelerometer values into page 50, writes page 50 back under page 0's key, soft-resets and
     * reads page 50 again. Returns true only when all of these succeed; a failed read stops before
     * anything is written.
     */
    public synchronized boolean setEmpty(){
        byte[] dat = new byte[64];

        if (decoder.readPage(recipientAddress, 0, dat)){
            Page0 p0 = new Page0();
            p0.unpack(dat);
            // dat is reused for every read, so each page is unpacked before the next read
            // overwrites it.
            if (decoder.readPage(recipientAddress, 50, dat)){
                Page50 p50 = new Page50();
                p50.unpack(dat);
                if (decoder.readPage (recipientAddress, 70, dat)){
                    Page70 p70 = new Page70();
                    p70.unpack (dat);
                    
                    p50.cnt1 = p70.counter;
                    p50.temperature = p70.temperature;
                    p50.conerX = p70.accelerometrX;
                    p50.conerY = p70.accelerometrY;
                    p50.conerZ = p70.accelerometrZ;
                    
                    // && short-circuits, so a failed write skips the reset and readback, and a
                    // failed reset skips the readback.
                    return decoder.writePage(recipientAddress, 50, p50.pack(), p0.key) &&
                            decoder.softReset(recipientAddress, p0.key) &&
                            decoder.readPage(recipientAddress, 50, dat);
                }
            }
        }
        
        return false;
    }

    /**
     * Same sequence as setEmpty, but only page 70's counter goes into cnt2; the other page 50
     * fields are written back as they were read.
     */
    public synchronized boolean setFull(){
        byte[] dat = new byte[64];

        if (decoder.readPage(recipientAddress, 0, dat)){
            Page0 p0 = new Page0();
            p0.unpack(dat);
            if (decoder.readPage(recipientAddress, 50, dat)){
                Page50 p50 = new Page50();
                p50.unpack(dat);
                if (decoder.readPage (recipientAddress, 70, dat)){
                    Page70 p70 = new Page70();
                    p70.unpack (dat);
                    
                    p50.cnt2 = p70.counter;
                    
                    return decoder.writePage(recipientAddress, 50, p50.pack(), p0.key) &&
                            decoder.softReset(recipientAddress, p0.key) &&
                            decoder.readPage(recipientAddress, 50, dat);
                }
            }
        }

        return false;
    }

    /**
     * Writes a 16452-byte file (64 + 16384 + 4) beside srcBinFile. Returns false after logging if
     * any file step throws.
     */
    public synchronized boolean eSoftEncryption(File srcBinFile, long[] key){
        final int HEADER_SIZE = 64;
        final int PROG_SIZE = 16*1024;
        final int CRC32_SIZE = 4;

        byte[] header = new byte[HEADER_SIZE];
        byte[] prog = new byte[PROG_SIZE];
        byte[] crc = new byte[CRC32_SIZE];
        FileInputStream fInBin = null;
        FileOutputStream fOutBin = null;

        try {
            // Opening here first makes a missing source file throw FileNotFoundException before
            // any work; the stream is closed and reopened below for the real read.
            fInBin = new FileInputStream(srcBinFile.getAbsolutePath());
            String fName = srcBinFile.getPath();
            // Keeps the path up to the first ".bin", so "fw/app.bin" becomes "fw/app_crypto.bin";
            // a path without ".bin" gets the suffix added to the whole path.
            String fNames[] = fName.split("\\.bin");
            fName = fNames[0] + "_crypto.bin";

            //file banner
            byte[] banner = "EXAMPLE-CO DEV c2015".getBytes();
            // Header holds the banner bytes, then zeros up to 64 bytes.
            for (int i=0; i<HEADER_SIZE; i++){
                if (i < banner.length){
                    header[i] = banner[i];
                }
                else{
                    header[i] = 0;
                }
            }
            
            //initial fill with random data
            for (int i=0; i<prog.length; i++){
                // Bytes the source file does not cover keep this random fill, so an image shorter
                // than 16 KiB is padded with random data before the CRC and encryption.
                prog[i] = (byte) (255 * Math.random());
            }

            fInBin.close();

            //read program image over the random fill
            fInBin = new FileInputStream(srcBinFile.getAbsolutePath());
            // A single read fills at most 16384 bytes; any file content beyond that is not used.
            fInBin.read(prog);
            fInBin.close();

            //calculate crc32
            long crc32 = crc32(prog);
            // The CRC covers the whole padded plaintext and is stored low byte first, so
            // 0x12345678 is written as 78 56 34 12.
            crc[0] = (byte) crc32;
            crc[1] = (byte) (crc32 >>> 8);
            crc[2] = (byte) (crc32 >>> 16);
            crc[3] = (byte) (crc32 >>> 24);
            
            //encrypt program image (random padded)
            TEA.encrypt(prog, key);

            // Header, body, CRC order must match the three reads in firmwareApplicationUpdate.
            fOutBin = new FileOutputStream(fName);
            fOutBin.write(header);
            fOutBin.write(prog);
            fOutBin.write(crc);
            fOutBin.close();

            return true;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Sensor20150331.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Sensor20150331.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Both streams pass through close even after a normal return, so one left open by an
            // exception is released; close skips null.
            close(fInBin);
            close(fOutBin);
        }

        return false;
    }

    //close a stream an error may have left open; closing it twice does nothing
    private static void close(Closeable stream){
        if (stream != null){
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.getLogger(Sensor20150331.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reads header, body and CRC, sends the body unchanged as 256 pages, then stores the CRC, a
     * version string and the local time in page 1 and soft-resets. Returns true only when every
     * step succeeds; a failed page write returns at once with no complete event.
     */
    public boolean firmwareApplicationUpdate(File srcBinFile) {
        final int PAGE_SIZE = 64;
        final int HEADER_SIZE = 64;
        final int PROG_SIZE = 16*1024;
        final int CRC32_SIZE = 4;
        byte[] header = new byte[HEADER_SIZE];
        byte[] prog = new byte[PROG_SIZE];
        byte[] crc = new byte[CRC32_SIZE];
        
        FileInputStream fin = null;
        if (srcBinFile == null){
            return false;
        }

        try{
            fin = new FileInputStream(srcBinFile.getAbsolutePath());
            // The header is read only to move past it.
            fin.read(header);
            fin.read(prog);
            fin.read(crc);

            // The range 0 to 255 matches pageCnt, since 16384 / 64 = 256 pages.
            fireFirmwareUpdateBegin(0, 255);

            byte[] dat = new byte[64];
            if (decoder.readPage(recipientAddress, 0, dat)){
                Page0 p0 = new Page0();
                p0.unpack(dat);

                byte[] page = new byte[PAGE_SIZE];
                final int PROG_START_ADDR = 0x8000;

                for(int pageCnt=0; pageCnt<(PROG_SIZE/PAGE_SIZE); pageCnt++){
                    //copy page from prog array
                    for(int i=0; i<PAGE_SIZE; i++){
                        page[i] = prog[i + pageCnt*PAGE_SIZE];
                    }

                    // Body page n goes to device page 0x8000 + n, so the last one (n = 255) lands
                    // at 0x80FF.
                    if (!decoder.writePage(recipientAddress, PROG_START_ADDR + pageCnt, page, p0.key)){
                        return false;
                    }

                    fireFirmwareUpdateProgress(pageCnt);
                }

                fin.close();

                //modify page #1
                //try set crc32, version and modify date time
                if (decoder.readPage(recipientAddress, 1, dat)){
                    Page1 p1 = new Page1();
                    // Page 1's content is unpacked and packed with KEY1, while p0.key guards the
                    // device write itself. Its CRC is reassembled low byte first, the inverse of
                    // the split in eSoftEncryption.
                    p1.unpack(dat, KEY1);

                    //crc32 field
                    p1.appCRC32 = (crc[0] & 0xFF) + ((crc[1] & 0xFF) << 8) +
                            ((crc[2] & 0xFF) << 16) +
                            ((crc[3] & 0xFF) << 24);
                    
                    p1.appVersion = "20150403";

                    GregorianCalendar calendar = new GregorianCalendar();
                    // Year, month, day, then hour and minute on a 24-hour clock.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm");
                    p1.appDateTime = sdf.format(calendar.getTime());

                    // Page 1 is written only after all 256 body pages succeed, and the reset runs
                    // only if that write succeeds.
                    if (decoder.writePage(recipientAddress, 1, p1.pack(KEY1), p0.key) &&
                         decoder.softReset(recipientAddress, p0.key)){
                        fireFirmwareUpdateComplete("");
                        
                        return true;
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Sensor20150331.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Sensor20150331.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            close(fin);
        }

        return false;
    }

    /**
     * Writes pages 100 to 227, 32 values per page (4096 in all), each as two bytes with the low
     * byte first, keeping only the low 16 bits of each int. Entries past table.length are written
     * as zeros and entries past 4096 are ignored. For example, a 3-entry table fills page 100
     * slots 0 to 2 and leaves zeros everywhere else.
     */
    public boolean saveTable(int[] table){
        byte[] dat = new byte[64];
        
        // Progress counts page numbers, so listeners see 100 to 227 rather than 0 to 127.
        fireTableUpdateBegin(100, 227);

        if (decoder.readPage(recipientAddress, 0, dat)){
            Page0 p0 = new Page0();
            p0.unpack(dat);

            // j runs across all pages, so page 100 + p starts at table index 32p.
            int j=0;
            byte[] d = new byte[64];
            for(int i=100; i<=227; i++){
                for (int k=0; k<64; k+=2){
                    if (j<table.length){
                        d[k] = (byte) table[j];
                        d[k+1] = (byte) (table[j]>>8);
                    }
                    else{
                        d[k] = 0;
                        d[k+1] = 0;
                    }

                    j++;
                }

                if (!decoder.writePage(recipientAddress, i, d, p0.key)){
                    return false;
                }

                fireTableUpdateProgress(i);
            }

           // One soft reset comes after all 128 pages; a failed page write returns before it and
           // before the complete event.
           if (!decoder.softReset(recipientAddress, p0.key)){
              return false;
           }

           fireTableUpdateComplete("");
           return true;
        }

        return false;
    }

    /**
     * Rebuilds the 4096 unsigned values saveTable writes, each in 0..65535. Returns null on the
     * first failed read, with no complete event. It needs no key, so it does not read page 0.
     */
    public int[] readTable(){
        int[] table = new int[4096];
        byte[] dat = new byte[64];

        fireTableUpdateBegin(100, 227);

        int k=0;
        for(int i=100; i<=227; i++){
            if (!decoder.readPage(recipientAddress, i, dat)){
                return null;
            }

            for (int j=0; j<64; j+=2){
                // Low byte first: bytes 0x34 then 0x12 give 0x1234.
                table[k] = (dat[j] & 0xFF) + ((dat[j+1] & 0xFF)<<8);
                
                k++;
            }

            fireTableUpdateProgress(i);
        }

        fireTableUpdateComplete("");
        return table;
    }

    /**
     * Конвертация набора точек (x,y)[] в таблицу [0..65535]
     * @param src points (x,y), x ascending
     * @param result output table
     * @param valueMaxY full Y scale
     * @return 0 on success, otherwise an error code 1..4
     */
    public int createTable(int[][] src, int[] result, int valueMaxY){
        if (src.length < 2){  //need min 2 points
            return 1;
        }

        if (result.length < 2){//need min 2 points
            return 2;
        }

        //result table shorter than the last X
        if (result.length < src[src.length-1][0]){
            return 3;
        }

        //wrong Y scale
        if (valueMaxY == 0){
            return 4;
        }

        //full Y scale
        final int maxY = valueMaxY;

        //required table size
        final int maxX = result.length;

        // After the loop, x1 and y1 hold the last point and seed the tail fill.
        int x0=0, x1=0;
        double y0=0, y1=0;
        final int numberOfIntervals = src.length-1;

        // Each interval fills from x0 up to but not including x1; equal x values leave the inner
        // loop empty, so the division never sees zero.
        for(int i=0; i < numberOfIntervals; i++){
            x0 = src[i][0];
            x1 = src[i+1][0];

            y0 = (double)src[i][1] / maxY;
            y1 = (double)src[i+1][1] / maxY;

            for(int j=x0; j<x1; j++){
                // Linear interpolation scaled to 65535 and rounded by adding .5 before truncation.
                // With points (0,0) and (10,100) and valueMaxY 100, result[5] = (int)(.5 + 65535 *
                // 0.5) = 32768.
                result[j] = (int) (.5 + 65535.0 * (y0 + (j - x0)*(y1 - y0)/(x1 - x0)) );
            }
        }

        //fill the rest from the last [x,y] up to [maxX, 1.0]
        if (x1 == maxX-1){
            result[x1] = (int) (.5 + 65535.0 * y1);
        } else if (x1 < maxX){
            x0 = x1;
            x1 = maxX-1;

            y0 = y1;
            y1 = 1.0;

            // Continuing the example with result.length 21: x0 = 10, x1 = 20, y0 = y1 = 1.0, so
            // slots 10 to 20 all become 65535.
            for(int j=x0; j<=x1; j++){
                result[j] = (int) (.5 + 65535.0 * (y0 + (j - x0)*(y1 - y0)/(x1 - x0)) );
            }
        }

        return 0;
    }

    //for crc32 calculation
    private static final long tableCRC32[] = new long[256];
    static {
        // Builds the MSB-first table for polynomial 0x04C11DB7: each byte is placed in the top of
        // a 32-bit register and run through eight shift/xor steps. For i = 1 the top bit is set
        // only on the eighth step, so tableCRC32[1] equals the polynomial.
        long poly = 0x04c11db7L;

        for(int i=0; i<256; i++) {
            long crc = (long)i << 24;

            for(int j=0; j<8; j++) {
                if ((crc & 0x80000000L) == 0x80000000L) {
                    crc = ((crc << 1) ^ poly);
                }
                else {
                    crc <<=  1;
                }
            }

            // The long lets shifts carry past bit 31, and the mask keeps the 32-bit value.
            tableCRC32[i] = (crc & 0xFFFFFFFFL);
        }
    }

    /**
     * Starts at 0xFFFFFFFF with no final inversion and takes each 4-byte group from its highest
     * index down. The bytes are consumed as little-endian 32-bit words, most significant byte
     * first. A length not divisible by 4 returns 0, and an empty array returns 0xFFFFFFFF.
     */
    public long crc32(byte[] buff){
        if (buff.length % 4 == 0){
            long crc = 0xFFFFFFFFL;
            for(int i=0; i<buff.length; i+=4){
                // crc << 8 leaves bits above 31 in the long, but the index uses only bits 24 to 31
                // and the final mask drops the rest.
                crc = tableCRC32[((int)((crc >> 24) ^ (buff[i+3] & 0xFF)) & 0xFF) ] ^ (crc << 8);
                crc = tableCRC32[((int)((crc >> 24) ^ (buff[i+2] & 0xFF)) & 0xFF) ] ^ (crc << 8);
                crc = tableCRC32[((int)((crc >> 24) ^ (buff[i+1] & 0xFF)) & 0xFF) ] ^ (crc << 8);
                crc = tableCRC32[((int)((crc >> 24) ^ (buff[i+0] & 0xFF)) & 0xFF) ] ^ (crc << 8);
            }
            crc &= 0xFFFFFFFFL;

            return crc;
        }

        return 0;
    }

    /**
     * Used only for the inner pack and unpack of page 1.
     */
    public static final long[] KEY1 = {0L, 0L, 0L, 0L};
    //address 
    public int recipientAddress = -1;

    //local
    private final Decoder decoder;

    //events
    private final ArrayList<Sensors14048Listener> listeners = new ArrayList<>();

    /**
     * Listeners are called in registration order; one added twice is called twice.
     */
    public void addSensors14048Listener(Sensors14048Listener listener) {
        listeners.add(listener);
    }
    /**
     * Returns a new array, so changing it does not change the registrations.
     */
    public Sensors14048Listener[] getSensors14048Listeners() {
        return listeners.toArray(new Sensors14048Listener[listeners.size()]);
    }
    /**
     * Removes only the first occurrence of a listener added more than once.
     */
    public void removeSensors14048Listener(Sensors14048Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Begin events carry the range with a counter of 0, and progress events carry only the
     * counter. Listeners run on the calling thread between page operations.
     */
    protected void fireFirmwareUpdateBegin(int min, int max) {
        Sensors14048Event ev = new Sensors14048Event(this);

        ev.setFirmwareProgressCounterMinValue(min);
        ev.setFirmwareProgressCounterMaxValue(max);
        ev.setFirmwareProgressCounter(0);

        // Adding or removing a listener inside a callback can make this loop throw
        // ConcurrentModificationException.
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

    /**
     * Callers in this class always pass an empty message.
     */
    protected void fireFirmwareUpdateComplete(String message) {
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
