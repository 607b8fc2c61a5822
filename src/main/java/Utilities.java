/*
 * Static formatting helpers that match Song's own. Seconds become minutes and zero-padded seconds;
 * bytes become whole kilobytes below 1048576, or megabytes with up to two decimals above it.
 */
import java.text.DecimalFormat;

public class Utilities
{
	public static String formatDuration(long seconds)
	{
		// 215 seconds gives min 3 and sec 35, so "3:35"; 65 gives "1:05".
		int min = (int) seconds / 60;
		int sec = (int) seconds - min * 60;
		String leading = "";
		if (sec < 10) leading = "0";
		
		return min + ":" + leading + sec;
	}
	
	public static String formatFileSize(long sizeInBytes)
	{
		String size = "";
		DecimalFormat df = null;
		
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
