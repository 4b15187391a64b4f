/*
 * Mutable pair of integer coordinates with no behaviour.
 */
package nitrogen.map;

final class Point {

  int x;
  int y;

  public Point(int xx, int yy) {
    x = xx;
    y = yy;
  }
}
