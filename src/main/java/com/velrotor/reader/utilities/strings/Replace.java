/*
 * Fills {KEY} tokens of a template with values put by key and builds the result in a single regex
 * pass. A value put twice for the same key keeps the last one. Token text is left untouched when
 * it does not match the pattern.
 */
package com.velrotor.reader.utilities.strings;

import com.velrotor.reader.Application;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {KEY} tokens of a template. Values may be put for keys the template lacks; format()
 * throws IllegalArgumentException when a token of the template is left unfilled.
 */
public class Replace {
    /**
     * Only letters, digits and underscores count as a key, so text such as {a-b} is not a token,
     * is copied as it is, and needs no value.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");
    private final CharSequence template;
    private final Map<String, CharSequence> values = new LinkedHashMap<>();

    private Replace(CharSequence template) {
        this.template = template;
    }

    public static Replace from(CharSequence template) {
        return new Replace(template);
    }

    public static Replace fromResource(int resId) {
        return new Replace(Application.getAppResources().getText(resId));
    }

    public Replace put(String key, CharSequence value) {
        values.put(key, value);
        return this;
    }

    public Replace put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean contains(String key) {
        // Checks the template text only, whatever values have been put.
        return template.toString().contains("{" + key + "}");
    }

    public CharSequence format() {
        Matcher matcher = TOKEN.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            CharSequence value = values.get(matcher.group(1));
            if (value == null) {
                throw new IllegalArgumentException("Missing value for key " + matcher.group(1));
            }
            // quoteReplacement keeps a $ or \ in a value literal. For example, template "id={ID}"
            // with put("ID", 7) yields "id=7".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value.toString()));
        }
        matcher.appendTail(result);
        // The result is a plain String, so styling carried by a template taken from a resource
        // text is not kept.
        return result.toString();
    }

    @Override
    public String toString() {
        return template.toString();
    }
}
