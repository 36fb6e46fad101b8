/*
 * Fixed set of languages, each carrying a two-letter code string that getCountryCode returns
 * exactly as listed.
 */
package com.fenlalio.slavesdk;

public enum Language {
    ENGLISH("EN", "windows-1251"),
    GERMAN("DE", "windows-1252"),
    ITALIAN("IT", "windows-1251"),
    SPANISH("ES", "windows-1252"),
    FRENCH("FR", "windows-1252"),
    CROATIAN("HR", "windows-1250"),
    ROMANIAN("RO", "windows-1250"),
    CZECH("CS", "windows-1250"),
    PORTUGUESE("PT", "windows-1252"),
    BULGARIAN("BG", "windows-1251"),
    SWEDISH("SE", "windows-1252"),
    GREEK("GR", "windows-1253"),
    DUTCH("DU", "windows-1252"),
    LATVIAN("LV", "windows-1257"),
    ICELANDIC("IS", "windows-1252"),
    SLOVENIAN("SL", "windows-1250"),
    LITHUANIAN("LT", "windows-1257"),
    POLISH("PL", "windows-1250"),
    HUNGARIAN("HU", "windows-1250"),
    NORWEGIAN("NO", "windows-1252");

    /**
     * Assigned only in the private constructor, so each constant's code never changes; some codes,
     * such as "DU" and "GR", differ from the usual two-letter language names.
     */
    private String countryCode;

    private Language(String countryCode, String charsetName) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return this.countryCode;
    }
}
