/*
 * Scores how well a list of articles fits a card template made of rule evaluators. The constructor
 * turns each non-empty template string into a TemplateSetEvaluator. score walks the evaluators in
 * order and adds the boost of each rule that matches. It returns -1 as soon as a non-optional rule
 * fails, an index rule points outside the list, or a NumberFormatException is caught. The
 * threshold is only stored and returned here.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluator;
import com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluatorExpression;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

public class CardsTemplate {

    private static final String TAG = CardsTemplate.class.getSimpleName();
    private int threshold;
    private ArrayList<TemplateSetEvaluator> evaluators;

    /**
     * Null and empty template strings are skipped; the order of the remaining ones is the
     * evaluation order.
     */
    public CardsTemplate(int threshold, String... templates) {
        setThreshold(threshold);
        ArrayList<TemplateSetEvaluator> evaluatorsLocal = new ArrayList<TemplateSetEvaluator>();
        for (int i = 0; i < templates.length; i++) {
            if (templates[i] != null && templates[i].length() > 0) {
                evaluatorsLocal.add(new TemplateSetEvaluator(templates[i]));
            }
        }
        setEvaluators(evaluatorsLocal);
    }

    /**
     * A result of -1 means rejected; otherwise the result is the sum of the matched boosts, and a
     * failed optional rule adds nothing. For example, a matched "any" rule with boost 2 plus a
     * failed optional "all" rule with boost 1 gives 2. Unrecognised rule names are ignored.
     */
    public float score(List<Article> articles) {
        if (this.evaluators.size() == 0) {
            // With no rules, every article list gets the same 0.5.
            return 0.5f;
        }

        float result = 0;
        for (TemplateSetEvaluator templateSetEvaluator: this.evaluators) {
            // The parameter is a position in the list. An out-of-range position rejects the list
            // even when the rule is optional.
            if ("index".equals(templateSetEvaluator.getName())) {

                Article article = null;
                try {
                    int index = templateSetEvaluator.getParameter();

                    if (index >= 0 && index < articles.size()) {
                        article = articles.get(index);
                    } else {
                        return -1;
                    }

                    if (templateSetEvaluator.matches(article)) {
                        result += templateSetEvaluator.getBoost() * 1f;
                    } else {
                        if (!templateSetEvaluator.isOptional()) {
                            return -1;
                        }
                    }
                } catch (NumberFormatException e) {
                    L.error(TAG, "NumberFormatException on mapper parameter or boost", e);
                    return -1;
                }
            } else if ("any".equals(templateSetEvaluator.getName())) {

                // On an empty list nothing matches, so a non-optional "any" rule rejects it.
                boolean matches = false;

                for (Article article: articles) {
                    if (templateSetEvaluator.matches(article)) {
                        matches = true;
                        break;
                    }
                }

                if (matches) {
                    result += templateSetEvaluator.getBoost() * 1f;
                } else {
                    if (!templateSetEvaluator.isOptional()) {
                        return -1;
                    }
                }
            } else if ("all".equals(templateSetEvaluator.getName())) {

                // On an empty list the rule holds vacuously and its boost is added.
                boolean matches = true;

                for (Article article: articles) {
                    if (!templateSetEvaluator.matches(article)) {
                        matches = false;
                        break;
                    }
                }

                if (matches) {
                    result += templateSetEvaluator.getBoost() * 1f;
                } else {
                    if (!templateSetEvaluator.isOptional()) {
                        return -1;
                    }
                }

            } else if ("atleast".equals(templateSetEvaluator.getName()) ||
                "atmost".equals(templateSetEvaluator.getName()) ||
                "exactly".equals(templateSetEvaluator.getName())) {

                // Matches are counted, then compared with the parameter. For example, with 3 of 5
                // articles matching, "atleast" 2 passes, "atmost" 2 fails and "exactly" 3 passes.
                int numberOfArticleMatches = 0;

                for (Article article: articles) {
                    if (templateSetEvaluator.matches(article)) {
                        numberOfArticleMatches++;
                    }
                }

                try {
                    if ("exactly".equals(templateSetEvaluator.getName())) {
                        if (numberOfArticleMatches == templateSetEvaluator.getParameter()) {
                            result += templateSetEvaluator.getBoost() * 1f;
                        } else {
                            if (!templateSetEvaluator.isOptional()) {
                                return -1;
                            }
                        }
                    } else if ("atmost".equals(templateSetEvaluator.getName())) {
                        if (numberOfArticleMatches <= templateSetEvaluator.getParameter()) {
                            result += templateSetEvaluator.getBoost() * 1f;
                        } else {
                            if (!templateSetEvaluator.isOptional()) {
                                return -1;
                            }
                        }
                    } else if ("atleast".equals(templateSetEvaluator.getName())) {
                        if (numberOfArticleMatches >= templateSetEvaluator.getParameter()) {
                            result += templateSetEvaluator.getBoost() * 1f;
                        } else {
                            if (!templateSetEvaluator.isOptional()) {
                                return -1;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    L.error(TAG, "NumberFormatException on mapper parameter", e);
                    return -1;
                }
            } else if ("divisor".equals(templateSetEvaluator.getName())) {
                int divisor = templateSetEvaluator.getParameter();
                TemplateSetEvaluatorExpression expression = null;

                if (templateSetEvaluator.getExpressions() != null && templateSetEvaluator.getExpressions().size() > 0) {
                    expression = templateSetEvaluator.getExpressions().get(0);
                }

                // Only the first expression and the first article are looked at. A field other
                // than priority or originPage leaves the value at 0, which skips the check.
                if (expression != null && articles.size() > 0) {
                    Article article = articles.get(0);
                    int numberToEvaluate = 0;
                    String evaluateField = expression.getName();

                    if ("priority".equals(evaluateField)) {
                        numberToEvaluate = article.getPriority();
                    } else if ("originPage".equals(evaluateField)) {
                        numberToEvaluate = article.getPage();
                    }

                    // Values of zero or less skip the rule. A divisible value adds a fixed 0.5
                    // instead of the boost, and an optional miss subtracts 0.5: page 6 with
                    // divisor 3 gives +0.5, while page 7 gives -0.5.
                    if (numberToEvaluate > 0) {
                        if ((numberToEvaluate % divisor) == 0) {
                            result += 0.5f;
                        } else {
                            if (!templateSetEvaluator.isOptional()) {
                                return -1;
                            } else {
                                result -= 0.5;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setEvaluators(ArrayList<TemplateSetEvaluator> evaluators) {
        this.evaluators = evaluators;
    }
}
