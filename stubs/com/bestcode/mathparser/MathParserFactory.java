// Stand-in for com.bestcode.mathparser.MathParserFactory (served by no registry): the parser it makes hands the
// expression on to exp4j (net.objecthunter:exp4j).
package com.bestcode.mathparser;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public final class MathParserFactory {

    private MathParserFactory() {
    }

    public static IMathParser create() {
        return new Exp4jMathParser();
    }

    private static final class Exp4jMathParser implements IMathParser {
        private String expression;
        private final Map<String, Double> vars = new HashMap<>();
        private Expression built;

        @Override
        public void setExpression(String expression) {
            this.expression = expression;
            built = null;
        }

        @Override
        public void setVariable(String name, double value) {
            if (!vars.containsKey(name))
                built = null;
            vars.put(name, value);
        }

        @Override
        public double evaluate() throws Exception {
            if (built == null)
                built = new ExpressionBuilder(expression).variables(vars.keySet()).build();
            return built.setVariables(vars).evaluate();
        }

        @Override
        public void deleteAllVars() {
            vars.clear();
            built = null;
        }
    }
}
