// Stand-in for the MDX engine's query result: its cells, which callers may remove while iterating.
package kd.epm.eb.algo.olap;

import java.util.Iterator;

public interface MdxResult {

    int getCellCount();

    Iterator<Cell> getCellIterator();
}
