/*
 * Stand-in for the listener of the com.countrypicker country-picker library (a variant of
 * roomorama's AndroidCountryPicker; not served by any registry).
 * a(...) is the obfuscated name of the selection callback LoginActivity implements.
 */
package com.countrypicker;

public interface CountryPickerListener {

    /**
     * Called when the user taps a country.
     *
     * @param name display name of the country in the default locale, e.g. "India"
     * @param code international dialling code, e.g. 91
     * @param iso  ISO 3166-1 alpha-2 region code, upper case, e.g. "IN"
     * @param flag the stand-in has no flag images and passes the region code again
     */
    void a(String name, int code, String iso, String flag);
}
