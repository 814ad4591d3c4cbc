/*
 * Exercises the file and key-value sync client end to end. Each test connects a user through the
 * client manager, then acts through the file system, the app directory or the default shared
 * preferences. It checks the outcome locally, and also through a second client of the same
 * application and user that reads and writes the cloud directly. Callbacks are gathered in Calls
 * and awaited before any assertion. The static client manager and file sync service are
 * disconnected and cleared before and after each test, on top of the data service reset of the
 * base class, so no connection, thread or observer carries over between tests.
 */
package com.ibm.mobile.services.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.data.IBMDataClientManager.IBMDataClientManagerConnectionCallback;
import com.ibm.mobile.services.data.IBMDataFile.IBMDataFileCallback;
import com.ibm.mobile.services.data.IBMDataFileSystem.IBMDataFileCloudCallback;
import com.ibm.mobile.services.data.IBMDataFileSystem.IBMDataFileSynchronizeCallback;
import com.ibm.mobile.services.data.file.IBMFileSync;
import com.ibm.mobile.services.data.internal.CLClientManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mobile.services.example.OtherDevice;

public class IBMDataClientTest extends DataTestBase {

	/**
	 * The storage type that the connected provider must report. It is taken from OtherDevice so
	 * that both clients agree on the directory and identifier part that it names.
	 */
	private static final String STORAGE = OtherDevice.STORAGE;

	/**
	 * Records what the client manager's callbacks are told, in order: "result", "notFound", "error", or the name of the
	 * manager callback, each with its value.
	 */
	private static class Calls implements IBMDataClientManagerConnectionCallback, IBMDataFileCallback, IBMDataFileSynchronizeCallback,
			IBMDataFileCloudCallback, IBMDataClientManagerCallback {
		/**
		 * A synchronized list, because callbacks may be added from client threads while the test
		 * thread reads it. Arrival order is kept, and named and awaitOne depend on that order.
		 */
		final List<Object[]> calls = new Vector<Object[]>();

		private void add(String name, Object value) {
			calls.add(new Object[] { name, value });
		}

		@Override
		public void onResult(IBMDataClientManager manager) {
			add("result", manager);
		}

		@Override
		public void onError(IBMDataClientManager manager, IBMDataFileException exception) {
			add("error", exception);
		}

		@Override
		public void onResult(IBMDataFile file) {
			add("result", file);
		}

		@Override
		public void onNotFound(IBMDataFile file) {
			add("notFound", file);
		}

		@Override
		public void onError(IBMDataFile file, IBMDataFileException error) {
			add("error", error);
		}

		@Override
		public void onResult(IBMDataFileSystem fileSystem) {
			add("result", fileSystem);
		}

		@Override
		public void onResult(IBMDataFileSystem fileSystem, IBMDataFile[] files) {
			add("result", files);
		}

		@Override
		public void onError(IBMDataFileSystem fileSystem, IBMDataFileException error) {
			add("error", error);
		}

		/**
		 * Manager-level errors sent to a registered callback are recorded as "onError", apart from
		 * the "error" of operation callbacks, so the two kinds can be told apart.
		 */
		@Override
		public void onError(IBMDataFileException error) {
			add("onError", error);
		}

		/**
		 * Arrays become lists so that recorded keys and paths compare with equals against
		 * Arrays.asList in assertions.
		 */
		@Override
		public void onKeyValuesChanged(String[] keys) {
			add("onKeyValuesChanged", Arrays.asList(keys));
		}

		@Override
		public void onKeyValuesRemoved(String[] keys) {
			add("onKeyValuesRemoved", Arrays.asList(keys));
		}

		@Override
		public void onFilesCreated(String[] paths) {
			add("onFilesCreated", Arrays.asList(paths));
		}

		@Override
		public void onFilesUpdated(String[] paths) {
			add("onFilesUpdated", Arrays.asList(paths));
		}

		@Override
		public void onFilesRemoved(String[] paths) {
			add("onFilesRemoved", Arrays.asList(paths));
		}

		/**
		 * @return the value of the first call of that name, once the main looper has delivered it
		 */
		Object await(String name) throws Exception {
			try {
				// until gives up by throwing AssertionError. That error is caught and replaced by
				// one listing every recorded call, so a timeout shows what did arrive instead.
				return until(() -> named(name));
			} catch (AssertionError e) {
				StringBuilder told = new StringBuilder();
				for (Object[] call : calls) {
					told.append(Arrays.toString(call));
				}
				throw new AssertionError("no " + name + " in " + told);
			}
		}

		Object named(String name) {
			for (Object[] call : calls) {
				if (call[0].equals(name)) {
					// A recorded null value is returned as the empty string, because null here
					// means "not arrived yet". A callback with a null value would otherwise never
					// be found.
					return call[1] == null ? "" : call[1];
				}
			}
			return null;
		}

		/**
		 * @return the one call made, once the main looper has delivered it
		 */
		Object[] awaitOne() throws Exception {
			// Waits for at least one call, then asserts there is exactly one, so a surplus
			// callback fails the test. Removing the call empties the list, which lets one Calls be
			// reused for the next operation, as the tests do with disconnected and downloaded.
			until(() -> calls.isEmpty() ? null : calls);
			assertEquals(1, calls.size());
			return calls.remove(0);
		}
	}

