/*
 * Keeps the anchor watch state in a local SQLite database whose tables onCreate creates:
 * LocationEntry for recorded position fixes, Filter, and AnchorModel for a snapshot of the model's
 * settings and positions. storeAnchorModel inserts a new AnchorModel row, and readAnchorModel
 * copies the first row that the query returns into a model supplied by the caller, so running
 * deleteAnchorModel before storing keeps a single row to read. storeLocationEntry writes one fix
 * at a time and tags each GeoLocation with its row id. readLocationEntries loads the fixes back in
 * time order into a LocationRecorder, and they can be deleted by that id or all together. A change
 * of schema version drops and recreates every table, so the stored data is lost.
 */
package net.cydevex.android.anchorwatch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method gets its database from SQLiteOpenHelper, which creates the file and calls onCreate
 * on first open and reuses the connection after that.
 */
public class AnchorDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on existing installs, which wipes all
     * tables; lowering it calls onDowngrade, which does the same.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "AnchorWatch.db";
    private static final String TAG = "AnchorDBHelper";

    public AnchorDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Removes every AnchorModel row; a later readAnchorModel then finds none and leaves the model
     * untouched.
     */
    public void deleteAnchorModel() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "deleteAnchorModel()"); //$NON-NLS-1$
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("AnchorModel", null, null); //$NON-NLS-1$
    }

    public void deleteLocationEntries() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "deleteLocationEntries()"); //$NON-NLS-1$
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("LocationEntry", null, null); //$NON-NLS-1$
    }

    /**
     * Deletes the row whose _id equals the location's tag, as set by storeLocationEntry or
     * readLocationEntries; a tag that matches no row deletes nothing.
     */
    public void deleteLocationEntry(GeoLocation location) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "deleteLocationEntriy(location: " + location + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // The tag is passed as a bound argument and matched against the _id primary key.
        db.delete("LocationEntry", "_id=?", new String[] { Long.toString(location.getTag()) }); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Fills anchorModel from the first row returned; the query has no ordering, so when several
     * rows are stored SQLite decides which one comes first. Locations whose coordinates are NULL
     * are set to null on the model, but NULL numeric and text columns are skipped, so the model
     * keeps the value it already had. With no rows the model is not touched at all.
     */
    public void readAnchorModel(AnchorModel anchorModel) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "readAnchorModel(anchorModel: " + anchorModel + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Asks for every AnchorModel column, with no filter, grouping or order.
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("AnchorModel", //$NON-NLS-1$
            new String[] {
                // columns to return
                "_id", //$NON-NLS-1$
                "viewCentered", //$NON-NLS-1$
                "anchorDropped", //$NON-NLS-1$
                "anchorLat", //$NON-NLS-1$
                "anchorLon", //$NON-NLS-1$
                "lastLocationLat", //$NON-NLS-1$
                "lastLocationLon", //$NON-NLS-1$
                "focusLocationLat", //$NON-NLS-1$
                "focusLocationLon", //$NON-NLS-1$
                "driftRadius", //$NON-NLS-1$
                "driftFrom", //$NON-NLS-1$
                "driftTo", //$NON-NLS-1$
                "driftRadiusSmall", //$NON-NLS-1$
                "alarmTimeThreshold", //$NON-NLS-1$
                "alarmEnabled", //$NON-NLS-1$
                "alarmRingtoneEnabled", //$NON-NLS-1$
                "alarmRingtone", //$NON-NLS-1$
                "smsEnabled",
                "smsNumber",
                "chainLength",
                "waterDepth",
                "freeboard",
                }, null, //$NON-NLS-1$ // selection
            null, // selectionArgs
            null, // groupBy
            null, // having
            null // orderBy
            );
        if (cursor.moveToFirst()) {
            int value = cursor.getInt(cursor.getColumnIndex("viewCentered")); //$NON-NLS-1$
            // Integer flags map 0 to false and any other value to true; storeAnchorModel writes
            // these columns from Boolean values, which are stored as 1 or 0.
            anchorModel.setCentered(value==0?false:true);
            value = cursor.getInt(cursor.getColumnIndex("anchorDropped")); //$NON-NLS-1$
            anchorModel.setDrop(value==0?false:true);
            // A position is restored only when both coordinates are non-null; if either is missing
            // the location becomes null.
            if (!cursor.isNull(cursor.getColumnIndex("anchorLat")) //$NON-NLS-1$
                && !cursor.isNull(cursor.getColumnIndex("anchorLon"))) { //$NON-NLS-1$
                double lat = cursor.getDouble(cursor.getColumnIndex("anchorLat")); //$NON-NLS-1$
                double lon = cursor.getDouble(cursor.getColumnIndex("anchorLon")); //$NON-NLS-1$
                anchorModel.setAnchorLocation(new GeoLocation(lat, lon));
            } else {
                anchorModel.setAnchorLocation(null);
            }
            if (!cursor.isNull(cursor.getColumnIndex("lastLocationLat")) //$NON-NLS-1$
                && !cursor.isNull(cursor.getColumnIndex("lastLocationLon"))) { //$NON-NLS-1$
                double lat = cursor.getDouble(cursor.getColumnIndex("lastLocationLat")); //$NON-NLS-1$
                double lon = cursor.getDouble(cursor.getColumnIndex("lastLocationLon")); //$NON-NLS-1$
                anchorModel.setLastLocation(new GeoLocation(lat, lon));
            } else {
                anchorModel.setLastLocation(null);
            }
            if (!cursor.isNull(cursor.getColumnIndex("focusLocationLat")) //$NON-NLS-1$
                && !cursor.isNull(cursor.getColumnIndex("focusLocationLon"))) { //$NON-NLS-1$
                double lat = cursor.getDouble(cursor.getColumnIndex("focusLocationLat")); //$NON-NLS-1$
                double lon = cursor.getDouble(cursor.getColumnIndex("focusLocationLon")); //$NON-NLS-1$
                anchorModel.setFocusLocation(new GeoLocation(lat, lon));
            } else {
                anchorModel.setFocusLocation(null);
            }
            // Example: storeAnchorModel skips a drift radius of 0, so the column is NULL here and
            // the model keeps its current radius instead of being set to 0.
            if (!cursor.isNull(cursor.getColumnIndex("driftRadius"))) { //$NON-NLS-1$
                double driftRadius = cursor.getDouble(cursor.getColumnIndex("driftRadius")); //$NON-NLS-1$
                anchorModel.setDriftRadius(driftRadius);
            }
            if (!cursor.isNull(cursor.getColumnIndex("driftFrom"))) { //$NON-NLS-1$
                int driftFrom = cursor.getInt(cursor.getColumnIndex("driftFrom")); //$NON-NLS-1$
                anchorModel.setDriftFrom(driftFrom);
            }
            if (!cursor.isNull(cursor.getColumnIndex("driftTo"))) { //$NON-NLS-1$
                int driftTo = cursor.getInt(cursor.getColumnIndex("driftTo")); //$NON-NLS-1$
                anchorModel.setDriftTo(driftTo);
            }
            if (!cursor.isNull(cursor.getColumnIndex("driftRadiusSmall"))) { //$NON-NLS-1$
                double driftRadiusSmall = cursor.getDouble(cursor.getColumnIndex("driftRadiusSmall")); //$NON-NLS-1$
                anchorModel.setDriftRadiusSmall(driftRadiusSmall);
            }
            if (!cursor.isNull(cursor.getColumnIndex("alarmTimeThreshold"))) { //$NON-NLS-1$
                int alarmTimeThreshold = cursor.getInt(cursor.getColumnIndex("alarmTimeThreshold")); //$NON-NLS-1$
                anchorModel.setAlarmTimeThreshold(alarmTimeThreshold);
            }
            if (!cursor.isNull(cursor.getColumnIndex("alarmEnabled"))) { //$NON-NLS-1$
                int alarmEnabled = cursor.getInt(cursor.getColumnIndex("alarmEnabled")); //$NON-NLS-1$
                anchorModel.setAlarmEnabled(alarmEnabled==0?false:true);
            }
            if (!cursor.isNull(cursor.getColumnIndex("alarmRingtoneEnabled"))) { //$NON-NLS-1$
                int alarmRingtoneEnabled = cursor.getInt(cursor.getColumnIndex("alarmRingtoneEnabled")); //$NON-NLS-1$
                anchorModel.setAlarmRingtoneEnabled(alarmRingtoneEnabled==0?false:true);
            }
            if (!cursor.isNull(cursor.getColumnIndex("alarmRingtone"))) {
                String alarmRingtone = cursor.getString(cursor.getColumnIndex("alarmRingtone")); //$NON-NLS-1$
                anchorModel.setAlarmRingtone(alarmRingtone);
            }
            if (!cursor.isNull(cursor.getColumnIndex("smsEnabled"))) {
                int smsEnabled = cursor.getInt(cursor.getColumnIndex("smsEnabled")); //$NON-NLS-1$
                anchorModel.setSmsEnabled(smsEnabled==0?false:true);
            }
            if (!cursor.isNull(cursor.getColumnIndex("smsNumber"))) {
                String smsNumber = cursor.getString(cursor.getColumnIndex("smsNumber")); //$NON-NLS-1$
                anchorModel.setSmsNumber(smsNumber);
            }
            // Chain length, water depth and freeboard are read as floats, matching the Float
            // values storeAnchorModel writes.
            if (!cursor.isNull(cursor.getColumnIndex("chainLength"))) { //$NON-NLS-1$
                float chainLength = cursor.getFloat(cursor.getColumnIndex("chainLength")); //$NON-NLS-1$
                anchorModel.setChainLength(chainLength);
            }
            if (!cursor.isNull(cursor.getColumnIndex("waterDepth"))) { //$NON-NLS-1$
                float waterDepth = cursor.getFloat(cursor.getColumnIndex("waterDepth")); //$NON-NLS-1$
                anchorModel.setWaterDepth(waterDepth);
            }
            if (!cursor.isNull(cursor.getColumnIndex("freeboard"))) { //$NON-NLS-1$
                float freeboard = cursor.getFloat(cursor.getColumnIndex("freeboard")); //$NON-NLS-1$
                anchorModel.setFreeboard(freeboard);
            }
        }
        cursor.close();
    }

    /**
     * Replaces the recorder's fixes with every LocationEntry row in ascending time order; an empty
     * table hands over an empty list. Each fix gets a new Location with the provider name
     * "AnchorProvider" and its row id as tag, so it can later be passed to deleteLocationEntry.
     */
    public void readLocationEntries(LocationRecorder locationRecorder) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "readLocationEntries(locationRecorder: " + locationRecorder + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("LocationEntry", //$NON-NLS-1$
            new String[] {
                // columns to return
                "_id", //$NON-NLS-1$
                "lat", //$NON-NLS-1$
                "lon", //$NON-NLS-1$
                "time", //$NON-NLS-1$
                "accuracy" //$NON-NLS-1$
                }, null, //$NON-NLS-1$ // selection
            null, // selectionArgs
            null, // groupBy
            null, // having
            "time ASC" // orderBy //$NON-NLS-1$
            );
        // On an empty cursor moveToFirst leaves it past the last row, so the loop body never runs.
        cursor.moveToFirst();
        List<GeoLocation> fixes = new ArrayList<GeoLocation>();
        while (cursor.isAfterLast() == false) {
            GeoLocation geoLocation = new GeoLocation();
            Location location = new Location("AnchorProvider"); //$NON-NLS-1$
            geoLocation.setLocation(location);
            geoLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat"))); //$NON-NLS-1$
            geoLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon"))); //$NON-NLS-1$
            geoLocation.setTime(cursor.getLong(cursor.getColumnIndex("time"))); //$NON-NLS-1$
            geoLocation.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy"))); //$NON-NLS-1$
            geoLocation.setTag(cursor.getInt(cursor.getColumnIndex("_id"))); //$NON-NLS-1$
            fixes.add(geoLocation);
            cursor.moveToNext();
        }
        cursor.close();
        locationRecorder.setFixes(fixes);
    }

    /**
     * SQLiteOpenHelper calls this when the database file does not exist yet, and onUpgrade calls
     * it again after dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onCreate(db: " + db + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String sql = "CREATE TABLE LocationEntry (" //$NON-NLS-1$
            + "_id INTEGER PRIMARY KEY," //$NON-NLS-1$
            + "lat REAL," //$NON-NLS-1$
            + "lon REAL," //$NON-NLS-1$
            + "time INTEGER," //$NON-NLS-1$
            + "elapsedRealtimeNanos INTEGER," //$NON-NLS-1$
            + "accuracy REAL" //$NON-NLS-1$
            + " )"; //$NON-NLS-1$
        db.execSQL(sql);
        sql = "CREATE TABLE Filter (" //$NON-NLS-1$
            + "_id INTEGER PRIMARY KEY," //$NON-NLS-1$
            + "start INTEGER," //$NON-NLS-1$
            + "end REAL," //$NON-NLS-1$
            + "accuracy REAL" //$NON-NLS-1$
            + " )"; //$NON-NLS-1$
        db.execSQL(sql);
        // Every column here is nullable, and a NULL means storeAnchorModel left the value out;
        // column names must match the ones read in readAnchorModel and written in
        // storeAnchorModel.
        sql = "CREATE TABLE AnchorModel (" //$NON-NLS-1$
            + "_id INTEGER PRIMARY KEY," //$NON-NLS-1$
            + "viewCentered INTEGER," //$NON-NLS-1$
            + "anchorDropped INTEGER," //$NON-NLS-1$
            + "anchorLat REAL," //$NON-NLS-1$
            + "anchorLon REAL," //$NON-NLS-1$
            + "lastLocationLat REAL," //$NON-NLS-1$
            + "lastLocationLon REAL," //$NON-NLS-1$
            + "focusLocationLat REAL," //$NON-NLS-1$
            + "focusLocationLon REAL," //$NON-NLS-1$
            + "driftRadius REAL," //$NON-NLS-1$
            + "driftFrom INTEGER," //$NON-NLS-1$
            + "driftTo INTEGER," //$NON-NLS-1$
            + "driftRadiusSmall REAL," //$NON-NLS-1$
            + "alarmTimeThreshold INTEGER," //$NON-NLS-1$
            + "alarmEnabled INTEGER," //$NON-NLS-1$
            + "alarmRingtoneEnabled INTEGER," //$NON-NLS-1$
            + "alarmRingtone TEXT," //$NON-NLS-1$
            + "smsEnabled INTEGER," //$NON-NLS-1$
            + "smsNumber TEXT," //$NON-NLS-1$
            + "chainLength REAL," //$NON-NLS-1$
            + "waterDepth REAL," //$NON-NLS-1$
            + "freeboard REAL" //$NON-NLS-1$
            + " )"; //$NON-NLS-1$
        db.execSQL(sql);
    }

    /**
     * A downgrade is handled like an upgrade: all tables are dropped and recreated.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onDowngrade(db: " + db + ", oldVersion: " + oldVersion + ", newVersion: " + newVersion + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Drops the three tables, ignoring any that do not exist, then rebuilds them through onCreate,
     * so every stored fix and model row is discarded on any version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onUpgrade(db: " + db + ", oldVersion: " + oldVersion + ", newVersion: " + newVersion + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        db.execSQL("DROP TABLE IF EXISTS LocationEntry"); //$NON-NLS-1$
        db.execSQL("DROP TABLE IF EXISTS Filter"); //$NON-NLS-1$
        db.execSQL("DROP TABLE IF EXISTS AnchorModel"); //$NON-NLS-1$
        onCreate(db);
    }

    /**
     * Writes the model as a new AnchorModel row and leaves existing rows in place, so
     * deleteAnchorModel must run first if only one row should remain. Null locations and strings,
     * and numbers of 0 or less, are left out, so their columns hold NULL; all five boolean flags
     * are always written.
     */
    public void storeAnchorModel(AnchorModel anchorModel) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "storeAnchorModel(anchorModel: " + anchorModel + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("viewCentered", Boolean.valueOf(anchorModel.isCentered())); //$NON-NLS-1$
        values.put("anchorDropped", Boolean.valueOf(anchorModel.isDrop())); //$NON-NLS-1$
        // Latitude and longitude are written as a pair, which is what the both-non-null check in
        // readAnchorModel needs to restore the location.
        if (anchorModel.getAnchorLocation() != null) {
            values.put("anchorLat", Double.valueOf(anchorModel.getAnchorLocation().getLatitude())); //$NON-NLS-1$
            values.put("anchorLon", Double.valueOf(anchorModel.getAnchorLocation().getLongitude())); //$NON-NLS-1$
        }
        if (anchorModel.getLastLocation() != null) {
            values.put("lastLocationLat", Double.valueOf(anchorModel.getLastLocation().getLatitude())); //$NON-NLS-1$
            values.put("lastLocationLon", Double.valueOf(anchorModel.getLastLocation().getLongitude())); //$NON-NLS-1$
        }
        if (anchorModel.getFocusLocation() != null) {
            values.put("focusLocationLat", Double.valueOf(anchorModel.getFocusLocation().getLatitude())); //$NON-NLS-1$
            values.put("focusLocationLon", Double.valueOf(anchorModel.getFocusLocation().getLongitude())); //$NON-NLS-1$
        }
        // Example: a drift radius of 25.0 is stored, while 0.0 or -1.0 leaves the column NULL.
        if (anchorModel.getDriftRadius() > 0.0) {
            values.put("driftRadius", Double.valueOf(anchorModel.getDriftRadius())); //$NON-NLS-1$
        }
        if (anchorModel.getDriftFrom() > 0) {
            values.put("driftFrom", Integer.valueOf(anchorModel.getDriftFrom())); //$NON-NLS-1$
        }
        if (anchorModel.getDriftTo() > 0) {
            values.put("driftTo", Integer.valueOf(anchorModel.getDriftTo())); //$NON-NLS-1$
        }
        if (anchorModel.getDriftRadiusSmall() > 0.0) {
            values.put("driftRadiusSmall", Double.valueOf(anchorModel.getDriftRadiusSmall())); //$NON-NLS-1$
        }
        if (anchorModel.getAlarmTimeThreshold() > 0) {
            values.put("alarmTimeThreshold", Integer.valueOf(anchorModel.getAlarmTimeThreshold())); //$NON-NLS-1$
        }
        values.put("alarmEnabled", Boolean.valueOf(anchorModel.isAlarmEnabled())); //$NON-NLS-1$
        values.put("alarmRingtoneEnabled", Boolean.valueOf(anchorModel.isAlarmRingtoneEnabled())); //$NON-NLS-1$
        // Text settings are stored only when set; a null ringtone or number leaves the column
        // NULL, and reading it back then keeps the model's existing value instead of clearing it.
        if (anchorModel.getAlarmRingtone() != null) {
            values.put("alarmRingtone", anchorModel.getAlarmRingtone()); //$NON-NLS-1$
        }
        values.put("smsEnabled", Boolean.valueOf(anchorModel.isSmsEnabled())); //$NON-NLS-1$
        if (anchorModel.getSmsNumber() != null) {
            values.put("smsNumber", anchorModel.getSmsNumber()); //$NON-NLS-1$
        }
        // Chain length, water depth and freeboard follow the same rule: only values above 0 are
        // written.
        if (anchorModel.getChainLength() > 0) {
            values.put("chainLength", Float.valueOf(anchorModel.getChainLength())); //$NON-NLS-1$
        }
        if (anchorModel.getWaterDepth() > 0) {
            values.put("waterDepth", Float.valueOf(anchorModel.getWaterDepth())); //$NON-NLS-1$
        }
        if (anchorModel.getFreeboard() > 0) {
            values.put("freeboard", Float.valueOf(anchorModel.getFreeboard())); //$NON-NLS-1$
        }
        db.insert("AnchorModel", null, values); //$NON-NLS-1$
    }

    /**
     * Inserts one fix, copying its latitude, longitude, time and accuracy, and stores the new row
     * id in the location's tag so deleteLocationEntry can find the row later.
     */
    public void storeLocationEntry(GeoLocation location) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "storeLocationEntry(location: " + location + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lat", Double.valueOf(location.getLatitude())); //$NON-NLS-1$
        values.put("lon", Double.valueOf(location.getLongitude())); //$NON-NLS-1$
        values.put("time", Long.valueOf(location.getTime())); //$NON-NLS-1$
        values.put("accuracy", Float.valueOf(location.getAccuracy())); //$NON-NLS-1$
        // insert returns the new _id, or -1 if the row could not be written; that value becomes
        // the tag in both cases.
        final long id = db.insert("LocationEntry", null, values); //$NON-NLS-1$
        location.setTag(id);
    }
}
