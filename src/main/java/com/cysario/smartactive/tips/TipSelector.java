package com.cysario.smartactive.tips;

import android.content.Context;
import android.util.Log;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The tip selector selects a tip to show to the user based on the user's sit data and the
 * tip history.
 */
public class TipSelector {
    /**
     * Decisions of the moment checks: remove the tip from the candidates, take it, or skip it.
     */
    protected static final class MomentDecision {
        /**
         * SKIP keeps a tip in the catalog, so fallbackTip can still draw it. REMOVE deletes it
         * from the catalog, so the fallback cannot draw it either.
         */
        static final int REMOVE = 0;
        static final int TAKE = 1;
        static final int SKIP = 2;
    }

    protected Context context;
    protected DailyStatistics dayRecord;
    protected TipHistory history;
    protected TipCatalog catalog;

    public static Tips.Tip pickTip(Context context) {
        // A fresh catalog and history are built on every call. Removals therefore last only for
        // this selection, and the history reflects the database as it is now.
        TipSelector ts = new TipSelector(context, new TipCatalog(), new TipHistory(context));
        return ts.chooseTip();
    }

    public TipSelector(Context context, TipCatalog catalog, TipHistory history) {
        setContext(context);
        setHistory(history);
        setCatalog(catalog);
    }


    /**
     * Helper method to set the title and message of a tip object. They are taken from the first
     * tip found for the tip's category and code; placeholder texts are used when none is found.
     *
     * @param tip The tip to setup.
     */
    protected void fillTexts(Tips.Tip tip) {
        // The first tip of the matching category supplies the texts. tip.icon holds the catalog's
        // category label (see newTip), and that label is what is passed here.
        Tips.TipCategory category = Tips.loadCategoryTips(context, "tips", tip.icon, tip.categoryId);
        if (category.tips.size() > 0) {
            Tips.Tip content = category.tips.get(0);
            tip.title = content.title;
            tip.message = content.message;
        } else {
            tip.title = "NO TITLE FOUND!";
            tip.message = "NO MESSAGE FOUND FOR " + tip.categoryId;
        }
    }

    // MAIN LOGIC
    // ----------

    /**
     * Select a tip by this object's logic, records it in the tip history and returns a new tip
     * object with it.
     *
     * @return Returns a new tip object corresponding to the selected tip.
     */
    public Tips.Tip chooseTip() {
        // Conflicts are dropped first so that neither findCandidate nor the fallback can return a
        // conflicting tip. The choice is recorded before its texts are filled.
        dropConflicts();
        Tips.Tip result = findCandidate();
        recordHistory(result);
        fillTexts(result);
        return result;
    }

    /**
     * Returns the day record of today.
     *
     * @return Returns the DailyStatistics object of today.
     */
    protected DailyStatistics getDayRecord() {
        // Only a non-null record is cached. If today has no record, each check queries again.
        if (dayRecord == null) {
            dayRecord = DailyStatistics.getForDate(context, new Date(), false);
        }
        return dayRecord;
    }

    protected Tips.Tip newTip(String tipCode) {
        Tips.Tip tip = new Tips.Tip();
        tip.categoryId = tipCode;
        // The icon field is set to the catalog's category label, not to a drawable.
        tip.icon = catalog.get(tipCode);
        return tip;
    }

    /**
     * Goes through the catalog and checks for each tip whether it should be taken, skipped or
     * removed from the candidates. The first tip that is taken and wasn't shown in the last four
     * days is returned; a taken tip that was shown in that time is removed instead.
     * If no tip is taken, a random tip from the catalog is chosen.
     *
     * @return Returns a new tip object corresponding to the first candidate tip to show, or the
     * fallback tip.
     */
    protected Tips.Tip findCandidate() {
        int result;
        // TipCatalog is a HashMap, so iteration order is unspecified. When several tips would be
        // taken, the one returned is not decided by the order of the switch cases.
        Iterator<String> itr = catalog.keyIterator();
        while (itr.hasNext()) {
            String tipCode = itr.next();
            switch (tipCode) {
                case "G7":
                    result = checkWeeklyGoal();
                    break;

                case "L2":
                    result = checkEndOfWeekTip();
                    break;

                case "L4":
                    result = checkLeisureTip();
                    break;

                case "W1":
                    result = checkActivityLevel();
                    break;

                case "D1":
                    result = checkRecentScores();
                    break;

                case "D2":
                    result = checkMorningMoment();
                    break;

                case "D3":
                    result = checkAfternoonMoment();
                    break;

                case "D4":
                    result = checkAllDayMoment();
                    break;

                default:
                    // Tips without a specific check are left in the catalog. They are never chosen
                    // here but stay available to fallbackTip.
                    result = MomentDecision.SKIP;
                    break;
            }

            // A repeated tip must wait a certain amount of days.
            if (result == MomentDecision.TAKE) {
                // Example: a tip last shown on or after DateUtils.startOfDaysAgo(4) is removed, so
                // the fallback cannot draw it either.
                if (history.wasShownWithin(tipCode, 4)) {
                    result = MomentDecision.REMOVE;   // Can't take the tip now.
                } else {
                    return newTip(tipCode);
                }
            }

            if (result == MomentDecision.REMOVE) {
                // This removes the entry from the catalog map itself, which is what fallbackTip
                // draws from.
                itr.remove();
            }
        }

        return fallbackTip();
    }

