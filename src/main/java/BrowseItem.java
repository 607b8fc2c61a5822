/**
 * Wraps a display string for a browse list, optionally marked as a header. Headers sort before
 * plain items; otherwise items order by text, ignoring case. Equals and hashCode ignore case and
 * the header flag, so "Rock" and "rock" count as one item in sets and maps.
 */
public class BrowseItem implements Comparable<BrowseItem>
{
	String value;
	boolean isHeader;
	
	public String getValue()
	{
		return value;
	}
	
	public BrowseItem(String text)
	{
		value = text;
	}
	
	public BrowseItem(String text, boolean header)
	{
		value = text;
		isHeader = header;
	}
	
	public String getText()
	{
		return value;
	}
	
	public void setText(String text)
	{
		value = text;
	}
	
	public boolean isHeader()
	{
		return isHeader;
	}
	
	public int compareTo(BrowseItem other) 
	{
		// A header sorts first; two headers, like two plain items, compare by text.
		if (isHeader != other.isHeader) return isHeader ? -1 : 1;
		return value.compareToIgnoreCase(other.getText());
    }
	
	@Override
	public String toString()
	{
		return value;
	}
	
	public boolean equals(Object item)
	{
		if (!(item instanceof BrowseItem)) return false;
		else return value.equalsIgnoreCase(((BrowseItem)item).getText());
	}

	public int hashCode()
    {
		return value.toLowerCase().hashCode();
    }
}
