/*
 * TextView subclass with no behaviour of its own; its three constructors pass straight to
 * TextView, so it can be built in code or inflated from layout XML.
 */
package com.evrivio.panda.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The sender's nick shown above a message from another user.
 */
public class TitleMsgTextView extends TextView
{
	public TitleMsgTextView(final Context context)
	{
		super(context);
	}

	public TitleMsgTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TitleMsgTextView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
