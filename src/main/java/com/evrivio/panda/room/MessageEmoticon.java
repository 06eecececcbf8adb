package com.evrivio.panda.room;

/**
 * A piece of a message: the text before an emoticon and the emoticon itself ("" for the last,
 * plain-text piece).
 */
public class MessageEmoticon {

    private String text;
    private String emoticon;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getEmoticon() {
        return emoticon;
    }

    public void setEmoticon(String emoticon) {
        this.emoticon = emoticon;
    }
}
