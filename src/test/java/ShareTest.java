/*
 * Checks that DAAP shares announced over mDNS appear in the source list, load their songs and
 * browse lists, play, and leave when withdrawn, using the test share server on the temporary
 * folder. A second test announces a share that nothing answers on and checks that it stays empty
 * and unresolved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import daapserver.DaapShareServer;

import java.net.ServerSocket;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.Test;

class ShareTest extends EchoXFx
{
	ShareSourceItem share(String name)
	{
		// Throws if no source has this label.
		return (ShareSourceItem) table("Source").getItems().stream().filter(s -> ((SourceItem) s).getLabel().getText().equals(name)).findFirst().get();
	}

	@Test
	void announcedShareShowsItsSongsPlaysAndLeaves() throws Exception
	{
		mp3("sun", PlaybackTest.LONG, "Sun", "Ann", "Day", "Pop", "1");
		mp3("moon", 3, "Moon", "Bob", "Night", "Folk", "2");
		start();
		DaapShareServer server = new DaapShareServer(dir, "Den Share");
		server.start();
		try
		{
			waitFor(() -> sources().contains("Den Share"));
			clickOn("Den Share");
			waitFor(() -> titles().size() == 2);
			// Sorted here since the share's item order is not asserted.
			assertEquals(List.of("Moon", "Sun"), titles().stream().sorted().toList());
			assertEquals(List.of("All (2 Genres)", "Folk", "Pop"), browse("Genre"));
			assertEquals(List.of("All (2 Artists)", "Ann", "Bob"), browse("Artist"));
			assertEquals(List.of("All (2 Albums)", "Day", "Night"), browse("Album"));
			// Sun has 1200 × 38 frames, about 1191 seconds, and Moon about 3, so the total is
			// under 20 minutes and shows 19.
			assertTrue(status().startsWith("2 songs, 19 minutes, "), status());
			assertTrue(share("Den Share").hasResolved());

			doubleClickOn("Sun");
			waitFor(this::isPlaying);
			// The song plays from the share's item address, not from the local file.
			assertTrue(player().getSongPlaying().getUrl().toString().matches("http://[\\d.]+:\\d+/databases/1/items/\\d+\\.mp3"));
		}
		finally
		{
			server.stop();
		}
		waitFor(() -> !sources().contains("Den Share"));
		assertFalse(lookup("Den Share").tryQuery().isPresent());
	}

	@Test
	void shareThatCannotBeReachedStaysUnresolved() throws Exception
	{
		int closedPort;
		// The port is bound and at once released, so nothing listens on it when the share is
		// announced.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		start();
		// Announced on the same address that the share server finds for browsing.
		try (JmDNS jmdns = JmDNS.create(DaapShareServer.findAddress()))
		{
			jmdns.registerService(ServiceInfo.create("_daap._tcp.local.", "Gone Share", closedPort, ""));
			waitFor(() -> sources().contains("Gone Share"));
			clickOn("Gone Share");
			waitFor(() -> !share("Gone Share").isResolving());
			sleep(500);
			assertFalse(share("Gone Share").hasResolved());
			assertTrue(share("Gone Share").getData().isEmpty());
			assertEquals(List.of(), titles());
			// The row shows its name and no loader icon.
			assertEquals(2, share("Gone Share").getLabel().getParent().getChildrenUnmodifiable().size());
		}
	}
}
