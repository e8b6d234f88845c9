/*
 * Loads the newest stored operations and fills the page's history list. loadOperations reads up to
 * ten rows from the Operations table, newest first, and keeps them in operations. It sends each
 * row to the page with its list index, the same index goDetalleMovimientos reads. The static
 * helpers split a stored date text into its first word and an hours:minutes part for display.
 */
package com.sellanix.conexionmovilsube;

import android.database.Cursor;

import app.operations.Operation;
import app.operations.OperationsDbHelper;
import timing.ReadTimer;

import java.util.LinkedList;

public final class OperationHistory {

    public MainMenu menu;
    public OperationsDbHelper database;
    public LinkedList<Operation> operations;
    public boolean detailShown;
    public Integer selectedIndex;

    /**
     * Splits on single spaces and drops the empty tokens that repeated spaces produce, so "a  b"
     * becomes ["a", "b"] rather than three entries.
     */
    public static String[] splitWords(String line) {
        String[] tmp = line.split(" ");
        String[] words = new String[tmp.length];
        int n = 0;
        for ( int i = 0; i < tmp.length; i++ )
            if ( ! ( tmp[i].isEmpty() || tmp[i] == " " ) )
                words[ n++ ] = tmp[i];
        String[] realwords = new String[n];
        for ( int i = 0; i < n; i++ )
            realwords[i] = words[i];
        return realwords;
    }

    public static String firstWord(String line) {
        String[] words = splitWords(line);
        for ( int i = 0; i < words.length; i++ ) {
            if ( words[i].isEmpty() )
                if ( words.length < 2 ) return line;
        }
        return words[0];
    }

    /**
     * Returns the second word cut to hours and minutes: "d 10:20:30" gives "10:20", "d 10:20"
     * gives "10:20" unchanged, and a one-word line is returned whole.
     */
    public static String secondPart(String line) {
        String[] words = splitWords(line);
        if ( words.length < 2 ) return line;
        String time = words[1];
        String[] timeFields = time.split(":");
        if ( timeFields.length < 3 ) return time;
        return timeFields[0] + ":" + timeFields[1];
    }

    public final void loadOperations() {

        ReadTimer.getInstance();

        menu.loadUrl("javascript:mostrarMovimientos()");

        detailShown = false;

        // The query runs only when no helper is held yet; when a helper is held, the cached
        // operations list is resent as it is.
        if ( database == null ) {
            database = new OperationsDbHelper(menu);
            database.openDatabase();

            LinkedList<Operation> fetchedOperations = new LinkedList<Operation>();
            String[] columns = { "id", "uid", "tipoOperacion", "fecha", "saldoAnterior",
                                 "saldoActual", "saldoCargado", "LogicNumber",
                                 "NumeroTicket" };
            Cursor queryCursor = null;
            try {

                // Ordering by rowId descending puts the newest rows first, and the loop stops
                // after the tenth row.
                queryCursor = database.database.query("Operations", columns, null, null, null, null, "rowId desc");
                queryCursor.moveToFirst();
                int n = 0;
                while ( ! queryCursor.isAfterLast() ) {
                    Operation operation = OperationsDbHelper.readOperation(queryCursor);
                    fetchedOperations.add(operation);
                    n++;
                    if ( n >= 10 ) break;
                    queryCursor.moveToNext();
                }

            } catch (Exception e) {
                OperationsDbHelper.logError(e.getMessage());
                database.closeDatabase();
            } finally {
                if ( queryCursor != null )
                    queryCursor.close();
                database.closeDatabase();
            }

            operations = fetchedOperations;
            // An empty result drops the helper, so the next call queries again.
            if ( operations.isEmpty() ) database = null;
        }
        for ( int i = 0; i < operations.size(); i++ ) {
            String ticketNumber = operations.get(i).ticketNumber;
            String date = operations.get(i).date;
            String shortTicket = ticketNumber;
            // Only the last six characters of a longer ticket number are shown, so "123456789"
            // becomes "456789".
            if ( ticketNumber.length() > 6 )
                shortTicket = ticketNumber.substring(ticketNumber.length() - 6);
            String functionCall = firstWord(date) + "," + secondPart(date) + "," + shortTicket + ","
                                + String.valueOf(i);

            if ( functionCall != null )
                ReadTimer.getInstance();

            menu.loadUrl( JsCallbacks.FUNC_ADD_TO_HISTORIAL( firstWord(date), secondPart(date), shortTicket, String.valueOf(i) ) );
        }
    }

}
