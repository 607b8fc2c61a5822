import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of the library file: one song element per song.
 */
@XmlRootElement(name = "library")
public class SongWrapper
{
	private List<Song> songs = new ArrayList<>();
	
	@XmlElement(name = "song")
	public List<Song> getSongs()
	{
		return songs;
	}
	
	public void setSongs(List<Song> songs)
	{
		this.songs = songs;
	}
}
