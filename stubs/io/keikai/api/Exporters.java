// Stand-in for io.keikai.api.Exporters (Keikai spreadsheet, served by no registry).
package io.keikai.api;

public final class Exporters {

    private Exporters() {
    }

    /** Writes .xlsx. */
    public static Exporter getExporter() {
        return new Exporter(false);
    }

    /** "xls" writes the old binary format, anything else .xlsx. */
    public static Exporter getExporter(String type) {
        return new Exporter("xls".equalsIgnoreCase(type));
    }
}