	private IBMDataClientManager manager;

	@Before
	@After
	public void resetClientManager() throws Exception {
		// A still-connected manager is disconnected, and its callback awaited, before the
		// reference is dropped. Without this, its threads and observers could keep running into
		// the next test.
		CLClientManager running = (CLClientManager) field(CLClientManager.class, "gMgr").get(null);
		if (running != null && running.connected()) {
			Calls disconnected = new Calls();
			running.disconnect(disconnected);
			disconnected.await("result");
		}
		// With both statics cleared, the next getManager and initializeService calls build new
		// instances.
		field(CLClientManager.class, "gMgr").set(null, null);
		field(IBMFileSync.class, "instance").set(null, null);
	}

	/**
	 * Makes a change again until the condition gives a value: the client starts its file observer a moment after its
	 * connect callback, and stops it while it writes the files that it downloads, so that it misses what comes meanwhile.
	 */
	private static <T> T again(Callable<?> change, Callable<T> condition) throws Exception {
		// The counter lives in an array so that the lambda can update it. Polls 0, 100, 200 and so
		// on make the change, so the first change happens at once and then repeats every hundredth
		// poll, while the condition is checked on every poll.
		int[] polls = { 0 };
		return until(() -> {
			if (polls[0]++ % 100 == 0) {
				change.call();
			}
			return condition.call();
		});
	}

	/**
	 * Starts the SDK and the file sync service as an app does, and connects the user.
	 */
	private IBMDataFileSystem connect(Map<String, Object> userInfo) throws Exception {
		// Order matters: permissions, then the SDK, then the file sync service, before the manager
		// is taken. The connect must end in exactly one "result" callback.
		grantPermissions();
		PelmeRix.initializeSDK(app);
		IBMFileSync.initializeService();
		manager = IBMDataClient.getManager(app);
		Calls connected = new Calls();
		manager.connect(userInfo, null, connected);
		assertEquals("result", connected.awaitOne()[0]);
		return manager.getFileSystem();
	}

	/**
	 * Waits until the client has subscribed to the broker, a moment after its connect callback (its MQTT thread then
	 * waits for requests), or polls for changes as it does when it can't.
	 */
	private void subscribed() throws Exception {
		// Reads private state of the manager's server connection object by reflection, so this
		// depends on those field names.
		Object connections = field(CLClientManager.class, "mServerConnectionManager").get(manager);
		Field thread = field(connections.getClass(), "mMQThread");
		Field polls = field(connections.getClass(), "mSyncTimer");
		until(() -> {
			Thread subscriber = (Thread) thread.get(connections);
			// `&&` binds tighter than `||`. The wait ends either once a sync timer exists, meaning
			// the client fell back to polling, or once the broker thread's stack shows it parked
			// in waitForRequest.
			return polls.get(connections) != null || subscriber != null
					&& Arrays.stream(subscriber.getStackTrace()).anyMatch(call -> call.getMethodName().equals("waitForRequest"));
		});
	}

	private static OtherDevice other() throws Exception {
		// A second client for the same application and the user id that the tests connect with. It
		// uploads, deletes and sets key values in the cloud, and reads back what the client sent.
		return new OtherDevice(BAAS_URL, APPLICATION_ID, "Ann");
	}

