/*
 * Hands ordering to BrowseItem's own compareTo, for APIs that need an explicit Comparator.
 */
import java.util.Comparator;

public class BrowseItemComparator implements Comparator<BrowseItem>
{
	@Override
	public int compare(BrowseItem one, BrowseItem two)
	{
		return one.compareTo(two);
	}
}
