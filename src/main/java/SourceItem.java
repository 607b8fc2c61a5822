import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class SourceItem implements Comparable<SourceItem>
{
	/**
	 * Also sets source order in compareTo: LIBRARY first, UNKNOWN last.
	 */
	final static int LIBRARY = 0;
	final static int RADIO = 1;
	final static int PLAYLIST = 2;
	final static int SHARE = 3;
	final static int UNKNOWN = 4;
	
	protected Label label;
	protected int type = UNKNOWN;
	/**
	 * Observable, so bound views see songs added or removed.
	 */
	protected ObservableList<Song> data = FXCollections.observableArrayList();
	
	/**
	 * Unique id of this item.
	 */
	protected String uuid = "";
	
	/**
	 * Leaves label null, type UNKNOWN and uuid empty.
	 */
	public SourceItem() {}
	
	public SourceItem(String title, ImageView icon, int type, String uuid)
	{
		label = new Label(title, icon);
		this.type = type;
		this.uuid = uuid;
	}
	
	public SourceItem(String title, ImageView icon, int type)
	{
		label = new Label(title, icon);
		this.type = type;
		// The overridable generateUUID runs here, before a subclass's own field initializers.
		this.uuid = generateUUID();
	}
	
	public Label getLabel()
	{
		return label;
	}
	
	public int getType()
	{
		return type;
	}
	
	public ObservableList<Song> getData()
	{
		return data;
	}
	
	public void addSong(Song s)
	{
		data.add(s);
	}
	
	public void addSongs(List<Song> songs)
	{
		data.addAll(songs);
	}
	
	public boolean removeSong(Song s)
	{
		return data.remove(s);
	}
	
	/**
	 * Sources of the same type compare by label text ignoring case. Different types compare by
	 * type number.
	 */
	public int compareTo(SourceItem item) 
	{ 
		int result = 0;
		if (getType() == item.getType()) result = label.getText().compareToIgnoreCase(item.getLabel().getText());
		else if (getType() < item.getType()) result = -1;
		else result = 1;
		return result;
	}
	
	public SourceItem getSelf()
	{
		return this;
	}
	
	/**
	 * Returns the uuid of this item.
	 * @return uuid (Unique Id)
	 */
	public String getUUID()
	{
		return uuid;
	}
	
	/**
	 * Sets the uuid of this item.
	 */
	public void setUUID(String value)
	{
		uuid = value;
	}
	
	/**
	 * (Overridable) Generates the 'uuid' value for this class.
	 * @return value to be returned from generation of uuid.
	 */
	protected String generateUUID()
	{
		return UUID.randomUUID().toString();
	}
}
