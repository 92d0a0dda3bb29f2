/*
 * Keeps a local SQLite store of a user profile, downloaded content (ebooks, videos, events, notes,
 * blogs, articles, comments), notification flags, saved logins and three category lists, and gives
 * each table its own insert, update, delete and query methods. Every method works through the
 * single database handle that open() obtains from DBHelper, so open() must run before any other
 * call and close() when the caller is done. Each table's writes go through a private builder that
 * maps method arguments onto column-name constants, and its reads return Cursors over a fixed
 * column list. The numbered method suffixes (1 to 13) match the numbered table-name fields.
 */
package com.my.onlinevarsity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Callers read results from the returned Cursors by the public KEY_ constants, so those constants
 * must keep matching the column names the tables were created with.
 */
public class DBAdapter
{
	/**
	 * Column names for the user profile table; KEY_ID, KEY_USERNAME, KEY_PASSWORD, KEY_UID and
	 * KEY_STATUS are also reused by other tables below.
	 */
	public final String KEY_ID="id", KEY_UID="uid", KEY_TYPE="type", KEY_IMEI="imei", KEY_DEVICEID="deviceID", KEY_MOBILE="mobile", KEY_AEMAIL="aemail", KEY_EMAIL="email",
		KEY_USERNAME="username", KEY_PASSWORD="password", KEY_FNAME="fname", KEY_MNAME="mname", KEY_LNAME="lname", KEY_NNAME="nickname", KEY_GENDER="gender", KEY_DOB="dob",
		KEY_COUNTRY="country", KEY_PHOTO="photo_url", KEY_LOGO="logo_index", KEY_HOME="home_index", KEY_TUTOR="tutor_index", KEY_STATUS="status", KEY_USER_TOKEN="user_token";
	/**
	 * Table names stay private so callers can only reach tables through the numbered methods.
	 */
	private final String DATABASE_TABLE1="userInfo";

	/**
	 * Extra columns that only the videos table writes, through createContentValues3.
	 */
	public final String KEY_OTP="otp", KEY_PLAY_BACK_INFO="playbackinfo";

	public final String KEY_BOOK_ID="book_id", KEY_BOOK_TITLE="book_title", KEY_BOOK_URL="book_url", KEY_BOOK_THUMBNAIL="book_thumbnail", KEY_TIMESTAMP="timestamp";
	private final String DATABASE_TABLE2="ebooks";

	/**
	 * KEY_BRAND and KEY_CATEGORY are the filter columns for the ebooks, videos, events, blogs and
	 * articles queries.
	 */
	public final String KEY_VIDEO_ID="video_id", KEY_VIDEO_TITLE="video_title", KEY_VIDEO_URL="video_url", KEY_VIDEO_THUMBNAIL="video_thumbnail", KEY_BRAND="brand",
		KEY_CATEGORY="category";
	private final String DATABASE_TABLE3="videos";

	public final String KEY_EVENT_ID="event_id", KEY_EVENT_TITLE="event_title", KEY_EVENT_DETAILS="event_details", KEY_EVENT_THUMBNAIL="event_thumbnail",
		KEY_EVENT_FDATE="event_fdate", KEY_EVENT_TDATE="event_tdate";
	private final String DATABASE_TABLE4="events";

	/**
	 * KEY_NID is shared by the ebooks, videos, notes, blogs, articles and comments tables; KEY_TID
	 * is shared by videos, blogs, articles and the three category tables.
	 */
	public final String KEY_NID="nid", KEY_VID="vid", KEY_CHANGED="changed", KEY_TITLE="title", KEY_BODY="body";
	private final String DATABASE_TABLE5="notes";

	public final String KEY_BLOG_ID="blog_id", KEY_TID="tid", KEY_BLOG_TITLE="blog_title", KEY_BLOG_BODY="blog_body", KEY_BLOG_THUMBNAIL="blog_thumbnail",
		KEY_BTIMESTAMP="btimestamp", KEY_BLOG_COMMENTS="blog_comments", KEY_BLOG_PDF="blog_pdf";
	private final String DATABASE_TABLE6="blogs";

	public final String KEY_ARTICLE_ID="article_id", KEY_ARTICLE_TITLE="article_title", KEY_ARTICLE_BODY="article_body",KEY_ARTICLE_THUMBNAIL="article_thumbnail",
		KEY_ARTICLE_PDF="article_pdf", KEY_ATIMESTAMP="atimestamp";
	private final String DATABASE_TABLE7="articles";

	/**
	 * The notifications table reuses KEY_ID and KEY_STATUS and has no columns of its own.
	 */
	private final String DATABASE_TABLE8="notifications";

	/**
	 * The remember_password table reuses KEY_ID, KEY_USERNAME and KEY_PASSWORD.
	 */
	private final String DATABASE_TABLE9="remember_password";

	/**
	 * KEY_UID, declared with the profile columns, is also written to the comments table alongside
	 * these.
	 */
	public final String KEY_CID="cid", KEY_PID="pid", KEY_HID="hid", KEY_UID_THUMBNAIL="uid_thumbnail", KEY_UID_NAME="uid_name", KEY_COMMENT_TITLE="comment_title",
		KEY_COMMENT_BODY="comment_body", KEY_CTIMESTAMP="ctimestamp";
	private final String DATABASE_TABLE10="blog_comments";

	/**
	 * All three category tables share the tid/category column pair and one builder,
	 * createContentValuesCategory.
	 */
	private final String DATABASE_TABLE11="vcategory", DATABASE_TABLE12="bcategory", DATABASE_TABLE13="acategory";

	/**
	 * Null until open() runs; every table method dereferences it, so calling one first throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Set only in open(); close() calls through it.
	 */
	private DBHelper dbHelper;

	public DBAdapter(Context ctx)
	{
		// Only stores the context; no database work happens until open().
		this.context=ctx;
	}

