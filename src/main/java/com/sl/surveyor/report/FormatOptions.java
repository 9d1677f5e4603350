/*
 * Holds table output settings in public fields that callers read and set directly; toString lists
 * every field for logging.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.data.TableData;

public class FormatOptions {
	public String nodata = "No Data Found";
	public String heading;
	public String delimiter;
	public boolean displayColumnNames = true;
	public boolean formatting = true;
	public boolean transpose = false;
	public String simpleLinks;
	public String hideColumns;
	public int hideColumnOffset;
	/**
	 * Both break limits default to the largest int, so no real row or column count reaches them
	 * unless set.
	 */
	public int columnsBeforeBreak = Integer.MAX_VALUE;
	public int rowsBeforeBreak = Integer.MAX_VALUE;
	public TableData.TableSegment breakPriority = TableData.TableSegment.ROWS;

	@Override
	public String toString() {
		return "FormatOptions [nodata=" + nodata + ", heading=" + heading + ", delimiter=" + delimiter + ", displayColumnNames=" + displayColumnNames + ", formatting=" + formatting + ", transpose="
				+ transpose + ", simpleLinks=" + simpleLinks + ", hideColumns=" + hideColumns + ", hideColumnOffset=" + hideColumnOffset + ", columnsBeforeBreak=" + columnsBeforeBreak + ", rowsBeforeBreak="
				+ rowsBeforeBreak + ", breakPriority=" + breakPriority + "]";
	}

}