	/**
	 * The tests that rely on automatic uploads, key-value sync or broker notifications pass true
	 * for live sync.
	 */
	private static Map<String, Object> user(String userId, boolean liveSync) {
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put(IBMDataClient.CL_USERID_KEY, userId);
		userInfo.put(IBMDataClient.CL_LIVE_SYNC_ENABLE_KEY, liveSync);
		return userInfo;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Fails with the whole recorded call as its message unless the single callback is "result". It
	 * returns the same file so the call can be nested.
	 */
	private static IBMDataFile upload(IBMDataFile file) throws Exception {
		Calls uploaded = new Calls();
		file.upload(uploaded);
		Object[] call = uploaded.awaitOne();
		assertEquals(Arrays.toString(call), "result", call[0]);
		return file;
	}

	@Test
	public void aUserConnectsAndDisconnectsWithAndWithoutLiveSync() throws Exception {
		connect(user("Ann", false));
		assertTrue(manager.connected());
		assertEquals(STORAGE, manager.getStorageProvider().getType());
		// The app directory is the user id in lower case under the app's files directory, then the
		// storage type.
		File appDirectory = new File(new File(app.getFilesDir(), "ann"), STORAGE);
		assertEquals(appDirectory, manager.getAppDirectory());
		assertTrue(appDirectory.isDirectory());

		Calls disconnected = new Calls();
		manager.disconnect(disconnected);
		assertEquals("result", disconnected.awaitOne()[0]);
		assertFalse(manager.connected());
		// Disconnecting clears the app directory, so its value reflects the connection state.
		assertNull(manager.getAppDirectory());

		// the public user, with live sync
		Calls connected = new Calls();
		// An empty user info map connects the public user, whose files go under "publicuser".
		manager.connect(new HashMap<String, Object>(), null, connected);
		assertEquals("result", connected.awaitOne()[0]);
		assertEquals(new File(new File(app.getFilesDir(), "publicuser"), STORAGE), manager.getAppDirectory());
		manager.disconnect(disconnected);
		assertEquals("result", disconnected.awaitOne()[0]);
		assertFalse(manager.connected());

		// nothing is done while disconnected
		Calls cloud = new Calls();
		// While disconnected, an asynchronous call reports through its error callback, but
		// file(path) throws at once. Both failures use the file domain.
		manager.getFileSystem().cloudFiles(cloud);
		assertEquals("error", cloud.awaitOne()[0]);
		try {
			manager.getFileSystem().file("note.txt");
			throw new AssertionError();
		} catch (IBMDataFileException e) {
			assertEquals("com.ibm.cloud.file", e.getDomain());
		}
		// a storage provider of the app's that did not connect is refused (the public user's first sync, cut short by
		// the disconnect, may still report to its own callback)
		Calls refused = new Calls();
		// A provider whose connected() always returns false. The connect is refused with the
		// storage domain, and the manager stays disconnected.
		manager.connect(user("Ann", false), new IBMDataStorageProvider() {
			@Override
			public String getType() {
				return "AppStorage";
			}

			@Override
			public void connect(Map<String, Object> parameters) {
			}

			@Override
			public boolean connected() {
				return false;
			}

			@Override
			public Map<String, Object> getConnectionParameters() {
				return new HashMap<String, Object>();
			}
		}, refused);
		assertEquals("com.ibm.cloud.storage", ((IBMDataFileException) refused.awaitOne()[1]).getDomain());
		assertFalse(manager.connected());
	}

	@Test
	public void filesAreUploadedDownloadedListedAndRemoved() throws Exception {
		IBMDataFileSystem files = connect(user("Ann", false));
		Calls events = new Calls();
		// A registered callback receives file events for the whole connection, apart from the
		// per-operation callbacks.
		manager.registerCallback(events);
		IBMDataFile note = files.file("notes/note.txt", "first".getBytes(StandardCharsets.UTF_8));
		note.setContentType("text/plain");
		// The upload writes the local copy under the app directory and sends it; the first version
		// is "1".
		upload(note);
		File local = new File(manager.getAppDirectory(), "notes/note.txt");
		assertEquals("first", read(local));
		// The created event carries the absolute path of the local copy.
		assertEquals(Arrays.asList(local.getAbsolutePath()), events.await("onFilesCreated"));
		assertEquals("1", note.getVersion());

		IBMDataFile[] listed = files.localFiles();
		assertEquals(1, listed.length);
		// Local listings use paths relative to the app directory.
		assertEquals("notes/note.txt", listed[0].getPath());
		assertEquals("1", listed[0].getVersion());
		Calls cloud = new Calls();
		files.cloudFiles(cloud);
		IBMDataFile[] inCloud = (IBMDataFile[]) cloud.awaitOne()[1];
		assertEquals(1, inCloud.length);
		// The cloud listing's hash matches the uploaded file's, and the content type set before
		// upload is kept.
		assertEquals(note.getHash(), inCloud[0].getHash());
		assertEquals("text/plain", inCloud[0].getContentType());

		// the cached copy, or the cloud's
		Files.write(local.toPath(), "edited here".getBytes(StandardCharsets.UTF_8));
		// Live sync is off, so the local edit is not uploaded. The cached policy returns the
		// edited local copy, while the cloud policy fetches "first" and also overwrites the local
		// copy.
		IBMDataFile copy = files.file("notes/note.txt");
		Calls downloaded = new Calls();
		copy.download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCachedIfExists, downloaded);
		assertEquals("result", downloaded.awaitOne()[0]);
		assertEquals("edited here", new String(copy.getContents(), StandardCharsets.UTF_8));
		copy.download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCloud, downloaded);
		assertEquals("result", downloaded.awaitOne()[0]);
		assertEquals("first", new String(copy.getContents(), StandardCharsets.UTF_8));
		assertEquals("first", read(local));

