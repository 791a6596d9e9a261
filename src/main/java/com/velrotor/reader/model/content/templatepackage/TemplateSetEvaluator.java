/*
 * Parses one evaluator string into an optional flag, a name, an integer parameter, a boost string
 * and a list of comparison expressions, then tests an Article against those expressions. The
 * constructor runs parseEvaluator, which splits off the name and the argument list and passes the
 * expression text to parseExpressions. matches reads one article quantity per expression and folds
 * each comparison into a single boolean through evaluateCondition. All expressions of one
 * evaluator share one "or" or "and" condition. The parcel constructor and writeToParcel must
 * handle the five fields in the same order.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;

/**
 * Describes an evaluator from the TemplateSet specification
 */
public class TemplateSetEvaluator implements Parcelable {
    private static final String logTag = TemplateSetEvaluator.class.getSimpleName();
	/**
	 * Set to true only when the text starts with "optional".
	 */
	private boolean optional = false;
	private String name;
    /**
     * Stays 0 unless it is read from a bracketed name or from a leading comma-separated argument.
     */
    private int parameter;
    /**
     * Kept as text and parsed by getBoost; it stays null when the text has no "(".
     */
    private String boost;
    /**
     * Stays null when there is no argument text, and matches then accepts every article.
     */
    private ArrayList<TemplateSetEvaluatorExpression> expressions;
    /**
     * Parses an evaluator of the form {@code [optional] name([parameter,] expressions) [boost]},
     * where the name may also be an index such as {@code [2]}.
     */
	public TemplateSetEvaluator(String expression) {
		parseEvaluator(expression);
	}

    /**
     * Recreates an instance from a {@link Parcel}.
     */
    private TemplateSetEvaluator(Parcel parcel) {
        optional = parcel.readByte() == 1;
        name = parcel.readString();
        parameter = parcel.readInt();
        boost = parcel.readString();
        // Uses this class's loader to rebuild the TemplateSetEvaluatorExpression elements stored
        // by writeList.
        expressions = parcel.readArrayList(getClass().getClassLoader());
    }

	private void parseEvaluator(String expression) {
        if (expression.startsWith("optional")) {
            expression = expression.substring("optional".length(), expression.length()).trim();
            optional = true;
        }

        // For "optional images(count>1) 2.0", the prefix is removed first, and this split gives
        // "images" and "count>1) 2.0".
        String[] nameParts = expression.split("\\(");

        if (nameParts.length > 0) {
            name = nameParts[0].trim();
            // A bracketed name such as "[2]" sets parameter to 2 and is renamed "index". Contents
            // that are not a number leave parameter at 0, but the name is still renamed.
            if (name.startsWith("[") && name.endsWith("]")) {
                try {
                    parameter = Integer.parseInt(name.substring(1, name.length() - 1));
                } catch (NumberFormatException e) {
                    L.debug(logTag, "Unable to parse mapper parameter", e);
                }
                name = "index";
            }
        }

        String expressionText = null;

        if (nameParts.length > 1) {
            // Splitting at ")" separates the argument text from the trailing boost, so "count>1)
            // 2.0" gives "count>1" and " 2.0".
            String[] paramParts = nameParts[1].split("\\)");

            String[] argumentParts = paramParts[0].split(",");
            // With a comma, the first part is the integer parameter and the second is the
            // expression, so "3, priority>2" gives parameter 3. Parts after the second comma are
            // ignored.
            if (argumentParts.length > 1) {
                try {
                    parameter = Integer.parseInt(argumentParts[0].trim());
                } catch (NumberFormatException e) {
                    L.debug(logTag, "Unable to parse mapper parameter " + argumentParts[0].trim(), e);
                }
                expressionText = argumentParts[1].trim();
            } else {
                expressionText = argumentParts[0].trim();
            }

            if (paramParts.length > 1) {
                boost = paramParts[1].trim();
            } else {
                // When nothing follows ")", the boost defaults to 1.0.
                boost = "1.0";
            }

        }

        if (expressionText != null && expressionText.length() > 0) {
            parseExpressions(expressionText);
        }
	}

    private void parseExpressions(String expressionString) {
        // The text is split at " or " first. Only when that yields a single part is it split at "
        // and ", so a lone expression is given the "and" condition.
        String[] expressionStrings = expressionString.split(" or ");
        String condition;
        if (expressionStrings.length > 1) {
            condition = "or";
        } else {
            expressionStrings = expressionString.split(" and ");
            condition = "and";
        }
        expressions = new ArrayList<TemplateSetEvaluatorExpression>(expressionStrings.length);
        for (int i = 0; i < expressionStrings.length; i++) {
            String expressionStr = expressionStrings[i];

            // The operators are tried in the order =, <, >, and the first one that splits the text
            // into at least two parts wins. For example, "images.count>1" splits at ">" into
            // "images.count" and 1.
            String[] leftRight = expressionStr.split("=");
            String operator = "=";
            if (leftRight.length < 2) {
                leftRight = expressionStr.split("<");
                operator = "<";
            }
            if (leftRight.length < 2) {
                leftRight = expressionStr.split(">");
                operator = ">";
            }
            if (leftRight.length > 1) {
                String left = leftRight[0].trim();
                // If the right side is not an integer, a NumberFormatException propagates out of
                // the constructor.
                int right = Integer.parseInt(leftRight[1].trim());

                String leftRight2 = null;
                // A dotted left side is split into a name and a property, so "images.count" gives
                // name "images" and property "count".
                String[] leftRight_ = left.split("\\.");
                if (leftRight_.length > 1) {
                    left = leftRight_[0];
                    leftRight2 = leftRight_[1];
                }

                TemplateSetEvaluatorExpression expression = new TemplateSetEvaluatorExpression(left, leftRight2, right, operator, condition);

                expressions.add(expression);   
            } else {
                // Text with no operator is kept as a bare name with a null operator and the shared
                // condition. matches then never finds its operator true.
                TemplateSetEvaluatorExpression expression = new TemplateSetEvaluatorExpression(leftRight[0].trim(), null, 0, null, condition);

                expressions.add(expression);   
            }
        }
    }

