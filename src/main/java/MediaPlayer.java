/*
 * Plays one song at a time through a BasicPlayer. It opens either the song's stream URL or the
 * local file path stored in its attributes. Each control call first checks the player status:
 * pause acts only while playing, resume only while paused, and stop only in either of those
 * states. Library exceptions are swallowed, so callers see failure only through the status queries
 * or through listeners registered with addListener. Its own listener callbacks do nothing.
 */
import java.io.File;
import java.util.Map;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

public class MediaPlayer implements BasicPlayerListener
{
	private BasicPlayer player;
	private BasicController controller;
	private Song song = null;
	
	public MediaPlayer()
	{
		player = new BasicPlayer();
		controller = player;
		// Full gain and centred pan are set once, when the player is created.
		try {controller.setGain(1.0); controller.setPan(0.0);} catch (BasicPlayerException e1) {}
	}
	
	public void addListener(BasicPlayerListener listener)
	{
		player.addBasicPlayerListener(listener);
	}
	
	public Song getSongPlaying()
	{
		return song;
	}
	
	public void play(Song song)
	{
		// The song is recorded before opening, so getSongPlaying reports it even if opening or
		// starting fails.
		this.song = song;
		
		//close the existing song
		stopPlayback();
		try
		{
			// The stream flag, set when the Song is built, decides between the URL and the
			// FILEPATH attribute.
			if (song.isStream())
			{
				//stream song
				controller.open(song.getUrl());
			}
			else
			{
				//local song
				System.err.println(song.getElement(Song.Attribute.FILEPATH));
				controller.open(new File(song.getElement(Song.Attribute.FILEPATH)));
			}
			controller.play();
		}
		catch (Exception e)
		{
			// Any failure to open or start is printed and not rethrown.
			System.out.println(e);
		}
	}
	
	public void stopPlayback()
	{
        try
        {
	        if (player.getStatus() == BasicPlayer.PLAYING || player.getStatus() == BasicPlayer.PAUSED) controller.stop();
        }
        catch (BasicPlayerException e) {}
	}
	
	public void pausePlayback()
	{
        if (player.getStatus() == BasicPlayer.PLAYING)
        {
        	try 
        	{ 
        		controller.pause(); 
        	} 
        	catch (BasicPlayerException e) {}
        }
	}
	
	public void resumePlayback()
	{
        if (player.getStatus() == BasicPlayer.PAUSED)
        {
        	try { controller.resume(); } catch (BasicPlayerException e) {}
        }		
	}
	
	public boolean isPaused()
	{
		if (player.getStatus() == BasicPlayer.PAUSED) return true;
		else return false;
	}
	
	public boolean isPlaying()
	{
		if (player.getStatus() == BasicPlayer.PLAYING) return true;
		else return false;
	}
	
	@Override
	public void opened(Object object, Map map)
	{
		
	}

	@Override
	public void progress(int bytesread, long microseconds, byte[] pcmdata, Map properties)
	{
		
	}

	@Override
	public void setController(BasicController controller)
	{
		
	}

	@Override
	public void stateUpdated(BasicPlayerEvent event)
	{
		
	}
}
