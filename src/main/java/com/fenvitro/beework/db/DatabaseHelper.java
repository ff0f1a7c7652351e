/*
 * Opens the app's SQLite database, first placing a prebuilt copy of it on disk if none exists. The
 * constructor copies the bundled raw resource to dbPath when that file is missing. Because this
 * happens before the helper opens the database, the copied file is what SQLiteOpenHelper later
 * finds. onCreate then makes sure the team_group and team_person tables exist.
 */
package com.fenvitro.beework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvitro.beework.R;
import com.fenvitro.beework.main.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseHelper  extends SQLiteOpenHelper {

    private static final String DB_NAME = "beework.db";

    private final int bufferSize = 1024;
    /**
     * The copy only counts if this path matches where SQLiteOpenHelper opens DB_NAME for this
     * package.
     */
    public String dbPath = "data/data/"+ App.easyDeviceInfo.getPackageName()+"/databases/"+ DB_NAME;

    /**
     * onUpgrade does nothing, so raising this number changes no schema.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        // The copy happens only when the file is absent, so an existing database is never
        // overwritten.
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            try {
                //Open your local db as the input stream
                InputStream myInput = context.getResources().openRawResource(R.raw.vmm);
                //Open the empty db as the output stream
                FileOutputStream myOutput = new FileOutputStream(dbPath);
                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[bufferSize];
                int length;
                // Copies in 1 KB chunks until read returns -1. For example, a 2,500-byte resource
                // is written as 1024, 1024 and 452 bytes.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                //Close the streams
                myOutput.close();
                myInput.close();
            } catch (IOException e) {
                // A failed copy is only logged. The helper then opens or creates the file as
                // usual, and the tables come from onCreate.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps tables that are already in a copied file if onCreate runs against
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"team_group\" (\n" +
                "\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "\"gid\"  TEXT,\n" +
                "\"gname\"  TEXT,\n" +
                "\"gavatar\"  TEXT,\n" +
                "\"level\"  TEXT,\n" +
                "\"owner_id\"  TEXT\n" +
                ");\n");

        // Here id is a plain primary key with no autoincrement, so each insert must supply it.
        db.execSQL("CREATE TABLE IF NOT EXISTS \"team_person\" (\n" +
                "\"id\"  INTEGER NOT NULL,\n" +
                "\"uid\"  TEXT,\n" +
                "\"user_nicename\"  TEXT,\n" +
                "\"sex\"  TEXT,\n" +
                "\"avatar\"  TEXT,\n" +
                "\"gname\"  TEXT,\n" +
                "\"region\"  TEXT,\n" +
                "\"signature\"  TEXT,\n" +
                "PRIMARY KEY (\"id\")\n" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
