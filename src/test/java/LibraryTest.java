/*
 * Drives the library side of EchoX through its window. Songs come in by the File menu's folder
 * chooser, by the platform's own file chooser and by a drag from another window. The tests then
 * read the song table, the Genre, Artist and Album browse lists, the status line and the source
 * list, after picks in one browse list narrow the others. Each test starts from the empty library
 * written before it and from files made in the temporary folder, so counts and orders follow only
 * from the tags set here.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class LibraryTest extends EchoXFx
{
	/**
	 * Four songs of two genres ("Jazz" and "jazz" are one) and three artists, one in a subfolder,
	 * beside a "._" file and a text file that are not songs.
	 */
	void fourSongs() throws Exception
	{
		// Tags run title, artist, album, genre, track, disc; Blue is on disc 10 and Bolt on disc
		// 2, so Bolt listing first shows discs compare as numbers, not as text, where "10" comes
		// before "2".
		mp3("blue", 3, "Blue", "Zed", "Zone", "Rock", "1", "10");
		mp3("bolt", 3, "Bolt", "Zed", "Zone", "Rock", "5", "2");
		mp3("aria", 3, "Aria", "Amy", "Air", "Jazz", "2");
		File sub = new File(dir, "sub");
		sub.mkdir();
		// Moved to an upper-case ".MP3" name in a subfolder, so this song only comes in if the
		// folder is walked and extensions are compared without case.
		Files.move(mp3("mist", 3, "Mist", "moe", "Moon", "jazz", "1").toPath(), new File(sub, "mist.MP3").toPath());
		Files.copy(new File(dir, "aria.mp3").toPath(), new File(dir, "._aria.mp3").toPath());
		Files.writeString(new File(dir, "notes.txt").toPath(), "not a song");
	}

	/**
	 * Clicks the cell with this text in the browse list headed by column.
	 */
	void pick(String column, String text)
	{
		clickOn((Node) from(table(column)).lookup(text).query());
	}

	@Test
	void addFolderSortsBrowsesAndCounts() throws Exception
	{
		fourSongs();
		start();
		addFolders(dir);
		waitFor(() -> titles().size() == 4);
		// The order follows artist ignoring case (Amy, moe, Zed), then disc as a number.
		assertEquals(List.of("Aria", "Mist", "Bolt", "Blue"), titles());
		// "jazz" is rewritten because either spelling may name the genre both songs share.
		assertEquals(List.of("All (2 Genres)", "Jazz", "Rock"), browse("Genre").subList(0, 3).stream().map(t -> t.replace("jazz", "Jazz")).toList());
		assertEquals(List.of("All (3 Artists)", "Amy", "moe", "Zed"), browse("Artist"));
		assertEquals(List.of("All (3 Albums)", "Air", "Moon", "Zone"), browse("Album"));
		// Each song is 3 × 38 frames of 417 bytes, about 47.5 KB plus tags, so four come to about
		// 0.19 MB and 12 seconds, shown as 0 minutes.
		assertTrue(status().matches("4 songs, 0 minutes, 0\\.\\d+ MB"), status());

		// Picking a genre narrows artists, albums and songs to that genre; the header keeps its
		// plural even for one.
		pick("Genre", "Rock");
		assertEquals(List.of("All (1 Artists)", "Zed"), browse("Artist"));
		assertEquals(List.of("All (1 Albums)", "Zone"), browse("Album"));
		assertEquals(List.of("Bolt", "Blue"), titles());
		assertTrue(status().startsWith("2 songs"), status());
		// The genre pick is undone first, so the artist pick narrows the whole library.
		pick("Genre", "All (2 Genres)");
		pick("Artist", "Amy");
		assertEquals(List.of("All (1 Albums)", "Air"), browse("Album"));
		assertEquals(List.of("Aria"), titles());
		pick("Artist", "All (3 Artists)");
		pick("Album", "Moon");
		assertEquals(List.of("Mist"), titles());
		pick("Album", "All (3 Albums)");
		assertEquals(4, titles().size());
	}

	@Test
	void addFile() throws Exception
	{
		// Tagged track 3, disc 1, track total 12; "other" sits in the same folder but is not
		// chosen, so only one song may arrive.
		File song = mp3("one", 3, "One", "Amy", "Air", "Jazz", "3", "1", "12");
		mp3("other", 3, "Other");
		start();
		// GTK's own chooser opens from a real click on the menu; a click that only gives the window
		// its focus is repeated.
		for (int i = 0; i < 3 && !lookup(".context-menu").tryQuery().isPresent(); i++) clickOn("File");
		clickOn("Add File to Library");
		// The chooser is GTK's own window: xdotool gives it the keyboard and, once it takes keys, types "/"
		// to open its location entry and then, once the entry has the keys, the path over what it holds.
		new ProcessBuilder("xdotool", "search", "--sync", "--name", "Select Music Files", "windowfocus", "--sync").start().waitFor();
		Thread.sleep(1000);
		new ProcessBuilder("xdotool", "type", "/").start().waitFor();
		Thread.sleep(1000);
		new ProcessBuilder("xdotool", "key", "ctrl+a").start().waitFor();
		new ProcessBuilder("xdotool", "type", "--delay", "30", song.getPath()).start().waitFor();
		new ProcessBuilder("xdotool", "key", "Return").start().waitFor();

		waitFor(() -> titles().size() == 1);
		// Columns 0 to 4 are Title, Artist, Album, Year and Genre; Year stays empty since no year
		// is tagged.
		assertEquals(List.of("One", "Amy", "Air", "", "Jazz"), row(0).subList(0, 5));
		// Columns 9 and 10 are Disc # and Track #; the track total shows as "3 of 12".
		assertEquals(List.of("1", "3 of 12"), row(0).subList(9, 11));
		assertEquals(List.of("All (1 Genres)", "Jazz"), browse("Genre"));
		assertTrue(status().startsWith("1 songs, 0 minutes, "), status());
	}

	@Test
	void dropFolder() throws Exception
	{
		fourSongs();
		start();
		// A second stage registered with FxToolkit is the drag source, so the files arrive from
		// outside the song table, and cleanup closes it after the test.
		Stage files = FxToolkit.registerStage(Stage::new);
		interact(() -> {
			Label label = new Label("songs folder");
			label.setOnDragDetected(e -> {
				ClipboardContent content = new ClipboardContent();
				// A "._" file dropped beside the folder is skipped, and the folder still comes in.
				content.putFiles(List.of(new File(dir, "._aria.mp3"), dir));
				label.startDragAndDrop(TransferMode.COPY).setContent(content);
			});
			files.setScene(new Scene(label, 200, 100));
			files.setX(900);
			files.show();
		});
		drag("songs folder").dropTo(table("Title"));
		waitFor(() -> titles().size() == 4);
		// The dropped folder yields the same songs in the same order as adding it by menu.
		assertEquals(List.of("Aria", "Mist", "Bolt", "Blue"), titles());
	}

	@Test
	void columnMenuHidesAndShows() throws Exception
	{
		start();
		// Genre is the fifth of fifteen columns.
		TableColumn<?, ?> genre = table("Title").getColumns().get(4);
		assertEquals(15, table("Title").getColumns().size());
		rightClickOn((Node) from(table("Title")).lookup(".column-header").lookup("Genre").query());
		clickOn((Node) lookup(".context-menu").lookup("Genre").query());
		assertFalse(genre.isVisible());
		rightClickOn((Node) from(table("Title")).lookup(".column-header").lookup("Title").query());
		// The header menu of another column still lists the hidden Genre, so it can be shown again
		// once its own header is gone.
		clickOn((Node) lookup(".context-menu").lookup("Genre").query());
		assertTrue(genre.isVisible());
	}

	@Test
	void playlistsInSortedPlaceHoldDroppedSongs() throws Exception
	{
		fourSongs();
		start();
		// The empty name and "mix", which differs from "Mix" only in case, are expected to make no
		// playlist.
		for (String name : new String[] {"Mix", "", "mix", "a list"})
		{
			menu("New Playlist");
			answer(name);
		}
		addFolders(dir);
		waitFor(() -> titles().size() == 4);
		// Playlists follow Library and Radio, sorted ignoring case, so "a list" comes before
		// "Mix".
		assertEquals(List.of("Library", "Radio", "a list", "Mix"), sources());

		drag("Mist").dropTo("Mix");
		clickOn("Mix");
		assertEquals(List.of("Mist"), titles());
		// The browse lists follow the chosen source: the playlist holds one song, so one genre.
		assertEquals("All (1 Genres)", browse("Genre").get(0));
		clickOn("Library");
		// Dropping on a playlist leaves the song in the library.
		assertEquals(4, titles().size());
	}
}
