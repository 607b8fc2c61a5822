/*
 * Checks what EchoX shows as it starts: the warning for a missing library, the window built from
 * stored preferences with empty lists, a saved library read back, and how the status line sums
 * song count, time and size. Preferences and the library file are written before start() so the
 * program reads them as it starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Menu;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class StartTest extends EchoXFx
{
	@Test
	void firstStartWarnsThenShowsTheWindowAsPreferencesLeftIt() throws Exception
	{
		Preferences prefs = Preferences.userRoot().node("EchoX");
		prefs.putDouble("winWidth", 900);
		prefs.putDouble("browseSplitPane", 0.4);
		prefs.putDouble("col.Title", 140);
		// Seeded keys: window width, the browse split position, the Title column's width and
		// whether Comment is visible.
		prefs.putBoolean("col.Comment.vis", false);
		LIBRARY.delete();
		// start() runs on its own thread since it does not return while the warning dialog is
		// open; the test joins it after OK.
		Thread starting = new Thread(() -> {
			try
			{
				start();
			}
			catch (Exception e) {}
		});
		starting.start();
		waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
		assertEquals("Unable to load library.\nPath: " + LIBRARY.getPath(), lookup(".dialog-pane").queryAs(DialogPane.class).getContentText());
		clickOn("OK");
		starting.join(20000);
		// Cleared once read, so later tests start without these preferences.
		prefs.clear();

		Stage stage = FxToolkit.toolkitContext().getRegisteredStage();
		assertEquals("EchoX", stage.getTitle());
		assertEquals(900, stage.getScene().getWidth());
		assertEquals(List.of("File", "Help"), lookup(".menu-bar").queryAs(MenuBar.class).getMenus().stream().map(Menu::getText).collect(Collectors.toList()));
		for (String id : new String[] {"#rewind-button", "#play-button", "#forward-button"})
			assertTrue(lookup(id).queryAs(Button.class).getWidth() > 10, id);
		assertEquals(List.of("Library", "Radio"), sources());
		assertEquals(List.of("All (0 Genres)"), browse("Genre"));
		assertEquals(List.of("All (0 Artists)"), browse("Artist"));
		assertEquals(List.of("All (0 Albums)"), browse("Album"));
		List<TableColumn<Object, ?>> columns = table("Title").getColumns();
		assertEquals(List.of("Title", "Artist", "Album", "Year", "Genre", "Comment", "BPM", "Bit Rate", "Sample Rate", "Disc #", "Track #", "Date Added", "Time", "Size", "My Rating"), columns.stream().map(TableColumn::getText).collect(Collectors.toList()));
		assertEquals(140, columns.get(0).getWidth());
		// Column 5 is Comment, hidden by its stored flag.
		assertFalse(columns.get(5).isVisible());
		assertEquals(0.4, lookup(".split-pane").queryAllAs(SplitPane.class).stream().filter(p -> p.getItems().contains(table("Title"))).findFirst().get().getDividerPositions()[0], 0.01);
		// An empty library shows this short form rather than count, time and size.
		assertEquals("0 Songs", status());
	}

	@Test
	void savedLibraryComesBackWithFieldsAndIds() throws Exception
	{
		mp3("x", 3, "Ex", "Amy", "Air", "Jazz", "1", "2", "9");
		mp3("y", 5, "Why", "Bo", "Blue", "Rock", "4");
		start();
		addFolders(dir);
		waitFor(() -> titles().size() == 2);
		List<List<Object>> rows = List.of(row(0), row(1));
		List<String> ids = table("Title").getItems().stream().map(s -> ((Song) s).getId()).collect(Collectors.toList());
		assertTrue(app.saveSongXml(LIBRARY));

		// A fresh start reads the saved file, and rows and ids must match.
		start();
		assertEquals(rows, List.of(row(0), row(1)));
		assertEquals(ids, table("Title").getItems().stream().map(s -> ((Song) s).getId()).collect(Collectors.toList()));
		assertTrue(status().startsWith("2 songs, 0 minutes, "), status());

		File notALibrary = new File(dir, "page.xml");
		Files.writeString(notALibrary.toPath(), "<html><body/></html>");
		// A file that is not a library is refused and leaves the loaded songs as they were.
		assertFalse(app.loadSongXml(notALibrary));
		assertEquals(List.of("Ex", "Why"), titles());
	}

	@Test
	void statusBarCountsTimeAndSize() throws Exception
	{
		String song = "<song><title>%s</title><genre>%s</genre><time>%d</time><bytes>%d</bytes><path>/none</path></song>";
		Files.writeString(LIBRARY.toPath(), "<library>" + String.format(song, "Short", "A", 1800, 3072) + String.format(song, "Long", "B", 5400, 524288000L)
				+ String.format(song, "Days", "C", 200000, 2147483648L) + "</library>");
		start();
		// Times total 207,200 s, 2.398 days, shown as 2.4; bytes total 2,671,774,720, 2.488 ×
		// 1024³, shown as 2.49 GB.
		assertEquals("3 songs, 2.4 days, 2.49 GB", status());
		clickOn("A");
		// Clicking a genre leaves its one song: 1800 s is 30 minutes and 3072 bytes show as 0 MB.
		assertEquals("1 songs, 30 minutes, 0 MB", status());
		clickOn("B");
		// 5400 s splits into hours and minutes; 524,288,000 bytes is 500 × 1,048,576.
		assertEquals("1 songs, 1 hours, 30 minutes, 500 MB", status());
		clickOn("C");
		// 200,000 s over 86,400 is 2.31 days; 2³¹ bytes is exactly 2 GB.
		assertEquals("1 songs, 2.3 days, 2 GB", status());
	}
}
