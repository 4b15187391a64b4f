/*
 * Graph vertex at integer x, y carrying a child list plus neighbour and occupant sets; paintRoads
 * narrows a road when its end nodes are open or closed.
 */
package nitrogen.map;

import java.util.HashSet;
import java.util.Vector;

final class Node {

  int x;
  int y;
  private int cost;
  private int depth;
  private int visits;
  private boolean visited;
  boolean open;
  boolean closed;
  public Vector children;
  public HashSet neighbors;
  public HashSet occupants;

  public Node(int xx, int yy, int c, int d) {
    visits = 0;
    visited = false;
    open = false;
    closed = false;
    x = xx;
    y = yy;
    cost = 0;
    depth = 0;
    children = new Vector();
    neighbors = new HashSet();
    occupants = new HashSet();
  }
}
