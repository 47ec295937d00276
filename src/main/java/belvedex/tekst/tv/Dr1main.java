/*
 * Draws one filled oval whose colour and bounds are fixed once in the constructor.
 */
package belvedex.tekst.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

public class Dr1main extends View {
	private ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());

	public Dr1main(Context context) {
		super(context);

		mDrawable.getPaint().setColor(0xFF74AC23);
		// Bounds are in pixels: 300 wide and 50 tall, offset 10 from the top-left corner.
		mDrawable.setBounds(10, 10, 310, 60);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mDrawable.draw(canvas);
	}
}
