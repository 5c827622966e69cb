/*
 * Plain holder of the contact strings. The fields start as null; clear() sets each of the eight to
 * the empty string; getSavedValue reads whatever ChallengeManager last stored as the settings file
 * value.
 */
package com.cysario.smartactive.ui.challenge2;

import com.cysario.smartactive.settings.AppSettings;

/**
 * Contact details entered in the challenge form, shared through ChallengeManager; the submitted
 * value itself is kept in AppSettings, not here.
 */
public class ChallengeFormData {
	protected String firstName;
	protected String lastName;
	protected String email;
	protected String postcode;
	protected String city;
	protected String country;
	protected String telephone;
	protected String address;

	/**
	 * Uses empty strings rather than null, so after a clear every getter returns "" and callers
	 * need no null check. ChallengeManager.reset calls this at each start and finish of an
	 * attempt.
	 */
	public void clear(){
		setFirstName("");
		setLastName("");
		setCity("");
		setTelephone("");
		setEmail("");
		setPostcode("");
		setAddress("");
		setCountry("");
	}

	/**
	 * Returns null after ChallengeManager.reset, which sets that value to null, until
	 * saveSubmittedValue stores a new one.
	 */
	public String getSavedValue() {
		return AppSettings.getInstance(null).getQFile();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
