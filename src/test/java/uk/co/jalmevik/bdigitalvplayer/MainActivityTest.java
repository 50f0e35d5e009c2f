/*
 * Robolectric tests that drive MainActivity's copy from Movies into its files folder, its
 * playlist, its USB import and its saving of state. Before each test, @Before marks the emulated
 * storage as mounted and creates Movies. Each test then writes small files, launches the activity
 * and checks the latest toast, the ShadowVideoView state and the folder listings. Media never
 * really plays, so the prepared, completion and error listeners are called by hand with a new
 * MediaPlayer. The helpers sort listings so that assertions do not depend on the order the file
 * system returns.
 */
package uk.co.jalmevik.bdigitalvplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Gives each test its own USB, source and destination folders outside the emulated storage.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File movies;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
	}

	@Test
	public void startCopiesMp4FilesAndPlaysOneFromFilesFolder() throws IOException {
		write(movies, "a.mp4", "aaa");
		write(movies, "B.MP4", "bb");
		write(movies, "notes.txt", "n");
		MainActivity activity = launch();
		// Matching ignores case, so B.MP4 is copied and notes.txt is not. The sorted order puts
		// "B.MP4" first because 'B' (66) sorts before 'a' (97).
		assertArrayEquals(new String[] {"B.MP4", "a.mp4"}, names(activity.getFilesDir()));
		// The choice of file is not fixed, so only its folder and its name are checked.
		String played = new File(video(activity).getVideoPath()).getName();
		assertEquals(new File(activity.getFilesDir(), played).getPath(), video(activity).getVideoPath());
		assertTrue(played.equals("a.mp4") || played.equals("B.MP4"));
		assertEquals("Playing content ...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutContentPlaysBundledDefaultVideo() {
		MainActivity activity = launch();
		assertEquals("No content found in Movies folder!", ShadowToast.getTextOfLatestToast());
		assertEquals("android.resource://uk.co.jalmevik.bdigitalvplayer/2130968576", video(activity).getVideoURIString());
		assertEquals("raw", activity.getResources().getResourceTypeName(2130968576));
	}

	@Test
	public void playlistPlaysOnPreparedAndLoopsOnCompletionAndError() throws IOException {
		write(movies, "a.mp4", "a");
		write(movies, "b.mp4", "b");
		write(movies, "c.mp4", "c");
		VideoView view = view(launch());
		ShadowVideoView video = shadowOf(view);
		// Seeking to 700 first lets the prepared listener's seek back to 0 be seen.
		view.seekTo(700);
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertTrue(view.isPlaying());
		assertEquals(0, view.getCurrentPosition());
		String first = video.getVideoPath();
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		String second = video.getVideoPath();
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		String third = video.getVideoPath();
		// Each completion moves to a file not yet played, so three completions over three files
		// give three distinct paths.
		assertEquals(3, Arrays.asList(first, second, third).stream().distinct().count());
		// The error listener returns true to mark the error handled and restarts the playlist. The
		// next completion therefore gives the second file again.
		assertTrue(video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals("Error playing video, resetting!", ShadowToast.getTextOfLatestToast());
		assertEquals(first, video.getVideoPath());
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(second, video.getVideoPath());
	}

	@Test
	public void singleFileAndDefaultVideoRestartAtZeroOnCompletion() throws IOException {
		// With Movies empty, completion seeks to 0 and plays the same video again instead of
		// advancing.
		VideoView fallback = view(launch());
		fallback.seekTo(900);
		shadowOf(fallback).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(0, fallback.getCurrentPosition());
		assertTrue(fallback.isPlaying());
		assertEquals(null, shadowOf(fallback).getVideoPath());
		shadowOf(fallback).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// An error on a single or fallback video resumes playback rather than resetting a
		// playlist.
		assertEquals(ShadowVideoView.RESUME, shadowOf(fallback).getPrevVideoState());
		assertTrue(fallback.isPlaying());

		write(movies, "only.mp4", "o");
		VideoView single = view(launch());
		single.seekTo(900);
		shadowOf(single).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(0, single.getCurrentPosition());
		assertTrue(single.isPlaying());
		assertTrue(shadowOf(single).getVideoPath().endsWith("/only.mp4"));
		shadowOf(single).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(ShadowVideoView.RESUME, shadowOf(single).getPrevVideoState());
		assertTrue(single.isPlaying());
	}

	@Test
	public void usbDiskIsImportedAndFirstFilePlayed() throws IOException {
		write(movies, "a.mp4", "a");
		write(movies, "b.mp4", "b");
		File usb = tmp.newFolder("usb");
		write(usb, "x.mp4", "xx");
		write(usb, "y.mp4", "yyy");
		MainActivity activity = launch();
		// One completion first moves the playlist, so the check below shows that an import
		// restarts at the first file.
		video(activity).getOnCompletionListener().onCompletion(new MediaPlayer());
		activity.uF = usb.getPath();
		activity.USBconnect.onEvent(FileObserver.CREATE, "USB_DISK0");
		String[] all = {"a.mp4", "b.mp4", "x.mp4", "y.mp4"};
		// USB files are merged into Movies, and Movies is then copied again into the files folder.
		assertArrayEquals(all, names(movies));
		assertArrayEquals(all, names(activity.getFilesDir()));
		// "First" means first in listFiles order under mp4Filter, which need not be alphabetical.
		String first = movies.listFiles(activity.mp4Filter)[0].getName();
		assertEquals(new File(activity.getFilesDir(), first).getPath(), video(activity).getVideoPath());
		assertEquals("You can unplug the USB now!\nPlaying new content ...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void usbEventsOnlyCreateOfDiskImportsAndDeleteTxtClearsOldContent() throws IOException {
		write(movies, "old.mp4", "o");
		write(movies, "keep.txt", "k");
		File usb = tmp.newFolder("usb");
		File fresh = write(usb, "new.mp4", "n");
		write(usb, "Delete.TXT", "");
		MainActivity activity = launch();
		activity.uF = usb.getPath();
		// Only a CREATE of USB_DISK0 triggers an import; the toast still shows the launch message.
		activity.USBconnect.onEvent(FileObserver.MODIFY, "USB_DISK0");
		activity.USBconnect.onEvent(FileObserver.CREATE, "USB_DISK1");
		assertEquals("Playing content ...", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"keep.txt", "old.mp4"}, names(movies));

		// Delete.TXT on the disk, matched without regard to case, clears the old mp4 from Movies
		// and from the files folder before copying. Non-mp4 files such as keep.txt stay.
		activity.USBconnect.onEvent(FileObserver.CREATE, "USB_DISK0");
		assertArrayEquals(new String[] {"keep.txt", "new.mp4"}, names(movies));
		assertArrayEquals(new String[] {"new.mp4"}, names(activity.getFilesDir()));
		assertEquals(new File(activity.getFilesDir(), "new.mp4").getPath(), video(activity).getVideoPath());

		fresh.delete();
		// Delete.TXT is still on the disk but there is no mp4 left, so Movies loses its mp4 files
		// and the toast reports no new content.
		activity.USBconnect.onEvent(FileObserver.CREATE, "USB_DISK0");
		assertEquals("You can unplug the USB now!\nNo New content found!", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"keep.txt"}, names(movies));
	}

	@Test
	public void resumeSeeksBackToSavedPositionAndPlays() throws IOException {
		write(movies, "a.mp4", "a");
		// Keeping the controller lets recreate and the lifecycle calls act on the same activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		view(controller.get()).seekTo(4200);
		controller.recreate();
		VideoView view = view(controller.get());
		assertEquals(4200, view.getCurrentPosition());
		assertTrue(view.isPlaying());
		shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Unlike a fresh start, the prepared listener after a restore keeps the saved 4200 instead
		// of seeking to 0.
		assertEquals(4200, view.getCurrentPosition());

		boolean[] watching = {true};
		// This stub only records start and stop, so the check below shows that resume starts
		// watching again after pause stops it.
		controller.get().USBconnect = new FileObserver(tmp.getRoot().getPath()) {
			@Override public void onEvent(int event, String path) {}
			@Override public void startWatching() { watching[0] = true; }
			@Override public void stopWatching() { watching[0] = false; }
		};
		controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
		assertTrue(watching[0]);
	}

	@Test
	public void updateFilesCopiesMissingResizedAndNewerFilesOnly() throws IOException {
		MainActivity activity = launch();
		File src = tmp.newFolder("src");
		File dst = tmp.newFolder("dst");
		write(src, "missing.mp4", "new");
		write(src, "resized.mp4", "longer");
		write(dst, "resized.mp4", "short");
		// A newer source (2e12 ms against 1e12) is copied. The "same" pair has equal times and
		// equal lengths (5 bytes each), so "kept!" stays. "longer" (6 bytes) against "short" (5
		// bytes) is copied because the lengths differ.
		write(src, "newer.mp4", "fresh").setLastModified(2_000_000_000_000L);
		write(dst, "newer.mp4", "stale").setLastModified(1_000_000_000_000L);
		write(src, "same.mp4", "fresh").setLastModified(1_000_000_000_000L);
		write(dst, "same.mp4", "kept!").setLastModified(1_000_000_000_000L);
		assertEquals(4, activity.updateFiles(src.getPath(), dst.getPath()).length);
		assertEquals("new", read(dst, "missing.mp4"));
		assertEquals("longer", read(dst, "resized.mp4"));
		assertEquals("fresh", read(dst, "newer.mp4"));
		assertEquals("kept!", read(dst, "same.mp4"));
		// A missing destination must not throw and must leave the source unchanged.
		activity.updateFiles(src.getPath(), new File(tmp.getRoot(), "absent").getPath());
		assertEquals("new", read(src, "missing.mp4"));

		write(src, "late.mp4", "l");
		write(dst, "other.txt", "t");
		// With storage removed, the call copies nothing and returns dst's mp4 files. That is 4,
		// because other.txt is left out and late.mp4 is not copied.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File[] listed = activity.updateFiles(src.getPath(), dst.getPath());
		assertEquals(4, listed.length);
		assertEquals(dst, listed[0].getParentFile());
		assertFalse(new File(dst, "late.mp4").exists());
	}

	/**
	 * setup() takes the activity through create, start and resume, so its listeners and first
	 * video are already in place.
	 */
	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static VideoView view(MainActivity activity) {
		return activity.findViewById(R.id.vid);
	}

	private static ShadowVideoView video(MainActivity activity) {
		return shadowOf(view(activity));
	}

	private static File write(File dir, String name, String text) throws IOException {
		return Files.write(new File(dir, name).toPath(), text.getBytes()).toFile();
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	private static String[] names(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}
}
