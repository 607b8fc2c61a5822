/*
 * Represents a shared music library found through service discovery and fills its song list on
 * demand. resolve asks the DAAP server at the discovered address and port for its database, then
 * requests a fixed set of item fields. Each item whose format is listed in formats becomes a
 * stream Song whose URL points to that item on the server. The resolving flag is true while
 * resolve runs. resolved becomes true only after every item has been processed; a failed database
 * request leaves both flags false and the list unchanged.
 */
import com.strangeberry.rendezvous.ServiceInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javafx.scene.image.ImageView;

import torvefen.daap.DaapDatabase;
import torvefen.daap.DatabaseItemRequest;
import torvefen.daap.DatabaseRequest;

public class ShareSourceItem extends SourceItem
{
	private ServiceInfo info = null;
	private boolean resolved = false;
	/**
	 * Cleared on both exits of resolve, the early failure return and normal completion.
	 */
	public boolean isResolving = false;
	
	/**
	 * Lower-case extensions accepted; items in any other format are skipped, and their name is
	 * printed if present.
	 */
	protected static ArrayList<String> formats = new ArrayList<>(Arrays.asList("aif", "mp3", "flac", "wav"));
	
	public ShareSourceItem(ImageView icon, ServiceInfo info)
	{
		// The discovered service name becomes the label text, and the item is typed SHARE.
		super(info.getName(), icon, SHARE);
		this.info = info;
	}
	
	public boolean hasResolved()
	{
		return resolved;
	}
	
	public void resolve()
	{
		isResolving = true;
		DaapDatabase db;
		DatabaseItemRequest dr = null;
		try
		{
			db = new DatabaseRequest(info.getAddress(), info.getPort()).getDatabase();
	        // The requested fields come back under four-letter keys read below, such as minm for
	        // the item name, asar for the artist and astm for the length.
	        dr = new DatabaseItemRequest(db, "dmap.itemid,daap.songformat,dmap.itemname,daap.songartist,daap.songalbum,daap.songsize,daap.songtime,daap.songgenre,daap.songyear,daap.songtrackcount,daap.songtracknumber,daap.songbitrate");
		}
		catch (Exception e)
		{
			resolved = false;
			isResolving = false;
			return;
		}
        for (HashMap<String,Object> m : dr.getSongs())
        {
			String ext = "";
			// The format is asfm, e.g. "mp3". Without it, the extension is the text after the last
			// dot of the item name, e.g. "Intro.mp3" gives "mp3"; with no dot the whole name is used.
			if (m.get("asfm") != null) ext = m.get("asfm").toString();
			else if (m.get("minm") != null)
			{
				ext = m.get("minm").toString();
		        ext = ext.substring(ext.lastIndexOf(".") + 1);
			}
	        
	        // The item's extension is lower-cased before the check, so "MP3" is accepted.
	        if (formats.contains(ext.toLowerCase()))
	        {
		        // true marks the song as a stream, so MediaPlayer opens its URL rather than a file
		        // path.
		        Song song = new Song(true);
		        try
		        {
			        song.setElement(Song.Attribute.TITLE, m.get("minm") != null ? m.get("minm").toString() : "<no title found>");
			        song.setElement(Song.Attribute.ARTIST, m.get("asar") != null ? m.get("asar").toString() : "");
			        song.setElement(Song.Attribute.ALBUM, m.get("asal") != null ? m.get("asal").toString() : "ALBUM");
			        song.setElement(Song.Attribute.GENRE, m.get("asgn") != null ? m.get("asgn").toString() : "");
			        song.setElement(Song.Attribute.FILEBYTES, m.get("assz") != null ? m.get("assz").toString() : "0");
			        // astm is in milliseconds; integer division gives whole seconds, so 215500
			        // becomes 215.
			        song.setElement(Song.Attribute.DURATION_SEC, "" + (m.get("astm") != null ? (Integer) m.get("astm") / 1000 : 0));
			        song.setElement(Song.Attribute.YEAR, m.get("asyr") != null ? m.get("asyr").toString() : "");
			        song.setElement(Song.Attribute.TRACK, m.get("astn") != null ? m.get("astn").toString() : "");
			        song.setElement(Song.Attribute.TRACK_TOTAL, m.get("astc") != null ? m.get("astc").toString() : "");
			        song.setElement(Song.Attribute.BITRATE, m.get("asbr") != null ? m.get("asbr").toString() + " kbps" : "");
			        // The same whole seconds are formatted for display, so 215 becomes "3:35".
			        song.setElement(Song.Attribute.DURATION, Utilities.formatDuration(m.get("astm") != null ? (Integer) m.get("astm") / 1000 : 0));
		        }
		        catch (Exception e) {e.printStackTrace();}
		        
		        // Addresses the item by its id on the server, with the format as the extension,
		        // for example .../items/42.mp3.
		        String urlString = "http://" + db.getServerAddress() + ":" + db.getServerPort() + "/databases/" + db.getDatabaseId() + "/items/" + m.get("miid") + "." + m.get("asfm");
				try { song.setUrl(new URL(urlString)); } catch (MalformedURLException e) {}
		        // Appends to the inherited observable list, so songs appear one by one as the loop
		        // runs.
		        data.add(song);
	        }
	        else
	        {
	        	if (m.get("minm") != null) System.out.println(m.get("minm").toString());
	        }
        }
        resolved = true;
        isResolving = false;
	}
	
	public boolean isResolving()
	{
		return isResolving;
	}
}
