/*
 * Orders conference lines by plain String comparison of their getSortKey values: warehouse text
 * first, then location, code and record number.
 */
package pt.elsif.autil;

import java.util.Comparator;

public class CMovProdutoConferenciaComparator implements Comparator<CMovProdutoConferencia>
{

	@Override
	public int compare(CMovProdutoConferencia o1, CMovProdutoConferencia o2)
	{
	   String k1 = o1.getSortKey();
	   String k2 = o2.getSortKey();
		
	   return k1.compareTo(k2);
	}
}
