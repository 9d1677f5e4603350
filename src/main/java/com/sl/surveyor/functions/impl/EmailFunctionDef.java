/*
 * Defines the factory for the email function. It registers signatures that take one to four Data
 * inputs, each yielding Html, and declares the required recipients and subject string properties.
 * It then builds an EmailFunction bound to this definition for a given set of inputs and property
 * values.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class EmailFunctionDef extends SimpleFunctionDef {


    public EmailFunctionDef() {

        // Delegates with the default name, so both constructors register the same signatures and
        // properties.
        this("EmailFunction");

    }


    public EmailFunctionDef(String name) {

        super(name);

        // There is one signature per input count from one to four, and each one produces Html.
        transformations.add(new FunctionTransformation(new Class[]{Data.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{Data.class, Data.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{Data.class, Data.class, Data.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{Data.class, Data.class, Data.class, Data.class}, Html.class));

        propDefs.add(new PropertyDef(EmailFunction.RECIPIENTS, PropertyDef.STRING, true, true));
        propDefs.add(new PropertyDef("subject", PropertyDef.STRING, true, true));

    }


    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {

        return new EmailFunction(inputs, props, this);

    }

}
