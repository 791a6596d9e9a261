/*
 * Reads a manifest file that lists template set metadata files, then picks the template set that
 * best fits a group of articles. load checks that the manifest exists at the package location, and
 * the constructor parses it. Every line not starting with "#" names a metadata file, relative to
 * the manifest's folder, and becomes a TemplateSet. selectTemplateSet filters the sets by the
 * inspiration map and device orientation, scores each with evaluate, and keeps the highest score
 * in bestScore. Only bestScore and the template sets travel through a Parcel.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.utilities.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateManifest implements Parcelable {

    private static final String TAG = TemplateManifest.class.getSimpleName();

    public final static Parcelable.Creator<TemplateManifest> CREATOR = new Parcelable.Creator<TemplateManifest>() {

        public TemplateManifest createFromParcel(final Parcel source) {
            return new TemplateManifest(source);
        }

        public TemplateManifest[] newArray(final int size) {
            return new TemplateManifest[size];
        }

    };

    private String customer;
    private String folder;

    private float bestScore = 0;

    private ArrayList<TemplateSet> templateSets;

    /**
     * Reads fields in the same order writeToParcel writes them. customer and folder are not in the
     * parcel, so they come back null.
     */
    private TemplateManifest(final Parcel parcel) {
        bestScore = parcel.readFloat();
        templateSets = parcel.readArrayList(getClass().getClassLoader()); // must set loader..
    }

    public TemplateManifest(final String path, final String customer, final String folder) throws IOException {
        this.customer = customer;
        this.folder = folder;
        L.info(TAG, "Parsing template manifest " + path + ", customer=" + customer + ", folder=" + folder);
        parse(path);
    }

    /**
     * Synchronized on the class, so concurrent loads run one at a time. A missing manifest raises
     * FileNotFoundException here rather than inside parse.
     */
    public static synchronized TemplateManifest load(final String customer, final String folder) throws IOException {
        final File manifestFile = TemplatePackage.getManifestFile(customer, folder);
        if (!manifestFile.exists()) {
            throw new FileNotFoundException("Manifest file not found: " + manifestFile.getAbsolutePath());
        }
        return new TemplateManifest(manifestFile.getAbsolutePath(), customer, folder);
    }

    private void parse(final String path) throws IOException {
        long start = System.currentTimeMillis();

        templateSets = new ArrayList<TemplateSet>();

        // Keeps everything up to and including the last slash: for "/pkg/manifest" the folder is
        // "/pkg/", so a line "news.meta" resolves to "/pkg/news.meta". A path without a slash
        // gives an empty prefix.
        final String templateSetFolder = path.substring(0, path.lastIndexOf('/') + 1);

        final BufferedReader stream = new BufferedReader(new FileReader(path));

        String line;
        while ((line = stream.readLine()) != null) {

            if (!line.startsWith("#")) {
                final String templateSetMetaPath = templateSetFolder + line;
                TemplateSet templateSet = new TemplateSet(templateSetMetaPath);
                templateSets.add(templateSet);
            }

        }
        stream.close();

        L.debug(TAG, "Template set count: " + templateSets.size());
        L.debug(TAG, "Template manifest parse time: " + (System.currentTimeMillis() - start) + " ms");
    }

    public TemplateSet selectTemplateSet(final HashMap<String, String> inspiration, final List<Article> articles) {
        System.nanoTime();

        final String orientation = Application.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";

        // Reset on each call so the score reflects only this selection. A candidate needs a score
        // strictly above it, so sets scoring 0 or the -1 failure value never win, and a tie keeps
        // the earlier set.
        bestScore = 0;

        TemplateSet winner = null;

        for (TemplateSet templateSet : templateSets) {

            if (templateSet.matches(inspiration, orientation)) {

                final float score = templateSet.evaluate(articles);
                if (score > bestScore) {
                    bestScore = score;
                    winner = templateSet;
                }

            }

        }

        // Match again if no good template sets found but ignore the orientation
        if (winner == null) {
            // This pass runs only when the first pass produced no winner. bestScore is then still
            // 0, so the same threshold applies.
            for (TemplateSet templateSet : templateSets) {
                // Do not match orientation now.
                if (templateSet.matches(inspiration, null)) {

                    final float score = templateSet.evaluate(articles);
                    if (score > bestScore) {
                        bestScore = score;
                        winner = templateSet;
                    }

                }
            }
        }

        // Null when no set scored above 0 in either pass.
        return winner;
    }

    public float getBestScore() {
        return bestScore;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeFloat(bestScore);
        dest.writeList(templateSets);
    }

    public String getCustomer() {
        return customer;
    }

    public String getFolder() {
        return folder;
    }

    public int getTemplateSetCount() {
        return templateSets != null ? templateSets.size() : 0;
    }

}
