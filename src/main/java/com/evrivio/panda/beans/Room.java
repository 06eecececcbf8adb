package com.evrivio.panda.beans;

import java.io.Serializable;

/**
 * A chat room as stored locally: type "R" is the public room, "P" a public room made by a user and
 * "F" a private room with the friend whose code is in friend.
 */
public class Room implements Serializable {

    /**
     * Fixed so copies serialized earlier stay readable after fields change.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    /**
     * Compared as plain strings elsewhere; RoomActivity treats "F" as private.
     */
    private String type;
    private String name;
    private String friend;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }
}
