package com.velrotor.reader.model.content.templatepackage;

import java.io.Serializable;

/**
 * One template file of a template set: its name and its path relative to the set's base path.
 */
public class Template implements Serializable {
    private final String name;
    /**
     * Relative, so it only makes a full path with the set's base path in front.
     */
    private final String relativePath;

    public Template(String name, String relativePath) {
        this.name = name;
        this.relativePath = relativePath;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }
}
