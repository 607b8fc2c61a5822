// Part of the stand-in for the torvefen.daap DAAP client library: the DMAP tags it reads and writes.
// An element is a four-letter code, a four-byte length and its data.
package torvefen.daap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Dmap
{
	/** Elements that hold other elements; mlcl is a list of mlit items. */
	static final List<String> CONTAINERS = Arrays.asList("msrv", "mlog", "avdb", "adbs", "mlit");
	/** Elements that hold text; all others hold a number. */
	static final List<String> STRINGS = Arrays.asList("minm", "asar", "asal", "asgn", "asfm");

	/**
	 * Decodes the elements between pos and end into a map: text as String, numbers of up to four
	 * bytes as Integer, eight bytes as Long, containers as maps and mlcl as a list of maps.
	 */
	static HashMap<String, Object> decode(byte[] data, int pos, int end)
	{
		HashMap<String, Object> map = new HashMap<>();
		while (pos + 8 <= end)
		{
			String code = new String(data, pos, 4, StandardCharsets.US_ASCII);
			int start = pos + 8;
			int stop = start + ByteBuffer.wrap(data, pos + 4, 4).getInt();
			if (code.equals("mlcl"))
			{
				List<HashMap<String, Object>> items = new ArrayList<>();
				for (int i = start; i + 8 <= stop;)
				{
					int itemStop = i + 8 + ByteBuffer.wrap(data, i + 4, 4).getInt();
					items.add(decode(data, i + 8, itemStop));
					i = itemStop;
				}
				map.put(code, items);
			}
			else if (CONTAINERS.contains(code)) map.put(code, decode(data, start, stop));
			else if (STRINGS.contains(code)) map.put(code, new String(data, start, stop - start, StandardCharsets.UTF_8));
			else
			{
				long value = 0;
				for (int i = start; i < stop; i++) value = (value << 8) | (data[i] & 0xff);
				map.put(code, stop - start == 8 ? (Object) value : (Object) (int) value);
			}
			pos = stop;
		}
		return map;
	}

	/**
	 * Encodes one element: a String as UTF-8 text, an Integer in four bytes, a byte array (other
	 * elements) as it is.
	 */
	public static byte[] element(String code, Object value)
	{
		byte[] data = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
				: value instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) value).array() : (byte[]) value;
		return ByteBuffer.allocate(8 + data.length).put(code.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
	}

	/**
	 * Joins elements into the content of a container.
	 */
	public static byte[] join(List<byte[]> elements)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] element : elements) out.writeBytes(element);
		return out.toByteArray();
	}
}
