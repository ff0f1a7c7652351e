// Stand-in for the phone's media store (test scope): the pictures in the phone's Pictures folder, newest
// first, answered as MediaStore rows (_id, _data = the file's path, date_added) to any query on it; a picture
// or video an app saves (insert by name, then its bytes through openFile) lands in Pictures or Movies.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Gallery extends ContentProvider {

    /** The files apps saved, by the row each insert answered. */
    private final Map<Uri, File> saved = new ConcurrentHashMap<>();

    static File folder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** Puts a copy of the picture in the gallery, as a photo taken or saved now; returns the copy. */
    public static File add(File picture) throws IOException {
        File copy = new File(folder(), System.currentTimeMillis() + "_" + picture.getName());
        copy.getParentFile().mkdirs();
        Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        File[] files = folder().listFiles();
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        for (int i = 0; i < files.length; i++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = columns[c].equals(MediaStore.MediaColumns.DATA) ? files[i].getPath()
                        : columns[c].equals(MediaStore.MediaColumns._ID) ? (Object) (i + 1)
                        : columns[c].equals(MediaStore.MediaColumns.DATE_ADDED) ? (Object) (files[i].lastModified() / 1000) : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = uri.getPathSegments().contains("video")
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) : folder();
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        Uri row = ContentUris.withAppendedId(uri, saved.size() + 1);
        saved.put(row, file);
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = saved.get(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
