@file:JvmName("ZipUtilsKt")

package com.velrotor.reader.utilities

import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Extracts every entry of the stream into path, creating path if needed. An IOException is printed
 * and thrown on to the caller; files written before the failure stay on disk.
 */
fun unzip(inputStream: InputStream, path: File) {
    ensureDirectory(path)
    var zipStream: ZipInputStream? = null
    var fos: FileOutputStream? = null
    try {
        zipStream = ZipInputStream(inputStream)
        val targetDir = path.canonicalPath
        var ze = zipStream.nextEntry
        while (ze != null) {
            val f = File(path, ze.name)
            // Refuse entries that would end up outside the target directory
            val entryPath = f.canonicalPath
            // Canonical paths resolve "..", so this refuses entries that escape path. The
            // separator suffix stops a sibling such as "/data/outX" from matching a target of
            // "/data/out".
            if (entryPath != targetDir && !entryPath.startsWith(targetDir + File.separator)) {
                throw IOException("Zip entry is outside of the target directory: ${ze.name}")
            }
            if (ze.isDirectory) {
                ensureDirectory(f)
            } else {
                // Entries may come without entries for their folders.
                ensureDirectory(f.parentFile)
                fos = FileOutputStream(f)
                IOUtils.copy(zipStream, fos)
                fos.close()
                // Cleared so the finally block does not close the same stream a second time.
                fos = null
            }
            zipStream.closeEntry()
            ze = zipStream.nextEntry
        }
    } catch (e: IOException) {
        e.printStackTrace()
        throw e
    } finally {
        if (zipStream != null) {
            try {
                zipStream.close()
            } catch (ignored: IOException) {
            }

        }
        if (fos != null) {
            try {
                fos.close()
            } catch (ignored: IOException) {
            }

        }
    }
}

private fun ensureDirectory(path: File) {
    if (!path.exists()) {
        path.mkdirs()
    } else if (!path.isDirectory) {
        throw IllegalArgumentException("Path is not directory")
    }
}
