/*
 * Three media kinds, each carrying the one-letter code that getType returns.
 */
package com.evrivio.panda.enums;

public enum UploadType {
	IMAGE("I"), AUDIO("A"), VIDEO("V");
	
	private String t;

	private UploadType(String t) {
		this.t = t;
	}
	
	public String getType() {
		return t;
	}
}
