/*
 * Wraps a SQLite database that ships as an app asset named db.sqlite. On first use, createDataBase
 * checks whether the file can be opened and copies the asset into the app's databases directory if
 * it cannot. Two connections exist side by side. The helper's own connection serves the read
 * methods queryList and querySingleton. The myDataBase connection serves executeQuery and
 * insertQuery. copyDataBase closes both and reopens myDataBase on the copied file.
 */
package py.com.mambo.globalbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * Static, and reassigned by every constructor call. Each path-building method reads it, so a
     * DBHandler must be constructed before any of them runs.
     */
    private static String DB_PATH;

    private static String DB_NAME = "db.sqlite";

    private SQLiteDatabase myDataBase;

    private final Context myContext;

    public DBHandler(Context context) {
        // The version is 1 and onCreate and onUpgrade are empty, because the schema and data come
        // wholly from the copied asset, not from SQL run by the helper.
        super(context, DB_NAME, null, 1);
        this.myContext = context;
        DB_PATH = myContext.getApplicationInfo().dataDir + "/databases/";
    }

    public void createDataBase() throws IOException {

        boolean dbExist = checkDataBase();


        if (dbExist) {
            Log.d("db check", "existe");
        } else {
            // Opening through the helper first creates the databases directory and a file, so the
            // FileOutputStream below has a place to write.
            this.getWritableDatabase();

            copyDataBase();
            Log.d("db", "db copiada");
        }

    }


    /**
     * Returns true only if the file opens as SQLite. A missing or unreadable file raises
     * SQLiteException, which is swallowed, leaving checkDB null.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        } catch (SQLiteException e) {

        }

        if (checkDB != null) {

            checkDB.close();

        }

        return checkDB != null;
    }


    public void copyDataBase() throws IOException {


        InputStream myInput = myContext.getAssets().open(DB_NAME);


        String outFileName = DB_PATH + DB_NAME;

        OutputStream myOutput = new FileOutputStream(outFileName);


        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }


        myOutput.flush();
        myOutput.close();
        myInput.close();
        // Closing drops the helper's connection to the file that was just overwritten, then
        // myDataBase is opened on the copied data.
        this.close();
        this.openDataBase();

    }

    public void openDataBase() throws SQLException {


        String myPath = DB_PATH + DB_NAME;
        // executeQuery and insertQuery depend on this connection. One of openDataBase,
        // copyDataBase or mainIsOpen must run first, or they fail on a null myDataBase.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    }

    @Override
    public synchronized void close() {

        if (myDataBase != null)
            myDataBase.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Each row becomes a map from column name to string. SQL NULL gives null values, and an empty
     * result gives an empty list. No bind arguments are passed, so the query must be complete
     * text.
     */
    public ArrayList<Map<String, String>> queryList(String query) {
        SQLiteDatabase rdb = this.getReadableDatabase();

        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        Cursor cu = rdb.rawQuery(query, null);
        String[] columns = cu.getColumnNames();

        for (
                cu.moveToFirst();
                !cu.isAfterLast();
                cu.moveToNext()) {

            Map<String, String> row = new HashMap<String, String>();
            for (String column : columns) {
                row.put(column, cu.getString(
                                cu.getColumnIndex(column)));

            }
            rows.add(row);
        }
        cu.close();

        return rows;

    }

    /**
     * With no rows the map stays empty and every get on it returns null.
     */
    public Map<String, String> querySingleton(String query) {
        Map<String, String> queryMap = new HashMap<String, String>();
        SQLiteDatabase rdb = this.getReadableDatabase();

        Cursor cu = rdb.rawQuery(query, null);
        String[] columns = cu.getColumnNames();

        // Only the first row is read
        cu.moveToFirst();
        if (!cu.isAfterLast()) {

            for (String column : columns) {
                queryMap.put(column, cu.getString(
                                cu.getColumnIndex(column)));

            }
            cu.moveToNext();
        }
        cu.close();

        return queryMap;
    }


    public void executeQuery(String query) {
        myDataBase.execSQL(query);

    }

    public long insertQuery(String table, ContentValues cv) {
        // Returns the new row id, and throws SQLException on failure instead of returning -1.
        return myDataBase.insertOrThrow(table, null, cv);
    }

    /**
     * Copies the asset even when a database already exists, replacing it. An IOException is caught
     * here and not rethrown, so the caller sees no failure.
     */
    public void forceCreateDataBase() {
        this.getWritableDatabase();

        try {
            copyDataBase();
            Log.d("db", "db copiada");
        } catch (IOException e) {
            e.getStackTrace();

        }

    }

    public boolean mainIsOpen() {
        if (myDataBase == null) {
            openDataBase();
        }
        return myDataBase.isOpen();
    }
}
