/*
 * Checks route tracing over a tiny height grid and the reading of raw heightmap bytes into rows.
 */
package nitrogen.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class TerrainTest {

  @Test
  public void routeOverRoughGroundIsTracedToTheOrigin() {
    int[][] heights = {{4, 8, 9, 6}, {1, 6, 9, 2}, {0, 7, 6, 8}, {9, 5, 0, 2}};
    Terrain t = new Terrain();
    t.size = 4;
    Route route = new Route(0, 0, 0, 0);
    // The route starts at 3*16 on both axes; positions count 16 units per cell.
    route.from = new Node(3 * 16, 3 * 16, 0, 0);
    Vector routes = new Vector();
    routes.add(route);
    t.routePaths(heights, new boolean[4][4], routes, 2 * 16, 0);

    Waypoint last = (Waypoint) route.points.lastElement();
    // The last waypoint lands at x 40 and y 8, where 8 is half of a 16-unit cell.
    assertEquals(2 * 16 + 8, last.x);
    assertEquals(8, last.y);
  }

  @Test
  public void heightmapWiderThanLong() {
    byte[] data = new byte[18];
    for (int i = 0; i < 6; i++) {
      // Six three-byte samples carry the values 1 to 6 in their middle byte.
      data[i * 3 + 1] = (byte) (i + 1);
    }
    float[][] heights = TerrainEditor.readHeightmap(data, 3, 1, 2, 3, 255.0f);
    // Each row holds two values: row 0 is 1,2 and row 2 is 5,6.
    assertArrayEquals(new float[] {1, 2}, heights[0], 0);
    assertArrayEquals(new float[] {5, 6}, heights[2], 0);
  }
}
