/*
 * Gives read and write access to a prebuilt SQLite file of books, verses, notes, commentary,
 * subheadings and blessings, opened directly by its path instead of through the helper's own
 * create and upgrade callbacks. init() copies the packaged database from assets when the file on
 * disk cannot be opened; otherwise it seeds the bless table once from a bundled SQL script and
 * records that in a shared preference. Callers bracket queries with open() and release(), which
 * share a reference count so one handle is opened by the first open() and closed when the count
 * returns to zero. Several queries pass text columns through AppHelper.decodeText with a key taken
 * from AppHelper, and the search and note listings build MatrixCursors from those rows.
 */
package matthew.henry.commentary;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabase extends SQLiteOpenHelper {
    // A reference to the current insatnce of the database.

    private SQLiteDatabase database;

    /**
     * Supplies the assets, resources and preferences used for copying, seeding and highlight
     * colours.
     */
    private Context context;
    // Keeps track of how many times the database was opened

    // Important to be private so everything goes through open/close

    private AtomicInteger openCount = new AtomicInteger();
    /**
     * The "BiblePreferences" file holding the isUpgraded flag; getChapterVerses fetches it again.
     */
    private SharedPreferences prefs;
    private final AppHelper textUtils = AppHelper.INSTANCE;
    /**
     * Mirrors the "isUpgraded" preference; seedBlessTable runs only while it is false and
     * getRandomBlessing returns nothing while it is false.
     */
    private boolean upgraded;
    /**
     * Key handed to decodeText for every decoded column; getChapterVerses fetches it again on each
     * call.
     */
    private String cipherKey;

    /**
     * Version 1 with empty onCreate and onUpgrade means the helper creates and migrates nothing;
     * the file at the databases path is produced by init() and opened by open().
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        upgraded = prefs.getBoolean("isUpgraded", false);
        cipherKey = textUtils.getTextKey(context);

        File pru = context.getDatabasePath("bible.db");
        if (pru != null) {
            String dbPath = String.valueOf(pru);
        }
    }

    /**
     * The schema comes from the copied asset file, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Creates the bless table and fills it from bless.sql inside one transaction. The finally
     * block commits, releases and sets the flag whether or not reading the asset succeeded, so the
     * seeding is attempted only once for a given preferences file.
     */
    private void seedBlessTable() {
        if (!upgraded) {
            try {
                // Raises the open count so that the database field is a live handle; the release()
                // in finally balances it.
                open();
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                InputStream inputStream = context.getResources().getAssets().open("bless.sql");
                // read input stream to string of sql statements
                String sqlStatements = readStreamToString(inputStream);

                // execute the statements one line at a time
                Scanner in = new Scanner(sqlStatements);
                String query = "";
                // Each line is passed to execSQL as a single statement, so bless.sql must hold
                // exactly one complete statement per line; a statement split over two lines would
                // fail.
                while (in.hasNextLine()) {
                    query = in.nextLine();
                    database.execSQL(query);
                }

                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                release();
                prefs.edit().putBoolean("isUpgraded", true).apply();
                upgraded = true;
            }
        }
    }

    /**
     * On a first launch the file is missing, so the asset copy is made and the flag is set,
     * because the seeding is skipped for a freshly copied file. On a later launch the file is
     * valid and the flag is true, so seedBlessTable does nothing.
     */
    private void initDatabase() {
        if (!isDatabaseValid()) {
            copyDatabaseFromAssets();
            prefs.edit().putBoolean("isUpgraded", true).apply();
            upgraded = true;
        } else {
            seedBlessTable();
        }
    }

    /**
     * Streams the asset in 1 KB chunks to the fixed databases path. The loop ends when read
     * returns -1 at end of stream. An IOException is rethrown as an Error, which is not caught
     * here.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream assets = context.getAssets().open("bible.db");

            OutputStream dbOut = new FileOutputStream("data/data/matthew.henry.commentary/databases/bible.db");

            byte[] buffer = new byte[1024];
            int length;

            while ((length = assets.read(buffer)) > 0) {
                dbOut.write(buffer, 0, length);
            }

            dbOut.flush();
            dbOut.close();
            assets.close();
        } catch (IOException e) {
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the file exists, is not a directory and opens read-write. On the way
     * it sets the default locale, locking and version 1, then closes the handle again.
     */
    private boolean isDatabaseValid() {
        SQLiteDatabase db = null;
        try {
            File f = new File("data/data/matthew.henry.commentary/databases/bible.db");
            if (!f.exists()) {
                return false;
            } else if (f.isDirectory()) {
                return false;
            }

            db = SQLiteDatabase.openDatabase("data/data/matthew.henry.commentary/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);

            db.setLocale(Locale.getDefault());
            db.setLockingEnabled(true);
            db.setVersion(1);
        } catch (SQLiteException e) {
            Log.e("SqlHelper", "database not found");
        }

        if (db != null) {
            db.close();
        }

        // db stays null when openDatabase threw, so this is false for a file that SQLite cannot
        // open.
        return db != null;
    }

    /**
     * Decodes the stream as UTF-8 in 2048-character chunks. The finally block closes the input
     * stream even when a read fails.
     */
    private static String readStreamToString(InputStream in) throws IOException {
        StringWriter sw = new StringWriter();
        char[] buffer = new char[2048];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            int read;
            while ((read = reader.read(buffer)) != -1) {
                sw.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }

        return sw.toString();
    }

    /**
     * Takes the decoded verses of one chapter from getChapterVerses and wraps every
     * case-insensitive occurrence of busca in HTML span and font tags coloured with colorMark and
     * colorPrimary. Only rows whose text changed are kept.
     */
    public Cursor searchVerses(Integer libro, Integer capitulo, String busca) {

        // Masking drops the alpha byte so the hex is plain RGB: 0xFF3F51B5 & 0x00FFFFFF gives
        // "3f51b5".
        String color_p = Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimary) & 0x00FFFFFF);
        String bgcolor_p = Integer.toHexString(ContextCompat.getColor(context, R.color.colorMark) & 0x00FFFFFF);
        MatrixCursor ret = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        Cursor cursor = getChapterVerses(libro, capitulo);
        if (cursor != null) {
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                String verse_text = cursor.getString(cursor.getColumnIndex("texto"));
                // the search term is matched literally, not as a regular expression
                String colored_text = verse_text.replaceAll("(?i)" + Pattern.quote(String.valueOf(busca)), "<span style='background-color: #" + bgcolor_p + "'><font color='#" + color_p + "'>$0</font></span>");
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int numero = cursor.getInt(cursor.getColumnIndex("numero"));
                int capit = cursor.getInt(cursor.getColumnIndex("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndex("libro"));
                int bis = cursor.getInt(cursor.getColumnIndex("bis"));
                int marks = cursor.getInt(cursor.getColumnIndex("mark"));
                // The replacement leaves the text unchanged only when busca does not occur, so
                // unchanged rows are the non-matches.
                if (!colored_text.equals(verse_text)) {
                    ret.addRow(new Object[]{id, numero, capit, book, colored_text, bis, marks});
                    i++;
                }
                cursor.moveToNext();
            }
            // With no matches the returned cursor is already closed, so the caller receives an
            // empty, closed cursor.
            if (i == 0) {
                ret.close();
            }
        }
        return ret;
    }

    /**
     * Must run before open() and any query, since it makes sure the database file exists.
     */
    public void init() {
        initDatabase();
    }

    public int countBooks() {
        Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the note as "text|date", for example "Remember this|2020-01-01 10:00:00", or null
     * when no note exists for that verse.
     */
    public String getNote(int book, int chapter, int verse) {
        Cursor cursor = database.rawQuery("SELECT text,date FROM notas " +
                "WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);
        String res = null;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getString(0) + "|" + cursor.getString(1);
        }
        cursor.close();

        return res;
    }

    // We use the standard count trick for opening/closing a class-level
    // global DB object

    public void release() {
        // The handle is closed only when this call brings the count back to zero. Two open() calls
        // need two release() calls before closing.
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            if (database != null) {
                database.close();
            }
        }

    }

    /**
     * The cursor is left on its first row; texto is returned as stored, without decoding.
     */
    public Cursor getVerseById(int id) {
        String[] columnas = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor c = database.query("versiculos", columnas,
                "_id = " + id, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * book is a book_number, which getBookId translates to the libros _id stored in
     * versiculos.libro. An unknown book gives 0 and an empty cursor. texto is not decoded.
     */
    public Cursor getVerse(int book, int chapter, int verse) {
        int libro = getBookId(book);
        String[] columnas = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columnas,
                "libro = " + libro + " AND capitulo = " + chapter + " AND numero = " + verse, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Inserts or updates: findNoteId returns 0 when no row exists for the verse, and an existing
     * row is overwritten in place. The date is local time as "yyyy-MM-dd HH:mm:ss".
     */
    public void saveNote(int book, int chapter, int verse, String _note) {
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteId = findNoteId(book, chapter, verse);
        ContentValues data = new ContentValues();
        data.put("book_number", book);
        data.put("chapter", chapter);
        data.put("verse", verse);
        data.put("text", _note);
        data.put("date", date_format.format(date));
        if (noteId == 0) {
            database.insert("notas", null, data);
        } else {
            database.update("notas", data, "_id = " + noteId, null);
        }
    }

    /**
     * Matches only commentary whose range starts at this chapter and verse, decodes it and returns
     * null when there is none.
     */
    public String getCommentary(int book, int chapter, int versicle) {
        Cursor cursor = database.rawQuery("SELECT text FROM comentarios " +
                "WHERE book_number = " + book +
                " AND chapter_number_from = " + chapter +
                " AND verse_number_from = " + versicle, null);
        String res = null;
        if (cursor != null && cursor.moveToFirst()) {
            res = textUtils.decodeText(cursor.getString(0), cipherKey);
        }
        cursor.close();
        return res;
    }

    /**
     * libro is a libros _id, and each distinct chapter number is counted once.
     */
    public int countChapters(int libro) {
        Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + libro, null);
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the verses whose bis flag toggleFavorite has set to 1.
     */
    public Cursor getBookmarkedVerses() {
        String[] columnas = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columnas,
                "bis = 1", null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Reads the current state through isMarked, then stores color to mark the verse or "0" to
     * unmark it. Returns true when the verse is now marked.
     */
    public boolean toggleMark(String versicle_id, int color) {
        boolean marked = false;

        ContentValues data = new ContentValues();

        if (!isMarked(versicle_id)) {
            data.put("mark", color);
            marked = true;
        } else {
            data.put("mark", "0");
        }

        database.update("versiculos", data, "_id = ?", new String[]{versicle_id});

        return marked;
    }

    /**
     * Any non-zero mark value counts, whatever colour toggleMark stored.
     */
    public Cursor getMarkedVerses() {
        String[] columnas = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columnas,
                "mark != 0", null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Obtiene una lista de libros desde un rango hasta otro
     *
     * @param min numero del libro que empezar la busqueda
     * @param max numero del libro que terminar la busqueda
     * @return cursor con las columnas _id y nombre
     */
    public Cursor getBooksInRange(int min, int max) {
        // BETWEEN is inclusive, so min 1 and max 3 returns the books with _id 1, 2 and 3.
        String[] columnas = new String[]{"_id", "nombre"};
        Cursor c = database.query("libros", columnas,
                "_id BETWEEN " + min + " AND " + max, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Groups by chapter so there is one row per chapter. The _id column comes from one of each
     * group's verse rows and supplies the _id that cursor adapters require.
     */
    public Cursor getChaptersOfBook(Integer libro) {
        String[] columnas = new String[]{"_id", "capitulo"};
        Cursor c = database.query("versiculos", columnas,
                "libro = " + libro, null, "capitulo",
                null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Copies the chapter's rows into a MatrixCursor with texto decoded, then closes the query
     * cursor. The result has the same seven columns and is empty when the chapter has no verses.
     */
    public Cursor getChapterVerses(Integer libro, Integer capitulo) {
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        cipherKey = textUtils.getTextKey(context);

        MatrixCursor versicules = new MatrixCursor(new String[]{"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark"});
        String[] columnas = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", columnas,
                "libro = " + libro + " AND capitulo = " + capitulo, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String texto = textUtils.decodeText(c.getString(c.getColumnIndex("texto")), cipherKey);
                int id = c.getInt(c.getColumnIndex("_id"));
                int numero = c.getInt(c.getColumnIndex("numero"));
                int capit = c.getInt(c.getColumnIndex("capitulo"));
                int book = c.getInt(c.getColumnIndex("libro"));
                int bis = c.getInt(c.getColumnIndex("bis"));
                int marks = c.getInt(c.getColumnIndex("mark"));

                versicules.addRow(new Object[]{id, numero, capit, book, texto, bis, marks});
                c.moveToNext();
            }
            c.close();
        }
        return versicules;
    }

    /**
     * Walks the notes in _id order and, for each, loads its verse through getVerse using the
     * stored book_number. It adds a row that joins the verse columns with the note text and the
     * formatted date in parentheses. texto comes from getVerse and so is not decoded.
     */
    public Cursor getNotedVerses() {
        MatrixCursor noted_versicules = new MatrixCursor(new String[]{"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark", "notas", "date"});
        String[] notas = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor c_notas = database.query("notas", notas,
                null, null, null,
                null, "_id");
        if (c_notas != null) {
            c_notas.moveToFirst();
            while (!c_notas.isAfterLast()) {
                Cursor c = getVerse(c_notas.getInt(c_notas.getColumnIndex("book_number")),
                        c_notas.getInt(c_notas.getColumnIndex("chapter")),
                        c_notas.getInt(c_notas.getColumnIndex("verse")));
                int id = c.getInt(c.getColumnIndex("_id"));
                int numero = c.getInt(c.getColumnIndex("numero"));
                int capit = c.getInt(c.getColumnIndex("capitulo"));
                int book = c.getInt(c.getColumnIndex("libro"));
                String texto = c.getString(c.getColumnIndex("texto"));
                int bis = c.getInt(c.getColumnIndex("bis"));
                int marks = c.getInt(c.getColumnIndex("mark"));
                c.close();

                String date = "(" + textUtils.formatDate(c_notas.getString(c_notas.getColumnIndex("date"))) + ")";
                noted_versicules.addRow(new Object[]{
                        id, numero, capit, book, texto, bis, marks, c_notas.getString(c_notas.getColumnIndex("text")),
                        date
                });
                c_notas.moveToNext();
            }
            c_notas.close();
        }
        return noted_versicules;
    }

    /**
     * Returns the _id of the note for the verse, or 0 when there is none; saveNote uses 0 to
     * decide to insert.
     */
    public int findNoteId(int book, int chapter, int verse) {
        Cursor cursor = database.rawQuery("SELECT _id FROM notas " +
                "WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    /**
     * Only the step from 0 to 1 opens the file. On failure the error is logged and the database
     * field keeps whatever it held before.
     */
    public void open() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            try {
                database = SQLiteDatabase.openDatabase("data/data/matthew.henry.commentary/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException e) {
                Log.e("SqlHelper", "Database not found");
            }
        }
    }

    /**
     * Maps a libros _id to its book_number, the reverse of getBookId; 0 when no row is found.
     */
    public int getBookNumber(int id) {
        Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
            cursor.close();
        }
        return res;
    }

    /**
     * A verse is a favourite when bis reads back as the string "1"; an unknown id gives false.
     */
    public boolean isFavorite(String id) {
        boolean res = false;
        String[] columnas = new String[]{"bis"};
        String[] arg = new String[]{id};
        Cursor cursor = database.query("versiculos", columnas, "_id = ?", arg, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getString(0).equals("1");
            cursor.close();
        }
        return res;
    }

    /**
     * Closes the shared handle whatever the open count is, then lets the helper close its own.
     */
    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    public Cursor getFirstVerse() {
        String[] columnas = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor c = database.query("versiculos", columnas,
                "libro = 1 AND capitulo = 1 AND numero = 1", null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Any mark other than "0" counts as marked; an unknown id gives false.
     */
    public boolean isMarked(String id) {
        boolean res = false;
        String[] columnas = new String[]{"mark"};
        String[] arg = new String[]{id};
        Cursor cursor = database.query("versiculos", columnas, "_id = ?", arg, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            res = !cursor.getString(0).equals("0");
            cursor.close();
        }
        return res;
    }

    /**
     * Returns numero, libro, capitulo, the decoded book name and the decoded verse text, in that
     * order, or an empty list while the bless table is not set up. It prefers the least-sent
     * blessing; with sent counts 0, 0 and 1, one of the two zeros is picked at random and raised
     * to 1.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> resp = new ArrayList<>();
        boolean picked = false;

        if (upgraded) {
            // get book, chapter, verse -> (numero, libro, capitulo, nombre_libro, texto)
            Cursor cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                picked = true;
                // obtenemos el versiculo correspondiente
                Cursor scripture = getVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                if (scripture != null && scripture.moveToFirst()) {
                    resp.add(scripture.getString(scripture.getColumnIndex("numero")));
                    resp.add(scripture.getString(scripture.getColumnIndex("libro")));
                    resp.add(scripture.getString(scripture.getColumnIndex("capitulo")));
                    // versiculos.libro holds a libros _id, which is the key getBookName looks up.
                    resp.add(textUtils.decodeText(getBookName(Integer.parseInt(scripture.getString(scripture.getColumnIndex("libro")))), cipherKey));
                    resp.add(textUtils.decodeText(scripture.getString(scripture.getColumnIndex("texto")), cipherKey));

                    ContentValues data = new ContentValues();
                    data.put("sent", cursor.getInt(4) + 1);

                    // update bless.sent for id
                    String[] whereArgs = {String.valueOf(cursor.getInt(0))};
                    try {
                        database.beginTransaction();
                        database.update("bless", data, "id=?", whereArgs);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
                scripture.close();
            }
            cursor.close();
        }

        // When a blessing row was found but its verse was not, another pick is made.
        if (resp.isEmpty() && picked) {
            resp = getRandomBlessing();
        }

        return resp;
    }

    /**
     * Looks up by libros _id and returns the stored name undecoded; null when no row is found.
     */
    public String getBookName(int id) {
        Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + id, null);
        String res = null;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getString(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Same lookup as getBookName, keyed by book_number instead of _id.
     */
    public String getBookNameByNumber(int id) {
        Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + id, null);
        String res = null;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getString(0);
            cursor.close();
        }
        return res;
    }

    /**
     * Reads bis through isFavorite and writes the opposite value. Returns true when the verse is
     * now a favourite.
     */
    public boolean toggleFavorite(String id) {
        boolean favorite = false;

        ContentValues data = new ContentValues();

        if (!isFavorite(id)) {
            data.put("bis", "1");
            favorite = true;
        } else {
            data.put("bis", "0");
        }

        database.update("versiculos", data, "_id = ?", new String[]{id});

        return favorite;
    }

    /**
     * Creates cabezales if the file lacks it, so the query returns null instead of failing. A
     * found subheading is decoded.
     */
    public String getSubheading(int book, int chapter, int verse) {
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");

        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales " +
                "WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);
        String res = null;
        if (cursor != null && cursor.moveToFirst()) {
            res = textUtils.decodeText(cursor.getString(0), cipherKey);
        }
        cursor.close();
        return res;
    }

    /**
     * Maps a book_number to its libros _id, returning 0 when there is no such book.
     */
    public int getBookId(int book) {
        Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + book, null);
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
            cursor.close();
        }

        return res;
    }
}
