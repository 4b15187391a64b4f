/*
 * Route point in map units; routePaths places one at each visited cell centre.
 */
package nitrogen.map;

final class Waypoint {

  public int x;
  public int y;
  public float width;
  public float height;
  public boolean selected;

  public Waypoint(int xx, int yy) {
    width = 40f;
    height = 40f;
    selected = false;
    x = xx;
    y = yy;
  }
}
