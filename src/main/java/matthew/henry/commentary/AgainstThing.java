/*
 * Serves read-only Bible data to other components through content URIs. A static UriMatcher maps
 * each fixed path to an int code, and query switches on that code to pick one BibleDatabase call.
 * The database is opened on the first query and kept in a field for every later query, since
 * onCreate does no work. Insert, update and delete all throw, so callers can only read.
 */
package matthew.henry.commentary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class AgainstThing extends ContentProvider {
    public static final String AUTHORITY = "matthew.henry.commentary.provider";

    /**
     * Each public URI below pairs with one addURI path in the static block; changing one without
     * the other makes query throw for that URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/verses");
    public static final Uri ALL_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books");
    public static final Uri OLD_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/old");
    public static final Uri NEW_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/new");
    public static final Uri HIGHLIGHTED_URI = Uri.parse("content://" + AUTHORITY + "/highlighted");
    public static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    public static final Uri NOTES_URI = Uri.parse("content://" + AUTHORITY + "/notes");

    /**
     * Match codes returned by uriMatcher; they only need to differ from each other and from
     * NO_MATCH.
     */
    private static final int VERSES = 1;
    private static final int ALL_BOOKS = 2;
    private static final int OLD_BOOKS = 3;
    private static final int NEW_BOOKS = 4;
    private static final int HIGHLIGHTED = 5;
    private static final int FAVORITES = 6;
    private static final int NOTES = 7;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "verses", VERSES);
        uriMatcher.addURI(AUTHORITY, "books", ALL_BOOKS);
        // "books/old" and "books/new" are separate exact paths, so "books" alone matches ALL_BOOKS
        // and any other suffix, such as "books/5", gives NO_MATCH.
        uriMatcher.addURI(AUTHORITY, "books/old", OLD_BOOKS);
        uriMatcher.addURI(AUTHORITY, "books/new", NEW_BOOKS);
        uriMatcher.addURI(AUTHORITY, "highlighted", HIGHLIGHTED);
        uriMatcher.addURI(AUTHORITY, "favorites", FAVORITES);
        uriMatcher.addURI(AUTHORITY, "notes", NOTES);
    }

    private BibleDatabase database;

    @Override
    public boolean onCreate() {
        // Returns true without touching the database; opening it is left to the first query.
        return true;
    }

    // selection is the chapter number and sortOrder the book id (see BreachMountains.onCreateLoader)
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The method is synchronized, so only one thread can create and open the database, and
        // later callers reuse that instance.
        if (database == null) {
            database = new BibleDatabase(getContext());
            database.open();
        }
        // Read from a string resource on every query. OLD_BOOKS ends at this value and NEW_BOOKS
        // starts one above it, e.g. a value of 10 gives range arguments (0, 10) and (11,
        // MAX_VALUE).
        int lastNtBook = Integer.parseInt(getContext().getString(R.string.last_nt_book));
        switch (uriMatcher.match(uri)) {
            case VERSES:
                // Integer.valueOf throws NumberFormatException when either string is null or not a
                // number.
                return database.getChapterVerses(Integer.valueOf(sortOrder), Integer.valueOf(selection));
            case ALL_BOOKS:
                return database.getBooksInRange(0, Integer.MAX_VALUE);
            case OLD_BOOKS:
                return database.getBooksInRange(0, lastNtBook);
            case NEW_BOOKS:
                return database.getBooksInRange(lastNtBook + 1, Integer.MAX_VALUE);
            case HIGHLIGHTED:
                return database.getMarkedVerses();
            case FAVORITES:
                return database.getBookmarkedVerses();
            case NOTES:
                return database.getNotedVerses();
            default:
                // Reached for any URI the matcher did not register, including one with an extra
                // path segment.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
