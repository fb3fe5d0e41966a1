/*
 * Each test opens the player activity and waits until playlist row 3 carries a uri ending in
 * /live. It then selects the info entry for a row by sending a context item with group id 6 and
 * the row position as item id, and reads the resulting dialog by resource name. Tags come from
 * ShadowMediaMetadataRetriever, keyed by the data source string the app passes. Station figures
 * come from the shared SERVER, which is configured once before any activity is built.
 */
package com.elrizo.ShreyaGhoshalSongs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;


/** The track info dialog, opened from a row's context menu, for asset, remote and live tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@ClassRule
	public static final Host.Server SERVER = new Host.Server();
	private Host host;
	private ActivityController<Audioplayer_1580672961_a863490f98> controller;
	private Audioplayer_1580672961_a863490f98 activity;

	/**
	 * Runs once for the class, inside the class rule. The live test expects exactly these maximum
	 * and bitrate values.
	 */
	@BeforeClass
	public static void configureStation() {
		SERVER.server.maxListeners = 40;
		SERVER.server.bitrate = 96;
	}

	@Before
	public void open() {
		this.host = new Host();
		this.controller = Robolectric.buildActivity(Audioplayer_1580672961_a863490f98.class).setup();
		this.activity = this.controller.get();
		// Row 3 is read by every test, so nothing starts until the adapter exists and that row
		// points at /live.
		assertTrue(this.host.until(() -> this.track(3) != null && this.track(3).uri.endsWith("/live"), 10000));
	}

	@After
	public void close() {
		this.host.close();
	}

	@Test
	public void assetTrackShowsTheTagsOfItsDescriptor() throws IOException {
		// For a file-descriptor source, Robolectric keys metadata by the string this transform
		// returns. Registering "asset@" plus the asset's start offset therefore matches what the
		// app's descriptor for chime.wav produces.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor file = this.activity.getAssets().openFd("audio/chime.wav")) {
			ShadowMediaMetadataRetriever.addMetadata("asset@" + file.getStartOffset(), METADATA_KEY_TITLE, "Chime Tag");
			ShadowMediaMetadataRetriever.addMetadata("asset@" + file.getStartOffset(), METADATA_KEY_ARTIST, "Asha");
			ShadowMediaMetadataRetriever.addMetadata("asset@" + file.getStartOffset(), METADATA_KEY_ALBUM, "Dawn");
		}
		Dialog dialog = this.showInfo(0);
		assertEquals("Chime Tag", this.title(dialog));
		assertEquals("Asha", this.section(dialog, "artist"));
		assertEquals("Dawn", this.section(dialog, "album"));
		// A hidden section reads as null, so missing tags and the station part of a non-live track
		// must be hidden.
		assertNull(this.section(dialog, "year"));
		assertNull(this.section(dialog, "shoutcast"));
		assertEquals("A short chime packaged with the app.", this.section(dialog, "description"));
	}

	@Test
	public void remoteTrackShowsTheTagsOfItsAddressAndKeepsItsTitle() {
		ShadowMediaMetadataRetriever.addMetadata(this.track(2).uri, METADATA_KEY_ARTIST, "Rivers");
		ShadowMediaMetadataRetriever.addMetadata(this.track(2).uri, METADATA_KEY_YEAR, "2019");
		Dialog dialog = this.showInfo(2);
		// No title tag is registered for this address, so the dialog keeps the playlist title.
		assertEquals("River Song", this.title(dialog));
		assertEquals("Rivers", this.section(dialog, "artist"));
		assertNull(this.section(dialog, "album"));
		assertEquals("2019", this.section(dialog, "year"));
		assertEquals("A song downloaded from the server.", this.section(dialog, "description"));
	}

	@Test
	public void liveStreamShowsTheStationFigures() throws IOException {
		// Three listeners at once from two addresses, then two leave: 1 current, 2 unique, peak 3.
		Socket staying = listen("127.0.0.1"), leaving = listen("127.0.0.2"), alsoLeaving = listen("127.0.0.2");
		// The peak is awaited before anyone leaves, because the counters move only once the server
		// handles each socket, not when the socket connects.
		assertTrue(this.host.until(() -> SERVER.server.getPeakListeners() == 3, 3000));
		leaving.close();
		alsoLeaving.close();
		assertTrue(this.host.until(() -> SERVER.server.getCurrentListeners() == 1, 3000));
		// The song is read before the dialog because the server's title can change while the
		// dialog is fetched. The assertion below accepts either the earlier or the later value.
		String song = SERVER.server.getSongTitle(), separator = System.getProperty("line.separator");
		Dialog dialog = this.showInfo(3);
		staying.close();
		// The dialog title is the track title, a blank line, then the current song.
		String title = this.title(dialog), prefix = "Live Radio" + separator + separator;
		assertTrue(title, title.equals(prefix + song) || title.equals(prefix + SERVER.server.getSongTitle()));
		assertEquals(String.join(separator, "Station online", "Listeners: 1 current, 2 unique", "Peak listeners: 3",
				"Maximum listeners: 40", "Bitrate: 96 kbps"), this.section(dialog, "shoutcast"));
		assertNull(this.section(dialog, "artist"));
		assertEquals("A live radio stream.", this.section(dialog, "description"));
	}

	@Test
	public void unreadableStationGivesNoStationPart() throws IOException {
		// The port is freed at once, so the /live address points where nothing listens. The stats
		// fetch is expected to fail, leaving the bare title and no station part.
		try (ServerSocket closed = new ServerSocket(0)) {
			this.track(3).uri = "http://localhost:" + closed.getLocalPort() + "/live";
		}
		Dialog dialog = this.showInfo(3);
		assertEquals("Live Radio", this.title(dialog));
		assertNull(this.section(dialog, "shoutcast"));
		assertEquals("A live radio stream.", this.section(dialog, "description"));
	}

	@Test
	public void cancellingTheProgressCancelsTheFetch() throws IOException {
		MetadataTask<?, ?> task;
		// This socket accepts connections but never answers, so the fetch stays pending while the
		// progress dialog is up. Cancelling that dialog must cancel the task and clear
		// trackInfoTask.
		try (ServerSocket silent = new ServerSocket(0)) {
			this.track(3).uri = "http://localhost:" + silent.getLocalPort() + "/live";
			this.choose(3);
			task = this.activity.trackInfoTask;
			ShadowDialog.getLatestDialog().cancel();
			assertTrue(this.host.until(() -> task.isCancelled() && this.activity.trackInfoTask == null, 3000));
		}
		// The cancelled task must still reach FINISHED, and no info AlertDialog may appear
		// afterwards.
		assertTrue(this.host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void dialogContentsSurviveRecreation() {
		ShadowMediaMetadataRetriever.addMetadata(this.track(2).uri, METADATA_KEY_ALBUM, "Flow");
		Dialog before = this.showInfo(2);
		this.controller.recreate();
		this.activity = this.controller.get();
		// The system re-shows a managed dialog on recreation; Robolectric's showDialog keeps none, so the test does.
		this.activity.showDialog(2);
		Dialog after = ShadowDialog.getLatestDialog();
		assertNotSame(before, after);
		assertTrue(after.isShowing());
		assertEquals("River Song", this.title(after));
		assertEquals("Flow", this.section(after, "album"));
		assertNull(this.section(after, "artist"));
		assertEquals("A song downloaded from the server.", this.section(after, "description"));
	}

	@Test
	public void malformedStationPagesParseToEmpty() {
		// The first page has no fields at all. The second has "on" where a number belongs. Both
		// must parse to the shared empty instance, which is checked by identity.
		for (String html : new String[] { "<html>offline</html>", "<body>1,on,2,32,1,128,Song</body>" }) {
			assertSame(html, ShoutcastInfo.empty(), ShoutcastInfo.parse(html));
		}
		// Only the first six commas split fields, so the rest of the body, commas included, is the
		// song title.
		assertEquals("Raga, Live", ShoutcastInfo.parse("<HTML><BODY>3,1,5,32,4,128,Raga, Live</BODY></HTML>").getSongTitle());
	}

	private static Socket listen(String from) throws IOException {
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 8765, InetAddress.getByName(from), 0);
		// Only a /live request counts as a listener. The socket stays counted until the caller
		// closes it.
		socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes());
		return socket;
	}

	private AudioItem track(int position) {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter();
		// Returns null before the adapter is set, so until conditions can call this from the
		// start.
		return adapter == null ? null : ((PlaylistAdapter) adapter).getItem(position);
	}

	private void choose(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		this.activity.onContextItemSelected(item);
	}

	private Dialog showInfo(int position) {
		this.choose(position);
		// Waits specifically for a support-library AlertDialog, which is the finished info dialog
		// and not anything shown while fetching.
		assertTrue(this.host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
		return ShadowDialog.getLatestDialog();
	}

	private String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	/** A section's text, or null when its heading, rule and text are hidden together. */
	private String section(Dialog dialog, String name) {
		TextView text = (TextView) this.find(dialog, name + "_text");
		// Heading and rule must share the text's visibility, so each section is shown or hidden as
		// a whole.
		assertEquals(text.getVisibility(), this.find(dialog, name + "_heading").getVisibility());
		assertEquals(text.getVisibility(), this.find(dialog, name + "_line").getVisibility());
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private View find(Dialog dialog, String name) {
		return dialog.findViewById(this.activity.getResources().getIdentifier(name, "id", this.activity.getPackageName()));
	}
}
