// Stand-in for a DAAP music share on the network: serves the audio files of one folder over HTTP in
// DMAP (/login, /databases, /databases/<id>/items and each song's bytes at
// /databases/<id>/items/<miid>.<format>) and announces itself as "_daap._tcp.local." with JmDNS on a
// non-loopback IPv4 address.
// Run (README): .ci/netns java -cp "target/classes:$(cat target/classpath.txt)" daapserver.DaapShareServer FOLDER NAME
package daapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import torvefen.daap.Dmap;

public class DaapShareServer
{
	private static final int DATABASE_ID = 1;
	private static final int SESSION_ID = 1;

	private final String name;
	private final List<File> songs = new ArrayList<>();
	private HttpServer server;
	private JmDNS jmdns;

	public DaapShareServer(File folder, String name)
	{
		this.name = name;
		collect(folder);
	}

	public static void main(String[] args) throws IOException
	{
		DaapShareServer share = new DaapShareServer(new File(args[0]), args[1]);
		share.start();
		Runtime.getRuntime().addShutdownHook(new Thread(share::stop));
		System.out.println("Sharing " + share.songs.size() + " songs as \"" + args[1] + "\" on port " + share.server.getAddress().getPort() + "; Ctrl-C stops.");
	}

	private void collect(File folder)
	{
		File[] files = folder.listFiles();
		if (files == null) return;
		for (File f : files)
		{
			if (f.isDirectory()) collect(f);
			else if (f.getName().contains(".") && !f.getName().startsWith("._")) songs.add(f);
		}
	}

	public void start() throws IOException
	{
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", this::handle);
		// A player opens a song more than once and may leave a connection open, so each request
		// gets its own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		jmdns = JmDNS.create(findAddress());
		jmdns.registerService(ServiceInfo.create("_daap._tcp.local.", name, server.getAddress().getPort(), "DAAP share"));
	}

	/**
	 * Unregisters the share, so that browsers drop it, and stops answering.
	 */
	public void stop()
	{
		try
		{
			jmdns.unregisterAllServices();
			jmdns.close();
		}
		catch (IOException e) {}
		server.stop(0);
	}

	/**
	 * The first non-loopback IPv4 address, as EchoX browses on.
	 */
	public static InetAddress findAddress() throws IOException
	{
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress ip : Collections.list(ni.getInetAddresses()))
				if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) return ip;
		throw new IOException("No non-loopback IPv4 address to announce the share on");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		byte[] body = null;
		String type = "application/x-dmap-tagged";
		// Login always succeeds with session 1 and the query string is never read, unlike a DAAP
		// server, which gives each login its own session-id and checks it on later requests.
		if (path[0].equals("login")) body = Dmap.element("mlog", Dmap.join(List.of(Dmap.element("mstt", 200), Dmap.element("mlid", SESSION_ID))));
		else if (path[0].equals("databases") && path.length == 1)
		{
			byte[] database = Dmap.element("mlit", Dmap.join(List.of(Dmap.element("miid", DATABASE_ID), Dmap.element("minm", name), Dmap.element("mimc", songs.size()))));
			body = Dmap.element("avdb", Dmap.join(List.of(Dmap.element("mstt", 200), Dmap.element("mtco", 1), Dmap.element("mrco", 1), Dmap.element("mlcl", database))));
		}
		else if (path[0].equals("databases") && path.length == 3 && path[1].equals("" + DATABASE_ID) && path[2].equals("items"))
		{
			List<byte[]> items = new ArrayList<>();
			for (int i = 0; i < songs.size(); i++) items.add(item(i + 1, songs.get(i)));
			body = Dmap.element("adbs", Dmap.join(List.of(Dmap.element("mstt", 200), Dmap.element("mtco", songs.size()), Dmap.element("mrco", songs.size()), Dmap.element("mlcl", Dmap.join(items)))));
		}
		else if (path[0].equals("databases") && path.length == 4 && path[1].equals("" + DATABASE_ID) && path[3].matches("\\d+\\.\\w+"))
		{
			int id = Integer.parseInt(path[3].substring(0, path[3].indexOf('.')));
			if (id >= 1 && id <= songs.size())
			{
				body = Files.readAllBytes(songs.get(id - 1).toPath());
				type = "audio/" + format(songs.get(id - 1));
			}
		}
		// Other paths, such as /server-info and /update, which DAAP servers answer, get 404 here.
		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("DAAP-Server", "EchoX stand-in share");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String format(File file)
	{
		return file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
	}

	/**
	 * One song as an mlit item: its tags as DAAP names them; the title is the item name.
	 */
	private static byte[] item(int id, File file)
	{
		List<byte[]> fields = new ArrayList<>(List.of(Dmap.element("mikd", new byte[] {2}), Dmap.element("miid", id), Dmap.element("asfm", format(file)), Dmap.element("assz", (int) file.length())));
		String title = file.getName();
		try
		{
			AudioFile audio = AudioFileIO.read(file);
			Tag tag = audio.getTag();
			if (tag != null)
			{
				if (!tag.getFirst(FieldKey.TITLE).isEmpty()) title = tag.getFirst(FieldKey.TITLE);
				fields.add(Dmap.element("asar", tag.getFirst(FieldKey.ARTIST)));
				fields.add(Dmap.element("asal", tag.getFirst(FieldKey.ALBUM)));
				fields.add(Dmap.element("asgn", tag.getFirst(FieldKey.GENRE)));
				addNumber(fields, "asyr", tag.getFirst(FieldKey.YEAR));
				addNumber(fields, "astn", tag.getFirst(FieldKey.TRACK));
				addNumber(fields, "astc", tag.getFirst(FieldKey.TRACK_TOTAL));
			}
			fields.add(Dmap.element("astm", audio.getAudioHeader().getTrackLength() * 1000));
			fields.add(Dmap.element("asbr", (int) audio.getAudioHeader().getBitRateAsNumber()));
		}
		catch (Exception e) {}
		fields.add(Dmap.element("minm", title));
		return Dmap.element("mlit", Dmap.join(fields));
	}

	private static void addNumber(List<byte[]> fields, String code, String value)
	{
		if (value.matches("\\d+")) fields.add(Dmap.element(code, Integer.parseInt(value)));
	}
}
