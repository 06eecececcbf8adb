package com.evrivio.panda.beans;

import android.content.Context;

import com.evrivio.panda.R;

/**
 * Another user's profile as read from Firebase; gender is "M", "F" or absent.
 */
public class Profile {

    private String code;
    private String nick;
    private String name;
    private String desc;
    private String gender;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The gender as display text; any value other than "M" or "F" shows as unknown.
     */
    public String getGenderDesc(Context context) {
        // Comparing from the literal means a null gender falls through to unknown.
        if ("M".equals(gender)) {
            return context.getString(R.string.profile_gender_male);
        } else if ("F".equals(gender)) {
            return context.getString(R.string.profile_gender_female);
        }
        return context.getString(R.string.profile_gender_unknown);
    }

    /**
     * The description, or a placeholder text when there is none.
     */
    public String getDescDesc(Context context) {
        // A description of only whitespace counts as none.
        if (desc == null || desc.trim().isEmpty()) {
            return context.getString(R.string.profile_no_description);
        }
        return desc;
    }
}
