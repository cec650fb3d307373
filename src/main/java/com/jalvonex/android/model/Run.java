/*
 * Holds one run's figures, converts them to and from RunBackendModel, and recomputes them from
 * track points in updateLocations, which also writes each point's paused flag back through
 * PursuitDatabase. Sport, snow and weather are kept as raw numbers; the enums map those numbers to
 * label and icon resources, and any number an enum does not know reads as its default. The date
 * lives as DATE_FORMAT text, written by setDate and parsed back to milliseconds only in
 * toBackendModel. Labels resolve through JalvonexAndroid's app context, so the application must
 * already be created.
 */
package com.jalvonex.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;
import com.jalvonex.android.backend.models.RunBackendModel;
import com.jalvonex.android.database.PursuitDatabase;
import com.jalvonex.android.ui.LocationUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A recorded run as stored in the Run table. Speeds are in m/s, distances and altitudes in metres,
 * durations in milliseconds; the date is kept as text in DATE_FORMAT.
 */
public class Run {

    /**
     * The numeric zone offset (Z) makes the text name one instant, so toBackendModel parses back
     * the same milliseconds whatever the device zone; Locale.US keeps the digits and layout fixed.
     * setDate and toBackendModel each build a new formatter per call, so no SimpleDateFormat
     * instance is shared.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    // width of a loaded picture, in dp
    private static final int PICTURE_WIDTH = 320;

    /**
     * number is what the Run table and the backend carry; getSportIcon uses iconRes and
     * getSportIconActive uses activeIconRes.
     */
    public enum SportType {
        OTHER(0, R.string.sport_other, R.drawable.icon_sport_autres_gris, R.drawable.icon_sport_autres_rouge),
        SKI(1, R.string.sport_ski, R.drawable.icon_sport_ski_alpin_gris, R.drawable.icon_sport_ski_alpin_rouge),
        SNOWBOARD(2, R.string.sport_snowboard, R.drawable.icon_sport_snowboard_gris, R.drawable.icon_sport_snowboard_rouge),
        SKI_TOURING(3, R.string.sport_ski_touring, R.drawable.icon_sport_ski_rando_gris, R.drawable.icon_sport_ski_rando_rouge),
        CROSS_COUNTRY_SKIING(4, R.string.sport_cross_country_skiing, R.drawable.icon_sport_ski_fond_gris, R.drawable.icon_sport_ski_fond_rouge),
        BICYCLE(5, R.string.sport_bicycle, R.drawable.icon_sport_bike_gris, R.drawable.icon_sport_bike_rouge);

        /**
         * Saved runs hold these numbers, so changing one makes them read as another type or as
         * OTHER.
         */
        private final int number;
        private final int labelRes;
        private final int iconRes;
        private final int activeIconRes;

        SportType(int number, int labelRes, int iconRes, int activeIconRes) {
            this.number = number;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.activeIconRes = activeIconRes;
        }

        // an unknown number reads as OTHER
        private static SportType fromNumber(int number) {
            // Matches on number, not on declaration order, so constants can be reordered without
            // changing what saved numbers mean.
            for (SportType type : values()) {
                if (type.number == number)
                    return type;
            }
            return OTHER;
        }
    }

    /**
     * Only a label per condition; number 0, the field's default, is UNKNOWN.
     */
    public enum SnowCondition {
        UNKNOWN(0, R.string.snow_condition_unknown),
        POWDER(1, R.string.snow_condition_powder),
        PACKED(2, R.string.snow_condition_packed),
        ICY(3, R.string.snow_condition_icy);

        private final int number;
        private final int labelRes;

        SnowCondition(int number, int labelRes) {
            this.number = number;
            this.labelRes = labelRes;
        }

        /**
         * Any number other than 0 to 3 reads as UNKNOWN.
         */
        private static SnowCondition fromNumber(int number) {
            for (SnowCondition condition : values()) {
                if (condition.number == number)
                    return condition;
            }
            return UNKNOWN;
        }
    }

    /**
     * Like SnowCondition but with an icon for getWeatherIcon; 0, the field default, is UNKNOWN.
     */
    public enum WeatherCondition {
        UNKNOWN(0, R.string.weather_unknown, R.drawable.icon_meteo_unknown),
        BEAUTIFUL(1, R.string.weather_beautiful, R.drawable.icon_meteo_sunnyday),
        AVERAGE(2, R.string.weather_average, R.drawable.icon_meteo_cloudyday),
        BAD(3, R.string.weather_bad, R.drawable.icon_meteo_snowyday);

