/*
 * Drives the photo viewer under Robolectric with native graphics. openPhoto writes a 200×100 PNG,
 * launches PhotoViewerActivity with its path, waits for the image and lays the view out at
 * 800×600. touch builds finger MotionEvents at y 300 on a clock that advances 50 ms per event, and
 * pinch uses it to spread or close two fingers around x 400. The tests check that a new viewer
 * shuts the old loader's executor and that zoom stays within its bounds.
 */
package com.caldeto.showimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.caldeto.usbotg.R;
import host.Phone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchImageViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private long time = SystemClock.uptimeMillis();

	private TouchImageView openPhoto() throws Exception {
		File photo = new File(tmp.getRoot(), "p.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent().putStringArrayListExtra("strAllPhotoFileNamesArray", new ArrayList<>(Collections.singletonList(photo.getPath())));
		PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
		TouchImageView view = viewer.findViewById(R.id.photoImageView);
		// The image loads off the main thread, so the looper is settled up to 20 times until a
		// drawable is set.
		for (int i = 0; i < 20 && view.getDrawable() == null; i++) Phone.settle();
		view.measure(800, 600);
		view.layout(0, 0, 800, 600);
		return view;
	}

	private void touch(TouchImageView view, int action, float... xs) {
		int count = xs.length;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 300;
		}
		// Each event comes 50 ms after the last, which keeps the events in order and puts the two
		// taps below close enough to count as a double tap.
		time += 50;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void pinch(TouchImageView view, float from, float to) {
		touch(view, MotionEvent.ACTION_DOWN, 400 - from);
		// The pointer index shifted into the action marks the second finger, index 1, going down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 - from, 400 + from);
		for (int step = 1; step <= 5; step++) {
			// The half-gap between the fingers moves in five equal steps: pinch(50, 200) gives 80,
			// 110, 140, 170 and 200, so the gap grows from 100 to 400.
			float d = from + (to - from) * step / 5;
			touch(view, MotionEvent.ACTION_MOVE, 400 - d, 400 + d);
		}
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 - to, 400 + to);
		touch(view, MotionEvent.ACTION_UP, 400 - to);
	}

	@Test
	public void reopeningTheViewerEndsTheLastLoadersThreads() throws Exception {
		openPhoto();
		// The loader is read from the static field before the second launch replaces it.
		ImageLoader first = org.robolectric.util.ReflectionHelpers.getStaticField(PhotoViewerActivity.class, "imageLoader");
		openPhoto();
		assertTrue(first.executor.isShutdown());
	}

	@Test
	public void pinchZoomsWithinItsBoundsAndDoubleTapFitsAgain() throws Exception {
		TouchImageView view = openPhoto();
		pinch(view, 50, 200);
		assertTrue(String.valueOf(view.currentZoom), view.currentZoom > 1.5f);
		// another measure pass at the same size keeps the zoom
		view.requestLayout();
		view.measure(800, 600);
		assertTrue(String.valueOf(view.currentZoom), view.currentZoom > 1.5f);

		touch(view, MotionEvent.ACTION_DOWN, 400);
		touch(view, MotionEvent.ACTION_UP, 400);
		touch(view, MotionEvent.ACTION_DOWN, 400);
		touch(view, MotionEvent.ACTION_UP, 400);
		assertEquals(1.0f, view.currentZoom, 0f);

		pinch(view, 200, 50);
		// Pinching in from the fitted view leaves the zoom at exactly 1, its lower bound.
		assertEquals(1.0f, view.currentZoom, 0f);
	}
}
