// Stand-in for the torvefen.daap DAAP client library, which no registry serves: a share's database
// as DatabaseRequest found it.
package torvefen.daap;

public class DaapDatabase
{
	private final String serverAddress;
	private final int serverPort;
	private final int databaseId;
	final int sessionId;

	DaapDatabase(String serverAddress, int serverPort, int databaseId, int sessionId)
	{
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.databaseId = databaseId;
		this.sessionId = sessionId;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public int getDatabaseId()
	{
		return databaseId;
	}
}