        private final int number;
        private final int labelRes;
        private final int iconRes;

        WeatherCondition(int number, int labelRes, int iconRes) {
            this.number = number;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }

        /**
         * An unknown number such as 7 gives UNKNOWN while the field itself keeps 7.
         */
        private static WeatherCondition fromNumber(int number) {
            for (WeatherCondition condition : values()) {
                if (condition.number == number)
                    return condition;
            }
            return UNKNOWN;
        }
    }

    /**
     * Local row id; neither backend conversion sets it, so a run built by fromBackendModel has 0.
     */
    private int rowId;
    /**
     * Backend id: filled from the model's _id and sent back as the model's id.
     */
    private String runId;
    /**
     * Not part of either backend conversion.
     */
    private int recordingFlag;
    private float ascent;
    private float avgSpeed;
    private float avgSpeedWithoutAscent;
    private String comment = "";
    /**
     * Text in DATE_FORMAT; setDateString stores any text, and toBackendModel sends date 0 when it
     * cannot parse it.
     */
    private String dateString;
    private float descent;
    /**
     * 1 means deleted; toBackendModel treats every other value as not deleted.
     */
    private int deletedFlag;
    private float distance;
    private float distanceWithoutAscent;
    private long duration;
    private long durationWithoutAscent;
    private long lastModification;
    private String locationName;
    private float maxAltitude;
    private float maxSpeed;
    private float maxSpeedWithoutAscent;
    private float minAltitude;
    private String name;
    private int snowConditionNumber;
    // same default as the database column
    private int sportTypeNumber = SportType.SKI.number;
    /**
     * Local picture file read by loadScaledBitmap; only pictureId goes to the backend.
     */
    private String photoPath;
    private String pictureId;
    private int weatherConditionNumber;
    /**
     * Neither this nor descentWithoutAscent is sent by toBackendModel, so both are rebuilt locally
     * after a download.
     */
    private float ascentWithoutAscent;
    private float descentWithoutAscent;
    /**
     * Set to 1 at the end of updateLocations; toBackendModel does not send it.
     */
    private int statisticsComputed;
    // list row state only, never stored
    private boolean dirty;

    /**
     * A new run is dated at its creation time; updateLocations later replaces that with the first
     * point's time.
     */
    public Run() {
        setDate(new Date());
    }

    /**
     * Copies every field one by one, dirty included; a field added to Run must also be added here
     * or copies lose it.
     */
    public Run(Run run) {
        rowId = run.rowId;
        runId = run.runId;
        recordingFlag = run.recordingFlag;
        ascent = run.ascent;
        avgSpeed = run.avgSpeed;
        avgSpeedWithoutAscent = run.avgSpeedWithoutAscent;
        comment = run.comment;
        dateString = run.dateString;
        descent = run.descent;
        deletedFlag = run.deletedFlag;
        distance = run.distance;
        distanceWithoutAscent = run.distanceWithoutAscent;
        duration = run.duration;
        durationWithoutAscent = run.durationWithoutAscent;
        lastModification = run.lastModification;
        locationName = run.locationName;
        maxAltitude = run.maxAltitude;
        maxSpeed = run.maxSpeed;
        maxSpeedWithoutAscent = run.maxSpeedWithoutAscent;
        minAltitude = run.minAltitude;
        name = run.name;
        snowConditionNumber = run.snowConditionNumber;
        sportTypeNumber = run.sportTypeNumber;
        photoPath = run.photoPath;
        pictureId = run.pictureId;
        weatherConditionNumber = run.weatherConditionNumber;
        ascentWithoutAscent = run.ascentWithoutAscent;
        descentWithoutAscent = run.descentWithoutAscent;
        statisticsComputed = run.statisticsComputed;
        dirty = run.dirty;
    }

