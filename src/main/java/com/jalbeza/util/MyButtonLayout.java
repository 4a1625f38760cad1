/*
 * Custom FrameLayout that draws a circle outline and a filled square, in the same blue, into two
 * stacked ImageViews; a click only writes a log line. The constructor must set pix before init
 * runs, because both bitmaps are pix by pix and Bitmap.createBitmap rejects a zero size.
 */
package com.jalbeza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbeza.audio.CusImage;

public class MyButtonLayout extends FrameLayout implements View.OnClickListener 
{
	private ImageView squareImage, circleImage;
	/**
	 * Side length in pixels of both bitmaps; displayMetrics sets it.
	 */
	public int pix=0;
	
	public MyButtonLayout(Context context, AttributeSet attrs)
	{			
		super(context, attrs);			
		setOnClickListener(this);
        displayMetrics();
		init();
	}
	private void displayMetrics()
    {
		DisplayMetrics dm=getContext().getResources().getDisplayMetrics();
		// pix squared is about widthPixels times heightPixels times CusImage.SCALE_FACTOR, so each
		// bitmap covers that fraction of the screen area; the int cast truncates the root.
		pix=(int) Math.sqrt((dm.widthPixels * dm.heightPixels) * CusImage.SCALE_FACTOR);
	}
	public void init()
	{
		circleImage =new ImageView(this.getContext());
		squareImage = new ImageView(this.getContext());
		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.rgb(0, 161, 234));
	    circlePaint.setStrokeWidth(3);
	    circlePaint.setStyle(Paint.Style.STROKE);
	    
		Bitmap circleBitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);	      	      
	    Canvas circleCanvas = new Canvas(circleBitmap);
	    // The circle's bounds run from 5% to 95% of pix, which leaves room at the bitmap edges for
	    // the 3 px stroke.
	    circleCanvas.drawArc(new RectF((float) (pix*0.05), (float) (pix*0.05), (float) (pix*.95), (float) (pix*.95)), 0,360,false, circlePaint);
		circleImage.setImageBitmap(circleBitmap);
		
		Path path = new Path();
    	// Uses integer arithmetic: with pix 250 the corners sit at 75 and 175, giving a 100 px
    	// square centred in the bitmap.
    	path.moveTo(pix*30/100,pix*30/100);
    	path.lineTo(pix*70/100,pix*30/100);
    	path.lineTo(pix*70/100,pix*70/100);
    	path.lineTo(pix*30/100,pix*70/100);
    	path.close();
    	Bitmap squareBitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);                
    	Canvas squareCanvas = new Canvas(squareBitmap);
    	Paint squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        squarePaint.setColor(Color.rgb(0, 161, 234));
        squarePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        squarePaint.setAntiAlias(true);
        squareCanvas.drawPath(path, squarePaint);									 
		squareImage.setImageBitmap(squareBitmap);
	
		// Both views share wrap-content params with 2 px margins; the square is added second, so
		// it draws over the circle.
		FrameLayout.LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		params.setMargins(2, 2, 2, 2);
		this.addView(circleImage,params);
		this.addView(squareImage,params);		
	}

	@Override
	public void onClick(View v) 
	{
		Log.e(MyButtonLayout.class.getName(), "onClick......");
	}
}
