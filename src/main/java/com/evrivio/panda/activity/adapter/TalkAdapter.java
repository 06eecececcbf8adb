/*
 * A BaseAdapter base that keeps the Context passed to its constructor for subclasses.
 */
package com.evrivio.panda.activity.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class TalkAdapter extends BaseAdapter {

	protected final Context context;

	public TalkAdapter(Context context) {
		super();
		this.context = context;
	}
	
}
