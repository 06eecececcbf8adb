package com.evrivio.panda.room;

/**
 * A message on its way to chat/send; kept in RoomsMsgsSendDAO's queue under its temp id while
 * there is no connection. The queue keeps no type, so a queued message is resent as "T".
 */
public class ChatMsg {

    /**
     * The server echoes this id back, and RoomActivity uses it to swap the local bubble.
     */
    private long tmpid;
    private long room;
    private String msg;
    /**
     * Default used for queued resends and when the start intent has no type.
     */
    private String type = "T";
    private String friend;

    public long getTmpid() {
        return tmpid;
    }

    public void setTmpid(long tmpid) {
        this.tmpid = tmpid;
    }

    public long getRoom() {
        return room;
    }

    public void setRoom(long room) {
        this.room = room;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }
}
