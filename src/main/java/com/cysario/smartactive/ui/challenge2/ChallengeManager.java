/*
 * Holds the single shared state of the five-question challenge. Answer scores live in memory in a
 * map keyed 1 to 5, while attempt timestamps, the submitted value and the camera flags live in
 * AppSettings and are saved on each change. startAttempt and finishAttempt both run reset first,
 * so scores, form data and stored flags are cleared before the new timestamp is written. A pass
 * needs a total of at least 80, that is four of five correct answers.
 */
package com.cysario.smartactive.ui.challenge2;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.DateUtils;

import java.util.Date;
import java.util.HashMap;

public class ChallengeManager {
	private static String challengeTag = "CHALLENGE";
	private static ChallengeManager instance = new ChallengeManager();

	/**
	 * Maps a question index to whether its chosen answer was correct. resetScores refills keys 1
	 * to 5 with false, so getTotalScore finds a value for each key.
	 */
	private HashMap<Integer, Boolean> scores = new HashMap<>();
	private ChallengeFormData formData;

	public static ChallengeManager getInstance() {
		return instance;
	}

	private ChallengeManager() {
		resetScores();
	}

	/**
	 * check to see if the challenge is available
	 */
	public boolean isAvailable() {
		AppSettings settings = AppSettings.getInstance(null);
		int finished = settings.getQFinished();
		int started = settings.getQStarted();

		// A finish time in the past makes the challenge available; without a finish time, any
		// recorded start does.
		if(finished > 0) {
			int now = DateUtils.nowSeconds();
			return finished < now;
		}
		else {
			return started > 0;
		}
	}

	public void resetScores() {
		scores.put(1, false);
		scores.put(2, false);
		scores.put(3, false);
		scores.put(4, false);
		scores.put(5, false);
	}

	public String getChallengeUrl() {
		String url, lang = AppSettings.getInstance(null).getValidLanguage();

		switch (lang) {
			case "en":
				// The host can be overridden with the smartactive.challengehost system property.
				// Only the path differs per language, and any language other than en or de gets
				// the unprefixed path.
				url = System.getProperty("smartactive.challengehost", "https://www.vendor.example") + "/en/challenge/#wpcf7-f7676-p7674-o1";
				break;
			case "de":
				url = System.getProperty("smartactive.challengehost", "https://www.vendor.example") + "/de/challenge/#wpcf7-f9071-p9069-o1";
				break;
			default:
				url = System.getProperty("smartactive.challengehost", "https://www.vendor.example") + "/challenge/#wpcf7-f9088-p9086-o1";
				break;
		}

		return url;
	}

	public ChallengeFormData getFormData() {
		if(formData == null)
			formData = new ChallengeFormData();

		return formData;
	}

	public void setScore(Integer questionIndex, boolean correct) {
		scores.put(questionIndex, correct);
	}

	/**
	 * get the total score out of 100
	 */
	public int getTotalScore() {
		int score = 0;
		// Each correct answer adds 20, so three correct gives 60 and five gives 100. Keys outside
		// 1 to 5 are ignored.
		for(int i = 1; i <= 5; i++) {
			if(scores.get(i)) {
				score += 20;
			}
		}
		return score;
	}

	/**
	 * check to determine if the challenge is completed
	 */
	public boolean isCompleted() {
		return AppSettings.getInstance(null).isQCamera();
	}

	public void saveSubmittedValue(String submittedValue) {
		AppSettings settings = AppSettings.getInstance(null);
		settings.setQFile(submittedValue);
		settings.saveSettings(false);
	}

	public void finishAttempt() {
		reset();
		AppSettings settings = AppSettings.getInstance(null);
		settings.setQFinishedDate(new Date());
		settings.setQConCam(false);
		settings.save();
	}

	public void startAttempt() {
		reset();
		AppSettings settings = AppSettings.getInstance(null);
		settings.setQStartedDate(new Date());
		settings.setQStartCount(settings.getQStartCount() + 1);
		settings.setQConCam(false);
		settings.save();
	}

	public void reset() {
		resetScores();
		getFormData().clear();

		AppSettings settings = AppSettings.getInstance(null);
		settings.setQFile(null);
		settings.setQCamera(false);
		settings.setQStarted(0);
		settings.setQFinished(0);
		settings.setQConCam(false);
		settings.save();
	}

	public boolean canSubmit() {
		AppSettings settings = AppSettings.getInstance(null);
		return settings.isQCamera() && settings.isQConCam() && settings.getQFile() != null && !settings.getQFile().isEmpty();
	}

	public boolean isPassingScore() {
		return getTotalScore() >= 80;
	}

}
