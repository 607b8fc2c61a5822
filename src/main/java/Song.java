/*
 * Holds one track's metadata as a map from Attribute to display strings. The map is filled either
 * from a local file's tags and audio header or through setters for remote and streamed songs. Most
 * getters and setters are thin wrappers over getElement and setElement, annotated for XML binding;
 * a few setters also derive a companion value, such as the readable size from the byte count.
 * Songs order by artist, album, disc and track. Serialization writes only the attribute map, so
 * the stream flag and URL are not carried across.
 */
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javafx.scene.input.DataFormat;

import javax.xml.bind.annotation.XmlElement;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;

public class Song implements Comparable<Song>, Serializable
{
	public enum Attribute
	{
		ARTIST, ALBUM, TITLE, YEAR, GENRE, COMMENT, BITRATE, BPM, SAMPLERATE, TRACK, TRACK_TOTAL, TRACK_DISPLAY, DISC, DURATION_SEC, DURATION, FILESIZE, FILEPATH, FILEBYTES, DATE, RATING, UUID
	}
	
	/**
	 * Data format identifier for placing songs on the clipboard or in drag and drop.
	 */
	public final static DataFormat FORMAT = new DataFormat("echo.song");
	
	//reusables
	private boolean isStream = false;
	/**
	 * Set by the String constructor or setUrl; songs built from files leave it null.
	 */
	private URL url = null;
	/**
	 * Shared by all songs for the DATE attribute: month/day/year, then 12-hour time with AM or PM.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d/yyyy h:mm a");
	
	//data store
	private Map<Attribute, String> songData = null;
	
	public String getElement(Attribute element)
	{
		// A song with no map, as the File constructor leaves for a missing file, reports the text
		// "null"; a map without the key gives an empty string.
		if (songData == null) return "null";
		else if (songData.containsKey(element)) return songData.get(element);
		else return "";
	}
	
	/**
	 * XML element names come from these annotations, not the method names; for example, getBytes
	 * maps to "bytes".
	 */
	@XmlElement(name="artist")
	public String getArtist()
	{
		return getElement(Attribute.ARTIST);
	}
	
	@XmlElement(name="album")
	public String getAlbum()
	{
		return getElement(Attribute.ALBUM);
	}
	
	@XmlElement(name="title")
	public String getTitle()
	{
		return getElement(Attribute.TITLE);
	}
	
	@XmlElement(name="genre")
	public String getGenre()
	{
		return getElement(Attribute.GENRE);
	}
	
	@XmlElement(name="year")
	public String getYear()
	{
		return getElement(Attribute.YEAR);
	}
	
	@XmlElement(name="bitrate")
	public String getBitrate()
	{
		return getElement(Attribute.BITRATE);
	}
	
	@XmlElement(name="sample")
	public String getSamplerate()
	{
		return getElement(Attribute.SAMPLERATE);
	}
	
	@XmlElement(name="track")
	public String getTrack()
	{
		return getElement(Attribute.TRACK);
	}
	
	@XmlElement(name="trackTotal")
	public String getTrackTotal()
	{
		return getElement(Attribute.TRACK_TOTAL);
	}
	
	@XmlElement(name="disc")
	public String getDisc()
	{
		return getElement(Attribute.DISC);
	}
	
	@XmlElement(name="date")
	public String getDate()
	{
		return getElement(Attribute.DATE);
	}
	
	@XmlElement(name="rating")
	public String getRating()
	{
		return getElement(Attribute.RATING);
	}
	
	@XmlElement(name="comment")
	public String getComment()
	{
		return getElement(Attribute.COMMENT);
	}
	
	@XmlElement(name="bytes")
	public String getBytes()
	{
		return getElement(Attribute.FILEBYTES);
	}
	
	@XmlElement(name="path")
	public String getPath()
	{
		return getElement(Attribute.FILEPATH);
	}
	
