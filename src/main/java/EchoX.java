/*
 * A JavaFX music library and player. At startup it restores window and column settings from user
 * preferences, builds the source list, the genre, artist and album browse tables, the song table
 * and a radio tree, and then loads the library from an XML file. Imports run on a background
 * thread and hand each song to the FX thread, which adds it to the library and, while Library is
 * the selected source, to the view. Choosing a source refills viewList, and clicks on the browse
 * tables set the predicate of the FilteredList that the song table shows. Network shares found
 * over Rendezvous are added to and removed from the source list, and quitting saves the
 * preferences and, if the library changed, the XML file.
 */
import com.strangeberry.rendezvous.Rendezvous;
import com.strangeberry.rendezvous.ServiceInfo;
import com.strangeberry.rendezvous.ServiceListener;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.swing.JFileChooser;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.jaudiotagger.audio.AudioFileIO;

public class EchoX extends Application implements ServiceListener {
	/**
	 * Both paths are defaults that start replaces with folders under the class-path root before
	 * anything is loaded.
	 */
	protected String mediaPath = "media/";
	protected String savePath = "/";
	/**
	 * Joined to savePath to name the library file, both when it is loaded in start and when it is
	 * saved in quit.
	 */
	protected final String SAVEFILENAME = "echo.xml";

	private Preferences prefs;
	private Scene scene;
	private Stage stage;
	/**
	 * Set by addSongToLibrary and read by quit, so the XML file is written only after a song has
	 * been added in this session.
	 */
	private boolean libraryHasChanged = false;
	private Label statusLabel;
	private ObservableList<Song> libraryBackingList = FXCollections.observableArrayList();
	/**
	 * The import thread and the FX thread both reach the library, so all access goes through this
	 * synchronized wrapper. libraryBackingList is only its backing store.
	 */
	private ObservableList<Song> libraryList = FXCollections.synchronizedObservableList(libraryBackingList);

	/**
	 * Holds the songs of the selected source. clearAll empties it, and initializeView or
	 * addSongToLibrary fills it.
	 */
	private ObservableList<Song> viewBackingList = FXCollections.observableArrayList();
	private ObservableList<Song> viewList = FXCollections.synchronizedObservableList(viewBackingList);
	/**
	 * The song table shows this list, and updateViewFilter narrows it to the browse selection
	 * without touching viewList.
	 */
	private FilteredList<Song> filteredList = new FilteredList<>(viewList);

	/**
	 * Each header is kept as the first row of its browse list, and the filters treat a selected
	 * header as matching every song. The list listeners rewrite its text with the current count.
	 */
	protected BrowseItem genreHeader = new BrowseItem("All (0 Genres)", true);
	protected BrowseItem artistHeader = new BrowseItem("All (0 Artists)", true);
	protected BrowseItem albumHeader = new BrowseItem("All (0 Albums)", true);

	private ObservableList<BrowseItem> genreList = FXCollections.observableArrayList();
	private ObservableList<BrowseItem> albumList = FXCollections.observableArrayList();
	private ObservableList<BrowseItem> artistList = FXCollections.observableArrayList();

	/**
	 * The sets drop duplicate entries; their listeners append each newly added item to the
	 * matching list, so the lists get no repeats. A set listener never removes from a list, which
	 * is why every reset clears the set and the list together.
	 */
	ObservableSet<BrowseItem> genreSet = FXCollections.observableSet();
	ObservableSet<BrowseItem> artistSet = FXCollections.observableSet();
	ObservableSet<BrowseItem> albumSet = FXCollections.observableSet();

	private ObservableList<SourceItem> sourceList = FXCollections.observableArrayList();
	/**
	 * A hidden root whose children are genre nodes; the streams added by addStream sit one level
	 * below them.
	 */
	private TreeItem<Song> treeRoot = new TreeItem<>(new Song());
	private TableView<Song> table;
	private TableView<BrowseItem> genreTable, artistTable, albumTable;
	private TableView<SourceItem> sourceTable;
	private TreeTableView<Song> radioTable;
	private SplitPane browseSplitPane = new SplitPane();
	private Pane stackPane = new StackPane();
	private SplitPane sourceSplitPane = new SplitPane();
	private LinkedBlockingQueue<File> importQueue = new LinkedBlockingQueue<>();
	private boolean runWorkerThread = false;
	private boolean doDirectories = false;
	/**
	 * UUID of the source shown last, so that clicking the row of the source already on display
	 * does not rebuild the view.
	 */
	private String lastView = null;
	private MediaPlayer player = new MediaPlayer();
	
	// formatters
	DecimalFormat sizeFormat = new DecimalFormat("#.##");
	DecimalFormat daysFormat = new DecimalFormat("#.#");

