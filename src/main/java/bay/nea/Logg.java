package bay.nea;

import android.util.Log;

/**
 * Logoló osztály, statikusan, mivel más nem instanciálja semmilyen formában.
 * Csak átadja a Log osztálynak a logolást.
 */
public class Logg {

    /**
     * a belsős logoló metódus
     *
     * @param data amit logolni kíván
     */
    public static void log(String data) {
        Log.d("Logger", data);
    }

    /**
     * rövid alak, ugyanaz, mint a log
     *
     * @param data amit logolni kíván
     */
    public static void m(String data) {
        log(data);
    }
}
