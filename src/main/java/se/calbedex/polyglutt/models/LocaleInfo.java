/*
 * Pairs a locale code with its display name.
 */
package se.calbedex.polyglutt.models;

public class LocaleInfo {
    public String code;
    public String name;

    public LocaleInfo(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
