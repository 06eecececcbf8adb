/*
 * Renders one chat message row. Messages from the signed-in user go in the right-hand balloon, and
 * other users' messages go in the left-hand balloon with an avatar and nick. setMsg stores the
 * message and rebuilds the row, so the same view can be reused for different messages; doLayout
 * first clears the timer icon and date text. Media messages (types I, A, V) show an image instead
 * of text, and text is rendered as HTML with emoticon images supplied by imgGetter. setAdapter
 * must be called before a message from another user is set, because the left branch asks the
 * adapter whether the room is private.
 */
package com.evrivio.panda.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.ImageActivity;
import com.evrivio.panda.activity.adapter.RoomAdapter;
import com.evrivio.panda.images.ImageManager;
import com.evrivio.panda.utils.DateUtils;
import com.evrivio.panda.utils.Utils;
import com.evrivio.panda.view.TitleMsgTextView;

public class RoomItem
    extends LinearLayout
{

    private boolean publicRoom = false;

    private RoomMsg msg;
    private ImageView country;

    private TextView msgView;
    private TextView date;
    private ImageView msgImg;
    private ProgressBar msgPrg;
    private Context context;

    private RelativeLayout.LayoutParams dateParams;

    private ImageView timerIcon;

    /**
     * Code of the signed-in user, read at construction and compared with each message's user to
     * choose the side.
     */
    private String user;

    private TitleMsgTextView title;
    private ImageView userImg;

    /**
     * Grey used for the nick when the message has no color or an unparsable one.
     */
    private static int defaultColor = Color.parseColor( "#999999" );

    private RoomAdapter adapter;

    /**
     * Supplies drawables for img tags in message HTML. A source known to RoomTextUtil.getEmoticon
     * becomes that resource scaled to a 64dp square; any other source yields null.
     */
    private Html.ImageGetter imgGetter = new Html.ImageGetter()
    {
        @Override
        public Drawable getDrawable( String source )
        {
            Integer icon = RoomTextUtil.getEmoticon( source );
            Drawable drawable = null;
            if( icon == null )
            {
                drawable = null;
            }
            else
            {
                int size = Utils.DipToPixel( context, 64 );
                drawable = getResources().getDrawable( icon );
                drawable.setBounds( 0, 0, size, size );
            }

            return drawable;
        }
    };

    public RoomItem( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        this.context = context;
        this.user = Utils.getUserCode( context );
    }

    public RoomMsg getMsg()
    {
        return msg;
    }

    public void setMsg( RoomMsg msg )
    {
        this.msg = msg;
        doLayout();
    }

    private void doLayout()
    {

        // The row is reused, so leftovers from the previous message are cleared first; a timer
        // icon added earlier would otherwise stay visible.
        if( timerIcon != null )
        {
            timerIcon.setVisibility( View.GONE );

        }
        if( date != null )
        {
            date.setText( "" );

        }

        // A message whose user matches the signed-in user fills the right side, and any other
        // non-null user fills the left side. A null user fills neither side.
        if( user.equals( msg.getUser() ) )
        {

            msgView = (TextView) findViewById( R.id.msg_right );
            msgView.setVisibility( View.VISIBLE );

            msgImg = (ImageView) findViewById( R.id.img_right );
            msgImg.setVisibility( View.GONE );

            msgPrg = (ProgressBar) findViewById( R.id.img_right_prg );

            findViewById( R.id.img_right_prg_layout ).setVisibility( View.GONE );
            // The row's tag holds the message, which matches what a click handler that reads the
            // tag as a RoomMsg expects.
            setTag( msg );

            if( isMedia() )
            {
                if( msg.getType().equals( "I" ) )
                {
                    image( msg.getUser() );
                }

                // Only media with a positive id gets a date view. A zero or negative id hides the
                // image, shows the progress layout and registers the progress bar on the message
                // through setProgressView.
                if( msg.getId() > 0 )
                {

                    createDateView(
                        msgImg,
                        (RelativeLayout) findViewById( R.id.room_item_right_balloon ),
                        DateUtils.formatDate( getContext(), msg.getDate() ), false );

                }
                else
                {

                    msgImg.setVisibility( View.GONE );
                    findViewById( R.id.img_right_prg_layout ).setVisibility( View.VISIBLE );
                    msgPrg.setProgress( msg.getProgress() );
                    msg.setProgressView( msgPrg );

                }
            }
            else
            {
                msgView.setText( Html.fromHtml( msg.getMessage(), imgGetter, null ) );

                // Text with an id of zero or more, or of type "E", gets a plain date view. A
                // negative id on any other type adds the timer icon; for example, id -5000 of type
                // "T" shows the timer.
                if( !(msg.getId() < 0) || msg.getType().equals( "E" ) )
                {

                    createDateView(
                        msgView,
                        (RelativeLayout) findViewById( R.id.room_item_right_balloon ),
                        DateUtils.formatDate( getContext(), msg.getDate() ), false );

                }
                else
                {

                    createDateView(
                        msgView,
                        (RelativeLayout) findViewById( R.id.room_item_right_balloon ),
                        DateUtils.formatDate( getContext(), msg.getDate() ), true );
                }

            }
        }
        else if( msg.getUser() != null )
        {
            userImg = (ImageView) findViewById( R.id.user_img_left );
            userImg.setVisibility( View.VISIBLE );
            ImageManager.profileCircle( getContext(), msg.getUser(), userImg );

            title = (TitleMsgTextView) findViewById( R.id.title_left );

            // Private rooms hide the nick, and this call needs the adapter to have been set
            // already.
            if( adapter.isPrivate() )
                title.setVisibility( View.GONE );
            else
            {
                title.setVisibility( View.VISIBLE );
                title.setText( msg.getNick() );

                if( msg.getColor() != null && !msg.getColor().isEmpty() )
                {
                    try
                    {
                        // Colors arrive without a leading '#': "FF0000" becomes "#FF0000". Any
                        // parse failure falls back to the default grey.
                        title.setTextColor( Color.parseColor( "#" + msg.getColor() ) );
                    }
                    catch( Exception e )
                    {
                        title.setTextColor( defaultColor );
                    }
                }
                else
                    title.setTextColor( defaultColor );
            }

            msgView = (TextView) findViewById( R.id.msg_left );
            msgView.setVisibility( View.VISIBLE );
            msgImg = (ImageView) findViewById( R.id.img_left );
            msgImg.setVisibility( View.GONE );
            country = (ImageView)findViewById( R.id.user_country );
            country.setVisibility( View.GONE );
            // Because the row is reused, the country icon is cleared and hidden on each layout and
            // becomes visible only when the message carries a country.
            country.setImageResource( 0 );

            setTag( msg );
            if( isMedia() )
            {
                if( msg.getType().equals( "I" ) )
                {
                    image( msg.getUser() );
                }
                createDateView(
                    msgImg,
                    (RelativeLayout) findViewById( R.id.room_item_left_balloon ),
                    DateUtils.formatDate( getContext(), msg.getDate() ), false );
            }
            else
            {
                msgView.setText( Html.fromHtml( msg.getMessage(), imgGetter, null ) );
                createDateView(
                    msgView,
                    (RelativeLayout) findViewById( R.id.room_item_left_balloon ),
                    DateUtils.formatDate( getContext(), msg.getDate() ), false );
            }

            if(msg.getCountry() != null)
                country.setVisibility( View.VISIBLE );

        }

        // Type "E" messages are redrawn in bold italic by wrapping the current text. This runs
        // after either branch, so it acts on whichever msgView was found last.
        if( msg.getType().equals( "E" ) && msgView != null )
        {
            msgView.setText( Html.fromHtml( "<b><I>" + msgView.getText() + "</i></b>" ) );
        }

    }

    private boolean isMedia()
    {
        return msg.getType().equals( "I" ) || msg.getType().equals( "A" )
            || msg.getType().equals( "V" );
    }

    public String getUserCode()
    {
        return msg.getUser();
    }

    private void image( String user )
    {
        msgImg.setVisibility( View.VISIBLE );
        msgView.setVisibility( View.GONE );

        // A click opens ImageActivity only for images with a positive id and a non-empty message
        // text.
        if( msg.getId() > 0 && !"".equals( msg.getMessage() ) )
        {

            msgImg.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    // The image key is the user code followed by the message text; for example,
                    // user "u1" and message "abc" give "u1abc". The thumbnail below is loaded with
                    // the same key.
                    String id = user + msg.getMessage();

                    Intent in = new Intent( getContext(), ImageActivity.class );
                    in.putExtra( "ID", id );
                    in.putExtra( "type", "R" );
                    getContext().startActivity( in );
                }
            } );

        }

        // An empty message text shows a placeholder image. Otherwise the image is fetched at a
        // size computed for half the screen.
        if( "".equals( msg.getMessage() ) )
        {
            msgImg.setImageResource( R.drawable.no_image );
        }
        else
        {
            // The cast requires this view to have been created with an Activity context.
            int sizeToDownload = Utils.getSizeToDownloadForHalfScreen( (Activity) context );
            ImageManager.img( getContext(), user + msg.getMessage(), sizeToDownload, msgImg );
        }
    }

    public ImageView getUserImg()
    {
        return userImg;
    }

    /**
     * Builds layout params that place a view below toBottom with small margins. Only when timer is
     * true does it remove any date view from this layout and add a timer icon to parent with those
     * params.
     */
    private void createDateView( View toBottom, RelativeLayout parent, String data, boolean timer )
    {

        dateParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
                                                      LayoutParams.WRAP_CONTENT );

        dateParams.addRule( RelativeLayout.BELOW, toBottom.getId() );
        dateParams.topMargin = 3;
        dateParams.leftMargin = 2;

        if( timer )
        {
            if( date != null )
            {
                date.setText( "" );
                removeView( date );
            }
            // The new icon is stored in timerIcon so the next doLayout hides it.
            timerIcon = new ImageView( context );
            timerIcon.setBackgroundResource( R.drawable.timer );
            parent.addView( timerIcon, dateParams );
        }
    }

    public RoomAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * The adapter must be non-null, since its privacy flag is read immediately.
     */
    public void setAdapter( RoomAdapter adapter )
    {
        this.adapter = adapter;
        publicRoom = !adapter.isPrivate();
    }

}