    /**
     * Returns a new tip object that the caller can use as a fallback. The tip is selected
     * randomly from the catalog.
     * <p/>
     * A tip that was shown in the last four days is drawn again, at most five times.
     *
     * @return Returns a new tip object that can be used as a last option/fallback when no specific
     * tip is found.
     */
    protected Tips.Tip fallbackTip() {
        int attempt = 0;
        Tips.Tip result = null;
        // At most five recently shown draws are rejected. On the sixth draw the tip is kept even
        // if it was shown within four days.
        while (result == null) {
            result = newTip(catalog.randomCode());
            if (history.wasShownWithin(result.categoryId, 4) && (attempt < 5)) {
                attempt++;
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns whether a tip is dropped when its category matches the category of one of the two
     * latest recorded tips. This holds for all tips except G7 and L4.
     *
     * @param tipCode The tip code to check.
     * @return Returns false for G7 and L4, or true otherwise.
     */
    protected boolean isDroppedOnSameCategory(String tipCode) {
        // G7 and L4 survive the same-category rule in dropConflicts.
        switch (tipCode) {
            case "G7":
            case "L4":
                return false;
            default:
                return true;
        }
    }


    /**
     * Goes through the catalog and removes the tips whose category matches the category of one of
     * the two latest recorded tips (see isDroppedOnSameCategory), and the tips whose conflicting partner was
     * shown in the last few days.
     */
    protected void dropConflicts() {
        String cat;
        String tipCode;

        // -----------------------------------------------------------------------------------------
        // Tips that are conflicting (or not necessarily appropriate to be shown too close to each other)
        // -----------------------------------------------------------------------------------------
        //   A-B = M3-L7, G1-G2, G4-G5, L5-L8, L8-L3, H1-H2, W2-W3, W5-W6

        String[] categories = latestCategories();

        // -----------------------------------------------------------------------------------------

        // Go through the catalog and drop items if needed.
        // Per tip code:
        // A. Drop the tip if its category is the category of one of the two latest tips.
        // B. Special cases: drop the tip if its partner was shown in the last few days.
        Iterator<String> itr = catalog.keyIterator();
        while (itr.hasNext()) {
            tipCode = itr.next();
            cat = catalog.get(tipCode);

            // A. Same category as one of the two latest tips?
            if (categories[0] != null && categories[0].equals(cat) && isDroppedOnSameCategory(tipCode)) {
                itr.remove();
                continue;
            }
            if (categories[1] != null && categories[1].equals(cat) && isDroppedOnSameCategory(tipCode)) {
                itr.remove();
                continue;
            }

            // B. Special cases
            switch (tipCode) {
                case "M3":
                    // Windows are in days and differ per pair. M3 and L7 check each other, but L5
                    // only checks L8 and L8 only checks L3.
                    removeWhen(itr, tipCode, history.wasShownWithin("L7", 3));
                    break;

                case "G1":
                    removeWhen(itr, tipCode, history.wasShownWithin("G2", 5));
                    break;
                case "G2":
                    removeWhen(itr, tipCode, history.wasShownWithin("G1", 5));
                    break;

                case "G4":
                    removeWhen(itr, tipCode, history.wasShownWithin("G5", 2));
                    break;
                case "G5":
                    removeWhen(itr, tipCode, history.wasShownWithin("G4", 2));
                    break;

                case "L7":
                    removeWhen(itr, tipCode, history.wasShownWithin("M3", 3));
                    break;
                case "L5":
                    removeWhen(itr, tipCode, history.wasShownWithin("L8", 3));
                    break;
                case "L8":
                    removeWhen(itr, tipCode, history.wasShownWithin("L3", 3));
                    break;

                case "H1":
                    removeWhen(itr, tipCode, history.wasShownWithin("H2", 5));
                    break;
                case "H2":
                    removeWhen(itr, tipCode, history.wasShownWithin("H1", 5));
                    break;

                case "W2":
                    removeWhen(itr, tipCode, history.wasShownWithin("W3", 2));
                    break;
                case "W3":
                    removeWhen(itr, tipCode, history.wasShownWithin("W2", 2));
                    break;
                case "W5":
                    removeWhen(itr, tipCode, history.wasShownWithin("W6", 3));
                    break;
                case "W6":
                    removeWhen(itr, tipCode, history.wasShownWithin("W5", 3));
                    break;
            }
        }
    }

    /**
     * Removes the current tip if wasShown is true. This method centralizes various case processings
     * in dropConflicts.
     *
     * @param tipCode   The tip that is currently checked/removed if needed.
     * @param itr       The tip iterator used in dropConflicts.
     * @param wasShown  Whether the current tip should be removed.
     */
    protected void removeWhen(Iterator<String> itr, String tipCode, boolean wasShown) {
        // Iterator.remove may be called only once per next(). Each switch case in dropConflicts
        // calls this once and then breaks.
        if (wasShown) {
            itr.remove();
        }
    }

    /**
     * Returns the categories of the two latest recorded tips.
     *
     * @return Returns an array of two elements. The first element contains the category of the
     * latest recorded tip, the second one the category of the tip before that. An element is null
     * when there is no such tip.
     */
    private String[] latestCategories() {
        // Slot 0 is the latest recorded tip and slot 1 the one before. The order comes from
        // TipHistory's newest-first loading.
        String[] categories = {null, null};
        String c0 = history.firstCode();

        // Category of the latest tip.
        if (c0 != null) {
            categories[0] = catalog.get(c0);
        }

        // Category of the tip before that.
        String c1 = history.secondCode();
        if (c0 != null) {
            categories[1] = catalog.get(c1);
        }
        return categories;
    }


    // MEMORY
    // ------

    /**
     * Saves the tip code with today's date in the tip history. Logs a debug message when the tip
     * or its code is missing.
     *
     * @param   tip
     *          The new Tip to register when shown.
     */
    public void recordHistory(Tips.Tip tip) {
        // A null tip or code is only logged. Nothing is written to tip_history.
        if (tip != null && tip.categoryId != null) {
            com.cysario.smartactive.core.data.tips.TipHistory entry = new com.cysario.smartactive.core.data.tips.TipHistory();
            entry.setTipCode(tip.categoryId);
            // The date is stored as the start of today. This is what TipHistory compares against
            // DateUtils.startOfDaysAgo.
            entry.setDate(DateUtils.startOfToday());
            entry.save(context);
        } else {
            Log.d("TIPS", "Cannot register tip in history (tip is empty)");
        }
    }

    // SETTERS
    // -------
    public void setContext(Context context) {
        this.context = context;
    }

    public void setHistory(TipHistory history) {
        this.history = history;
    }

    public void setCatalog(TipCatalog catalog) {
        this.catalog = catalog;
    }


    // WHEN to show
    // ------------

    /**
     * Decides on tip G7, which is taken at most twice. Each time it is taken, the G7 counter in the
     * settings is increased and saved.
     *
     * @return Returns the TAKE decision if G7 may be shown now. Otherwise, returns REMOVE.
     */
    private int checkWeeklyGoal() {
        int result = MomentDecision.REMOVE;
        AppSettings settings = AppSettings.getInstance(context);

        // Already shown twice? Don't consider it anymore.
        if (settings.getG7Count() >= 2) {
            return result;
        }

        // Never shown and the first run was at most three days ago?
        // Increase the tip counter.
        if (settings.getG7Count() == 0 && settings.getFirstRunDay() >= DateUtils.startOfDaysAgo(3)) {
            settings.setG7Count(1);
            settings.save();
            return MomentDecision.TAKE;
        }

        // Shown once, within the last five days but not the last four, which the repeat gate in
        // findCandidate would refuse? Increase the tip counter for the second time.
        if (settings.getG7Count() == 1 && history.wasShownWithin("G7", 5) && !history.wasShownWithin("G7", 4)) {
            settings.setG7Count(2);
            settings.save();
            return MomentDecision.TAKE;
        }

        return result;
    }

    private int checkLeisureTip() {
        // L3 in the recent history and L4 not yet?
        if (history.hasRecent("L3") && !history.hasRecent("L4")) {
            return MomentDecision.TAKE;
        }
        return MomentDecision.REMOVE;
    }

    private int checkEndOfWeekTip() {
        // The day numbers 4 and 5 follow the numbering of DateUtils.dayOfWeek.
        int day = DateUtils.dayOfWeek(new Date());

        // L2 not in the recent history and today is day 4 or 5 of the week?
        if (!history.hasRecent("L2") && (day == 4 || day == 5)) {
            return MomentDecision.TAKE;
        }
        return MomentDecision.REMOVE;
    }

    /**
     * Decides on tip W1.
     *
     * @return Returns REMOVE if the challenge manager is available while the questionnaire date is
     * not set, or if that date plus three days is not after
     * DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START).
     * Otherwise, returns TAKE.
     */
    private int checkActivityLevel() {
        AppSettings settings = AppSettings.getInstance(context);
        ChallengeManager manager = ChallengeManager.getInstance();

        // While the challenge manager is available, a questionnaire date of zero or less always
        // removes W1.
        if (manager.isAvailable() && settings.getQFinished() <= 0) {
            return MomentDecision.REMOVE;
        }

        if (DateUtils.addDays(settings.getQFinished(), 3) <= DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START)) {
            return MomentDecision.REMOVE;
        } else {
            return MomentDecision.TAKE;
        }
    }

    /**
     * Checks the scores of the past five days to decide on the first feedback tip.
     *
     * @return Returns TAKE if the five latest days had a score above 75 and at least 5 stars.
     * Otherwise, returns REMOVE.
     */
    private int checkRecentScores() {
        // Fetch the five latest days.
        List<DailyStatistics> daydata = DailyStatistics.getRecent(context, 5);

        // With fewer than five days of data, D1 is never taken.
        if ((daydata == null) || (daydata.size() < 5)) {
            return MomentDecision.REMOVE;
        }

        // Take it only if all five latest days were very good.
        for (DailyStatistics day : daydata) {
            // Example: a day with 5 stars and score 75 fails, because the score must exceed 75.
            // Score 76 with 5 stars passes.
            if ((day.getStars() < 5) || (day.getScore() <= 75)) {
                return MomentDecision.REMOVE;
            }
        }
        return MomentDecision.TAKE;
    }

    /**
     * Decides on the morning moment tip.
     *
     * @return Returns the decision of evaluateMoment for MOMENT_MORNING if today has a record with
     * 3 stars or less. Otherwise, returns REMOVE.
     */
    private int checkMorningMoment() {
        DailyStatistics today = getDayRecord();
        // The same gate appears in all three moment checks. No record for today, or more than 3
        // stars, removes the tip.
        if ((today == null) || (today.getStars() > 3)) {
            return MomentDecision.REMOVE;
        }
        return evaluateMoment(MOMENT_MORNING, 3);
    }

    /**
     * Decides on the afternoon moment tip.
     *
     * @return Returns the decision of evaluateMoment for MOMENT_AFTERNOON if today has a record
     * with 3 stars or less. Otherwise, returns REMOVE.
     */
    private int checkAfternoonMoment() {
        DailyStatistics today = getDayRecord();
        if ((today == null) || (today.getStars() > 3)) {
            return MomentDecision.REMOVE;
        }
        return evaluateMoment(MOMENT_AFTERNOON, 3);
    }

    public final static int MOMENT_MORNING = 1;
    public final static int MOMENT_AFTERNOON = 2;
    public final static int MOMENT_ALLDAY = 3;

    /**
     * Decides on the all day moment tip.
     *
     * @return Returns the decision of evaluateMoment for MOMENT_ALLDAY if today has a record with
     * 3 stars or less. Otherwise, returns REMOVE.
     */
    private int checkAllDayMoment() {
        DailyStatistics today = getDayRecord();
        if ((today == null) || (today.getStars() > 3)) {
            return MomentDecision.REMOVE;
        }
        return evaluateMoment(MOMENT_ALLDAY, 3);
    }


    /**
     * Checks whether the user sat too long in a part of the day over the recent days. An interval
     * counts when it lasts at least 1.5 times the seat time of the day's star level.
     *
     * @param moment     The moment code; one of MOMENT_MORNING, MOMENT_AFTERNOON or MOMENT_ALLDAY.
     * @param daysPassed The number of recent days to load.
     * @return Returns TAKE if a single interval was very long or every day had enough long
     * intervals, otherwise REMOVE.
     */
    public int evaluateMoment(int moment, int daysPassed) {
        // seen has three slots, one per loaded day, and every caller passes 3. With fewer than
        // three days loaded, the result is always REMOVE.
        List<DailyStatistics> daydata = DailyStatistics.getRecentFiltered(context, daysPassed, true);
        if (daydata.size() < 3) {
            return MomentDecision.REMOVE;
        }

        // Number of long intervals per day
        LevelRecord[] parameters = LevelRecord.getAllLevels(context);
        int seen[] = {0, 0, 0};
        int index = -1;
        for (DailyStatistics day : daydata) {
            index++;

            day.loadSessionBlocks(context);
            ChairSitSessions.SitSessionList intervals = day.getSessionBlocks();
            // Stars are 1-based and levels 0-based: a 1-star day uses parameters[0].
            LevelRecord today = parameters[day.getStars() - 1];
            for (ChairSitSessions.SitSession interval : intervals) {
                int c = classifyInterval(interval);

                // All intervals count for MOMENT_ALLDAY; otherwise only those in the requested
                // part of the day.
                if ((moment == MOMENT_ALLDAY) || (c == moment)) {
                    // Example: a seat time of 40 means an interval of 60 minutes or more counts as
                    // long.
                    if (interval.getDurationMinutes() >= today.getSeatTime() * 1.5) {
                        seen[index]++;

                        // A very long interval decides at once
                        // (over 360 minutes for ALLDAY, over 180 minutes otherwise).
                        if (moment == MOMENT_ALLDAY) {
                            if (interval.getDurationMinutes() > 360) {
                                return MomentDecision.TAKE;
                            }
                        } else {
                            if (interval.getDurationMinutes() > 180) {
                                return MomentDecision.TAKE;
                            }
                        }
                    }
                }
            }
        }

        // Calculate the total of long intervals over all days
        int total = 0;
        for (int c : seen) {
            total += c;
        }

        // Example with 3 days: ALLDAY needs exactly 9 long intervals and the other moments exactly
        // 6. Any other total, higher or lower, gives REMOVE.
        if ((moment == MOMENT_ALLDAY) && (total == daysPassed * 3)) {
            return MomentDecision.TAKE;
        } else if ((moment != MOMENT_ALLDAY) && (total == daysPassed * 2)) {
            return MomentDecision.TAKE;
        }

        return MomentDecision.REMOVE;
    }

    /**
     * Returns which part of day an interval falls into.
     *
     * @param   interval
     *          The interval to be evaluated for MOMENT_MORNING or MOMENT_AFTERNOON.
     *
     * @return  Returns MOMENT_AFTERNOON if the interval began at or after 12h and ended after 12h.
     *          Otherwise, MOMENT_MORNING is returned.
     */
    protected int classifyInterval(ChairSitSessions.SitSession interval) {
        int result = MOMENT_MORNING;

        // Did the interval begin at or after noon and end after it?
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        // begin and end are in seconds. The 1000L keeps the multiplication in long, because
        // current epoch seconds times 1000 exceed the int range.
        date.setTime(interval.begin * 1000L);
        calendar.setTime(date);
        // Only the hour is changed, so the boundary keeps the minutes and seconds of the
        // interval's begin time.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        if (!date.before(calendar.getTime())) {
            date.setTime(interval.end * 1000L);
            if (date.after(calendar.getTime())) {
                result = MOMENT_AFTERNOON;
            }
        }
        return result;
    }

    /**
     * Logs the decisions for the three MOMENT conditions. The results can be seen with the
     * adb tool.
     */
    public void logMoments() {
        int result;

        // Each call loads three days of session blocks. This method only logs and changes no
        // state.
        result = evaluateMoment(MOMENT_ALLDAY, 3);
        Log.d("TIPS", "MOMENT_ALLDAY: " + decisionName(result));

        result = evaluateMoment(MOMENT_MORNING, 3);
        Log.d("TIPS", "MOMENT_MORNING: " + decisionName(result));

        result = evaluateMoment(MOMENT_AFTERNOON, 3);
        Log.d("TIPS", "MOMENT_AFTERNOON: " + decisionName(result));
    }

    /**
     * Helper function to make logging easier.
     *
     * @param   decision
     *          A MomentDecision value that will be named.
     *
     * @return  Returns a String with a readable name (if the decision code isn't found; a "?").
     */
    public String decisionName(int decision) {
        switch (decision) {
            case MomentDecision.REMOVE:
                return "REMOVE";

            case MomentDecision.TAKE:
                return "TAKE";

            case MomentDecision.SKIP:
                return "SKIP";

            default:
                return "?";
        }
    }
}
