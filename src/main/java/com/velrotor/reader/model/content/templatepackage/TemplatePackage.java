/*
 * Describes one stored template package as a database row and locates its files on disk. The
 * instance fields map one to one onto the template_package table columns listed in columnNames,
 * and toContentValues writes them under those same keys. The static helpers build the package
 * folder from a string resource formatted with customer and folder, preferring app external
 * storage when it is usable. The manifest file that TemplateManifest.load reads sits directly in
 * that folder.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.utilities.storage.InternalStorage;

import java.io.File;
import java.io.Serializable;

@SuppressWarnings({ "StringConcatenationMissingWhitespace", "UtilityClass" })
public class TemplatePackage implements Container, Serializable {

    private static final String TAG = TemplatePackage.class.getSimpleName();

    // Must stay in step with the keys used in toContentValues.
    public static final String[] columnNames = { "customer", "folderID", "hash", "path" };

    private final String customer;
    private final String folderId;
    private final String hash;
    private final String path;

    public TemplatePackage(final String customer, final String folderId, final String hash, final String path) {
        this.customer = customer;
        this.folderId = folderId;
        this.hash = hash;
        this.path = path;
    }

    @Override
    public String getTableName() {
        return "template_package";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("customer", customer);
        contentValues.put("folderID", folderId);
        contentValues.put("hash", hash);
        contentValues.put("path", path);
        return contentValues;
    }

    public String getCustomer() {
        return customer;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getHash() {
        return hash;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "TemplatePackage{" +
               "customer='" + customer + '\'' +
               ", folderID=" + folderId +
               ", hash=" + hash +
               ", path='" + path + '\'' +
               '}';
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TemplatePackage that = (TemplatePackage) o;

        // Two packages are equal only when all four fields match; folderId and path also count as
        // equal when both are null.
        if (folderId != null ? !folderId.equals(that.folderId) : that.folderId != null) {
            return false;
        }
        if (!hash.equals(that.hash)) {
            return false;
        }
        if (!customer.equals(that.customer)) {
            return false;
        }
        return !(path != null ? !path.equals(that.path) : that.path != null);

    }

    @Override
    public int hashCode() {
        // Multiplies by 31 at each step over the same four fields that equals compares, so equal
        // packages give equal hashes. A null folderId, hash or path contributes 0.
        int result = customer.hashCode();
        result = 31 * result + (folderId != null ? folderId.hashCode() : 0);
        result = 31 * result + (hash != null ? hash.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    private static String buildLocalUrl(final String customer, final String folder) {
        return Application.getAppResources().getString(R.string.local_url_template_package, customer, folder);
    }

    public static File getPackageFolder(final String customer, final String folder) {
        File externalFile = Application.getAppContext().getExternalFilesDir(null);
        // External storage is chosen only when the directory is returned, exists and is writable,
        // so the resolved folder can change between calls if that state changes. Otherwise the
        // path is built under the file that InternalStorage.getFile(null) returns.
        if (externalFile != null && externalFile.exists() && externalFile.canWrite()) {
            // Use external storage
            return new File(externalFile + File.separator + buildLocalUrl(customer, folder));
        }
        // Use internal storage (default location)
        InternalStorage internalStorage = new InternalStorage();
        return new File(internalStorage.getFile(null).getAbsolutePath() + File.separator + buildLocalUrl(customer, folder));
    }

    public static File getManifestFile(final String customer, final String folder) {
        // The manifest is a file named exactly "manifest" inside the package folder, so it follows
        // the same external-or-internal choice.
        return new File(getPackageFolder(customer, folder).getAbsolutePath() + File.separator + "manifest");
    }

}
