/*
 * An abstract TalkAdapter that adds a firstUsers set of strings and two hooks, calculateFirstUsers
 * and groupBy, which do nothing unless a subclass overrides them.
 */
package com.evrivio.panda.activity.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrivio.panda.beans.User;

import java.util.HashSet;
import java.util.List;

public abstract class GroupAdapter extends TalkAdapter {
	
	protected HashSet<String> firstUsers = new HashSet<String>();

	public GroupAdapter(Context context) {
		super(context);
	}

	protected void calculateFirstUsers(List<User> values) {
		
		
	}

	protected void groupBy(LinearLayout groupLayout, ViewGroup parent, User user, int position) {
		
		
	}

}
