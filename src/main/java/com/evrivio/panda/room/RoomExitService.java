package com.evrivio.panda.room;

import android.app.IntentService;
import android.content.Intent;

import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.SilentCallback;

/**
 * Leaves a room from a notification action: clears its notification, tells the server, then
 * deletes it locally.
 */
public class RoomExitService
    extends IntentService
{

    public RoomExitService()
    {
        this( "RoomExitService" );
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     * <p/>
     * name Used to name the worker thread, important only for debugging.
     */
    public RoomExitService( String name )
    {
        super( name );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {

        if( intent != null )
        {
            long room = intent.getLongExtra( "room", 0 );
            String type = intent.getStringExtra("type");
            // Missing or zero room ids are ignored, so nothing is sent or removed.
            if( room > 0 )
            {

                RoomUtils.treatNotif( this, room, type );

                /* Invoca a saída da sala */
                ClientParams params = new ClientParams( "rooms", "leave" );
                params.setValue( "room", room );
                ClientWeb clientWeb = new ClientWeb( this, new SilentCallback(), params );
                // Up to a looping count of 5 is requested; the local row is removed without
                // waiting for the result.
                clientWeb.setLooping( 5 );
                clientWeb.execute();

                /* Remove a sala do banco */
                RoomsDAO dao = new RoomsDAO(this);

                dao.remove(room);

            }
        }
    }

}
