/*
 * Runs the app once without assertions. The stub media server starts on port 8765 before the
 * player screen is built, and the host settles after setup. If the tap system property is set, the
 * row at that position is clicked and the host settles again. Then the title and every visible
 * non-empty text are printed, the decor view is rendered to target/screen.png, and the host and
 * server are shut down in reverse order.
 */
package com.elrizo.ShreyaGhoshalSongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubMediaServer;

/**
 * The app's start: the stub media server first, then Robolectric, the host, opens the launcher
 * screen; Host does the rest of the system's part. -Dtap=N taps row N. Prints the screen's texts
 * and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		StubMediaServer server = new StubMediaServer(8765);
		server.start();
		Host host = new Host();
		Audioplayer_1580672961_a863490f98 activity = Robolectric.setupActivity(Audioplayer_1580672961_a863490f98.class);
		host.settle();
		String tap = System.getProperty("tap");
		if (tap != null) {
			RecyclerView recycler = activity.findViewById(R.id.recycler);
			int row = Integer.parseInt(tap);
			// A row's view holder exists only once the row is laid out, so the list scrolls first
			// and the host gets up to 2000 ms to lay it out.
			recycler.scrollToPosition(row);
			host.until(() -> recycler.findViewHolderForAdapterPosition(row) != null, 2000);
			// If the row never appeared in time, the view holder is still null and this line
			// throws a NullPointerException.
			recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
			host.settle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("title: " + activity.getTitle());
		print(root);
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
		// side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.close();
		server.stop();
	}

	/**
	 * Walks the tree depth first. An INVISIBLE or GONE view is skipped together with all of its
	 * children, so hidden texts are never printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
