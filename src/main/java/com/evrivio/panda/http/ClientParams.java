package com.evrivio.panda.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One backend request: controller/action and the form values, all sent as text. With download
 * set the reply is read as bytes; with a file to upload the values go as multipart parts.
 */
public class ClientParams {
	private String controller;
	private String action;
	private Map<String, String> values;
	/**
	 * Replies are read as text unless set.
	 */
	private boolean download = false;
	private File fileUpload = null;

	public ClientParams(String controller, String action) {
		// Starts with its own empty HashMap.
		this(controller, action, new HashMap<String, String>());
	}

	/**
	 * The given map is kept, not copied: later values are added to it.
	 */
	public ClientParams(String controller, String action, Map<String, String> values) {
		this.controller = controller;
		this.action = action;
		this.values = values;
	}

	public String getController() {
		return controller;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> getValues() {
		return values;
	}

	/**
	 * Stores the value as its text, e.g. 40 as "40" and true as "true".
	 */
	public void setValue(String key, Object value) {
		// A null value is stored as the text "null"; the same key replaces the earlier value.
		values.put(key, String.valueOf(value));
	}

	/**
	 * Same as setValue.
	 */
	public void put(String key, Object value) {
		setValue(key, value);
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	/**
	 * True only when a file is set; fileUpload starts as null.
	 */
	public boolean isUpload() {
		return fileUpload != null;
	}

	public File getFileUpload() {
		return fileUpload;
	}
}