	@Override
	public void start(Stage stage) {
		// Everything is placed relative to the folder the system class loader maps to ".", with
		// media and library subfolders under it.
		File f = new File(ClassLoader.getSystemClassLoader().getResource(".").getPath());
		mediaPath = f.getAbsolutePath() + File.separator + "media" + File.separator;
		savePath = f.getAbsolutePath() + File.separator + "library" + File.separator;

		this.stage = stage;
		stage.setTitle("EchoX");

		// The preference node is named after the class, and every setting read here is written
		// back by quit under the same key.
		prefs = Preferences.userRoot().node(this.getClass().getName());

		// The headers go in before any table is built, so selectFirst in buildFilterTables lands
		// on the "All" row.
		genreList.add(0, genreHeader);
		artistList.add(0, artistHeader);
		albumList.add(0, albumHeader);

		statusLabel = new Label("0 Songs");
		statusLabel.setId("statuslabel");

		// The song table has to exist before buildTableHeaderMenu walks its columns and before the
		// browse split pane takes it. The filter tables have to exist before loadSongXml, because
		// initializeView calls clearAll, which selects rows in them.
		buildLibraryTable();

		browseSplitPane.setOrientation(Orientation.VERTICAL);
		buildFilterTables();
		buildSourceTable();

		HBox hbox = new HBox();
		hbox.getChildren().addAll(genreTable, artistTable, albumTable);

		HBox.setHgrow(genreTable, Priority.ALWAYS);
		HBox.setHgrow(artistTable, Priority.ALWAYS);
		HBox.setHgrow(albumTable, Priority.ALWAYS);
		browseSplitPane.getItems().addAll(hbox, table);
		SplitPane.setResizableWithParent(hbox, false);
		// The first divider falls back to 0.3 of the height when no position has been saved.
		browseSplitPane.setDividerPosition(0, prefs.getDouble("browseSplitPane", 0.3));

		radioTable = new TreeTableView<>(treeRoot);

		radioTable.setRowFactory(tv -> {
			TreeTableRow<Song> row = new TreeTableRow<>();
			// A double primary click plays the row's song, but only when isStream reports true for
			// it.
			row.setOnMouseClicked(event -> {

				if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {

					if (row != null && !row.isEmpty()) {
						Song song = row.getItem();
						if (song.isStream()) {
							player.play(song);

						}
					}
				}
			});
			return row;
		});

		radioTable.setShowRoot(false);
		radioTable.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
		final TreeTableColumn<Song, String> titleCol = createTreeColumn("Stream", Song.Attribute.TITLE, false);
		// Genre rows get their child count appended, so a genre node holding two streams shows as
		// "Trance (2 streams)"; leaf rows show the bare title.
		titleCol.setCellValueFactory(cd -> {
			String s = cd.getValue().getValue().getElement(Song.Attribute.TITLE)
					+ (cd.getValue().isLeaf() ? "" : " (" + cd.getValue().getChildren().size() + " streams)");
			return new SimpleStringProperty(s);
		});
		radioTable.getColumns().add(titleCol);
		radioTable.getColumns().add(createTreeColumn("Bit Rate", Song.Attribute.BITRATE, false));
		radioTable.getColumns().add(createTreeColumn("Comment", Song.Attribute.COMMENT, false));

		// Built-in stations. addStream groups them by a case-insensitive genre name, so both
		// Trance entries end up under one genre node.
		addStream("Ambient", "http://23.254.130.178:8000/256.mp3", "Limbik Frequencies", "");
		addStream("Classical", "http://5.196.98.235:80/stream1", "Venice Classic Radio Italia", "");
		addStream("Heavy Metal", "http://192.95.18.39:5784/stream", "ChroniX | AGGRESSION", "");
		addStream("Trance", "http://87.98.153.24:80/pulstranceHD.mp3", "PulsRadio TRANCE", "");
		addStream("Trance", "http://149.202.208.214:8008/stream", "Trance Athena", "");
		addStream("Jazz", "http://2.139.144.101:8020/2", "Star People", "");
		addStream("Jazz", "http://37.187.57.33:8028/stream", "Radio1 JAZZ", "");
		addStream("Trip-Hop", "http://54.37.148.69:1989", "Sago Radyo", "");
		addStream("Trip-Hop", "http://93.100.61.75:8020/", "Anima Amoris [Trip Hop Lounge] 160 MP3", "");
		addStream("Trip-Hop", "http://listen.radionomy.com:80/OldSkhoolmusic", "Old Skhool music", "");
		addStream("Chillout", "http://server1.chilltrax.com:9000/", "Chilltrax Chillout And Groove Radio", "");

		// The stack pane holds the browse view and the radio tree, and showCardNode keeps exactly
		// one of them visible.
		stackPane.getChildren().addAll(browseSplitPane, radioTable);
		sourceSplitPane.getItems().addAll(sourceTable, stackPane);
		SplitPane.setResizableWithParent(sourceTable, false);
		sourceSplitPane.setDividerPosition(0, prefs.getDouble("sourceSplitPane", 0.2));

		Button btnPlay = new Button("");
		btnPlay.setId("play-button");
		btnPlay.setOnAction(e -> doPlayButton());
		Button btnRwd = new Button("");
		btnRwd.setId("rewind-button");
		btnRwd.setOnAction(e -> playNeighbour(-1));
		Button btnFwd = new Button("");
		btnFwd.setId("forward-button");
		btnFwd.setOnAction(e -> playNeighbour(1));

		HBox controlBox = new HBox();
		controlBox.setId("controlbox");
		controlBox.setAlignment(Pos.CENTER_LEFT);
		VBox hud = new VBox();
		hud.setId("hud");
		controlBox.getChildren().addAll(btnRwd, btnPlay, btnFwd);

		VBox vbox = new VBox();
		vbox.getChildren().addAll(buildMenus(), controlBox, sourceSplitPane);
		VBox.setVgrow(sourceSplitPane, Priority.ALWAYS);

		BorderPane mainBody = new BorderPane();
		mainBody.setCenter(vbox);

		HBox statusBar = new HBox();
		statusBar.setId("statusbar");
		statusBar.setPrefHeight(30);
		statusBar.getChildren().add(statusLabel);
		statusBar.setAlignment(Pos.CENTER);

		mainBody.setBottom(statusBar);

		// Size falls back to 800 by 600 and position to 0, 0 when nothing has been stored.
		scene = new Scene(mainBody, prefs.getDouble("winWidth", 800), prefs.getDouble("winHeight", 600));
		stage.setScene(scene);
		stage.setX(prefs.getDouble("winX", 0));
		stage.setY(prefs.getDouble("winY", 0));

		try {
			// A missing stylesheet makes getResource return null, which throws here; the error is
			// printed and the window keeps its default look.
			scene.getStylesheets().add(Thread.currentThread().getContextClassLoader().getResource("media/echox.css").toExternalForm());
		} catch (Exception e) {
			System.err.println(e);
		}

		// The browse view starts visible to match the Library row that buildSourceTable selects
		// first.
		radioTable.setVisible(false);
		browseSplitPane.setVisible(true);
		buildTableHeaderMenu();
		// Closing the window runs quit, so preferences and the library are saved the same way as
		// with File, Exit.
		stage.setOnCloseRequest(e -> quit());

		stage.show();

		// The library loads only after the window is showing; if loading fails, a warning is shown
		// and the library stays empty.
		if (!loadSongXml(new File(savePath + SAVEFILENAME))) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setHeaderText(null);
			alert.setContentText("Unable to load library.\nPath: " + savePath + SAVEFILENAME);
			alert.showAndWait();
		}

