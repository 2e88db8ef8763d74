/*
 * Keeps peaks, their photo files and the user's progress on each peak in a local SQLite database
 * of three tables, and sends pending user changes to the server. Save methods write the peak row
 * and hand each photo to ApiHelper.saveImageToDB, whose callback writes the photo row once the
 * file is stored. Load methods read the peak table and then query the photo and user tables per
 * peak by the peak's server id. A method that touches the database opens its own connection
 * through getDatabase and closes it when done, and each async callback opens a new one. An updated
 * flag of 0 marks rows still to send; the upload methods select those rows and set the flag to 1
 * when the server accepts them.
 */
package com.lorrezo.twentypeaks.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrezo.twentypeaks.model.GPXModel;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.model.PeakUserModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Helper whose static methods do the work; BaseColumns supplies the _ID column used as each
 * table's autoincrement key.
 */
public class DBHelper extends SQLiteOpenHelper implements BaseColumns
{
    /**
     * Path fragment that the selfie upload methods look for in a stored photo string to decide
     * whether to swap the site prefix for a file scheme.
     */
    public static final String LOCAL_STORAGE = "twenty_peaks/";
    private static final String DATABASE_NAME = "twentypeaks.db";
    /**
     * Raising this runs onUpgrade, which drops all three tables, so every cached peak, photo row
     * and user row is lost.
     */
    static private final int DATABASE_VERSION = 6;
    // table names
    private static final String USER_PEAK_PHOTO_TABLE = "user_peak_photo_table";
    private static final String PEAK_PHOTO_TABLE = "peak_photo_table";
    private static final String PEAK_TABLE = "peaks_table";
    /**
     * Holds the server's peak id, separate from _ID; it is unique in the peak table and every
     * lookup or update by peak uses it.
     */
    private static final String COL_ID = "id";
    private static final String COL_NAME = "peak_name";
    private static final String COL_COUNTRY_ID = "country_id";
    private static final String COL_BIKE_TYPE = "bike_type";
    private static final String COL_FROM_DATE = "from_date";
    private static final String COL_TO_DATE = "to_date";
    private static final String COL_STATUS = "peak_status";
    private static final String COL_DIFFICULTY = "difficulty";
    private static final String COL_DESCRIPTION = "peak_description";
    private static final String COL_PEAK_START_TIME = "peak_start_time";
    /**
     * Stores peak.start_lat and peak.start_lon, which only the two savePeak methods write and only
     * getAllPeaks reads back.
     */
    private static final String COL_PEAK_START_TIME_LAT = "peak_start_lat";
    private static final String COL_PEAK_START_TIME_LON = "peak_start_lon";
    private static final String COL_PEAK_END_TIME = "peak_end_time";
    /**
     * Flag shared by the peak table and the user table: 1 means the row matches the server, 0
     * means it waits for upload. A row saved without this column holds null, and the upload
     * queries select "= 0", so such rows are never picked up.
     */
    private static final String COL_UPDATED = "updated_info";
    private static final String COL_USER_UPDATED = "user_updated_at";
    private static final String COL_PEAK_UPDATED = "peak_updated_at";
    private static final String COL_GPX = "gpx";
    private static final String COL_PHOTO_URI = "photo_table_peak_photo_uri";
    private static final String COL_PHOTO_URL = "photo_table_peak_photo_url";
    /**
     * Links rows in the photo table and the user table to the peak's COL_ID; it is unique in the
     * user table, so each peak has at most one user row.
     */
    private static final String COL_PEAK_ID = "photo_table_peak_id";
    private static final String COL_USER_PEAK_STATUS = "user_peak_status";
    private static final String COL_USER_PHOTO = "user_photo";
    private static final String COL_PEAK_POSITION = "peak_position";
    private static final String COL_USER_PEAD_DATE = "user_peak_date";
    /**
     * Projection for the user table used by getAllPeaks.
     */
    private static String[] USER_PEAK = {_ID, COL_PEAK_ID, COL_UPDATED, COL_USER_PEAK_STATUS, COL_USER_PHOTO , COL_USER_PEAD_DATE};
    /**
     * COL_ID is unique, so savePeak(peak, context) replaces an existing peak while savePeak(peak,
     * gps, context) fails to insert it. The not-null text columns make any insert with a null
     * name, description, bike type, gpx or date fail.
     */
    private static final String createPeakTable = "create table " + PEAK_TABLE
            + " (" + _ID + " integer primary key autoincrement, "
            + COL_ID + " integer unique, "
            + COL_NAME + " text not null, "
            + COL_DESCRIPTION + " text not null, "
            + COL_COUNTRY_ID + " integer, "
            + COL_BIKE_TYPE + " text not null, "
            + COL_GPX + " text not null, "
            + COL_FROM_DATE + " text not null, "
            + COL_TO_DATE + " text not null, "
            + COL_DIFFICULTY + " integer, "
            + COL_PEAK_START_TIME + " integer, "
            + COL_PEAK_END_TIME + " integer, "
            + COL_PEAK_START_TIME_LAT + " real, "
            + COL_PEAK_START_TIME_LON + " real, "
            + COL_UPDATED + " integer, "
            + COL_PEAK_UPDATED + " text, "
            + COL_PEAK_POSITION + " text, "
            + COL_STATUS + " integer);";
    // table creation statements
    private static final String createPeakPhotoTable = "create table " + PEAK_PHOTO_TABLE
            + " (" + _ID + " integer primary key autoincrement, "
            + COL_PEAK_ID + " integer, "
            + COL_PHOTO_URL + " text, "
            + COL_PHOTO_URI + " text unique);";
    /**
     * The unique peak id is what makes the insertOrThrow-then-update pattern used throughout work:
     * a second insert for the same peak throws, and the catch updates the existing row instead.
     */
    private static final String createUserPeakPhotoTable = "create table " + USER_PEAK_PHOTO_TABLE
            + " (" + _ID + " integer primary key autoincrement, "
            + COL_PEAK_ID + " integer unique, "
            + COL_UPDATED + " integer, "
            + COL_USER_UPDATED + " text, "
            + COL_USER_PEAK_STATUS + " integer," + COL_USER_PEAD_DATE + " integer, "
            + COL_USER_PHOTO + " text );";

