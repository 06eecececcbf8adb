/*
 * Handles an inline reply typed into a notification. It reads the room id, the room type and the
 * reply text from the intent's RemoteInput results, hands the text to ChatService for sending,
 * then calls RoomUtils.treatNotif for that room. Intents run one at a time on the IntentService
 * worker thread.
 */
package com.evrivio.panda.room;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

public class ReplyService
    extends IntentService
{

    public ReplyService()
    {
        this( "ReplyService" );
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     * <p/>
     * name Used to name the worker thread, important only for debugging.
     */
    public ReplyService( String name )
    {
        super( name );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {

        if( intent != null )
        {
            long room = intent.getLongExtra( "room", 0 );
            // Intents without a positive room id are dropped; the default of 0 covers a missing
            // extra.
            if( room > 0 )
            {
                String type = intent.getStringExtra( "type" );
                Bundle remoteInput = RemoteInput.getResultsFromIntent( intent );
                if( remoteInput != null )
                {
                    // The key must match the result key the notification's RemoteInput was built
                    // with.
                    String message = remoteInput.getCharSequence( "extra_voice_reply" ).toString();

                    long tmpid = getTempId();
                    Intent i = new Intent(this, ChatService.class);
                    i.putExtra("upload", false);
                    i.putExtra("msg", message);
                    i.putExtra("room", room);
                    i.putExtra("tmpid", tmpid);

                    startService(i);

                    RoomUtils.treatNotif( this, room, type );

                }
            }
        }
    }

    private synchronized long getTempId(){
        // Negating the current time in milliseconds gives a temporary id below zero; for example,
        // 5000 becomes -5000.
        return System.currentTimeMillis() * -1;
    }


}
