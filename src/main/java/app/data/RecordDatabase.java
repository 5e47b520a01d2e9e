/*
 * SQLite storage behind the app's history, bookmark, navigation and download screens, reached
 * through one shared helper instance. Each public method opens the database through
 * DatabaseManager and releases it in a finally block, so every open has a matching release even
 * when a statement throws. Selects go through rows(), which turns each result row into a
 * column-name map; the history and bookmark methods pass these maps on unchanged or group them
 * into HistoryItem lists. The mergeFavorites and filterNotAdded methods compare those rows against
 * queryFavorites() by url to mark or drop entries already in the navigation bar. Download rows are
 * read back as FileDownload records.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welberex.directsearch.module.FileDownload;
import com.welberex.directsearch.module.HistoryItem;
import com.welberex.directsearch.module.QueryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's one database: browsing history, query history, bookmarks, the navigation bar
 * (favorites) and download records. Every operation opens and closes through DatabaseManager.
 * Rows are handed around as maps with "icon" (byte[]), "name" and "url", plus "date" for
 * history and "type" (Integer) for navigation rows.
 */
public class RecordDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RecordDatabase instance;

    /**
     * The load and search methods call these callbacks synchronously on the calling thread before
     * returning.
     */
    public interface LoadCallback {
        void onLoaded(ArrayList<Map<String, Object>> data);
    }

    public interface HistoryCallback {
        void onHistoryLoaded(Map<String, List<HistoryItem>> history);
    }

    // Columns read back as the row maps' keys.
    private static final String HISTORY_COLUMNS = "historyICON as icon, historyURI as url, historyNAME as name,"
            + " historyDATE as date";
    /**
     * Adds the row id, which groupHistory needs to build each HistoryItem.
     */
    private static final String HISTORY_ROWS = "select historyID as id, " + HISTORY_COLUMNS + " from historyTB";
    private static final String COLLECTION_ROWS = "select collectionICON as icon, collectionURL as url,"
            + " collectionNAME as name from collectionTB";

    private RecordDatabase(Context context) {
        // Version 1 with no upgrade steps, so onCreate runs only when the file does not exist yet.
        super(context, "record.db", null, 1);
    }

    public static synchronized RecordDatabase getInstance(Context ctx) {
        if (instance == null) {
            // Holds the application context so the long-lived instance does not keep an Activity
            // alive.
            instance = new RecordDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are stored as "yyyy-MM-dd" text, so sorting by historyDATE sorts by calendar date.
        db.execSQL("create table historyTB (historyID integer primary key autoincrement, historyURI text,"
                + " historyNAME text, historyICON blob, historyDATE text)");
        db.execSQL("create table queryTB (queryID integer primary key autoincrement, queryTEXT text,"
                + " queryISURL integer)");
        // The order column grows with every insert; bookmarks are listed highest first.
        db.execSQL("create table collectionTB (collectionORDER integer primary key autoincrement,"
                + " collectionURL text, collectionNAME text, collectionICON blob)");
        db.execSQL("create table favoriteTB (favoriteID integer primary key autoincrement, favoriteICON blob,"
                + " favoriteNAME text, favoriteURL text, favoriteTYPE integer)");
        // The url is the primary key, so there is at most one download record per url, and
        // insertRecord replaces on conflict.
        db.execSQL("create table downloadTB (downloadUrl text primary key, downloadPath text, downloadTitle text,"
                + " downloadSize integer, downloadProgress integer, downloadTIME integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    private SQLiteDatabase open() {
        // Every caller pairs this with release() in a finally block.
        return DatabaseManager.getInstance(this).openWritableDatabase();
    }

    private void release() {
        DatabaseManager.getInstance(this).close();
    }

    /** Runs a select and turns each row into a map keyed by column name (blob, int or text). */
    private ArrayList<Map<String, Object>> rows(String sql, String... args) {
        // Integer columns come back as Integer through getInt, blobs as byte[], nulls as null, and
        // anything else (text, or float) as String. The map keys are the column names, or their
        // aliases from "as", which is why the selects rename columns to icon, url, name and date.
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        SQLiteDatabase db = open();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(c.getColumnName(i), c.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(c.getColumnName(i), c.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(c.getColumnName(i), null);
                            break;
                        default:
                            row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                rows.add(row);
            }
        } finally {
            release();
        }
        return rows;
    }

    private static String today() {
        // A fixed format and Locale.US keep the stored dates comparable as strings, whatever the
        // device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** "where ..." is the caller's own condition text; null deletes every row. */
    public void delete(String table, String where) {
        // The caller must put the "where" keyword into the text themselves, as in "where historyID
        // = 3"; the text is appended after a single space.
        SQLiteDatabase db = open();
        try {
            db.execSQL("delete from " + table + (where == null ? "" : " " + where));
        } finally {
            release();
        }
    }

    // ---- query history ----

    public void addHistory(String query, boolean isUrl) {
        SQLiteDatabase db = open();
        // The earlier copy of the same query is deleted first, so a repeated query appears once
        // and, with a new queryID, moves to the top of getHistory.
        try {
            db.delete("queryTB", "queryTEXT = ?", new String[]{query});
            ContentValues values = new ContentValues();
            values.put("queryTEXT", query);
            values.put("queryISURL", isUrl ? 1 : 0);
            db.insert("queryTB", null, values);
        } finally {
            release();
        }
    }

    public ArrayList<QueryItem> getHistory() {
        ArrayList<QueryItem> items = new ArrayList<>();
        // Newest first by id. queryISURL holds 1 or 0 and comes back as Integer, so comparing it
        // to Integer.valueOf(1) gives the boolean.
        for (Map<String, Object> row : rows("select queryTEXT, queryISURL from queryTB order by queryID desc")) {
            items.add(new QueryItem((String) row.get("queryTEXT"), Integer.valueOf(1).equals(row.get("queryISURL"))));
        }
        return items;
    }

    // ---- browsing history ----

    public void addHistory(String url, String title, byte[] icon) {
        // Keeps one row per url per day. Visiting the same url again on the same day replaces the
        // row, with a higher id, so it sorts first within that day; a visit on another day adds a
        // second row.
        String date = today();
        SQLiteDatabase db = open();
        try {
            db.delete("historyTB", "historyURI = ? and historyDATE = ?", new String[]{url, date});
            db.insert("historyTB", null, historyValues(url, title, icon, date));
        } finally {
            release();
        }
    }

    private static ContentValues historyValues(String url, String title, byte[] icon, String date) {
        ContentValues values = new ContentValues();
        values.put("historyURI", url);
        values.put("historyNAME", title);
        values.put("historyICON", icon);
        values.put("historyDATE", date);
        return values;
    }

    public ArrayList<Map<String, Object>> getAllHistory() {
        // Returns the same map shape, without id, that saveHistories reads back, oldest first.
        return rows("select " + HISTORY_COLUMNS + " from historyTB order by historyID");
    }

    public void saveHistories(ArrayList<Map<String, Object>> rows) {
        // Upserts keyed on url and date, matching addHistory's one-row-per-url-per-day rule.
        // update returns the number of changed rows, so 0 means no row for that pair and the row
        // is inserted.
        SQLiteDatabase db = open();
        try {
            for (Map<String, Object> row : rows) {
                ContentValues values = historyValues((String) row.get("url"), (String) row.get("name"),
                        (byte[]) row.get("icon"), (String) row.get("date"));
                String[] args = {(String) row.get("url"), (String) row.get("date")};
                if (db.update("historyTB", values, "historyURI = ? and historyDATE = ?", args) == 0) {
                    db.insert("historyTB", null, values);
                }
            }
        } finally {
            release();
        }
    }

    public Map<String, List<HistoryItem>> getHistoryMap() {
        // Newest date first, and newest visit first within a date. groupHistory keeps this order.
        return groupHistory(rows(HISTORY_ROWS + " order by historyDATE desc, historyID desc"));
    }

    public void queryHistory(HistoryCallback cb) {
        cb.onHistoryLoaded(getHistoryMap());
    }

    public void searchHistory(HistoryCallback cb, String text) {
        // The search text is wrapped in % on both sides, so it matches anywhere in the title or
        // the url.
        String like = "%" + text + "%";
        cb.onHistoryLoaded(groupHistory(rows(HISTORY_ROWS + " where historyNAME like ? or historyURI like ?"
                + " order by historyDATE desc, historyID desc", like, like)));
    }

    /** Groups date-ordered history rows by their date, keeping the row order. */
    private static Map<String, List<HistoryItem>> groupHistory(List<Map<String, Object>> rows) {
        // LinkedHashMap keeps the dates in the order they are first seen. With rows sorted
        // date-descending, the groups run from newest day to oldest, and each list keeps the row
        // order.
        Map<String, List<HistoryItem>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String date = (String) row.get("date");
            if (!groups.containsKey(date)) {
                groups.put(date, new ArrayList<HistoryItem>());
            }
            // The id is an Integer because rows() reads integer columns with getInt. The add flag
            // starts false until mergeFavorites sets it.
            groups.get(date).add(new HistoryItem((Integer) row.get("id"), (String) row.get("name"),
                    (String) row.get("url"), (byte[]) row.get("icon"), false));
        }
        return groups;
    }

    // ---- bookmarks ----

    public ArrayList<Map<String, Object>> getAllCollections() {
        // collectionORDER only grows, so descending order puts the most recently inserted bookmark
        // first.
        return rows(COLLECTION_ROWS + " order by collectionORDER desc");
    }

    public void loadBookmarks(LoadCallback cb) {
        cb.onLoaded(getAllCollections());
    }

    public void searchBookmarks(LoadCallback cb, String text) {
        String like = "%" + text + "%";
        cb.onLoaded(rows(COLLECTION_ROWS + " where collectionNAME like ? or collectionURL like ?"
                + " order by collectionORDER desc", like, like));
    }

    private static ContentValues collectionValues(byte[] icon, String url, String title) {
        ContentValues values = new ContentValues();
        values.put("collectionURL", url);
        values.put("collectionNAME", title);
        values.put("collectionICON", icon);
        return values;
    }

    /** A url already bookmarked is replaced, so the bookmark moves to the top. */
    public void addCollection(byte[] icon, String url, String title) {
        // Delete and insert run without a transaction. If the insert fails, the old bookmark for
        // that url is already gone.
        SQLiteDatabase db = open();
        try {
            db.delete("collectionTB", "collectionURL = ?", new String[]{url});
            db.insert("collectionTB", null, collectionValues(icon, url, title));
        } finally {
            release();
        }
    }

    public void updateBookmark(byte[] icon, String url, String title) {
        // Matched by url, so the url cannot change here and the bookmark keeps its place in the
        // order. Nothing happens if the url is not bookmarked.
        SQLiteDatabase db = open();
        try {
            db.update("collectionTB", collectionValues(icon, url, title), "collectionURL = ?", new String[]{url});
        } finally {
            release();
        }
    }

    public boolean isCollected(String url) {
        // Any matching row means bookmarked.
        return !rows("select collectionURL from collectionTB where collectionURL = ?", url).isEmpty();
    }

    public void saveCollections(ArrayList<Map<String, Object>> rows) {
        // Existing urls are updated where they stand and keep their order. Urls not yet present
        // are inserted and go to the top, the last one in the list highest.
        SQLiteDatabase db = open();
        try {
            for (Map<String, Object> row : rows) {
                String url = (String) row.get("url");
                ContentValues values = collectionValues((byte[]) row.get("icon"), url, (String) row.get("name"));
                if (db.update("collectionTB", values, "collectionURL = ?", new String[]{url}) == 0) {
                    db.insert("collectionTB", null, values);
                }
            }
        } finally {
            release();
        }
    }

    /** Rewrites the bookmarks in list order; the last row of the list ends up on top. */
    public void saveBookmarks(ArrayList<Map<String, Object>> rows) {
        // The delete and all inserts run in one transaction, so a failure leaves the old bookmarks
        // in place. AUTOINCREMENT gives each insert a larger order than any used before, even
        // after the delete. For [A, B, C], C gets the highest order and getAllCollections lists C,
        // B, A.
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            db.delete("collectionTB", null, null);
            for (Map<String, Object> row : rows) {
                db.insert("collectionTB", null,
                        collectionValues((byte[]) row.get("icon"), (String) row.get("url"), (String) row.get("name")));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            release();
        }
    }

    // ---- navigation bar ----

    public ArrayList<Map<String, Object>> queryFavorites() {
        // Listed in insertion order. type comes back as an Integer.
        return rows("select favoriteICON as icon, favoriteNAME as name, favoriteURL as url,"
                + " favoriteTYPE as type from favoriteTB order by favoriteID");
    }

    public void addNavigationItem(byte[] icon, String name, String url, int type) {
        // No check for duplicates, so adding the same url twice gives two navigation entries.
        SQLiteDatabase db = open();
        try {
            ContentValues values = new ContentValues();
            values.put("favoriteICON", icon);
            values.put("favoriteNAME", name);
            values.put("favoriteURL", url);
            values.put("favoriteTYPE", type);
            db.insert("favoriteTB", null, values);
        } finally {
            release();
        }
    }

    private static Set<String> urls(List<Map<String, Object>> favorites) {
        // Collecting the urls into a set makes each later membership check a hash lookup instead
        // of a scan of the favorites.
        Set<String> urls = new HashSet<>();
        for (Map<String, Object> favorite : favorites) {
            urls.add((String) favorite.get("url"));
        }
        return urls;
    }

    /** The rows whose url is not in the navigation bar yet. */
    public List<Map<String, Object>> filterNotAdded(List<Map<String, Object>> favorites, List<Map<String, Object>> rows) {
        // The rows keep their order; only those whose url is already in the bar are dropped.
        Set<String> added = urls(favorites);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (!added.contains((String) row.get("url"))) {
                result.add(row);
            }
        }
        return result;
    }

    /** Copies of the rows, each with "add" telling whether its url is in the navigation bar. */
    public ArrayList<Map<String, Object>> mergeFavorites(List<Map<String, Object>> favorites, List<Map<String, Object>> rows) {
        // The input maps are left untouched, and each copy gets "add" as a Boolean. A row with a
        // null url is marked added only if some favorite also has a null url.
        Set<String> added = urls(favorites);
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> copy = new HashMap<>(row);
            copy.put("add", added.contains((String) row.get("url")));
            result.add(copy);
        }
        return result;
    }

    /** The groups in the same order, each item's add flag set when its url is in the navigation bar. */
    public Map<String, List<HistoryItem>> mergeFavorites(List<Map<String, Object>> favorites, Map<String, List<HistoryItem>> groups) {
        // The HistoryItems are changed in place. The returned map is a new LinkedHashMap with the
        // same date order, but it holds the same list objects as the input.
        Set<String> added = urls(favorites);
        for (List<HistoryItem> items : groups.values()) {
            for (HistoryItem item : items) {
                item.setAdd(added.contains(item.getHistoryURI()));
            }
        }
        return new LinkedHashMap<>(groups);
    }

    // ---- downloads ----

    /** Download records of a select over downloadTB. */
    public ArrayList<FileDownload> query(String sql) {
        // The select must return downloadPath, downloadUrl, downloadTitle, downloadSize,
        // downloadProgress and downloadTIME, or getColumnIndexOrThrow throws. Records built here
        // are marked not local and not downloading, since a stored row stands for a finished or
        // paused download. The display name is the last part of the saved path.
        ArrayList<FileDownload> records = new ArrayList<>();
        SQLiteDatabase db = open();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                String path = c.getString(c.getColumnIndexOrThrow("downloadPath"));
                FileDownload record = new FileDownload(new File(path).getName());
                record.setUrl(c.getString(c.getColumnIndexOrThrow("downloadUrl")));
                record.setFilePath(path);
                record.setTitle(c.getString(c.getColumnIndexOrThrow("downloadTitle")));
                record.setTotalSize(c.getInt(c.getColumnIndexOrThrow("downloadSize")));
                record.setSavedProgress(c.getInt(c.getColumnIndexOrThrow("downloadProgress")));
                record.setTime(c.getLong(c.getColumnIndexOrThrow("downloadTIME")));
                record.setLocal(false);
                record.setDownloading(false);
                records.add(record);
            }
        } finally {
            release();
        }
        return records;
    }

    /** Stores the record of that url, replacing an older one. */
    public void insertRecord(String url, String path, String title, int totalSize, int savedProgress, long time) {
        // CONFLICT_REPLACE on the url key turns a second save for the same url into an overwrite,
        // so pause, resume and finish all update one row.
        SQLiteDatabase db = open();
        try {
            ContentValues values = new ContentValues();
            values.put("downloadUrl", url);
            values.put("downloadPath", path);
            values.put("downloadTitle", title);
            values.put("downloadSize", totalSize);
            values.put("downloadProgress", savedProgress);
            values.put("downloadTIME", time);
            db.insertWithOnConflict("downloadTB", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            release();
        }
    }
}
