package com.evrivio.panda.room;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evrivio.panda.database.dao.RoomsMsgsSendDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;

import org.json.JSONObject;

/**
 * Sends chat messages. Started with a "msg" extra it sends that message (room, msg, type, tmpid,
 * friend); started bare it resends the messages queued while there was no connection. A message
 * that finds no connection is queued; one the server answered leaves the queue.
 */
public class ChatService extends IntentService {

    public ChatService() {
        super("ChatService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RoomsMsgsSendDAO dao = new RoomsMsgsSendDAO(this);
        // A null intent or one without "msg" means a resend of the queue.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey("msg")) {
            for (ChatMsg msg : dao.load()) {
                send(dao, msg);
            }
        } else {
            ChatMsg msg = new ChatMsg();
            msg.setTmpid(extras.getLong("tmpid"));
            // Some callers put the room as a long, others as an int.
            msg.setRoom(((Number) extras.get("room")).longValue());
            msg.setMsg(extras.getString("msg"));
            // Defaults to "T" when the caller gives no type.
            msg.setType(extras.getString("type", "T"));
            msg.setFriend(extras.getString("friend"));
            send(dao, msg);
        }
    }

    /**
     * Runs the request on this worker thread (off the main thread ClientWeb does not go async).
     */
    private void send(final RoomsMsgsSendDAO dao, final ChatMsg msg) {
        ClientParams params = new ClientParams("chat", "send");
        // Values travel as text, e.g. room 12 as "12".
        params.setValue("room", msg.getRoom());
        params.setValue("msg", msg.getMsg());
        params.setValue("type", msg.getType());
        params.setValue("tmpid", msg.getTmpid());
        // friend is only sent when set.
        if (msg.getFriend() != null) {
            params.setValue("friend", msg.getFriend());
        }

        ClientWeb client = new ClientWeb(this, new ICallbackClientWeb() {
            @Override
            public void success(JSONObject json) {
                // Removal is by temp id, whether the message came from the queue or from the
                // intent.
                dao.remove(msg.getTmpid());
            }

            @Override
            public void asyncSuccess(JSONObject json) {
            }

            @Override
            public void error(ClientStatus status) {
                Log.v("TALK", "ChatService: " + status);
                // Only NO_CONNECTION queues the message; other errors are just logged and the
                // message is dropped.
                if (status == ClientStatus.NO_CONNECTION) {
                    dao.add(msg);
                }
            }
        }, params);
        // Synchronous, so each request finishes before onHandleIntent returns and the service
        // moves on or stops.
        client.setAsync(false);
        client.execute();
    }
}
