// Stand-in for com.bestcode.mathparser.IMathParser (a math expression parser served by no registry).
package com.bestcode.mathparser;

public interface IMathParser {

    void setExpression(String expression);

    void setVariable(String name, double value);

    /** Evaluates the expression with the variables set so far. */
    double evaluate() throws Exception;

    void deleteAllVars();
}
