/*
 * Opens the app's local SQLite database through OrmLite and, when the file is first created,
 * builds the movie and purchase tables from their entity classes. If either table fails, the error
 * is logged and rethrown unchecked, so the open fails instead of going on without the table.
 * onUpgrade does nothing, so raising DATABASE_VERSION would leave the existing tables as they are.
 */
package k.k.zerob.nailzerob.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import jp.co.renrivel.common.Logger;

/**
 * opens the app's local sqlite database (one file holding the movie and purchase tables)
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "nailmovie.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, EntityMovie.class);
            TableUtils.createTable(connectionSource, EntityPurchase.class);
        } catch (Exception ex) {
            Logger.e(getClass().getSimpleName(), ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // only one version of the schema exists
    }
}