    /**
     * Starts from new Run(), so fields the model lacks keep their defaults: rowId 0, recordingFlag
     * 0, photoPath null, statisticsComputed 0. The creation date set there is replaced from the
     * model's milliseconds.
     */
    public static Run fromBackendModel(RunBackendModel model) {
        Run run = new Run();
        run.runId = model.get_id();
        run.ascent = model.getAscent();
        run.avgSpeed = model.getAvgSpeed();
        run.avgSpeedWithoutAscent = model.getAvgSpeedWithoutAscent();
        run.comment = model.getComment();
        run.setDate(new Date(model.getDate()));
        // The model's boolean becomes the 1/0 flag that toBackendModel turns back.
        run.deletedFlag = model.isDeleted() ? 1 : 0;
        run.descent = model.getDescent();
        // as updateLocations gives them: ascentWithoutAscent stays 0, every metre down counts
        run.descentWithoutAscent = run.descent;
        run.distance = model.getDistance();
        run.distanceWithoutAscent = model.getDistanceWithoutAscent();
        run.duration = model.getDuration();
        run.durationWithoutAscent = model.getDurationWithoutAscent();
        run.lastModification = model.getLastModification();
        run.locationName = model.getLocationName();
        run.maxAltitude = model.getMaxAltitude();
        run.maxSpeed = model.getMaxSpeed();
        run.maxSpeedWithoutAscent = model.getMaxSpeedWithoutAscent();
        run.minAltitude = model.getMinAltitude();
        run.name = model.getName();
        run.snowConditionNumber = model.getSnowConditionNumber();
        run.sportTypeNumber = model.getSportType();
        run.weatherConditionNumber = model.getWeatherConditionNumber();
        run.pictureId = model.getPictureId();
        // statisticsComputed 0: the figures the backend does not keep are computed from the points
        return run;
    }

    /**
     * rowId, recordingFlag, photoPath, ascentWithoutAscent, descentWithoutAscent,
     * statisticsComputed and dirty are not sent; they stay local.
     */
    public RunBackendModel toBackendModel() {
        RunBackendModel model = new RunBackendModel();
        model.set_id(runId);
        model.setAscent(ascent);
        model.setAvgSpeed(avgSpeed);
        model.setAvgSpeedWithoutAscent(avgSpeedWithoutAscent);
        model.setComment(comment);
        try {
            // Parsed with the same pattern and locale that setDate wrote, so the offset in the
            // text gives back the original milliseconds.
            model.setDate(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(dateString).getTime());
        } catch (ParseException ex) {
            // the date stays 0
        }
        model.setDeleted(deletedFlag == 1);
        model.setDescent(descent);
        model.setDistance(distance);
        model.setDistanceWithoutAscent(distanceWithoutAscent);
        model.setDuration(duration);
        model.setDurationWithoutAscent(durationWithoutAscent);
        model.setLastModification(lastModification);
        model.setLocationName(locationName);
        model.setMaxAltitude(maxAltitude);
        model.setMaxSpeed(maxSpeed);
        model.setMaxSpeedWithoutAscent(maxSpeedWithoutAscent);
        model.setMinAltitude(minAltitude);
        model.setName(name);
        model.setSnowConditionNumber(snowConditionNumber);
        model.setSportType(sportTypeNumber);
        model.setWeatherConditionNumber(weatherConditionNumber);
        model.setPictureId(pictureId);
        return model;
    }

