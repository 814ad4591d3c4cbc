/*
 * Drives the file-sync client through one user's session twice, first without live sync and then
 * with it, printing what each callback reports and checking the cloud's side through an
 * OtherDevice that calls the back end directly. Printer is the single callback object handed to
 * every asynchronous call. It queues each message, and its await idles the Robolectric main looper
 * while polling that queue, so callbacks posted to the main thread actually get delivered. The
 * static await(Seen) idles the looper in the same way but stops once a condition read from
 * OtherDevice holds. Each asynchronous call is followed by an await before the next call starts.
 */
package mobile.services.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ibm.mobile.services.data.IBMDataClient;
import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataClientManager.IBMDataClientManagerConnectionCallback;
import com.ibm.mobile.services.data.IBMDataClientManagerCallback;
import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFile.IBMDataFileCallback;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataFileSystem.IBMDataFileCloudCallback;
import com.ibm.mobile.services.data.IBMDataFileSystem.IBMDataFileSynchronizeCallback;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.file.IBMFileSync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import bolts.Task;

/**
 * The example app's file-sync part (DataExample runs it while the data service runs): a user's files and the
 * key-values of the default preferences kept in step with the cloud, and another device's changes arriving, printing
 * what each gives. With the setting mobile.backend.mqtt.port=off the back end has no broker, and changes arrive by
 * polling.
 */
class FileSyncExample {

	/**
	 * Passed only to OtherDevice, so the other device's connection is made under this id.
	 */
	private static final String APPLICATION_ID = "example-app-id";

	/**
	 * Prints what the callbacks are told, and hands it to the example, which waits on the main looper meanwhile.
	 */
	private static class Printer implements IBMDataClientManagerConnectionCallback, IBMDataFileCallback, IBMDataFileSynchronizeCallback,
			IBMDataFileCloudCallback, IBMDataClientManagerCallback {
		/**
		 * Callbacks fill this queue and await drains it. Because await removes every message it
		 * reads, a message that arrives while nothing awaits it is thrown away by the next await
		 * unless it matches that await's prefixes.
		 */
		final BlockingQueue<String> told = new LinkedBlockingQueue<String>();

		/**
		 * The message's leading words are what await matches on, so each callback below starts its
		 * message with a fixed prefix.
		 */
		private void tell(String what) {
			System.out.println("  " + what);
			told.add(what);
		}

		/**
		 * Waits for the callback that tells of the outcome, or for the one named.
		 */
		String await() throws InterruptedException {
			// These are the prefixes of the result, not-found and error messages. "error" also
			// matches "error on <path>" from the file callback, but it does not match "manager
			// error".
			return await("done", "not found", "error");
		}

		String await(String... outcomes) throws InterruptedException {
			// There are at most 500 rounds of a 50 ms poll, roughly 25 seconds plus idling time.
			// On timeout it returns "nothing in time" rather than throwing, so run carries on.
			for (int i = 0; i < 500; i++) {
				// Runs the tasks queued on the main looper first, so a callback delivered there
				// lands in the queue before this round polls it.
				shadowOf(Looper.getMainLooper()).idle();
				String what = told.poll(50, TimeUnit.MILLISECONDS);
				for (String outcome : outcomes) {
					// This is a prefix match: "done: notes/note.txt v1 (6 bytes, text/plain)"
					// satisfies "done". A null from a timed-out poll matches nothing.
					if (what != null && what.startsWith(outcome)) {
						return what;
					}
				}
			}
			return "nothing in time";
		}

		@Override
		public void onResult(IBMDataClientManager manager) {
			// Both connect and disconnect report here; connected() tells the two apart.
			tell("done: " + (manager.connected() ? "connected, app directory " + manager.getAppDirectory() : "disconnected"));
		}

		@Override
		public void onError(IBMDataClientManager manager, IBMDataFileException exception) {
			tell("error: " + exception);
		}

		@Override
		public void onResult(IBMDataFile file) {
			// Upload, download and remove of a file all report success through this method.
			tell("done: " + describe(file));
		}

		@Override
		public void onNotFound(IBMDataFile file) {
			tell("not found: " + file.getPath());
		}

		@Override
		public void onError(IBMDataFile file, IBMDataFileException error) {
			tell("error on " + file.getPath() + ": " + error);
		}

		@Override
		public void onResult(IBMDataFileSystem fileSystem) {
			// sync reports with "synchronized" and cloudFiles with "in the cloud". Neither is
			// among await's default prefixes, so run waits for them by name.
			tell("synchronized");
		}

		@Override
		public void onResult(IBMDataFileSystem fileSystem, IBMDataFile[] files) {
			tell("in the cloud: " + describe(files));
		}

		@Override
		public void onError(IBMDataFileSystem fileSystem, IBMDataFileException error) {
			tell("error: " + error);
		}

		@Override
		public void onError(IBMDataFileException error) {
			// This method and the change notifications below reach the printer because run
			// registers it with the manager, not through a per-call callback.
			tell("manager error: " + error);
		}

		@Override
		public void onKeyValuesChanged(String[] keys) {
			tell("key-values changed: " + Arrays.toString(keys));
		}

		@Override
		public void onKeyValuesRemoved(String[] keys) {
			tell("key-values removed: " + Arrays.toString(keys));
		}

		@Override
		public void onFilesCreated(String[] paths) {
			tell("files created: " + Arrays.toString(paths));
		}

		@Override
		public void onFilesUpdated(String[] paths) {
			tell("files updated: " + Arrays.toString(paths));
		}

		@Override
		public void onFilesRemoved(String[] paths) {
			tell("files removed: " + Arrays.toString(paths));
		}
	}

