/*
 * Creates and versions the app's local SQLite database through SQLiteOpenHelper. onCreate runs all
 * thirteen create-table statements when the database file is first made. onUpgrade runs when the
 * stored version is below DATABASE_VERSION, drops every table and rebuilds them. No migration
 * keeps rows, so an upgrade wipes cached content along with stored user and password rows. The
 * tables declare no foreign keys, so the order of creating and dropping them does not matter.
 */
package com.my.onlinevarsity.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.my.onlinevarsity.Utility.AppLog;

/**
 * database
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the app start with a new, empty database file, and the file under
     * the old name stays on disk.
     */
    public static final String DATABASE_NAME = "aptechDB.db";
    private static final String TAG = "DBHelper";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here
     * resets all data. Any change to the create strings needs a bump, because onCreate never runs
     * again on an existing file. Lowering it makes the default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Every column except id has text affinity, including dob, so values such as dates compare and
     * sort as strings.
     */
    private final String DATABASE_TABLE1 = "create table userInfo( "
            + "id integer primary key autoincrement," + "deviceID text,"
            + "imei text," + "username text," + "password text," + "fname text,"
            + "mname text," + "lname text," + "mobile text," + "email text,"
            + "aemail text," + "nickname text," + "gender text," + "dob text,"
            + "country text," + "photo_url text," + "logo_index text,"
            + "home_index text," + "tutor_index text," + "uid text,"
            + "type text," + "status text," + "user_token text" + ");";

    private final String DATABASE_TABLE2 = "create table ebooks( "
            + "id integer primary key autoincrement," + "book_id text,"
            + "nid text," + "book_title text," + "book_url text,"
            + "book_thumbnail text," + "timestamp text," + "brand text,"
            + "status text" + ");";

    /**
     * Columns match the fields of VideosRecords one to one, apart from id. timestamp has integer
     * affinity here, so well-formed numeric strings are stored as integers and ordering by this
     * column is numeric.
     */
    private final String DATABASE_TABLE3 = "create table videos( "
            + "id integer primary key autoincrement," + "video_id text,"
            + "nid text," + "tid text," + "video_title text,"
            + "video_url text," + "video_thumbnail text,"
            + "timestamp integer," + "brand text," + "category text,"
            + "status text," + "otp text," + "playbackinfo text" + ");";

    private final String DATABASE_TABLE4 = "create table events( "
            + "id integer primary key autoincrement," + "event_id text,"
            + "event_title text," + "event_details text,"
            + "event_thumbnail text," + "event_fdate text,"
            + "event_tdate text," + "timestamp text," + "brand text,"
            + "status text" + ");";

    private final String DATABASE_TABLE5 = "create table notes( "
            + "id integer primary key autoincrement," + "nid text," + "vid text,"
            + "changed text," + "title text,"
            + "body text," + "status text" + ");";

    private final String DATABASE_TABLE6 = "create table blogs( "
            + "id integer primary key autoincrement," + "blog_id text,"
            + "nid text," + "tid text," + "blog_title text,"
            + "blog_body text," + "blog_thumbnail text,"
            + "btimestamp text," + "blog_comments text,"
            + "timestamp integer," + "brand text,"
            + "category text," + "blog_pdf text," + "status text" + ");";

    private final String DATABASE_TABLE7 = "create table articles( "
            + "id integer primary key autoincrement," + "article_id text,"
            + "nid text," + "tid text," + "article_title text,"
            + "article_body text," + "article_thumbnail text,"
            + "atimestamp text," + "timestamp integer," + "brand text,"
            + "category text," + "article_pdf text," + "status text" + ");";

    private final String DATABASE_TABLE8 = "create table notifications( "
            + "id integer primary key autoincrement," + "status text" + ");";

    private final String DATABASE_TABLE9 = "create table remember_password( "
            + "id integer primary key autoincrement," + "username text,"
            + "password text" + ");";

    /**
     * Comments refer to a blog only through the blog_id text column; the schema does not require
     * that blog row to exist.
     */
    private final String DATABASE_TABLE10 = "create table blog_comments( "
            + "id integer primary key autoincrement," + "blog_id text,"
            + "nid text," + "cid text," + "pid text," + "hid text,"
            + "uid text," + "uid_thumbnail text," + "uid_name text,"
            + "comment_title text," + "comment_body text,"
            + "ctimestamp text," + "status text" + ");";

    /**
     * vcategory, bcategory and acategory share the same tid-to-category shape, and their create
     * strings differ only in the table name.
     */
    private final String DATABASE_TABLE11 = "create table vcategory( "
            + "id integer primary key autoincrement," + "tid text,"
            + "category text " + ");";

    private final String DATABASE_TABLE12 = "create table bcategory( "
            + "id integer primary key autoincrement," + "tid text,"
            + "category text " + ");";

    private final String DATABASE_TABLE13 = "create table acategory( "
            + "id integer primary key autoincrement," + "tid text,"
            + "category text " + ");";

    /**
     * A null cursor factory selects the default cursors. The database is opened lazily, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not yet exist, inside the helper's transaction, so
        // a failing statement leaves no partial schema behind.
        database.execSQL(DATABASE_TABLE1);
        database.execSQL(DATABASE_TABLE2);
        database.execSQL(DATABASE_TABLE3);
        database.execSQL(DATABASE_TABLE4);
        database.execSQL(DATABASE_TABLE5);
        database.execSQL(DATABASE_TABLE6);
        database.execSQL(DATABASE_TABLE7);
        database.execSQL(DATABASE_TABLE8);
        database.execSQL(DATABASE_TABLE9);
        database.execSQL(DATABASE_TABLE10);
        database.execSQL(DATABASE_TABLE11);
        database.execSQL(DATABASE_TABLE12);
        database.execSQL(DATABASE_TABLE13);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        AppLog.d(TAG, "onUpgrade() called with: database = [" + database + "], oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");

        // IF EXISTS lets an upgrade succeed even if some table was never created in the older
        // version. Every table must be dropped here, because the plain create table in onCreate
        // fails on any table that survives.
        database.execSQL("DROP TABLE IF EXISTS userInfo");
        database.execSQL("DROP TABLE IF EXISTS ebooks");
        database.execSQL("DROP TABLE IF EXISTS videos");
        database.execSQL("DROP TABLE IF EXISTS events");
        database.execSQL("DROP TABLE IF EXISTS notes");
        database.execSQL("DROP TABLE IF EXISTS blogs");
        database.execSQL("DROP TABLE IF EXISTS articles");
        database.execSQL("DROP TABLE IF EXISTS notifications");
        database.execSQL("DROP TABLE IF EXISTS remember_password");
        database.execSQL("DROP TABLE IF EXISTS blog_comments");
        database.execSQL("DROP TABLE IF EXISTS vcategory");
        database.execSQL("DROP TABLE IF EXISTS bcategory");
        database.execSQL("DROP TABLE IF EXISTS acategory");
        // Rebuilding through onCreate keeps a single source for the schema; afterwards every table
        // is empty, so upgrading from version 5 to 6, for example, empties userInfo and
        // remember_password.
        onCreate(database);
    }
}
