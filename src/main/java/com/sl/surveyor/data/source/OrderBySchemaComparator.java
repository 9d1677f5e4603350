package com.sl.surveyor.data.source;

import com.sl.util.Utils;

import java.util.Comparator;
import java.util.List;

/**
 * @description Compares SqlQuery objects by their schema field, in the order of the given schema list;
 * queries with the same schema are ordered by platform.
 */
public class OrderBySchemaComparator implements Comparator<SqlQuery> {
    private final List<String> schemaStrings;

    public OrderBySchemaComparator(List<String> schemaStrings) {
        this.schemaStrings = schemaStrings;
    }

    @Override
    public int compare(SqlQuery query1, SqlQuery query2) {
        String query1Schema = query1.getSchema();
        String query2Schema = query2.getSchema();

        // Equal schemas, including both null, fall back to platform order.
        if (Utils.equals(query1Schema, query2Schema)) {
            return query1.getPlatform().compareTo(query2.getPlatform());
        }
        else if (query1Schema == null) {
            return 1;
        }
        else if (query2Schema == null) {
            return -1;
        }
        else {
            // A schema not in the list gets index -1 and sorts before listed ones. Indices are at
            // least -1, so the difference cannot overflow.
            int query1Index = schemaStrings.indexOf(query1Schema);
            int query2Index = schemaStrings.indexOf(query2Schema);
            if (query1Index == query2Index) {
                // Distinct unlisted schemas are ordered by name.
                return query1Schema.compareTo(query2Schema);
            }
            return Integer.signum(query1Index - query2Index);
        }
    }
}
