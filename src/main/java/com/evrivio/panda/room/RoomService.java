/*
 * Opens a room from a notification: it builds a Room from the intent's room id, type and name
 * extras, passes it to RoomUtils.startRoom and then stops itself. Any exception is logged and the
 * service still stops. Binding returns null.
 */
package com.evrivio.panda.room;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evrivio.panda.beans.Room;

public class RoomService
    extends Service
{

    @Override
    public void onStart( Intent intent, int startId )
    {
        try
        {
            Room room = new Room();
            // A missing room extra yields id -1.
            room.setId( intent.getIntExtra( "room", -1 ) );
            room.setType( intent.getStringExtra( "type" ) );
            room.setName( intent.getStringExtra( "name" ) );
            Log.v("TALK", "Vai abrir pela notificação: "+room.getId());
            RoomUtils.startRoom( this, room,true );
        }
        catch( Exception ex )
        {
            Log.e( "TALK", "Erro", ex );
        }
        stopSelf();
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
}