	/**
	 * "time" carries the length in whole seconds, not the formatted DURATION.
	 */
	@XmlElement(name="time")
	public String getTime()
	{
		return getElement(Attribute.DURATION_SEC);
	}
	
	@XmlElement(name="uuid")
	public String getId()
	{
		return getElement(Attribute.UUID);
	}
	
	public void setArtist(String value)
	{
		setElement(Attribute.ARTIST, value);
	}
	
	public void setAlbum(String value)
	{
		setElement(Attribute.ALBUM, value);
	}
	
	public void setTitle(String value)
	{
		setElement(Attribute.TITLE, value);
	}
	
	public void setGenre(String value)
	{
		setElement(Attribute.GENRE, value);
	}
	
	public void setYear(String value)
	{
		setElement(Attribute.YEAR, value);
	}
	
	public void setBitrate(String value)
	{
		setElement(Attribute.BITRATE, value);
	}
	
	public void setSamplerate(String value)
	{
		setElement(Attribute.SAMPLERATE, value);
	}
	
	/**
	 * Rebuilds TRACK_DISPLAY so it stays in step with the new track number.
	 */
	public void setTrack(String value)
	{
		setElement(Attribute.TRACK, value);
		
		doTrackDisplay();
	}
	
	public void setTrackTotal(String value)
	{
		setElement(Attribute.TRACK_TOTAL, value);

		// Rebuilds TRACK_DISPLAY here too, so setting track and total in either order ends with "3
		// of 12".
		doTrackDisplay();
	}
	
	public void setDisc(String value)
	{
		setElement(Attribute.DISC, value);
	}
	
	public void setDate(String value)
	{
		setElement(Attribute.DATE, value);
	}
	
	public void setRating(String value)
	{
		setElement(Attribute.RATING, value);
	}
	
	public void setComment(String value)
	{
		setElement(Attribute.COMMENT, value);
	}
	
	/**
	 * value must be a decimal number, or Long.parseLong throws after FILEBYTES is already stored
	 * but before FILESIZE is set.
	 */
	public void setBytes(String value)
	{
		setElement(Attribute.FILEBYTES, value);
		setElement(Attribute.FILESIZE, formatFileSize(Long.parseLong(value)));
	}
	
	/**
	 * Takes whole seconds; "215" also stores DURATION "3:35". Non-numeric text throws after
	 * DURATION_SEC is stored.
	 */
	public void setTime(String value)
	{
		setElement(Attribute.DURATION_SEC, value);
		setElement(Attribute.DURATION, formatDuration(Long.parseLong(value)));
	}
	
	public void setPath(String value)
	{
		setElement(Attribute.FILEPATH, value);
	}
	
	public void setId(String value)
	{
		setElement(Attribute.UUID, value);
	}
	
	/**
	 * Shows "3 of 12" when both track and total are set, otherwise just the track text, which may
	 * be empty.
	 */
	private void doTrackDisplay()
	{
		String track = getElement(Attribute.TRACK);
		if (!track.isEmpty() && !getElement(Attribute.TRACK_TOTAL).isEmpty()) track = track + " of " + getElement(Attribute.TRACK_TOTAL);
		
		setElement(Attribute.TRACK_DISPLAY, track);
	}
	
	public void setElement(Attribute attribute, String value)
	{
		songData.put(attribute, value);
	}
	
	/**
	 * The no-argument, String and boolean constructors always create a map and a fresh random id;
	 * the File constructor does so only when the file is read.
	 */
	public Song()
	{
		songData = new HashMap<Attribute, String>();
		generateUUID();
	}
	
	public Song(File file)
	{
		// getSongData returns null for a missing file or a name starting with "._"; such a song
		// keeps no map and gets no id.
		songData = getSongData(file);
		if (songData != null) generateUUID();
	}
	
	/**
	 * A malformed URL is printed and leaves url null, but the song is still created and marked as
	 * a stream.
	 */
	public Song(String url) 
	{ 
		isStream = true;
		try {this.url = new URL(url); } catch (MalformedURLException e) {System.err.println(e);}
		songData = new HashMap<Attribute, String>();
		generateUUID();
	}
	
