// SMS stand-in inside the stand-in backend: instead of sending a text message it prints the number
// and the message to the backend's log (stdout) and remembers the last code sent to each number.
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

final class Sms {
    private final Map<String, String> lastCodes = new LinkedHashMap<>(); // digits of +cc and cell -> code

    synchronized void sendOtp(String countryCode, String cell, String conferenceTitle, String code) {
        System.out.println("sms: to " + countryCode + " " + cell + ": " + code
                + " is your verification code for " + conferenceTitle + ".");
        String key = Store.digits(countryCode) + Store.digits(cell);
        lastCodes.remove(key); // keep the map in sending order
        lastCodes.put(key, code);
    }

    /** Last code sent to a number given as national part or as country code + number; null if none. */
    synchronized String lastCode(String number) {
        String wanted = Store.digits(number);
        String found = null;
        for (Map.Entry<String, String> e : lastCodes.entrySet()) {
            if (!wanted.isEmpty() && e.getKey().endsWith(wanted)) found = e.getValue();
        }
        return found;
    }
}
