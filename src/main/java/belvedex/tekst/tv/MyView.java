/*
 * Draws a label string over a green rectangle next to a box position. drawBox stores the position
 * and label and invalidates; onDraw then measures the text, offsets its bounds by dp-based pixel
 * values, and subtracts the view's own top so the parent's coordinates land in this view's space.
 */
package belvedex.tekst.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public class MyView extends View
   {
     int i;
     int top=10, right=45, left=150, bottom=150; 
     String number="100";
     Bitmap bm;
     MyView myview;
     Paint p = new Paint(),p2=new Paint();
     private float pxLeft=30;
     private float pxLeftR=30,pxRightR=30,pxTopR=30,pxBottomR=30,pxBottomTopR=30;
     public MyView(Context context)
     {
       super(context);

    
     Resources r = getResources();
     // All offsets are dp converted to pixels once here, so positions scale with density; for
     // example 20dp text is 40px at density 2.
     float textSize = TypedValue.applyDimension(
     TypedValue.COMPLEX_UNIT_DIP, 
     20, 
     r.getDisplayMetrics());
     pxLeft = TypedValue.applyDimension(
     TypedValue.COMPLEX_UNIT_DIP, 
     30, 
     r.getDisplayMetrics());
     pxLeftR = TypedValue.applyDimension(
    	     TypedValue.COMPLEX_UNIT_DIP, 
    	     17, 
    	     r.getDisplayMetrics());
     pxRightR = TypedValue.applyDimension(
    	     TypedValue.COMPLEX_UNIT_DIP, 
    	     13, 
    	     r.getDisplayMetrics());
     pxTopR = TypedValue.applyDimension(
    	     TypedValue.COMPLEX_UNIT_DIP, 
    	     42, 
    	     r.getDisplayMetrics());
     pxBottomR = TypedValue.applyDimension(
    	     TypedValue.COMPLEX_UNIT_DIP, 
    	     38, 
    	     r.getDisplayMetrics());
     pxBottomTopR = TypedValue.applyDimension(
    	     TypedValue.COMPLEX_UNIT_DIP, 
    	     40, 
    	     r.getDisplayMetrics());
     myview=this;
     p.setColor(Color.GREEN);
     p2.setColor(Color.BLACK);
    
     p2.setTextSize(textSize);  
     }
     @Override
     protected void onDraw(Canvas canvas)
     {
    	 
         super.onDraw(canvas);
         Rect area=new Rect();
           // Past the 30dp threshold the label is placed to the left of left; otherwise it goes to
           // the right of it.
           if (left>(pxLeft))
        	{
        	  // Measures the first three characters, so number must hold at least three.
        	  p2.getTextBounds(number, 0, 3, area);
        	  // When the view's top is at most 42dp, the rectangle and the text both shift 15px
        	  // lower.
        	  if (myview.getTop()>pxTopR)
        		  area.bottom=(int) (area.bottom+(top-myview.getTop()-pxBottomR));
        	  else
        		  area.bottom=(int) (area.bottom+(top-myview.getTop()-pxBottomR+15));
        	  
        	  // At density 1 with left=150, the rectangle's left edge moves by 133 and its right
        	  // edge by 137.
        	  area.left=(int) (area.left+(left-pxLeftR)); 
        	  area.right=(int) (area.right+(left-pxRightR));
        	  if (myview.getTop()>pxTopR)
        		  area.top=(int) (area.top+(top-myview.getTop()-pxTopR));
        	  else
        		  area.top=(int) (area.top+(top-myview.getTop()-pxTopR+15));
            canvas.drawRect(area, p);
             if (myview.getTop()>pxTopR)
        		  canvas.drawText(number,    left-pxLeftR, top-myview.getTop()-pxBottomTopR, p2);
        	  else
        		  canvas.drawText(number,    left-pxLeftR, top-myview.getTop()-pxBottomTopR+15, p2);
        }
        else
        {
        	  p2.getTextBounds(number, 0, 3, area);
        // Right-side placement adds the offsets to left and applies no 15px shift.
        int x=left;
	        area.bottom=(int) (area.bottom+(top-myview.getTop()-pxBottomR));
      	  area.left=(int) (area.left+(x+pxRightR)); 
      	  area.right=(int) (area.right+(x+pxLeftR));
      	  area.top=(int) (area.top+(top-myview.getTop()-pxTopR));
        canvas.drawRect(area, p);
        canvas.drawText(number,    x+pxRightR, top-myview.getTop()-pxBottomTopR, p2);
        }
        // Forces the view visible on each draw.
        myview.setVisibility(View.VISIBLE);
       }
       /**
        * Stores the box and label, then invalidates to trigger onDraw, which reads left, top and
        * number.
        */
       public void drawBox(int bottom, int left, int right, int top, String number)
       {
    	       this.bottom=bottom;
    	       this.left=left;
    	       this.right=right;
    	       this.top=top;
    	       this.number=number;
    	       invalidate();
       }
   }