    /**
	 * @return Is this evaluator <tt>optional</tt>?
	 */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * @return This evaluator's name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return This evaluator's parameter
	 */
	public int getParameter() {
		return parameter;
	}

	/**
	 * @return This evaluator's boost, or 1.0 if it cannot be parsed
	 */
	public float getBoost() {
		// A null boost is parsed as "", which fails, so the 1.0 fallback is returned after a
		// warning. A boost of "2.0" yields 2.0f.
		float boost_ = 1.0f;
		try {
			boost_ = Float.parseFloat(boost == null ? "" : boost);
		} catch (NumberFormatException e) {
            L.warn(logTag, "Unable to parse boost value as float", e);
		}
		
		return boost_;
	}

	/**
	 * @return This evaluator's expressions
	 */
    public ArrayList<TemplateSetEvaluatorExpression> getExpressions() {
        return expressions;
    }

    /**
     * Does the given {@link Article} match the expressions of this evaluator?
     * @param article The {@link Article}
     * @return <tt>true</tt> if <tt>article</tt> matches the expressions of this evaluator
     */
    public boolean matches(Article article) {
        if (expressions == null) return true;
        // The result starts as false under "or" and true otherwise. The loop stops at the first
        // false result under "and".
        boolean matches = expressions.isEmpty() || !"or".equals(expressions.get(0).getCondition());
        for (TemplateSetEvaluatorExpression ex : expressions) {
           String name = ex.getName();
           String collection = ex.getProperty();
           int value = ex.getValue();
           String condition = ex.getCondition();
           String operator = ex.getOperator();

           int amount = 0;
           // Each known name maps to one article quantity, and null collections count as 0. For a
           // known name with an unrecognised property, amount stays 0 and is still compared. For
           // example, "content.length>100" compares the length of the highlighted content with
           // 100.
           if (name.equals("priority")) {
                amount = article.getPriority();
           } else if (name.equals("content")) {
               if ("length".equals(collection)) {
                   amount = (article.getHighlightedContent() != null ? article.getHighlightedContent().length() : 0);
		       }
           } else if (name.equals("images")) {
               if ("count".equals(collection) || "length".equals(collection)) {
                   amount = (article.getImages() != null ? article.getImages().size() : 0);
               }
           } else if (name.equals("portraitImages")) {
               if ("count".equals(collection) || "length".equals(collection)) {
                   amount = (article.getPortraitImages() != null ? article.getPortraitImages().size() : 0);
               }
           } else if (name.equals("landscapeImages")) {
               if ("count".equals(collection) || "length".equals(collection)) {
                   amount = (article.getLandscapeImages() != null ? article.getLandscapeImages().size() : 0);
               }
           } else {
               // An unknown name is skipped under "or" but rejects the article outright under
               // "and".
               if (condition.equals("or")) {
                   continue;
               } else {
                   return false;
               }
           }
            matches = evaluateCondition(matches, amount, value, operator, condition);
            if (!matches && !"or".equals(condition)) break;
        }

		return matches;
    }

    /**
     * The comparison is computed first and then folded into the running result. A null or
     * unrecognised operator makes it false. Under "or", a running false with amount 3, ">" and
     * value 1 becomes true.
     */
    private boolean evaluateCondition(boolean matches, int amount, int value, String operator, String condition) {
        boolean op = false;
        if ("=".equals(operator)) {
            op = amount == value;
        } else if (">".equals(operator)) {
            op = amount > value;
        } else if ("<".equals(operator)) {
            op = amount < value;
        }

        if (condition.equals("or")) {
            matches = matches || op;
        } else {
            matches = matches && op;
        }
        return matches;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order must match the reads in the parcel constructor: byte, string, int,
        // string, list.
        parcel.writeByte((byte) (optional ? 1 : 0));
        parcel.writeString(name);
        parcel.writeInt(parameter);
        parcel.writeString(boost);
        parcel.writeList(expressions);
    }

    /**
     * Allows us to recreate a {@link TemplateSetEvaluator} instance from a {@link Parcel}.
     */
    public static final Creator<TemplateSetEvaluator> CREATOR = new Creator<TemplateSetEvaluator>() {
        @Override
        public TemplateSetEvaluator createFromParcel(Parcel parcel) {
            return new TemplateSetEvaluator(parcel);
        }

        @Override
        public TemplateSetEvaluator[] newArray(int amount) {
            // Returns an array of the requested size with every element null, as
            // Parcelable.Creator requires.
            return new TemplateSetEvaluator[amount];
        }
    };

}