    /**
     * The name and version arguments are ignored; the helper always opens DATABASE_NAME at
     * DATABASE_VERSION.
     */
    public DBHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase _db)
    {
        //initial table creation
        _db.execSQL(createPeakTable);
        _db.execSQL(createPeakPhotoTable);
        _db.execSQL(createUserPeakPhotoTable);
    }

    /**
     * Upgrades ignore both version numbers: every table is dropped and recreated empty, whatever
     * the old schema was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        db.execSQL("DROP TABLE IF EXISTS " + PEAK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PEAK_PHOTO_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + USER_PEAK_PHOTO_TABLE);
        onCreate(db);
    }

    /**
     * Builds a new helper on every call; no instance is shared, so callers open and close their
     * own connections.
     */
    public static DBHelper getDatabase(Context context,
                                       SQLiteDatabase.CursorFactory factory)
    {
        return new DBHelper(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    /**
     * Uses a plain insert, so when a peak with the same COL_ID is already stored the insert fails,
     * returns -1 and the old row stays. Photos and the user rows are then saved asynchronously,
     * each written when its download callback fires. COL_PEAK_UPDATED is not set here, so a later
     * isNeedUpdatePeak on this peak cannot parse a stored date and reports that an update is
     * needed.
     */
    public static void savePeak(PeakModel peak, String gps, final Context context)
    {

        DBHelper dbHelper = DBHelper.getDatabase(context, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, peak.id);
        cv.put(COL_NAME, peak.name);
        cv.put(COL_DESCRIPTION, peak.description_heb);
        cv.put(COL_COUNTRY_ID, peak.country_id);
        cv.put(COL_BIKE_TYPE, peak.bike_type);
        cv.put(COL_GPX, gps);
        cv.put(COL_FROM_DATE, peak.from_date);
        cv.put(COL_TO_DATE, peak.to_date);
        cv.put(COL_DIFFICULTY, peak.difficulty);
        cv.put(COL_STATUS, peak.status);
        cv.put(COL_PEAK_START_TIME_LAT, peak.start_lat);
        cv.put(COL_PEAK_START_TIME_LON, peak.start_lon);
        cv.put(COL_PEAK_POSITION, peak.position);
        sqLiteDatabase.insert(PEAK_TABLE, null, cv);
        // Closed before the photo and user saves start; their callbacks open connections of their
        // own.
        sqLiteDatabase.close();
        savePictureToPeak(peak.photos, peak.id, context);
        for (PeakUserModel m : peak.user)
        {
            saveUserPeakData(m, m.photo, context);
        }
        sqLiteDatabase.close();

    }

    /**
     * Serializes the gpx list to JSON and stores the row with CONFLICT_REPLACE. SQLite's replace
     * deletes the old row and inserts a new one, so columns not put here (start and end times, the
     * updated flag) come back null for a peak that was stored before.
     */
    public static void savePeak(PeakModel peak, final Context context)
    {


        DBHelper dbHelper = DBHelper.getDatabase(context, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson writes a list
        // of GPXModel; getSavedPeakByID and getAllPeaks read it back with the same type.
        Type ar = new TypeToken<ArrayList<GPXModel>>()
        {
        }.getType();
        String json = new Gson().toJson(peak.gpx, ar);
        ContentValues cv = new ContentValues();
        cv.put(COL_ID, peak.id);
        cv.put(COL_NAME, peak.name);
        cv.put(COL_DESCRIPTION, peak.description_heb);
        cv.put(COL_COUNTRY_ID, peak.country_id);
        cv.put(COL_BIKE_TYPE, peak.bike_type);
        cv.put(COL_GPX, json);
        cv.put(COL_FROM_DATE, peak.from_date);
        cv.put(COL_TO_DATE, peak.to_date);
        cv.put(COL_DIFFICULTY, peak.difficulty);
        cv.put(COL_STATUS, peak.status);
        cv.put(COL_PEAK_UPDATED, peak.updated_at);
        cv.put(COL_PEAK_POSITION, peak.position);
        cv.put(COL_PEAK_START_TIME_LAT, peak.start_lat);
        cv.put(COL_PEAK_START_TIME_LON, peak.start_lon);
        sqLiteDatabase.insertWithOnConflict(PEAK_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        sqLiteDatabase.close();

    }

    /**
     * Starts one download per relative url, passing a running counter as the file index, so 3 urls
     * get indexes 0, 1 and 2. Nothing is written until a callback fires; the photo row then holds
     * the relative url and the stored file's uri, and CONFLICT_REPLACE on the unique uri column
     * replaces a row for a file stored again.
     */
    public static void savePictureToPeak(ArrayList<String> picUrls, int peakID, final Context context)
    {
        int counter = 0;
        for (final String picUrl : picUrls)
        {

            // The relative path is prefixed with the site's base address only for the download;
            // the row keeps the relative path, which getCahsedPicture and getPickImageUrls match
            // on.
            ApiHelper.saveImageToDB("http://mountainsite.example" + picUrl, context, peakID, counter, new ISaverCallback()
            {
                @Override
                public void savedFile(String uri, int file_count)
                {

                    DBHelper dbHelper = DBHelper.getDatabase(context, null);
                    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();

                    cv.put(COL_PEAK_ID, peakID);
                    cv.put(COL_PHOTO_URL, picUrl);
                    cv.put(COL_PHOTO_URI, uri);
                    sqLiteDatabase.insertWithOnConflict(PEAK_PHOTO_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    sqLiteDatabase.close();
                }
            });
            counter++;
        }
    }

    /**
     * Same as the version above, but reports success once every url has answered. With an empty
     * list the loop does nothing, so success is called straight away; otherwise it comes from the
     * callback that brings the count up to the list size.
     */
    public static void savePictureToPeak(ArrayList<String> picUrls, int peakID, final Context context, final DownloadCalback calback)
    {
        int counter = 0;
        // Pictures answered so far, in whatever order their downloads end.
        final int[] answered = {0};
        if (picUrls.isEmpty())
        {
            calback.success();
        }
        for (final String picUrl : picUrls)
        {

            ApiHelper.saveImageToDB("http://mountainsite.example" + picUrl, context, peakID, counter, new ISaverCallback()
            {
                @Override
                public void savedFile(String uri, int file_count)
                {

                    DBHelper.getSavedPeakByID(peakID, context);
                    DBHelper dbHelper = DBHelper.getDatabase(context, null);
                    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put(COL_PEAK_ID, peakID);
                    cv.put(COL_PHOTO_URL, picUrl);
                    cv.put(COL_PHOTO_URI, uri);
                    try
                    {
                        // insertOrThrow throws when the uri column already holds this uri, and the
                        // catch then rewrites that row, so a photo stored again keeps a single
                        // row.
                        sqLiteDatabase.insertOrThrow(PEAK_PHOTO_TABLE, null, cv);
                    } catch (Exception e)
                    {
                        sqLiteDatabase.update(PEAK_PHOTO_TABLE, cv, COL_PHOTO_URI + " = ?", new String[]{uri});

                    }
                    sqLiteDatabase.close();
                    // success() comes with the last picture to answer. For example, with 3 urls
                    // that is the third callback, whichever file it saved.
                    if (++answered[0] == picUrls.size())
                    {
                        calback.success();
                    }
                }
            });
            counter++;
        }
    }

    /**
     * Does nothing when context is null. With a photo, the user row is written only after the
     * download, holding the stored file's uri; without one it is written at once with no photo
     * column, so a new row's photo is null. COL_UPDATED is 1 because the data came from the
     * server. peak.user_id is passed where the other callers pass a file index.
     */
    public static void saveUserPeakData(final PeakUserModel peak, String photo_uri, final Context context)
    {
        if (context != null)
        {
            if (!photo_uri.isEmpty())
            {

                ApiHelper.saveImageToDB("http://mountainsite.example" + photo_uri, context, peak.peak_id, peak.user_id, new ISaverCallback()
                {
                    @Override
                    public void savedFile(String uri, int file_count)
                    {


                        DBHelper dbHelper = DBHelper.getDatabase(context, null);
                        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put(COL_UPDATED, 1);
                        cv.put(COL_PEAK_ID, peak.peak_id);
                        cv.put(COL_USER_PEAK_STATUS, peak.status);
                        cv.put(COL_USER_PHOTO, uri);
                        cv.put(COL_USER_PEAD_DATE, peak.date);
                        cv.put(COL_USER_UPDATED, peak.updated_at);
                        try
                        {
                            sqLiteDatabase.insertOrThrow(USER_PEAK_PHOTO_TABLE, null, cv);
                        } catch (Exception e)
                        {
                            // Matched by peak id, the user table's unique column, so the existing
                            // row for this peak is overwritten.
                            sqLiteDatabase.update(USER_PEAK_PHOTO_TABLE, cv, COL_PEAK_ID + " = ?", new String[]{peak.peak_id + ""});
                        }
                        sqLiteDatabase.close();
                    }
                });
            } else
            {
                DBHelper dbHelper = DBHelper.getDatabase(context, null);
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(COL_UPDATED, 1);
                cv.put(COL_PEAK_ID, peak.peak_id);
                cv.put(COL_USER_PEAK_STATUS, peak.status);
                cv.put(COL_USER_PEAD_DATE, peak.date);
                cv.put(COL_USER_UPDATED, peak.updated_at);
                try
                {
                    sqLiteDatabase.insertOrThrow(USER_PEAK_PHOTO_TABLE, null, cv);
                } catch (Exception e)
                {
                    sqLiteDatabase.update(USER_PEAK_PHOTO_TABLE, cv, COL_PEAK_ID + " = ?", new String[]{peak.peak_id + ""});
                }
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * Callback variant called once per user row. An empty photo is stored as "", not left null,
     * which keeps the row in getAllPeaks, since that method drops user rows whose photo is null.
     * success is called after the write, either at once or from the download callback.
     */
    public static void saveUserPeakData(final PeakUserModel peak, final Context context, final DownloadCalback calback)
    {
        if (peak.photo.isEmpty())
        {
            DBHelper dbHelper = DBHelper.getDatabase(context, null);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COL_UPDATED, 1);
            cv.put(COL_USER_PEAK_STATUS, peak.status);
            cv.put(COL_PEAK_ID, peak.peak_id);
            cv.put(COL_USER_UPDATED, peak.updated_at);
            cv.put(COL_USER_PEAD_DATE, peak.date);
            cv.put(COL_USER_PHOTO, "");
            try
            {
                sqLiteDatabase.insertOrThrow(USER_PEAK_PHOTO_TABLE, null, cv);
            } catch (Exception e)
            {
                // The where clause is built from the integer id, so no argument array is needed.
                sqLiteDatabase.update(USER_PEAK_PHOTO_TABLE, cv, COL_PEAK_ID + "= " + peak.peak_id, null);
            }
            sqLiteDatabase.close();
            calback.success();
        } else
        {
            ApiHelper.saveImageToDB("http://mountainsite.example" + peak.photo, context, peak.peak_id, peak.user_id, new ISaverCallback()
            {
                @Override
                public void savedFile(String uri, int file_count)
                {
                    DBHelper dbHelper = DBHelper.getDatabase(context, null);
                    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put(COL_UPDATED, 1);
                    cv.put(COL_USER_PEAK_STATUS, peak.status);
                    cv.put(COL_PEAK_ID, peak.peak_id);
                    cv.put(COL_USER_UPDATED, peak.updated_at);
                    cv.put(COL_USER_PEAD_DATE, peak.date);
                    cv.put(COL_USER_PHOTO, uri);
                    try
                    {
                        sqLiteDatabase.insertOrThrow(USER_PEAK_PHOTO_TABLE, null, cv);
                    } catch (Exception e)
                    {
                        sqLiteDatabase.update(USER_PEAK_PHOTO_TABLE, cv, COL_PEAK_ID + "= " + peak.peak_id, null);
                    }
                    sqLiteDatabase.close();
                    calback.success();
                }
            });
        }
    }

    /**
     * Looks up a photo row by its relative url and returns the stored file's uri; returns null
     * when no row matches. Only the first matching row is used.
     */
    public static URI getCahsedPicture(String url, Context context)
    {
        DBHelper dbHelper = DBHelper.getDatabase(context, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                PEAK_PHOTO_TABLE,
                new String[]{COL_PHOTO_URL, COL_PHOTO_URI},
                COL_PHOTO_URL + " = ?",
                new String[]{url},
                null, null, null
        );
        if (cursor.moveToFirst())
        {
            URI res = URI.create(cursor.getString(cursor.getColumnIndex(COL_PHOTO_URI)));
            cursor.close();
            sqLiteDatabase.close();
            return res;
        } else
        {
            cursor.close();
            sqLiteDatabase.close();
            return null;
        }
    }

    /**
     * Records a selfie taken on the device. With uploaded false the row is left for
     * updateSelfieOnServer to send. Date and user update time are not put, so a new row holds null
     * there and an existing row keeps its old values.
     */
    public static void setLocalSelfie(Context c, int peak_id, boolean uploaded, String photo)
    {
        DBHelper dbHelper = DBHelper.getDatabase(c, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_UPDATED, uploaded ? 1 : 0);
        cv.put(COL_PEAK_ID, peak_id);
        cv.put(COL_USER_PHOTO, photo);
        cv.put(COL_USER_PEAK_STATUS, 1);
        DBHelper.getSavedPeakByID(peak_id, c);
        try
        {
            sqLiteDatabase.insertOrThrow(USER_PEAK_PHOTO_TABLE, null, cv);
        } catch (Exception e)
        {
            sqLiteDatabase.update(USER_PEAK_PHOTO_TABLE, cv, COL_PEAK_ID + "= " + peak_id, null);
        }
        sqLiteDatabase.close();
    }

    /**
     * Sends every user row whose flag is 0 and, on each success, sets that row's flag to 1 by _ID.
     * Responses arrive after the loop has ended and the cursor is closed, so each row's id is
     * copied into a final local before the request. A failed request leaves the flag at 0 for the
     * next run.
     */
    public static void updateSelfieOnServer(final Context context)
    {
        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(context, null).getWritableDatabase();

        final Cursor cursor = sqLiteDatabase.query(
                USER_PEAK_PHOTO_TABLE,
                new String[]{_ID, COL_PEAK_ID, COL_UPDATED, COL_USER_PHOTO},
                COL_UPDATED + "= ? ",
                new String[]{"0"},
                null, null, null
        );
        while (cursor.moveToNext())
        {
            int peak_id = cursor.getInt(cursor.getColumnIndex(COL_PEAK_ID));
            String photo_file = cursor.getString(cursor.getColumnIndex(COL_USER_PHOTO));

            // A stored local path has the site's base address replaced with a file scheme prefix
            // so that it can be parsed as a file URI below.
            if (photo_file.contains(LOCAL_STORAGE))
            {

                photo_file = photo_file.replace("http://mountainsite.example", "file:/");

            }
            File file = null;
            try
            {
                // The File(URI) constructor accepts only an absolute hierarchical file: URI. Any
                // other, such as the empty photo of a finish, leaves file null and setSelfie throws
                // FileNotFoundException below.
                file = new File(new URI(photo_file));
            } catch (URISyntaxException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            // Read now because the cursor is closed before onSuccess runs.
            final int id = cursor.getInt(cursor.getColumnIndex(_ID));
            try
            {
                ApiHelper.setSelfie(peak_id, file, context, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        SQLiteDatabase db = DBHelper.getDatabase(context, null).getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put(COL_UPDATED, 1);

                        db.update(USER_PEAK_PHOTO_TABLE, cv, _ID + " = ?", new String[]{id + ""});
                        db.close();
                    }
                });
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

        }


        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * Callback variant. With no pending rows success is called at once. The file is built from the
     * URI's path, so strings with other schemes still give a File; a null photo makes new URI
     * throw, which is caught and leaves file null. success comes from the last row's response,
     * success or failure, and also once for every row whose file is not found, so it can run more
     * than once.
     */
    public static void updateSelfieOnServer(final Context context, final DownloadCalback calback)
    {
        final SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(context, null).getWritableDatabase();
        final Cursor cursor = sqLiteDatabase.query(
                USER_PEAK_PHOTO_TABLE, new String[]{_ID, COL_PEAK_ID, COL_UPDATED, COL_USER_PHOTO},
                COL_UPDATED + "= ? ", new String[]{"0"}, null, null, null
        );
        if (cursor.getCount() == 0)
        {
            calback.success();

        }
        while (cursor.moveToNext())
        {
            int peak_id = cursor.getInt(cursor.getColumnIndex(COL_PEAK_ID));
            String photo_file = cursor.getString(cursor.getColumnIndex(COL_USER_PHOTO));
            URI uri = null;
            if (photo_file != null)
            {
                if (photo_file.contains(LOCAL_STORAGE))
                {
                    photo_file = photo_file.replace("http://mountainsite.example", "file:/");
                }
            }
            File file = null;
            try
            {
                uri = new URI(photo_file);
                file = new File(uri.getPath());
            } catch (Exception e)
            {
                e.printStackTrace();
            }


            final int id = cursor.getInt(cursor.getColumnIndex(_ID));
            try
            {
                ApiHelper.setSelfie(peak_id, file, context, new JsonHttpResponseHandler()
                {
                    // Set when the handler is built, while the cursor still stands on this row;
                    // calling isLast inside the callbacks would run after the cursor is closed.
                    boolean isLast = cursor.isLast();

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        SQLiteDatabase db = DBHelper.getDatabase(context, null).getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        cv.put(COL_UPDATED, 1);
                        db.update(USER_PEAK_PHOTO_TABLE, cv, _ID + " = ?", new String[]{id + ""});
                        db.close();
                        if (isLast)
                        {
                            calback.success();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        if (isLast)
                        {

                            calback.success();
                        }
                    }
                });
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
                calback.success();
            }
        }
        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * Returns null when no peak has this COL_ID. Photos list the stored file uri when there is one
     * and the relative url otherwise. Every user row gets the same date, end minus start time:
     * start 1000 and end 4600 give 3600, while an end below start leaves date unset. Coordinates,
     * bike type and the updated flag are not mapped here; getAllPeaks maps coordinates and the
     * flag.
     */
    public static PeakModel getSavedPeakByID(int peakID, Context c)
    {
        PeakModel m = null;
        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(c, null).getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(
                PEAK_TABLE, new String[]{
                        COL_ID, COL_NAME,
                        COL_DESCRIPTION,
                        COL_COUNTRY_ID,
                        COL_BIKE_TYPE,
                        COL_GPX,
                        COL_FROM_DATE,
                        COL_TO_DATE,
                        COL_DIFFICULTY,
                        COL_PEAK_START_TIME,
                        COL_PEAK_END_TIME,
                        COL_PEAK_UPDATED,
                        COL_PEAK_POSITION,
                        COL_STATUS
                },
                COL_ID + " = ?",
                new String[]{peakID + ""},
                null, null, null
        );

        if (cursor.moveToFirst())
        {
            m = new PeakModel();
            m.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
            m.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
            m.description_heb = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
            m.country_id = cursor.getInt(cursor.getColumnIndex(COL_COUNTRY_ID));
            m.position = cursor.getString(cursor.getColumnIndex(COL_PEAK_POSITION));
            m.updated_at = cursor.getString(cursor.getColumnIndex(COL_PEAK_UPDATED));
            Type ar = new TypeToken<ArrayList<GPXModel>>()
            {
            }.getType();
            m.gpx = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(COL_GPX)), ar);

            Cursor peackPhotosCursor = sqLiteDatabase.query(PEAK_PHOTO_TABLE,
                    new String[]{COL_PHOTO_URI, COL_PHOTO_URL},
                    COL_PEAK_ID + " = ?",
                    new String[]{m.id + ""},
                    null, null, null);
            ArrayList<String> urls = new ArrayList<>();
            while (peackPhotosCursor.moveToNext())
            {
                String uri = peackPhotosCursor.getString(peackPhotosCursor.getColumnIndex(COL_PHOTO_URI));

                // A downloaded file's uri is preferred over the remote url, so callers show the
                // local copy when one exists.
                if (uri != null)
                {
                    urls.add(uri);
                } else
                {
                    String url = peackPhotosCursor.getString(peackPhotosCursor.getColumnIndex(COL_PHOTO_URL));
                    if (url != null)
                    {
                        urls.add(url);
                    }
                }
            }
            peackPhotosCursor.close();
            m.photos = urls;
            m.from_date = cursor.getString(cursor.getColumnIndex(COL_FROM_DATE));
            m.to_date = cursor.getString(cursor.getColumnIndex(COL_TO_DATE));
            m.difficulty = cursor.getInt(cursor.getColumnIndex(COL_DIFFICULTY));

            long start = cursor.getLong(cursor.getColumnIndex(COL_PEAK_START_TIME));
            long end = cursor.getLong(cursor.getColumnIndex(COL_PEAK_END_TIME));

            Cursor userPeakCursor = sqLiteDatabase.query(
                    USER_PEAK_PHOTO_TABLE,
                    new String[]{
                            COL_PEAK_ID,
                            COL_UPDATED,
                            COL_USER_UPDATED,
                            COL_USER_PHOTO},
                    COL_PEAK_ID + " = ?",
                    new String[]{m.id + ""},
                    null, null, null
            );
            ArrayList<PeakUserModel> list = new ArrayList<>();
            while (userPeakCursor.moveToNext())
            {
                PeakUserModel model = new PeakUserModel();
                model.photo = userPeakCursor.getString(userPeakCursor.getColumnIndex(COL_USER_PHOTO));
                model.peak_id = m.id;
                model.updated_at = userPeakCursor.getString(userPeakCursor.getColumnIndex(COL_USER_UPDATED));
                long date = end - start;
                if (date >= 0)
                {
                    model.date = date;
                }
                list.add(model);
            }
            userPeakCursor.close();
            m.user = list;
            m.status = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
            // Closed only after the photo and user queries, which use the same connection.
            cursor.close();
            sqLiteDatabase.close();
        } else
        {
            cursor.close();
            sqLiteDatabase.close();
        }
        return m;
    }

    /**
     * Returns every stored peak with its photo list and user rows, running two extra queries per
     * peak. updated is true only when the flag is exactly 1. A user row is kept only when its
     * photo is non-null, so a row written with no photo column is left out of m.user.
     */
    public static ArrayList<PeakModel> getAllPeaks(Context c)
    {
        ArrayList<PeakModel> peakModels = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(c, null).getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                PEAK_TABLE + " ",
                new String[]{
                        COL_ID, COL_NAME,
                        COL_DESCRIPTION,
                        COL_COUNTRY_ID,
                        COL_BIKE_TYPE,
                        COL_GPX,
                        COL_FROM_DATE,
                        COL_TO_DATE,
                        COL_DIFFICULTY,
                        COL_STATUS,
                        COL_PEAK_POSITION,
                        COL_PEAK_START_TIME,
                        COL_PEAK_END_TIME,
                        COL_PEAK_START_TIME_LAT,
                        COL_PEAK_START_TIME_LON,
                        COL_UPDATED

                },
                null, null, null, null, null
        );

        while (cursor.moveToNext())
        {

            PeakModel m = new PeakModel();
            m.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
            m.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
            m.position = cursor.getString(cursor.getColumnIndex(COL_PEAK_POSITION));
            m.description_heb = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
            m.country_id = cursor.getInt(cursor.getColumnIndex(COL_COUNTRY_ID));
            Type ar = new TypeToken<ArrayList<GPXModel>>()
            {
            }.getType();
            m.gpx = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(COL_GPX)), ar);
            m.from_date = cursor.getString(cursor.getColumnIndex(COL_FROM_DATE));
            m.to_date = cursor.getString(cursor.getColumnIndex(COL_TO_DATE));
            m.difficulty = cursor.getInt(cursor.getColumnIndex(COL_DIFFICULTY));
            m.status = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
            m.updated = cursor.getInt(cursor.getColumnIndex(COL_UPDATED)) == 1;
            m.start_lat = cursor.getDouble(cursor.getColumnIndex(COL_PEAK_START_TIME_LAT));
            m.start_lon = cursor.getDouble(cursor.getColumnIndex(COL_PEAK_START_TIME_LON));

            Cursor peackPhotosCursor = sqLiteDatabase.query(PEAK_PHOTO_TABLE,
                    new String[]{COL_PHOTO_URI, COL_PHOTO_URL},
                    COL_PEAK_ID + " = ?",
                    new String[]{m.id + ""},
                    null, null, null);
            ArrayList<String> urls = new ArrayList<>();
            while (peackPhotosCursor.moveToNext())
            {
                String uri = peackPhotosCursor.getString(peackPhotosCursor.getColumnIndex(COL_PHOTO_URI));

                if (uri != null)
                {
                    urls.add(uri);
                } else
                {
                    String url = peackPhotosCursor.getString(peackPhotosCursor.getColumnIndex(COL_PHOTO_URL));

                    if (url != null)
                    {

                        urls.add(url);
                    }
                }
            }

            peackPhotosCursor.close();
            m.photos = urls;

            Cursor userPeak = sqLiteDatabase.query(USER_PEAK_PHOTO_TABLE,
                    USER_PEAK,
                    COL_PEAK_ID + " = ?",
                    new String[]{m.id + ""},
                    null, null, null);
            ArrayList<PeakUserModel> userModels = new ArrayList<>();
            while (userPeak.moveToNext())
            {
                PeakUserModel u = new PeakUserModel();
                String url = userPeak.getString(userPeak.getColumnIndex(COL_USER_PHOTO));
                u.status = userPeak.getInt(userPeak.getColumnIndex(COL_USER_PEAK_STATUS));
                u.peak_id = userPeak.getInt(userPeak.getColumnIndex(COL_PEAK_ID));
                u.date = userPeak.getLong(userPeak.getColumnIndex(COL_USER_PEAD_DATE));

                // Skips rows whose photo is null, such as a new row from saveUserPeakData without
                // a photo; rows stored with "" pass.
                if (url != null)
                {
                    u.photo = url;
                    userModels.add(u);
                }
            }
            userPeak.close();
            m.user = userModels;
            peakModels.add(m);
        }
        cursor.close();
        sqLiteDatabase.close();
        return peakModels;
    }

    /**
     * Deletes every cached peak photo and user photo file. Database rows are left in place.
     */
    public static void removeAllPhotos(Context c)
    {
        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(c, null).getReadableDatabase();
        Cursor peakPhotos = sqLiteDatabase.query(PEAK_PHOTO_TABLE,
                new String[]{COL_PHOTO_URI, COL_PHOTO_URL},
                null,
                null,
                null, null, null);
        while (peakPhotos.moveToNext())
        {
            String uri = peakPhotos.getString(peakPhotos.getColumnIndex(COL_PHOTO_URI));

            if (uri != null)
            {
                File f = new File(uri);
                f.delete();
            }

        }
        peakPhotos.close();

        Cursor userPeakPhotos = sqLiteDatabase.query(USER_PEAK_PHOTO_TABLE,
                new String[]{COL_USER_PHOTO},
                null,
                null,
                null, null, null);
        while (userPeakPhotos.moveToNext())
        {
            String uri = userPeakPhotos.getString(userPeakPhotos.getColumnIndex(COL_USER_PHOTO));
            if (uri != null)
            {
                // A selfie is stored as a file: URI, a downloaded photo as a plain path.
                File f = new File(Uri.parse(uri).getPath());
                f.delete();
            }

        }
        userPeakPhotos.close();
        sqLiteDatabase.close();
    }

    /**
     * Deletes all rows but no files. removeAllPhotos needs these rows to find the files, so it has
     * to run before this to remove them.
     */
    public static void clearDB(Context c)
    {
        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(c, null).getReadableDatabase();
        sqLiteDatabase.delete(PEAK_TABLE, null, null);
        sqLiteDatabase.delete(PEAK_PHOTO_TABLE, null, null);
        sqLiteDatabase.delete(USER_PEAK_PHOTO_TABLE, null, null);
        sqLiteDatabase.close();
    }

    /**
     * isUpdate false leaves the peak for uploadChangesToServer, which sends the start time.
     */
    public static void setPeakStartTime(Context context, int peakID, long time, boolean isUpdate)
    {
        DBHelper dbHelper = DBHelper.getDatabase(context, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_PEAK_START_TIME, time);
        cv.put(COL_UPDATED, isUpdate ? 1 : 0);
        sqLiteDatabase.update(PEAK_TABLE, cv, COL_ID + "= ?", new String[]{peakID + ""});
        sqLiteDatabase.close();
    }

    /**
     * Besides the end time, sets the peak status to 1; isUpdate false leaves the peak pending for
     * upload.
     */
    public static void setPeakEndTime(Context context, int peakID, long time, boolean isUpdate)
    {


        DBHelper dbHelper = DBHelper.getDatabase(context, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_PEAK_END_TIME, time);
        cv.put(COL_STATUS, 1);
        cv.put(COL_UPDATED, isUpdate ? 1 : 0);
        sqLiteDatabase.update(PEAK_TABLE, cv, COL_ID + "= ?", new String[]{peakID + ""});
        sqLiteDatabase.close();
    }

    /**
     * Called by uploadChangesToServer once the server has accepted a peak's start and, when
     * present, its finish.
     */
    public static void setPeakUpdated(int peakID, boolean isUpdated, final Context context)
    {
        DBHelper dbHelper = DBHelper.getDatabase(context, null);

        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_UPDATED, isUpdated ? 1 : 0);
        sqLiteDatabase.update(PEAK_TABLE, cv, COL_ID + "= ?", new String[]{peakID + ""});
        sqLiteDatabase.close();
    }

    /**
     * Writes the user row and the peak's times on one connection, with one flag value for both.
     * The user row gets status 1, an empty photo and the current time, formatted with the pattern
     * that isNeedUpdatePeak and isNeedUpdateUser parse. date_time goes to the user row; start and
     * end times go to the peak row.
     */
    public static void setPeakFinished(int peakID, boolean isUpdated, final Context context, long date_time, long end_time, long start_time)
    {
        DBHelper dbHelper = DBHelper.getDatabase(context, null);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_UPDATED, isUpdated ? 1 : 0);
        cv.put(COL_USER_PEAK_STATUS, 1);
        cv.put(COL_PEAK_ID, peakID);
        cv.put(COL_USER_UPDATED, new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) );
        cv.put(COL_USER_PEAD_DATE, date_time);
        cv.put(COL_USER_PHOTO, "");
        try
        {
            sqLiteDatabase.insertOrThrow(USER_PEAK_PHOTO_TABLE, null, cv);
        } catch (Exception e)
        {
            sqLiteDatabase.update(USER_PEAK_PHOTO_TABLE, cv, COL_PEAK_ID + " = ?", new String[]{peakID + ""});
        }
        ContentValues cvp = new ContentValues();
        cvp.put(COL_UPDATED, isUpdated ? 1 : 0);
        cvp.put(COL_PEAK_END_TIME, end_time);
        cvp.put(COL_PEAK_START_TIME, start_time);
        sqLiteDatabase.update(PEAK_TABLE, cvp, COL_ID + " = ?", new String[]{peakID + ""});
        sqLiteDatabase.close();
        DBHelper.getAllPeaks(context);
    }

    /**
     * For each pending peak with a start time above 0, the start is sent first and the finish only
     * after it. A 410 on the start is treated like success. A peak whose upload is done is marked
     * updated. success() comes from a finish response, or from a start (accepted or 410) with no
     * end time, so it may run once per peak; it runs at once when no start was sent.
     */
    public static void uploadChangesToServer(final Context context, final DownloadCalback callback)
    {
        // Opened for reading only; the flag updates in the callbacks go through setPeakUpdated on
        // connections of their own.
        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(context, null).getReadableDatabase();
        final Cursor cursor = sqLiteDatabase.query(
                PEAK_TABLE,
                new String[]{
                        COL_PEAK_START_TIME,
                        COL_PEAK_END_TIME,
                        COL_ID,
                        COL_UPDATED},
                COL_UPDATED + "= ?",
                new String[]{"0"},
                null,
                null,
                null
        );
        // Counts the starts sent; when zero no response will call success, so it is called below.
        int sent = 0;
        while (cursor.moveToNext())
        {
            Long start_time = cursor.getLong(cursor.getColumnIndex(COL_PEAK_START_TIME));
            final Long end_time = cursor.getLong(cursor.getColumnIndex(COL_PEAK_END_TIME));
            // Copied into finals because the handlers run after the loop and after the cursor is
            // closed.
            final int id = cursor.getInt(cursor.getColumnIndex(COL_ID));

            if (start_time != null && start_time > 0)
            {
                sent++;
                ApiHelper.setPeakStart(context, id, start_time, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        if (end_time != null && end_time > 0)
                        {

                            ApiHelper.setPeakFinish(context, id, end_time, new JsonHttpResponseHandler()
                            {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                                {
                                    setPeakUpdated(id, true, context);
                                    callback.success();
                                }
                            });
                        } else
                        {
                            setPeakUpdated(id, true, context);
                            callback.success();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        // Any other failure status, or a finish that fails, leaves the flag at 0
                        // for a later run and calls nothing.
                        if (statusCode == 410)
                        {
                            if (end_time != null && end_time > 0)
                            {

                                ApiHelper.setPeakFinish(context, id, end_time, new JsonHttpResponseHandler()
                                {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                                    {
                                        setPeakUpdated(id, true, context);
                                        callback.success();
                                    }
                                });
                            } else
                            {
                                setPeakUpdated(id, true, context);
                                callback.success();
                            }
                        }
                    }
                });
            }

        }
        // With no start sent no answer will come, so success() is reported here.
        if (sent == 0)
        {
            callback.success();
        }
        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * Reports true unless the stored peak has at least one photo and both updated_at strings parse
     * to the same instant. A peak with no stored photos is always fetched again; a null or
     * unparsable date makes parse throw, and the catch returns true.
     */
    public static boolean isNeedUpdatePeak(PeakModel model, Context c)
    {
        boolean needUpdate = true;
        PeakModel peak = DBHelper.getSavedPeakByID(model.id, c);
        if (peak != null && peak.photos.size() != 0)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
            Date curentDate;
            Date loadetDate;
            try
            {
                curentDate = simpleDateFormat.parse(peak.updated_at);
                loadetDate = simpleDateFormat.parse(model.updated_at);
            } catch (Exception e)
            {
                return needUpdate;
            }
            if (loadetDate.getTime() == curentDate.getTime())
            {
                needUpdate = false;
            }
        }

        return needUpdate;
    }

    /**
     * Compares only the first user row, which is enough since the unique peak id allows at most
     * one. Same rules as isNeedUpdatePeak: no stored row, or a date that does not parse, gives
     * true.
     */
    public static boolean isNeedUpdateUser(PeakUserModel model, Context c)
    {
        boolean needUpdate = true;
        PeakModel peak = DBHelper.getSavedPeakByID(model.peak_id, c);
        if (peak != null && peak.user.size() != 0)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
            Date curentDate;
            Date loadetDate;
            try
            {
                curentDate = simpleDateFormat.parse(peak.user.get(0).updated_at);
                loadetDate = simpleDateFormat.parse(model.updated_at);
            } catch (Exception e)
            {
                return needUpdate;
            }
            if (loadetDate.getTime() == curentDate.getTime())
            {
                needUpdate = false;
            }
        }
        return needUpdate;
    }

    /**
     * Returns the relative remote urls of a peak's photos, not the local file uris, skipping null
     * entries.
     */
    public static ArrayList<String> getPickImageUrls(int peak_id, Context c)
    {

        SQLiteDatabase sqLiteDatabase = DBHelper.getDatabase(c, null).getReadableDatabase();
        Cursor peakPhotos = sqLiteDatabase.query(PEAK_PHOTO_TABLE,
                new String[]{COL_PHOTO_URI, COL_PHOTO_URL},
                COL_PEAK_ID + " = ?",
                new String[]{peak_id + ""},
                null, null, null);
        ArrayList<String> urls = new ArrayList<>();
        while (peakPhotos.moveToNext())
        {
            String uri = peakPhotos.getString(peakPhotos.getColumnIndex(COL_PHOTO_URL));
            if (uri != null)
            {
                urls.add(uri);
            }
        }
        peakPhotos.close();
        sqLiteDatabase.close();
        return urls;
    }


    /**
     * Completion callback with no failure method; several methods here call success even after a
     * failed step, so it means the work has ended, not that it worked.
     */
    public interface DownloadCalback
    {
        void success();

    }

}
