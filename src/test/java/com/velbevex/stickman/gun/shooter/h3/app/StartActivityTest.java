/*
 * Runs StartActivity under Robolectric along each of its launch paths. If the "state" flag is
 * already set in the "ccdata" preferences, it starts UnityPlayerNativeActivity and finishes
 * without showing a dialog. If the flag is not set, it shows a non-cancelable progress dialog,
 * unzips the assets data.cfbe and obb.cfbe into app data and external storage, starts the game and
 * sets the flag. If unpacking fails partway, the game still starts but the flag stays unset. On
 * the unpacking paths the launch is not immediate, so those tests wait for it through
 * awaitNextActivity.
 */
package com.velbevex.stickman.gun.shooter.h3.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.prime31.UnityPlayerNativeActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * The tests write and read the "state" flag through this preferences file, which is the one
	 * StartActivity checks.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", Context.MODE_PRIVATE);
	}

	private Intent awaitNextActivity(StartActivity activity) throws InterruptedException {
		Intent next = null;
		// Polls at most 1000 times, 10 ms apart, so about ten seconds in all. Each round idles the
		// main looper so that posted work, such as starting the next activity, can run. Returns
		// null if nothing has started by then.
		for (int i = 0; i < 1000 && (next = shadowOf(activity).getNextStartedActivity()) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return next;
	}

	@Test
	public void laterLaunchStartsTheGameAtOnce() {
		// commit rather than apply, so the flag is already stored when setup runs the activity.
		prefs().edit().putBoolean("state", true).commit();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// A null latest dialog shows that no progress dialog was ever created on this path.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstLaunchUnzipsBothArchivesKeepingExistingFilesThenStartsTheGame() throws Exception {
		String dataRoot = "/data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/";
		String obbRoot = Environment.getExternalStorageDirectory() + "/";
		// Deletes leftover output in reverse path order, deepest first, so each directory is
		// already empty when it is removed, and the checks below see only this run's output.
		if (new File(dataRoot).exists()) {
			try (Stream<Path> old = Files.walk(new File(dataRoot).toPath())) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		// A file placed before launch; if the obb archive lists it, the check below expects its
		// "kept" bytes to remain, so existing files must not be overwritten.
		File kept = new File(obbRoot + "obb/sub/placeholder.txt");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "kept".getBytes());

		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity activity = controller.get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("\u6e38\u620f\u63d0\u793a", shadowOf(dialog).getTitle().toString());
		assertEquals("\u7b2c\u4e00\u6b21\u8fdb\u5165\u9700\u8981\u89e3\u538b\u6570\u636e\uff0c\u8bf7\u7a0d\u540e...",
				shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		Intent next = awaitNextActivity(activity);
		assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(prefs().getBoolean("state", false));
		// Each pair holds an asset name and a target root. Every entry in each archive must exist
		// under its root, as a directory or with identical bytes.
		for (String[] archive : new String[][] { { "data.cfbe", dataRoot }, { "obb.cfbe", obbRoot } }) {
			try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open(archive[0]))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					File file = new File(archive[1] + entry.getName());
					if (entry.isDirectory()) {
						assertTrue(file.getPath(), file.isDirectory());
					} else {
						// The kept file's entry bytes are never read; the next getNextEntry skips
						// past them.
						byte[] content = file.equals(kept) ? "kept".getBytes() : zip.readAllBytes();
						assertArrayEquals(file.getPath(), content, Files.readAllBytes(file.toPath()));
					}
				}
			}
		}

		// Destroying the activity must also dismiss its dialog.
		controller.destroy();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void firstLaunchThatFailsPartwayIsNotMarkedDone() throws Exception {
		// A plain file named obb/sub blocks creating that directory, so unpacking fails partway
		// through.
		File inTheWay = new File(Environment.getExternalStorageDirectory(), "obb/sub");
		inTheWay.getParentFile().mkdirs();
		assertTrue(inTheWay.createNewFile());
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				awaitNextActivity(activity).getComponent().getClassName());
		assertFalse(prefs().getBoolean("state", false));
	}

	@Test
	public void getPathReplacesEachTokenWhereverItStands() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).get();
		String pack = activity.getPackageName();
		String sd = Environment.getExternalStorageDirectory().toString();
		// Traced, "$$Da" becomes "/data/data", "$$pack" becomes the package name and "$$Sd"
		// becomes the storage path, so the trailing "/$$Da" yields "//data/data".
		assertEquals("/data/data/" + pack + "/x" + sd + "/" + pack + "//data/data",
				activity.getPath("$$Da/$$pack/x$$Sd/$$pack/$$Da"));
		// Text without a token comes back unchanged.
		assertEquals("plain/path", activity.getPath("plain/path"));
	}
}