	/**
	 * ShareSourceItem calls this with true, then fills attributes and sets the URL afterwards.
	 */
	public Song(boolean isStream)
	{	
		this.isStream = isStream;
		songData = new HashMap<Attribute, String>();
		generateUUID();
	}
	
	/**
	 * Overwrites any UUID already stored in the map.
	 */
	protected void generateUUID()
	{
		setElement(Attribute.UUID, UUID.randomUUID().toString());
	}
	
	public boolean isStream()
	{
		return isStream;
	}
	
	public URL getUrl()
	{
		return url;
	}
	
	public void setUrl(URL url)
	{
		this.url = url;
	}
	
	/**
	 * Path, byte count, readable size and DATE are always stored; tag and header fields are added
	 * when the audio library can read the file. DATE records when the file was read, not a date
	 * from its tags.
	 */
	public static Map<Attribute, String> getSongData(File file)
	{
		// Returns null rather than an empty map; the File constructor then keeps no map.
		if (!file.exists()) return null;
		if (file.getName().startsWith("._")) return null;
		
		Map<Attribute, String> data = new HashMap<Attribute, String>();
		
		long bytes = file.length();
		
		data.put(Attribute.FILEPATH, file.getAbsolutePath());
		data.put(Attribute.FILEBYTES, "" + bytes);
		data.put(Attribute.FILESIZE, formatFileSize(bytes));
		
		data.put(Attribute.DATE, dateFormatter.format(new Date(System.currentTimeMillis())));
		
		try 
		{
			AudioFile audioFile = AudioFileIO.read(file);
			Tag tag = audioFile.getTag();
			if (tag != null)
			{
				String artist = getTagField(tag, FieldKey.ARTIST);
				// Falls back to the album artist when the artist field is empty.
				if (artist.isEmpty()) artist = getTagField(tag, FieldKey.ALBUM_ARTIST);
				data.put(Attribute.ARTIST, artist);
				data.put(Attribute.ALBUM, getTagField(tag, FieldKey.ALBUM));
				data.put(Attribute.TITLE, getTagField(tag, FieldKey.TITLE));
				data.put(Attribute.YEAR, getTagField(tag, FieldKey.YEAR));
				data.put(Attribute.GENRE, getTagField(tag, FieldKey.GENRE));
				data.put(Attribute.COMMENT, getTagField(tag, FieldKey.COMMENT));
				data.put(Attribute.TRACK, getTagField(tag, FieldKey.TRACK));
				data.put(Attribute.TRACK_TOTAL, getTagField(tag, FieldKey.TRACK_TOTAL));
				data.put(Attribute.DISC, getTagField(tag, FieldKey.DISC_NO));
				data.put(Attribute.BPM, getTagField(tag, FieldKey.BPM));
				String track = getTagField(tag, FieldKey.TRACK);
				// Same rule as doTrackDisplay: track 3 with total 12 gives "3 of 12", and an empty
				// total leaves just "3".
				if (!getTagField(tag, FieldKey.TRACK).isEmpty() && !getTagField(tag, FieldKey.TRACK_TOTAL).isEmpty()) track = getTagField(tag, FieldKey.TRACK) + " of " + getTagField(tag, FieldKey.TRACK_TOTAL);
				data.put(Attribute.TRACK_DISPLAY, track);
			}
			AudioHeader audioHeader = audioFile.getAudioHeader();
			if (audioHeader != null)
			{
				// Bitrate and sample rate get unit text appended, so they are display strings, not
				// numbers.
				data.put(Attribute.BITRATE, audioHeader.getBitRate() + " kbps");
				data.put(Attribute.SAMPLERATE, audioHeader.getSampleRate() + " kHz");
				data.put(Attribute.DURATION, formatDuration(audioHeader.getTrackLength()));
				data.put(Attribute.DURATION_SEC, "" + audioHeader.getTrackLength());
			}
		} 
		catch (Exception e)
		{
			// Any read failure, even one after some tag fields were stored, overwrites the tag and
			// header entries with blanks and uses the file name as title. Path, size and date stay
			// as set above.
			data.put(Attribute.ARTIST, "");
			data.put(Attribute.ALBUM, "");
			data.put(Attribute.TITLE, file.getName());
			data.put(Attribute.YEAR, "");
			data.put(Attribute.GENRE, "");
			data.put(Attribute.COMMENT, "");
			data.put(Attribute.TRACK, "");
			data.put(Attribute.TRACK_TOTAL, "");
			data.put(Attribute.TRACK_DISPLAY, "");
			data.put(Attribute.DISC, "");
			data.put(Attribute.BPM, "");
			data.put(Attribute.BITRATE, "");
			data.put(Attribute.SAMPLERATE, "");
			// DURATION is "0" here, not the "0:00" formatDuration would give.
			data.put(Attribute.DURATION, "0");
			data.put(Attribute.DURATION_SEC, "0");
		}
		return data;
	}
	