    /**
     * Computes the statistics from the recorded points, ordered by time. A point higher than the
     * one before it is an ascent location (a lift ride): it is marked paused, stored, and its step
     * is left out of the "without ascent" figures.
     */
    public void updateLocations(Context context, ArrayList<TrackPoint> points) {
        // Opened here for the paused-flag writes in the loop and closed after it.
        PursuitDatabase database = new PursuitDatabase(context);
        // points must be non-empty: an empty list throws here, before any figure is reset.
        TrackPoint first = points.get(0);
        TrackPoint last = points.get(points.size() - 1);
        TrackPoint previous = first;
        // Location.distanceBetween writes the distance in metres into step[0], so one array is
        // reused for every step.
        float[] step = new float[1];

        // Every sum starts again from zero, so a second call gives the same figures instead of
        // doubled ones.
        distance = 0;
        distanceWithoutAscent = 0;
        durationWithoutAscent = 0;
        ascent = 0;
        descent = 0;
        maxSpeed = 0;
        maxSpeedWithoutAscent = 0;
        // Altitude bounds start at the first point, not at 0, so a run that never reaches 0 m
        // still gets its true minimum and maximum.
        maxAltitude = (float) first.getAltitude();
        minAltitude = maxAltitude;

        // The first pass compares the first point with itself: step 0 and climb 0, so it adds
        // nothing to the sums but counts as not ascent, puts its speed into both maxima and clears
        // its paused flag.
        for (TrackPoint point : points) {
            Location.distanceBetween(previous.getLatitude(), previous.getLongitude(),
                    point.getLatitude(), point.getLongitude(), step);
            float climb = (float) (point.getAltitude() - previous.getAltitude());
            // Only a strictly positive climb is ascent; a flat step counts with the descent.
            boolean ascentLocation = climb > 0;

            distance += step[0];
            maxSpeed = Math.max(maxSpeed, point.getSpeed());
            maxAltitude = Math.max(maxAltitude, (float) point.getAltitude());
            minAltitude = Math.min(minAltitude, (float) point.getAltitude());
            if (ascentLocation) {
                ascent += climb;
            } else {
                // climb is 0 or negative here, so subtracting adds its size: a climb of -3 adds 3
                // to descent.
                descent -= climb;
                distanceWithoutAscent += step[0];
                // The step's time goes to the point that ends it.
                durationWithoutAscent += point.getTime() - previous.getTime();
                maxSpeedWithoutAscent = Math.max(maxSpeedWithoutAscent, point.getSpeed());
            }

            // Writes only points whose flag changes, so a second call with the same point objects
            // makes no database writes.
            if (point.isPaused() != ascentLocation) {
                point.setPaused(ascentLocation);
                database.updateLocation(point);
            }
            previous = point;
        }
        database.close();

        // Total time includes the climbing steps, unlike durationWithoutAscent.
        duration = last.getTime() - first.getTime();
        // Metres per millisecond times 1000 gives m/s. Example: altitudes 100, 110, 105 m at 0,
        // 20000, 30000 ms with steps of 50 and 30 m give ascent 10, descent 5, distance 80 and
        // duration 30000, so avgSpeed is 80000/30000, about 2.67; only the second step counts
        // without ascent, 30 m over 10000 ms, so avgSpeedWithoutAscent is 3. A single point gives
        // duration 0, and the guard yields 0 instead of dividing by zero.
        avgSpeed = duration > 0 ? distance * 1000f / duration : 0;
        avgSpeedWithoutAscent = durationWithoutAscent > 0 ? distanceWithoutAscent * 1000f / durationWithoutAscent : 0;
        // every climbing step is ascent, every descending one is not
        ascentWithoutAscent = 0;
        descentWithoutAscent = descent;
        // The run's date becomes the first point's time, replacing the creation date set by the
        // constructor.
        setDate(new Date(first.getTime()));

        // A name already set is kept; only an empty or null one is looked up from the first point.
        if (TextUtils.isEmpty(locationName)) {
            locationName = LocationUtils.getAddress(context, first.getLatitude(), first.getLongitude());
        }
        statisticsComputed = 1;
    }

