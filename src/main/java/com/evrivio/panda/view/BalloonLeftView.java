/*
 * Paints a speech-balloon background behind a RelativeLayout, with a triangular pointer sticking
 * out of its left edge. Each constructor stores the context and installs an inline Drawable. At
 * each draw, that drawable rebuilds a path from its current bounds and dp sizes, then strokes and
 * fills that path with colours read from resources.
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

public class BalloonLeftView extends RelativeLayout
{
	/**
	 * Context used to load resources
	 */
	private Context context;
	
	/**
	 * All three constructors assign the context before installing the drawable, because the
	 * drawable reads it at every draw.
	 */
	public BalloonLeftView(final Context context)
	{
		super(context);
		this.context = context;
		this.setDrawable();
	}
	
	public BalloonLeftView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.setDrawable();
	}
	
	public BalloonLeftView(final Context context, final AttributeSet attrs, final int defStyle)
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
		// Both Paint objects live as long as the drawable and are fully reconfigured on each draw
		// call.
		this.setBackgroundDrawable(new Drawable()
		{
			Paint paint = new Paint();
			Paint stroke = new Paint();

			// Colour filters and alpha from the framework are ignored, so the balloon always uses
			// its resource colours.
			@Override
			public void setColorFilter(final ColorFilter cf)
			{
			}

			@Override
			public void setAlpha(final int alpha)
			{
			}
			
			// Translucent because the area beside the pointer is never painted.
			@Override
			public int getOpacity()
			{
				return PixelFormat.TRANSLUCENT;
			}
			
			// At density 2 the inset is 2 px, the pointer depth 20 px and the top offset 10 px.
			// The pointer then runs from (20,30) to a tip at (0,50) and back to (20,70). The
			// body's bottom and right edges sit 2 px inside the bounds.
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
				path.moveTo(arrowLength, arrowLength + arrowHeight);
				path.lineTo(0, (arrowLength * 2) + arrowHeight);
				path.lineTo(arrowLength, (arrowLength * 3) + arrowHeight);
				path.lineTo(arrowLength, r.height() - strokeWidth);
				path.lineTo(r.width() - strokeWidth, r.height() - strokeWidth);
				path.lineTo(r.width() - strokeWidth, strokeWidth);
				path.lineTo(arrowLength, strokeWidth);
				path.close();
			
				return path;
			}

			@Override
			public void draw(final Canvas canvas)
			{
				Path path = this.getPath();
				this.paint.setPathEffect(new CornerPathEffect(5));
				this.paint.setColor(context.getResources().getColor(R.color.balloonLeft));
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setAntiAlias(true);
				this.stroke.setPathEffect(new CornerPathEffect(5));
				this.stroke.setColor(context.getResources().getColor(R.color.balloonStroke));
				this.stroke.setStyle(Paint.Style.STROKE);
				this.stroke.setStrokeWidth(1);
				this.stroke.setAntiAlias(true);
				// The stroke is drawn first and the fill over it, so the fill hides the inner half
				// of the outline.
				canvas.drawPath(path, this.stroke);
				canvas.drawPath(path, this.paint);
			}
		});
	}

}
