/*
 * Holds one update manifest's fields, with the notes defaulting to empty.
 */
package tv.valbevio.app;

/** Parsed manifest. */
final class Updater$Info {
    String version, url, notes = "",
           sha256;
    int code;
    long size;
}
