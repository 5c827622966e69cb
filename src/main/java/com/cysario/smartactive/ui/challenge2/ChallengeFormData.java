package com.cysario.smartactive.ui.challenge2;

import com.cysario.smartactive.settings.AppSettings;

/**
 * Display texts for the challenge form, shared through ChallengeManager; the submitted value
 * itself is kept in AppSettings, not here.
 */
public class ChallengeFormData {
	protected String headerText;
	protected String questionText;
	protected String imageUrl;
	protected String buttonText;
	protected String hintText;
	protected String subtitle;
	protected String title;
	protected String footerText;

	/**
	 * After clear() every field is an empty string; before the first clear() they are null.
	 */
	public void clear(){
		setHeaderText("");
		setQuestionText("");
		setHintText("");
		setTitle("");
		setImageUrl("");
		setButtonText("");
		setFooterText("");
		setSubtitle("");
	}

	/**
	 * Reads through to settings on each call, so it reflects saveSubmittedValue and reset
	 * immediately.
	 */
	public String getSavedValue() {
		return AppSettings.getInstance(null).getQFile();
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getHintText() {
		return hintText;
	}

	public void setHintText(String hintText) {
		this.hintText = hintText;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}
}
