/*
 * Tests KeyValueLoader filling a KeyValueDictionary from XML. It loads first from a file under the
 * bundle directory, then over HTTP from a local RaceDataServer, where a VersionsManager reads
 * versions.xml to decide when a file is fetched again. Loads finish asynchronously, so each step
 * collects Loaded or Error events and waits with Screens.waitFor before asserting. The shared
 * changes list counts how often the dictionary's contents changed.
 */
package com.welnetra.mobile.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welnetra.mobile.Screens;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.RaceDataServer;

/** Key/value params and the versions that decide when data files are fetched again, with the local copies (J1, J24, J28). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyValueLoaderTest {
	@Rule
	public TemporaryFolder serverRoot = new TemporaryFolder();

	private final KeyValueDictionary params = new KeyValueDictionary();
	private final List<String> changes = new ArrayList<>();

	@Before
	public void setUp() {
		// Both roots name the app's files directory, so bundle files and downloaded copies share
		// it. The trailing slash matters because paths are joined by plain concatenation, as in
		// PLATFORM_BUNDLE + "params.xml".
		NetUtils.PLATFORM_BUNDLE = NetUtils.PLATFORM_DOCUMENTS = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/";
		// The listener reads the value when Changed fires, so each entry is what show_start_times
		// held right after that change.
		params.addEventListener(KeyValueDictionary.Changed, e -> changes.add(params.valueForKey("show_start_times")));
	}

	/** Each item with a key is an entry, a value attribute wins over the text, a repeated key keeps its first place; unchanged contents send no Changed; a missing file is an error. */
	@Test
	public void keyValuesFillTheDictionary() throws Exception {
		// The note element has no key and is skipped. The second show_start_times item supplies
		// "no", which the assertions below expect to read as false even though the default passed
		// is true.
		write(NetUtils.PLATFORM_BUNDLE + "params.xml", "<keyvalues><item key=\"show_start_times\">true</item><item key=\"1|||Settings\" value=\"class:Settings\">x</item>"
				+ "<note>no key</note><item key=\"show_start_times\">no</item></keyvalues>");
		KeyValueLoader loader = new KeyValueLoader();
		List<Event> loaded = listen(loader, KeyValueLoader.Loaded);
		List<Event> errors = listen(loader, KeyValueLoader.Error);
		loader.loadDictionaryFromURL(params, "bundle://params.xml");
		Screens.waitFor(() -> loaded.size() == 1, 10000);
		assertEquals(List.of("show_start_times", "1|||Settings"), params.keysInOrderAdded());
		assertEquals(false, params.booleanForKeyWithDefault("show_start_times", true));
		assertEquals("class:Settings", params.valueForKey("1|||Settings"));
		assertTrue(((KeyValueLoaderEvent) loaded.get(0)).dictionary == params);

		loader.loadDictionaryFromURL(params, "bundle://params.xml");
		loader.loadDictionaryFromURL(params, "bundle://none.xml");
		Screens.waitFor(() -> loaded.size() == 2 && errors.size() == 1, 10000);
		// Only one Changed has fired across both loads of params.xml, and none came from the
		// missing file; "no" is the value it saw.
		assertEquals(List.of("no"), changes);
	}

	/** A file is fetched again when versions.xml gives it a new version; a copy whose version is the listed one is read from the device, also with the server gone. */
	@Test
	public void versionsRefetchChangedFilesAndLocalCopiesStandIn() throws Exception {
		RaceDataServer server = new RaceDataServer(serverRoot.getRoot());
		String root = "http://127.0.0.1:" + server.start(0) + "/tours/9/xml/";
		serve("1", "true");
		VersionsManager versions = versions(root, true);
		KeyValueLoader loader = new KeyValueLoader();
		loader.setVersionsManager(versions);
		List<Event> loaded = listen(loader, KeyValueLoader.Loaded);
		List<Event> updating = listen(versions, VersionsManager.UpdatingFile);
		loader.loadString(root + "params/params.xml", params, XMLLoader.RetryForever, 86400, 86400, null, 0, 86400, 15);	// as Tracker loads params
		Screens.waitFor(() -> loaded.size() == 1, 10000);
		assertEquals(List.of("true"), changes);
		// The copy path is PLATFORM_DOCUMENTS plus localRoot "tours/9/xml/" plus the file's path
		// under remoteRoot, "params/params.xml".
		String copy = NetUtils.PLATFORM_DOCUMENTS + "tours/9/xml/params/params.xml";
		assertTrue(new File(copy).isFile());

		serve("2", "false");
		// versions.xml now lists params/params.xml at 2 while live/gps.xml stays at 7. Only params
		// is announced through UpdatingFile and fetched again, which gives the second Loaded and
		// Changed.
		versions.updateNow();
		Screens.waitFor(() -> loaded.size() == 2, 10000);
		assertEquals(List.of("true", "false"), changes);
		assertEquals(List.of("params/params.xml"), eventData(updating));
		// The device's versions.xml was rewritten with version 2, which makes the stored copy
		// count as current on the next launch.
		assertTrue(read(NetUtils.PLATFORM_DOCUMENTS + "tours/9/xml/versions.xml").contains("version=\"2\""));
		server.stop();

		// next launch, no server: the local versions stand in and the copy is read
		KeyValueDictionary again = new KeyValueDictionary();
		// versions() still waits for VersionsManager.Loaded, so that event must come even though
		// the server has stopped.
		VersionsManager offline = versions(root, false);
		KeyValueLoader offlineLoader = new KeyValueLoader();
		offlineLoader.setVersionsManager(offline);
		List<Event> offlineLoaded = listen(offlineLoader, KeyValueLoader.Loaded);
		offlineLoader.loadString(root + "params/params.xml", again, XMLLoader.RetryForever, 86400, 86400, null, 0, 86400, 15);
		Screens.waitFor(() -> offlineLoaded.size() == 1, 10000);
		// The value false comes from the version 2 copy; a stale version 1 copy would give true.
		assertEquals("false", again.valueForKey("show_start_times"));
	}

	/**
	 * Returns only after the manager's Loaded event, so its version list is in place before a
	 * loader is given it.
	 */
	private VersionsManager versions(String root, boolean firstLaunch) throws Exception {
		VersionsManager versions = new VersionsManager();
		versions.remoteRoot = root;
		versions.localRoot = "tours/9/xml/";
		versions.isFirstLaunch = firstLaunch;
		versions.setDelay(0);
		List<Event> ready = listen(versions, VersionsManager.Loaded);
		versions.load();
		Screens.waitFor(() -> ready.size() == 1, 10000);
		return versions;
	}

	/**
	 * Writes under serverRoot at the same tours/9/xml/ path as the URL. Each call overwrites both
	 * files, since Files.write truncates by default.
	 */
	private void serve(String version, String value) throws Exception {
		String dir = serverRoot.getRoot() + "/tours/9/xml/";
		write(dir + "params/params.xml", "<keyvalues><item key=\"show_start_times\">" + value + "</item></keyvalues>");
		write(dir + "versions.xml", "<versions><file path=\"params/params.xml\" version=\"" + version + "\"/><file path=\"live/gps.xml\" version=\"7\"/></versions>");
	}

	private static void write(String path, String xml) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The returned list fills as events arrive, so waitFor can poll its size.
	 */
	private static List<Event> listen(EventDispatcher dispatcher, String type) {
		List<Event> got = new ArrayList<>();
		dispatcher.addEventListener(type, got::add);
		return got;
	}

	/**
	 * For UpdatingFile, the data is the file's path relative to remoteRoot, as the assertion on
	 * updating shows.
	 */
	private static List<Object> eventData(List<Event> events) {
		List<Object> data = new ArrayList<>();
		for (Event event : events) data.add(event.data);
		return data;
	}
}
