/*
 * Loads one template set from a JSON metadata file and scores how well it fits a list of articles.
 * The constructor reads the file through loadJson, takes descriptive strings such as name, type,
 * style and orientation, and builds Template entries from template_set and TemplateSetEvaluator
 * rules from evaluators. matches filters a set by orientation and by an inspiration map. evaluate
 * adds up the boosts of the rules the articles satisfy and returns -1 as soon as a required rule
 * fails. All fields are written to and read from a Parcel in one fixed order.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSet implements Parcelable {

    private static final String TAG = TemplateSet.class.getSimpleName();

    public final static Parcelable.Creator<TemplateSet> CREATOR = new Parcelable.Creator<TemplateSet>() {

        public TemplateSet createFromParcel(final Parcel source) {
            return new TemplateSet(source);
        }

        public TemplateSet[] newArray(final int size) {
            return new TemplateSet[size];
        }

    };

    private String basePath;

    private String rootTemplate;

    private String name;
    private String type;
    private String variation;
    private String style;
    private String orientation;
    private String metaData;

    private ArrayList<Template> templates;

    private ArrayList<TemplateSetEvaluator> evaluators;

    public TemplateSet(final String path) {
        // Keeps the text before the first ".meta": "/pkg/news.meta" gives "/pkg/news". A path
        // without ".meta" is kept whole.
        basePath = path.split("\\.meta")[0];

        // loadJson never returns null. A missing, empty or malformed file yields an empty object,
        // so every optString below falls back to its default and both array lookups throw.
        JSONObject configuration = loadJson(path);

        // Defaults to an empty string, which getRootTemplate can never match, because templates
        // with empty names are skipped below.
        rootTemplate = configuration.optString("root_template", "");

        name = configuration.optString("name", "");
        type = configuration.optString("type", "");
        variation = configuration.optString("variation", "");
        style = configuration.optString("style", "");
        orientation = configuration.optString("orientation", "");
        metaData = configuration.optString("meta_data", "");

        // If template_set is missing or is not an array, getJSONArray throws, the exception is
        // caught, and templates stays null.
        try {

            JSONArray templatesArray = configuration.getJSONArray("template_set");
            templates = new ArrayList<Template>(templatesArray.length());

            for (int i = 0; i < templatesArray.length(); i++) {

                // Each entry is expected to be a JSON object; the JSONException handler does not
                // cover a failed cast.
                final JSONObject templateObject = (JSONObject) templatesArray.get(i);

                final String templateName = templateObject.optString("name");
                final String relativePath = templateObject.optString("relative_path");

                // optString returns an empty string for a missing key, so an entry without both a
                // name and a relative_path is dropped rather than failing the set.
                if (templateName != null && templateName.length() > 0 && relativePath != null && relativePath.length() > 0) {

                    Template template = new Template(templateName, relativePath);

                    templates.add(template);
                }

            }

        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

        try {

            // If "evaluators" is missing, evaluators stays null and evaluate returns 0.5.
            JSONArray evaluatorArray = configuration.getJSONArray("evaluators");
            evaluators = new ArrayList<TemplateSetEvaluator>(evaluatorArray.length());

            for (int i = 0; i < evaluatorArray.length(); i++) {

                // Each evaluator is written as a string and turned into a TemplateSetEvaluator.
                // Empty strings are skipped.
                final String evaluatorText = (String) evaluatorArray.get(i);

                if (evaluatorText != null && evaluatorText.length() > 0) {

                    TemplateSetEvaluator evaluator = new TemplateSetEvaluator(evaluatorText);

                    evaluators.add(evaluator);
                }

            }

        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

    }

    /**
     * Returns an empty JSONObject instead of null on any failure, so callers can read optional
     * keys without a null check.
     */
    public JSONObject loadJson(final String path) {

        JSONObject jsonObject = null;

        FileInputStream stream;

        try {

            stream = new FileInputStream(path);

            // Sizes the buffer from available(). An empty file skips decoding entirely and ends in
            // the empty-object fallback.
            if (stream.available() > 0) {

                byte[] buffer = new byte[stream.available()];

                while (stream.read(buffer) != -1) {
                    // read until the end of the stream
                }

                stream.close();

                // The bytes are decoded as UTF-8 before JSON parsing.
                jsonObject = new JSONObject(new String(buffer, Charsets.UTF_8.name()));
            }

        } catch (FileNotFoundException e) {
            L.error(TAG, "FileNotFoundException: " + e.getMessage(), e);
        } catch (IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.error(TAG, "JSONException: " + e.getMessage(), e);
        }

        return jsonObject == null ? new JSONObject() : jsonObject;
    }

    // values = should contain any of: name, type, style, variation
    public boolean matches(final HashMap<String, String> values, final String orientation) {

        // A null orientation skips this check, which TemplateManifest's fallback pass relies on.
        // Otherwise the comparison ignores case, so "Landscape" matches "landscape".
        if (orientation != null) {
            if (this.orientation == null || !this.orientation.equalsIgnoreCase(orientation)) {
                return false;
            }
        }

        // Inspiration values are compared case-sensitively against the set's fields: {type=news}
        // matches only a set whose type is exactly "news".
        Iterator<String> iterator = values.keySet().iterator();

        // Match against all keys in the inspiration map; an empty map matches any template set.
        while (iterator.hasNext()) {
            String key = iterator.next();

            if ("name".equals(key)) {
                if (!values.get(key).equals(name)) {
                    return false;
                }
            } else if ("type".equals(key)) {
                if (!values.get(key).equals(type)) {
                    return false;
                }
            } else if ("style".equals(key)) {
                if (!values.get(key).equals(style)) {
                    return false;
                }
            } else if ("variation".equals(key)) {
                if (!values.get(key).equals(variation)) {
                    return false;
                }
            } else {
                // Unhandled key! Should be either: name, type, style or variation
            }
        }

        return true;
    }

    /**
     * Evaluators run in list order, and the first required failure returns -1 even if earlier
     * rules had added boosts. A failed optional rule adds nothing, except divisor, which subtracts
     * 0.5, and rule names not handled below add nothing. Example: an index rule with parameter 0
     * and boost 2 that matches the first article, plus an optional any rule with boost 1 that
     * matches no article, scores 2.
     */
    public float evaluate(final List<Article> articles) {

        // A set without rules gets a neutral 0.5, which is enough to beat the starting best score
        // of 0 in TemplateManifest.
        if (evaluators == null || evaluators.size() == 0) {
            return 0.5F;
        }

        float total = 0.0F;

        for (TemplateSetEvaluator evaluator : evaluators) {

            // index
            if ("index".equals(evaluator.getName())) {

                try {

                    // The parameter is an article position. Anything outside the list fails the
                    // whole set, and so does every index when the list is empty.
                    int index = evaluator.getParameter(); // <parameter>

                    if (index < 0 || index >= articles.size()) {
                        return -1.0F; // fail fast, we can't evaluate this template set
                    }

                    if (evaluator.matches(articles.get(index))) {
                        total += evaluator.getBoost() * 1.0F; // add the boost
                    } else {
                        if (!evaluator.isOptional()) {
                            return -1.0F; // fail fast, if one fails, it all fails
                        }
                    }

                } catch (NumberFormatException e) {
                    // A NumberFormatException while reading the parameter or the boost scores the
                    // set -1.
                    L.error(TAG, "NumberFormatException on mapper parameter or boost", e);
                    return -1.0F;
                }

            }

            // any
            else if ("any".equals(evaluator.getName())) {

                // If any one article match the evaluator then add the boost

                boolean match = false;

                // With an empty article list nothing matches, so a required any rule fails.
                for (Article article : articles) {
                    if (evaluator.matches(article)) {
                        match = true;
                        break;
                    }
                }

                if (match) {
                    total += evaluator.getBoost() * 1.0F; // add the boost
                } else {
                    if (!evaluator.isOptional()) {
                        return -1.0F; // fail fast, if one fails, it all fails
                    }
                }

            }

            // all
            else if ("all".equals(evaluator.getName())) {

                // If all articles match the evaluator then add the boost

                boolean allMatch = true;

                // With an empty article list allMatch stays true, so an all rule adds its boost.
                for (Article article : articles) {
                    if (!evaluator.matches(article)) {
                        allMatch = false;
                        break;
                    }
                }

                if (allMatch) {
                    total += evaluator.getBoost() * 1.0F; // add the boost
                } else {
                    if (!evaluator.isOptional()) {
                        return -1.0F; // fail fast, if one fails, it all fails
                    }
                }

            }

            // atleast, atmost and exactly
            else if ("atleast".equals(evaluator.getName()) || "atmost".equals(evaluator.getName()) || "exactly".equals(evaluator.getName())) {

                // Only if at least / exactly / at most X articles match the evaluator then add the boost

                int matchCount = 0;

                // Counts every matching article, then compares the count with the parameter: with
                // 3 matches, atleast 2 and atmost 3 pass, while exactly 2 fails.
                for (Article article : articles) {
                    if (evaluator.matches(article)) {
                        matchCount++;
                    }
                }

                try {

                    if ("exactly".equals(evaluator.getName())) {
                        if (matchCount == evaluator.getParameter()) {
                            total += evaluator.getBoost() * 1.0F; // add the boost
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1.0F; // fail fast, if one fails, it all fails
                            }
                        }
                    }

                    else if ("atmost".equals(evaluator.getName())) {
                        if (matchCount <= evaluator.getParameter()) {
                            total += evaluator.getBoost() * 1.0F; // add the boost
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1.0F; // fail fast, if one fails, it all fails
                            }
                        }
                    }

                    else if ("atleast".equals(evaluator.getName())) {
                        if (matchCount >= evaluator.getParameter()) {
                            total += evaluator.getBoost() * 1.0F; // add the boost
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1.0F; // fail fast, if one fails, it all fails
                            }
                        }
                    }

                } catch (NumberFormatException e) {
                    L.error(TAG, "NumberFormatException on mapper parameter", e);
                    return -1.0F;
                }

            }

            // divisor
            else if ("divisor".equals(evaluator.getName())) {

                // Unlike the other rules, divisor ignores the boost and adds or removes a fixed
                // 0.5.
                final int divisor = evaluator.getParameter();

                // Only the first expression is checked, and only against the first article.
                TemplateSetEvaluatorExpression expression = evaluator.getExpressions() != null && evaluator.getExpressions().size() > 0 ? evaluator.getExpressions().get(0) : null;
                if (expression != null && articles.size() > 0) {

                    int value = 0;
                    String expressionName = expression.getName();

                    Article article = articles.get(0);

                    if ("priority".equals(expressionName)) {
                        value = article.getPriority();
                    }
                    else if ("originPage".equals(expressionName)) {
                        value = article.getPage();
                    }

                    // A value of 0 or less, which includes any expression name other than priority
                    // or originPage, leaves the total unchanged. Example: priority 6 with divisor
                    // 3 adds 0.5. Priority 7 returns -1, or subtracts 0.5 when the rule is
                    // optional.
                    if (value > 0) {

                        if (value % divisor == 0) {
                            total += 0.5F; // add half the points
                        } else {
                            if (!evaluator.isOptional()) {
                                return -1.0F; // fail fast, if one fails, it all fails
                            }
                            total -= 0.5; // subtract half the points
                        }

                    }

                }

            }

        } // end for loop

        return total;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first template whose name equals root_template, or null when none does.
     */
    public Template getRootTemplate() {
        Template template = null;
        for (Template t : templates) {
            if (rootTemplate.equals(t.getName())) {
                template = t;
                break;
            }
        }
        return template;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one side without the other
     * shifts every later field. Passing this class's loader lets the list elements, which are app
     * classes, be recreated.
     */
    private TemplateSet(final Parcel parcel) {
        basePath = parcel.readString();
        rootTemplate = parcel.readString();
        name = parcel.readString();
        type = parcel.readString();
        variation = parcel.readString();
        style = parcel.readString();
        orientation = parcel.readString();
        metaData = parcel.readString();
        templates = parcel.readArrayList(getClass().getClassLoader()); // must set loader..
        evaluators = parcel.readArrayList(getClass().getClassLoader()); // must set loader..
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(basePath);
        dest.writeString(rootTemplate);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(variation);
        dest.writeString(style);
        dest.writeString(orientation);
        dest.writeString(metaData);
        dest.writeList(templates);
        dest.writeList(evaluators);
    }

}