	public DBAdapter open()throws SQLException
	{
		// Each call builds a fresh helper and replaces both fields, so pair every open() with a
		// close() on the same instance.
		dbHelper=new DBHelper(context);
		// getWritableDatabase can throw SQLiteException, a subclass of the SQLException this
		// method declares, when the store cannot be opened.
		database=dbHelper.getWritableDatabase();
		// Returning this allows the chained form new DBAdapter(ctx).open().
		return this;
	}

	public void close()
	{
		// Throws NullPointerException if open() was never called, since dbHelper is only assigned
		// there.
		dbHelper.close();
	}

	/** The MD5 digest in hex that passwords are kept as, the form Fragment1 checks the old password against. */
	private static String digest(String password)
	{
		// A null password throws NullPointerException at getBytes, so every caller of digest needs
		// a non-null value.
		try {
			StringBuilder hex=new StringBuilder();
			// MD5 yields 16 bytes, which the loop turns into 32 hex characters; UTF-8 is fixed so
			// the digest does not depend on the device's default charset.
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
				// %02x pads to two lowercase digits and treats a Byte as unsigned: byte 10 gives
				// "0a" and byte -1 gives "ff", never "-1".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wrapped unchecked so callers need no try/catch; it only fires if the runtime has no
			// MD5 provider.
			throw new IllegalStateException(e);
		}
	}

	//--------------------------------------------- DATABASE_TABLE1 - Start --------------------------------------------//

	private ContentValues createContentValues1(String uid, String type, String deviceID, String imei, String username, String password, String fname, String mname, String lname, String mobile, String email, String aemail, String nname, String gender, String dob, String country, String photo_url, String logo_index, String home_index, String tutor_index, String status, String user_token)
	{
		// Builds the full 22-column profile row; KEY_ID is not put, so insert1 leaves the id to
		// the table and updateByID keeps the row's existing id.
		ContentValues values=new ContentValues();
		values.put(KEY_UID, uid);
		values.put(KEY_TYPE, type);
		values.put(KEY_DEVICEID, deviceID);
		values.put(KEY_IMEI, imei);
		values.put(KEY_USERNAME, username);
		// The password is stored as its digest, so a row written here holds 32 hex characters in
		// KEY_PASSWORD and comparisons must digest the candidate the same way.
		values.put(KEY_PASSWORD, digest(password));
		values.put(KEY_FNAME, fname);
		values.put(KEY_MNAME, mname);
		values.put(KEY_LNAME, lname);
		values.put(KEY_MOBILE, mobile);
		values.put(KEY_EMAIL, email);
		values.put(KEY_AEMAIL, aemail);
		values.put(KEY_NNAME, nname);
		values.put(KEY_GENDER, gender);
		values.put(KEY_DOB, dob);
		values.put(KEY_COUNTRY, country);
		values.put(KEY_PHOTO, photo_url);
		values.put(KEY_LOGO, logo_index);
		values.put(KEY_HOME, home_index);
		values.put(KEY_TUTOR, tutor_index);
		values.put(KEY_STATUS, status);
		// A null argument is stored as SQL NULL rather than skipped, so updateByID can blank any
		// column it is given null for.
		values.put(KEY_USER_TOKEN, user_token);
		return values;
	}

	private ContentValues createEmailPasswordValues(String password, String email)
	{
		ContentValues values=new ContentValues();
		// Here the password goes in exactly as passed; unlike createContentValues1 it is not run
		// through digest.
		values.put(KEY_PASSWORD, password);
		values.put(KEY_EMAIL, email);
		return values;
	}

	private ContentValues createPersonalDetailsValues(String gender, String dob, String nname, String aemail)
	{
		ContentValues values=new ContentValues();
		// Only these four columns are written, so updatePersonalDetails leaves the rest of the
		// profile row as it was.
		values.put(KEY_AEMAIL, aemail);
		values.put(KEY_NNAME, nname);
		values.put(KEY_GENDER, gender);
		values.put(KEY_DOB, dob);
		return values;
	}

	private ContentValues createPhotoUrlValues(String photo_url)
	{
		ContentValues values=new ContentValues();
		// Single-column builders like this one let the matching update methods change one profile
		// field without touching others.
		values.put(KEY_PHOTO, photo_url);
		return values;
	}

	private ContentValues createHomeIndexValues(String home_index)
	{
		ContentValues values=new ContentValues();
		values.put(KEY_HOME, home_index);
		return values;
	}

	private ContentValues createTutorIndexValues(String tutor_index)
	{
		ContentValues values=new ContentValues();
		values.put(KEY_TUTOR, tutor_index);
		return values;
	}

	public long insert1(String uid, String type, String deviceID, String imei, String username, String password, String fname, String mname, String lname, String mobile, String email, String aemail, String nname, String gender, String dob, String country, String photo_url, String logo_index, String home_index, String tutor_index, String status, String user_token)
	{
		ContentValues initialValues=createContentValues1(uid, type, deviceID, imei, username, password, fname, mname, lname, mobile, email, aemail, nname, gender, dob, country, photo_url, logo_index, home_index, tutor_index, status, user_token);
		// Returns the new row's id, or -1 if SQLite rejects the insert.
		return database.insert(DATABASE_TABLE1, null, initialValues);
	}

