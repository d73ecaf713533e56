/*
 * Packs the app's Room database, the image files that its mistakes table points to, and the
 * shared-preference XML files into one zip, and unpacks such a zip back into place. backup first
 * checkpoints the WAL, then builds a fingerprint from the database size, modification time and
 * image list, and returns the existing archive unchanged when that fingerprint matches the saved
 * one. Entry names are prefixed "db/", "images/" or "prefs/", and restore dispatches on these same
 * prefixes. Image locations are encoded by getRelativePath and decoded by resolveImagePath, so the
 * two must stay in step.
 */
package com.sydeRo.app.export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class BackupUtil(private val context: Context) {

    @Throws(IOException::class)
    fun backup(): String {
        // mkdirs returns false when the directory already exists; the result is ignored either
        // way.
        val backupDir = File(context.filesDir, "backup")
        backupDir.mkdirs()

        val dbFile = context.getDatabasePath("mistake_note_db")
        // Flush the WAL into the main database file before it is fingerprinted and copied
        val db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        db.close()

        // Empty if the query fails, in which case neither the fingerprint nor the archive covers
        // any images.
        val allImagePaths = getAllImagePathsFromDb()
        val dbSize = dbFile.length()
        val dbLastModified = dbFile.lastModified()

        // Sorting makes the result independent of query order; each path gives its hashCode
        // followed by its length (0 if missing), e.g. hashCode 123 and length 4096 give "1234096".
        val fileListFingerprint = allImagePaths.sorted().joinToString("") { path ->
            val f = File(path)
            "${path.hashCode()}${f.length()}"
        }
        // Any change in database size, modification time, image count or any image's length yields
        // a different string and so, in practice, a different hash.
        val fingerprint = "${dbSize}_${dbLastModified}_${allImagePaths.size}_${fileListFingerprint}".hashCode().toString()

        val fingerprintFile = File(backupDir, "last_fingerprint")
        // listFiles returns null if the directory cannot be listed, hence the safe calls below.
        val existingZips = backupDir.listFiles { f -> f.name.endsWith(".zip") }

        // Nothing changed since the last backup: reuse the existing archive
        if (fingerprintFile.exists()) {
            val lastFp = fingerprintFile.readText()
            // Reuse requires both a matching fingerprint and at least one zip present; the first
            // zip listed is returned.
            if (lastFp == fingerprint && existingZips?.isNotEmpty() == true) {
                return existingZips.first().absolutePath
            }
        }

        // Clears every old zip so only the fixed-name archive remains.
        existingZips?.forEach { it.delete() }
        val zipFile = File(backupDir, "SydeRo_backup.zip")

        // Closing the stream via use writes the zip's central directory; the archive is incomplete
        // until this block exits.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            if (dbFile.exists()) {
                addFileToZip(zos, dbFile, "db/mistake_note_db")
            }

            for (path in allImagePaths) {
                val imgFile = File(path)
                if (imgFile.exists() && imgFile.isFile) {
                    // Encodes where the image lived so restore can put it back, for example
                    // "<filesDir>/img/a.jpg" becomes "images/filesDir/img/a.jpg".
                    val relativePath = getRelativePath(imgFile)
                    addFileToZip(zos, imgFile, "images/$relativePath")
                }
            }

            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            if (prefsDir.exists()) {
                prefsDir.listFiles()?.forEach { prefFile ->
                    if (prefFile.isFile && prefFile.name.endsWith(".xml")) {
                        addFileToZip(zos, prefFile, "prefs/${prefFile.name}")
                    }
                }
            }
        }

        // Written only after the zip closes successfully, so a failed backup leaves the old
        // fingerprint and the next call rebuilds.
        fingerprintFile.writeText(fingerprint)
        return zipFile.absolutePath
    }

    @Throws(IOException::class)
    fun restore(inputStream: InputStream) {
        val dbFile = context.getDatabasePath("mistake_note_db")

        ZipInputStream(BufferedInputStream(inputStream)).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                // Directory entries carry no data; folders are created as needed by mkdirs before
                // each file write.
                if (entry.isDirectory) {
                    zis.closeEntry()
                    entry = zis.nextEntry
                    continue
                }

                val entryName = entry.name
                when {
                    entryName.startsWith("db/") -> {
                        val relativeDbName = entryName.removePrefix("db/")
                        // Any name under "db/" is written into the database directory with its
                        // relative name, not only the main database file.
                        val targetDbFile = File(dbFile.parent!!, relativeDbName)
                        // Entries whose canonical path resolves outside the target directory are
                        // skipped and logged rather than written.
                        if (isInsideDir(File(dbFile.parent!!), targetDbFile)) {
                            targetDbFile.parentFile?.mkdirs()
                            writeStreamToFile(zis, targetDbFile)
                        } else {
                            Log.w("BackupUtil", "Skipping entry outside database dir: $entryName")
                        }
                    }

                    entryName.startsWith("images/") -> {
                        val relativePath = entryName.removePrefix("images/")
                        val targetFile = resolveImagePath(relativePath)
                        // Checked against dataDir because decoded image paths may sit anywhere
                        // under it, not only in filesDir.
                        if (isInsideDir(File(context.applicationInfo.dataDir), targetFile)) {
                            targetFile.parentFile?.mkdirs()
                            writeStreamToFile(zis, targetFile)
                        } else {
                            Log.w("BackupUtil", "Skipping entry outside app data dir: $entryName")
                        }
                    }

                    entryName.startsWith("prefs/") -> {
                        val prefFileName = entryName.removePrefix("prefs/")
                        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
                        prefsDir.mkdirs()
                        val targetFile = File(prefsDir, prefFileName)
                        if (isInsideDir(prefsDir, targetFile)) {
                            writeStreamToFile(zis, targetFile)
                        } else {
                            Log.w("BackupUtil", "Skipping entry outside prefs dir: $entryName")
                        }
                    }
                }
                // Entries with any other prefix fall through the when and are ignored.
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }

        // Stale WAL/SHM files would not match the restored database
        File("${dbFile.path}-wal").delete()
        // Runs after every entry is written, so the restored database file is opened without its
        // old log files.
        File("${dbFile.path}-shm").delete()
    }

    private fun getAllImagePathsFromDb(): List<String> {
        val paths = mutableListOf<String>()
        try {
            // Opened read-only; any exception is logged and the paths collected so far are
            // returned.
            val db = SQLiteDatabase.openDatabase(context.getDatabasePath("mistake_note_db").path, null, SQLiteDatabase.OPEN_READONLY)
            db.rawQuery("SELECT imagePath FROM mistakes", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0)
                    // Null or empty imagePath values are skipped.
                    if (!path.isNullOrEmpty()) paths.add(path)
                }
            }
            db.close()
        } catch (e: Exception) {
            Log.e("BackupUtil", "Failed to read image paths from db", e)
        }
        return paths
    }

    private fun getRelativePath(file: File): String {
        val filesDirPath = context.filesDir.absolutePath
        val dataDirPath = context.applicationInfo.dataDir
        return when {
            // filesDir lies inside dataDir, so it is tested first; otherwise its files would be
            // encoded as "dataDir/files/...".
            file.absolutePath.startsWith(filesDirPath) ->
                "filesDir/${file.absolutePath.removePrefix("$filesDirPath/")}"
            file.absolutePath.startsWith(dataDirPath) ->
                "dataDir/${file.absolutePath.removePrefix("$dataDirPath/")}"
            else ->
                "external/${file.absolutePath.hashCode().toUInt().toString()}_${file.name}"
        }
    }

    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        // The appended separator rejects both the base itself and siblings sharing its prefix:
        // base "/a/b" does not accept "/a/bc/x".
        return targetPath.startsWith(basePath + File.separator)
    }

    private fun resolveImagePath(relativePath: String): File {
        return when {
            relativePath.startsWith("filesDir/") ->
                File(context.filesDir, relativePath.removePrefix("filesDir/"))
            relativePath.startsWith("dataDir/") ->
                File(context.applicationInfo.dataDir, relativePath.removePrefix("dataDir/"))
            relativePath.startsWith("external/") -> {
                val name = relativePath.removePrefix("external/")
                // Files from outside app storage are restored into restored_images, not to their
                // original location.
                File(context.filesDir, "restored_images/$name")
            }
            else -> File(context.filesDir, relativePath)
        }
    }

    @Throws(IOException::class)
    private fun addFileToZip(zos: ZipOutputStream, file: File, entryName: String) {
        // The entry is opened only after the file opens, so a missing file throws before an empty
        // entry is written.
        FileInputStream(file).use { fis ->
            zos.putNextEntry(ZipEntry(entryName))
            fis.copyTo(zos, bufferSize = 8192)
            zos.closeEntry()
        }
    }

    @Throws(IOException::class)
    private fun writeStreamToFile(zis: ZipInputStream, targetFile: File) {
        FileOutputStream(targetFile).use { fos ->
            val buffer = ByteArray(8192)
            var len: Int
            // ZipInputStream.read stops at the end of the current entry and returns -1, which ends
            // the loop.
            while (zis.read(buffer).also { len = it } > 0) {
                fos.write(buffer, 0, len)
            }
            fos.flush()
        }
    }
}
