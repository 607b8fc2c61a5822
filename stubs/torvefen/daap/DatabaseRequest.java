// Stand-in for the torvefen.daap DAAP client library, which no registry serves: logs in to a share
// over HTTP and finds its database.
package torvefen.daap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class DatabaseRequest
{
	private final String address;
	private final int port;

	public DatabaseRequest(String address, int port)
	{
		this.address = address;
		this.port = port;
	}

	/**
	 * Logs in (/login gives the session id) and takes the first database that /databases lists.
	 */
	@SuppressWarnings("unchecked")
	public DaapDatabase getDatabase() throws IOException
	{
		HashMap<String, Object> login = (HashMap<String, Object>) get(address, port, "/login").get("mlog");
		int sessionId = (Integer) login.get("mlid");
		HashMap<String, Object> databases = (HashMap<String, Object>) get(address, port, "/databases?session-id=" + sessionId).get("avdb");
		HashMap<String, Object> first = ((List<HashMap<String, Object>>) databases.get("mlcl")).get(0);
		return new DaapDatabase(address, port, (Integer) first.get("miid"), sessionId);
	}

	/**
	 * Requests a path of the share and decodes its DMAP answer.
	 */
	static HashMap<String, Object> get(String address, int port, String path) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + ":" + port + path).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(15000);
		connection.setRequestProperty("Client-DAAP-Version", "3.0");
		if (connection.getResponseCode() != 200) throw new IOException("DAAP " + path + ": HTTP " + connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			byte[] body = in.readAllBytes();
			return Dmap.decode(body, 0, body.length);
		}
	}
}
