package app.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class used to manage the database.
 */
public class DatabaseManager {

    /**
     * instance and helper are assigned together, once; a later init or getInstance with another
     * helper keeps the first one.
     */
    static private DatabaseManager instance;
    static private SQLiteOpenHelper helper;

    private SQLiteDatabase database;
    /**
     * Counts open calls not yet matched by close. The shared connection is fetched when the count
     * goes from 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    public static synchronized DatabaseManager getInstance(SQLiteOpenHelper helper) {
        // If the instance isn't created, create it
        if (null == instance) {
            init(helper);
        }
        return instance;
    }

    public static synchronized void init(SQLiteOpenHelper sqliteOpenHelper) {
        // if the instance is null, create an instance
        if (instance == null) {
            instance = new DatabaseManager();
            helper = sqliteOpenHelper;
        }
    }

    /**
     * Closes the database instance
     */
    public synchronized void close() {
        // Decreases the count of how many times the database is being
        // used. if It isn't being used anymore, close the connection to the db
        if (openCount.decrementAndGet() == 0) {
            // Only the close that brings the count to 0 closes the connection, so every open must
            // be paired with exactly one close.
            database.close();
        }
    }

    /**
     * Opens an instance of the readable database
     * @return The readable database
     */
    public synchronized SQLiteDatabase openReadableDatabase() {
        // Counts how many times the database is being opened/read
        if (openCount.incrementAndGet() == 1) {
            // database returns instance of readable db
            database = helper.getReadableDatabase();
        }
        // Whichever open ran first decides whether this is the readable or the writable handle;
        // later opens reuse it.
        return database;
    }

    /**
     * Opens an instance of the writable database
     * @return The writable database
     */
    public synchronized SQLiteDatabase openWritableDatabase() {
        // Counts how many times the database is being opened
        if (openCount.incrementAndGet() == 1) {
            // database returns instance of writable db
            database = helper.getWritableDatabase();
        }
        return database;
    }
}
