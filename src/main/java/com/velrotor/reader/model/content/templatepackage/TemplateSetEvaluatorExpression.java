package com.velrotor.reader.model.content.templatepackage;

import java.io.Serializable;

/**
 * One comparison of an evaluator, e.g. "images.count > 2": name "images", property "count",
 * operator ">", value 2, joined to the others by condition "and" or "or".
 */
public class TemplateSetEvaluatorExpression implements Serializable {
    private final String name;
    private final String property;
    /**
     * An int, so a comparison can only be against a whole number.
     */
    private final int value;
    private final String operator;
    private final String condition;

    public TemplateSetEvaluatorExpression(String name, String property, int value, String operator, String condition) {
        this.name = name;
        this.property = property;
        this.value = value;
        this.operator = operator;
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }

    public int getValue() {
        return value;
    }

    public String getOperator() {
        return operator;
    }

    public String getCondition() {
        return condition;
    }
}