	private static String getTagField(Tag tag, FieldKey key)
	{
		String value = "";
		// A missing key gives an empty string rather than an exception.
		try
		{
			value = tag.getFirst(key);
		}
		catch (KeyNotFoundException e) {}
		return value;
	}
	
	@Override 
	public String toString()
	{
		// Prints the raw attribute map.
		return songData.toString();
	}

	/**
	 * Orders by artist and album, each as text ignoring case, then by disc number, so disc "2"
	 * sorts before "10". Ties are then broken by track number.
	 */
	@Override
	public int compareTo(Song song)
	{
		int result = getElement(Attribute.ARTIST).compareToIgnoreCase(song.getElement(Attribute.ARTIST));
		if (result == 0)
		{
			result = getElement(Attribute.ALBUM).compareToIgnoreCase(song.getElement(Attribute.ALBUM));
			if (result == 0)
			{
				// As with tracks below, the "0" prefix makes an empty disc parse as 0.
				int discA = Integer.parseInt("0" + getElement(Attribute.DISC));
				int discB = Integer.parseInt("0" + song.getElement(Attribute.DISC));
				result = Integer.compare(discA, discB);
				if (result == 0)
				{
					int trackA = Integer.parseInt("0" + getElement(Attribute.TRACK));
					int trackB = Integer.parseInt("0" + song.getElement(Attribute.TRACK));
					
					// Track numbers compare numerically, so track 2 sorts before track 10, as
					// discs do above.
					if (trackA == trackB) result = 0;
					if (trackA > trackB) result = 1;
					if (trackA < trackB) result = -1;
				}
			}
		}
		return result;
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only the map is written, so after reading isStream is false and url is null.
        out.writeObject(songData);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        songData = (HashMap<Attribute, String>) in.readObject();
    }
    
    /**
     * 125 seconds gives min 2 and sec 5, so "2:05". Minutes are not split into hours, so 3725
     * gives "62:05".
     */
    protected static String formatDuration(long seconds)
	{
		int min = (int) seconds / 60;
		int sec = (int) seconds - min * 60;
		String leading = "";
		if (sec < 10) leading = "0";
		
		return min + ":" + leading + sec;
	}
	
	protected static String formatFileSize(long sizeInBytes)
	{
		String size = "";
		DecimalFormat df = null;
		
		// Below 1048576 bytes the size is whole kilobytes, so 512000 bytes gives "500 KB". Larger
		// sizes are megabytes with up to two decimals, so 1572864 gives "1.5 MB".
		if (sizeInBytes < 1048576.0)
		{
			df = new DecimalFormat("###");
			size = df.format(sizeInBytes / 1024.0) + " KB";
		}
		else
		{
			df = new DecimalFormat("##0.##");
			size = df.format(sizeInBytes / 1048576.0) + " MB";
		}
		return size;
	}
}
