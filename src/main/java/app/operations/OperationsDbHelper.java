/*
 * Keeps a SQLite log of card operations, trimmed to 20 rows, plus a Configuration table holding a
 * port. Each public data method opens the database through openDatabase, works on the shared
 * database field and closes it before returning. Database errors are mostly logged through
 * logError and turned into a false result, a -1 count or an early return. readOperation maps a row
 * back to an Operation using the column order onCreate defines.
 */
package app.operations;

import config.ConfigurationRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.response.HeaderBuffer;

import values.ByteUtils;
import values.ByteValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

import util.CommandUtils;

public final class OperationsDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "operaciones.db";

    /**
     * closeDatabase does not null this field, so a non-null value does not mean the database is
     * open.
     */
    public SQLiteDatabase database;

    public OperationsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = null;
    }

    /**
     * Logs a warning with an empty tag; null messages are skipped.
     */
    public static void logError(String message) {
        if (message != null) {
            Log.w("", message);
        }
    }

    /**
     * Errors, such as the table already existing, are logged and swallowed, so both onCreate and
     * the 1-to-2 upgrade can call this.
     */
    public static void createConfigurationTable(SQLiteDatabase sqLiteDatabase) {
        String columnasConfiguration = new String();
        String consultaConfiguration = "create table Configuration( " +
                "puerto integer );";
        consultaConfiguration = CommandUtils.concat(columnasConfiguration, consultaConfiguration);
        try {
            sqLiteDatabase.execSQL(consultaConfiguration);
        } catch (Exception e) {
            String msg = e.getMessage();
            logError(msg);
        }
    }

    /**
     * The cursor must already be on a row; indexes 0 to 8 follow the Operations column order.
     */
    public static Operation readOperation(Cursor cursor) {
        Operation operation = new Operation();
        cursor.getInt(0);

        byte[] blob = cursor.getBlob(1);
        ByteValue[] uidBytes = ByteValue.fromBytes(blob);

        HeaderBuffer uid = new HeaderBuffer();

        // The uid is always 7 bytes: the buffer is filled, then min(7, blob length) bytes are
        // copied, so a 4-byte blob sets bytes 0 to 3 and a 10-byte blob keeps only its first 7.
        ByteValue[] buffer = new ByteValue[7];
        uid.bytes = buffer;
        ByteUtils.fill(buffer);

        int copyLength = 7;
        if (7 > uidBytes.length) {
            copyLength = uidBytes.length;
        }
        ByteUtils.copy(buffer, uidBytes, copyLength);
        operation.uid = uid;

        operation.type = cursor.getInt(2);
        operation.date = cursor.getString(3);
        operation.currentBalance = cursor.getInt(5);

        // Only type 2 rows get previous and loaded balances; otherwise they stay null.
        if (operation.type == 2) {
            operation.previousBalance = cursor.getInt(4);
            operation.loadedBalance = cursor.getInt(6);
        }

        operation.ticketNumber = cursor.getString(8);
        return operation;
    }

    /**
     * Inserts one row, always with tipoOperacion 2 and the current device time, then trims the
     * table. If opening or any step fails, it returns without telling the caller.
     */
    public final void saveOperation(HeaderBuffer uid, Integer previousBalance, Integer currentBalance, Integer loadedBalance, String logicNumber, String ticketNumber) {
        boolean openSuccess = this.openDatabase();
        if (!openSuccess) {
            return;
        }

        ContentValues values = new ContentValues();
        // Two spaces separate the date part from the time; the text is stored as is and later
        // becomes Operation.date.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy  HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        String formattedDate = formatter.format(calendar.getTime());
        values.put("uid", ByteValue.toBytes(uid.bytes));
        values.put("tipoOperacion", 2);
        values.put("saldoActual", currentBalance);
        values.put("fecha", formattedDate);
        values.put("saldoAnterior", previousBalance);
        values.put("saldoCargado", loadedBalance);
        values.put("LogicNumber", logicNumber);
        values.put("NumeroTicket", ticketNumber);

        Cursor cursor;
        try {
            this.database.insert("Operations", null, values);
        } catch (Exception e) {
            logError(e.getMessage());
            this.closeDatabase();
            return;
        }

        int rowCount = 0;
        try {
            cursor = this.database.rawQuery("select count(*) from Operations order by rowid asc;", null);
        } catch (Exception e) {
            logError(e.getMessage());
            this.closeDatabase();
            return;
        }

        try {
            cursor.moveToFirst();
            rowCount = cursor.getInt(0);
            cursor.close();
            // Nulling the cursor after close stops the finally block from closing it again; on an
            // exception the finally still closes it.
            cursor = null;
        } catch (Exception e) {
            logError(e.getMessage());
            this.closeDatabase();
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Deletes the first ids returned until only 20 rows remain
        if (rowCount > 20) {
            String[] columns = new String[]{"id"};
            StringBuilder idsToDelete = new StringBuilder();

            Cursor cursorToDelete;
            try {
                cursorToDelete = this.database.query("Operations", columns, null, null, null, null, null);
                cursorToDelete.moveToFirst();
            } catch (Exception e) {
                this.closeDatabase();
                return;
            }

            // With 23 rows the loop collects three ids while remainingRows goes 23, 22, 21,
            // stopping at 20; the break ends collection early if the cursor runs out of rows.
            int remainingRows = rowCount;
            boolean idsCollected = true;
            try {
                while (remainingRows > 20) {
                    int id = cursorToDelete.getInt(0);
                    idsToDelete.append(Integer.valueOf(id).toString()).append(",");
                    cursorToDelete.moveToNext();

                    if (cursorToDelete.isAfterLast()) {
                        break;
                    }

                    --remainingRows;
                }
            } catch (Exception e) {
                // A failure partway deletes nothing, not even the ids already collected.
                idsCollected = false;
            } finally {
                cursorToDelete.close();
            }

            if (idsCollected) {
                try {
                    // Each id ends with a comma, so the appended 0 closes the list: ids 4 and 9
                    // give id in (4,9,0).
                    this.database.execSQL("delete from Operations where id in (" + idsToDelete + "0);");
                } catch (Exception e) {
                    // the cleanup is left for the next insert
                }
            }
        }

        this.closeDatabase();
    }

    public final void closeDatabase() {
        try {
            if (this.database != null) {
                this.database.close();
            }
        } catch (Exception e) {
            String error = e.getMessage();
            logError(error);
        }
    }

    /**
     * Copies the first row's port into out and returns true. With no row, out.port becomes 0 and
     * the result stays true unless the count also fails. A query error or a null out is logged and
     * returns false.
     */
    public final boolean loadConfiguration(ConfigurationRecord out) {
        boolean success = this.openDatabase();
        if (!success) {
            return false;
        }

        new LinkedList<>();
        String[] columns = new String[]{"puerto"};
        Cursor cursor = null;
        boolean result = true;

        try {
            cursor = this.database.query("Configuration", columns, null, null, null, null, null);
            success = cursor.moveToFirst();
            if (success) {
                out.port = cursor.getInt(0);
                cursor.close();
                cursor = null;
            } else {
                int configCount = this.countConfiguration();
                if (configCount < 0) {
                    result = false;
                }
                out.port = 0;
            }
            this.closeDatabase();
        } catch (Exception e) {
            String error = e.getMessage();
            logError(error);
            this.closeDatabase();
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.closeDatabase();
        }

        return result;
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade when the file is new or at an older version.
     * Returns false if that throws or gives null.
     */
    public final boolean openDatabase() {
        try {
            this.database = this.getWritableDatabase();
        } catch (Exception e) {
            String error = e.getMessage();
            logError(error);
            return false;
        }

        return this.database != null;
    }

    /**
     * Needs an open database; returns the Configuration row count, or -1 if the query fails,
     * including when database is null.
     */
    public final int countConfiguration() {
        Cursor cursor = null;
        int count = -1;

        try {
            cursor = this.database.rawQuery("Select count(1) from Configuration", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            cursor = null;
        } catch (Exception e) {
            String error = e.getMessage();
            logError(error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Inserts a row when Configuration is empty, otherwise updates every row, as there is no where
     * clause. Returns false if opening, counting or writing fails.
     */
    public final boolean savePort(int port) {
        boolean success = this.openDatabase();
        if (!success) {
            return false;
        }

        int count = this.countConfiguration();
        if (count < 0) {
            this.closeDatabase();
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("puerto", port);

        if (count != 0) {
            try {
                this.database.update("Configuration", values, null, null);
            } catch (Exception e) {
                String error = e.getMessage();
                logError(error);
                this.closeDatabase();
                return false;
            }
        } else {
            try {
                this.database.insert("Configuration", null, values);
            } catch (Exception e) {
                String error = e.getMessage();
                logError(error);
                this.closeDatabase();
                return false;
            }
        }

        this.closeDatabase();
        return true;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        String SQL_CREATE_TABLE_COMANDOS = "create table Operations( " +
                "id integer primary key autoincrement," +
                "uid blob," +
                "tipoOperacion integer," +
                "fecha String," +
                "";
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, "saldoAnterior integer");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, ",");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, "saldoActual integer");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, ",");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, "saldoCargado integer");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, ",");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, "LogicNumber String");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, ",");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, "NumeroTicket String");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(SQL_CREATE_TABLE_COMANDOS, ");");
        SQL_CREATE_TABLE_COMANDOS = CommandUtils.concat(new String(), SQL_CREATE_TABLE_COMANDOS);

        try {
            db.execSQL(SQL_CREATE_TABLE_COMANDOS);
        } catch (Exception e) {
            String error = e.getMessage();
            logError(error);
        }

        createConfigurationTable(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder message = new StringBuilder();
        message.append("Upgrading database from version ");
        message.append(oldVersion);
        message.append(" to ");
        message.append(newVersion);
        message.append(", which will destroy all old data");
        String msg = message.toString();

        logError(msg);
        if (oldVersion == 1 && newVersion == 2) {
            createConfigurationTable(db);
            return;
        }

        try {
            db.execSQL("DROP TABLE IF EXISTS Operations");
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logError(errorMsg);
            return;
        }

        this.onCreate(db);
    }

}
