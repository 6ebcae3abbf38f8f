/*
 * Carries the state of a firmware or table update to Sensors14048Listener callbacks. It holds a
 * message, plus a current counter with its lower and upper bounds for each of the two operations.
 * The sender sets whichever counters apply through the setters before handing the event over.
 * Listeners read them back through the getters, and any counter that was never set reads as 0.
 */
package sensors14048;

import java.util.EventObject;

/**
 * Событие датчика: счётчики хода перепрошивки и таблицы с их границами, и сообщение.
 */
public class Sensors14048Event extends EventObject {

    /**
     * The message defaults to empty, so after the one-argument constructor getMessage returns ""
     * rather than null.
     */
    private String message = "";
    private int firmwareProgressCounter;
    private int firmwareProgressCounterMinValue;
    private int firmwareProgressCounterMaxValue;
    /**
     * The table counters are kept apart from the firmware counters, so one event type serves both
     * operations without mixing their values.
     */
    private int tableProgressCounter;
    private int tableProgressCounterMinValue;
    private int tableProgressCounterMaxValue;

    public Sensors14048Event(Object source) {
        super(source);
    }

    public Sensors14048Event(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getFirmwareProgressCounter() {
        return firmwareProgressCounter;
    }

    public void setFirmwareProgressCounter(int counter) {
        firmwareProgressCounter = counter;
    }

    public int getFirmwareProgressCounterMinValue() {
        return firmwareProgressCounterMinValue;
    }

    public void setFirmwareProgressCounterMinValue(int min) {
        firmwareProgressCounterMinValue = min;
    }

    public int getFirmwareProgressCounterMaxValue() {
        return firmwareProgressCounterMaxValue;
    }

    public void setFirmwareProgressCounterMaxValue(int max) {
        firmwareProgressCounterMaxValue = max;
    }

    public int getTableProgressCounter() {
        return tableProgressCounter;
    }

    public void setTableProgressCounter(int counter) {
        tableProgressCounter = counter;
    }

    public int getTableProgressCounterMinValue() {
        return tableProgressCounterMinValue;
    }

    public void setTableProgressCounterMinValue(int min) {
        tableProgressCounterMinValue = min;
    }

    public int getTableProgressCounterMaxValue() {
        return tableProgressCounterMaxValue;
    }

    public void setTableProgressCounterMaxValue(int max) {
        tableProgressCounterMaxValue = max;
    }
}
