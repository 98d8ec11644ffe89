/*
 * Unpacks ZIP data onto disk, refusing any entry whose resolved path falls outside the destination
 * folder. extractZipToTemp opens a content URI, passes its stream to extractZip with a new cache
 * folder as the target, then keeps only the largest extracted .txt file.
 */
package com.zalvaza.im2sms.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Extracts files from a ZIP stream to a target directory, with security checks to prevent path traversal.
     * @param onEntryExtracted Optional callback for each file extracted.
     * @return List of extracted files.
     */
    fun extractZip(
        inputStream: java.io.InputStream,
        targetDir: File,
        onEntryExtracted: ((ZipEntry, File) -> Unit)? = null
    ): List<File> {
        val extractedFiles = mutableListOf<File>()
        // Canonical paths resolve ".." segments and symbolic links, so an entry named "../x" is
        // judged by where it would really land.
        val canonicalTargetPath = targetDir.canonicalPath

        ZipInputStream(inputStream).use { zipIn ->
            var entry = zipIn.nextEntry
            while (entry != null) {
                // Security: Path Traversal check
                val newFile = File(targetDir, entry.name)
                val canonicalEntryPath = newFile.canonicalPath

                // Adding the separator stops a sibling such as "/cache/out2" from passing as
                // inside "/cache/out".
                if (!canonicalEntryPath.startsWith("$canonicalTargetPath${File.separator}") && 
                    canonicalEntryPath != canonicalTargetPath) {
                    throw SecurityException("Security risk detected in ZIP entry: ${entry.name}")
                }

                if (entry.isDirectory) {
                    newFile.mkdirs()
                } else {
                    newFile.parentFile?.mkdirs()
                    FileOutputStream(newFile).use { fos ->
                        zipIn.copyTo(fos)
                    }
                    // Only regular files are collected; directory entries are created on disk but
                    // not returned.
                    extractedFiles.add(newFile)
                    onEntryExtracted?.invoke(entry, newFile)
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
        return extractedFiles
    }

    fun extractZipToTemp(context: Context, zipUri: Uri): File? {
        // The folder name carries the current time in milliseconds.
        val tempDir = File(context.cacheDir, "extracted_chats_${System.currentTimeMillis()}")
        tempDir.mkdirs()

        return try {
            context.contentResolver.openInputStream(zipUri)?.use { inputStream ->
                val files = extractZip(inputStream, tempDir)
                // With chat.txt at 5 KB and notes.txt at 1 KB, chat.txt is returned; with no .txt
                // entries the result is null.
                files.filter { it.name.endsWith(".txt") }.maxByOrNull { it.length() }
            }
        } catch (e: Exception) {
            // Any failure, including the SecurityException from a rejected entry, yields null.
            null
        }
    }
}
