/*
 * Stores recorded runs and their track points in a local SQLite database with two tables: one row
 * per run and one row per track point, linked by the point's run row id. Runs and points go to and
 * from rows through paired converters (runToValues/readRun and locationToValues/readLocation), so
 * a column added to the schema must be handled in both directions and in migrateSchema. Rows are
 * marked as recording or deleted rather than removed at once, and the list queries filter on those
 * flags. Deletion removes track points and the thumbnail file along with the run row.
 */
package com.jalvonex.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.model.TrackPoint;
import com.jalvonex.android.model.Run;
import com.jalvonex.android.ui.ImageUtils;

import java.util.ArrayList;

public class PursuitDatabase extends SQLiteOpenHelper {
	
	/**
	 * Column names, shared by the CREATE statements, the ALTER statements in migrateSchema, the
	 * converters and the queries; renaming a value here changes the column the code expects in
	 * every existing database.
	 */
	private static final String AVG_SPEED = "avg_speed";
    private static final String AVG_SPEED_WITHOUT_ASCENT = "avg_speed_without_ascent";
    private static final String COMMENT = "comment";
    /**
     * The run creation date is kept in a column literally named "date", stored as the string from
     * Run.getDateString().
     */
    private static final String CREATION_TIMESTAMP = "date";
    private static final String DURATION_WITHOUT_ASCENT = "duration_without_ascent";
    private static final String IS_ASCENT_LOCATION = "is_ascent_location";
    private static final String LAST_MODIFICATION = "last_modification";
    private static final String MAX_ALTITUDE = "max_altitude";
    private static final String MAX_SPEED_WITHOUT_ASCENT = "max_speed_without_ascent";
    private static final String MIN_ALTITUDE = "min_altitude";

    private static final String DATABASE_NAME = "Pursuit.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which runs
     * migrateSchema.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String LOCATION_TABLE = "Location";
    private static final String RUN_TABLE = "Run";
    
    private static final String BACKEND_ID = "backend_id";
    private static final String THUMBNAIL_IMAGE_BACKEND_ID = "thumbnail_image_backend_id";

	private static final String ID_RUN = "id_run";

	private static final String ALTITUDE = "altitude";
	private static final String HORIZONTAL_ACCURACY = "horizontal_accuracy";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String SPEED = "speed";
	private static final String TIMESTAMP = "timestamp";
	private static final String VERTICAL_ACCURACY = "vertical_accuracy";

	private static final String ASCENT = "ascent";
	private static final String DESCENT = "descent";
	private static final String DISTANCE = "distance";
	private static final String DISTANCE_WITHOUT_ASCENT = "distance_without_ascent";
	private static final String DURATION = "duration";
	private static final String LOCATION_NAME = "location_name";
	private static final String MAX_SPEED = "max_speed";
	private static final String DELETED_FLAG = "deleted";
	private static final String SPORT_TYPE_NUMBER = "sport_type_number";

    private static final String THUMBNAIL_IMAGE = "thumbnail_image";

    private static final String IS_RECORDING = "is_recording";
    private static final String WEATHER_CONDITION_NUMBER = "weather_condition_number";
    private static final String SNOW_CONDITION_NUMBER = "snow_condition_number";
    
    private static final String NAME = "name";
    private static final String STATISTICS_ARE_COMPUTED = "statistics_are_computed";
    private static final String ASCENT_WITHOUT_ASCENT = "ascent_without_ascent";
    private static final String DESCENT_WITHOUT_ASCENT = "descent_without_ascent";
    

	/**
	 * Uses the application-wide context, so callers without a Context can open the same database
	 * file.
	 */
	public PursuitDatabase() {
		this(JalvonexAndroid.getAppContext());
	}
	
