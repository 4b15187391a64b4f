/*
 * Link from one Node to another; routePaths fills points with Waypoints, and paintRoads reads the
 * open and closed flags of both nodes.
 */
package nitrogen.map;

import java.util.Vector;

final class Route {

  private int x;
  private int y;
  private int width;
  private int height;
  private int step;
  public Node from;
  public Node to;
  public Vector points;

  public Route(int xx, int yy, int w, int h) {
    step = 1;
    from = null;
    to = null;
    x = xx;
    y = yy;
    width = w;
    height = h;
  }
}
