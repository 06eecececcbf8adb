/*
 * Search criteria whose defaults mean "no filter": empty strings, false and zero. populate copies
 * into ClientParams only the criteria that differ from these defaults. It also turns the coded int
 * fields into request values: sex, marital status and an age bracket index.
 */
package com.evrivio.panda.beans;

import com.evrivio.panda.http.ClientParams;

public class SearchFilter {
	private String name = "";
	private boolean near = false;
	private boolean online = false;
	private boolean photo = false;
	private int sex = 0;
	private int marital = 0;
	private String state = "";
	private String city = "";
	private int age = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isNear() {
		return near;
	}

	public void setNear(boolean near) {
		this.near = near;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isPhoto() {
		return photo;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getMarital() {
		return marital;
	}

	public void setMarital(int marital) {
		this.marital = marital;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void populate(ClientParams params) {
		// Assumes name is non-null. An empty name sends no text parameter.
		if (name.length() > 0) {
			params.setValue("txt", name);
		}
		if (near) {
			params.setValue("near", true);
		}
		if (online) {
			params.setValue("online", true);
		}
		if (photo) {
			params.setValue("photo", true);
		}
		if (sex > 0) {
			// 1 maps to M and any other positive value maps to F, so 2 gives F.
			params.setValue("sex", sex == 1 ? "M" : "F");
		}
		if (marital > 0) {
			// Values outside 1 to 7 still send a marital parameter, with the empty string from
			// treatMarital.
			params.setValue("marital", this.treatMarital(marital));
		}
		if (state.length() > 0) {
			params.setValue("state", state);
		}
		if (city.length() > 0) {
			params.setValue("city", city);
		}
		// The index picks a pair of age bounds. For example, 1 gives ages 14 and agef 18, and 5
		// gives 51 and 999. Values above 5 add no age parameters.
		if (age > 0) {
			if (age == 1) {
				params.setValue("ages", 14);
				params.setValue("agef", 18);
			} else if (age == 2) {
				params.setValue("ages", 19);
				params.setValue("agef", 30);
			} else if (age == 3) {
				params.setValue("ages", 31);
				params.setValue("agef", 40);
			} else if (age == 4) {
				params.setValue("ages", 41);
				params.setValue("agef", 50);
			} else if (age == 5) {
				params.setValue("ages", 51);
				params.setValue("agef", 999);
			}
		}

	}

	/**
	 * Each line overwrites data only when s matches, so 1 to 7 each map to one two-letter code (4
	 * gives CA), and any other value returns the empty string.
	 */
	private String treatMarital(int s) {
		String data = "";
		data = (s == 1 ? "SO" : data);
		data = (s == 2 ? "NA" : data);
		data = (s == 3 ? "NO" : data);
		data = (s == 4 ? "CA" : data);
		data = (s == 5 ? "VI" : data);
		data = (s == 6 ? "SE" : data);
		data = (s == 7 ? "DI" : data);
		return data;
	}
}