    /**
     * Decodes twice: the first pass with inJustDecodeBounds reads only the size into options, and
     * the second decodes with the chosen power-of-two sample size.
     */
    public Bitmap loadScaledBitmap(float density) {
        // dp to pixels: density 2 asks for 640 px.
        int width = (int) (PICTURE_WIDTH * density);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        // halves the picture while it stays at least as wide as asked
        options.inSampleSize = 1;
        // Example: 3000 px wide with 640 asked: 3000/2 = 1500 and 3000/4 = 750 pass, 3000/8 = 375
        // fails, so inSampleSize 4 gives a 750 px picture.
        while (options.outWidth / (options.inSampleSize * 2) >= width)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photoPath, options);
    }

    /**
     * Resolves through the app context, so callers need no Context; an unknown stored number gives
     * the OTHER label.
     */
    public String getSportTypeLabel() {
        return JalvonexAndroid.getAppContext().getString(getSportTypeValue().labelRes);
    }

    /**
     * Unknown weather numbers give the UNKNOWN label.
     */
    public String getWeatherLabel() {
        return JalvonexAndroid.getAppContext().getString(getWeatherConditionValue().labelRes);
    }

    public String describeSnowCondition() {
        return JalvonexAndroid.getAppContext().getString(getSnowCondition().labelRes);
    }

    /**
     * Icons take the caller's Context, unlike the labels.
     */
    public Drawable getSportIcon(Context context) {
        return ContextCompat.getDrawable(context, getSportTypeValue().iconRes);
    }

    public Drawable getSportIconActive(Context context) {
        return ContextCompat.getDrawable(context, getSportTypeValue().activeIconRes);
    }

    public Drawable getWeatherIcon(Context context) {
        return ContextCompat.getDrawable(context, getWeatherConditionValue().iconRes);
    }

    /**
     * Converts on each call; the raw number stays in the field, so after setSportTypeNumber(9) the
     * field keeps 9 and this returns OTHER.
     */
    public SportType getSportTypeValue() {
        return SportType.fromNumber(sportTypeNumber);
    }

    /**
     * Stores the enum's number, the form the table and the backend use.
     */
    public void setSportType(SportType sportType) {
        sportTypeNumber = sportType.number;
    }

    public SnowCondition getSnowCondition() {
        return SnowCondition.fromNumber(snowConditionNumber);
    }

    public void setSnowCondition(SnowCondition snowCondition) {
        snowConditionNumber = snowCondition.number;
    }

    public WeatherCondition getWeatherConditionValue() {
        return WeatherCondition.fromNumber(weatherConditionNumber);
    }

    public void setWeatherConditionValue(WeatherCondition weatherCondition) {
        weatherConditionNumber = weatherCondition.number;
    }

    /**
     * Formats in the device's current zone, with that zone's offset written into the text.
     */
    public void setDate(Date date) {
        dateString = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public String getDateString() {
        return dateString;
    }

    /**
     * Stored unchecked; text not in DATE_FORMAT only shows up when toBackendModel cannot parse it.
     */
    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Read by neither backend conversion; only the copy constructor carries it over.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public int getRecordingFlag() {
        return recordingFlag;
    }

    public void setRecordingFlag(int recordingFlag) {
        this.recordingFlag = recordingFlag;
    }

    public float getAscent() {
        return ascent;
    }

    public void setAscent(float ascent) {
        this.ascent = ascent;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public float getAvgSpeedWithoutAscent() {
        return avgSpeedWithoutAscent;
    }

    public void setAvgSpeedWithoutAscent(float avgSpeedWithoutAscent) {
        this.avgSpeedWithoutAscent = avgSpeedWithoutAscent;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public float getDescent() {
        return descent;
    }

    public void setDescent(float descent) {
        this.descent = descent;
    }

    public int getDeletedFlag() {
        return deletedFlag;
    }

    /**
     * Only 1 is sent as deleted.
     */
    public void setDeletedFlag(int deletedFlag) {
        this.deletedFlag = deletedFlag;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistanceWithoutAscent() {
        return distanceWithoutAscent;
    }

    public void setDistanceWithoutAscent(float distanceWithoutAscent) {
        this.distanceWithoutAscent = distanceWithoutAscent;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDurationWithoutAscent() {
        return durationWithoutAscent;
    }

    public void setDurationWithoutAscent(long durationWithoutAscent) {
        this.durationWithoutAscent = durationWithoutAscent;
    }

    public long getLastModification() {
        return lastModification;
    }

    public void setLastModification(long lastModification) {
        this.lastModification = lastModification;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public float getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(float maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getMaxSpeedWithoutAscent() {
        return maxSpeedWithoutAscent;
    }

    public void setMaxSpeedWithoutAscent(float maxSpeedWithoutAscent) {
        this.maxSpeedWithoutAscent = maxSpeedWithoutAscent;
    }

    public float getMinAltitude() {
        return minAltitude;
    }

    public void setMinAltitude(float minAltitude) {
        this.minAltitude = minAltitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSnowConditionNumber() {
        return snowConditionNumber;
    }

    /**
     * Any number is kept; getSnowCondition reads one outside 0 to 3 as UNKNOWN.
     */
    public void setSnowConditionNumber(int snowConditionNumber) {
        this.snowConditionNumber = snowConditionNumber;
    }

    public int getSportTypeNumber() {
        return sportTypeNumber;
    }

    public void setSportTypeNumber(int sportTypeNumber) {
        this.sportTypeNumber = sportTypeNumber;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * The file at this path is what loadScaledBitmap decodes.
     */
    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPictureId() {
        return pictureId;
    }

    /**
     * Sent as it is by toBackendModel and filled by fromBackendModel.
     */
    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public int getWeatherConditionNumber() {
        return weatherConditionNumber;
    }

    public void setWeatherConditionNumber(int weatherConditionNumber) {
        this.weatherConditionNumber = weatherConditionNumber;
    }

    public float getAscentWithoutAscent() {
        return ascentWithoutAscent;
    }

    public void setAscentWithoutAscent(float ascentWithoutAscent) {
        this.ascentWithoutAscent = ascentWithoutAscent;
    }

    public float getDescentWithoutAscent() {
        return descentWithoutAscent;
    }

    public void setDescentWithoutAscent(float descentWithoutAscent) {
        this.descentWithoutAscent = descentWithoutAscent;
    }

    public int getStatisticsComputed() {
        return statisticsComputed;
    }

    /**
     * Not sent to the backend; updateLocations sets it to 1.
     */
    public void setStatisticsComputed(int statisticsComputed) {
        this.statisticsComputed = statisticsComputed;
    }
}
