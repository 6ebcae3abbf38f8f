package sensors14048;

import java.util.EventListener;

/**
 * Слушатель событий перепрошивки и записи/чтения таблицы датчика.
 * Реализуется вызывающей стороной и регистрируется в SensorCore20150520 или Sensor20150331.
 */
public interface Sensors14048Listener extends EventListener {

    public void firmwareUpdateBegin(Sensors14048Event ev);

    public void firmwareUpdateProgress(Sensors14048Event ev);

    public void firmwareUpdateComplete(Sensors14048Event ev);

    public void tableUpdateBegin(Sensors14048Event ev);

    public void tableUpdateProgress(Sensors14048Event ev);

    public void tableUpdateComplete(Sensors14048Event ev);
}
