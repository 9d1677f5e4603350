/*
 * Checks that a scripting function built from its definition's default CODE runs and hands its
 * single input back unchanged. The default code must exist and is fixed in PRESET mode. One
 * anonymous SimpleFunction supplies a fixed Series as the only input, and evaluating the instance
 * must return that same Series.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ScriptingFunctionTest {

    /** The shipped WEB-INF/Template.groovy is the code a new script starts with; it compiles and runs. */
    @Test
    public void newScriptStartsFromTheShippedTemplate() throws Exception {
        // Set before the definition is built, so anything it reads from the app home comes from
        // the source tree's WEB-INF.
        App.setAppHome(new File("src/main/webapp/WEB-INF"));
        ScriptingFunctionDef def = new ScriptingFunctionDef();
        Map<String, PropertyDef> props = new HashMap<>();
        for (PropertyDef pd : def.getProperties())
            props.put(pd.getName(), pd);
        PropertyDef code = props.get(ScriptingFunction.CODE);
        assertNotNull(code.getDefaultValue());
        // PRESET pins the property to the default text, so the instance runs exactly the code a
        // new script starts with.
        code.moveToMode(PropertyMode.PRESET, code.getDefaultValue());

        final Series input = new Series("reads");
        Function f = def.createInstance(Collections.<Function>singletonList(new SimpleFunction(null, null, null) {
            @Override
            public String getName() {
                return "fixed";
            }

            @Override
            public Data evaluateEx(@SuppressWarnings("rawtypes") Map context) {
                return input;
            }
        }), props);
        // assertSame requires the identical Series object, not an equal one, so the script must
        // pass its input through untouched.
        assertSame(input, f.evaluate(new HashMap<String, Object>(), null));
    }
}