		initRendezvous();
		switchOffTagLogging();
		// This and switchOffTagLogging both switch off jaudiotagger logging.
		AudioFileIO.logger.setLevel(Level.OFF);
	}

	/**
	 * Writes libraryList, wrapped in SongWrapper, as formatted XML. The parent folders are created
	 * first, and any exception from there to the marshal call is printed and turns into false,
	 * which quit reports to the user.
	 */
	public boolean saveSongXml(File file) {

		try {
			JAXBContext context = JAXBContext.newInstance(SongWrapper.class);
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			SongWrapper wrapper = new SongWrapper();
			wrapper.setSongs(libraryList);

			file.getParentFile().mkdirs();
			file.createNewFile();

			m.marshal(wrapper, file);
			return true;

		} catch (Exception e) {
			System.err.println("Unable to save: " + file);
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	public boolean loadSongXml(File file) {

		try {
			JAXBContext context = JAXBContext.newInstance(SongWrapper.class);
			Unmarshaller um = context.createUnmarshaller();
			SongWrapper wrapper = (SongWrapper) um.unmarshal(file);
			libraryList.clear();
			libraryList.addAll(wrapper.getSongs());
			initializeView(libraryList);
			return true;

		} catch (Exception e) {
			System.err.println("Unable to load: " + file);
		}

		return false;
	}

	/**
	 * Shows the card equal to n and hides every other node in the list, which makes the stack pane
	 * act like a card layout.
	 */
	private void showCardNode(List<Node> cardNodes, Node n) {
		for (Node node : cardNodes) {
			if (node.equals(n)) {
				node.setVisible(true);
				node.autosize();
			} else
				node.setVisible(false);
		}
	}

	/**
	 * Adds a stream under its genre node in the radio tree. The genre is matched
	 * case-insensitively against the titles of existing nodes, so "jazz" joins a "Jazz" node, and
	 * a new node is created only when none matches.
	 */
	private void addStream(String genre, String url, String name, String comment) {
		Song song = new Song(url);
		song.setElement(Song.Attribute.TITLE, name);
		song.setElement(Song.Attribute.COMMENT, comment);
		TreeItem<Song> genreNode = null;

		for (TreeItem<Song> node : treeRoot.getChildren()) {
			Song s = node.getValue();
			if (s.getElement(Song.Attribute.TITLE).equalsIgnoreCase(genre)) {
				genreNode = node;
				break;
			}
		}

		if (genreNode == null) {
			Song s = new Song();
			s.setElement(Song.Attribute.TITLE, genre);
			genreNode = new TreeItem<>(s);
			treeRoot.getChildren().add(genreNode);
		}

		genreNode.getChildren().add(new TreeItem<>(song));
	}

	/**
	 * Returns null when the file can't be opened or decoded, after printing the error, and callers
	 * pass that result on as an icon.
	 */
	protected ImageView loadImage(String path) {
		try (FileInputStream fis = new FileInputStream(path)) {
			return new ImageView(new Image(fis));
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Width and visibility come from the keys "col." + name and "col." + name + ".vis", defaulting
	 * to 75 and visible, and these are the same keys quit writes.
	 */
	private TableColumn<Song, String> createColumn(String name, final Song.Attribute key, boolean rightJustify) {
		TableColumn<Song, String> col = new TableColumn<>(name);
		col.setCellValueFactory(cd -> {
			return new SimpleStringProperty(cd.getValue().getElement(key));
		});

		if (rightJustify)
			col.setStyle("-fx-alignment: CENTER-RIGHT;");

		col.setPrefWidth(prefs.getDouble("col." + name, 75));
		col.setVisible(prefs.getBoolean("col." + name + ".vis", true));
		return col;
	}

	/**
	 * Unlike createColumn, it reads no stored width or visibility for the radio tree.
	 */
	private TreeTableColumn<Song, String> createTreeColumn(String name, final Song.Attribute key,
			boolean rightJustify) {
		TreeTableColumn<Song, String> col = new TreeTableColumn<>(name);
		col.setCellValueFactory(cd -> {
			return new SimpleStringProperty(cd.getValue().getValue().getElement(key));
		});

		if (rightJustify)
			col.setStyle("-fx-alignment: CENTER-RIGHT;");

		return col;
	}

	/**
	 * Every header gets the same context menu, with one check item per column. A toggle looks the
	 * column up by its header text, so column titles have to be unique, and each item starts
	 * checked to match the column's current visibility.
	 */
	private void buildTableHeaderMenu() {
		ContextMenu menu = new ContextMenu();
		for (TableColumn<Song, ?> tc : table.getColumns()) {
			CheckMenuItem cm = new CheckMenuItem(tc.getText());

			cm.setOnAction(e -> {
				for (TableColumn<Song, ?> t : table.getColumns()) {
					if (cm.getText().equals(t.getText())) {
						t.setVisible(cm.isSelected());
						break;
					}
				}
			});

			cm.setSelected(tc.isVisible());
			menu.getItems().add(cm);
			tc.setContextMenu(menu);
		}
	}

	/**
	 * Each call starts a thread of its own, so a second import can run alongside the first one.
	 */
	private void importFiles(List<File> list, boolean directories) {
		new Thread(new FileTask(list, directories)).start();

	}

	private MenuBar buildMenus() {
		Menu fileMenu = new Menu("File");
		MenuItem addFileItem = new MenuItem("Add File to Library");
		addFileItem.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {
				FileChooser fc = new FileChooser();
				doDirectories = false;
				fc.setTitle("Select Music Files");
				// A null list means the dialog was cancelled, and nothing is imported.
				List<File> list = fc.showOpenMultipleDialog(stage);

				if (list != null)
					importFiles(list, false);
			}
		});

		MenuItem addDirItem = new MenuItem("Add Folder to Library");

		addDirItem.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {
				doDirectories = true;

				// Folders are picked with the Swing chooser, which allows several directories at
				// once; the import then descends into subfolders.
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setMultiSelectionEnabled(true);

				if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					System.out.println("Adding files to queue...");
					importFiles(Arrays.asList(chooser.getSelectedFiles()), true);

				}
			}
		});

		MenuItem playlistItem = new MenuItem("New Playlist");

		// An empty or cancelled name adds nothing, and addSource drops a playlist that compares
		// equal to an existing source before the list is re-sorted.
		playlistItem.setOnAction(e -> {
			String name = askText("New Playlist", "Playlist name: ");

			if (!name.isEmpty()) {
				addSource(new SourceItem(name, loadImage(mediaPath + "playlistIcon.gif"), SourceItem.PLAYLIST));
				FXCollections.sort(sourceList);
			}
		});

		fileMenu.getItems().add(addFileItem);
		fileMenu.getItems().add(addDirItem);
		fileMenu.getItems().add(new SeparatorMenuItem());
		fileMenu.getItems().add(playlistItem);
		fileMenu.getItems().add(new SeparatorMenuItem());
		MenuItem addStreamItem = new MenuItem("Add Stream");

		// Genre, name and URL are asked one after another; an empty or cancelled answer adds
		// nothing.
		addStreamItem.setOnAction(e -> {
			String genre = askText("Add Stream", "Genre: ");
			String name = genre.isEmpty() ? "" : askText("Add Stream", "Name: ");
			String url = name.isEmpty() ? "" : askText("Add Stream", "URL: ");

			// The genre rows show their counts, so the tree is redrawn.
			if (!url.isEmpty()) {
				addStream(genre, url, name, "");
				radioTable.refresh();
			}
		});

		MenuItem openStreamItem = new MenuItem("Open Stream");

		// The URL is played directly and is not added to the radio tree.
		openStreamItem.setOnAction(e -> {
			String url = askText("Open Stream", "URL: ");

			if (!url.isEmpty())
				player.play(new Song(url));
		});

		fileMenu.getItems().add(addStreamItem);
		fileMenu.getItems().add(openStreamItem);
		fileMenu.getItems().add(new SeparatorMenuItem());
		
		MenuItem exitItem = new MenuItem("Exit");
		exitItem.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {
				quit();
			}
		});

		fileMenu.getItems().add(exitItem);

		Menu helpMenu = new Menu("Help");

		MenuBar menuBar = new MenuBar();
		menuBar.getMenus().addAll(fileMenu, helpMenu);
		return menuBar;
	}

	/**
	 * Asks for one line of text in a dialog with no header or graphic; a cancelled dialog gives "".
	 */
	private String askText(String title, String content) {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(title);
		dialog.setContentText(content);
		dialog.setHeaderText(null);
		dialog.setGraphic(null);
		return dialog.showAndWait().orElse("");
	}

	private void quit() {

		// Saves width and visibility under the keys createColumn reads back at startup.
		for (TableColumn<Song, ?> col : table.getColumns()) {
			String prefName = "col." + col.getText();
			prefs.putDouble(prefName, col.getWidth());
			prefs.putBoolean(prefName + ".vis", col.isVisible());
		}

		prefs.putDouble("winWidth", scene.getWidth());
		prefs.putDouble("winHeight", scene.getHeight());
		prefs.putDouble("winX", stage.getX());
		prefs.putDouble("winY", stage.getY());

		// Index 0 is the only divider in each split pane.
		prefs.putDouble("sourceSplitPane", sourceSplitPane.getDividerPositions()[0]);
		prefs.putDouble("browseSplitPane", browseSplitPane.getDividerPositions()[0]);

		if (libraryHasChanged)
			if (!saveSongXml(new File(savePath + SAVEFILENAME))) {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setHeaderText(null);
				alert.setContentText("Unable to save library.\nPath: " + savePath + SAVEFILENAME);
				alert.showAndWait();
			}

		// The library is saved before the FX platform and the JVM are shut down, so the alert can
		// still be shown.
		Platform.exit();
		System.exit(0);
	}

	/**
	 * Null songs are ignored, and the work is posted to the FX thread. The library always receives
	 * the song, but the browse lists and view change only while the Library source (LIBRARY) is
	 * selected. A set add returns true only for a new value, so the list is re-sorted only then.
	 */
	private void addSongToLibrary(final Song s) {
		if (s != null) {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					libraryList.add(s);
					libraryHasChanged = true;
					SourceItem item = sourceTable.getSelectionModel().getSelectedItem();

					if (item.getType() == SourceItem.LIBRARY) {

						if (genreSet.add(new BrowseItem(s.getElement(Song.Attribute.GENRE))))
							FXCollections.sort(genreList);

						if (artistSet.add(new BrowseItem(s.getElement(Song.Attribute.ARTIST))))
							FXCollections.sort(artistList);

						if (albumSet.add(new BrowseItem(s.getElement(Song.Attribute.ALBUM))))
							FXCollections.sort(albumList);

						// Adding to viewList passes the song on to filteredList, where the current
						// browse predicate decides whether the song table shows it.
						viewList.add(s);
					}
				}
			});
		}
	}

	private void buildSourceTable() {
		sourceTable = new TableView<>(sourceList);
		sourceTable.setId("sourcetable");

		TableColumn<SourceItem, SourceItem> sourceColumn = new TableColumn<>("Source");
		// The "self" property hands the SourceItem itself to the cell, which builds the row's
		// graphic from it.
		sourceColumn.setCellValueFactory(new PropertyValueFactory<SourceItem, SourceItem>("self"));
		sourceColumn.setSortable(false);

		sourceTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		sourceTable.getColumns().add(sourceColumn);

		sourceColumn.setCellFactory(new Callback<TableColumn<SourceItem, SourceItem>, TableCell<SourceItem, SourceItem>>() {

			@Override
			public TableCell<SourceItem, SourceItem> call(TableColumn<SourceItem, SourceItem> param) {

				TableCell<SourceItem, SourceItem> cell = new TableCell<SourceItem, SourceItem>() {

					@Override
					public void updateItem(SourceItem item, boolean empty) {
						// Cells are reused, so an empty cell clears its graphic; a non-empty one
						// gets the label, a spacer, and a loading animation while a share is still
						// resolving.
						super.updateItem(item, empty);
						if (!empty) {
							HBox box = new HBox();
							box.setAlignment(Pos.CENTER_LEFT);
							Region spacer = new Region();
							HBox.setHgrow(spacer, Priority.ALWAYS);
							box.getChildren().addAll(item.getLabel(), spacer);

							if (item instanceof ShareSourceItem) {
								ShareSourceItem shareItem = (ShareSourceItem) item;

								if (shareItem.isResolving()) {
									ImageView loader = loadImage(mediaPath + "loader2.gif");
									box.getChildren().addAll(loader);
								}
							}

							setGraphic(box);
						} else
							setGraphic(null);
					}
				};
				return cell;
			}
		});

		// Library and Radio are the fixed sources; selecting the first row selects Library, which
		// matches the browse view made visible in start.
		addSource(new SourceItem("Library", loadImage(mediaPath + "libraryIcon.gif"), SourceItem.LIBRARY));
		addSource(new SourceItem("Radio", loadImage(mediaPath + "radioIcon.png"), SourceItem.RADIO));
		sourceTable.getSelectionModel().selectFirst();

		sourceTable.setRowFactory(tv -> {
			TableRow<SourceItem> row = new TableRow<SourceItem>();

			// The row's original style is kept so that the drag-exit handler can restore it after
			// the drag highlight.
			String style = row.getStyle();

			row.setOnDragOver(e -> {
				SourceItem item = row.getItem();

				// Only song drags from other tables are accepted, and only onto playlist rows.
				if (e.getGestureSource() != sourceTable && e.getDragboard().hasContent(Song.FORMAT) && item != null && item.getType() == SourceItem.PLAYLIST)
					e.acceptTransferModes(TransferMode.COPY);

				e.consume();
			});

			row.setOnDragEntered(e -> {
				row.setStyle("-fx-background-color:#2a2a2a;");
			});

			row.setOnDragExited(e -> {
				row.setStyle(style);
			});

			// The dropped songs are the copy placed on the dragboard by the song table's drag
			// handler, and the playlist row receives them through addSongs.
			row.setOnDragDropped(e -> {
				Dragboard db = e.getDragboard();

				boolean success = false;

				if (db.hasContent(Song.FORMAT)) {
					@SuppressWarnings("unchecked")
					List<Song> songs = (List<Song>) db.getContent(Song.FORMAT);
					row.getItem().addSongs(songs);
					success = true;
				}

				e.setDropCompleted(success);
				e.consume();
			});

			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY) {

					if (row != null && !row.isEmpty()) {
						SourceItem item = row.getItem();

						// A single primary click on a different source swaps the visible card and
						// refills the view from that source's songs.
						if (lastView != item.getUUID()) {

							switch (item.getType()) {
							case SourceItem.LIBRARY:
								showCardNode(stackPane.getChildren(), browseSplitPane);
								initializeView(libraryList);
								break;
							case SourceItem.RADIO:
								showCardNode(stackPane.getChildren(), radioTable);
								break;
							case SourceItem.PLAYLIST:
								showCardNode(stackPane.getChildren(), browseSplitPane);
								initializeView(item.getData());
								break;
							case SourceItem.SHARE:
								showCardNode(stackPane.getChildren(), browseSplitPane);
								final ShareSourceItem share = (ShareSourceItem) item;

								// A share that has resolved, or is resolving, shows whatever data
								// it has at once, without starting a second resolve.
								if (share.hasResolved() || share.isResolving()) {
									initializeView(share.getData());
									break;
								}

								Runnable task = new Runnable() {

									@Override
									public void run() {
										// This flag is set on the worker thread before resolving
										// begins, and the refresh queued next lets the source cell
										// draw its loading animation.
										share.isResolving = true;

										Platform.runLater(new Runnable() {

											@Override
											public void run() {
												sourceTable.refresh();
											}
										});

										try {
											share.resolve();
										} catch (Exception e) {
										}

										// The view is replaced, on the FX thread, only if this share
										// is still the selected source there once resolving has
										// finished. Exceptions from resolve are dropped, and whatever
										// data exists is shown.
										Platform.runLater(() -> {
											if (sourceTable.getSelectionModel().getSelectedItem().equals(item))
												initializeView(share.getData());
										});
										
										Platform.runLater(new Runnable() {

											@Override
											public void run() {
												sourceTable.refresh();
											}
										});
									}
								};

								// The worker is a daemon thread, so a share that is still
								// resolving does not keep the JVM alive.
								Thread thread = new Thread(task);
								thread.setDaemon(true);
								thread.start();
								break;
							}
							// Recorded when the source is clicked, even before a share has
							// finished resolving.
							lastView = item.getUUID();
						}
					}
				}
			});

			return row;
		});
	}

	/**
	 * Resets all browse lists and the view, then collects genre, artist and album items from data
	 * through the sets, which append one entry per distinct item. The three lists are sorted once
	 * after the loop rather than on each add, and the songs then go into viewList in a single
	 * addAll.
	 */
	private void initializeView(List<Song> data) {
		clearAll();

		for (Song song : data) {
			genreSet.add(new BrowseItem(song.getElement(Song.Attribute.GENRE)));

			artistSet.add(new BrowseItem(song.getElement(Song.Attribute.ARTIST)));
			albumSet.add(new BrowseItem(song.getElement(Song.Attribute.ALBUM)));
		}

		FXCollections.sort(genreList);
		FXCollections.sort(artistList);
		FXCollections.sort(albumList);
		viewList.addAll(data);
	}

	/**
	 * Each list is cleared together with its set and gets its header back, and the header is
	 * selected, so the view filter matches everything. The filter tables have to exist before this
	 * runs.
	 */
	private void clearAll() {
		genreSet.clear();
		genreList.clear();
		genreList.add(genreHeader);
		genreTable.getSelectionModel().selectFirst();

		artistSet.clear();
		artistList.clear();
		artistList.add(0, artistHeader);
		artistTable.getSelectionModel().selectFirst();

		albumSet.clear();
		albumList.clear();
		albumList.add(0, albumHeader);
		albumTable.getSelectionModel().selectFirst();

		viewList.clear();
	}

	/**
	 * The predicate reads the three selections each time it tests a song, and a header matches any
	 * value. For example, with genre "Rock" selected and both other headers selected, a song
	 * passes when its genre equals "rock" ignoring case. Setting a new predicate makes the
	 * FilteredList test every song again.
	 */
	private void updateViewFilter() {
		filteredList.setPredicate(song -> {
			boolean genreOK = false, artistOK = false, albumOK = false;
			BrowseItem genre = genreTable.getSelectionModel().getSelectedItem();
			BrowseItem artist = artistTable.getSelectionModel().getSelectedItem();
			BrowseItem album = albumTable.getSelectionModel().getSelectedItem();

			if (genre.isHeader() || genre.getText().equalsIgnoreCase(song.getElement(Song.Attribute.GENRE)))
				genreOK = true;

			if (artist.isHeader() || artist.getText().equalsIgnoreCase(song.getElement(Song.Attribute.ARTIST)))
				artistOK = true;

			if (album.isHeader() || album.getText().equalsIgnoreCase(song.getElement(Song.Attribute.ALBUM)))
				albumOK = true;

			if (genreOK && artistOK && albumOK)
				return true;

			return false;
		});
	}

	/**
	 * Called when a genre row is clicked: the artist and album lists are rebuilt from the songs in
	 * viewList that match the chosen genre, and both reset to their headers. It runs before
	 * updateViewFilter, so the predicate sees header selections for artist and album.
	 */
	private void updateArtistFilter() {
		artistSet.clear();
		artistList.clear();
		artistList.add(artistHeader);

		albumSet.clear();
		albumList.clear();
		albumList.add(albumHeader);

		BrowseItem genre = genreTable.getSelectionModel().getSelectedItem();

		for (Song s : viewList) {
			if (genre.isHeader() || genre.getText().equalsIgnoreCase(s.getElement(Song.Attribute.GENRE))) {
				artistSet.add(new BrowseItem(s.getElement(Song.Attribute.ARTIST)));
				albumSet.add(new BrowseItem(s.getElement(Song.Attribute.ALBUM)));
			}
		}

		FXCollections.sort(artistList);
		artistTable.getSelectionModel().selectFirst();

		FXCollections.sort(albumList);
		albumTable.getSelectionModel().selectFirst();
	}

	/**
	 * Called when an artist row is clicked: only the album list is rebuilt, from songs that match
	 * both the genre and the artist selection, and it resets to its header.
	 */
	private void updateAlbumFilter() {
		albumSet.clear();
		albumList.clear();
		albumList.add(albumHeader);

		BrowseItem genre = genreTable.getSelectionModel().getSelectedItem();
		BrowseItem artist = artistTable.getSelectionModel().getSelectedItem();

		for (Song s : viewList) {
			if ((genre.isHeader() || genre.getText().equalsIgnoreCase(s.getElement(Song.Attribute.GENRE))) && (artist.isHeader() || artist.getText().equalsIgnoreCase(s.getElement(Song.Attribute.ARTIST))))
				albumSet.add(new BrowseItem(s.getElement(Song.Attribute.ALBUM)));
		}

		FXCollections.sort(albumList);
		albumTable.getSelectionModel().selectFirst();
	}

	private void buildFilterTables() {
		genreTable = new TableView<BrowseItem>(genreList);

		TableColumn<BrowseItem, BrowseItem> genreColumn = new TableColumn<BrowseItem, BrowseItem>("Genre");
		// The column value comes from the "text" property or getter of BrowseItem.
		genreColumn.setCellValueFactory(new PropertyValueFactory<BrowseItem, BrowseItem>("text"));
		genreColumn.setSortable(false);
		genreTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		genreTable.getColumns().add(genreColumn);
		genreTable.getSelectionModel().selectFirst();

		artistTable = new TableView<BrowseItem>(artistList);
		TableColumn<BrowseItem, BrowseItem> artistColumn = new TableColumn<BrowseItem, BrowseItem>("Artist");
		artistColumn.setCellValueFactory(new PropertyValueFactory<BrowseItem, BrowseItem>("text"));
		artistColumn.setSortable(false);
		artistTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		artistTable.getColumns().add(artistColumn);
		artistTable.getSelectionModel().selectFirst();

		albumTable = new TableView<BrowseItem>(albumList);
		TableColumn<BrowseItem, BrowseItem> albumColumn = new TableColumn<BrowseItem, BrowseItem>("Album");
		albumColumn.setCellValueFactory(new PropertyValueFactory<BrowseItem, BrowseItem>("text"));
		albumColumn.setSortable(false);
		albumTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		albumTable.getColumns().add(albumColumn);
		albumTable.getSelectionModel().selectFirst();

		genreSet.addListener(new SetChangeListener<BrowseItem>() {

			@Override
			public void onChanged(SetChangeListener.Change<? extends BrowseItem> change) {
				if (change.wasAdded())
					genreList.add(change.getElementAdded());
			}
		});

		artistSet.addListener(new SetChangeListener<BrowseItem>() {

			@Override
			public void onChanged(SetChangeListener.Change<? extends BrowseItem> change) {
				if (change.wasAdded())
					artistList.add(change.getElementAdded());
			}
		});

		albumSet.addListener(new SetChangeListener<BrowseItem>() {

			@Override
			public void onChanged(SetChangeListener.Change<? extends BrowseItem> change) {
				if (change.wasAdded())
					albumList.add(change.getElementAdded());
			}
		});

		// Clicks cascade downward: a genre click rebuilds the artist and album lists, an artist
		// click rebuilds the album list, and an album click only refilters the view.
		genreTable.setRowFactory(tv -> {
			TableRow<BrowseItem> row = new TableRow<BrowseItem>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY) {
					if (row != null && !row.isEmpty()) {
						updateArtistFilter();
						updateViewFilter();
					}
				}
			});
			return row;
		});

		artistTable.setRowFactory(tv -> {
			TableRow<BrowseItem> row = new TableRow<BrowseItem>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY) {
					if (row != null && !row.isEmpty()) {
						updateAlbumFilter();
						updateViewFilter();
					}
				}
			});
			return row;
		});

		albumTable.setRowFactory(tv -> {
			TableRow<BrowseItem> row = new TableRow<BrowseItem>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY) {
					if (row != null && !row.isEmpty()) {
						updateViewFilter();
					}
				}
			});
			return row;
		});

		genreList.addListener(new ListChangeListener<BrowseItem>() {

			@Override
			public void onChanged(Change<? extends BrowseItem> change) {
				// The size minus one leaves out the header, so a header plus three genres reads
				// "All (3 Genres)". The refresh redraws the header row with its new text.
				genreHeader.setText("All (" + (genreList.size() - 1) + " Genres)");
				genreTable.refresh();
			}
		});

		artistList.addListener(new ListChangeListener<BrowseItem>() {

			@Override
			public void onChanged(Change<? extends BrowseItem> change) {
				artistHeader.setText("All (" + (artistList.size() - 1) + " Artists)");
				artistTable.refresh();
			}
		});


		albumList.addListener(new ListChangeListener<BrowseItem>() {

			@Override
			public void onChanged(Change<? extends BrowseItem> change) {
				albumHeader.setText("All (" + (albumList.size() - 1) + " Albums)");
				albumTable.refresh();
			}
		});
	}

	/**
	 * Adds up duration and file size over the songs the table currently shows. Under a day, the
	 * time is given in hours and minutes: 5400 seconds is 1 hour with 1800 seconds left, so it
	 * shows "1 hours, 30 minutes". From a day up, it shows days, so 200000 seconds shows as "2.3
	 * days".
	 */
	private void updateStatusLabel() {
		long bytes = 0;
		long seconds = 0;

		for (Song s : filteredList) {
			seconds += Long.parseLong(s.getElement(Song.Attribute.DURATION_SEC));
			bytes += Long.parseLong(s.getElement(Song.Attribute.FILEBYTES));
		}

		double days = seconds / 86400.0;
		String time;

		if (days < 1) {
			int hours = (int) (seconds / 3600);

			if (hours < 1) {
				int min = (int) seconds / 60;
				time = min + " minutes";
			} else {
				seconds -= hours * 3600;
				int min = (int) seconds / 60;
				time = hours + " hours, " + min + " minutes";
			}
		} else
			time = daysFormat.format(days) + " days";

		// 1073741824 is 2^30 bytes and 1048576 is 2^20. For example, 524288000 bytes shows as "500
		// MB", and sizeFormat keeps at most two decimals.
		double gb = bytes / 1073741824.0;
		String size;

		if (gb < 1) {
			size = sizeFormat.format(bytes / 1048576.0) + " MB";
		} else
			size = sizeFormat.format(gb) + " GB";

		statusLabel.setText(filteredList.size() + " songs, " + time + ", " + size);
	}

	private void buildLibraryTable() {

		// The label update is posted with runLater, so it is computed after the list change has
		// finished rather than inside it.
		filteredList.addListener((ListChangeListener<Song>) change -> Platform.runLater(() -> updateStatusLabel()));

		table = new TableView<Song>(filteredList);
		// Multiple selection lets a drag carry several songs to a playlist.
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		table.setRowFactory(tv -> {
			TableRow<Song> row = new TableRow<Song>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {

					if (row != null && !row.isEmpty()) {
						player.play(row.getItem());
					}
				}
			});
			return row;
		});

		// The selected songs are copied into a new list on the dragboard under Song.FORMAT, which
		// the source table's playlist rows accept.
		table.setOnDragDetected(e -> {
			Dragboard db = table.startDragAndDrop(TransferMode.COPY);
			ClipboardContent content = new ClipboardContent();
			content.put(Song.FORMAT, new ArrayList<>(table.getSelectionModel().getSelectedItems()));
			db.setContent(content);
			e.consume();
		});

		// Only file drags from outside this table are accepted; dropped folders are imported
		// recursively.
		table.setOnDragOver(e -> {
			if (e.getGestureSource() != table && e.getDragboard().hasContent(DataFormat.FILES)) {
				e.acceptTransferModes(TransferMode.COPY);
			}

			e.consume();
		});

		table.setOnDragDropped(e -> {
			Dragboard db = e.getDragboard();

			boolean success = false;

			if (db.hasContent(DataFormat.FILES)) {
				@SuppressWarnings("unchecked")
				ArrayList<File> files = (ArrayList<File>) db.getContent(DataFormat.FILES);
				importFiles(files, true);
				success = true;
			}

			e.setDropCompleted(success);
			e.consume();
		});

		table.getColumns().add(createColumn("Title", Song.Attribute.TITLE, false));
		table.getColumns().add(createColumn("Artist", Song.Attribute.ARTIST, false));
		table.getColumns().add(createColumn("Album", Song.Attribute.ALBUM, false));
		table.getColumns().add(createColumn("Year", Song.Attribute.YEAR, false));
		table.getColumns().add(createColumn("Genre", Song.Attribute.GENRE, false));
		table.getColumns().add(createColumn("Comment", Song.Attribute.COMMENT, false));
		table.getColumns().add(createColumn("BPM", Song.Attribute.BPM, false));
		table.getColumns().add(createColumn("Bit Rate", Song.Attribute.BITRATE, true));
		table.getColumns().add(createColumn("Sample Rate", Song.Attribute.SAMPLERATE, true));
		table.getColumns().add(createColumn("Disc #", Song.Attribute.DISC, true));
		table.getColumns().add(createColumn("Track #", Song.Attribute.TRACK_DISPLAY, true));
		table.getColumns().add(createColumn("Date Added", Song.Attribute.DATE, false));
		table.getColumns().add(createColumn("Time", Song.Attribute.DURATION, true));
		table.getColumns().add(createColumn("Size", Song.Attribute.FILESIZE, true));
		table.getColumns().add(createColumn("My Rating", Song.Attribute.RATING, false));

		for (TableColumn<Song, ?> col : table.getColumns()) {
			String prefName = "col." + col.getText();
			prefs.putDouble(prefName, col.getWidth());
			prefs.putBoolean(prefName + "vis", col.isVisible());
		}
	}

	/**
	 * The button toggles pause and resume when something is loaded; otherwise it plays the
	 * selected song, or the first row when nothing is selected. With an empty table, nothing
	 * plays.
	 */
	private void doPlayButton() {

		if (player.isPaused()) {
			player.resumePlayback();
			return;
		}

		if (player.isPlaying()) {
			player.pausePlayback();

			return;
		}

		Song song = table.getSelectionModel().getSelectedItem();

		if (song == null) {
			table.getSelectionModel().selectFirst();
			song = table.getSelectionModel().getSelectedItem();
		}

		if (song != null) {
			player.play(song);
		}

		System.out.println("Trying to play: " + song);
	}

	/**
	 * Selects and plays the row before (-1) or after (1) the selected one; at either end nothing
	 * happens.
	 */
	private void playNeighbour(int step) {
		// With nothing selected, the selected index is -1, so forward gives index 0 and plays the
		// first row.
		int index = table.getSelectionModel().getSelectedIndex() + step;

		if (index >= 0 && index < table.getItems().size()) {
			table.getSelectionModel().clearAndSelect(index);
			player.play(table.getItems().get(index));
		}
	}

	/**
	 * A source that compares equal to one already in the list is ignored.
	 */
	private void addSource(SourceItem si) {
		for (SourceItem s : sourceList) {
			if (si.compareTo(s) == 0)
				return;
		}

		sourceList.add(si);
	}

	/**
	 * A Rendezvous instance is created for each non-loopback address without a colon, which
	 * excludes IPv6 text forms, and this object listens on it for services of the DAAP type. Any
	 * exception stops the scan and is printed.
	 */
	private void initRendezvous() {
		Rendezvous rendezvous = null;

		try {

			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();
				Enumeration<InetAddress> addresses = ni.getInetAddresses();

				while (addresses.hasMoreElements()) {
					InetAddress ip = addresses.nextElement();

					if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
						rendezvous = new Rendezvous(ip);

					if (rendezvous != null) {
						rendezvous.addServiceListener("_daap._tcp.local.", this);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addService(Rendezvous ren, String type, String name) {
		// Only asks for the service details; they arrive later through resolveService, which adds
		// the share.
		ren.requestServiceInfo(type, name);
	}

	@Override
	public void removeService(Rendezvous ren, String type, String name) {
		// The share's row is removed on the FX thread.
		Platform.runLater(() -> sourceList.removeIf(s -> s instanceof ShareSourceItem && s.getLabel().getText().equals(name)));
	}

	@Override
	public void resolveService(Rendezvous ren, String type, String name, ServiceInfo info) {
		// A null info is ignored. Adding, sorting and refreshing are posted to the FX thread.
		if (info != null) {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					addSource(new ShareSourceItem(loadImage(mediaPath + "sharedIcon.gif"), info));
					FXCollections.sort(sourceList);
					sourceTable.refresh();
				}
			});
		}
	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Setting the package logger to OFF also silences its child loggers that have no level of
	 * their own.
	 */
	private static void switchOffTagLogging() {
		Logger[] loggers = new Logger[] { Logger.getLogger("org.jaudiotagger") };
		for (Logger l : loggers) {
			l.setLevel(Level.OFF);
		}
	}

	/**
	 * Runs as a plain Runnable on the thread started by importFiles; its Boolean result is not
	 * read anywhere.
	 */
	class FileTask extends Task<Boolean> {
		List<File> files;
		boolean directories = false;
		long start = 0;

		public FileTask(List<File> files, boolean directories) {
			this.files = files;
			this.directories = directories;
		}

		/**
		 * This runs on the import thread. The songs land on the FX thread, so the library, and the
		 * view when Library is selected, are sorted there once after the last song has landed.
		 */
		@Override
		protected Boolean call() throws Exception {
			start = System.currentTimeMillis();

			for (File f : files)
				loadFile(f, directories);

			System.out.println("Time to complete (ms):  " + (System.currentTimeMillis() - start));
			Platform.runLater(() -> {
				FXCollections.sort(libraryList);
				SourceItem item = sourceTable.getSelectionModel().getSelectedItem();

				if (item.getType() == SourceItem.LIBRARY)
					FXCollections.sort(viewList);
			});

			return true;
		}

		/**
		 * Each song goes to addSongToLibrary, which posts it to the FX thread.
		 */
		private void publish(Song s) {
			addSongToLibrary(s);
		}

		/**
		 * Missing paths are skipped. A directory is read only when directories is true, with
		 * SongFileFilter choosing its entries and subdirectories handled recursively. A single
		 * file is loaded without the filter, unless its name starts with "._", which Song cannot
		 * read.
		 */
		protected void loadFile(File file, boolean directories) {
			Song song;

			if (file.exists()) {
				if (file.isDirectory()) {
					if (directories) {
						File[] files = file.listFiles(new SongFileFilter());

						// An unreadable folder lists as null and is skipped.
						for (int i = 0; files != null && i < files.length; i++) {
							// Plain files become songs, and any other entry is descended into.
							if (files[i].isFile()) {
								song = new Song(files[i]);

								if (song != null)
									publish(song);

							} else if (directories)
								loadFile(files[i], true);
						}
					}
				} else if (!file.getName().startsWith("._")) {
					System.out.println("asdfasdfasdfs");
					song = new Song(file);
					publish(song);
				}
			}
		}
	}
}
