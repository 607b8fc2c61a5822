// Stand-in for the torvefen.daap DAAP client library, which no registry serves: asks a database for
// its songs with the given meta list, one map a song keyed by the four-letter DMAP codes.
package torvefen.daap;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseItemRequest
{
	private final ArrayList<HashMap<String, Object>> songs = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public DatabaseItemRequest(DaapDatabase db, String meta) throws IOException
	{
		String path = "/databases/" + db.getDatabaseId() + "/items?type=music&meta=" + URLEncoder.encode(meta, StandardCharsets.UTF_8) + "&session-id=" + db.sessionId;
		HashMap<String, Object> items = (HashMap<String, Object>) DatabaseRequest.get(db.getServerAddress(), db.getServerPort(), path).get("adbs");
		if (items != null && items.get("mlcl") != null) songs.addAll((List<HashMap<String, Object>>) items.get("mlcl"));
	}

	public ArrayList<HashMap<String, Object>> getSongs()
	{
		return songs;
	}
}