	public PursuitDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Brings any older database up to the current layout without looking at version numbers. Each
	 * statement sits in its own try block, so one failure, such as a column that already exists,
	 * does not stop the rest. The method can therefore run more than once on the same database.
	 * Columns added with NOT NULL DEFAULT fill existing rows with that default; for example, old
	 * runs get sport type 1 and a recording flag of 0.
	 */
	private static void migrateSchema(SQLiteDatabase db) {
    	// drops obsolete tables
    	try { db.execSQL("DROP TABLE Season"); } catch (SQLException ex) {}
    	try { db.execSQL("DROP TABLE SendedRun"); } catch (SQLException ex) {}
    	try { db.execSQL("DROP TABLE UnsentRuns"); } catch (SQLException ex) {}
    	
    	// adds columns missing from older schemas; a failure means the column already exists
    	try { db.execSQL("ALTER TABLE Location ADD COLUMN " +
    						IS_ASCENT_LOCATION + " INTEGER"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						BACKEND_ID + " TEXT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						IS_RECORDING + " INTEGER NOT NULL DEFAULT(0)"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						ASCENT_WITHOUT_ASCENT + " FLOAT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						AVG_SPEED_WITHOUT_ASCENT + " FLOAT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						DELETED_FLAG + " INTEGER NOT NULL DEFAULT(0)"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						DESCENT_WITHOUT_ASCENT + " FLOAT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						DISTANCE_WITHOUT_ASCENT + " FLOAT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						DURATION_WITHOUT_ASCENT + " FLOAT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						LAST_MODIFICATION + " INTEGER NOT NULL DEFAULT(0)"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						MAX_SPEED_WITHOUT_ASCENT + " FLOAT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						SPORT_TYPE_NUMBER + " INTEGER NOT NULL DEFAULT(1)"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						SNOW_CONDITION_NUMBER + " INTEGER"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						THUMBNAIL_IMAGE + " TEXT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						THUMBNAIL_IMAGE_BACKEND_ID + " TEXT"); } catch (SQLException ex) {}
    	try { db.execSQL("ALTER TABLE Run ADD COLUMN " +
    						WEATHER_CONDITION_NUMBER + " INTEGER"); } catch (SQLException ex) {}
    	// forces the statistics of every run to be computed again
    	try { db.execSQL("UPDATE Run SET " +
    						STATISTICS_ARE_COMPUTED + "=0"); } catch (SQLException ex) {}
    	
    }
	
    /**
     * Deletes every run that is not currently recording, whatever its deleted flag, one row at a
     * time through deleteRun so that each run's points and photo file go too.
     */
    public void deleteAllRuns() {
		ArrayList<Run> all = getSavedRuns();
		for (Run run: all) {
			deleteRun(run);
				
		}
	}
	
	/**
	 * Purges runs marked as deleted. Photo files are removed first while the rows still name them.
	 * Track points are deleted before the run rows because their subquery finds run ids in the run
	 * table; reversing the two deletes would leave those points behind.
	 */
	public void deleteDeletedRuns() {
		Cursor photos = getReadableDatabase().rawQuery("SELECT `" + THUMBNAIL_IMAGE + "` FROM `" + RUN_TABLE + "`" +
				" WHERE `" + DELETED_FLAG + "` == ?", new String[] {"1"});
		while (photos.moveToNext())
			ImageUtils.deleteLocalFile(photos.getString(0));
		photos.close();
		getWritableDatabase().execSQL("DELETE FROM `" + LOCATION_TABLE + "` WHERE `" + ID_RUN + "` IN (SELECT `_id`" +
				" FROM `" + RUN_TABLE + "` WHERE `" + DELETED_FLAG + "` == ?)", new Object[] {1});
		getWritableDatabase().execSQL("DELETE FROM `" + RUN_TABLE + "`" +
				" WHERE `" + DELETED_FLAG + "` == 1");
	}

	/**
	 * Removes runs still marked as recording and their points, using the same points-first order
	 * as deleteDeletedRuns. Photo files of these runs are not touched.
	 */
	public void deleteRecordingRuns() {
		getWritableDatabase().execSQL("DELETE FROM `" + LOCATION_TABLE + "` WHERE `" + ID_RUN + "` IN (SELECT `_id`" +
				" FROM `" + RUN_TABLE + "` WHERE `" + IS_RECORDING + "` == ?)", new Object[] {1});
		getWritableDatabase().execSQL("DELETE FROM `" + RUN_TABLE + "`" +
				" WHERE `" + IS_RECORDING + "` == 1");
	}
	
