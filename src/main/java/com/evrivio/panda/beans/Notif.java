/*
 * Serializable holder for what is needed to build one notification: its texts, target intent, id,
 * count, actions, optional large image, room and several display flags. Callers fill it through
 * setters. The lines list has no setter, so callers add entries to the list that getLines returns.
 */
package com.evrivio.panda.beans;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Notif implements Serializable {

    /**
     * Fixed serial version, so serialized forms stay compatible as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 5066100488304101816L;
    private Intent intentTo;
    private String contentText;
    private String contentTitle;
    /**
     * Created empty and never replaced, so getLines never returns null.
     */
    private List<String> lines = new ArrayList<String>();
    private int id;
    private int number = 0;
    /**
     * Null until setActions is called.
     */
    private NotificationCompat.Action[] actions;
    private Room room;

    /**
     * Null means the notification has no large image.
     */
    private Bitmap largeImage = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public Intent getIntentTo() {
        return intentTo;
    }

    public void setIntentTo(Intent intentTo) {
        this.intentTo = intentTo;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isService() {
        return isService;
    }

    public void setService(boolean isService) {
        this.isService = isService;
    }

    /**
     * Defaults to false; like the other flags here, it changes only through its setter.
     */
    private boolean isService = false;

    /**
     * Returns the live list itself, so entries that callers add become the notification's lines.
     */
    public List<String> getLines() {
        return lines;
    }

    /**
     * Defaults to false.
     */
    private boolean onlyAlertOnce = false;

    public boolean isOnlyAlertOnce() {
        return onlyAlertOnce;
    }

    public void setOnlyAlertOnce(boolean onlyAlertOnce) {
        this.onlyAlertOnce = onlyAlertOnce;
    }

    public Bitmap getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(Bitmap largeImage) {
        this.largeImage = largeImage;
    }

    /**
     * Defaults to false.
     */
    private boolean showPopup = false;

    public boolean isShowPopup() {
        return showPopup;
    }

    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
    }

    /**
     * Defaults to false.
     */
    private boolean wearReply = false;

    public boolean isWearReply() {
        return wearReply;
    }

    public void setWearReply(boolean wearReply) {
        this.wearReply = wearReply;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public NotificationCompat.Action[] getActions() {
        return actions;
    }

    public void setActions(NotificationCompat.Action[] actions) {
        this.actions = actions;
    }
}
