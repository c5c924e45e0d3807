/*
 * Orders favorites by ascending index, equal indexes comparing equal, without subtraction
 * overflow.
 */
package com.dorvifen.webspace;

import java.util.Comparator;

public class FavoriteComparator implements Comparator<Favorite>
{
	public int compare(Favorite lhs, Favorite rhs)
	{
		if (lhs.index < rhs.index)
			return -1;
		else if (lhs.index > rhs.index)
			return 1;
		else
			return 0;
	}
}
