import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts EchoX as the program starts it, on the primary stage, and drives it as a person does.
 */
abstract class EchoXFx extends FxRobot
{
	static final File LIBRARY = new File(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "library/echo.xml");
	static final FieldKey[] TAGS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK, FieldKey.DISC_NO, FieldKey.TRACK_TOTAL};
	/** An MPEG-1 layer III frame of silence: 128 kbps, 44.1 kHz, mono, 1152 samples. */
	static final byte[] FRAME = new byte[417];

	static
	{
		FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0xC0;
	}

	@TempDir
	File dir;
	EchoX app;

	@BeforeAll
	static void toolkit() throws Exception
	{
		FxToolkit.registerPrimaryStage();
	}

	@BeforeEach
	void emptyLibrary() throws Exception
	{
		LIBRARY.getParentFile().mkdirs();
		Files.writeString(LIBRARY.toPath(), "<library/>");
	}

	void start() throws Exception
	{
		app = (EchoX) FxToolkit.setupApplication(EchoX.class);
		// The window reused from an earlier test may first take a click as its focus.
		clickOn("#statuslabel");
	}

	List<String> titles()
	{
		return table("Title").getItems().stream().map(s -> ((Song) s).getTitle()).collect(Collectors.toList());
	}

	/**
	 * What the song table shows in each column of a row.
	 */
	List<Object> row(int index)
	{
		return table("Title").getColumns().stream().map(c -> ((TableColumn<?, ?>) c).getCellData(index)).collect(Collectors.toList());
	}

	List<String> sources()
	{
		return table("Source").getItems().stream().map(s -> ((SourceItem) s).getLabel().getText()).collect(Collectors.toList());
	}

	/**
	 * The texts that the cells of a browse list show, row by row.
	 */
	List<String> browse(String column)
	{
		return from(table(column)).lookup(".table-cell").queryAllAs(TableCell.class).stream().filter(c -> !c.isEmpty() && c.isVisible() && c.getText() != null)
				.sorted(Comparator.comparing(TableCell::getIndex)).map(TableCell::getText).collect(Collectors.toList());
	}

	String status()
	{
		return lookup("#statuslabel").queryAs(Label.class).getText();
	}

	/**
	 * Chooses an item of the File menu. It is fired as the menu fires it, since under Xvfb a robot's
	 * click on the menu is lost once a dialog has closed.
	 */
	void menu(String item)
	{
		MenuBar bar = lookup(".menu-bar").query();
		Platform.runLater(bar.getMenus().get(0).getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get()::fire);
		sleep(500);
	}

	/**
	 * Answers the text dialogs that follow one another.
	 */
	void answer(String... answers)
	{
		for (String a : answers) clickOn(".dialog-pane .text-field").write(a).clickOn("OK");
	}

	@AfterEach
	void stop() throws Exception
	{
		if (app != null) player().stopPlayback();
		FxToolkit.cleanupStages();
	}

	MediaPlayer player() throws Exception
	{
		Field f = EchoX.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(app);
	}

	boolean isPlaying()
	{
		try
		{
			return player().isPlaying();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * An mp3 of silent frames, about seconds long, tagged with title, artist, album, genre, track,
	 * disc and track total in that order.
	 */
	File mp3(String name, int seconds, String... tags) throws Exception
	{
		File file = new File(dir, name + ".mp3");
		try (OutputStream out = new FileOutputStream(file))
		{
			for (int i = 0; i < seconds * 38; i++) out.write(FRAME);
		}
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		for (int i = 0; i < tags.length; i++) tag.setField(TAGS[i], tags[i]);
		audio.commit();
		return file;
	}

	/**
	 * The table whose first column has this header, as shown.
	 */
	@SuppressWarnings("unchecked")
	<T> TableView<T> table(String firstColumn)
	{
		for (TableView<?> t : lookup(".table-view").queryAllAs(TableView.class))
			if (((TableColumn<?, ?>) t.getColumns().get(0)).getText().equals(firstColumn)) return (TableView<T>) t;
		return null;
	}

	/**
	 * File > Add Folder to Library, picking the folders in its JFileChooser.
	 */
	void addFolders(File... folders)
	{
		menu("Add Folder to Library");
		for (int i = 0; i < 200 && chooser() == null; i++) sleep(100);
		JFileChooser chooser = chooser();
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFiles(folders);
			chooser.approveSelection();
		});
		waitFor(() -> chooser() == null);
	}

	private JFileChooser chooser()
	{
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
				return (JFileChooser) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
		return null;
	}

	static void waitFor(BooleanSupplier condition)
	{
		try
		{
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
		}
		catch (Exception e)
		{
			assertTrue(condition.getAsBoolean(), "timed out");
		}
		WaitForAsyncUtils.waitForFxEvents();
	}
}
