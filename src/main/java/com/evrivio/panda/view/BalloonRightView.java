/*
 * Paints a speech-balloon background behind a RelativeLayout, mirrored from the left-pointing
 * variant so the triangular pointer sits on the right edge. The constructors store the context and
 * install an inline Drawable. At each draw, that drawable converts 1, 10 and 5 dp to pixels with
 * the display metrics, builds a closed path from its bounds, and then draws an outline followed by
 * a fill.
 */
package com.evrivio.panda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.evrivio.panda.R;

public class BalloonRightView extends RelativeLayout
{
	/**
	 * Context used to load resources
	 */
	private Context context;
	
	public BalloonRightView(final Context context)
	{
		super(context);
		this.context = context;
		this.setDrawable();
	}
	
	public BalloonRightView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.setDrawable();
	}
	
	/**
	 * As in the other constructors, the context is assigned before the drawable is installed,
	 * because the drawable reads that field on every draw.
	 */
	public BalloonRightView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		this.setDrawable();
	}
	
	/**
	 * Set the drawable of the Balloon.
	 */
	private void setDrawable()
	{		
		this.setBackgroundDrawable(new Drawable()
		{
			Paint paint = new Paint();
			Paint stroke = new Paint();

			// Colour filters are ignored, so tinting the background has no effect.
			@Override
			public void setColorFilter(final ColorFilter cf)
			{
			}

			@Override
			public void setAlpha(final int alpha)
			{
			}
			
			@Override
			public int getOpacity()
			{
				return PixelFormat.TRANSLUCENT;
			}
			
			// The path is rebuilt on every draw, so it follows any change in size. For width 200
			// at density 2, the body's right edge is x=180 and the pointer tip touches the bound
			// at (200,50). The body's left, bottom and top edges are inset by the 2 px stroke
			// allowance.
			private Path getPath()
			{
				DisplayMetrics metric = context.getResources().getDisplayMetrics();
				int strokeWidth = Math.round(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 1, metric));
				int arrowLength = Math.round(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 10, metric));
				int arrowHeight = Math.round(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 5, metric));

				Rect r = this.getBounds();
				RectF rect = new RectF(r);
				rect.inset(arrowLength, arrowLength);
			
				Path path = new Path();
				path.moveTo(r.width() - arrowLength, arrowLength + arrowHeight);
				path.lineTo(r.width(), (arrowLength * 2) + arrowHeight);
				path.lineTo(r.width() - arrowLength, (arrowLength * 3) + arrowHeight);
				path.lineTo(r.width() - arrowLength, r.height() - strokeWidth);
				path.lineTo(strokeWidth, r.height() - strokeWidth);
				path.lineTo(strokeWidth, strokeWidth);
				path.lineTo(r.width() - arrowLength, strokeWidth);
				path.close();
			
				return path;
			}

			@Override
			public void draw(final Canvas canvas)
			{
				Path path = this.getPath();
				// The corner effect rounds every joint with a 5 px radius that is not scaled by
				// density, and the outline width of 1 is likewise in pixels.
				this.paint.setPathEffect(new CornerPathEffect(5));
				this.paint.setColor(context.getResources().getColor(R.color.balloonRight));
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setAntiAlias(true);
				this.stroke.setPathEffect(new CornerPathEffect(5));
				this.stroke.setColor(context.getResources().getColor(R.color.balloonStroke));
				this.stroke.setStyle(Paint.Style.STROKE);
				this.stroke.setStrokeWidth(1);
				this.stroke.setAntiAlias(true);
				canvas.drawPath(path, this.stroke);
				canvas.drawPath(path, this.paint);
			}
		});
	}

}