	/**
	 * Joins the files with ", ", adding the separator only once something has been appended. For
	 * example, two files give "a.txt v1 (5 bytes, text/plain), b.txt v2 (...)", and no files give
	 * "".
	 */
	private static String describe(IBMDataFile... files) {
		StringBuilder description = new StringBuilder();
		for (IBMDataFile file : files) {
			description.append(description.length() > 0 ? ", " : "").append(file.getPath()).append(" v").append(file.getVersion())
					.append(" (").append((long) file.getSize()).append(" bytes, ").append(file.getContentType()).append(')');
		}
		return description.toString();
	}

	/**
	 * The user map that connect takes: the user id and whether live sync is enabled.
	 */
	private static Map<String, Object> user(boolean liveSync) {
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put(IBMDataClient.CL_USERID_KEY, "Ann");
		userInfo.put(IBMDataClient.CL_LIVE_SYNC_ENABLE_KEY, liveSync);
		return userInfo;
	}

	/**
	 * Waits, delivering the main looper's callbacks, until the other device sees what it waits for.
	 */
	private interface Seen {
		boolean seen() throws Exception;
	}

	private static void await(Seen seen) throws Exception {
		// The condition is checked before each round, up to 500 rounds 50 ms apart. A timeout
		// returns silently, so the println after each call shows the state actually reached. Any
		// exception from the HTTP calls in seen propagates to the caller.
		for (int i = 0; i < 500 && !seen.seen(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static void run(Application app, String baasUrl) throws Exception {
		System.out.println("== File sync");
		// PelmeRix.initializeSDK has set up the services' configuration
		IBMFileSync.initializeService();
		IBMDataClientManager manager = IBMDataClient.getManager(app);
		Printer printer = new Printer();
		// Registering lets the printer receive manager-wide notifications, such as key-value and
		// file changes, as well as being passed to each call.
		manager.registerCallback(printer);
		OtherDevice other = new OtherDevice(baasUrl, APPLICATION_ID, "Ann");
		// Puts a file in the cloud that this device did not create before it connects.
		other.upload("welcome.txt", "uploaded from another device");

		System.out.println("Connecting Ann without live sync");
		manager.connect(user(false), null, printer);
		printer.await();
		IBMDataFileSystem files = manager.getFileSystem();
		// The file is built from bytes held in memory, at a path relative to the user's files.
		IBMDataFile note = files.file("notes/note.txt", "a note".getBytes(StandardCharsets.UTF_8));
		note.setContentType("text/plain");
		System.out.println("Uploading " + note.getPath());
		note.upload(printer);
		printer.await();
		files.cloudFiles(printer);
		printer.await("in the cloud");
		// local.txt is written straight into the app directory, outside the file API, so only the
		// sync that follows brings it to the cloud.
		Files.write(new File(manager.getAppDirectory(), "local.txt").toPath(), "written here".getBytes(StandardCharsets.UTF_8));
		System.out.println("Synchronizing");
		files.sync(printer);
		printer.await("synchronized");
		System.out.println("Local files: " + describe(files.localFiles()));

		// Overwrites the note on disk so its local contents ("edited here") differ from the
		// uploaded "a note". The two downloads below then show which source each request policy
		// returns.
		Files.write(new File(note.getFullPath()).toPath(), "edited here".getBytes(StandardCharsets.UTF_8));
		// A second handle on the same path, created without contents, so its contents come only
		// from the downloads.
		IBMDataFile copy = files.file("notes/note.txt");
		copy.download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCachedIfExists, printer);
		printer.await();
		System.out.println("Cached copy: " + new String(copy.getContents(), StandardCharsets.UTF_8));
		copy.download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCloud, printer);
		printer.await();
		System.out.println("Cloud copy: " + new String(copy.getContents(), StandardCharsets.UTF_8));

		IBMDataObject album = new IBMDataObject("Album");
		album.setObject("cover", note);
		// The data object holds the file as a field. The save and the query below are Tasks, each
		// waited on for up to 30 seconds.
		Task<IBMDataObject> saved = album.save();
		saved.waitForCompletion(30, TimeUnit.SECONDS);
		Task<java.util.List<IBMDataObject>> found = IBMQuery.queryForObjectId(album.getObjectId()).find();
		found.waitForCompletion(30, TimeUnit.SECONDS);
		// The object looked up by id comes back first in the list, and its cover field is read
		// back as a file.
		IBMDataFile cover = (IBMDataFile) found.getResult().get(0).getObject("cover");
		System.out.println("A data object's file read back: " + cover.getIdentifier() + " -> "
				+ new String(cover.getContents(), StandardCharsets.UTF_8));

		System.out.println("Removing " + copy.getPath());
		copy.remove(printer);
		printer.await();
		// After the remove, this cloud download is expected to end with "not found", which the
		// default await accepts.
		copy.download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCloud, printer);
		printer.await();
		// Disconnects so the next connect can start the session again with live sync on.
		manager.disconnect(printer);
		printer.await();

		System.out.println("Connecting Ann with live sync");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so "language" is already a preference when live sync starts
		// with the connect below.
		preferences.edit().putString("language", "fr").commit();
		manager.connect(user(true), null, printer);
		printer.await();
		await(() -> other.keyValues().containsKey("language"));
		System.out.println("Preferences in the cloud: " + other.keyValues());
		// the file observer starts a moment after the connect callback
		Thread.sleep(2000);
		File written = File.createTempFile("report", ".txt");
		Files.write(written.toPath(), "written by the app".getBytes(StandardCharsets.UTF_8));
		// The report is written in a temporary file and then moved in, so it appears in the app
		// directory complete in one step instead of growing while it is written.
		Files.move(written.toPath(), new File(manager.getAppDirectory(), "report.txt").toPath());
		await(() -> other.files().containsKey("report.txt"));
		System.out.println("Written into the app directory, in the cloud: " + other.files().containsKey("report.txt"));
		new File(manager.getAppDirectory(), "report.txt").delete();
		await(() -> !other.files().containsKey("report.txt"));
		System.out.println("Deleted from the app directory, in the cloud: " + other.files().containsKey("report.txt"));
		// A single commit both adds fontSize and removes language; the wait below needs both
		// changes seen in the cloud.
		preferences.edit().putInt("fontSize", 14).remove("language").commit();
		await(() -> other.keyValues().containsKey("fontSize") && !other.keyValues().containsKey("language"));
		System.out.println("Preferences changed, in the cloud: " + other.keyValues());

		System.out.println("Another device changes a preference and a file");
		// This change comes from the other device, so it reaches the app as a key-values-changed
		// notification. The next line then reads it from the local preferences.
		other.setKeyValue("theme", "dark");
		printer.await("key-values changed");
		System.out.println("Preference theme: " + preferences.getString("theme", null));
		// Uploading and then deleting on the other device should produce a files-created and then
		// a files-removed notification here.
		other.upload("shared.txt", "from another device");
		printer.await("files created");
		other.delete("shared.txt");
		printer.await("files removed");
		manager.disconnect(printer);
		printer.await();
	}

	/**
	 * Only the static run is used, so no instance is made.
	 */
	private FileSyncExample() {
	}
}
