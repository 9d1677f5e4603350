package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertEquals;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArithmeticFunctionTest {

    /** A function that returns the given data. */
    private static Function returning(final Data data) {
        return new SimpleFunction(null, null, null) {
            @Override
            public String getName() {
                return "fixed";
            }

            @Override
            public Data evaluateEx(@SuppressWarnings("rawtypes") Map context) {
                return data;
            }
        };
    }

    /** An arithmetic function over the inputs with the expression and, unless null, the missing value preset. */
    private static Function arithmetic(String expression, Double missingValue, Function... inputs) throws Exception {
        ArithmeticFunctionDef def = new ArithmeticFunctionDef();
        Map<String, PropertyDef> props = new HashMap<>();
        for (PropertyDef pd : def.getProperties())
            props.put(pd.getName(), pd);
        props.get(ArithmeticFunction.EXPRESSION).moveToMode(PropertyMode.PRESET, expression);
        if (missingValue != null)
            props.get(ArithmeticFunction.MISSING_VALUE).moveToMode(PropertyMode.PRESET, missingValue);
        return def.createInstance(Arrays.asList(inputs), props);
    }

    private static Series series(String name, double... values) {
        Series s = new Series(name);
        for (int i = 0; i < values.length; i++)
            s.addOrUpdate(new Date(1000L * i), values[i]);
        return s;
    }

    /** The expression is evaluated for each interval with a and b bound to the two inputs' values. */
    @Test
    public void expressionCombinesTwoSeries() throws Exception {
        Function f = arithmetic("(a + b) * 2 / sqrt(b)", null, returning(series("reads", 1, 2, 3)), returning(series("writes", 1, 4, 9)));

        Series result = (Series) f.evaluate(new HashMap<String, Object>(), null);
        assertEquals(3, result.size());
        assertEquals(4.0, result.getValues().getY(0).doubleValue(), 1e-9);
        assertEquals(6.0, result.getValues().getY(1).doubleValue(), 1e-9);
        assertEquals(8.0, result.getValues().getY(2).doubleValue(), 1e-9);
    }

    /** With a missing value, a first input that yields nothing gives the missing value as 'a'. */
    @Test
    public void missingFirstInputStandsInAsA() throws Exception {
        Function f = arithmetic("b - a", 1.0, returning(null), returning(series("writes", 5, 7)));

        Series result = (Series) f.evaluate(new HashMap<String, Object>(), null);
        assertEquals(4.0, result.getValues().getY(0).doubleValue(), 1e-9);
        assertEquals(6.0, result.getValues().getY(1).doubleValue(), 1e-9);
    }

    /** On category data, text after '=' names the computed column and is not evaluated. */
    @Test
    public void categorySuffixNamesTheComputedColumn() throws Exception {
        CategoryData cd = new CategoryData("reads");
        cd.add(3.0, "host1", "reads");
        Function f = arithmetic("a * 2=double", null, returning(cd));

        CategoryData result = (CategoryData) f.evaluate(new HashMap<String, Object>(), null);
        assertEquals(6.0, result.getCategory().getValue("host1", "double").doubleValue(), 1e-9);
    }
}
