// Stand-in for io.keikai.api.Importers (Keikai spreadsheet, served by no registry).
package io.keikai.api;

public class Importers {

    /** Reads .xls and .xlsx alike. */
    public static Importer getImporter() {
        return new Importer();
    }
}