	/**
	 * Does nothing for a null run, which also covers the lookup helpers below when no row matches.
	 * The row id is an int, so it goes straight into the SQL.
	 */
	public void deleteRun(Run run) {
		if (run == null)
			return;
		SQLiteDatabase dB = this.getWritableDatabase();
		dB.execSQL("DELETE FROM `" + RUN_TABLE + "` WHERE `_id` = " + run.getRowId());
		dB.execSQL("DELETE FROM `" + LOCATION_TABLE + "` WHERE `" + ID_RUN + "` = " + run.getRowId());

        // The photo file is deleted after both tables, so the rows are gone even if the file call
        // fails.
        ImageUtils.deleteLocalFile(run.getPhotoPath());
	}
	
	/**
	 * Looks the run up first because deleteRun needs the photo path stored in the row.
	 */
	public void deleteRunById(Integer id) {
		deleteRun(getRun(id));
	}
	
	public void deleteRunByBackendId(String backendId) {
		deleteRun(getRunByBackendId(backendId));
	}

    /**
     * Stores an app track point for the given run row id; a null point is ignored.
     */
    public void insertLocation(int rowId, TrackPoint location) {
		if (location != null) {
			ContentValues values = locationToValues(location, rowId);
			getWritableDatabase().insert(LOCATION_TABLE, null, values);
		}
	}
    
	/**
	 * Stores a raw platform fix: the pause column is always 0, and the accuracy goes into both
	 * accuracy columns. Because readLocation reads the vertical accuracy column as heading, such a
	 * point comes back with its heading equal to its accuracy.
	 */
	public void insertLocation (int id_run, Location location) {
		if (location != null) {
			ContentValues values = new ContentValues();
			values.put(ID_RUN, id_run);
			values.put(ALTITUDE, location.getAltitude());
			values.put(HORIZONTAL_ACCURACY, location.getAccuracy());
			values.put(LATITUDE, location.getLatitude());
			values.put(LONGITUDE, location.getLongitude());
			values.put(IS_ASCENT_LOCATION, 0);
			values.put(SPEED, location.getSpeed());
			values.put(TIMESTAMP, location.getTime());
			values.put(VERTICAL_ACCURACY, location.getAccuracy());
			
			getWritableDatabase().insert(LOCATION_TABLE, null, values);
		}
	}

	/**
	 * Returns the new row id and also writes it into the run, or returns -1 for a null run.
	 * SQLiteDatabase.insert returns -1 on failure, and that value is then also set on the run.
	 */
	public int insertRun(Run run) {
		int id = -1;
		if (run != null) {
			ContentValues values = runToValues(run);
			id = (int) getWritableDatabase().insert(RUN_TABLE, null, values);
            run.setRowId(id);
		}
		return id;
	}

	/**
	 * Columns are found by name, so the cursor must come from a query that selects every location
	 * column, as SELECT * does. The vertical accuracy column holds the heading and the ascent
	 * column holds the paused flag, matching locationToValues.
	 */
	private TrackPoint readLocation(Cursor currentCursor) {
		TrackPoint location = new TrackPoint();
		location.setIndex(currentCursor.getInt(currentCursor.getColumnIndex("_id")));
		location.setRunRowId(currentCursor.getInt(currentCursor.getColumnIndex(ID_RUN)));
		location.setAltitude(currentCursor.getDouble(currentCursor.getColumnIndex(ALTITUDE)));
		location.setHeading(currentCursor.getDouble(currentCursor.getColumnIndex(VERTICAL_ACCURACY)));
		location.setLatitude(currentCursor.getDouble(currentCursor.getColumnIndex(LATITUDE)));
		location.setLongitude(currentCursor.getDouble(currentCursor.getColumnIndex(LONGITUDE)));
		// Only a stored 1 counts as paused; 0 or any other value reads as not paused.
		location.setPaused(currentCursor.getInt(currentCursor.getColumnIndex(IS_ASCENT_LOCATION)) == 1);
		location.setSpeed(currentCursor.getFloat(currentCursor.getColumnIndex(SPEED)));
		location.setTime(currentCursor.getLong(currentCursor.getColumnIndex(TIMESTAMP)));
		location.setAccuracy(currentCursor.getDouble(currentCursor.getColumnIndex(HORIZONTAL_ACCURACY)));
		return location;
	}

