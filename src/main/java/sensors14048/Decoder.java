/*
 * Drives a request–reply serial protocol with controllers on a shared bus. Each request method
 * builds a frame from prefix 0x31, the device address, a function code and any arguments, then
 * appends a CRC-8 check byte from crc8, writes the frame and polls the input stream for a reply. A
 * reply starts with 0x3E and echoes the address and the function code. All public methods are
 * synchronized on the instance and share two Timeout objects. timeout35bit marks the end of the
 * quiet gap needed between frames, and timeout bounds the wait for an answer. Every exchange first
 * busy-waits until timeout35bit has fired, and many of its exits re-arm it.
 */
package sensors14048;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Callers must supply an input stream whose read() returns a negative value while nothing is
 * pending, because dataListener and clearInputStream stop reading only on a negative result.
 */
public class Decoder {
    
    /**
     * setIntervals runs before timeout35bit is armed, so the first silence wait uses the
     * baud-derived interval rather than the default of 30 ms. Arming it here makes the first
     * exchange wait one full gap before it sends.
     */
    public Decoder(InputStream in, OutputStream out, int baudRate) {
        inputStream = in;
        outputStream = out;
        setIntervals(baudRate);
        timeout35bit.setTimeout(timeout35bitInterval);
    }    
    
    /**
     * (06h) Обработка 06-й команды Modbus.
     * Отправляет запрос на чтение данных.
     * @param address Адрес контроллера в шине.
     * @param buf Массив для складывания принятых данных.
     * @return Возвращает true в случае успеха. 
     */
    public synchronized boolean readData06h(int address, byte[] buf){
        while (!timeout35bit.isTimeout());
        // The label lets every validation failure jump with break exchange past the returns inside
        // the try to the shared tail, which re-arms timeout35bit and returns false. Bytes of a
        // rejected frame that are still pending are dropped by the skip at the start of the next
        // request.
        exchange:
        try {            
            System.out.println("--- Read data 06h -----------");
            //Очистим входной поток
            inputStream.skip(inputStream.available());            
            // The request is four bytes: 0x31, the address cut to its low 8 bits, function 6, and
            // the CRC of the first three bytes. For example, address 300 goes out as 44.
            byte[] msg = new byte[4];
            msg[0] = (byte) 0x31;   //Префикс для комманды
            msg[1] = (byte) address;    //Адрес
            msg[2] = (byte) 6;          //Код функции
            // The CRC chain starts at 0 and takes the bytes in frame order. The low byte of the
            // result is the trailing check byte.
            int crc = 0; //Контрольная сумма
            crc = crc8(crc, msg[0]);
            crc = crc8(crc, msg[1]);
            crc = crc8(crc, msg[2]);
            msg[3] = (byte) (crc & 0x00FF);
            outputStream.write(msg);
            System.out.printf("0x%X ", msg[0]);
            System.out.printf("0x%X ", msg[1]);
            System.out.printf("0x%X ", msg[2]);
            System.out.printf("0x%X ", msg[3]);            
            System.out.println();    
            // The reply must be exactly 9 bytes: 0x3E, address, 6, five data bytes and the CRC.
            // The buffer holds ints so that values from read(), in 0..255, compare directly.
            int[] tmpMsg = new int[9];
            // The loop busy-polls available() until the answer timer fires. It tests for equality,
            // so a reply that arrives with extra bytes never matches, and the call ends in the
            // timeout.
            timeout.setTimeout(waitAnswerInterval);
            do {
                if (inputStream.available() == tmpMsg.length) {
                    // After the answer timer is cancelled, isTimeout stays false. Every branch
                    // below must therefore leave the loop by return or break exchange.
                    timeout.resetTimeout();
                    System.out.printf("Полученое количество %d \n", inputStream.available());                    
                    tmpMsg[0] = inputStream.read();
                    if (tmpMsg[0] != 0x3E){
                        System.out.println("ОШИБКА: Префикс не 0x3E");
                        break exchange;
                    }
                    crc = 0;
                    crc = crc8(crc, (byte)tmpMsg[0]);
                    
                    tmpMsg[1] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[1]);
                    // The received address is in 0..255, so an address argument outside that range
                    // never matches.
                    if (tmpMsg[1] != address){
                        System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                        break exchange;
                    }
                    
                    tmpMsg[2] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[2]);
                    if (tmpMsg[2] != 6){
                        System.out.println("ОШИБКА: Ответ не на ту команду");
                        break exchange;
                    }
                    
                    // The five data bytes go into tmpMsg[3..7] and are folded into the CRC. The
                    // ninth byte, read inside the comparison below, is the check byte.
                    for (int i = 3; i < tmpMsg.length - 1; ++i) {
                        tmpMsg[i] = inputStream.read();
                        crc = crc8(crc, (byte)tmpMsg[i]);
                    }
                    if (crc != inputStream.read()) {
                        System.out.println("ОШИБКА: Нарушена целостность данных");
                        break exchange;
                    }
                    // buf receives data only after all checks pass. It needs at least five
                    // elements and is left unchanged on any failure.
                    for (int i = 3; i < tmpMsg.length - 1; ++i) {
                        buf[i - 3] = (byte)tmpMsg[i];
                    }
                    for (int i = 0; i < tmpMsg.length - 1; ++i) {
                        System.out.printf("0x%X ", tmpMsg[i]);
                    }
                    System.out.printf("0x%X ", crc);
                    System.out.println();                        
                    // Re-arming after a good reply spaces the next request from this one by
                    // timeoutInterval35bit milliseconds.
                    timeout35bit.setTimeout(timeout35bitInterval);
                    return true;
                }                
            } 
            while (!timeout.isTimeout());                                   
            // Reached when no 9-byte reply appeared within waitAnswerInterval. This return skips
            // the re-arm at the end, so timeout35bit stays in its fired state and the next call
            // sends without a new silence wait.
            return false;            
        } catch (IOException ex) {
            // The exception is only logged. Control then falls through to the re-arm and returns
            // false.
            Logger.getLogger(Decoder.class.getName()).log(Level.SEVERE, null, ex);
        }        
        timeout35bit.setTimeout(timeout35bitInterval);
        return false;
    }
    
    /**
     * (07h) Обработка 07-й команды Modbus.
     * Отправляет запрос на запуск передачи данных с фиксированной частотой.
     * @param address Адрес контроллера в шине.
     * @return Возвращает true в случае успеха. 
     */
    public synchronized boolean enableAutoSendDataMode07h(int address){
        while (!timeout35bit.isTimeout());
        // Same exchange pattern as readData06h. Here the frame is built before the input is
        // flushed, and that order does not change what is sent.
        exchange:
        try {
            System.out.println("--- Read data 07h -----------");
            byte[] msg = new byte[4];
            msg[0] = (byte) 0x31;   //Префикс для комманды
            msg[1] = (byte) address;    //Адрес
            // Function 7 asks the controller to start sending its data on its own. dataListener
            // then receives those frames.
            msg[2] = (byte) 7;          //Код функции
            int crc = 0; //Контрольная сумма
            crc = crc8(crc, msg[0]);
            crc = crc8(crc, msg[1]);
            crc = crc8(crc, msg[2]);
            msg[3] = (byte) (crc & 0x00FF);
            //Очистим входной поток
            inputStream.skip(inputStream.available());
            outputStream.write(msg);
            System.out.printf("0x%X ", msg[0]);
            System.out.printf("0x%X ", msg[1]);
            System.out.printf("0x%X ", msg[2]);
            System.out.printf("0x%X ", msg[3]);            
            System.out.println();    
            // The acknowledgement is 5 bytes: 0x3E, address, 7, a status byte and the CRC.
            int[] tmpMsg = new int[5];
            timeout.setTimeout(waitAnswerInterval);
            do {
                if (inputStream.available() == tmpMsg.length) {
                    timeout.resetTimeout();
                    System.out.printf("Полученое количество %d \n", inputStream.available());                    
                    tmpMsg[0] = inputStream.read();
                    if (tmpMsg[0] != 0x3E){
                        System.out.println("ОШИБКА: Префикс не 0x3E");
                        break exchange;
                    }
                    crc = 0;
                    crc = crc8(crc, (byte)tmpMsg[0]);
                    
                    tmpMsg[1] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[1]);
                    if (tmpMsg[1] != address){
                        System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                        break exchange;
                    }
                    
                    tmpMsg[2] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[2]);
                    if (tmpMsg[2] != 7){
                        System.out.println("ОШИБКА: Ответ не на ту команду");
                        break exchange;
                    }
                    
                    tmpMsg[3] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[3]);
                    // Any status other than 0 counts as refusal and ends the exchange through the
                    // shared tail.
                    if (tmpMsg[3] != 0x00){
                        System.out.println("ОШИБКА: Ошибка статуса. Статус " + String.valueOf(tmpMsg[3]));
                        break exchange;
                    }
                    
                    if (crc != inputStream.read()) {
                        System.out.println("ОШИБКА: Нарушена целостность данных");
                        break exchange;
                    }
                    
                    timeout35bit.setTimeout(timeout35bitInterval);
                    for (int i = 0; i < tmpMsg.length - 1; ++i) {
                        System.out.printf("0x%X ", tmpMsg[i]);
                    }
                    System.out.printf("0x%X ", crc);
                    System.out.println();                        
                    return true;
                }  

            } 
            while (!timeout.isTimeout());
            // After the answer timer expires, up to 256 pending bytes are read into a scratch
            // buffer and discarded. This false return does not re-arm timeout35bit.
            byte[] buffer = new byte[256];
            inputStream.read(buffer);            
            return false;            
        } catch (IOException ex) {
            Logger.getLogger(Decoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        //Значит не состоялось взаимодействие
        timeout35bit.setTimeout(timeout35bitInterval);
        return false;
    }    
    
    /**
     * Метод для прослушивания данных посылаемых контроллером через определённые интервалы. 
     * @param address Адрес станции для которой предназначается интерфейс.
     * @return Возвращает массив принятых данных в случае успеха, в случае неудачи - null.        
     * @throws IOException
     * @throws InterruptedException  
     */
    public synchronized byte[] dataListener(int address) throws IOException, InterruptedException {
        // pckTimeout bounds the wait for the first byte, and byteTimeout paces the reads between
        // later bytes. Both are local, so they leave the shared timers alone.
        Timeout pckTimeout = new Timeout();
        Timeout byteTimeout = new Timeout(); 
        // The expected frame is 9 bytes: 0x3E, address, function 7, five data bytes and the CRC.
        int l = 9; //Ожидаем получить фиксированное количеств байт
        byte[] msg = new byte[l];
        int input;
        System.out.println("--- Data listener. Command 07h -----------");
        //Дожидаемся тишины в эфире
        while(!timeout35bit.isTimeout());
        //Flush
        clearInputStream();
        //Задаём таймаут, в течении которого ожидаем получить хоть какой-нибудь байт.
        pckTimeout.setTimeout(5000);
        // Each pass calls read(). The loop spins on negative results until a byte arrives or 5000
        // ms pass.
        while(!pckTimeout.isTimeout()) {
            input = inputStream.read();
            if (input >= 0) {
                // i counts received bytes. Once the first byte has arrived, every path inside this
                // block returns, so the outer loop never resumes after it.
                int i = 0;
                //Получили байт, затираем таймаут
                pckTimeout.resetTimeout();
                msg[i] = (byte)input;                
                i++;                
                System.out.printf("0x%X ", input);
                //Следующий байт ждём тот же "тайм-аут" между байтами, что и в цикле ниже
                byteTimeout.setTimeout(timeout35bitInterval);
                while(!byteTimeout.isTimeout());
                //Принимаем всё до тех пор, пока не получим тайм-аут между байтами
                while ((input = inputStream.read()) >= 0) {
                    // Bytes after the ninth are counted but not stored. An overlong frame
                    // therefore cannot overrun msg, and the length check below rejects it.
                    if (i < msg.length)
                        msg[i] = (byte)input;
                    // The gap after each byte is the same timeout35bitInterval used for bus
                    // silence. A negative read after that wait ends the frame.
                    i++;
                    System.out.printf("0x%X ", input);
                    //Устанавливаем "тайм-аут" между байтами
                    byteTimeout.setTimeout(timeout35bitInterval);
                    //Ждём пока он сработает
                    while(!byteTimeout.isTimeout());
                }
                System.out.println();
                // Only frames that are too long are rejected here. A frame of, say, 4 bytes leaves
                // msg[4..8] at their initial zeros, and the checks below run on those values.
                if (i > l) {
                    System.out.println("Ошибка: Превышена длина сообщения.");
                    return null;
                }                
                
                //Контрольная сумма
                int crc = 0;
                //Если, всё хорошо, разматываем пакет и возвращем массив данных
                crc = crc8(crc, msg[0]);
                // msg holds signed bytes. 0x3E and 7 are below 0x80, so the direct comparisons are
                // exact.
                if (msg[0] != 0x3E) {
                    System.out.println("ОШИБКА: Префикс не 0x3E");
                    return null;
                }
                crc = crc8(crc, msg[1]);
                // The mask makes the byte 0..255, as in readPage, so addresses above 127 can match.
                if ((msg[1] & 0x00FF) != address){
                    System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                    return null;
                }
                crc = crc8(crc, msg[2]);
                if (msg[2] != 7){
                    System.out.println("ОШИБКА: Ответ не на ту команду");
                    return null;
                }
                //В итоге получим пять байт данных
                byte[] data = new byte[5];
                // msg[3..7] are copied out and folded into the CRC. Its low byte, cast to a signed
                // byte, must equal msg[8].
                for (i = 0; i < data.length; ++i){
                    data[i] = msg[3+i];
                    crc = crc8(crc, data[i]);
                }
                if ((byte)(crc & 0x00FF) != msg[8]){
                    System.out.println("ОШИБКА: Нарушена целостность данных.");
                    return null;
                }
                else
                    return data;
            }
        }
        // Reached only when no byte arrived within 5000 ms. No path in this method re-arms
        // timeout35bit.
        System.out.println("ОШИБКА: Истекло время ожидания ответа.");
        return null;
    }
    
    /**
     * (13h) Обработка 13-й команды Modbus.
     * Отправляет запрос на на период между отправкой данных между устройством и сервером.
     * @param address Адрес контроллера в шине.
     * @param seconds Период отправки данных в секундах.
     * @return Возвращает true в случае успеха. 
     */
    public synchronized boolean setAutoSendDataModeInterval13h(int address, int seconds){
        while (!timeout35bit.isTimeout());
        exchange:
        try {
            System.out.println("--- Read data 13h -----------");
            // The request is five bytes: 0x31, address, 19 (0x13), the period and the CRC.
            byte[] msg = new byte[5];
            msg[0] = (byte) 0x31;   //Префикс для комманды
            msg[1] = (byte) address;    //Адрес
            msg[2] = (byte) 19;         //Код функции
            // Only the low 8 bits of seconds are sent, so the usable range is 0..255. For example,
            // 300 goes out as 44.
            msg[3] = (byte) seconds;    //Сколько секунд
            int crc = 0; //Контрольная сумма
            crc = crc8(crc, msg[0]);
            crc = crc8(crc, msg[1]);
            crc = crc8(crc, msg[2]);
            crc = crc8(crc, msg[3]);
            msg[4] = (byte) (crc & 0x00FF);
            //Очистим входной поток
            inputStream.skip(inputStream.available());
            outputStream.write(msg);
            System.out.printf("0x%X ", msg[0]);
            System.out.printf("0x%X ", msg[1]);
            System.out.printf("0x%X ", msg[2]);
            System.out.printf("0x%X ", msg[3]);
            System.out.printf("0x%X ", msg[4]);
            System.out.println();    
            // The acknowledgement is 5 bytes: 0x3E, address, 19, a status byte that must be 0, and
            // the CRC. It is handled exactly as in enableAutoSendDataMode07h.
            int[] tmpMsg = new int[5];
            timeout.setTimeout(waitAnswerInterval);
            do {
                if (inputStream.available() == tmpMsg.length) {
                    timeout.resetTimeout();
                    System.out.printf("Полученое количество %d \n", inputStream.available());                    
                    tmpMsg[0] = inputStream.read();
                    if (tmpMsg[0] != 0x3E){
                        System.out.println("ОШИБКА: Префикс не 0x3E");
                        break exchange;
                    }
                    crc = 0;
                    crc = crc8(crc, (byte)tmpMsg[0]);
                    
                    tmpMsg[1] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[1]);
                    if (tmpMsg[1] != address){
                        System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                        break exchange;
                    }
                    
                    tmpMsg[2] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[2]);
                    if (tmpMsg[2] != 19){
                        System.out.println("ОШИБКА: Ответ не на ту команду");
                        break exchange;
                    }
                    
                    tmpMsg[3] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[3]);
                    if (tmpMsg[3] != 0){
                        System.out.println("ОШИБКА: Ошибка статуса. Статус " + String.valueOf(tmpMsg[3]));
                        break exchange;
                    }
                    
                    if (crc != inputStream.read()) {
                        System.out.println("ОШИБКА: Нарушена целостность данных");
                        break exchange;
                    }
                    
                    timeout35bit.setTimeout(timeout35bitInterval);
                    for (int i = 0; i < tmpMsg.length - 1; ++i) {
                        System.out.printf("0x%X ", tmpMsg[i]);
                    }
                    System.out.printf("0x%X ", crc);
                    System.out.println();                        
                    return true;
                }  

            } 
            while (!timeout.isTimeout());
            // After a timeout, pending bytes are read and discarded, and false is returned without
            // re-arming timeout35bit.
            byte[] buffer = new byte[256];
            inputStream.read(buffer);            
            return false;            
        } catch (IOException ex) {
            Logger.getLogger(Decoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        //Значит не состоялось взаимодействие
        timeout35bit.setTimeout(timeout35bitInterval);
        return false;
    }
    
    /**
     * (17h) Обработка 17-й команды Modbus.
     * Отправляет запрос на изменение автоматическу отправку данных.
     * @param address Адрес контроллера в шине.
     * @param mode 0- Режим табло, 1- Старый режим (как перед отключением).
     * @return Возвращает true в случае успеха. 
     */
    public synchronized boolean setDefaultAutoSendDataMode17h(int address, int mode){
        while (!timeout35bit.isTimeout());
        exchange:
        try {
            System.out.println("--- Read data 17h -----------");
            // The request is five bytes: 0x31, address, 23 (0x17), the mode cut to its low 8 bits,
            // and the CRC.
            byte[] msg = new byte[5];
            msg[0] = (byte) 0x31;   //Префикс для комманды
            msg[1] = (byte) address;    //Адрес
            msg[2] = (byte) 23;         //Код функции
            msg[3] = (byte) mode;    //Режим
            int crc = 0; //Контрольная сумма
            crc = crc8(crc, msg[0]);
            crc = crc8(crc, msg[1]);
            crc = crc8(crc, msg[2]);
            crc = crc8(crc, msg[3]);
            msg[4] = (byte) (crc & 0x00FF);
            //Очистим входной поток
            inputStream.skip(inputStream.available());
            outputStream.write(msg);
            System.out.printf("0x%X ", msg[0]);
            System.out.printf("0x%X ", msg[1]);
            System.out.printf("0x%X ", msg[2]);
            System.out.printf("0x%X ", msg[3]);
            System.out.printf("0x%X ", msg[4]);
            System.out.println();    
            // The acknowledgement is 5 bytes: 0x3E, address, 23, a status byte that must be 0, and
            // the CRC.
            int[] tmpMsg = new int[5];
            timeout.setTimeout(waitAnswerInterval);
            do {
                if (inputStream.available() == tmpMsg.length) {
                    timeout.resetTimeout();
                    System.out.printf("Полученое количество %d \n", inputStream.available());                    
                    tmpMsg[0] = inputStream.read();
                    if (tmpMsg[0] != 0x3E){
                        System.out.println("ОШИБКА: Префикс не 0x3E");
                        break exchange;
                    }
                    crc = 0;
                    crc = crc8(crc, (byte)tmpMsg[0]);
                    
                    tmpMsg[1] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[1]);
                    if (tmpMsg[1] != address){
                        System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                        break exchange;
                    }
                    
                    tmpMsg[2] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[2]);
                    if (tmpMsg[2] != 23){
                        System.out.println("ОШИБКА: Ответ не на ту команду");
                        break exchange;
                    }
                    
                    tmpMsg[3] = inputStream.read();
                    crc = crc8(crc, (byte)tmpMsg[3]);
                    if (tmpMsg[3] != 0){
                        System.out.println("ОШИБКА: Ошибка статуса. Статус " + String.valueOf(tmpMsg[3]));
                        break exchange;
                    }
                    
                    if (crc != inputStream.read()) {
                        System.out.println("ОШИБКА: Нарушена целостность данных");
                        break exchange;
                    }
                    
                    timeout35bit.setTimeout(timeout35bitInterval);
                    for (int i = 0; i < tmpMsg.length - 1; ++i) {
                        System.out.printf("0x%X ", tmpMsg[i]);
                    }
                    System.out.printf("0x%X ", crc);
                    System.out.println();                        
                    return true;
                }  

            } 
            while (!timeout.isTimeout());
            // After a timeout, pending bytes are read and discarded, and false is returned without
            // re-arming timeout35bit.
            byte[] buffer = new byte[256];
            inputStream.read(buffer);            
            return false;            
        } catch (IOException ex) {
            Logger.getLogger(Decoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        //Значит не состоялось взаимодействие
        timeout35bit.setTimeout(timeout35bitInterval);
        return false;
    }

    
       
    /**
     * (FDh) Обработка FD команды Modbus. Чтение страници по указанному адресу.
     * Данные заносятся в аутпут параметр.
     * @param address Сетевой адрес модуля
     * @param pageNumber Номер страницы
     * @param data Исходящий массив данных.
     * @return true - если "ОК", в противном случае - false.
     */    
    public synchronized boolean readPage(int address, int pageNumber, byte[] data) {      
        System.out.println("--- Read -----------");
        while(!timeout35bit.isTimeout());
        //Хедер запроса
        byte[] msg = new byte[6];
        // The request is six bytes: 0x31, address, 0xFD, the page number in little-endian order,
        // and the CRC. Page 0x0102 goes out as 0x02 then 0x01, and only its low 16 bits are sent.
        msg[0] = (byte) 0x31;
        msg[1] = (byte) address;
        msg[2] = (byte) 0xFD;
        msg[3] = (byte) pageNumber;
        msg[4] = (byte) (pageNumber >> 8);
        //Контольная сумма
        int crc = 0;
        crc = crc8(crc, msg[0]);
        crc = crc8(crc, msg[1]);
        crc = crc8(crc, msg[2]);
        crc = crc8(crc, msg[3]);
        crc = crc8(crc, msg[4]);
        msg[5] = (byte) (crc & 0x00FF);
        
        // A failed write returns false without re-arming timeout35bit.
        try {            
            //Очистим входной поток
            inputStream.skip(inputStream.available());
            outputStream.write(msg);
        } catch (IOException ex){
            System.out.println("Ошибка. Критическая ошибка ввода-вывода при передаче сообщения.");
            return false;
        }
        System.out.printf("0x%X ", msg[0]);
        System.out.printf("0x%X ", msg[1]);
        System.out.printf("0x%X ", msg[2]);
        System.out.printf("0x%X ", msg[3]);            
        System.out.printf("0x%X ", msg[4]);            
        System.out.printf("0x%X ", msg[5]);            
        System.out.println();
        
        // The reply is 71 bytes: 0x3E, address, 0xFD, status, page low and high bytes, 64 data
        // bytes at indexes 6..69, and the CRC at index 70.
        byte[] tmpMsg = new byte[71];
        // ansTimeout waits for the first byte of the reply. pckTimeout then waits for the whole
        // frame. Each runs for waitAnswerInterval, so the longest wait is about twice that
        // interval.
        Timeout ansTimeout = new Timeout();
        Timeout pckTimeout = new Timeout();
                
        //Задаём таймаут на ответ
        ansTimeout.setTimeout(waitAnswerInterval);        
        // startTime and pollTime only feed the printed timing line. It shows milliseconds since
        // the request was sent and since the poll that first saw data.
        Calendar startTime = GregorianCalendar.getInstance();
        //Ожидаем приём от контроллера-сервера
        while (!ansTimeout.isTimeout()){
            try {
                Calendar pollTime = GregorianCalendar.getInstance();
                if (inputStream.available() > 0) {
                    //Пришёл какой-то байт. Затираем таймаут
                    ansTimeout.resetTimeout();
                    //Ставим таймаут для пакета
                    pckTimeout.setTimeout(waitAnswerInterval);
                    //Ожидаем приём пакета
                    do {
                        //Если пакет цел и невредим, его длина должна быть равна 71ому байту 
                        if (inputStream.available() == tmpMsg.length){
                            //Пакет получен, останавливаем таймаут пакета
                            pckTimeout.resetTimeout();                                                        
                            //Получаем данные
                            inputStream.read(tmpMsg);
                            Calendar receiveTime = GregorianCalendar.getInstance();
                            // The silence timer is re-armed as soon as the frame is read and
                            // before it is validated, so every return after this point leaves it
                            // armed.
                            timeout35bit.setTimeout(timeout35bitInterval);
                            for (int i = 0; i < tmpMsg.length; i++) {
                                System.out.printf("0x%X ", tmpMsg[i]);
                            }
                            System.out.println();
                            // Bytes still pending after the 71 were read mean the reply was longer
                            // than one frame.
                            if (inputStream.available() != 0) {
                                System.out.println("Ошибка. Не правильная длина сообщения.");
                                return false;
                            }
                            //Сбрасываем контр. сумму                        
                            crc = 0;
                            //Ели пакет получен, то его нужно правильно "размотать"
                            crc = crc8(crc, tmpMsg[0]);
                            if (tmpMsg[0] != 0x3E) {
                                System.out.println("ОШИБКА: Префикс не 0x3E");
                                return false;
                            }
                            crc = crc8(crc, tmpMsg[1]);
                            // The mask turns the signed byte into 0..255, so addresses above 127
                            // compare correctly.
                            if ((tmpMsg[1] & 0x00FF) != address){
                                System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                                return false;
                            }
                            crc = crc8(crc, tmpMsg[2]);
                            // Both sides are signed bytes, so 0xFD compares as -3 on each.
                            if (tmpMsg[2] != (byte) 0xFD){
                                System.out.println("ОШИБКА: Ответ не на ту команду");
                                return false;
                            }
                            crc = crc8(crc, tmpMsg[3]);
                            // The status is stored for getReadPageStatus before it is checked. A
                            // nonzero status is only printed, and parsing continues, so the call
                            // can still return true.
                            readPageStatus = tmpMsg[3];
                            if (tmpMsg[3] != 0)
                                System.out.println("ОШИБКА. Ошибка статуса. Статус " + String.valueOf(tmpMsg[3]));                                
                            crc = crc8(crc, tmpMsg[4]);
                            crc = crc8(crc, tmpMsg[5]);
                            // Both bytes are masked before they are combined. For example, 0x02
                            // and 0x01 give 0x0102 = 258. A pageNumber outside 0..65535 can never
                            // match.
                            int receivedPageNumber = (tmpMsg[4] & 0x00FF) + ((tmpMsg[5] & 0x00FF ) << 8);
                            if (receivedPageNumber != pageNumber){
                                System.out.println("ОШИБКА. Несоответствие запрошенной и принятой страниц");
                                return false;
                            }
                            //В итоге получим 64 байта данных
                            for (int j = 6; j < tmpMsg.length - 1; ++j) {
                                data[j-6] = tmpMsg[j];
                                crc = crc8(crc, tmpMsg[j]);
                            }
                            if ((byte)(crc & 0x00FF) != tmpMsg[70]){
                                System.out.println("ОШИБКА. Нарушена целостность данных.");
                                return false;
                            }
                            else
                            {
                                // Prints the elapsed milliseconds for a successful read.
                                long startMs = startTime.getTimeInMillis();
                                long pollMs = pollTime.getTimeInMillis();
                                long receiveMs = receiveTime.getTimeInMillis();
                                System.out.println(String.valueOf(receiveMs-startMs) + "   " + String.valueOf(receiveMs-pollMs));
                                return true;
                            }                            
                        }
                    }
                    //Ожидаем таймаута приёма пакета
                    while (!pckTimeout.isTimeout());
                    //Если дождались таймаута пакета, то, значит, он не пришёл.                     
                    Calendar receiveTime = GregorianCalendar.getInstance();
                    // Reached when some data arrived but the full 71 bytes were not pending before
                    // pckTimeout fired.
                    System.out.println("ОШИБКА: Сработал таймаут.");
                    long startMs = startTime.getTimeInMillis();
                    long pollMs = pollTime.getTimeInMillis();
                    long receiveMs = receiveTime.getTimeInMillis();
                    System.out.println(String.valueOf(receiveMs-startMs) + "   " + String.valueOf(receiveMs-pollMs));
                    //Выпоняем "сброс"
                    while (inputStream.read(tmpMsg) > 0);
                    return false;
                }
            } catch (IOException ex) {
                System.out.println("Ошибка. Критическая ошибка ввода-вывода при чтении потока");
                return false;
            }
        }
        // No byte arrived within waitAnswerInterval.
        System.out.println("ОШИБКА: Истекло время ожидания ответа.");
        return false;
    }
    

    /**
     * (FCh) Обработка FC команды Modbus. Соответствует записи на страниц по указанному адресу.
     * @param address Сетевой адрес модуля
     * @param pageNumber Номер страницы
     * @param data Исходящий массив данных.
     * @return true - если "ОК", в противном случае - false.
     */
    public synchronized boolean writePage(int address, int pageNumber, byte[] data, int key) {        
        while(!timeout35bit.isTimeout());
        try {
            System.out.println("--- Write -----------");
            inputStream.skip(inputStream.available());            
            // The frame is 74 bytes: 0x31, address, 0xFC, the page in little-endian order, the key
            // as four little-endian bytes, 64 data bytes at indexes 9..72, and a CRC over bytes
            // 0..72 at index 73. For example, key 0x12345678 goes out as 0x78 0x56 0x34 0x12.
            byte[] msg = new byte[74];
            msg[0] = (byte) 0x31;           //Первый байт - префикс
            msg[1] = (byte) address;        //Номер модуля в сети
            msg[2] = (byte) 0xFC;           //Номер команды
            msg[3] = (byte) pageNumber;     //Страница [младший байт]            
            msg[4] = (byte) (pageNumber >> 8);      //Старший байт 
            msg[5] = (byte) key;
            msg[6] = (byte) (key >> 8);
            msg[7] = (byte) (key >> 16);
            msg[8] = (byte) (key >> 24);
            //Заносим данные в телеграмму
            System.arraycopy(data, 0, msg, 9, 64);
            int crc = 0;
            //Считаем контрольную сумму
            for (int i = 0; i < msg.length - 1; i++) {
                crc = crc8(crc, msg[i]);
            }
            msg[msg.length-1] = (byte) (crc & 0x00FF);
            for (int i = 0; i < msg.length; i++) {
                System.out.printf("0x%X ", msg[i]);
            }
            System.out.println();
            //Выполняем запись телеграммы
            outputStream.write(msg);
            // The reply is 5 bytes: 0x3E, address, 0xFC, a status byte and the CRC.
            byte[] tmpMsg = new byte[5];
            // Each pass re-arms the answer timer and waits for another 5-byte reply. The method
            // leaves this loop only on status 0, a rejected reply, a timeout or an I/O error.
            waitAnswer:
            while (true) {      
                timeout.setTimeout(waitAnswerInterval);
                do {
                    if (inputStream.available() == tmpMsg.length) {
                        timeout.resetTimeout();
                        System.out.printf("WR: Полученое количество %d \n", inputStream.available());
                        crc = 0;
                        // Here the CRC over the first four bytes is checked before any field is
                        // examined, unlike the readers above.
                        for (int l = 0; l < tmpMsg.length - 1; l++) {
                            tmpMsg[l] = (byte) inputStream.read();
                            crc = crc8(crc, tmpMsg[l]);                            
                        }
                        tmpMsg[4] = (byte) inputStream.read();
                        System.out.printf("WR - ");
                        for (int l = 0; l < tmpMsg.length; l++) {
                            System.out.printf("0x%X ", tmpMsg[l]);
                        }
                        System.out.println();
                        if (tmpMsg[4] != (byte) (crc & 0x00FF)) {
                            System.out.println("ОШИБКА: Нарушена целостность данных");
                            System.out.printf("0x%X ", crc);
                            break waitAnswer;                            
                        }                       
                        System.out.println();
                        if (tmpMsg[0] != 0x3E) {
                            System.out.println("ОШИБКА: Префикс не 0x3E");
                            break waitAnswer;
                        }
                        // The mask makes the byte 0..255, as in readPage, so addresses above 127 match.
                        if ((tmpMsg[1] & 0x00FF) != address) {
                            System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                            break waitAnswer;
                        }
                        if (tmpMsg[2] != (byte)0xFC){
                            System.out.println("ОШИБКА: Ответ не на ту команду");
                            break waitAnswer;
                        }
                        // The switch is on the signed status byte. Status 0 re-arms the silence
                        // timer and succeeds. Status 1 and unknown values continue waitAnswer,
                        // which waits for a further reply without resending the frame.
                        switch (tmpMsg[3]) {
                            case 0:
                                System.out.println("Ура!!!");
                                timeout35bit.setTimeout(timeout35bitInterval);
                                return true;
                            case 1:
                                System.out.println("Упсссс ... :(");
                                continue waitAnswer;
                        }
                        System.out.println("Неизвестный статус !");
                        continue waitAnswer;
                    }
                } 
                while (!timeout.isTimeout());                                   
                // A timeout returns false without re-arming timeout35bit. A break from waitAnswer
                // instead reaches the re-arm after the try.
                return false;
            }            
        } catch (IOException ex) {
            Logger.getLogger(Decoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        timeout35bit.setTimeout(timeout35bitInterval);   
        return false;            
    }
    
    /**
     * (FEh) Обработка FE команды Modbus. Программный сброс модуля.
     * @param address Сетевой адрес модуля.
     * @param key Ключ сброса.
     * @return true - если "ОК", в противном случае - false.
     */
    public synchronized boolean softReset(int address, int key) {
        System.out.println("--- Reset -----------");
        while(!timeout35bit.isTimeout());
        try {
            inputStream.skip(inputStream.available());
            // The frame is eight bytes: 0x31, address, 0xFE, the key as four little-endian bytes
            // at indexes 3..6, and the CRC over bytes 0..6.
            byte[] msg = new byte[8];
            byte[] tmpMsg = new byte[5];
            msg[0] = (byte) 0x31;   //Префикс для всех команд 
            msg[1] = (byte) address;
            msg[2] = (byte) 0xFE;
            msg[3] = (byte) key;    //Первый байт ключа
            msg[4] = (byte) (key >> 8);  //Второй                        
            msg[5] = (byte) (key >> 16);  //Третий                                    
            msg[6] = (byte) (key >> 24);  //Четвёртый                         
            int crc = 0;
            for (int i = 0; i < msg.length - 1; i++) {
                crc = crc8(crc, msg[i]);
            }            
            msg[msg.length-1] = (byte) (crc & 0x00FF);
            for (int i = 0; i < msg.length; i++) {
                System.out.printf("0x%X ", msg[i]);
            }
            System.out.println();
            outputStream.write(msg);
            waitAnswer:
            while (true) {      
                timeout.setTimeout(waitAnswerInterval);
                do {
                    // The 5-byte reply is CRC-checked first, then its prefix, address and function
                    // 0xFE are checked, as in writePage.
                    if (inputStream.available() == tmpMsg.length) {
                        timeout.resetTimeout();
                        crc = 0;
                        for (int l = 0; l < tmpMsg.length - 1; l++) {
                            tmpMsg[l] = (byte)inputStream.read();
                            crc = crc8(crc, tmpMsg[l]);
                        }
                        tmpMsg[4] = (byte)inputStream.read();                        
                        for (int l = 0; l < tmpMsg.length; l++) {
                            System.out.printf("0x%X ", tmpMsg[l]);
                        }
                        System.out.println();
                        if (tmpMsg[4] != (byte) (crc & 0x00FF)) {
                            System.out.println("ОШИБКА: Нарушена целостность данных");
                            System.out.printf("скс = 0x%X \n", crc);
                            break waitAnswer;
                        }
                        if (tmpMsg[0] != 0x3E) {
                            System.out.println("ОШИБКА: Префикс не 0x3E");
                            break waitAnswer;
                        }
                        if ((tmpMsg[1] & 0x00FF) != address) {
                            System.out.println("ОШИБКА: Ответил не тот кого спрашивали");
                            break waitAnswer;
                        }
                        if (tmpMsg[2] != (byte)0xFE){ 
                            System.out.println("ОШИБКА: Ответ не на ту команду");
                            break waitAnswer;
                        }
                        // Status 0 reuses the answer timer for a 500 ms busy-wait before returning
                        // true, and it does not re-arm timeout35bit. Status 1 and unknown values
                        // wait for a further reply.
                        switch (tmpMsg[3]) {
                            case 0:
                                System.out.println("Ура!!!");
                                timeout.setTimeout(500);
                                while (!timeout.isTimeout());                                
                                return true;
                            case 1:
                                System.out.println("Упсссс ... :(");
                                continue waitAnswer;
                        }
                        System.out.println("Неизвестный статус !");
                        continue waitAnswer;                        
                    }
                } 
                while (!timeout.isTimeout());                                   
                // A timeout returns false without re-arming timeout35bit.
                return false;
            }            
        } catch (IOException ex) {
            Logger.getLogger(Decoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        timeout35bit.setTimeout(timeout35bitInterval);
        return false;
    }
    
    //Статус последнего чтения страницы
    public synchronized int getReadPageStatus() {
        // Returns the status byte of the last readPage reply that got as far as its status field.
        // It is sign-extended from byte, so 0x80 reads as -128, and it is 0 until such a reply
        // arrives.
        return readPageStatus;
    }

    
    
    //<editor-fold defaultstate="collapsed" desc="Ресурсы, константы, precompiled константы">
    
    static {
        // System.load needs an absolute path. The native serial library is taken from the working
        // directory, joined with the platform's separator and file name (rxtxSerial.dll on Windows,
        // librxtxSerial.so on Linux). If it cannot be loaded, the Error leaves the class
        // uninitialised and no Decoder can be created.
        String libraryDirectory = System.getProperty("user.dir");
        System.load(libraryDirectory + File.separator + System.mapLibraryName("rxtxSerial"));
    }
    
    /**
     * Both streams are set only by the constructor and are used by every exchange. They are never
     * null-checked before use.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Bounds the wait for an answer in the request methods. softReset also uses it for its 500 ms
     * pause after a successful reset.
     */
    private final Timeout timeout = new Timeout();
    /**
     * Shared across calls. Its fired state is what lets the next exchange start, so a path that
     * does not re-arm it lets the following call send at once.
     */
    private final Timeout timeout35bit = new Timeout();
    /**
     * These defaults are overwritten by setIntervals when the constructor runs.
     */
    private int timeout35bitInterval = 30;
    private int waitAnswerInterval = 500;
    private int readPageStatus;
    
    //</editor-fold>

    /**
     * Метод очистки входного потока.
     */
    synchronized public void clearInputStream() throws IOException {
        while (inputStream.read() >= 0);
    }
   
    /*
     * Таймер ожидания с флагом срабатывания.
     */    
    private class Timeout{        
        /**
         * Clears the flag and starts a new Timer, whose own thread sets the flag after i
         * milliseconds. isTimeout reads false until then.
         */
        public synchronized void setTimeout(int i) {
            timeoutFlag = false;
            timer = new Timer();
            timer.schedule(new TimerTask(){                  
                @Override
                public void run() {
                    System.out.println("timeout");
                    setTimeoutFlag();
                }
            }, i);
        }
        /**
         * Runs on the Timer thread. cancel ends that thread, and because the methods are
         * synchronized, the polling thread sees the new flag value.
         */
        private synchronized void setTimeoutFlag() {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            timeoutFlag = true;
        }
        /**
         * Cancels any pending timer and clears the flag, so isTimeout stays false until the next
         * setTimeout. A loop polling isTimeout must be left by other means after this call.
         */
        public synchronized void resetTimeout() {            
            if (timer != null) {
                timer.cancel();
            }            
            timer = null;
            timeoutFlag = false;
        }
        /**
         * Private to the inner class, but Decoder can still call it because both are in the same
         * top-level class. Callers spin on it in busy-wait loops.
         */
        private synchronized boolean isTimeout(){
            return timeoutFlag;
        }
        private Timer timer;
        private boolean timeoutFlag = false;
    }
    
    //Алгоритм расчёта CRC8
    private int crc8(int crc, byte character)
    {
        // Callers chain this function. They start with 0 and feed every frame byte in order, and
        // the low byte of the result is the trailing check byte. With crc in 0..255 the result
        // also stays in 0..255, so it can be compared directly with an int from read().
        byte feedback_bit;
        // The data byte is processed least significant bit first, one bit per pass, eight passes
        // in all.
        for (byte i = 0; i < 8; i++)
        {
            // The feedback bit is the XOR of the lowest bits of the data byte and the CRC.
            feedback_bit = (byte) ((character^crc) & 0x01);
            // For crc in 0..255, (crc ^ 0x18) >> 1 | 0x80 equals (crc >> 1) ^ 0x8C, which is the
            // reflected CRC-8 with polynomial 0x31. For example, crc8(0, 0x01) yields 0x5E after
            // the eight passes.
            if (feedback_bit == 1)
                crc = (crc^0x18)>>1 | 0x80;
            else 
                crc = crc>>1;
            // The & 0x7F drops the sign bit that >> copies into a negative byte, so 0x80 becomes
            // 0x40, not 0xC0.
            character = (byte) (character>>1 & 0x7F) ;
        }
        return crc;
    }
    
    /**
     * Converts the baud rate into the two millisecond intervals. A baudRate of 0 gives infinite
     * quotients, which the int casts turn into Integer.MAX_VALUE.
     */
    private synchronized void setIntervals(int baudRate) {
        //Интервалы в миллисекундах рассчитываются от скорости обмена
        double uSecond = 1000000.0d / baudRate;
        // Rounded to the nearest millisecond. At 9600 baud, 45000 / 9600 = 4.69, and adding 0.5
        // then truncating gives 5 ms. At 115200 baud the result is 0 ms.
        timeout35bitInterval = (int) ((45000.0d / baudRate) + 0.5);
        // uSecond, the bit time in microseconds, is added to 100.5 and the sum is truncated. At
        // 9600 baud, 100.5 + 104.17 gives 204 ms. At 115200 baud, 100.5 + 8.68 gives 109 ms.
        waitAnswerInterval = (int) (100.5 + uSecond);
    }

}
