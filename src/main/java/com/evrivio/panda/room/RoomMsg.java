package com.evrivio.panda.room;

import android.widget.ProgressBar;

/**
 * One chat message. Messages sort by their date text (the server's time, sortable as text), then
 * by id; two messages are equal when their ids are equal. A message still waiting for the server
 * carries its negative temp id.
 */
public class RoomMsg implements Comparable<RoomMsg> {

    private long id;
    private long room;
    private String user;
    private String nick;
    private String date;
    private String type;
    private String message;
    private String color;
    private String country;
    private int progress;
    private ProgressBar progressView;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Upload progress in percent, for an image still being sent.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * The bar of the row showing this message while it uploads; set by RoomItem.
     */
    public ProgressBar getProgressView() {
        return progressView;
    }

    public void setProgressView(ProgressBar progressView) {
        this.progressView = progressView;
    }

    @Override
    public int compareTo(RoomMsg other) {
        // Both messages need a date: a null date throws here.
        int cmp = date.compareTo(other.date);
        // Within the same second the id decides, so a negative temp id sorts before the server's
        // ids.
        return cmp != 0 ? cmp : Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts. Two equal messages may differ in every other field.
        return o instanceof RoomMsg && ((RoomMsg) o).id == id;
    }

    @Override
    public int hashCode() {
        // The same mix as Long.hashCode, so equal ids give equal hashes, as equals requires.
        return (int) (id ^ (id >>> 32));
    }
}