	public boolean updateByID(int id, String uid, String type, String deviceID, String imei, String username, String password, String fname, String mname, String lname, String mobile, String email, String aemail, String nname, String gender, String dob, String country, String photo_url, String logo_index, String home_index, String tutor_index, String status, String user_token)
	{
		ContentValues args=createContentValues1(uid, type, deviceID, imei, username, password, fname, mname, lname, mobile, email, aemail, nname, gender, dob, country, photo_url, logo_index, home_index, tutor_index, status, user_token);
		// Rewrites all 22 columns and digests the password again, so callers must pass the plain
		// password, not the stored digest; with id 5 the where clause is "id=5", and the result is
		// false when no row has that id.
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updateUserDetail(int id, String mobile, String email, String nname, String dob)
	{
		// Builds its own values inline and touches only mobile, email, nickname and dob.
		ContentValues args=new ContentValues();
		args.put(KEY_MOBILE, mobile);
		args.put(KEY_EMAIL, email);
		args.put(KEY_NNAME, nname);
		args.put(KEY_DOB, dob);
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updateEmailPassword(int id, String password, String email)
	{
		ContentValues args=createEmailPasswordValues(password, email);
		// The where clause is built by concatenating the int id, so no selection arguments are
		// needed.
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updatePersonalDetails(int id, String gender, String dob, String nname, String aemail)
	{
		ContentValues args=createPersonalDetailsValues(gender, dob, nname, aemail);
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updatePhotoUrl(int id, String photo_url)
	{
		ContentValues args=createPhotoUrlValues(photo_url);
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updateHomeIndex(int id, String home_index)
	{
		ContentValues args=createHomeIndexValues(home_index);
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updateTutorIndex(int id, String tutor_index)
	{
		ContentValues args=createTutorIndexValues(tutor_index);
		return database.update(DATABASE_TABLE1, args, KEY_ID+"="+id, null)>0;
	}

	public boolean delete1(int id)
	{
		// Returns true only if a row with this id existed and was removed.
		return database.delete(DATABASE_TABLE1, KEY_ID+"="+id, null)>0;
	}

	public Cursor selectAll1()
	{
		// Lists 22 columns, all the profile columns except user_token; selectByID is the query
		// that also returns the token.
		return database.query(DATABASE_TABLE1, new String[]{KEY_ID, KEY_UID, KEY_TYPE, KEY_DEVICEID, KEY_IMEI, KEY_USERNAME, KEY_PASSWORD, KEY_FNAME, KEY_MNAME, KEY_LNAME, KEY_MOBILE, KEY_EMAIL, KEY_AEMAIL, KEY_NNAME, KEY_GENDER, KEY_DOB, KEY_COUNTRY, KEY_PHOTO, KEY_LOGO, KEY_HOME, KEY_TUTOR, KEY_STATUS}, null, null, null, null, null);
	}

	public Cursor selectByID(int id)
	{
		// The Cursor starts before its first row and is empty when the id is absent; the caller
		// must move it and close it.
		return database.query(DATABASE_TABLE1, new String[]{KEY_ID, KEY_UID, KEY_TYPE, KEY_DEVICEID, KEY_IMEI, KEY_USERNAME, KEY_PASSWORD, KEY_FNAME, KEY_MNAME, KEY_LNAME, KEY_MOBILE, KEY_EMAIL, KEY_AEMAIL, KEY_NNAME, KEY_GENDER, KEY_DOB, KEY_COUNTRY, KEY_PHOTO, KEY_LOGO, KEY_HOME, KEY_TUTOR, KEY_STATUS, KEY_USER_TOKEN}, KEY_ID+"="+id, null, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE1 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE2 - Start --------------------------------------------//

	private ContentValues createContentValues2(String book_id, String book_title, String nid, String book_url, String book_thumbnail, String timestamp, String brand, String status)
	{
		// Ebook row builder; nid is stored here, although select2 does not read it back.
		ContentValues values=new ContentValues();
		values.put(KEY_BOOK_ID, book_id);
		values.put(KEY_BOOK_TITLE, book_title);
		values.put(KEY_NID, nid);
		values.put(KEY_BOOK_URL, book_url);
		values.put(KEY_BOOK_THUMBNAIL, book_thumbnail);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_BRAND, brand);
		values.put(KEY_STATUS, status);
		return values;
	}

	public long insert2(String book_id, String book_title, String nid, String book_url, String book_thumbnail, String timestamp, String brand, String status)
	{
		ContentValues initialValues=createContentValues2(book_id, book_title, nid, book_url, book_thumbnail, timestamp, brand, status);
		// Returns the new row id, or -1 on failure.
		return database.insert(DATABASE_TABLE2, null, initialValues);
	}

	public boolean updateByID2(int id, String book_id, String book_title, String nid, String book_url, String book_thumbnail, String timestamp, String brand, String status)
	{
		ContentValues args=createContentValues2(book_id, book_title, nid, book_url, book_thumbnail, timestamp, brand, status);
		// Overwrites every ebook column of the row with this id; false if no such row.
		return database.update(DATABASE_TABLE2, args, KEY_ID+"="+id, null)>0;
	}

	public boolean delete2(int id)
	{
		return database.delete(DATABASE_TABLE2, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteAll2()
	{
		// Removes every ebook row, typically before storing a fresh list.
		return database.delete(DATABASE_TABLE2, null, null)>0;
	}

	public Cursor selectAll2()
	{
		// No order is given, so rows come back in whatever order SQLite returns them.
		return database.query(DATABASE_TABLE2, new String[]{KEY_ID, KEY_BOOK_ID, KEY_BOOK_TITLE, KEY_NID, KEY_BOOK_URL, KEY_BOOK_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_STATUS}, null, null, null, null, null);
	}

	public Cursor select2(String brand)
	{
		// brand is bound as a selection argument; String.valueOf turns a null brand into the text
		// "null", which matches only rows storing that literal text, not rows where brand is NULL.
		return database.query(DATABASE_TABLE2, new String[]{KEY_ID, KEY_BOOK_ID, KEY_BOOK_TITLE, KEY_BOOK_URL, KEY_BOOK_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_STATUS}, KEY_BRAND+"=?", new String[]{String.valueOf(brand)}, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE2 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE3 - Start --------------------------------------------//

	private ContentValues createContentValues3(String video_id, String nid, String tid, String video_title, String video_url, String video_thumbnail, String timestamp, String brand, String category, String status, String otp, String playbackinfo)
	{
		// The videos row is the only one that carries otp and playbackinfo.
		ContentValues values=new ContentValues();
		values.put(KEY_VIDEO_ID, video_id);
		values.put(KEY_NID, nid);
		values.put(KEY_TID, tid);
		values.put(KEY_VIDEO_TITLE, video_title);
		values.put(KEY_VIDEO_URL, video_url);
		values.put(KEY_VIDEO_THUMBNAIL, video_thumbnail);
		values.put(KEY_BRAND, brand);
		values.put(KEY_CATEGORY, category);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_STATUS, status);
		values.put(KEY_OTP, otp);
		values.put(KEY_PLAY_BACK_INFO, playbackinfo);
		return values;
	}

	public long insert3(String video_id, String nid, String tid, String video_title, String video_url, String video_thumbnail, String timestamp, String brand, String category, String status, String otp, String playbackinfo)
	{
		ContentValues initialValues=createContentValues3(video_id, nid, tid, video_title, video_url, video_thumbnail, timestamp, brand, category, status, otp, playbackinfo);
		// Returns the new row id, or -1 on failure; no update method exists for this table, so
		// changes go through delete3 and insert3.
		return database.insert(DATABASE_TABLE3, null, initialValues);
	}

	public boolean delete3(int id)
	{
		return database.delete(DATABASE_TABLE3, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteAll3()
	{
		// Removes every video row.
		return database.delete(DATABASE_TABLE3, null, null)>0;
	}

	public Cursor selectAll3()
	{
		// Newest first by the timestamp column, and the only video query that returns every
		// column.
		return database.query(DATABASE_TABLE3, new String[]{KEY_ID, KEY_VIDEO_ID, KEY_NID, KEY_TID, KEY_VIDEO_TITLE, KEY_VIDEO_URL, KEY_VIDEO_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_STATUS,KEY_OTP, KEY_PLAY_BACK_INFO}, null, null, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select31(String brand)
	{
		// Filters on brand; the projection leaves out otp and playbackinfo, so reading those names
		// from this cursor fails.
		return database.query(DATABASE_TABLE3, new String[]{KEY_ID, KEY_VIDEO_ID, KEY_NID, KEY_TID, KEY_VIDEO_TITLE, KEY_VIDEO_URL, KEY_VIDEO_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_STATUS}, KEY_BRAND+"=?", new String[]{String.valueOf(brand)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select32(String category)
	{
		// Same projection as select31 but filters on category, newest first.
		return database.query(DATABASE_TABLE3, new String[]{KEY_ID, KEY_VIDEO_ID, KEY_NID, KEY_TID, KEY_VIDEO_TITLE, KEY_VIDEO_URL, KEY_VIDEO_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_STATUS}, KEY_CATEGORY+"=?", new String[]{String.valueOf(category)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select33(String tid)
	{
		// Filters on tid and, unlike select31 and select32, also returns otp and playbackinfo.
		return database.query(DATABASE_TABLE3, new String[]{KEY_ID, KEY_VIDEO_ID, KEY_NID, KEY_TID, KEY_VIDEO_TITLE, KEY_VIDEO_URL, KEY_VIDEO_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_STATUS, KEY_STATUS, KEY_OTP, KEY_PLAY_BACK_INFO}, KEY_TID+"=?", new String[]{String.valueOf(tid)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select3(String brand, String category)
	{
		// Both filters must match: brand "A" and category "B" give "brand=? AND category=?" with
		// arguments {"A", "B"}.
		return database.query(DATABASE_TABLE3, new String[]{KEY_ID, KEY_VIDEO_ID, KEY_NID, KEY_TID, KEY_VIDEO_TITLE, KEY_VIDEO_URL, KEY_VIDEO_THUMBNAIL, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_STATUS}, KEY_BRAND+"=? AND "+KEY_CATEGORY+"=?", new String[]{String.valueOf(brand), String.valueOf(category)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	//--------------------------------------------- DATABASE_TABLE3 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE4 - Start --------------------------------------------//

	private ContentValues createContentValues4(String event_id, String event_title, String event_details, String event_thumbnail, String event_fdate, String event_tdate, String timestamp, String brand, String status)
	{
		// Event row builder; the from and to dates are stored as the strings given.
		ContentValues values=new ContentValues();
		values.put(KEY_EVENT_ID, event_id);
		values.put(KEY_EVENT_TITLE, event_title);
		values.put(KEY_EVENT_DETAILS, event_details);
		values.put(KEY_EVENT_THUMBNAIL, event_thumbnail);
		values.put(KEY_EVENT_FDATE, event_fdate);
		values.put(KEY_EVENT_TDATE, event_tdate);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_BRAND, brand);
		values.put(KEY_STATUS, status);
		return values;
	}

	public long insert4(String event_id, String event_title, String event_details, String event_thumbnail, String event_fdate, String event_tdate, String timestamp, String brand, String status)
	{
		ContentValues initialValues=createContentValues4(event_id, event_title, event_details, event_thumbnail, event_fdate, event_tdate, timestamp, brand, status);
		// Returns the new row id, or -1 on failure.
		return database.insert(DATABASE_TABLE4, null, initialValues);
	}

	public boolean updateByID4(int id, String event_id, String event_title, String event_details, String event_thumbnail, String event_fdate, String event_tdate, String timestamp, String brand, String status)
	{
		ContentValues args=createContentValues4(event_id, event_title, event_details, event_thumbnail, event_fdate, event_tdate, timestamp, brand, status);
		// Overwrites every event column for the row with this id; false if no such row.
		return database.update(DATABASE_TABLE4, args, KEY_ID+"="+id, null)>0;
	}

	public boolean delete4(int id)
	{
		return database.delete(DATABASE_TABLE4, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteAll4()
	{
		// Removes every event row.
		return database.delete(DATABASE_TABLE4, null, null)>0;
	}

	public Cursor selectAll4()
	{
		// No order is given, so event rows come back in SQLite's own order.
		return database.query(DATABASE_TABLE4, new String[]{KEY_ID, KEY_EVENT_ID, KEY_EVENT_TITLE, KEY_EVENT_DETAILS, KEY_EVENT_THUMBNAIL, KEY_EVENT_FDATE, KEY_EVENT_TDATE, KEY_TIMESTAMP, KEY_BRAND, KEY_STATUS}, null, null, null, null, null);
	}

	public Cursor select4(String brand)
	{
		// Filters on brand through a bound argument; unlike the video, blog and article brand
		// queries, it does not sort.
		return database.query(DATABASE_TABLE4, new String[]{KEY_ID, KEY_EVENT_ID, KEY_EVENT_TITLE, KEY_EVENT_DETAILS, KEY_EVENT_THUMBNAIL, KEY_EVENT_FDATE, KEY_EVENT_TDATE, KEY_TIMESTAMP, KEY_BRAND, KEY_STATUS}, KEY_BRAND+"=?", new String[]{String.valueOf(brand)}, null, null, null);

	}

	//--------------------------------------------- DATABASE_TABLE4 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE5 - Start --------------------------------------------//

	private ContentValues createContentValues5(String nid, String vid, String changed, String title, String body, String status)
	{
		// Note row builder; nid is the key used by updateByNID5 and deleteByNID5.
		ContentValues values=new ContentValues();
		values.put(KEY_NID, nid);
		values.put(KEY_VID, vid);
		values.put(KEY_CHANGED, changed);
		values.put(KEY_TITLE, title);
		values.put(KEY_BODY, body);
		values.put(KEY_STATUS, status);
		return values;
	}

	public long insert5(String nid, String vid, String changed, String title, String body, String status)
	{
		ContentValues initialValues=createContentValues5(nid, vid, changed, title, body, status);
		// Returns the new row id, or -1 on failure.
		return database.insert(DATABASE_TABLE5, null, initialValues);
	}

	public boolean updateByID5(int id, String nid, String vid, String changed, String title, String body, String status)
	{
		ContentValues args=createContentValues5(nid, vid, changed, title, body, status);
		// Overwrites the note with this local id; false if no such row.
		return database.update(DATABASE_TABLE5, args, KEY_ID+"="+id, null)>0;
	}

	public boolean updateByNID5(String nid, String vid, String changed, String title, String body, String status)
	{
		ContentValues args=createContentValues5(nid, vid, changed, title, body, status);
		// Matches on nid instead of the local id, updating every row with that nid and writing nid
		// back unchanged; false when no note has it.
		return database.update(DATABASE_TABLE5, args, KEY_NID+"=?", new String[]{String.valueOf(nid)})>0;
	}

	public boolean delete5(int id)
	{
		return database.delete(DATABASE_TABLE5, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteByNID5(String nid)
	{
		// Deletes every note row with this nid; false if none matched.
		return database.delete(DATABASE_TABLE5, KEY_NID+"=?", new String[]{String.valueOf(nid)})>0;
	}

	public boolean deleteAll5()
	{
		// Removes every note row.
		return database.delete(DATABASE_TABLE5, null, null)>0;
	}

	public Cursor selectAll5()
	{
		// No order is given, so notes come back in SQLite's own order.
		return database.query(DATABASE_TABLE5, new String[]{KEY_ID, KEY_NID, KEY_VID, KEY_CHANGED, KEY_TITLE, KEY_BODY, KEY_STATUS}, null, null, null, null, null);
	}

	// --------------------------------------------- DATABASE_TABLE5 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE6 - Start --------------------------------------------//

	private ContentValues createContentValues6(String blog_id, String nid, String tid, String blog_title, String blog_body, String blog_thumbnail, String btimestamp, String blog_comments, String timestamp, String brand, String category, String blog_pdf, String status)
	{
		// Blog row builder; btimestamp and timestamp are two separate columns, and the queries
		// sort only by timestamp.
		ContentValues values=new ContentValues();
		values.put(KEY_BLOG_ID, blog_id);
		values.put(KEY_NID, nid);
		values.put(KEY_TID, tid);
		values.put(KEY_BLOG_TITLE, blog_title);
		values.put(KEY_BLOG_BODY, blog_body);
		values.put(KEY_BLOG_THUMBNAIL, blog_thumbnail);
		values.put(KEY_BTIMESTAMP, btimestamp);
		values.put(KEY_BLOG_COMMENTS, blog_comments);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_BRAND, brand);
		values.put(KEY_CATEGORY, category);
		values.put(KEY_BLOG_PDF, blog_pdf);
		values.put(KEY_STATUS, status);
		return values;
	}

	/**
	 * Article row builder, used by insert7 and updateByID7; it mirrors the blog builder except for
	 * the comments column.
	 */
	private ContentValues createContentValues7(String article_id, String nid, String tid, String article_title, String article_body, String article_thumbnail, String atimestamp, String timestamp, String brand, String category, String article_pdf, String status)
	{
		ContentValues values=new ContentValues();
		values.put(KEY_ARTICLE_ID, article_id);
		values.put(KEY_NID, nid);
		values.put(KEY_TID, tid);
		values.put(KEY_ARTICLE_TITLE, article_title);
		values.put(KEY_ARTICLE_BODY, article_body);
		values.put(KEY_ARTICLE_THUMBNAIL, article_thumbnail);
		values.put(KEY_ATIMESTAMP, atimestamp);
		values.put(KEY_TIMESTAMP, timestamp);
		values.put(KEY_BRAND, brand);
		values.put(KEY_CATEGORY, category);
		values.put(KEY_ARTICLE_PDF, article_pdf);
		values.put(KEY_STATUS, status);
		return values;
	}

	public long insert6(String blog_id, String nid, String tid, String blog_title, String blog_body, String blog_thumbnail, String btimestamp, String blog_comments, String timestamp, String brand, String category, String blog_pdf, String status)
	{
		ContentValues initialValues=createContentValues6(blog_id, nid, tid, blog_title, blog_body, blog_thumbnail, btimestamp, blog_comments, timestamp, brand, category, blog_pdf, status);
		// Returns the new row id, or -1 on failure.
		return database.insert(DATABASE_TABLE6, null, initialValues);
	}

	public boolean updateByID6(int id, String blog_id, String nid, String tid, String blog_title, String blog_body, String blog_thumbnail, String btimestamp, String blog_comments, String timestamp, String brand, String category, String blog_pdf, String status)
	{
		ContentValues args=createContentValues6(blog_id, nid, tid, blog_title, blog_body, blog_thumbnail, btimestamp, blog_comments, timestamp, brand, category, blog_pdf, status);
		// Overwrites every blog column for the row with this id; false if no such row.
		return database.update(DATABASE_TABLE6, args, KEY_ID+"="+id, null)>0;
	}

	public boolean delete6(int id)
	{
		return database.delete(DATABASE_TABLE6, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteAll6()
	{
		// Removes every blog row.
		return database.delete(DATABASE_TABLE6, null, null)>0;
	}

	public Cursor selectAll6()
	{
		// All blog columns, newest first by timestamp.
		return database.query(DATABASE_TABLE6, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_TID, KEY_BLOG_TITLE, KEY_BLOG_BODY, KEY_BLOG_THUMBNAIL, KEY_BTIMESTAMP, KEY_BLOG_COMMENTS, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_BLOG_PDF, KEY_STATUS}, null, null, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select61(String brand)
	{
		// Filters on brand through a bound argument, newest first.
		return database.query(DATABASE_TABLE6, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_TID, KEY_BLOG_TITLE, KEY_BLOG_BODY, KEY_BLOG_THUMBNAIL, KEY_BTIMESTAMP, KEY_BLOG_COMMENTS, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_BLOG_PDF, KEY_STATUS}, KEY_BRAND+"=?", new String[]{String.valueOf(brand)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select62(String category)
	{
		// Filters on category through a bound argument, newest first.
		return database.query(DATABASE_TABLE6, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_TID, KEY_BLOG_TITLE, KEY_BLOG_BODY, KEY_BLOG_THUMBNAIL, KEY_BTIMESTAMP, KEY_BLOG_COMMENTS, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_BLOG_PDF, KEY_STATUS}, KEY_CATEGORY+"=?", new String[]{String.valueOf(category)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select63(String tid)
	{
		// Filters on tid through a bound argument, newest first.
		return database.query(DATABASE_TABLE6, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_TID, KEY_BLOG_TITLE, KEY_BLOG_BODY, KEY_BLOG_THUMBNAIL, KEY_BTIMESTAMP, KEY_BLOG_COMMENTS, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_BLOG_PDF, KEY_STATUS}, KEY_TID+"=?", new String[]{String.valueOf(tid)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select6(String brand, String category)
	{
		// Both brand and category must match; null arguments become the text "null" through
		// String.valueOf.
		return database.query(DATABASE_TABLE6, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_TID, KEY_BLOG_TITLE, KEY_BLOG_BODY, KEY_BLOG_THUMBNAIL, KEY_BTIMESTAMP, KEY_BLOG_COMMENTS, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_BLOG_PDF, KEY_STATUS}, KEY_BRAND+"=? AND "+KEY_CATEGORY+"=?", new String[]{String.valueOf(brand), String.valueOf(category)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	//--------------------------------------------- DATABASE_TABLE6 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE7 - Start --------------------------------------------//

	public long insert7(String article_id, String nid, String tid, String article_title, String article_body, String article_thumbnail, String atimestamp, String timestamp, String brand, String category, String article_pdf, String status)
	{
		// Returns the new row id, or -1 on failure.
		ContentValues initialValues=createContentValues7(article_id, nid, tid, article_title, article_body, article_thumbnail, atimestamp, timestamp, brand, category, article_pdf, status);
		return database.insert(DATABASE_TABLE7, null, initialValues);
	}

	public boolean updateByID7(int id, String article_id, String nid, String tid, String article_title, String article_body, String article_thumbnail, String atimestamp, String timestamp, String brand, String category, String article_pdf, String status)
	{
		ContentValues args=createContentValues7(article_id, nid, tid, article_title, article_body, article_thumbnail, atimestamp, timestamp, brand, category, article_pdf, status);
		// Overwrites every article column for the row with this id; false if no such row.
		return database.update(DATABASE_TABLE7, args, KEY_ID+"="+id, null)>0;
	}

	public boolean delete7(int id)
	{
		return database.delete(DATABASE_TABLE7, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteAll7()
	{
		// Removes every article row.
		return database.delete(DATABASE_TABLE7, null, null)>0;
	}

	public Cursor selectAll7()
	{
		// All article columns, newest first by timestamp.
		return database.query(DATABASE_TABLE7, new String[]{KEY_ID, KEY_ARTICLE_ID, KEY_NID, KEY_TID, KEY_ARTICLE_TITLE, KEY_ARTICLE_BODY, KEY_ARTICLE_THUMBNAIL, KEY_ATIMESTAMP, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_ARTICLE_PDF, KEY_STATUS}, null, null, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select71(String brand)
	{
		// Filters on brand through a bound argument, newest first.
		return database.query(DATABASE_TABLE7, new String[]{KEY_ID, KEY_ARTICLE_ID, KEY_NID, KEY_TID, KEY_ARTICLE_TITLE, KEY_ARTICLE_BODY, KEY_ARTICLE_THUMBNAIL, KEY_ATIMESTAMP, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_ARTICLE_PDF, KEY_STATUS}, KEY_BRAND+"=?", new String[]{String.valueOf(brand)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select72(String category)
	{
		// Filters on category through a bound argument, newest first.
		return database.query(DATABASE_TABLE7, new String[]{KEY_ID, KEY_ARTICLE_ID, KEY_NID, KEY_TID, KEY_ARTICLE_TITLE, KEY_ARTICLE_BODY, KEY_ARTICLE_THUMBNAIL, KEY_ATIMESTAMP, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_ARTICLE_PDF, KEY_STATUS}, KEY_CATEGORY+"=?", new String[]{String.valueOf(category)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select73(String tid)
	{
		// Filters on tid through a bound argument, newest first.
		return database.query(DATABASE_TABLE7, new String[]{KEY_ID, KEY_ARTICLE_ID, KEY_NID, KEY_TID, KEY_ARTICLE_TITLE, KEY_ARTICLE_BODY, KEY_ARTICLE_THUMBNAIL, KEY_ATIMESTAMP, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_ARTICLE_PDF, KEY_STATUS}, KEY_TID+"=?", new String[]{String.valueOf(tid)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	public Cursor select7(String brand, String category)
	{
		// Both brand and category must match, newest first.
		return database.query(DATABASE_TABLE7, new String[]{KEY_ID, KEY_ARTICLE_ID, KEY_NID, KEY_TID, KEY_ARTICLE_TITLE, KEY_ARTICLE_BODY, KEY_ARTICLE_THUMBNAIL, KEY_ATIMESTAMP, KEY_TIMESTAMP, KEY_BRAND, KEY_CATEGORY, KEY_ARTICLE_PDF, KEY_STATUS}, KEY_BRAND+"=? AND "+KEY_CATEGORY+"=?", new String[]{String.valueOf(brand), String.valueOf(category)}, null, null, KEY_TIMESTAMP+" DESC");
	}

	//--------------------------------------------- DATABASE_TABLE7 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE8 - Start --------------------------------------------//

	private ContentValues createContentValues8(String id, String status)
	{
		// Unlike the other tables, the caller supplies the id itself, as a string, so it can be
		// matched later.
		ContentValues values=new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_STATUS, status);
		return values;
	}

	public long insert8(String id, String status)
	{
		ContentValues initialValues=createContentValues8(id, status);
		// Returns the row id, or -1 if SQLite rejects the row, for example on an id constraint the
		// table enforces.
		return database.insert(DATABASE_TABLE8, null, initialValues);
	}

	public boolean updateByID8(String id, String status)
	{
		ContentValues args=createContentValues8(id, status);
		// The string id is bound as an argument and is also written back as the new id, so the row
		// keeps its key.
		return database.update(DATABASE_TABLE8, args, KEY_ID+"=?", new String[]{String.valueOf(id)})>0;
	}

	public boolean delete8(int id)
	{
		// Here the id is an int concatenated into the clause, so callers holding the string id
		// must convert it first.
		return database.delete(DATABASE_TABLE8, KEY_ID+"="+id, null)>0;
	}

	public Cursor selectAll8()
	{
		return database.query(DATABASE_TABLE8, new String[]{KEY_ID, KEY_STATUS}, null, null, null, null, null);
	}

	public Cursor selectByID8(int id)
	{
		// The Cursor holds the id and status of the matching row, or nothing when the id is
		// absent.
		return database.query(DATABASE_TABLE8, new String[]{KEY_ID, KEY_STATUS}, KEY_ID+"="+id, null, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE8 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE9 - Start --------------------------------------------//

	private ContentValues createContentValues9(String id, String username, String password)
	{
		ContentValues values=new ContentValues();
		// The caller-chosen id is stored, which lets updateByID9 and selectByID9 find the saved
		// login again.
		values.put(KEY_ID, id);
		values.put(KEY_USERNAME, username);
		// As in the profile table, the password is stored as its digest, so a null password throws
		// NullPointerException.
		values.put(KEY_PASSWORD, digest(password));
		return values;
	}

	public long insert9(String id, String username, String password)
	{
		ContentValues initialValues=createContentValues9(id, username, password);
		// Returns the row id, or -1 if SQLite rejects the insert.
		return database.insert(DATABASE_TABLE9, null, initialValues);
	}

	public boolean updateByID9(String id, String username, String password)
	{
		ContentValues args=createContentValues9(id, username, password);
		// Digests the new password again before overwriting, so callers pass the plain password.
		return database.update(DATABASE_TABLE9, args, KEY_ID+"=?", new String[]{String.valueOf(id)})>0;
	}

	public boolean delete9(int id)
	{
		// Takes an int id while updateByID9 takes a string; both address the same id column.
		return database.delete(DATABASE_TABLE9, KEY_ID+"="+id, null)>0;
	}

	public Cursor selectAll9()
	{
		return database.query(DATABASE_TABLE9, new String[]{KEY_ID, KEY_USERNAME, KEY_PASSWORD}, null, null, null, null, null);
	}

	public Cursor selectByID9(int id)
	{
		// Returns username and the stored digest, never the plain password.
		return database.query(DATABASE_TABLE9, new String[]{KEY_ID, KEY_USERNAME, KEY_PASSWORD}, KEY_ID+"="+id, null, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE9 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE10 - Start --------------------------------------------//

	private ContentValues createContentValues10(String blog_id, String nid, String cid, String pid, String hid, String uid, String uid_thumbnail, String uid_name, String comment_title, String comment_body, String ctimestamp, String status)
	{
		// Comment row builder; blog_id and nid tie a comment to its post, and cid is used together
		// with nid to find it for updates.
		ContentValues values=new ContentValues();
		values.put(KEY_BLOG_ID, blog_id);
		values.put(KEY_NID, nid);
		values.put(KEY_CID, cid);
		values.put(KEY_PID, pid);
		values.put(KEY_HID, hid);
		values.put(KEY_UID, uid);
		values.put(KEY_UID_THUMBNAIL, uid_thumbnail);
		values.put(KEY_UID_NAME, uid_name);
		values.put(KEY_COMMENT_TITLE, comment_title);
		values.put(KEY_COMMENT_BODY, comment_body);
		values.put(KEY_CTIMESTAMP, ctimestamp);
		values.put(KEY_STATUS, status);
		return values;
	}

	public long insert10(String blog_id, String nid, String cid, String pid, String hid, String uid, String uid_thumbnail, String uid_name, String comment_title, String comment_body, String ctimestamp, String status)
	{
		ContentValues initialValues=createContentValues10(blog_id, nid, cid, pid, hid, uid, uid_thumbnail, uid_name, comment_title, comment_body, ctimestamp, status);
		// Returns the new row id, or -1 on failure.
		return database.insert(DATABASE_TABLE10, null, initialValues);
	}

	public boolean updateByNID10(String blog_id, String nid, String cid, String pid, String hid, String uid, String uid_thumbnail, String uid_name, String comment_title, String comment_body, String ctimestamp, String status)
	{
		ContentValues args=createContentValues10(blog_id, nid, cid, pid, hid, uid, uid_thumbnail, uid_name, comment_title, comment_body, ctimestamp, status);
		// Matches on the nid and cid pair rather than the local id; with nid "7" and cid "3" both
		// must match, and false means no row had that pair.
		return database.update(DATABASE_TABLE10, args, KEY_NID+"=? AND "+KEY_CID+"=?", new String[]{String.valueOf(nid), String.valueOf(cid)})>0;
	}

	public boolean delete10(int id)
	{
		// Deletes by the local row id, not by cid.
		return database.delete(DATABASE_TABLE10, KEY_ID+"="+id, null)>0;
	}

	public boolean deleteAll10()
	{
		// Removes every comment row.
		return database.delete(DATABASE_TABLE10, null, null)>0;
	}

	public Cursor selectAll10()
	{
		// Sorted by cid ascending.
		return database.query(DATABASE_TABLE10, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_CID, KEY_PID, KEY_HID, KEY_UID, KEY_UID_THUMBNAIL, KEY_UID_NAME, KEY_COMMENT_TITLE, KEY_COMMENT_BODY, KEY_CTIMESTAMP, KEY_STATUS, KEY_CID}, null, null, null, null, KEY_CID+" ASC");
	}

	public Cursor selectByNID10(String nid)
	{
		// Only the comments of one post are returned, in no given order.
		return database.query(DATABASE_TABLE10, new String[]{KEY_ID, KEY_BLOG_ID, KEY_NID, KEY_CID, KEY_PID, KEY_HID, KEY_UID, KEY_UID_THUMBNAIL, KEY_UID_NAME, KEY_COMMENT_TITLE, KEY_COMMENT_BODY, KEY_CTIMESTAMP, KEY_STATUS}, KEY_NID+"=?", new String[]{String.valueOf(nid)}, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE10 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE11 - Start --------------------------------------------//

	private ContentValues createContentValuesCategory(String tid, String category)
	{
		// Shared by the vcategory, bcategory and acategory tables, which all hold the same tid and
		// category pair.
		ContentValues values=new ContentValues();
		values.put(KEY_TID, tid);
		values.put(KEY_CATEGORY, category);
		return values;
	}

	public long insert11(String tid, String category)
	{
		ContentValues initialValues=createContentValuesCategory(tid, category);
		// Writes to vcategory; returns the new row id, or -1 on failure.
		return database.insert(DATABASE_TABLE11, null, initialValues);
	}

	public boolean deleteAll11()
	{
		// Removes every row of vcategory.
		return database.delete(DATABASE_TABLE11, null, null)>0;
	}

	public Cursor selectAll11()
	{
		// Returns local id, tid and category for each row, in SQLite's own order.
		return database.query(DATABASE_TABLE11, new String[]{KEY_ID, KEY_TID, KEY_CATEGORY}, null, null, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE11 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE12 - Start --------------------------------------------//

	public long insert12(String tid, String category)
	{
		ContentValues initialValues=createContentValuesCategory(tid, category);
		// Same shape as insert11 but writes to bcategory.
		return database.insert(DATABASE_TABLE12, null, initialValues);
	}

	public boolean deleteAll12()
	{
		// Removes every row of bcategory.
		return database.delete(DATABASE_TABLE12, null, null)>0;
	}

	public Cursor selectAll12()
	{
		// Same projection as selectAll11, read from bcategory.
		return database.query(DATABASE_TABLE12, new String[]{KEY_ID, KEY_TID, KEY_CATEGORY}, null, null, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE12 - End --------------------------------------------//


	//--------------------------------------------- DATABASE_TABLE13 - Start --------------------------------------------//

	public long insert13(String tid, String category)
	{
		ContentValues initialValues=createContentValuesCategory(tid, category);
		// Same shape as insert11 but writes to acategory.
		return database.insert(DATABASE_TABLE13, null, initialValues);
	}

	public boolean deleteAll13()
	{
		// Removes every row of acategory.
		return database.delete(DATABASE_TABLE13, null, null)>0;
	}

	public Cursor selectAll13()
	{
		// Same projection as selectAll11, read from acategory.
		return database.query(DATABASE_TABLE13, new String[]{KEY_ID, KEY_TID, KEY_CATEGORY}, null, null, null, null, null);
	}

	//--------------------------------------------- DATABASE_TABLE13 - End --------------------------------------------//
}
