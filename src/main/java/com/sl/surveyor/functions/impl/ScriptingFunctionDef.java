package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Defines the "scripting" function: it declares the code, library-script and var1 to var6
 * properties and creates ScriptingFunction instances bound to this definition.
 */
public class ScriptingFunctionDef extends SimpleFunctionDef   {
    private static final Logger logger = Logger.getLogger(ScriptingFunctionDef.class.getName());

    public ScriptingFunctionDef() {
        this("Scripting");
    }

    public ScriptingFunctionDef(String functionDefName) {
        super(functionDefName);

        String defaultScript = null;
        try {
            // The code default is the text of Template.groovy in the application home. If reading
            // fails, the warning is logged and the default stays null, and ScriptingFunction falls
            // back to library-script whenever code has no value.
            defaultScript = FileUtils.loadFromFile(new File(App.getAppHome(), "Template.groovy"));
        } catch (IOException e) {
            logger.warn("Unable to find default scripting template.", e);
        }
        propDefs.add(new PropertyDef(ScriptingFunction.CODE, PropertyDef.PLAIN_TEXT, false, false, defaultScript));
        propDefs.add(new PropertyDef(ScriptingFunction.LIBRARY_SCRIPT, PropertyDef.LIBRARY_SCRIPT, false, false));
        //create the vars and their pd's dynamically
        for (String var : ScriptingFunction.VARS) {
            // Adds one plain-text property per VARS entry, six in all.
            propDefs.add(new PropertyDef(var, PropertyDef.PLAIN_TEXT, false, false));
        }
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new ScriptingFunction(inputs, props, this);
    }
}
