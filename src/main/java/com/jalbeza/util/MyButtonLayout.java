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
	private ImageView buttonimage, full_circle_image;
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
		// The side length is the square root of the screen area times CusImage.SCALE_FACTOR, so
		// the bitmaps keep a size proportional to the screen area. init() depends on pix, so this
		// must run first.
		pix=(int) Math.sqrt((dm.widthPixels * dm.heightPixels) * CusImage.SCALE_FACTOR);
	}
	public void init()
	{
		full_circle_image =new ImageView(this.getContext());
		buttonimage = new ImageView(this.getContext());
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setAntiAlias(true);
        p.setColor(Color.rgb(0, 161, 234));
	    p.setStrokeWidth(3);
	    p.setStyle(Paint.Style.STROKE);
	    
		Bitmap bitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);	      	      
	    Canvas c1 = new Canvas(bitmap);
	    // An inset of 5% on each side keeps the 3 px stroke inside the bitmap.
	    c1.drawArc(new RectF((float) (pix*0.05), (float) (pix*0.05), (float) (pix*.95), (float) (pix*.95)), 0,360,false, p);
		full_circle_image.setImageBitmap(bitmap);
		
		Path path = new Path();
    	// Integer arithmetic: the filled square runs from 30% to 70% of pix. For pix 200, that is
    	// 60 to 140.
    	path.moveTo(pix*30/100,pix*30/100);
    	path.lineTo(pix*70/100,pix*30/100);
    	path.lineTo(pix*70/100,pix*70/100);
    	path.lineTo(pix*30/100,pix*70/100);
    	path.close();
    	Bitmap bitmap1 = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);                
    	Canvas c = new Canvas(bitmap1);
    	Paint.Style s = Paint.Style.FILL_AND_STROKE;                               
    	Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(Color.rgb(0, 161, 234));
        p1.setStyle(s);
        p1.setAntiAlias(true);
        c.drawPath(path, p1);									 
		buttonimage.setImageBitmap(bitmap1);
	
		FrameLayout.LayoutParams tparams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		tparams.setMargins(2, 2, 2, 2);
		// The circle is added first, so the square is drawn on top of it.
		this.addView(full_circle_image,tparams);
		this.addView(buttonimage,tparams);		
	}

	@Override
	public void onClick(View v) 
	{
		Log.e(MyButtonLayout.class.getName(), "onClick......");
	}
}
