package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.SurveyorAPI;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Gives script classes a default for every ScriptingFunctionInterface method, so a script need
 * only override what it uses, usually evaluate and init. ScriptingFunction creates the script
 * through its no-arg constructor, then calls setWrappingFunction and setAppHome. Properties
 * declared in init are held in props, linked to the wrapping function when it is set, and reported
 * through getInputProperties as runtime requirements.
 */
public abstract class ScriptingFunctionAdapter implements ScriptingFunctionInterface {
    private Function wrappingFunction;

    protected SurveyorAPI surveyor;

    private File appHome;

    private Map<String, PropertyDef> props;

    public ScriptingFunctionAdapter() {
        surveyor = new SurveyorAPI();
        props = new HashMap<String, PropertyDef>();

        // init runs inside this constructor, after props exists but before any subclass field
        // initializers or constructor body, so an override must not rely on the subclass's own
        // fields.
        init();
    }

    public void init() {
        //subclasses can override this to add their properties via getProps();
        //by default no properties are declared.
    }

    public Data evaluate(Map<String, Object> evalContext) throws EvaluationException {
        //default returns no data - scripts override this
        return null;
    }

    @Override
    public Data evaluate(Map<String, Object> evalContext, ViewLogger vl) throws EvaluationException {
        //by default delegates to the single-argument version
        return evaluate(evalContext);
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultTypes() {
        return Collections.singleton(Data.class);
    }

    @Override
    public Collection<PropertyDef> getInputProperties() {
        // Returns the live values view of props, so entries added later still appear.
        return props.values();

    }

    @Override
    public Set<Class<? extends Data>> getPossibleInputTypes(Function input) {
        return Collections.singleton(Data.class);
    }

    public void reset() {
        //default does nothing
    }

    public void validateInputs(Map<Function, Collection<ValidationMessage>> results) {
        //no validation by default
    }

    public Map<String, PropertyDef> getProps() {
        return props;
    }

    @Override
    public Function getWrappingFunction() {
        return wrappingFunction;
    }

    @Override
    public void setWrappingFunction(Function wrappingFunction) {
        this.wrappingFunction = wrappingFunction;
        // Only properties already in props, such as those added by init, are linked; ones added
        // after this call are not linked to the function.
        for (PropertyDef pd : props.values()) {
            pd.setFunction(wrappingFunction);
        }
    }

    @Override
    public File getAppHome() {
        return appHome;
    }

    @Override
    public void setAppHome(File appHome) {
        this.appHome = appHome;
    }

    @Override
    public ViewLogger getLogger() {
        // Requires setWrappingFunction to have run first; before that wrappingFunction is null.
        return wrappingFunction.getViewLogger();
    }
}
