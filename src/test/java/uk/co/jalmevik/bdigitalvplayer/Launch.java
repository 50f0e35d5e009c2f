/*
 * Seeds the emulated device's Movies folder from a host folder, starts MainActivity under
 * Robolectric, and prints the latest toast and what the video view was told to play. If a USB
 * folder is given, it points the activity at that folder and fires the observer's create event by
 * hand, then prints again so the state after import can be compared with the state at start.
 */
package uk.co.jalmevik.bdigitalvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.FileObserver;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

// The start: Robolectric hosts the app in place of a device, and this class does the device's
// part only (storage mounted, Movies filled, the USB mount), then prints what the app shows.
//   mvn -q test -Dtest=Launch -Dmovies=FOLDER [-Dusb=FOLDER]
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws IOException {
		// The state must be mounted before the activity starts; the storage test in
		// MainActivityTest shows that with a removed state nothing is copied.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		// A missing property or a path that is not a readable directory gives null, so Movies
		// stays empty and the app falls back to its bundled video.
		File[] given = System.getProperty("movies") == null ? null : new File(System.getProperty("movies")).listFiles();
		if (given != null) {
			for (File f : given) {
				Files.copy(f.toPath(), new File(movies, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(activity);
		if (System.getProperty("usb") != null) {
			// uF is read by the observer, so it has to be set before the event fires.
			activity.uF = new File(System.getProperty("usb")).getAbsolutePath();
			activity.USBconnect.onEvent(FileObserver.CREATE, "USB_DISK0");
			show(activity);
		}
	}

	private static void show(MainActivity activity) {
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vid));
		System.out.println(ShadowToast.getTextOfLatestToast());
		// Files from the files folder are set as a path, while the bundled fallback is set as a
		// URI and leaves the path null.
		System.out.println(video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString());
	}
}
