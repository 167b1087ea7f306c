/*
 * Builds a list of items stored under Download/RepoDownload and deletes chosen ones. On API 29 and
 * up it uses MediaStore queries; below that it lists a root directory. The outer class picks one
 * of four inner providers at construction. That provider's init block runs its query at once and
 * appends to the outer mediaList through the outer resolver and sortOrder, so those fields must be
 * set before provider is declared. AllMediaProvider is a separate nested lister with its own list
 * and name map, reached through getAllFiles, and Media carries each result.
 */
package com.altedor.repodownload

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import com.altedor.kt.tools.SortedFiles
import com.altedor.kt.tools.Tools

import java.io.File

/**
 * Lists the items under Download/RepoDownload into mediaList when the object is built. On API 29
 * and up, type picks the MediaStore collection: OLD_DOWNLOADS gives the Files collection minus the
 * Downloads entries, VIDEO_DOWNLOADS video, AUDIO_DOWNLOADS audio, IMAGE_DOWNLOADS images,
 * ALL_FILES all files, and any other value the Downloads collection. Below API 29, type is ignored and root is listed directly.
 */
class ExternalDownloadsProvider(val contaxt: Context,val root:File,val type:Int=NEW_DOWNLOADS) {
    /**
     * Assigned in the init block below, which runs before provider is initialized; the inner
     * providers query through it inside their own init blocks.
     */
    val resolver: ContentResolver
    /**
     * Filled once during construction by whichever provider is chosen. delete never removes
     * entries from it, so after a delete it can still list items that are gone.
     */
    val mediaList = mutableListOf<Media>()
    /**
     * Newest modification first. It is used by the MediaStore queries and handed to
     * AllMediaProvider; below API 29 the order comes from SortedFiles instead.
     */
    val sortOrder =
        "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
    init {
        resolver=contaxt.getContentResolver()
    }
    /**
     * Declared after resolver, mediaList and sortOrder so that all three are ready when the chosen
     * provider's init block runs its query.
     */
    private val provider=if(Tools.isApi29OrMore(contaxt)){
        when(type){
            OLD_DOWNLOADS->FilesMediaProvider()
            IMAGE_DOWNLOADS -> GeneralMediaProvider(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            AUDIO_DOWNLOADS -> GeneralMediaProvider(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
            VIDEO_DOWNLOADS -> GeneralMediaProvider(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            ALL_FILES -> GeneralMediaProvider(
                MediaStore.Files.getContentUri("external_primary"))
            else->DownloadsMediaProvider()
        }
    }
        else
            FilesProvider()
    /**
     * Forwards to the chosen provider. With OLD_DOWNLOADS this throws IllegalStateException.
     */
    fun delete(files: List<Media>) {
        provider.delete(files)
    }
    inner class DownloadsMediaProvider: MediaProvider {
        /**
         * Both are null, so the query returns every row of the Downloads collection, and rows are
         * filtered in code by relative path.
         */
        val selection = null
        val selectionArgs = null
        // Runs before projection is assigned, so the query returns all columns.
        init {
            // Any failure, such as a missing column, is swallowed; mediaList then keeps whatever
            // rows were added before the failure.
            try {
                val uri =
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                addItemsOfUri(uri)
            }
            catch (e:Exception){}
        }
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
        )
        private fun addItemsOfUri(uri: Uri) {
            val query = resolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            // query can return null, in which case nothing is added.
            query?.use { cursor ->
                // Cache column indices.
                val idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val readAllMediaRelativepathColumn: Int =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
                val date =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val size=cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                while (cursor.moveToNext()) {
                    // Generate a content URI for this item by appending its ID to the
                    // queried content URI.
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(nameColumn)
                    val relativePath = cursor.getString(readAllMediaRelativepathColumn)
                    val fileSize = cursor.getLong(size)
                    // time holds the DATE_MODIFIED value, in seconds, even though the local is
                    // named dateAdded.
                    val dateAdded = cursor.getLong(date)
                    val contentUri = ContentUris.withAppendedId(
                        uri, id
                    )
                    // This is a prefix test, so subfolders also match:
                    // "Download/RepoDownload/apks/" passes, as does any path whose text merely
                    // starts with that prefix. Rows with a null path are skipped.
                    if (relativePath!=null && relativePath.startsWith("Download/RepoDownload")) {
                        mediaList += Media(
                            uri = contentUri,
                            name = name,
                            id = id,
                            size = fileSize,
                            time = dateAdded
                        )
                    }
                }
            }
        }

        override fun delete(selectedMedia: List<Media>) {
            if (Tools.isApi29OrMore(contaxt)) {
                for (image in selectedMedia) {
                    // For id 42 the selection is "_id == 42". Each item is deleted with its own
                    // call, and the returned count is ignored.
                    val selection = MediaStore.MediaColumns._ID + " == " + image.id
                    resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, selection, null)
                }
            }
        }
    }
    /**
     * uri is the collection chosen by type. The same uri is queried and is also the base of each
     * item's content URI.
     */
    inner class GeneralMediaProvider(uri: Uri): MediaProvider {

        // Runs before projection and selection are assigned, so the query returns
        // all columns and rows; matching items are filtered by relative path below.
        init {
            try {
                addItemsOfUri(uri)
            }catch (e:Exception){
            }
        }

        /**
         * This is still null when init runs the query, so the query returns all columns whatever
         * this holds.
         */
        val projection = if(Tools.isApi29OrMore(contaxt))
            arrayOf(
            MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
        )
        else
            arrayOf(
            MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
        )
        /**
         * Like projection, these are assigned after init has run, so the query receives null and
         * returns all rows; the relative-path check below does the filtering instead.
         */
        val selection = MediaStore.Files.FileColumns.RELATIVE_PATH+" == ?"
        val selectionArgs = arrayOf("Download/RepoDownload")

        private fun addItemsOfUri(uri: Uri) {
            val query = resolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            query?.use { cursor ->
                // Cache column indices.
                val idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                // The -1 is never read, because relativePath is only fetched when the same API
                // check holds.
                val readAllMediaRelativepathColumn: Int = if(Tools.isApi29OrMore(contaxt))
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
                    else -1
                val date =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val size=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)

                while (cursor.moveToNext()) {
                    // Generate a content URI for this item by appending its ID to the
                    // queried content URI.
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(nameColumn)
                    // Below API 29 relativePath stays null and the check below drops every row, so
                    // this provider adds nothing there.
                    val relativePath = if(Tools.isApi29OrMore(contaxt)) cursor.getString(readAllMediaRelativepathColumn) else null
                    val fileSize = cursor.getLong(size)
                    val dateAdded = cursor.getLong(date)
                    val contentUri =
                        ContentUris.withAppendedId(
                            uri,
                            id
                        )
                    if (relativePath!=null && relativePath.startsWith("Download/RepoDownload")) {
                            mediaList += Media(uri=contentUri, name = name, id = id, size = fileSize, time = dateAdded)
                    }
                }
            }
        }
        override fun delete(selectedMedia: List<Media>) {
            if (Tools.isApi29OrMore(contaxt)) {
                for (image in selectedMedia) {
                    val selection = MediaStore.MediaColumns._ID + " == " + image.id
                    // Deletion always targets the Files collection, whichever collection this
                    // provider queried.
                    resolver.delete(MediaStore.Files.getContentUri("external_primary"), selection, null)
                }
            }
        }
    }
    // Lists the files of root directly; used below API 29.
    inner class FilesProvider: MediaProvider {

        /**
         * Runs on construction. FilesProvider is chosen only below API 29.
         */
        init {
            addItemsOfRoot()
        }

        private fun addItemsOfRoot(){
            try{
                // If root is missing or unreadable, listFiles yields null and toList throws; the
                // outer catch then leaves mediaList empty.
                val allfiles = root.listFiles()
                val files = allfiles.toList()
                val sf=SortedFiles(files)
                // Names are taken in the order sortByDateReversed returns them and joined back
                // onto root, and directories are skipped.
                for (name in sf.sortByDateReversed().map { it.name }) {
                    val f = File(root, name)
                    if (!f.isDirectory){
                        try{
                            // If building the file URI fails, the item is still added with uri
                            // left null. size comes from File.length, which gives 0 for a file
                            // that does not exist.
                            mediaList+= Media(uri = Uri.fromFile(f),name=name, size =f.length())
                        }catch (e:Exception){
                            mediaList+= Media(name=name, size =f.length())
                        }
                    }
                }
            }catch (e:Exception){
            }
        }
        private fun deleteFiles(files: List<Media>) {
            for (image in files)
                try {
                    // The file is found by name under root, so the Media's uri and id play no part
                    // here. The result of delete and any exception are dropped.
                    val file = File(root,image.name)
                    file.delete()
                }catch (e:Exception){}
        }
        override fun delete(files: List<Media>) {
            deleteFiles(files)
        }
    }
    inner class FilesMediaProvider: MediaProvider {
        val selection = null
        val selectionArgs = null
        /**
         * Maps display name to the Media added for it, so removeAllNewMedia can find entries by
         * name. A later row with the same name replaces the earlier one.
         */
        val mediaMap=mutableMapOf<String,Media>()
        // Runs before projection is assigned, so the query returns all columns.
        init {
            try {
                // Collects every Download/RepoDownload item from the Files collection, then
                // removes those the Downloads collection also lists. What remains are the entries
                // that exist only in Files.
                addItemsOfUri(MediaStore.Files.getContentUri("external_primary"))
                removeAllNewMedia()
            } catch (e: Exception) {}
        }
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Files.FileColumns.RELATIVE_PATH
        )
        private fun removeAllNewMedia() {
            // Builds a second outer object with type -1. That object lists through its own
            // provider into its own mediaList, which is read here and then dropped.
            for (child in ExternalDownloadsProvider(
                contaxt,
                root,
                -1
            ).mediaList) {
                try {
                    // Matching is by name only. When two Files rows share a name, only the one
                    // kept in mediaMap is removed; a name absent from the map gives null, and
                    // removing null from the list changes nothing.
                    val media = mediaMap[child.name]
                    mediaList.remove(media)
                }catch (e:Exception){}
            }
            // The map serves only this removal step and is cleared afterwards.
            mediaMap.clear()
        }
        private fun addItemsOfUri(uri: Uri) {
            val query = resolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            query?.use { cursor ->
                // Cache column indices.
                val idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val readAllMediaRelativepathColumn: Int =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
                while (cursor.moveToNext()) {
                    // Generate a content URI for this item by appending its ID to the
                    // queried content URI.
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(nameColumn)
                    val relativePath = cursor.getString(readAllMediaRelativepathColumn)
                    val contentUri = ContentUris.withAppendedId(
                        uri, id
                    )
                    if (relativePath!=null && relativePath.startsWith("Download/RepoDownload")) {
                        // Only id, name and uri are read for these items, so size and time stay at
                        // Long.MIN_VALUE.
                        val m =Media(
                            uri = contentUri,
                            name = name,
                            id = id,
                            thumb = null
                        )
                        mediaList += m
                        mediaMap[name] =m
                    }
                }
            }
        }