		Calls removed = new Calls();
		copy.remove(removed);
		assertEquals("result", removed.awaitOne()[0]);
		// Removal deletes both the local copy and the cloud entry, as the second client confirms.
		assertFalse(local.exists());
		assertEquals(Arrays.asList(local.getAbsolutePath()), events.await("onFilesRemoved"));
		assertTrue(other().files().isEmpty());
		copy.download(IBMDataFile.IBMDATAFILE_REQUEST_POLICY.IBMDataFileRequestReturnCloud, downloaded);
		// Once the file is gone, download and remove report notFound rather than an error.
		assertEquals("notFound", downloaded.awaitOne()[0]);
		copy.remove(removed);
		assertEquals("notFound", removed.awaitOne()[0]);
		// a file without contents is not sent
		Calls empty = new Calls();
		files.file("empty.txt", new byte[0]).upload(empty);
		assertEquals("notFound", empty.awaitOne()[0]);
	}

	@Test
	public void syncUploadsLocalFilesAndDownloadsAndRemovesCloudOnes() throws Exception {
		// The cloud is filled before connecting, so only an explicit sync brings these files down.
		OtherDevice other = other();
		other.upload("cloud.txt", "from the cloud");
		other.upload("gone.txt", "soon deleted");
		IBMDataFileSystem files = connect(user("Ann", false));
		Calls sync = new Calls();
		files.sync(sync);
		assertEquals("result", sync.awaitOne()[0]);
		File appDirectory = manager.getAppDirectory();
		assertEquals("from the cloud", read(new File(appDirectory, "cloud.txt")));

		// Three changes for the second sync. The local-only file must be uploaded, the file
		// deleted in the cloud must be removed locally, and the cloud's newer content must
		// overwrite the local copy.
		Files.write(new File(appDirectory, "local.txt").toPath(), "made here".getBytes(StandardCharsets.UTF_8));
		other.delete("gone.txt");
		other.upload("cloud.txt", "changed in the cloud");
		files.sync(sync);
		assertEquals("result", sync.awaitOne()[0]);
		assertTrue(other.files().containsKey("local.txt"));
		assertFalse(new File(appDirectory, "gone.txt").exists());
		assertEquals("changed in the cloud", read(new File(appDirectory, "cloud.txt")));
	}

	@Test
	public void aFileInADataObjectIsReadBackThroughItsIdentifier() throws Exception {
		// The data service is started besides file sync because the file is stored inside a data
		// object.
		startDataService();
		IBMDataFileSystem files = connect(user("Ann", false));
		File picture = File.createTempFile("picture", ".png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		IBMDataFile photo = upload(files.file("photo.png", picture));
		IBMDataObject album = new IBMDataObject("Album");
		album.setObject("cover", photo);
		// The object keeps the file by identifier. The queried copy comes back as an IBMDataFile
		// with that identifier, and its contents are the uploaded bytes.
		complete(album.save());

		List<IBMDataObject> found = complete(IBMQuery.queryForObjectId(album.getObjectId()).find());
		IBMDataFile cover = (IBMDataFile) found.get(0).getObject("cover");
		assertEquals(photo.getIdentifier(), cover.getIdentifier());
		assertArrayEquals(new byte[] { 1, 2, 3 }, cover.getContents());

		// identifiers of other users, applications, storage types, or without a path, are refused
		for (String identifier : new String[] { "omni://Bob@IBMSync/" + APPLICATION_ID + "/" + STORAGE + "?version=1&path=photo.png",
				"omni://Ann@IBMSync/other-app/" + STORAGE + "?version=1&path=photo.png",
				"omni://Ann@IBMSync/" + APPLICATION_ID + "/OtherStorage?version=1&path=photo.png",
				"omni://Ann@IBMSync/" + APPLICATION_ID + "/" + STORAGE + "?version=1", "http://Ann@IBMSync/" + APPLICATION_ID }) {
			// Each identifier differs from the valid form in one part: user, application, storage
			// type, a missing path, or the scheme. Every one must throw in the file domain.
			try {
				files.fileWithIdentifier(identifier);
				throw new AssertionError(identifier);
			} catch (IBMDataFileException e) {
				assertEquals("com.ibm.cloud.file", e.getDomain());
			}
		}
	}

	@Test
	public void filesWrittenIntoTheAppDirectoryAreUploadedAndDeletedOnesRemoved() throws Exception {
		// Live sync on makes the client's file observer upload files that appear in the app
		// directory.
		connect(user("Ann", true));
		OtherDevice other = other();
		int[] attempt = { 0 };
		// The file is written elsewhere and moved in, so the observer only ever sees complete
		// contents. Each retry uses a new name, reportN, and the condition checks only the latest
		// one, returning its name once the cloud holds it.
		String report = again(() -> {
			// written elsewhere and moved in whole
			File written = File.createTempFile("report", ".txt");
			Files.write(written.toPath(), "written by the app".getBytes(StandardCharsets.UTF_8));
			return Files.move(written.toPath(), new File(manager.getAppDirectory(), "report" + ++attempt[0] + ".txt").toPath());
		}, () -> other.files().containsKey("report" + attempt[0] + ".txt") ? "report" + attempt[0] + ".txt" : null);

		// Deleting the local file must remove the cloud entry, which is awaited through the second
		// client.
		assertTrue(new File(manager.getAppDirectory(), report).delete());
		until(() -> !other.files().containsKey(report));
	}

	@Test
	public void keyValuesOfTheDefaultPreferencesAreSyncedBothWays() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the value exists before connecting and the initial sync
		// sees it.
		preferences.edit().putString("language", "fr").commit();
		OtherDevice other = other();
		other.setKeyValue("theme", "dark");
		connect(user("Ann", true));
		// on connect, each side gets what it lacks
		until(() -> preferences.getString("theme", null));
		until(() -> other.keyValues().equals(Map.of("theme", "dark", "language", "fr")));

		// the app's changes go up; values that are not strings or numbers stay on the device
		preferences.edit().putInt("fontSize", 14).putBoolean("sounds", true).remove("language").commit();
		until(() -> other.keyValues().equals(Map.of("theme", "dark", "fontSize", 14)));

		// another device's changes come down, through the broker
		subscribed();
		Calls events = new Calls();
		manager.registerCallback(events);
		other.setKeyValue("theme", "light");
		assertEquals(Arrays.asList("theme"), events.await("onKeyValuesChanged"));
		assertEquals("light", preferences.getString("theme", null));
		other.deleteKeyValue("fontSize");
		assertEquals(Arrays.asList("fontSize"), events.await("onKeyValuesRemoved"));
		assertFalse(preferences.contains("fontSize"));
	}

	@Test
	public void filesChangedByAnotherDeviceArriveThroughTheBroker() throws Exception {
		connect(user("Ann", true));
		// Waits for the subscription before the remote upload; otherwise the notification could
		// come before the client listens.
		subscribed();
		Calls events = new Calls();
		manager.registerCallback(events);
		OtherDevice other = other();
		File shared = new File(manager.getAppDirectory(), "shared.txt");
		other.upload("shared.txt", "from another device");
		assertEquals(Arrays.asList(shared.getAbsolutePath()), events.await("onFilesCreated"));
		assertEquals("from another device", read(shared));
		other.delete("shared.txt");
		assertEquals(Arrays.asList(shared.getAbsolutePath()), events.await("onFilesRemoved"));
		assertFalse(shared.exists());
	}

	@Test
	public void withNoBrokerTheClientPollsForChanges() throws Exception {
		// The property is set between stopping and starting the back end so the restarted one runs
		// without a broker. The client then has to poll, which subscribed also accepts.
		stopBackend();
		System.setProperty("mobile.backend.mqtt.port", "off");
		try {
			startBackend();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("volume", 1.25f).commit();
			connect(user("Ann", true));
			Calls events = new Calls();
			manager.registerCallback(events);
			OtherDevice other = other();
			// The float preference must reach the cloud before the remote changes are made.
			until(() -> other.keyValues().containsKey("volume"));
			other.upload("polled.txt", "found by polling");
			other.setKeyValue("theme", "light");
			File polled = new File(manager.getAppDirectory(), "polled.txt");
			assertEquals(Arrays.asList(polled.getAbsolutePath()), events.await("onFilesCreated"));
			assertEquals("found by polling", read(polled));
			// the float that the cloud holds as a double is unchanged
			assertEquals(Arrays.asList("theme"), events.await("onKeyValuesChanged"));
		} finally {
			// The client is disconnected while the back end still runs. The property is then
			// cleared and the back end restarted, so later tests get a broker again.
			resetClientManager();
			System.clearProperty("mobile.backend.mqtt.port");
			stopBackend();
			startBackend();
		}
	}
}
