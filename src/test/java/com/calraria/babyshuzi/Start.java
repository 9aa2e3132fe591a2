package com.calraria.babyshuzi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pp.stub.PPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: Robolectric hosts BabyShuzi as a phone would (create,
 * start, resume, in landscape), with the stand-in PP server (stubs/ppserver) answering its
 * requests, and this prints what the screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() {
		// Started before the activity so that its requests are answered.
		PPServer.start();
		RuntimeEnvironment.setQualifiers("+land"); // the manifest's screenOrientation, which Robolectric leaves out
		// visible() attaches the window so views are laid out before the tree is printed.
		BabyShuzi activity = Robolectric.buildActivity(BabyShuzi.class).create().start().resume().visible().get();
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// Hidden or gone subtrees are skipped whole, so only what shows is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView) {
			// Covers TextView subclasses such as buttons, with the text quoted.
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
