/*
 * Opens a SQLite database at version 1 on the application context and, when the database is first
 * created, runs one statement built from nine column specs and a table name. All names and SQL
 * fragments come from StringDecoder when the class loads, so the statement is fixed for the life
 * of the process.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String firstColumn = StringDecoder.decode("", "");
    public static final String secondColumn = StringDecoder.decode("", "");
    public static final String thirdColumn = StringDecoder.decode("", "");
    public static final String fourthColumn = StringDecoder.decode("", "");
    public static final String fifthColumn = StringDecoder.decode("", "");
    public static final String sixthColumn = StringDecoder.decode("", "");
    public static final String seventhColumn = StringDecoder.decode("", "");
    public static final String eighthColumn = StringDecoder.decode("", "");
    public static final String ninthColumn = StringDecoder.decode("", "");
    public static final String reservedName = StringDecoder.decode("", "");
    public static final String spareName = StringDecoder.decode("", "");
    public static final String tableName = StringDecoder.decode("", "");

    /**
     * Depends on AppBootstrap.getApplication already returning a context; passes no cursor
     * factory.
     */
    public DatabaseHelper() {
        super(AppBootstrap.getApplication(), StringDecoder.decode("", ""), null, 1);
    }

    /**
     * Assembles the statement as an opening fragment, the table name, a second fragment, then each
     * column as name, space, type, with a separator fragment between entries, and a closing
     * fragment. With three columns c1, c2, c3 the body reads "c1 T1" sep "c2 T2" sep "c3 T3"
     * before the closing fragment.
     */
    public static final String buildCreateSql() {
        ArrayList<ColumnSpec> columns = new ArrayList<>();
        columns.add(new ColumnSpec(firstColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(secondColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(thirdColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(fourthColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(fifthColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(sixthColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(seventhColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(eighthColumn, StringDecoder.decode("", "")));
        columns.add(new ColumnSpec(ninthColumn, StringDecoder.decode("", "")));

        StringBuilder sql = new StringBuilder();
        sql.append(StringDecoder.decode("", ""));
        sql.append(tableName);
        sql.append(StringDecoder.decode("", ""));
        int size = columns.size();
        for (int index = 0; index < size; index++) {
            ColumnSpec column = columns.get(index);
            // Null entries are skipped; every entry added above is non-null.
            if (column == null) {
                continue;
            }

            sql.append(column.name);
            sql.append(" ");
            sql.append(column.type);
            // The separator follows every entry except the one at index size-1, so the nine
            // columns here get eight separators.
            if (index != size - 1) {
                sql.append(StringDecoder.decode("", ""));
            }
        }
        sql.append(StringDecoder.decode("", ""));

        return sql.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper calls this only when the database does not exist yet, so later changes
        // to the column list do not reach an existing database.
        sqLiteDatabase.execSQL(buildCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
