/*
 * Every operation reloads the whole list from the preference, changes it and writes it back, so
 * nothing is cached between calls. A single static lock serialises these read-modify-write steps
 * across all instances. Only name, value, domain, path and expiry are stored; any other cookie
 * attribute is lost on the round trip.
 */
package com.evrivio.panda.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evrivio.panda.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookies kept as JSON under the "cookies" preference, so the backend session survives a restart
 * and is shared by every request's store; the logoff wipe of all preferences drops them too.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String PREF = "cookies";
	/**
	 * Static so separate instances, which all share the one preference, do not overwrite each
	 * other's writes.
	 */
	private static final Object LOCK = new Object();
	private Context context;

	public PersistentCookieStore(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the cookie with the same name, domain and path; an expired one only removes it.
	 */
	@Override
	public void addCookie(Cookie cookie) {
		synchronized (LOCK) {
			List<Cookie> list = load();
			Iterator<Cookie> it = list.iterator();
			while (it.hasNext()) {
				Cookie c = it.next();
				// TextUtils.equals treats two null domains or paths as equal, so a cookie without
				// domain replaces another without domain.
				if (c.getName().equals(cookie.getName()) && TextUtils.equals(c.getDomain(), cookie.getDomain())
						&& TextUtils.equals(c.getPath(), cookie.getPath())) {
					it.remove();
				}
			}
			// A cookie arriving already expired acts as a delete of its stored copy.
			if (!cookie.isExpired(new Date())) {
				list.add(cookie);
			}
			save(list);
		}
	}

	@Override
	public List<Cookie> getCookies() {
		synchronized (LOCK) {
			// Returns a fresh list each call; changing it does not change the stored cookies.
			return load();
		}
	}

	@Override
	public boolean clearExpired(Date date) {
		synchronized (LOCK) {
			List<Cookie> list = load();
			boolean removed = false;
			Iterator<Cookie> it = list.iterator();
			while (it.hasNext()) {
				if (it.next().isExpired(date)) {
					it.remove();
					removed = true;
				}
			}
			// The preference is written only when something was removed.
			if (removed) save(list);
			return removed;
		}
	}

	@Override
	public void clear() {
		synchronized (LOCK) {
			// Removing the preference makes the next load fall back to the empty array "[]".
			PrefsUtils.remove(context, PREF);
		}
	}

	private List<Cookie> load() {
		List<Cookie> list = new ArrayList<Cookie>();
		try {
			JSONArray array = new JSONArray(PrefsUtils.getString(context, PREF, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				BasicClientCookie c = new BasicClientCookie(o.getString("name"), o.optString("value", null));
				c.setDomain(o.optString("domain", null));
				c.setPath(o.optString("path", null));
				// Without a stored expiry the cookie has no expiry date and never counts as
				// expired.
				if (o.has("expiry")) c.setExpiryDate(new Date(o.getLong("expiry")));
				list.add(c);
			}
		} catch (JSONException e) {
			// A bad entry stops the parse; the cookies read before it are still returned.
			Log.e("TALK", "Erro ao ler cookies", e);
		}
		return list;
	}

	private void save(List<Cookie> list) {
		JSONArray array = new JSONArray();
		try {
			for (Cookie c : list) {
				JSONObject o = new JSONObject();
				o.put("name", c.getName());
				o.put("value", c.getValue());
				o.put("domain", c.getDomain());
				o.put("path", c.getPath());
				// Session cookies are saved without an expiry key.
				if (c.getExpiryDate() != null) o.put("expiry", c.getExpiryDate().getTime());
				array.put(o);
			}
		} catch (JSONException e) {
			// On error the array built so far is still saved.
			Log.e("TALK", "Erro ao gravar cookies", e);
		}
		PrefsUtils.setString(context, PREF, array.toString());
	}
}
