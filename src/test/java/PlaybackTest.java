/*
 * Plays local songs and radio streams through EchoX's window and checks the player it holds.
 * Before each test a local HTTP server stands in for every station. The JVM's HTTP proxy setting
 * points at it, so the radio's fixed addresses and any typed URL reach it, and it records each URL
 * asked for. Stream tests wait until a URL has been requested and the player reports playing
 * before checking which song it holds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlaybackTest extends EchoXFx
{
	/** Seconds of song that stay playing for a few seconds: the null sound device takes them at once. */
	static final int LONG = 1200;

	HttpServer server;
	/** The URLs the local server was asked for. */
	List<String> requests = new CopyOnWriteArrayList<>();

	/**
	 * A local audio stream, paced as a station sends it, that the radio's fixed addresses reach
	 * through the JVM's proxy setting.
	 */
	@BeforeEach
	void station() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Requests sent through the proxy carry the full URL; direct ones carry only a path,
			// which is turned back into a full local URL so both compare alike.
			requests.add(exchange.getRequestURI().isAbsolute() ? exchange.getRequestURI().toString() : local(exchange.getRequestURI().toString()));
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 38 frames of 1152 samples at 44.1 kHz last about 0.99 s, so the first 190 or so
				// frames go at once and the rest follow at about one second of sound per second,
				// 60 seconds in all; a closed connection ends the loop through the ignored
				// exception.
				for (int i = 0; i < 38 * 60; i++)
				{
					out.write(FRAME);
					if (i > 38 * 5 && i % 38 == 0) Thread.sleep(1000);
				}
			}
			catch (Exception e) {}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterEach
	void stopStation()
	{
		server.stop(0);
		// Cleared so later tests do not send HTTP through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	String local(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void playing(String url) throws Exception
	{
		waitFor(() -> requests.contains(url) && isPlaying());
		assertEquals(url, player().getSongPlaying().getUrl().toString());
	}

	@Test
	void playPausesAndResumes() throws Exception
	{
		mp3("long", LONG, "Long", "Amy");
		start();
		addFolders(dir);
		waitFor(() -> titles().size() == 1);
		doubleClickOn("Long");
		// The double-click starts the song; the play button then toggles between pause and play on
		// that same song.
		assertTrue(player().isPlaying());
		clickOn("#play-button");
		assertTrue(player().isPaused());
		clickOn("#play-button");
		assertTrue(player().isPlaying());
		assertEquals("Long", player().getSongPlaying().getTitle());
	}

	@Test
	void forwardAndRewindPlayTheNextAndPreviousRow() throws Exception
	{
		String[] names = {"One", "Two", "Three"};
		// Same artist and album with tracks 1 to 3 make the table order One, Two, Three.
		for (int i = 0; i < 3; i++) mp3(names[i], LONG, names[i], "Amy", "Air", "", "" + (i + 1));
		start();
		addFolders(dir);
		waitFor(() -> titles().size() == 3);
		// Forward from the selected row plays the next row.
		clickOn("Two").clickOn("#forward-button");
		waitFor(this::isPlaying);
		assertEquals("Three", player().getSongPlaying().getTitle());
		clickOn("#forward-button");
		// Forward on the last row leaves the selection on it.
		assertEquals(2, table("Title").getSelectionModel().getSelectedIndex());
		clickOn("#rewind-button").clickOn("#rewind-button");
		assertEquals("One", player().getSongPlaying().getTitle());
		assertEquals(0, table("Title").getSelectionModel().getSelectedIndex());
		// Rewind on the first row keeps that row playing.
		clickOn("#rewind-button");
		assertEquals("One", player().getSongPlaying().getTitle());
	}

	@Test
	void songThatCannotBeOpenedLeavesThePlayerStopped() throws Exception
	{
		mp3("long", LONG, "Long", "Amy");
		mp3("gone", 3, "Gone", "Bo");
		start();
		addFolders(dir);
		waitFor(() -> titles().size() == 2);
		doubleClickOn("Long");
		waitFor(this::isPlaying);
		// The file goes after it was added, so opening it fails.
		assertTrue(new java.io.File(dir, "gone.mp3").delete());
		doubleClickOn("Gone");
		sleep(1000);
		// The song that was playing is stopped too, and nothing is left paused.
		assertFalse(player().isPlaying() || player().isPaused());
	}

	@Test
	void radioStationPlaysItsStream() throws Exception
	{
		start();
		clickOn("Radio");
		TreeTableView<Song> radio = lookup(".tree-table-view").query();
		// Each genre row carries the genre as its title, while the row shows it with its stream
		// count, as the double-click on "Trance (2 streams)" below relies on.
		List<String> genres = radio.getRoot().getChildren().stream().map(g -> g.getValue().getTitle() + " " + g.getChildren().size()).toList();
		assertEquals(List.of("Ambient 1", "Classical 1", "Heavy Metal 1", "Trance 2", "Jazz 2", "Trip-Hop 3", "Chillout 1"), genres);
		doubleClickOn("Trance (2 streams)");
		doubleClickOn("PulsRadio TRANCE");
		// The station's fixed address reaches the local server through the proxy, so its request
		// is recorded under that address.
		playing("http://87.98.153.24:80/pulstranceHD.mp3");
	}

	@Test
	void openStreamPlaysAUrl() throws Exception
	{
		start();
		menu("Open Stream");
		answer(local("/live.mp3"));
		playing(local("/live.mp3"));
	}

	@Test
	void addedStreamStandsUnderItsGenreAndPlays() throws Exception
	{
		start();
		menu("Add Stream");
		// Answers three dialogs in turn: genre, name, URL; the lower-case "ambient" joins the
		// existing Ambient genre, after its station.
		answer("ambient", "Local Radio", local("/local.mp3"));
		clickOn("Radio");
		TreeTableView<Song> radio = lookup(".tree-table-view").query();
		TreeItem<Song> ambient = radio.getRoot().getChildren().get(0);
		assertEquals(List.of("Limbik Frequencies", "Local Radio"), ambient.getChildren().stream().map(s -> s.getValue().getTitle()).toList());
		doubleClickOn("Ambient (2 streams)");
		doubleClickOn("Local Radio");
		playing(local("/local.mp3"));
	}
}
