package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.FormatOptions;
import com.sl.surveyor.report.HtmlRenderer;
import com.sl.surveyor.utils.DataUtils;
import com.sl.util.Utils;
import com.sl.util.data.ColumnSortItem;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class behavior can be tailored based on instantiation. Can act as a plain
 * old 2d data table, with column headings. If linkSegement is blank, then the
 * TableData does not contain series data.
 */
public class TableData extends Data  {

    public enum TableSegment {
        ROWS, COLUMNS
    }

    /**
     * Which end of the table rows are trimmed from.
     */
    enum Location {
        TOP, BOTTOM
    }

    private static final long serialVersionUID = 1L;

    public static final int ALL_EVEN = 0;
    public static final int ALL_ODD = 1;
    public static final int ALTERNATE = 2;



    List<TableColumn> columnDefs;

    /**
     * Each row holds one cell per entry of columnDefs, in the same order. addRow enforces the
     * size, and column edits change every row alongside the definitions, so rows must be growable
     * lists.
     */
    List<List> rows;

    private boolean rowSummary = false;

    private boolean columnSummary = false;

    private TableSegment linkSegment;

    private boolean useConfigStyles = true;

    public TableData(String name, TableSegment linkSegment) {
        super(name);
        this.linkSegment = linkSegment;
        columnDefs = new ArrayList<TableColumn>();
        rows = new ArrayList<List>();
    }

    public TableData(String name) {
        this(name, (TableSegment) null);
    }

    public TableData(String name, boolean useConfigStyles) {
        this(name, (TableSegment) null);
        this.useConfigStyles = useConfigStyles;
    }

    /**
     * Clone given table, including data in it.
     *
     * @param td
     */
    public TableData(TableData td) {
        this(td, true);
    }

    /**
     * Clone given table, with or without the data in it.
     *
     * @param td
     * @param copyData
     */
    public TableData(TableData td, boolean copyData) {
        super(td);
        this.linkSegment = td.linkSegment;
        this.rowSummary = td.rowSummary;
        this.columnSummary = td.columnSummary;
        // The list is new but holds the same TableColumn objects as the source table.
        columnDefs = new ArrayList<TableColumn>(td.getColumnsDefs());
        rows = new ArrayList<List>();
        if (copyData) {
            for (int i = 0; i < td.getRowCount(); i++)
                rows.add(new ArrayList(td.getRow(i)));
        }
    }

    @Override
    public TableData copy() {
        return new TableData(this);
    }

    @Override
    public int size() {
        // Counts cells, e.g. 3 rows by 4 columns gives 12.
        return rows.size() * columnDefs.size();
    }

