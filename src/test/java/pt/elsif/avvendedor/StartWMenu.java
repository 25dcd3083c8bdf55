/*
 * Drives WMenu under Robolectric from the manifest's launch intent and handles one detour through
 * CheckPermissions by granting every requested permission and starting WMenu afresh. It then pumps
 * the main looper for about five seconds so posted work can land. Finally it lists the visible
 * texts of the activity and of any showing dialog, renders the activity's window to a PNG and
 * reports the next queued activity start.
 */
package pt.elsif.avvendedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, as Android does it: launches the manifest's launcher activity,
 * lets its tasks finish, prints the texts on the screen and writes a PNG of it
 * (target/wmenu.png). Run with: mvn -q test -Dtest=StartWMenu
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWMenu {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() takes WMenu through create, start and resume and makes it visible; the class is
		// fixed, and the launch intent only supplies what Android would deliver with it.
		Activity activity = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		// Peeking leaves the started intent queued; a redirect is recognised only by the target
		// class name ending in CheckPermissions.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (next != null && next.getComponent().getClassName().endsWith("CheckPermissions")) {
			// the user grants what the app asks for, and Android opens the app again
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
			activity = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		}
		// Fifty rounds of running due main-looper tasks and then sleeping 100 ms give background
		// threads about five seconds of real time to post results; anything slower is not seen.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View screen = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView());
		if (screen != activity.getWindow().getDecorView()) {
			System.out.println("== dialog");
			printTexts(screen);
		}
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so an unmeasured view still gives a 1x1
		// image; the picture is always of the activity's window, even when a dialog was listed.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// Relative to the working directory; without a target folder there the stream can't be
		// opened.
		File png = new File("target/wmenu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen: " + png.getAbsolutePath());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (started != null && started.getComponent() != null)
			System.out.println("== opens: " + started.getComponent().getShortClassName());
	}

	private static void printTexts(View v) {
		// An invisible or gone view cuts off its whole subtree, visible children included; empty
		// texts are not printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
