// Stand-in for io.keikai.api.model.CellStyle (Keikai spreadsheet, served by no registry): a POI cell style.
package io.keikai.api.model;

public class CellStyle {
    private final org.apache.poi.ss.usermodel.CellStyle style;

    public CellStyle(org.apache.poi.ss.usermodel.CellStyle style) {
        this.style = style;
    }

    /** The format code, e.g. "General", "0.00" or "m/d/yy h:mm". */
    public String getDataFormat() {
        return style.getDataFormatString();
    }
}
