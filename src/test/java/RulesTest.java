/*
 * Checks, with no window, how BrowseItem sorts and compares and how Song's natural order ranks
 * songs by artist, album, disc and track.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The orders and the equality that the browser and the song table rest on.
 */
class RulesTest
{
	@Test
	void browseItemsPutTheHeaderFirstAndIgnoreCase()
	{
		List<BrowseItem> items = new ArrayList<>(List.of(new BrowseItem("rock"), new BrowseItem("Jazz"), new BrowseItem("All (3 Genres)", true), new BrowseItem("ambient")));
		items.sort(new BrowseItemComparator());
		// The order ignores case: plain String order would put "Jazz" before "ambient".
		assertEquals(List.of("All (3 Genres)", "ambient", "Jazz", "rock"), items.stream().map(BrowseItem::getText).toList());
		assertEquals(new BrowseItem("Rock"), new BrowseItem("rock"));
		// Equality and hashing both ignore case, so a HashSet keeps one of the two.
		assertEquals(1, new HashSet<>(List.of(new BrowseItem("Rock"), new BrowseItem("ROCK"))).size());
		assertNotEquals(new BrowseItem("Rock"), new BrowseItem("Rocks"));
		// Two headers keep their order by text, and a sorted set holds one header once.
		List<BrowseItem> headers = new ArrayList<>(List.of(new BrowseItem("All (1 Genres)", true), new BrowseItem("All (2 Genres)", true)));
		headers.sort(new BrowseItemComparator());
		assertEquals(List.of("All (1 Genres)", "All (2 Genres)"), headers.stream().map(BrowseItem::getText).toList());
		assertEquals(1, new TreeSet<>(List.of(headers.get(0), headers.get(0))).size());
	}

	@Test
	void songsSortByArtistAlbumDiscAndTrackAsNumbers()
	{
		List<Song> songs = new ArrayList<>();
		for (String[] s : new String[][] {{"b", "x", "1", "1"}, {"A", "y", "1", "1"}, {"a", "x", "10", "1"}, {"a", "x", "2", "10"}, {"a", "x", "2", "9"}, {"a", "X", "", "3"}})
		{
			Song song = new Song();
			song.setArtist(s[0]);
			song.setAlbum(s[1]);
			song.setDisc(s[2]);
			song.setTrack(s[3]);
			song.setTitle(String.join("/", s));
			songs.add(song);
		}
		// A null comparator sorts by Song's own compareTo.
		songs.sort(null);
		// Artist and album ignore case, so "A/y" follows every "a/x"; the empty disc of "a/X//3"
		// comes first; disc 2 precedes 10 and track 9 precedes 10, as numbers.
		assertEquals(Arrays.asList("a/X//3", "a/x/2/9", "a/x/2/10", "a/x/10/1", "A/y/1/1", "b/x/1/1"), songs.stream().map(Song::getTitle).toList());
	}
}