        /**
         * This always throws, so delete must not be called when type is OLD_DOWNLOADS.
         */
        override fun delete(selectedMedia: List<Media>) {
            throw IllegalStateException()
        }
    }
    /**
     * Builds a fresh AllMediaProvider on each call, and it runs its query at once; its results are
     * not merged into this object's mediaList.
     */
    fun getAllFiles(): AllMediaProvider {
        return AllMediaProvider(contaxt,root,sortOrder)
    }
    /**
     * This class is nested, not inner, so it cannot reach the outer resolver or mediaList; it
     * takes its own context, root and sortOrder instead.
     */
    class AllMediaProvider(val context: Context,val root:File,val sortOrder: String){
        val mediaList = mutableListOf<Media>()
        val mediaMap=mutableMapOf<String,Media>()
        val selection = null
        val selectionArgs = null
        // Runs before projection is assigned, so the query returns all columns.
        init {
            try {
                // On API 29 and up it reads the Files collection; below that it lists root. A
                // failure in either path leaves whatever was added so far.
                if (Tools.isApi29OrMore(context)) {
                    addItemsOfUri(MediaStore.Files.getContentUri("external_primary"))
                } else {
                    addItemsOfRoot()
                }
            } catch (e: Exception){}
        }
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.SIZE,
        )
        private fun addItemsOfRoot(){
            try{
                // A null listFiles result makes toList throw, and the catch leaves the list empty.
                val allfiles = root.listFiles()
                val files = allfiles.toList()
                val sf=SortedFiles(files)
                for (name in sf.sortByDateReversed().map { it.name }) {
                    val f = File(root, name)
                    if (!f.isDirectory){
                        // Below API 29 only the name is kept; uri, id and size stay unset.
                        mediaList+= Media(name = name)
                    }
                }
            }catch (e:Exception){
            }
        }
        private fun addItemsOfUri(uri: Uri) {
            val query = context.contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            query?.use { cursor ->
                // Cache column indices.
                val idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val readAllMediaRelativepathColumn: Int =
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
                val size=cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                while (cursor.moveToNext()) {
                    // Generate a content URI for this item by appending its ID to the
                    // queried content URI.
                    val id = cursor.getLong(idColumn)
                    val name = cursor.getString(nameColumn)
                    val relativePath = cursor.getString(readAllMediaRelativepathColumn)
                    val fileSize = cursor.getLong(size)
                    val contentUri = ContentUris.withAppendedId(
                        uri, id
                    )
                    // Uses the same prefix filter as the other providers. Each match goes into
                    // both mediaList and mediaMap, where a repeated name overwrites the earlier
                    // map entry.
                    if (relativePath!=null && relativePath.startsWith("Download/RepoDownload")) {
                        val m =Media(
                            uri = contentUri,
                            name = name,
                            id = id,
                            thumb = null,
                            size= fileSize
                        )
                        mediaList += m
                        mediaMap[name] =m
                    }
                }
            }
        }
    }
    /**
     * Long.MIN_VALUE marks a number the provider did not read, for example time in
     * AllMediaProvider or id in FilesProvider. uri stays null when Uri.fromFile fails or
     * AllMediaProvider lists root directly.
     */
    data class Media(
        val uri: Uri?=null,
        val name: String,
        val id: Long=Long.MIN_VALUE,
        val thumb: Bitmap?=null,
        val size: Long=Long.MIN_VALUE,
        val time: Long=Long.MIN_VALUE
    )

}
