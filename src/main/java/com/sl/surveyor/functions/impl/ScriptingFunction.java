package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delegates evaluation, requirements, result types and validation to a script. Inline code is used
 * first; only when code is null is the library script used.
 */
public class ScriptingFunction extends SimpleFunction {
    public static final String CODE = "code";
    public static final String LIBRARY_SCRIPT = "library-script";
    public static final String [] VARS = new String [] {"var1", "var2", "var3", "var4", "var5", "var6"};

    private ScriptingFunctionInterface libraryScriptInstance;
    private ScriptingFunctionInterface inlineScriptInstance;
    private Collection<ValidationMessage> messages;

    public ScriptingFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef fd) {
        super(inputs, props, fd);
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        // A null script means compilation or library lookup failed; the reasons are already in the
        // validation messages.
        ScriptingFunctionInterface script = getScriptInstance(true);

        if (script != null) {
            return script.evaluate(evalContext, getViewLogger());
        } else {
            throw new EvaluationException(this, "Problems compiling script - see validation messages.");
        }
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        //merge in everything that the script requires as well, since we're a proxy
        ScriptingFunctionInterface script = getScriptInstance(true);
        if (script != null) {
            // The script's own input properties join the returned set, so they are required at run
            // time as well.
            ret.addAll(script.getInputProperties());
        }
        return ret;
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        //the result types are whatever the script declares
        ScriptingFunctionInterface script = getScriptInstance(true);

        // With no script this reports an empty set of result types, never null.
        return script != null ? script.getResultTypes() : Collections.emptySet();
    }

    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        ScriptingFunctionInterface script = getScriptInstance(true);

        if (script != null) {
            script.validateInputs(results);
        }
    }

    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        super.validateProperties(results, ancestry);

        // Holds whatever the most recent rebuild in getScriptInstance left, which may come from an
        // earlier call.
        Collection<ValidationMessage> messages = getMessages();
        if (!messages.isEmpty()) {
            getOrCreateMessages(results).addAll(messages);
        }
    }

    private synchronized Collection<ValidationMessage> getMessages() {
        return messages;
    }

    /**
     * Synchronized because it reads and replaces the cached instances and the message list, which
     * propertyChanged also touches. With no code and checkForUpdate false, the cached library
     * instance is returned with no lookup and messages untouched.
     */
    private synchronized ScriptingFunctionInterface getScriptInstance(boolean checkForUpdate) {
        //unpack our code property -> may be null, taking us down the path of needing to look up via library
        PropertyDef scriptPD = getProperties().get(CODE);
        String code = scriptPD != null ? (String)scriptPD.getPropertyValue() : null;

        //if there is no script we either use the existing library version or get or refresh it
        if (code == null) {
            //nuke any existing inline instance
            inlineScriptInstance = null;

            //if we're not supposed to check for an update just return what we have
            if (!checkForUpdate) {
                return libraryScriptInstance;
            }

            //otherwise look for the library via its property
            scriptPD = getProperties().get(LIBRARY_SCRIPT);

            //so we either have a library script, or return null...
            SurveyorLibrary libraryReference = scriptPD == null ? null : (SurveyorLibrary)getPropertyValue(scriptPD);
            // Messages are rebuilt on every library lookup, so old errors disappear once the
            // library resolves.
            messages = new ArrayList<ValidationMessage>(4);


            if (libraryReference != null) {

                //handle the case where we have an invalid property value
                if (libraryReference instanceof Unavailable) {
                    messages.add(new ValidationMessage(EventMessage.Type.ERROR, "Library script unavailable", this, scriptPD));
                    libraryScriptInstance = null;
                } else {
                    try {
                        Class<? extends ScriptingFunctionInterface> scriptClass = App.getSurveyorLibraries().getScriptClass(libraryReference);
                        // The existing instance is kept while the library still resolves to the
                        // same class, so its state survives repeated lookups. A different class
                        // gets a fresh instance.
                        if (libraryScriptInstance == null || libraryScriptInstance.getClass() != scriptClass) {
                            libraryScriptInstance = instantiateScript(scriptClass, scriptPD);
                        }
                    } catch (IllegalArgumentException e) {
                    	messages.add(new ValidationMessage(EventMessage.Type.ERROR, e.getMessage(), this, scriptPD));
                        libraryScriptInstance = null;
                    }
                }

                return libraryScriptInstance;
            } else {
                String msg = "This function requires either a library-script or code.";
				messages.add(new ValidationMessage(EventMessage.Type.ERROR, msg, this));
                return null;
            }
        }

        //otherwise, we return the existing compiled instance, or try to create it
        if (inlineScriptInstance != null) {
            // The inline instance is reused until propertyChanged clears it, so code compiles once
            // per change and earlier messages are kept.
            return inlineScriptInstance;
        }

        //pull out messages from compilation.
        messages = new ArrayList<ValidationMessage>(4);
        Collection<EventMessage> compileMessages = new ArrayList<EventMessage>(4);
        Class<? extends ScriptingFunctionInterface> scriptClass = LibrariesFile.compileCode(code, LibrariesFile.buildClassLoader(getClass().getClassLoader()), compileMessages);

        // Any compile message, not only an error, leaves the inline instance null.
        if (!compileMessages.isEmpty()) {
            for (EventMessage msg : compileMessages) {
                messages.add(new ValidationMessage(msg, this, scriptPD));
            }
            //and return null if we had an error
            inlineScriptInstance = null;
        } else {
            //now instantiate the class and return it
            inlineScriptInstance = instantiateScript(scriptClass, scriptPD);
        }

        return inlineScriptInstance;
    }

    /**
     * Returns null when the class can't be instantiated, with the reason added to messages. On
     * success the wrapping function and app home are set before returning.
     */
    private ScriptingFunctionInterface instantiateScript(Class<? extends ScriptingFunctionInterface> clazz, PropertyDef scriptPD) {
        ScriptingFunctionInterface script = null;
        try {
            script = clazz.newInstance();
            //the func interface doesn't provide a constructor that takes the function in, so we set it here
            script.setWrappingFunction(this);
            script.setAppHome(App.getAppHome());
        } catch (IllegalAccessException e) {
        	messages.add(new ValidationMessage(EventMessage.Type.ERROR, "Unable to access script class", this, scriptPD, e));
        } catch (InstantiationException e) {
        	String message = "Script class must provide a no-arg constructor";
			messages.add(new ValidationMessage(EventMessage.Type.ERROR, message, this, scriptPD, e));
        }
        return script;
    }

    @Override
    public String getName() {
        return "scripting";
    }

    @Override
    public void tearDown() {
        // false skips the library lookup, but inline code is still compiled if no instance is
        // cached.
        ScriptingFunctionInterface script = getScriptInstance(false);
        if (script != null) {
            script.reset();
        }
    }

    @Override
    public synchronized void propertyChanged(PropertyDef pd) {
        super.propertyChanged(pd);
        //clear out the inline instance whenever the code changes
        if (pd.getName().equals(ScriptingFunction.CODE)) {
            // Only a code change clears the inline instance. A library-script change is picked up
            // at the next lookup by comparing classes.
            inlineScriptInstance = null;
        }
    }
}
