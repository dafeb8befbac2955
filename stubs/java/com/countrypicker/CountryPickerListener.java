/*
 * Stand-in for the listener of the com.countrypicker country-picker library (a variant of
 * roomorama's AndroidCountryPicker; not served by any registry).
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
    void onSelectCountry(String name, int code, String iso, String flag);
}