    /**
     * Names match ignoring case and the first match wins; -1 means not found.
     */
    public int getColumnNum(String name) {
        for (int i = 0; i < this.columnDefs.size(); i++) {
            TableColumn tc = this.columnDefs.get(i);
            if (tc.getName().equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public List<Object> getColumnValues(String columnName) {
        return getColumnValues(getColumnNum(columnName));

    }

    public List<Object> getColumnValues(int colNum) {

        List<Object> ret = new ArrayList<>();

        // An unknown column gives an empty list; any other out-of-range index throws.
        if (colNum == -1)
            return ret;

        for (int i = 0; i < this.rows.size(); i++) {
            ret.add(rows.get(i).get(colNum));
        }

        return ret;

    }

    private int getColumnNumWithException(String name) {
        int columnNum = getColumnNum(name);
        if (columnNum >= 0)
            return columnNum;

        throw new NoSuchElementException("There is no column named " + name);
    }

    /**
     * Add a column of type to the end of the table.
     *
     * @param name
     * @param type
     */
    public TableData addColumn(String name, Class<?> type) {
        addColumn(name, type, getColumnCount());
        return this;
    }

    /**
     * Add a column at the specific position (0 is the first colum), and pad the rows with null size.
     *
     * @param name
     * @param type
     * @param pos
     */
    public TableData addColumn(String name, Class<?> type, int pos) {
        addColumn(name, type, pos, null);
        return this;
    }

    /**
     * Add a column at the specified position, pad all rows with the given default value.
     *
     * @param name
     * @param type
     * @param pos
     * @param defVal
     */
    public TableData addColumn(String name, Class<?> type, int pos, Object defVal) {
        // A null default fits any column type.
        if (defVal != null) {
            if (!type.isInstance(defVal))
                throw new IllegalArgumentException("The type of the value " + defVal.getClass() + " does not match that of the column - " + type);
        }

        // -1 or any position past the last column appends, so with 3 columns pos 7 becomes 3.
        // Other negative values throw from List.add.
        if (pos == -1 || pos > (getColumnCount() - 1))
            pos = getColumnCount();

        for (List row : this.rows) {
            // Rows are padded at the same position the definition is inserted, keeping cells
            // aligned with definitions.
            row.add(pos, defVal);
        }
        columnDefs.add(pos, new TableColumn(name, type));
        return this;
    }

    /**
     * Set the columns for the table using the given map, name->column class.
     * This can only be done if there are no rows in the table. Cannot modify table once data added.
     *
     * @param columnSpec
     */
    public TableData addColumns(Map<String, Class<?>> columnSpec) {
        // Map iteration order sets the column order, so a LinkedHashMap gives a predictable
        // layout. Names are not checked for duplicates.
        if (this.rows.isEmpty()) {
            for (Map.Entry<String, Class<?>> entry : columnSpec.entrySet()) {
                this.columnDefs.add(new TableColumn(entry.getKey(), entry.getValue()));
            }
        } else
            throw new IllegalStateException("Cannot add table columns after data exists in the table");
        return this;
    }

    /**
     * Remove the column indicated by the position. If -1 then remove the last one.
     *
     * @param pos
     */
    public TableData removeColumn(int pos) {
        // Other out-of-range positions are ignored.
        if (pos == -1)
            pos = getColumnCount() - 1;

        if (pos >= 0 && pos < getColumnCount()) {
            for (List row : this.rows) {
                row.remove(pos);
            }
            this.columnDefs.remove(pos);
        }
        return this;
    }

    /**
     * Remove the column with the given name.
     *
     * @param name The column name.
     */
    public TableData removeColumn(String name) {
        return removeColumn(getColumnNumWithException(name));
    }

    /**
     * Returns a list of TableColumn objects that describes this table.
     *
     * @return
     */
    @Deprecated
    public List<TableColumn> getColumnsDefs() {
        // The live list; changes through it bypass the row padding done by addColumn and
        // removeColumn.
        return columnDefs;
    }

    /**
     * Retrieve the row at the given position, null if there is no such row.
     *
     * @param row
     * @return
     */
    public List getRow(int row) {
        // A negative index throws; an index past the end gives null.
        return ((row < getRowCount()) ? rows.get(row) : null);
    }

    /**
     * Add an empty row to the bottom of the table.
     */
    public int addEmptyRow() {
        // Returns the index of the new row, which is the last one.
        addRow(new ArrayList<Object>(Collections.nCopies(getColumnCount(), (Object) null)));
        return (this.rows.size() - 1);
    }

    public TableData addRow(int location, List columnData) {
        // Exactly one cell per column is required; types are not checked here.
        if (columnData.size() != this.columnDefs.size()) {
            throw new IllegalArgumentException("Size of row does not match #cols in table: " + columnData.size() + "!=" + this.columnDefs.size());
        }
        // -1 or a location past the end appends, and other negative values insert at the top. The
        // list is stored as given, so later changes to it by the caller show in the table.
        if (location > (this.rows.size() - 1) || location == -1)
            this.rows.add(columnData);
        else
            this.rows.add((location < 0 ? 0 : location), columnData);
        return this;
    }

    /**
     * Add the list of Object's as a row to the table.
     *
     * @param columnData
     */
    public TableData addRow(List columnData) {
        return addRow(-1, columnData);
    }

    /**
     * Get the rows object.
     *
     * @return
     */
    @Deprecated
    public List<List> getTableRows() {
        // The live list; trim and setValues replace it, so a reference kept from here can go
        // stale.
        return rows;
    }

    /**
     * Returns the number of columns for the table.
     *
     * @return
     */
    public int getColumnCount() {
        return columnDefs.size();
    }

    /**
     * Returns the number of rows in the table.
     *
     * @return
     */
    public int getRowCount() {
        return rows.size();
    }

    public Class<?> getColumnClass(int i) {
        return this.columnDefs.get(i).getType();
    }

    public String getColumnName(int i) {
        return this.columnDefs.get(i).getName();
    }

    public List<String> getColumnNames() {
        List<String> ret = new ArrayList<>();
        for (TableColumn tc : getColumnsDefs()) {
            ret.add(tc.getName());
        }
        return ret;
    }

    public Object getCell(int row, int col) {
        return rows.get(row).get(col);
    }

    public Object getCell(int row, String colName) {
        return getCell(row, getColumnNumWithException(colName));
    }

    public Object getCellWithDefault(int row, String colName, Object defaultValue) {
        // An unknown name throws NoSuchElementException; only a null cell falls back to the
        // default.
        return (getCell(row, getColumnNumWithException(colName))!=null ? getCell(row, getColumnNumWithException(colName)) : defaultValue);
    }

    /**
     * Set the value in the given column to the given value in the
     * given row. The value must match the column type or a type exception will
     * be generated.
     *
     * @param row  The row in the table.
     * @param col  The column in the table.
     * @param value The value of the object that will be put into the cell.
     */
    public TableData setCell(int row, int col, Object value) {
        setCell(row, col, value, false);
        return this;
    }

    /**
     * Set the value in the given column to the given value in the
     * given row. The value must match the column type or a type exception will
     * be generated. Forcefully sets the value if <b>force</b> is true.
     *
     * @param row  The row in the table.
     * @param col  The column in the table.
     * @param value The value of the object that will be put into the cell.
     */
    public TableData setCell(int row, int col, Object value, boolean force) {
        // Rows or columns past the end are ignored without error, while a negative index throws
        // from the list. Null is accepted in any column.
        if (row < getRowCount() && col < getColumnCount()) {

            // force skips both coercion and the type check.
            if (!force) {
                Class<?> colType = this.columnDefs.get(col).getType();
                if (value != null) {
                    // A number of another class is converted to the column's class, so 3.7 into an
                    // Integer column stores 3 because intValue truncates. Only Double, Integer,
                    // Float and Long columns are converted; other number types reach the type
                    // check as they are.
                    if (Number.class.isAssignableFrom(colType) && Number.class.isAssignableFrom(value.getClass()) && colType != value.getClass()) {
                        if (colType == Double.class)
                            value = ((Number)value).doubleValue();
                        else if (colType == Integer.class)
                            value = ((Number)value).intValue();
                        else if (colType == Float.class)
                            value = ((Number)value).floatValue();
                        else if (colType == Long.class)
                            value = ((Number)value).longValue();
                    } else if (Number.class.isAssignableFrom(colType) && value.getClass() == String.class) {
                        try {
                            // Strings are parsed as doubles first, so "12.9" into a Long column
                            // gives 12. An unparsable string stays a string and fails the check
                            // below.
                            if (colType == Double.class)
                                value = Double.valueOf((String)value);
                            else if (colType == Integer.class)
                                value = Double.valueOf((String)value).intValue();
                            else if (colType == Float.class)
                                value = Double.valueOf((String)value).floatValue();
                            else if (colType == Long.class)
                                value = Double.valueOf((String)value).longValue();
                        } catch (Exception e) {
                        }
                    } else if (colType == String.class && value.getClass() != String.class) {
                        value = String.valueOf(value);
                    }
                }
                // Nothing after this converts, so any value not handled above must already be an
                // instance of the column type.
                if (value != null && !colType.isInstance(value)) {
                    Class<?> valType = (value != null ? value.getClass() : null);
                    throw new IllegalArgumentException("The type of the value " + valType + " does not match that of the column - " + colType);
                }
            }
            // AnObject values are stored as their string form even when forced.
            if (value instanceof AnObject)
                value = value.toString();
            rows.get(row).set(col, value);
        }
        return this;
    }

    /**
     * Set the cell value for the column and row.
     *
     * @param row
     * @param colName
     * @param value
     */
    public TableData setCell(int row, String colName, Object value) {
        setCell(row, getColumnNumWithException(colName), value);
        return this;
    }

    /**
     * Indicate if row summaries are in the table.
     *
     * @param s
     */
    public TableData setRowSummary(boolean s) {
        this.rowSummary = s;
        return this;
    }

    public boolean hasRowSummary() {
        return rowSummary;
    }

    /**
     * Indicate if column summaries are in the table.
     *
     * @param s
     */
    public TableData setColumnSummary(boolean s) {
        this.columnSummary = s;
        return this;
    }

    public boolean hasColumnSummary() {
        return columnSummary;
    }

    /**
     * Sort on one or more tie-breaking columns, as described by colstr.
     *
     * @param colstr
     * @return
     */
    public TableData sort(String colstr) {
        if (this.getRowCount() == 0)
            return this;

        // The sort spec is parsed against the width of the first row; an empty table has already
        // returned.
        final List<ColumnSortItem> colList = Utils.getSortOrder(colstr, rows.get(0).size());

        // Collections.sort is stable, so rows equal on every key keep their order. The rows are
        // sorted in place.
        Collections.sort(this.rows, new Comparator<List>() {
            @Override
            public int compare(List list1, List list2) {

                int result = 0;
                for (ColumnSortItem cs : colList) {
                    int colNum = cs.getColumn();

                    // A sort column beyond the row ends the comparison as equal.
                    if (colNum >= list1.size())
                        return 0;

                    Object i1 = list1.get(colNum), i2 = list2.get(colNum);

                    // Order 1 sorts ascending; any other value swaps the operands for descending.
                    if (cs.getOrder() == 1)
                        result = DataUtils.compareObjects(i1, i2);
                    else
                        result = DataUtils.compareObjects(i2, i1);

                    if (result != 0)
                        break;

                }
                return result;
            }
        });

        return this;
    }

    public TableData suppressData(Collection<Integer> suppressIndices, boolean rows) {
        // Works on a full copy; this table is not changed. The parameter rows hides the field, so
        // copy.rows is the copy's list and rows alone is the flag.
        TableData copy = new TableData(this);

        copy.rowSummary = this.rowSummary;
        copy.columnSummary = this.columnSummary;

        int indexCount = rows ? copy.rows.size() : copy.columnDefs.size();

        // Indices are removed from the highest down, each once, so a removal does not shift the
        // ones still to come.
        Set<Integer> indices = new TreeSet<Integer>(Collections.reverseOrder());
        indices.addAll(suppressIndices);
        for (int suppressIndexInt : indices) {
            // Indices outside the table are skipped.
            if (suppressIndexInt < 0 || suppressIndexInt >= indexCount)
                continue;

            if (rows)
                copy.rows.remove(suppressIndexInt);
            else {
                copy.columnDefs.remove(suppressIndexInt);
                for (List row : copy.rows) {
                    row.remove(suppressIndexInt);
                }
            }
        }

        return copy;
    }

    /**
     * Produce HTML output.
     */

    String outputRows(String props, int format, ViewLogger vl) {
        // A rendering failure is printed and its message returned as the output instead of being
        // thrown.
        try
        {
            return HtmlRenderer.render(this, new FormatOptions(), vl, useConfigStyles);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    private void outputCell(DecimalFormat df, StringBuffer ret, Object content,
                            TableStyle style, Class<?> columnClass) {

        TableStyle oRS = new TableStyle(style);

        if (columnClass == Double.class) {
            ret.append("<td class='" + oRS.htmlClass + "'>");
            if (content != null && ((Double) content).isNaN())
                content = null;
            ret.append((content != null ? df.format(content) : ""));
        } else {
            ret.append("<td style='text-align:left'");
            ret.append(" class='" + oRS.htmlClass + "'");
            ret.append(">");
            if (content instanceof Platform)
                content = ((Platform) content).getName();
            ret.append((content != null ? content : ""));
        }
        ret.append("</td>");
    }

    String outputHeadings(String props) {
        StringBuffer ret = new StringBuffer();
        String sumColClass = "";
        String headingClass = "";

        // CSS classes are written only when the configuration asks for them.
        if (App.getConfig().getViewApplyStyleCSS()) {
            sumColClass = " class='sumcol'";
            headingClass = " class='heading'";
        }

        ret.append("<thead><tr>");

        if (props != null) {
            // props is a comma-separated list of extra heading cells placed before the table's own
            // columns.
            String[] precols = props.split(",");
            for (int i = 0; i < precols.length; i++) {
                ret.append("<th" + headingClass + ">" + precols[i] + "</th>");
            }
        }
        for (int j = 0; j < getColumnCount(); j++) {
            // With row summaries the last column is the summary and gets the sumcol class.
            if (j == getColumnCount() - 1 && hasRowSummary())
                ret.append("<th" + sumColClass + ">" + getColumnName(j) + "</th>");
            else
                ret.append("<th" + headingClass + ">" + getColumnName(j) + "</th>");
        }
        ret.append("</tr></thead>");
        return ret.toString();
    }

    public TableSegment getLinkSegment() {
        return linkSegment;
    }

    public void setLinkSegment(TableSegment linkSegment) {
        this.linkSegment = linkSegment;
    }

    /**
     * Rename the column with the given name. The name is not validated against
     * the column definitions, so there's some risk of duplicate column name.
     *
     * @param columnName
     * @param newName
     */
    public TableData renameColumn(String columnName, String newName) {
        int colIndex = getColumnNum(columnName);

        if (colIndex >= 0) {
            TableColumn c = columnDefs.get(colIndex);
            // A new TableColumn replaces the old one instead of being changed, so tables sharing
            // the old definition keep its name. Unknown names are ignored.
            columnDefs.set(colIndex, new TableColumn(newName, c.getType()));
        }
        return this;
    }

    /**
     * Rename the column given the column index. The name is not validated against
     * the column definitions, so there's some risk of duplicate column name.
     *
     * @param colIndex
     * @param newName
     */
    public TableData renameColumn(int colIndex, String newName) {
        // An out-of-range index throws.
        TableColumn d = columnDefs.get(colIndex);
        columnDefs.set(colIndex, new TableColumn(newName, d.getType()));
        return this;
    }

    @Override
    public String toString(ViewLogger vl) {
        // Get the default format view.
        try {
            // Rendering errors come back as text rather than as exceptions.
            return HtmlRenderer.render(this, new FormatOptions(), vl, useConfigStyles);
        } catch (Exception e) {
            e.printStackTrace();
            return "Error processing table: " + e.getMessage();
        }
    }

    @SuppressWarnings("rawtypes")
    public Map<String, TableDataColumn> getCols() {
        LinkedHashMap<String, TableDataColumn> ret = new LinkedHashMap<String, TableDataColumn>();
        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn tc = this.columnDefs.get(i);

            // For duplicate names the map keeps the first column's position but the last column's
            // value.
            ret.put(tc.getName(), new TableDataColumn(tc, this));
        }
        return ret;
    }

    public TableDataColumn findCol(String colName) {
        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn tc = this.columnDefs.get(i);

            // Unlike getColumnNum, this match is case-sensitive.
            if (tc.getName().equals(colName))
                return new TableDataColumn(tc, this);
        }
        return null;
    }

    public List getAt(int row) {
        return getRow(row);
    }

    public Object getAt(int row, int col) {
        return getCell(row, col);
    }

    public TableDataColumn getAt(String colName) {
        return findCol(colName);
    }

    /**
     * Adds the second table onto this one, returning this one when it is complete.
     * The 1st table can be empty. Columns of the 2nd table that are missing
     * from the 1st are added to it.
     *
     * @param t2
     * @return The first table, plus the second
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TableData add(TableData t2) {
        if (t2 == null)
            return this;

        // An empty t2 adds nothing, not even its extra columns.
        if (t2.getRowCount() == 0)
            return this;

        Map<String, Integer> colMap = new LinkedHashMap<String, Integer>();

        // Quick test to see if the two tables have the same columns.
        if (getColumnCount() == t2.getColumnCount()) {
            boolean different = false;
            for (int i = 0; i < getColumnCount(); i++) {

                TableColumn tc1 = this.columnDefs.get(i);
                TableColumn tc2 = t2.columnDefs.get(i);

                colMap.put(tc1.getName().toLowerCase(), i);

                if (tc1.getName().equalsIgnoreCase(tc2.getName()) == false
                        || !tc1.getType().equals(tc2.getType())) {
                    different = true;
                    break;
                }
            }

            // If it made it past the above, then these two tables have the same
            // columns and can assume row order is the same.
            if (!different) {
                // Same count, names equal ignoring case, and identical types in the same order.
                // The row lists of t2 are appended as they are, so both tables share them and no
                // type conversion happens.
                rows.addAll(t2.rows);
                return this;
            }
        }

        // Not the same, copy columns from main table.
        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn tc = this.columnDefs.get(i);
            colMap.put(tc.getName().toLowerCase(), i);
        }

        // Add any new columns found in the second table.
        for (TableColumn tc : t2.columnDefs) {
            // Columns are matched by name ignoring case. Unmatched ones are appended in t2's
            // order, and addColumn pads existing rows with null. E.g. this [A, B] plus t2 [b, C]
            // gives [A, B, C], and a t2 row (1, 2) becomes (null, 1, 2).
            int colNum = getColumnNum(tc.getName());
            if (colNum == -1) {
                addColumn(tc.getName(), tc.getType());
                colNum = getColumnCount() - 1;
            }
            colMap.put(tc.getName().toLowerCase(), colNum);
        }

        // For each row of the second table, add empty values to the corresponding new row.
        // And add the value from the 2nd tables row to the corresponding colNum.
        for (List t2Row : t2.getTableRows()) {
            List<Object> row = new ArrayList<Object>(Collections.nCopies(getColumnCount(), (Object) null));

            for (int i = 0; i < t2.getColumnCount(); i++) {
                String colName = t2.columnDefs.get(i).getName();
                Integer col = colMap.get(colName.toLowerCase());
                // Every t2 column name was put in colMap above, so this branch is not reached.
                if (col == null) {
                    throw new IllegalArgumentException("SHOULD NEVER HAPPEN - COULD NOT FIND COLUMN: " + colName);
                } else {
                    // A value that convertTypeIfNeeded cannot handle throws here, leaving columns
                    // already added and earlier rows already appended in place.
                    row.set(col, convertTypeIfNeeded(columnDefs.get(col).getType(), t2Row.get(i)));
                }
            }

            addRow(row);
        }
        return this;
    }

    /**
     * Convert the object to the given type for a cell of the table.
     *
     * @param returnType
     * @param o
     * 
     * @return
     */
    @SuppressWarnings({"unchecked"})
    private Object convertTypeIfNeeded(Class returnType, Object o) {
        // Null and values already of the target class are returned unchanged. A failed string
        // parse also returns the original string, and addRow does not check types. Targets without
        // a branch, such as Float or Boolean, throw IllegalArgumentException.
        Object ret = o;
        if (o != null && !returnType.equals(o.getClass())) {
            Class<?> objectType = o.getClass();

            // Comparable columns take strings and Number columns take doubles.
            if (returnType == Comparable.class)
                returnType = String.class;
            else if (returnType == Number.class)
                returnType = Double.class;

            if (returnType == String.class) {
                // BigDecimal goes through float, so 123456789 becomes "1.23456792E8".
                if (objectType == BigDecimal.class)
                    ret = "" + ((BigDecimal) o).floatValue();
                else
                    ret = "" + o;
            } else if (returnType == Number.class && o instanceof Number)
                ret = o;
            else if (returnType == Integer.class && o instanceof Number)
                ret = Integer.valueOf(((Number) o).intValue());
            else if (returnType == Double.class && o instanceof Number)
                ret = (((Number) o).doubleValue());
            else if (returnType == Long.class && o instanceof Number)
                ret = (((Number) o).longValue());
            else if (returnType == Number.class && objectType == String.class) {
                try {
                    ret = Double.valueOf((String) o);
                } catch (Exception e) {
                }
            } else if (returnType == Integer.class && objectType == String.class) {
                try {
                    // Everything from the first dot is dropped before parsing, so "12.9" gives 12,
                    // truncated rather than rounded, and "1e3" fails and stays a string.
                    ret = Integer.valueOf(((String) o).replaceFirst("\\..*", ""));
                } catch (Exception e) {
                }
            } else if (returnType == Double.class && objectType == String.class) {
                try {
                    ret = Double.valueOf((String) o);
                } catch (Exception e) {
                }
            } else if (returnType == Long.class && objectType == String.class) {
                try {
                    ret = Long.valueOf(((String) o).replaceFirst("\\..*", ""));
                } catch (Exception e) {
                }
            } else if (returnType == Date.class && o instanceof Number)
                ret = new Date(((Number) o).longValue());
            else if (returnType == Date.class && objectType == String.class) {
                try {
                    // Numbers become dates as milliseconds since the epoch. Strings use the
                    // Date(String) parser and stay strings when it fails.
                    ret = new Date((String) o);
                } catch (Exception e) {
                }
            } else if (returnType == String.class)
                ret = o.toString();
            else
                throw new IllegalArgumentException("Could not convert object: " + o + " to " + returnType.getClass() + ". It is a " + o.getClass());
        }
        return ret;
    }

    /**
     * Same as {@link #getMultiSeries()}.
     *
     * @return
     */
    public SeriesArray getSeriesArray() {
        return getMultiSeries();
    }

    /**
     * Return the table converted into a multi series. The table must have a
     * date column to be converted. Without a text column, each numeric column
     * becomes a series. With a text column, the first text column is treated as
     * the instance, and the first numeric column as the value for that instance.
     *
     * @return
     */
    public SeriesArray getMultiSeries() {
        int dateCol = -1;
        int instanceCol = -1;
        List<Integer> dataCols = new ArrayList<Integer>();

        Map<Integer, Series> colToSeriesMap = new LinkedHashMap<Integer, Series>();
        Map<String, Series> instanceToSeriesMap = new HashMap<String, Series>();

        SeriesArray ret = new SeriesArray(getName());

        // Only the first String column and the first Date column are used. Double, Integer,
        // Float and Long columns are data columns, while other types are ignored.
        for (int i = 0; i < columnDefs.size(); i++) {
            if (getColumnsDefs().get(i).getType() == String.class && instanceCol == -1)
                instanceCol = i;
            else if (getColumnsDefs().get(i).getType() == Date.class && dateCol == -1) {
                dateCol = i;
            } else if (getColumnsDefs().get(i).getType() == Double.class ||
                    getColumnsDefs().get(i).getType() == Integer.class ||
                    getColumnsDefs().get(i).getType() == Float.class ||
                    getColumnsDefs().get(i).getType() == Long.class)
                dataCols.add(i);
        }

        // A table without a date column returns an empty SeriesArray whose name carries the
        // message, rather than throwing.
        if (dateCol == -1)
            return new SeriesArray("Cannot create Multi-Series from a table with no date column");

        if (instanceCol == -1)
        {
            for (Integer col : dataCols)
            {
                Series s = new Series(getColumnName(col));
                s.setAttributes(this);
                s.setMetric(new Metric(s.getName()));
                colToSeriesMap.put(col, s);
            }
        }

        for (int i = 0; i < getRowCount(); i++) {
            Object dateCell = getCell(i, dateCol);


            // Rows whose date cell is not a Date are skipped, as are value cells that are not
            // numbers.
            if (dateCell instanceof Date)
            {
                if (instanceCol == -1)
                {
                    for (Map.Entry<Integer, Series> valuePair : colToSeriesMap.entrySet()) {
                        Object valCell = getCell(i, valuePair.getKey().intValue());

                        if (valCell instanceof Number) {
                            valuePair.getValue().addOrUpdate((Date) dateCell, ((Number) valCell).doubleValue());
                        }
                    }
                }
                else
                {
                    Object instance = getCell(i, instanceCol);
                    if (instance instanceof String)
                    {
                        // One series per distinct instance string, found by exact match.
                        Series s = instanceToSeriesMap.get((String) instance);
                        if (s == null)
                        {
                            s = new Series((String)instance);
                            s.setObject(new AnObject((String) instance, ObjectType.INSTANCE, getTopLevel()));
                            s.setInterval(getInterval());
                            s.setMetric(getMetric());
                            instanceToSeriesMap.put((String)instance, s);
                        }

                        // With an instance column only the first data column is read. If there is
                        // none, get(0) throws IndexOutOfBoundsException on the first row with a
                        // date and a string instance.
                        Object valCell = getCell(i, dataCols.get(0).intValue());
                        if (valCell instanceof Number)
                            s.addOrUpdate((Date)dateCell, (Number)valCell);
                    }
                }
            }
        }

        // Series without data are dropped. Column series follow column order; instance series come
        // from a HashMap and have no set order.
        if (instanceCol == -1)
        {
            for (Map.Entry<Integer, Series> valuePair : colToSeriesMap.entrySet())
            {
                    Series s = valuePair.getValue();
                    if (s.hasData())
                        ret.add(valuePair.getValue());
            }
        }
        else
            for (Series s : instanceToSeriesMap.values())
            {
                if (s.hasData())
                    ret.add(s);
            }

        ret.setAttributes(this);

        return ret;
    }

    /**
     * Debug the table's contents, including header, up to the given row index.
     * @param limit Last row index to display.
     */
    @Override
    public void debugContents(int limit) {
        ViewLogger vl = ViewLogger.get();
        // Nothing is built unless debug logging is on.
        if (vl.isDebugEnabled())
        {
            // Print headers:
            StringBuilder ret = new StringBuilder();
            for (TableColumn tc : getColumnsDefs())
            {
                ret.append(", " + tc.getName() +"[" + tc.getType().getSimpleName() + "] ");
            }
            vl.debug(ret.toString());

            // limit is an inclusive index, so limit 0 prints one row.
            for (int rowIndex=0; rowIndex < getRowCount() && rowIndex <= limit; rowIndex++)
            {
                ret = new StringBuilder();
                for (int colIndex=0; colIndex < getColumnCount(); colIndex++)
                {
                    Object content =  getCell(rowIndex, colIndex);
                    if (content==null)
                        ret.append(",");
                    else
                    {
                        if (getColumnClass(colIndex)==Double.class)
                            ret.append("," + content.toString());
                        else
                            ret.append("," + content.toString());
                    }
                }
                vl.debug(ret.toString());
            }
        }
    }

    @Override
    public void debugInfo() {
        ViewLogger vl = ViewLogger.get();
        if (vl.isDebugEnabled())
        {
            super.debugInfo();
            vl.debug("[Rows=" + getRowCount() + ", Cols=" + getColumnCount() + "]");
        }
    }

    /**
     * Iterate over the rows, each wrapped as a TableRow that knows the column names.
     */
    @Override
    public Iterator<List<?>> iterator() {
        // The outer list is built up front, so rows added or removed later do not change an
        // iterator already handed out. Column names are taken at call time.
        List<List<?>> ret = new ArrayList<List<?>>();
        List<String> colNames = getColumnNames();
        for (List row : getTableRows()) {
            ret.add(new TableRow(colNames, row));
        }
        return ret.iterator();
    }

    @Override
    public TableData toTable() {
        return this;
    }

    /**
     * Swap rows and columns. The first column's values become the column names;
     * the other column names become the first cell of each row.
     *
     * @return The transposed table.
     */
    public TableData transpose() {
        TableData ret = new TableData(getName());
        ret.setAttributes(this);

        Set<Class> colTypes = new HashSet<Class>();
        // Column 0 holds the row labels, so only columns 1 onward decide the value type.
        for (int col = 1; col < getColumnCount(); col++)
            colTypes.add(getColumnClass(col));

        // Keep the value type only if all value columns share it.
        boolean singleType = colTypes.size() == 1;
        Class classType = singleType ? colTypes.iterator().next() : String.class;

        ret.addColumn("", String.class);
        for (int row = 0; row < getRowCount(); row++)
            ret.addColumn(getCell(row, 0).toString(), classType);

        for (int col = 1; col < getColumnCount(); col++) {
            ret.addEmptyRow();
            // Source column col lands in row col - 1 because column 0 became the headings. force
            // skips the type check.
            ret.setCell(col - 1, 0, getColumnName(col), true);
            for (int row = 0; row < getRowCount(); row++)
                ret.setCell(col - 1, row + 1, getCell(row, col), true);
        }
        ret.setAttributes(this);
        return ret;
    }

    /**
     * Remove the given number of rows from the bottom of the table.
     *
     * @param count
     */
    public TableData trim(int count) {
        return trim(count, Location.BOTTOM);
    }

    /**
     * Remove the given number of rows from the top of the table if position
     * is "top", otherwise from the bottom.
     *
     * @param count
     * @param position
     */
    public TableData trim(int count, String position) {
        // Any position other than "top" in any case, including null, trims from the bottom.
        return trim(count, "top".equalsIgnoreCase(position) ? Location.TOP : Location.BOTTOM);
    }

    private TableData trim(int count, Location position) {
        int start = 0;
        // count must be between 0 and the row count, otherwise subList throws. With 10 rows,
        // trim(3) keeps rows 0 to 6 and trim(3, "top") keeps rows 3 to 9.
        int end = getRowCount() - count;
        if (position == Location.TOP) {
            start += count;
            end = getRowCount();
        }
        // The field gets a new list, so a list obtained earlier from getTableRows no longer
        // reflects this table.
        rows = new ArrayList<List>(rows.subList(start, end));
        return this;
    }

    /**
     * Remove the rows from start to end, both inclusive. An end of -1 means the last row.
     *
     * @param start
     * @param end
     */
    public TableData removeRows(int start, int end) {
        // end is made exclusive for subList. With 5 rows, removeRows(1, 3) removes rows 1 to 3 and
        // leaves 2.
        if (end == -1)
            end = rows.size();
        else
            end++;

        // An out-of-bounds range is ignored as a whole rather than clipped, so removeRows(1, 5) on
        // 5 rows removes nothing. subList.clear keeps the same list object.
        if (start >= 0 && start < rows.size() && end >= 1 && end <= rows.size() && end > start)
            rows.subList(start, end).clear();
        return this;
    }

    /**
     * Remove the row at the given position. If -1 then remove the last one.
     *
     * @param row
     */
    public TableData removeRow(int row) {
        if (row == -1)
            row = rows.size() - 1;

        if (row >= 0 && row < rows.size())
            rows.remove(row);
        return this;
    }

    public TableData changeColumnType(String column, Class newType) {
        // An unknown name gives -1, and columnDefs.get throws IndexOutOfBoundsException.
        return changeColumnType(getColumnNum(column), newType);
    }

    public TableData changeColumnType(int column, Class type) {
        return changeColumnType(column, type, true);
    }

    /**
     * Change the type of the column, optionally converting the existing values.
     * Values that cannot be converted are set to null.
     *
     * @param column
     * @param newType
     * @param convert
     */
    public TableData changeColumnType(int column, Class newType, boolean convert) {
        TableColumn existingDef = columnDefs.get(column);
        if (existingDef.getType() != newType) {
            // A new TableColumn replaces the definition before the loop, so tables sharing the old
            // one keep its type, and each setCell below checks and coerces against the new type.
            // With convert false, existing cells keep their old objects under the new type.
            columnDefs.set(column, new TableColumn(existingDef.getName(), newType));
            if (convert) {
                for (int row = 0; row < getRowCount(); row++) {
                    Object value = getCell(row, column);
                    try {
                        // An unparsable string comes back unchanged and setCell refuses it, e.g.
                        // "abc" into a Double column; that cell is set to null like one whose
                        // conversion throws.
                        setCell(row, column, convertTypeIfNeeded(newType, value));
                    } catch (Exception e) {
                        setCell(row, column, null);
                    }
                }
            }
        }
        return this;
    }

    public TableData moveColumn(String from, int to) {
        // An unknown name gives -1, which moveColumn(int, int) takes as the last column.
        return moveColumn(getColumnNum(from), to);
    }

    /**
     * Move a column to a new position. -1 for either means the last column.
     *
     * @param from
     * @param to
     */
    public TableData moveColumn(int from, int to) {
        if (from == -1)
            from = columnDefs.size() - 1;
        if (to == -1)
            to = columnDefs.size() - 1;

        if (from < 0 || from > columnDefs.size())
            throw new IndexOutOfBoundsException("Source column is less than zero or greater than " + (columnDefs.size() - 1));
        if (to < 0 || to >= columnDefs.size())
            throw new IndexOutOfBoundsException("Destination column is less than zero or greater than " + (columnDefs.size() - 1));

        if (from != to) {
            TableColumn srcColDef = columnDefs.get(from);
            columnDefs.remove(from);
            // The source is removed before inserting, so to is the final index: columns A, B, C, D
            // with moveColumn(0, 2) give B, C, A, D. Every row is moved the same way to stay
            // aligned with the definitions.
            columnDefs.add(to, srcColDef);
            for (List row : rows) {
                Object srcObj = row.get(from);
                row.remove(from);
                row.add(to, srcObj);
            }
        }
        return this;
    }

    public TableData leftShift(List row) {
        return addRow(row);
    }

    public TableData leftShift(TableData table) {
        return add(table);
    }

    /**
     * Replace the table's rows with the given ones. Rows whose size does not
     * match the column count are skipped.
     *
     * @param _data
     */
    public TableData setValues(List<TableRow> _data) {
        rows = new ArrayList<List>();
        for (TableRow row : _data) {
            // Rows of the wrong width are dropped without error; matching rows are stored as the
            // TableRow objects themselves.
            if (getColumnCount() == row.size())
                addRow(row);
        }
        return this;
    }
}
