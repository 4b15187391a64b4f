/*
 * Turns node-to-node routes into painted road cells on a square map. routePaths works on a coarse
 * grid of 16-unit cells: it spreads path costs outward from one origin cell, weighting distance
 * and squared height change. It then walks each route from its start cell down the cost field to
 * the origin, storing cell-centre Waypoints and marking those cells in blocked. paintRoads reads
 * those points and sweeps a square brush along smoothed curves through them into a width by width
 * grid. Cells marked in blocked are nearly free in later routePaths calls, so later calls favour
 * reusing them.
 */
package nitrogen.map;

import java.util.Random;
import java.util.Vector;
import nitrogen.gui.MapGenSettings;

public final class Terrain {

  /**
   * Side of the coarse cell grid used by routePaths; width is the side of the grid that paintRoads
   * writes.
   */
  int size;
  int width;
  private int cellSize;
  Random random;
  private int[] counts;

  public Terrain() {
    cellSize = 16;
    random = new Random();
    counts = new int[6];
  }

  public final void paintRoads(Vector routes, int[][] grid,
      MapGenSettings s, boolean[][] occupied, int[][] roadSizeGrid) {
    for (Route route : (Vector<Route>) routes) {
      // The brush shrinks by one when both end nodes are open and by two when either is closed,
      // the second test overriding the first; roadDrawWide 3 with a closed end gives 1.
      int shoulder = s.roadDrawWide;
      boolean bothEndsOpen = route.from.open && route.to.open;
      if (bothEndsOpen) {
        shoulder = s.roadDrawWide - 1;
      }
      boolean bothEndsClosed = route.from.closed || route.to.closed;
      if (bothEndsClosed) {
        shoulder = s.roadDrawWide - 2;
      }
      // Clamped to at least 1; a radius r brush covers a (2r+1) square, so radius 1 is 3 by 3.
      int paintRadius = Math.max(shoulder, 1);
      // Cells get value 3 when either end node is closed, else 2.
      int roadType = bothEndsClosed ? 3 : 2;
      for (int ci = 0; ci < route.points.size(); ++ci) {
        Waypoint prev1 = null;
        if (ci > 0) {
          prev1 = (Waypoint) route.points.get(ci - 1);
        }
        Waypoint curr = (Waypoint) route.points.get(ci);
        Waypoint next1 = null;
        if (ci + 1 < route.points.size()) {
          next1 = (Waypoint) route.points.get(ci + 1);
        }
        Waypoint next2 = null;
        if (ci + 2 < route.points.size()) {
          next2 = (Waypoint) route.points.get(ci + 2);
        }
        boolean canPlaceStructures = MapGenSettings.noPoisInBiome;
        if (next1 != null) {
          canPlaceStructures = MapGenSettings.noPoisInBiome;
        }
        // With maskEnabled set, only segments whose current and next points are both marked
        // occupied are painted.
        if ((!s.maskEnabled || occupied[curr.x][curr.y])
            && (!s.maskEnabled || next1 == null || occupied[next1.x][next1.y])) {
          // At the ends of the list, missing neighbours fall back to curr or next1, so the last
          // point's pass puts all weight on curr and stamps the brush at one spot.
          if (prev1 == null) {
            prev1 = curr;
          }
          if (next1 == null) {
            next1 = curr;
          }
          if (next2 == null) {
            next2 = next1;
          }
          // Blend four neighbouring waypoints to smooth the road between curr and next1
          for (int z = 0; z <= 31; ++z) {
            // At p=0 the weights are prev 0.5 and curr 1 over a sum of 1.5, giving one third and
            // two thirds; at p=0.5 curr and next1 split evenly; at p=1 next1 gets two thirds and
            // next2 one third.
            float p = z / 31.0f;
            float w1 = 0.0f;
            float w2 = 0.0f;
            if (p < 0.5f) {
              w1 = -(p - 0.5f);
            }
            if (p > 0.5f) {
              w2 = p - 0.5f;
            }
            float w3 = 1.0f - p;
            float w4 = p;
            float sum = w3 + w1 + w4 + w2;
            w3 /= sum;
            w4 /= sum;
            w1 /= sum;
            w2 /= sum;
            int px = (int) (prev1.x * w1 + curr.x * w3 + next1.x * w4 + next2.x * w2);
            int py = (int) (prev1.y * w1 + curr.y * w3 + next1.y * w4 + next2.y * w2);
            for (int dx = -paintRadius; dx <= paintRadius; ++dx) {
              for (int dy = -paintRadius; dy <= paintRadius; ++dy) {
                int mx = px + dx;
                int my = py + dy;
                // Both axes are checked against width, so grid must be width by width.
                if (mx >= 0 && mx < width && my >= 0 && my < width) {
                  if (grid[mx][my] != 1) {
                    if (grid[mx][my] == 0) {
                      // Wear is rolled only while a cell is 0, and any write makes it nonzero, so
                      // each cell gets at most one set of rolls; type 3 roads roll level B and
                      // then level A, other roads only level A.
                      if (roadType == 3
                          && random.nextInt(100) < MapGenSettings.roadWearLevelB) {
                        grid[mx][my] = 1;
                        continue;
                      }
                      if (random.nextInt(100) < MapGenSettings.roadWearLevelA) {
                        grid[mx][my] = 1;
                        continue;
                      }
                    }
                    // Type 2 overwrites any value but 1, including an earlier type 3, while type 3
                    // only fills empty cells, so type 2 wins where roads cross in either order.
                    if (roadType != 3 || grid[mx][my] == 0) {
                      grid[mx][my] = roadType;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  final void routePaths(int[][] heights, boolean[][] blocked, Vector routes, int cx,
      int cy) {
    // Map coordinates become cell indices by dividing by 16, so cx 100 gives cell 6; an origin
    // outside the grid ends the call with the routes untouched.
    int originX = cx / 16;
    int originY = cy / 16;
    if (originX < 0 || originX >= size || originY < 0 || originY >= size) {
      return;
    }
    int[][] cost = new int[size][size];
    // Each buffer holds size*size entries. A cell whose cost falls is queued once until it is
    // taken from the queue again.
    int[][] queue = new int[size * size][2];
    int[][] nextQueue = new int[size * size][2];
    boolean[][] queued = new boolean[size][size];
    int queueSize = 0;
    // Cost 0 means unreached, so the origin starts at 1 rather than 0.
    cost[originX][originY] = 1;
    nextQueue[queueSize][0] = originX;
    nextQueue[queueSize][1] = originY;
    ++queueSize;
    int count;
    // Relax path costs outward from the origin until no cell improves
    do {
      int[][] temp = queue;
      // Swaps the buffers: cells queued in the last round are processed now, and the loop stops
      // after a round that starts with none.
      count = queueSize;
      queue = nextQueue;
      nextQueue = temp;
      queueSize = 0;
      for (int i = 0; i < count; ++i) {
        int px = queue[i][0];
        int py = queue[i][1];
        // Cleared on removal so the cell can be queued again if a later round lowers its cost
        // further.
        queued[px][py] = false;
        int currentCost = cost[px][py];
        int currentHeight = heights[px][py];
        // Orthogonal steps cost 10 and diagonal steps 14, close to 10 times the square root of 2.
        for (int dir = 0; dir < 8; ++dir) {
          int xOffset;
          int yOffset;
          int delta;
          switch (dir) {
            case 0: {
              xOffset = 1;
              yOffset = 0;
              delta = 10;
              break;
            }
            case 1: {
              xOffset = -1;
              yOffset = 0;
              delta = 10;
              break;
            }
            case 2: {
              xOffset = 0;
              yOffset = 1;
              delta = 10;
              break;
            }
            case 3: {
              xOffset = 0;
              yOffset = -1;
              delta = 10;
              break;
            }
            case 4: {
              xOffset = -1;
              yOffset = -1;
              delta = 14;
              break;
            }
            case 5: {
              xOffset = -1;
              yOffset = 1;
              delta = 14;
              break;
            }
            case 6: {
              xOffset = 1;
              yOffset = -1;
              delta = 14;
              break;
            }
            case 7: {
              xOffset = 1;
              yOffset = 1;
              delta = 14;
              break;
            }
            default: {
              xOffset = 0;
              yOffset = 0;
              delta = 10;
              break;
            }
          }
          int nx = px + xOffset;
          int ny = py + yOffset;
          if (nx >= 0 && nx < size && ny >= 0 && ny < size) {
            int existing = (cost[nx][ny] == 0) ? Integer.MAX_VALUE
                : cost[nx][ny];
            int slope = heights[nx][ny] - currentHeight;
            // Cells already on a road are nearly free to cross
            if (blocked[nx][ny]) {
              slope = 0;
              delta = 1;
            }
            slope *= slope;
            // Height change is penalised quadratically: an orthogonal step rising 3 costs 10 + 2*9
            // = 28, while a step onto a blocked cell adds just 1.
            int newCost = currentCost + delta + (slope << 1);
            if (existing > newCost) {
              cost[nx][ny] = newCost;
              if (!queued[nx][ny]) {
                queued[nx][ny] = true;
                nextQueue[queueSize][0] = nx;
                nextQueue[queueSize][1] = ny;
                ++queueSize;
              }
            }
          }
        }
      }
    } while (count > 0);
    // Follow the cheapest neighbour from each route start back to the origin
    for (Route route : (Vector<Route>) routes) {
      int tx = route.from.x / 16;
      int ty = route.from.y / 16;
      route.points = new Vector();
      // Waypoints sit at cell centres, so cell 6 becomes 6*16+8 = 104.
      route.points.add(new Waypoint((tx << 4) + 8, (ty << 4) + 8));
      do {
        // bestDir holds the neighbour cost picked so far, with 0 meaning none yet; among equal
        // nonzero costs the earlier direction is kept.
        int bestDir = 0;
        int bestX = tx;
        int bestY = ty;
        for (int dir = 0; dir < 8; ++dir) {
          int xOffset;
          int yOffset;
          switch (dir) {
            case 0: {
              xOffset = 1;
              yOffset = 0;
              break;
            }
            case 1: {
              xOffset = -1;
              yOffset = 0;
              break;
            }
            case 2: {
              xOffset = 0;
              yOffset = 1;
              break;
            }
            case 3: {
              xOffset = 0;
              yOffset = -1;
              break;
            }
            case 4: {
              xOffset = -1;
              yOffset = -1;
              break;
            }
            case 5: {
              xOffset = -1;
              yOffset = 1;
              break;
            }
            case 6: {
              xOffset = 1;
              yOffset = -1;
              break;
            }
            case 7: {
              xOffset = 1;
              yOffset = 1;
              break;
            }
            default: {
              xOffset = 0;
              yOffset = 0;
              break;
            }
          }
          int nx = tx + xOffset;
          int ny = ty + yOffset;
          if (nx < 0 || nx >= size || ny < 0 || ny >= size) {
            continue;
          }
          if (bestDir != 0 && cost[nx][ny] >= bestDir) {
            continue;
          }
          bestDir = cost[nx][ny];
          bestX = nx;
          bestY = ny;
        }
        // A zero after the scan ends this route's walk short of the origin.
        if (bestDir == 0) {
          break;
        }
        tx = bestX;
        ty = bestY;
        route.points.add(new Waypoint((tx << 4) + 8, (ty << 4) + 8));
        // The cost field was computed before any walk, so these marks only lower costs in later
        // calls; the start cell is never marked.
        blocked[tx][ty] = true;
      } while (tx != originX || ty != originY);
    }
  }
}
