/*
 * Base class for cards shown in a parent LinearLayout. A subclass fills the RelativeLayout card in
 * onLayout, may react in onView, and can take itself off screen with removeCard. setCard must be
 * called before onLayout, and setParentLayout before removeCard, or those calls reach a null
 * field.
 */
package com.evrivio.panda.card;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public abstract class Card {

    protected JSONObject item;
    protected Context context;

    public Card(Context context, JSONObject item) {
        this.context = context;
        this.item = item;
    }

    public abstract void onLayout() throws Exception;

    public void onView() throws Exception {
    }

    public RelativeLayout getCard() {
        return card;
    }

    public void setCard(RelativeLayout card) {
        this.card = card;
    }

    protected RelativeLayout card;

    private LinearLayout getParentLayout() {
        return parentLayout;
    }

    public void setParentLayout(LinearLayout parentLayout) {
        this.parentLayout = parentLayout;
    }

    private LinearLayout parentLayout;

    /**
     * Casts context to Activity, so every card needs an Activity context. The inflated views are
     * attached under card.
     */
    protected void inflate(RelativeLayout card, int resource) {
        ((Activity) context).getLayoutInflater().inflate(resource, card);
    }

    void removeCard() {
        getParentLayout().removeView(getCard());
    }
}