	/**
	 * Builds a run from the current cursor row by column name; the cursor must include every run
	 * column, as the SELECT * queries here do. A column missing from an older database would make
	 * this fail, which is why migrateSchema adds them.
	 */
	private Run readRun(Cursor cursor) {
		Run aRun = new Run();
		aRun.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));
        aRun.setRunId(cursor.getString(cursor.getColumnIndex(BACKEND_ID)));
		aRun.setRecordingFlag(cursor.getInt(cursor.getColumnIndex(IS_RECORDING)));
		aRun.setAscent(cursor.getFloat(cursor.getColumnIndex(ASCENT)));
		aRun.setAvgSpeed(cursor.getFloat(cursor.getColumnIndex(AVG_SPEED)));
		aRun.setAvgSpeedWithoutAscent(cursor.getFloat(cursor.getColumnIndex(AVG_SPEED_WITHOUT_ASCENT)));
		aRun.setComment(cursor.getString(cursor.getColumnIndex(COMMENT)));
		aRun.setDateString(cursor.getString(cursor.getColumnIndex(CREATION_TIMESTAMP)));
		aRun.setDescent(cursor.getFloat(cursor.getColumnIndex(DESCENT)));
		aRun.setDeletedFlag(cursor.getInt(cursor.getColumnIndex(DELETED_FLAG)));
		aRun.setDistance(cursor.getFloat(cursor.getColumnIndex(DISTANCE)));
		aRun.setDistanceWithoutAscent(cursor.getFloat(cursor.getColumnIndex(DISTANCE_WITHOUT_ASCENT)));
		aRun.setDuration(cursor.getLong(cursor.getColumnIndex(DURATION)));
		aRun.setDurationWithoutAscent(cursor.getLong(cursor.getColumnIndex(DURATION_WITHOUT_ASCENT)));
		aRun.setLastModification(cursor.getLong(cursor.getColumnIndex(LAST_MODIFICATION)));
		aRun.setLocationName(cursor.getString(cursor.getColumnIndex(LOCATION_NAME)));
		aRun.setMaxAltitude(cursor.getFloat(cursor.getColumnIndex(MAX_ALTITUDE)));
		aRun.setMaxSpeed(cursor.getFloat(cursor.getColumnIndex(MAX_SPEED)));
		aRun.setMaxSpeedWithoutAscent(cursor.getFloat(cursor.getColumnIndex(MAX_SPEED_WITHOUT_ASCENT)));
		aRun.setMinAltitude(cursor.getFloat(cursor.getColumnIndex(MIN_ALTITUDE)));
		aRun.setName(cursor.getString(cursor.getColumnIndex(NAME)));
		aRun.setSnowConditionNumber(cursor.getInt(cursor.getColumnIndex(SNOW_CONDITION_NUMBER)));
		aRun.setSportTypeNumber(cursor.getInt(cursor.getColumnIndex(SPORT_TYPE_NUMBER)));
		aRun.setPhotoPath(cursor.getString(cursor.getColumnIndex(THUMBNAIL_IMAGE)));
		aRun.setPictureId(cursor.getString(cursor.getColumnIndex(THUMBNAIL_IMAGE_BACKEND_ID)));
		aRun.setWeatherConditionNumber(cursor.getInt(cursor.getColumnIndex(WEATHER_CONDITION_NUMBER)));
		aRun.setAscentWithoutAscent(cursor.getFloat(cursor.getColumnIndex(ASCENT_WITHOUT_ASCENT)));
		aRun.setDescentWithoutAscent(cursor.getFloat(cursor.getColumnIndex(DESCENT_WITHOUT_ASCENT)));
		aRun.setStatisticsComputed(cursor.getInt(cursor.getColumnIndex(STATISTICS_ARE_COMPUTED)));
		
		return aRun;
	}
	
	/**
	 * Runs shown as finished: neither recording nor flagged deleted, newest first by the stored
	 * date value.
	 */
	public ArrayList<Run> getFinishedRuns() {
		String requete = "SELECT * FROM `" + RUN_TABLE + "` WHERE " +
                "`" + IS_RECORDING + "` == 0 AND `" + DELETED_FLAG + "` == 0 " +
                "ORDER BY `" + CREATION_TIMESTAMP + "` DESC";
		SQLiteDatabase dB = this.getReadableDatabase();
		Cursor resultSet = dB.rawQuery(requete, new String[0]);
		// moveToFirst on an empty result leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		resultSet.moveToFirst();
		ArrayList<Run> list = new ArrayList<Run>();
		while (!(resultSet.isAfterLast())) {
			list.add(readRun(resultSet));
			resultSet.moveToNext();
		}
		resultSet.close();
		return list;
	}
	
	/**
	 * Unlike getFinishedRuns, this keeps runs flagged as deleted and applies no order;
	 * deleteAllRuns relies on it to reach every saved run.
	 */
	public ArrayList<Run> getSavedRuns() {
		String requete = "SELECT * FROM `" + RUN_TABLE + "` WHERE `" + IS_RECORDING + "` == 0";
		SQLiteDatabase dB = this.getReadableDatabase();
		Cursor resultSet = dB.rawQuery(requete, new String[0]);
		resultSet.moveToFirst();
		ArrayList<Run> list = new ArrayList<Run>();
		while (!(resultSet.isAfterLast())) {
			list.add(readRun(resultSet));
			resultSet.moveToNext();
		}
		resultSet.close();
		return list;
	}		
	
	/**
	 * A run counts as unsent while it has no backend id; recording and deleted runs are left out
	 * even if they were never sent.
	 */
	public ArrayList<Run> getUnsentRuns() {
		String requete = "SELECT * FROM `" + RUN_TABLE + "` WHERE `" + BACKEND_ID + "` IS NULL" +
                " AND `" + IS_RECORDING + "` == 0" +
                " AND `" + DELETED_FLAG + "` == 0";
		SQLiteDatabase dB = this.getReadableDatabase();
		Cursor resultSet = dB.rawQuery(requete, new String[0]);
		resultSet.moveToFirst();
		ArrayList<Run> list = new ArrayList<Run>();
		while (!(resultSet.isAfterLast())) {
			list.add(readRun(resultSet));
			resultSet.moveToNext();
		}
		resultSet.close();
		return list;
	}
	
	/**
	 * The run id is passed in rather than taken from the point, so insertLocation can use a fresh
	 * run row id and updateLocation can use the point's own.
	 */
	private ContentValues locationToValues(TrackPoint location, int id_run) {
		ContentValues values = new ContentValues();
		values.put(ID_RUN, id_run);
		values.put(ALTITUDE, location.getAltitude());
		values.put(HORIZONTAL_ACCURACY, location.getAccuracy());
		values.put(LATITUDE, location.getLatitude());
		values.put(LONGITUDE, location.getLongitude());
		values.put(IS_ASCENT_LOCATION, location.isPaused() ? 1 : 0);
		values.put(SPEED, location.getSpeed());
		values.put(TIMESTAMP, location.getTime());
		values.put(VERTICAL_ACCURACY, location.getHeading());
		return values;
	}

	/**
	 * Writes every run column except _id, so updateRun overwrites the whole row with the object's
	 * current values; a field left unset on the object replaces what was stored.
	 */
	private ContentValues runToValues(Run run) {
		ContentValues values = new ContentValues();
        values.put(BACKEND_ID, run.getRunId());
        values.put(IS_RECORDING, run.getRecordingFlag());
		values.put(ASCENT, run.getAscent());
		values.put(AVG_SPEED, run.getAvgSpeed());
		values.put(AVG_SPEED_WITHOUT_ASCENT, run.getAvgSpeedWithoutAscent());
		values.put(COMMENT, run.getComment());
		values.put(CREATION_TIMESTAMP, run.getDateString());
		values.put(DESCENT, run.getDescent());
		values.put(DELETED_FLAG, run.getDeletedFlag());
		values.put(DISTANCE, run.getDistance());
		values.put(DISTANCE_WITHOUT_ASCENT, run.getDistanceWithoutAscent());
		values.put(DURATION, run.getDuration());
		values.put(DURATION_WITHOUT_ASCENT, run.getDurationWithoutAscent());
		values.put(LAST_MODIFICATION, run.getLastModification());
		values.put(LOCATION_NAME, run.getLocationName());
		values.put(MAX_ALTITUDE, run.getMaxAltitude());
		values.put(MAX_SPEED, run.getMaxSpeed());
		values.put(MAX_SPEED_WITHOUT_ASCENT, run.getMaxSpeedWithoutAscent());
		values.put(MIN_ALTITUDE, run.getMinAltitude());
		values.put(NAME, run.getName());
		values.put(SNOW_CONDITION_NUMBER, run.getSnowConditionNumber());
		values.put(SPORT_TYPE_NUMBER, run.getSportTypeNumber());
		values.put(THUMBNAIL_IMAGE, run.getPhotoPath());
		values.put(THUMBNAIL_IMAGE_BACKEND_ID, run.getPictureId());
		values.put(WEATHER_CONDITION_NUMBER, run.getWeatherConditionNumber());
		values.put(STATISTICS_ARE_COMPUTED, run.getStatisticsComputed());
		values.put(ASCENT_WITHOUT_ASCENT, run.getAscentWithoutAscent());
		values.put(DESCENT_WITHOUT_ASCENT, run.getDescentWithoutAscent());

		return values;
	}

	/**
	 * Returns a run's points ordered by their timestamp column.
	 */
	public ArrayList<TrackPoint> getRunLocations(int id) {
		String requete = "SELECT * FROM `" + LOCATION_TABLE + "` WHERE `" + ID_RUN + "` = " + id + " ORDER BY `" + TIMESTAMP + "`;";
		SQLiteDatabase dB = this.getReadableDatabase();
		Cursor resultSet = dB.rawQuery(requete, new String[0]);
		resultSet.moveToFirst();
		ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
		while (!(resultSet.isAfterLast())) {
            // skips points without a valid altitude
            TrackPoint location = readLocation(resultSet);
            // A point is kept only when its altitude is strictly positive; for example, a row with
            // altitude 0.0 or -12.5 is left out of the list.
            if (location.getAltitude() > 0)
    			list.add(readLocation(resultSet));
			resultSet.moveToNext();
		}
		resultSet.close();
		return list;
	}
	
	/**
	 * Returns null when no row has this id, which callers such as deleteRunById pass straight on.
	 */
	public Run getRun(int id) {
		String requete = "SELECT * FROM `" + RUN_TABLE + "` WHERE `_id` = " + id;
		SQLiteDatabase dB = this.getReadableDatabase();
		Cursor resultSet = dB.rawQuery(requete, new String[0]);
		Run run = null;
		
		if (resultSet.moveToFirst()) {
			run = readRun(resultSet);
		}
		resultSet.close();
		return run;
	}

	/**
	 * A null backend id returns null without querying. If several rows share a backend id, the
	 * first one the query returns is used.
	 */
	public Run getRunByBackendId(String backendId) {
		Run run = null;
		if (backendId != null) {
			String requete = "SELECT * FROM `" + RUN_TABLE + "` WHERE `" + BACKEND_ID + "` == ?";
			SQLiteDatabase dB = this.getReadableDatabase();
			Cursor resultSet = dB.rawQuery(requete, new String[]{backendId});
			if (resultSet.moveToFirst()) {
				run = readRun(resultSet);
			}
			resultSet.close();
		}
		return run;
	}

	/**
	 * Called by SQLiteOpenHelper only when the database file has no version yet. The columns here
	 * must match those added in migrateSchema so that new and upgraded databases end up alike.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// If either CREATE fails, such as when the tables already exist, the catch runs
		// migrateSchema rather than rethrowing, and the helper still records the new version.
		try {
			// location table
			db.execSQL("CREATE TABLE " + LOCATION_TABLE + " (" +
					"_id INTEGER PRIMARY KEY, " +
					ID_RUN + " INTEGER, " +
					ALTITUDE + " DOUBLE, " +
					HORIZONTAL_ACCURACY + " DOUBLE, " +
					LATITUDE + " DOUBLE, " +
					LONGITUDE + " DOUBLE, " +
					IS_ASCENT_LOCATION + " INTEGER, " +
					SPEED + " DOUBLE, " +
					TIMESTAMP + " DATETIME, " +
					VERTICAL_ACCURACY + " DOUBLE " +
				");");
			// run table
			db.execSQL("CREATE TABLE " + RUN_TABLE + " (" + 
					"_id INTEGER PRIMARY KEY, " +
                    BACKEND_ID + " TEXT, " +
					IS_RECORDING + " INTEGER NOT NULL DEFAULT(0), "+
					ASCENT + " FLOAT, " +
					AVG_SPEED + " FLOAT, " +
					AVG_SPEED_WITHOUT_ASCENT + " FLOAT, " +
				    COMMENT + " TEXT, " +
				    CREATION_TIMESTAMP + " DATE, " +
					DESCENT + " FLOAT, " +
					DELETED_FLAG + " INTEGER NOT NULL DEFAULT(0), " +
					DISTANCE + " FLOAT, " +
					DISTANCE_WITHOUT_ASCENT + " FLOAT, " +
					DURATION + " FLOAT, " +
					DURATION_WITHOUT_ASCENT + " FLOAT, " +
					LAST_MODIFICATION + " INTEGER NOT NULL DEFAULT(0), " +
					LOCATION_NAME + " TEXT, " +
					MAX_ALTITUDE + " FLOAT, " +
					MAX_SPEED + " FLOAT, " +
					MAX_SPEED_WITHOUT_ASCENT + " FLOAT, " +
				    MIN_ALTITUDE + " FLOAT, " +
				    NAME + " TEXT, " +
				    SNOW_CONDITION_NUMBER + " INTEGER, " +
					SPORT_TYPE_NUMBER + " INTEGER NOT NULL DEFAULT(1), " +
					THUMBNAIL_IMAGE + " TEXT, " +
					THUMBNAIL_IMAGE_BACKEND_ID + " TEXT, " +
					WEATHER_CONDITION_NUMBER + " INTEGER, " +
					ASCENT_WITHOUT_ASCENT + " FLOAT, " +
					DESCENT_WITHOUT_ASCENT + " FLOAT, " +
					STATISTICS_ARE_COMPUTED + " INTEGER" +
				");");
		} catch (SQLException e1) {
			// tables already exist: bring them up to date instead
			migrateSchema(db);
		}
	}

	/**
	 * Runs the same tolerant migration for every version step, so it does not matter which version
	 * the database came from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		migrateSchema(db);
	}

	/**
	 * Matches the row by the point's index, which readLocation filled from _id; a point never read
	 * from the database has no matching row, and the update changes nothing.
	 */
	public void updateLocation(TrackPoint location) {
		if (location != null) {
			ContentValues values = locationToValues(location, location.getRunRowId());
			String[] whereArgs = {Integer.toString(location.getIndex())};
			getWritableDatabase().update(LOCATION_TABLE, values, "_id = ?", whereArgs);
		}
	}
	
	/**
	 * Matches on the run's row id, so the run must have come from readRun or insertRun; with -1 or
	 * an unknown id no row is updated and nothing reports it.
	 */
	public void updateRun(Run run) {
		if (run != null) {
			ContentValues values = runToValues(run);
			String[] whereArgs = {Integer.toString(run.getRowId())};
			SQLiteDatabase db = getWritableDatabase();
			db.update(RUN_TABLE, values, "_id = ?", whereArgs);
		}
	}

}
