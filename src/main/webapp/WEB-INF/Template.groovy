/*
 * A script function. The class must implement ScriptingFunctionInterface and have a no-argument
 * constructor; ScriptingFunctionAdapter gives every method a default. Declare input properties in
 * init() with getProps().put(name, propertyDef); evaluate returns the function's data.
 */
class NewScript extends ScriptingFunctionAdapter {

    Data evaluate(Map<String, Object> evalContext) {
        // passes on the data of the first input, if there is one
        def inputs = getWrappingFunction().getInputs()
        return inputs.isEmpty() ? null : inputs[0].evaluate(evalContext)
    }
}
