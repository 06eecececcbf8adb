/*
 * Plain holder for one room member: four string fields, each with a getter and setter that store
 * and return the value as given, with no checks, defaults or copying, so every field stays null
 * until it is set.
 */
package com.evrivio.panda.beans;

/**
 * A room member; color is the nick colour as hex without '#', or null.
 */
public class User {

    private String code;
    private String name;
    private String nick;
    private String color;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
