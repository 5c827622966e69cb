/*
 * Holds the app's user settings and progress state in one shared in-memory object, loads and saves
 * them as key/value pairs in a private SharedPreferences file, and can export a readable copy as a
 * CSV file. Callers obtain the object through getInstance; passing a new Context reloads every
 * field from storage, replacing values changed in memory but not yet saved. Setters only change
 * memory, so save or saveSettings must be called to persist them, and load and saveSettings must
 * use matching keys. Several points in time are held as int seconds since the epoch, with 0
 * meaning not set.
 */
package com.cysario.smartactive.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import com.cysario.smartactive.helpers.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class AppSettings {
    /**
     * Codes accepted by isSupportedLanguage; any other value passed to setLanguage is replaced by
     * "en".
     */
    public static final String SUPPORTED_LANGUAGES[] = new String[] {"nl", "en", "fr", "de"};

    /**
     * Created eagerly when the class loads, so getInstance finds it already set and returns this
     * same object every time.
     */
    private static AppSettings instance = new AppSettings();

    /**
     * Last number handed out by getNextNotificationCount; saved under "ni" and reloaded as 15000
     * when absent, so the first number issued on a fresh install is 15001.
     */
    private int notificationCounter = 15000;

    /**
     * The values set on these fields only last until load runs with a context; load then applies
     * its own defaults for missing keys, which differ for several of them, e.g. language becomes
     * "nl", longSeatTime 60 and longSeatTimeout 10.
     */
    private String language = "en";
    private int vibrateIntensity = 1000;
    private boolean vibrateEnabled = true;
    private int longSeatTime = 120;
    private int longSeatTimeout = 2;
    private int userMode = 0;
    private int userModeFirstRun = 0;
    private int bootCount = 0;
    private Context context;
    /**
     * Cleared by setLevel whenever the level actually changes; load restores the stored value
     * after the level, so the saved flag wins over that reset.
     */
    private boolean levelNotified = true;
    private int level = 1;
    private int levelChangeDay = 0;
    private int level5Day = 0;          // user hit level 5 on this day
    private int g7Count = 0;
    private int levelChange = 0;        // Level change value (number)

    private int lastCompileDay = 0;

    private int firstRunDay = 0;
    private int tipDate = 0;

    private int challengeDay = 0;
    private int applause = 0; // Applause received
    private boolean featureSeen = false; // User seen features view
    private boolean planShown = false; // User has seen program description
    private boolean privacyAccepted = false; // Privacy notice accepted flag
    private int adminLevel = 0;
    private boolean hasChair = false;
    /**
     * Seconds since the epoch, 0 meaning not finished; converted to and from Date by the challenge
     * finished methods.
     */
    private int challengeFinished = 0;
    /**
     * Answers for challenge days one to five, reached by day number through getChallengeAnswer and
     * setChallengeAnswer.
     */
    private int challengeDay1Answer = 0;
    private int challengeDay2Answer = 0;
    private int challengeDay3Answer = 0;
    private int challengeDay4Answer = 0;
    private int challengeDay5Answer = 0;
    private boolean pushEnabled = true;
    private int question4 = 0;     // Question 4 variant shown last
    private int pushDaysSent = 0;
    private int behaviorNotification = 0;
    private String behaviorNotificationType = null;

    /**
     * Questionnaire state; qFinished and qStarted hold whole seconds since the epoch when written
     * through their Date setters, with 0 for null.
     */
    private String qFile = "";
    private boolean qCamera = false;
    private int qFinished = 0;
    private int qStarted  = 0;
    private int qStartCount = 0;
    private boolean qConCam = false;

    private int l5Shown = 0;     // Did dashboard contain Level 5 message
    private boolean l5Vibrate = false;

    private AppSettings() {
    }

    //  Static accessor to the only instance of this class
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
        }
        // A null context keeps the current one, so callers without a context get the object as
        // last loaded; a different context triggers a full reload through setContext.
        if (context != null) {
            instance.setContext(context);
        }
        return instance;
    }

    /**
     * Maps a day number to its answer field; numbers outside 1 to 5 return 0, the same value as an
     * unanswered day.
     */
    public int getChallengeAnswer(int nr)
    {
        int ret = 0;

        switch (nr) {
            case 1:
                ret = challengeDay1Answer;
                break;
            case 2:
                ret = challengeDay2Answer;
                break;
            case 3:
                ret = challengeDay3Answer;
                break;
            case 4:
                ret = challengeDay4Answer;
                break;
            case 5:
                ret = challengeDay5Answer;
                break;
        }

        return ret;
    }

    /**
     * Numbers outside 1 to 5 match no case and are ignored without an error, so nothing is stored
     * for them.
     */
    public void setChallengeAnswer(int nr, int ans)
    {
        switch (nr) {
            case 1:
                challengeDay1Answer = ans;
                break;
            case 2:
                challengeDay2Answer = ans;
                break;
            case 3:
                challengeDay3Answer = ans;
                break;
            case 4:
                challengeDay4Answer = ans;
                break;
            case 5:
                challengeDay5Answer = ans;
                break;
        }
    }

    /**
     * User mode 0 is the default, which is also the value load uses when no mode was saved.
     */
    public boolean isDefaultUserMode() {
        return getUserMode() == 0;
    }


    public String getLanguage() {
        return language;
    }

    /**
     * Falls back to "en" when the language is null or empty, so callers always get a usable code.
     */
    public String getValidLanguage() {
        String s = getLanguage();
        return s == null || s.isEmpty() ? "en" : s;
    }

    /**
     * The check lowercases only for comparison; the string is stored as given, so "EN" is accepted
     * and kept as "EN", while null or an unknown code such as "es" becomes "en".
     */
    public void setLanguage(String language) {
        if (isSupportedLanguage(language)) {
            this.language = language;
        } else {
            this.language = "en";
        }
    }

    // Check whether language is supported: languages must be lower case
    public boolean isSupportedLanguage(String language) {
        // Null is rejected before lowercasing; the match is a plain linear scan over
        // SUPPORTED_LANGUAGES.
        if (language != null) {
            String lowercase = language.toLowerCase();
            for (int i = 0; i < SUPPORTED_LANGUAGES.length; i++) {
                if (SUPPORTED_LANGUAGES[i].equals(lowercase)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Apply locale to resources
    public void applyLocale() {
        // Does nothing when the default locale already has this language, e.g. stored "de" on a
        // device whose default is German; otherwise it needs a context set through getInstance,
        // because the resources come from it.
        if (!getLanguage().equals(Locale.getDefault().getLanguage())) {
            Locale locale = new Locale(getLanguage());
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Changes the configuration object in place and pushes it back to the resources, then
            // sets the default locale so a later call here sees the new language and skips the
            // update.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            Locale.setDefault(locale);
        }
    }


    public int getVibrateIntensity() {
        return vibrateIntensity;
    }

    public void setVibrateIntensity(int vibrateIntensity) {
        this.vibrateIntensity = vibrateIntensity;
    }


    public int getLongSeatTime() {
        return longSeatTime;
    }

    public void setLongSeatTime(int longSeatTime) {
        this.longSeatTime = longSeatTime;
    }


    public int getLongSeatTimeout() {
        return longSeatTimeout;
    }

    public void setLongSeatTimeout(int longSeatTimeout) {
        this.longSeatTimeout = longSeatTimeout;
    }


    // Set context and reload settings when it changes
    protected void setContext(Context context) {
        // Contexts are compared with equals, so passing the same object again does not reload; the
        // first non-null context always loads.
        if (this.context == null || !this.context.equals(context)) {
            this.context = context;
            // Reloading replaces every field with the stored value or its default, discarding
            // in-memory changes not yet saved.
            load();
        }
    }


    // Load settings from preferences
    public void load() {
        // Without a context nothing is read and the current field values stay as they are.
        if (context != null) {
            // Same file name and mode as saveSettings; each key read here must match the key
            // written there for a value to survive a restart.
            SharedPreferences sharedPref = context.getSharedPreferences("BMA_SMARTCHAIR_PREF", Context.MODE_PRIVATE);

            // Language goes through setLanguage, so a stored unsupported code turns into "en"; a
            // missing key gives "nl".
            setLanguage(sharedPref.getString("lg", "nl"));
            setLongSeatTime(sharedPref.getInt("lst", 60));
            setLongSeatTimeout(sharedPref.getInt("lst_tm", 10));
            setVibrateIntensity(sharedPref.getInt("vi", 1000));
            setVibrateEnabled(sharedPref.getBoolean("avi", true));
            // setLevel clears levelNotified when the loaded level differs from the one in memory,
            // so lvl_not must stay after lvl for the stored flag to take effect.
            setLevel(sharedPref.getInt("lvl", 1));
            setLevelChangeDay(sharedPref.getInt("lvlday", 1));
            setLastCompileDay(sharedPref.getInt("lcd", 0));
            setLevelNotified(sharedPref.getBoolean("lvl_not", false));
            setLevelChange(sharedPref.getInt("lvlchg", 0));
            setUserMode(sharedPref.getInt("um", 0));
            setUserModeFirstRun(sharedPref.getInt("umf", 0));
            setBootCount(sharedPref.getInt("bc", 0));
            setFirstRunDay(sharedPref.getInt("frd", 0));
            setChallengeDay(sharedPref.getInt("cd", 0));
            // Stored as seconds; setChallengeFinishedTimestamp goes through a Date and back, which
            // keeps the same value and leaves 0 as 0.
            setChallengeFinishedTimestamp(sharedPref.getInt("cdf", 0));
            setChallengeAnswer(1, sharedPref.getInt("ca1", 0));
            setChallengeAnswer(2, sharedPref.getInt("ca2", 0));
            setChallengeAnswer(3, sharedPref.getInt("ca3", 0));
            setChallengeAnswer(4, sharedPref.getInt("ca4", 0));
            setChallengeAnswer(5, sharedPref.getInt("ca5", 0));
            setBehaviorNotification(sharedPref.getInt("bn", 0));
            setBehaviorNotificationType(sharedPref.getString("bnt", null));
            setAdminLevel(sharedPref.getInt("adlvl", 0));
            setPushEnabled(sharedPref.getBoolean("push", true));
            setPushDaysSent(sharedPref.getInt("pushds", 0));
            setHasChair(sharedPref.getBoolean("haschr", false));
            setApplause(sharedPref.getInt("applause", 0));
            setG7Count(sharedPref.getInt("g7_count", 0));
            setTipDate(sharedPref.getInt("tipdate", 0));
            setQuestion4(sharedPref.getInt("q4", 0));

            setQFile(sharedPref.getString("qfile", ""));
            setQCamera(sharedPref.getBoolean("qcam", false));
            setQStarted(sharedPref.getInt("qstarted", 0));
            setQFinished(sharedPref.getInt("qfinished", 0));
            setQStartCount(sharedPref.getInt("qstartc", 0));

            setL5Shown(sharedPref.getInt("l5shw", 0));
            setL5Vibrate(sharedPref.getBoolean("l5vib", false));
            setQConCam(sharedPref.getBoolean("qconcam", false));

            // Assigned directly because there is no setter for the counter; 15000 matches the
            // field's starting value.
            this.notificationCounter = sharedPref.getInt("ni", 15000);
            setFeatureSeen(sharedPref.getBoolean("fss", false));
            setPlanShown(sharedPref.getBoolean("lplan", false));
            setLevel5Day(sharedPref.getInt("lvl5day", 0));
            setPrivacyAccepted(sharedPref.getBoolean("privacc", false));
        }
    }

    public void save() {
        // Uses apply, which queues the write and returns at once without waiting for it.
        saveSettings(true);
    }

    /**
     * With apply true the write is queued asynchronously; with false it calls commit, which writes
     * synchronously and blocks the calling thread until done.
     */
    public void saveSettings(boolean apply) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("BMA_SMARTCHAIR_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // The finally block applies or commits the editor even if a put throws, so values put
            // before the failure are still written before the exception propagates.
            try {
                editor.putString("lg", getLanguage());
                editor.putInt("lst", getLongSeatTime());
                editor.putInt("lst_tm", getLongSeatTimeout());
                editor.putInt("vi", getVibrateIntensity());
                editor.putBoolean("avi", isVibrateEnabled());
                editor.putInt("lvl", getLevel());
                editor.putInt("lvlday", getLevelChangeDay());
                editor.putInt("lvlchg", getLevelChange());
                editor.putBoolean("lvl_not", isLevelNotified());
                editor.putInt("lcd", getLastCompileDay());
                editor.putInt("um", getUserMode());
                editor.putInt("umf", getUserModeFirstRun());
                editor.putInt("bc", getBootCount());
                editor.putInt("frd", getFirstRunDay());
                editor.putInt("cd", getChallengeDay());
                editor.putInt("cdf", getChallengeFinishedTimestamp());
                editor.putInt("ca1", getChallengeAnswer(1));
                editor.putInt("ca2", getChallengeAnswer(2));
                editor.putInt("ca3", getChallengeAnswer(3));
                editor.putInt("ca4", getChallengeAnswer(4));
                editor.putInt("ca5", getChallengeAnswer(5));
                editor.putInt("bn", getBehaviorNotificationValue());
                // A null type is passed to putString, which SharedPreferences treats as removing
                // the key, so load reads it back as null.
                editor.putString("bnt", getBehaviorNotificationType());
                editor.putInt("adlvl", getAdminLevel());
                editor.putBoolean("push", isPushEnabled());
                editor.putInt("pushds", getPushDaysSent());
                editor.putBoolean("haschr", hasChair());
                editor.putInt("applause", getApplause());
                editor.putInt("g7_count", getG7Count());
                editor.putInt("tipdate", getTipDate());
                editor.putInt("q4", getQuestion4());

                editor.putBoolean("qcam", isQCamera());
                editor.putString("qfile", getQFile());
                editor.putInt("qfinished", getQFinished());
                editor.putInt("qstarted", getQStarted());
                editor.putInt("qstartc", getQStartCount());

                editor.putInt("l5shw", getL5Shown());
                editor.putBoolean("l5vib", isL5Vibrate());
                editor.putBoolean("qconcam", isQConCam());


                // Saving the counter keeps notification numbers increasing across restarts instead
                // of starting again at 15001.
                editor.putInt("ni", notificationCounter);

                editor.putBoolean("fss", isFeatureSeen());
                editor.putBoolean("lplan", isPlanShown());
                editor.putInt("lvl5day", getLevel5Day());
                editor.putBoolean("privacc", isPrivacyAccepted());
            } finally {
                if (apply) {
                    editor.apply();
                } else {
                    editor.commit();
                }
            }
        }
    }


    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }


    // Level
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Setting the same level again leaves levelNotified unchanged; any real change clears it
        // so the change is reported once more.
        if (this.level != level) {
            this.level = level;
            setLevelNotified(false); // Level has changed, show notification
        }
    }


    // Level notification flag
    public boolean isLevelNotified() {
        return levelNotified;
    }

    public void setLevelNotified(boolean levelNotified) {
        this.levelNotified = levelNotified;
    }

    // Remember when last compile was
    public int getLastCompileDay() {
        return lastCompileDay;
    }

    public void setLastCompileDay(int lastCompileDay) {
        this.lastCompileDay = lastCompileDay;
    }


    // Update last compile day to current day
    public void updateLastCompileDay() {
        // Stores whatever DateUtils returns for the start of today; exportSettings formats this
        // value as seconds since the epoch.
        setLastCompileDay(DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
    }


    // Usermode
    public int getUserMode() {
        return userMode;
    }

    public void setUserMode(int userMode) {
        this.userMode = userMode;
    }


    // Bootcount
    public int getBootCount() {
        return bootCount;
    }

    public void setBootCount(int bootCount) {
        this.bootCount = bootCount;
    }


    // Challenge Day
    public int getChallengeDay() {
        return challengeDay;
    }

    public void setChallengeDay(int challengeDay) {
        this.challengeDay = challengeDay;
    }


    // Challenge Finished timestamp
    public int getChallengeFinishedTimestamp() {
        return challengeFinished;
    }

    // Challenge Finished timestamp
    public void setChallengeFinishedTimestamp(int timestamp) {
        // 0 means no timestamp and maps to null; otherwise seconds become milliseconds, e.g. 100
        // becomes a Date at 100000 ms, and setChallengeFinished divides it back to 100.
        Date date = timestamp == 0 ? null : new Date(timestamp * 1000L);
        setChallengeFinished(date);
    }

    // Challenge Finished, returns null until set
    public Date getChallengeFinished() {
        Date date = null;
        // 0 marks the unset state, so a stored 0 always reads back as null rather than as the
        // epoch.
        if (challengeFinished != 0) {
            date = new Date();
            date.setTime(challengeFinished * 1000L);
        }
        return date;
    }

    // Set challenge finished, reset with null date
    public void setChallengeFinished(Date challengeFinished) {
        if (challengeFinished == null) {
            this.challengeFinished = 0;
        } else {
            // Milliseconds are truncated to whole seconds, e.g. 1999 ms becomes 1; the cast keeps
            // the value only while it fits in an int, up to 2147483647 seconds.
            this.challengeFinished = (int) (challengeFinished.getTime() / 1000L);
        }
    }

    // get last value for notification for behavior
    public int getBehaviorNotificationValue() {
        return behaviorNotification;
    }

    // set last value for notification for behavior
    public void setBehaviorNotification(int behaviorNotification) {
        this.behaviorNotification = behaviorNotification;
    }

    // get type of last notification for behavior
    public String getBehaviorNotificationType() {
        return behaviorNotificationType;
    }

    // set type of last notification for behavior
    public void setBehaviorNotificationType(String behaviorNotificationType) {
        this.behaviorNotificationType = behaviorNotificationType;
    }


    // Returns admin level
    public int getAdminLevel() {
        return adminLevel;
    }

    // Set Admin Level
    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }


    /**
     * Writes a two-column CSV with a header and one setting,value pair per line; only part of the
     * stored keys are included, and several rows are formatted for reading rather than in the
     * stored form.
     */
    public void exportSettings(Context context) {

        // getExportFile deletes any earlier export and creates an empty file, so opening it in
        // append mode still starts from an empty file; null means creating it failed and nothing
        // is written.
        File file = getExportFile(context, "preferences");

        if (file != null) {
            BufferedWriter writer;

            try {
                // If the writer cannot be opened the export ends without a message, leaving the
                // newly created empty file in place.
                writer = new BufferedWriter(new FileWriter(file, true));
            } catch (IOException e) {
                return;
            }

            try {

                // Create date format for export
                java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

                StringBuilder b = new StringBuilder();

                b.append("setting").append(",");
                b.append("value");

                // Write to file
                writer.append(b);
                // Clears the builder after writing the header; every later row is built inside
                // writeRow instead.
                b.setLength(0);
                writer.newLine();

                writeRow(writer, "language", getLanguage());
                writeRow(writer, "bootcount", Integer.toString(getBootCount()));
                writeRow(writer, "longseattime", Integer.toString(getLongSeatTime()));
                writeRow(writer, "longseattimeout", Integer.toString(getLongSeatTimeout()));
                writeRow(writer, "viberate_intensity", Integer.toString(getVibrateIntensity()));
                writeRow(writer, "can_viberate", Boolean.toString(isVibrateEnabled()));
                writeRow(writer, "did_levelnotification", Boolean.toString(isLevelNotified()));
                writeRow(writer, "level_change", Integer.toString(getLevelChange()));

                Date d = new Date();
                // lastCompileDay is treated as seconds and multiplied to milliseconds; with 0 the
                // row shows the epoch moment in the device's time zone.
                d.setTime(getLastCompileDay() * 1000L);
                writeRow(writer, "last_compile_date", dateFormat.format(d));

                // Report user mode
                DeviceInfo deviceInfo = new DeviceInfo();
                // One DeviceInfo is reused to turn each stored mode number into a role name, by
                // setting its role field before each getRoleName call.
                deviceInfo.role = getUserMode();
                writeRow(writer, "usermode", deviceInfo.getRoleName());
                deviceInfo.role = getUserModeFirstRun();
                writeRow(writer, "usermode_firstunr", deviceInfo.getRoleName());

                // Add level
                writeRow(writer, "level", Integer.toString(getLevel()));

                // Add admin level
                writeRow(writer, "admin_level", Integer.toString(getAdminLevel()));

                // Write challenge day
                writeRow(writer, "challenge_day", Integer.toString(getChallengeDay()));

                // Write challenge finished
                Date challengeFinished = getChallengeFinished();
                // An unset finish time is written as an empty value rather than a formatted epoch.
                if (challengeFinished == null) {
                    writeRow(writer, "challenge_finished", "");
                } else {
                    writeRow(writer, "challenge_finished", dateFormat.format(challengeFinished));
                }

                // Write challenge answers
                writeRow(writer, "challenge_day1_answer", Integer.toString(getChallengeAnswer(1)));
                writeRow(writer, "challenge_day2_answer", Integer.toString(getChallengeAnswer(2)));
                writeRow(writer, "challenge_day3_answer", Integer.toString(getChallengeAnswer(3)));
                writeRow(writer, "challenge_day4_answer", Integer.toString(getChallengeAnswer(4)));
                writeRow(writer, "challenge_day5_answer", Integer.toString(getChallengeAnswer(5)));

                writeRow(writer, "last_behavior_notification", Integer.toString(getBehaviorNotificationValue()));
                // A null type is written as the text "null", because StringBuilder.append prints a
                // null String that way.
                writeRow(writer, "last_behavior_notification_type", getBehaviorNotificationType());

                writeRow(writer, "puhs_messages", Boolean.toString(isPushEnabled()));

                writeRow(writer, "last_shown_daily_push_message_at_the_beginning_of_the_day", Integer.toString(getPushDaysSent()));

                writeRow(writer, "has_chair", Boolean.toString(hasChair));

                writeRow(writer, "level_change_day", Integer.toString(getLevelChangeDay()));

                writeRow(writer, "applaus", Integer.toString(applause));
                writeRow(writer, "didAcceptPrivacyAlert", Boolean.toString(isPrivacyAccepted()));

            } catch (IOException e) {
                // Write errors are ignored
            } finally {
                // Close file and free resources
                try {
                    // Closing flushes the buffered rows to the file; it runs even when a write
                    // failed, and a failure to close is ignored.
                    writer.close();
                } catch (IOException e) {
                }
            }

        }

    }

    // Write preference
    protected void writeRow(BufferedWriter writer, String setting, String value) {
        // Values are joined without quoting or escaping, so each row is exactly the setting name,
        // a comma and the value text.
        StringBuilder b = new StringBuilder();
        b.append(setting).append(",");
        b.append(value);
        try {
            writer.append(b);
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Get settings export file. Creates directory as well
    protected File getExportFile(Context context, String filename) {
        File file = null;

        // Get export directory and create it if necessary
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/BMA/" + filename + ".csv");
        file.getParentFile().mkdirs();

        // Remove if already exists
        if (file.exists()) {
            file.delete();
        }

        // Create file
        try {
            // Failure to create the file returns null, which exportSettings treats as nothing to
            // write.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }


    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }


    public int getPushDaysSent() {
        return pushDaysSent;
    }

    public void setPushDaysSent(int pushDaysSent) {
        this.pushDaysSent = pushDaysSent;
    }


    public boolean hasChair() {
        return hasChair;
    }

    public void setHasChair(boolean hasChair) {
        this.hasChair = hasChair;
    }


    public int getLevelChangeDay() {
        return levelChangeDay;
    }

    public void setLevelChangeDay(int day) {
        this.levelChangeDay = day;
    }


    public int getLevel5Day() {
        return level5Day;
    }

    public void setLevel5Day(int day) {
        this.level5Day = day;
    }


    public int getUserModeFirstRun() {
        return userModeFirstRun;
    }

    public void setUserModeFirstRun(int userModeFirstRun) {
        this.userModeFirstRun = userModeFirstRun;
    }


    public int getLevelChange() {
        return levelChange;
    }

    public void setLevelChange(int levelChange) {
        this.levelChange = levelChange;
    }


    // Applause
    public int getApplause() {
        return applause;
    }

    public Date getApplauseDate() {
        // Applause uses the same seconds encoding as the challenge finish time: 0 means none and
        // maps to null.
        Date d = null;
        if (applause != 0) {
            d = new Date();
            d.setTime(applause * 1000L);
        }
        return d;
    }


    public void setApplauseDate(Date d) {
        if (d == null) {
            applause = 0;
        } else {
            // Truncates milliseconds to whole seconds, e.g. 5500 ms becomes 5; a null date resets
            // the value to 0.
            applause = (int) (d.getTime() / 1000);
        }
    }

    public void setApplause(int ts) {
        applause = ts;
    }


    public int getFirstRunDay() {
        return firstRunDay;
    }

    public void setFirstRunDay(int day) {
        this.firstRunDay = day;
    }


    // G7 counter
    public int getG7Count() {
        return g7Count;
    }

    // G7 counter
    public void setG7Count(int g7Count) {
        this.g7Count = g7Count;
    }


    // Tip Date
    public int getTipDate() {
        return tipDate;
    }

    // Tip Date
    public void setTipDate(int tipDate) {
        this.tipDate = tipDate;
    }


    // Question 4
    public int getQuestion4() {
        return question4;
    }

    // Question 4
    public void setQuestion4(int variant) {
        question4 = variant;
    }


    // Questionnaire file
    public String getQFile() {
        return qFile;
    }

    // Questionnaire file
    public void setQFile(String qFile) {
        this.qFile = qFile;
    }


    // Camera-questionnaire flag
    public boolean isQCamera() {
        return qCamera;
    }

    // Camera-questionnaire flag
    public void setQCamera(boolean qCamera) {
        this.qCamera = qCamera;
    }


    // Questionnaire last finish date
    public int getQFinished() {
        return qFinished;
    }

    // Questionnaire last finish date
    public void setQFinished(int qFinished) {
        this.qFinished = qFinished;
    }

    // Questionnaire last finish date
    public void setQFinishedDate(Date qFinished) {
        // Null clears the field to 0; otherwise milliseconds become whole seconds cast to int, the
        // same encoding load and save use for "qfinished".
        this.qFinished = qFinished != null ? (int) (qFinished.getTime() / 1000) : 0;
    }

    // Questionnaire last start date
    public int getQStarted() {
        return qStarted;
    }

    // Questionnaire last start date
    public void setQStarted(int qStarted) {
        this.qStarted = qStarted;
    }

    // Questionnaire last start date
    public void setQStartedDate(Date qStarted) {
        // Same encoding as setQFinishedDate: null gives 0, otherwise whole seconds since the
        // epoch.
        this.qStarted = qStarted != null ? (int) (qStarted.getTime() / 1000) : 0;
    }


    // Questionnaire Start Count
    public int getQStartCount() {
        return qStartCount;
    }

    // Questionnaire Start Count
    public void setQStartCount(int qStartCount) {
        this.qStartCount = qStartCount;
    }


    // Did Home Screen Contain Level 5 Message
    public int getL5Shown() {
        return l5Shown;
    }

    // Did Home Screen Contain Level 5 Message
    public void setL5Shown(int l5Shown) {
        this.l5Shown = l5Shown;
    }


    // Level 5 vibrate flag
    public boolean isL5Vibrate() {
        return l5Vibrate;
    }

    // Level 5 vibrate flag
    public void setL5Vibrate(boolean vibrate) {
        l5Vibrate = vibrate;
    }


    // Continue camera-questionnaire flag
    public boolean isQConCam() {
        return qConCam;
    }

    // Continue camera-questionnaire flag
    public void setQConCam(boolean con) {
        qConCam = con;
    }


    // Returns next notification counter value
    public int getNextNotificationCount() {
        // Pre-increments, so the first call after loading the default returns 15001 and each call
        // returns a new number; the new value is only persisted by a later save.
        return ++notificationCounter;
    }


    // Features Seen
    public boolean isFeatureSeen() {
        return featureSeen;
    }

    // Features Seen
    public void setFeatureSeen(boolean featureSeen) {
        this.featureSeen = featureSeen;
    }


    // Plan shown
    public boolean isPlanShown() {
        return planShown;
    }

    // Plan shown
    public void setPlanShown(boolean planShown) {
        this.planShown = planShown;
    }


    // Did accept privacy notice
    public boolean isPrivacyAccepted() {
        return privacyAccepted;
    }

    // Did accept privacy notice
    public void setPrivacyAccepted(boolean privacyAccepted) {
        this.privacyAccepted = privacyAccepted;
    }
}
