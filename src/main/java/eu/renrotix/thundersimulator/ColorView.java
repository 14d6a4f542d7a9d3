/*
 * Draws an animated field of blue dots over a text view while showDots is true. The first draw
 * with showDots set scatters Raindrop points across the view's current width and height. Every
 * later draw paints each dot and then steps its radius up or down. The dots change only as often
 * as the view is redrawn.
 */
package eu.renrotix.thundersimulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ColorView extends AppCompatTextView {

	// used to cancel dots
	public boolean showDots = false;

	private boolean isInitialized = false;

	private List<Raindrop> colorPoints = new ArrayList<Raindrop>();
	private Random rnd = new Random();

	public ColorView(Context context) {
		super(context);
	}

	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (showDots) {

			// if first launch, define initial points
			if (!isInitialized) {
				// Dot placement uses getWidth and getHeight, so it runs at draw time, when the
				// view has a size, and the flag keeps it to a single run.
				initializeRainDots();
				isInitialized = true;
			}

			// draw points
			drawDots(canvas);

			// The new radii are painted on the next draw, and nothing here asks for one.
			resizeDots();
		}
	}

	/** initialize rain dots on canvas area */
	private void initializeRainDots() {
		Random rnd = new Random();
		int offsetw = rnd.nextInt(getWidth() / 4);
		for (int i = offsetw; i < getWidth(); i += ((getWidth() / 6) + rnd
				.nextInt(getWidth() / 4))) {
			// each column starts at its own random vertical offset
			for (int j = rnd.nextInt(getHeight() / 4); j < getHeight(); j += ((getHeight() / 6) + rnd
					.nextInt(getHeight() / 4))) {

				colorPoints.add(new Raindrop(i, j));
			}
		}
	}

	/** draw rain dots on canvas */
	private void drawDots(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#0000EE"));
		for (Raindrop point : colorPoints) {
			canvas.drawCircle(point.x, point.y, point.radius, paint);
		}
	}

	/** change size of points to simulate lights */
	private void resizeDots() {
		for (Raindrop point : colorPoints) {
			point.radius += point.change;
			if (point.radius > point.maxRadius) {
				// Past its maximum a dot shrinks by 10 per draw; once it drops below zero it moves
				// to a random spot 10 pixels in from the left and top edges and grows again by 5,
				// 10, 15 or 20.
				point.change = -10;
			} else if (point.radius < 0) {
				point.x = rnd.nextInt(getWidth()) + 10;
				point.y = rnd.nextInt(getHeight()) + 10;
				point.radius = 0;
				point.change = (rnd.nextInt(4) + 1) * 5;
			}
		}
	}

	class Raindrop extends Point {

		public int radius;
		public int change;
		public int maxRadius;

		public Raindrop(int x, int y) {
			Random rnd = new Random();
			// max is 48 dp in pixels, rounded; at density 2 it is 96, giving a start radius of 0
			// to 23, growth of 5, 10 or 15 per draw and a maxRadius of 32 to 95.
			int max = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
			set(x, y);
			radius = rnd.nextInt(max / 2) / 2;
			change = (rnd.nextInt(3) + 1) * 5;
			maxRadius = (max / 3) + rnd.nextInt((max / 3) * 2);
		}
	}

}
