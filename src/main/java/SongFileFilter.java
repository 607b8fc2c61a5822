import java.io.File;
import java.io.FileFilter;

/**
 * Keeps folders and the audio files Song reads, by the extensions of ShareSourceItem.formats in any
 * case. Names starting with "._" are left out, since Song cannot be built from them.
 */
public class SongFileFilter implements FileFilter
{
	@Override
	public boolean accept(File file)
	{
		String name = file.getName();
		if (name.startsWith("._")) return false;
		if (file.isDirectory()) return true;
		return ShareSourceItem.formats.contains(name.substring(name.lastIndexOf(".") + 1).toLowerCase());
	}
}
