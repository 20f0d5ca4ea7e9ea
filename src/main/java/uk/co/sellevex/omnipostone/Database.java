/*
 * Runs a SQL query on the local SQLite database file and returns the result as JSON. The result is
 * an object holding a Columns array of names and a Rows array, where each row object has a Values
 * array with the cell text in column order. Every cell is read as a string and passed through
 * CleanString, so null cells become empty strings and line breaks and single quotes are removed.
 */
package uk.co.sellevex.omnipostone;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {

    /**
     * Null becomes an empty string. Pattern.quote makes each replaceAll match the literal text;
     * for example, "O'Brien", a CRLF, then "Ltd" becomes "OBrienLtd".
     */
    public static String CleanString(String T) {
        if (T == null)
            T = "";

        //Check for character returns and do not send it.
        T = T.replaceAll(Pattern.quote("\r\n"), "");
        T = T.replaceAll(Pattern.quote("\r"), "");
        T = T.replaceAll(Pattern.quote("\n"), "");
        T = T.replaceAll(Pattern.quote("'"), "");

        return T;
    }

    public static JSONObject ExecuteReader(Context myContext, String Query) throws Exception {
        // Reads from the default database path given by Paths.Database.
        return ExecuteReader(myContext, new File(Paths.Database(myContext)), Query);
    }

    public static JSONObject ExecuteReader(Context myContext, File DBPath, String Query) throws Exception {
        JSONObject DT = new JSONObject();
        JSONArray Columns = new JSONArray();
        JSONArray Rows = new JSONArray();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            DT.put("Columns", Columns);
            DT.put("Rows", Rows);

            // A missing file raises this readable message, so openDatabase is never reached.
            if (DBPath.exists() == false) {
                throw new Exception("Local database not found. Please sync the device.");
            }

            db = SQLiteDatabase.openDatabase(DBPath.toString(), null, SQLiteDatabase.OPEN_READWRITE);
            cursor = db.rawQuery("pragma journal_mode=memory;", null);

            cursor.close();
            cursor = null;

            cursor = db.rawQuery(Query, null);


            int totalColumn = cursor.getColumnCount();

            // Columns with a null name are left out of the header and of every row, so each Values
            // array stays aligned with Columns.
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    Columns.put("" + cursor.getColumnName(i));
                }
            }


            if (cursor != null) {
                // On an empty result the cursor counts as after the last row, so the loop adds
                // nothing and Rows stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject Row = new JSONObject();
                    JSONArray Values = new JSONArray();

                    Row.put("Values", Values);

                    for (int i = 0; i < totalColumn; i++) {
                        if (cursor.getColumnName(i) != null) {
                            String ColumnValue = "";

                            try {
                                if (cursor.getString(i) != null) {
                                    ColumnValue = Database.CleanString(cursor.getString(i));
                                }
                            } catch (Exception e) {
                                ColumnValue = "";
                                e.printStackTrace();
                            }

                            Values.put(ColumnValue);
                        }
                    }

                    Rows.put(Row);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {

            // The cursor and the database are closed on every path, including when an exception
            // goes back to the caller.
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        return DT;
    }
}
