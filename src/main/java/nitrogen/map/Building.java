/*
 * Describes one rectangular footprint on the generated map and tests whether it may sit at a given
 * centre and rotation. A constructor fixes the kind of footprint and a provisional square half
 * size. setRotation derives per-axis extents from the template. canPlaceAt stores the candidate
 * position, then checks map bounds, the blocked grid and overlap with other footprints. canPlaceAt
 * writes x, y and rotation before any test, so after a rejected try the fields hold that rejected
 * candidate.
 */
package nitrogen.map;

import java.util.Vector;
import nitrogen.gui.MapGenSettings;

/**
 * Placement footprint for map generation, built as a template site, a lake marker or a spawn point.
 */
final class Building {

  public boolean isLake;
  public boolean isAnchored;
  public boolean isSpawnPoint;
  public boolean isSelected;
  public boolean isDestroyed;
  public boolean isHidden;
  public boolean isLocked;
  public boolean onQuarterGrid;
  public boolean inBottomLeftCorner;
  public boolean inBottomRightCorner;
  public boolean inTopRightCorner;
  public boolean inTopLeftCorner;
  /**
   * Compared only in overlaps, where it chooses between the other-owner and same-owner spacing
   * rules.
   */
  private int owner;
  public int x;
  public int y;
  public int radius;
  public int elevation;
  public PoiTemplate site;
  public int rotation;
  /**
   * Square half extent used by inBounds whatever the rotation; overlaps uses halfWidth and
   * halfHeight instead.
   */
  public int halfSize;
  public int halfWidth;
  public int halfHeight;
  /**
   * fullWidth and fullHeight stay 0 until setRotation runs on a building with a template.
   */
  public int fullWidth;
  public int fullHeight;

  public Building(PoiTemplate t, int o) {
    isLake = false;
    isAnchored = false;
    isSpawnPoint = false;
    isSelected = false;
    isDestroyed = false;
    isHidden = false;
    isLocked = false;
    onQuarterGrid = false;
    inBottomLeftCorner = false;
    inBottomRightCorner = false;
    inTopRightCorner = false;
    inTopLeftCorner = false;
    radius = 40;
    site = null;
    rotation = 0;
    site = t;
    // Rounds the larger side up, so a 5 by 7 template gets 4, and the bounds check covers the
    // footprint in either orientation.
    halfSize = (Math.max(t.width, t.height) + 1) / 2;
    owner = o;
    isLake = false;
    // Per-axis halves start square; setRotation later replaces them with values from the template.
    halfWidth = halfSize;
    halfHeight = halfSize;
  }

  /**
   * Lake marker with no template, so setRotation leaves its half sizes at size.
   */
  public Building(int size, int o) {
    isAnchored = false;
    isSpawnPoint = false;
    isSelected = false;
    isDestroyed = false;
    isHidden = false;
    isLocked = false;
    onQuarterGrid = false;
    inBottomLeftCorner = false;
    inBottomRightCorner = false;
    inTopRightCorner = false;
    inTopLeftCorner = false;
    radius = 40;
    site = null;
    rotation = 0;
    isLake = true;
    halfSize = size;
    owner = o;
    halfWidth = halfSize;
    halfHeight = halfSize;
  }

  /**
   * Spawn point with a fixed 20 half size and no template.
   */
  public Building(int o) {
    isLake = false;
    isAnchored = false;
    isSelected = false;
    isDestroyed = false;
    isHidden = false;
    isLocked = false;
    onQuarterGrid = false;
    inBottomLeftCorner = false;
    inBottomRightCorner = false;
    inTopRightCorner = false;
    inTopLeftCorner = false;
    radius = 40;
    site = null;
    rotation = 0;
    isSpawnPoint = true;
    halfSize = 20;
    owner = o;
    halfWidth = halfSize;
    halfHeight = halfSize;
  }

  public final void setRotation(int r) {
    rotation = r;
    if (site != null) {
      // Rotations 1 and 3 swap the footprint's width and height
      if (r == 0 || r == 2) {
        // Integer division rounds down here, unlike halfSize, so a 7 wide template gets halfWidth
        // 3 while halfSize is 4.
        halfWidth = site.width / 2;
        halfHeight = site.height / 2;
        fullWidth = site.width;
        fullHeight = site.height;
      }
      else {
        halfHeight = site.width / 2;
        halfWidth = site.height / 2;
        fullHeight = site.width;
        fullWidth = site.height;
      }
    }
  }

  public final boolean canPlaceAt(int x, int y, int r, Vector buildings,
      MapGenSettings s, int safe, boolean[][] blocked) {
    this.x = x;
    this.y = y;
    rotation = r;
    // Must run before overlaps so the per-axis halves match rotation r.
    setRotation(r);
    // Bounds use halfSize only: with mapSize 512, border 16 and halfSize 20, x and y must lie in
    // 36 to 475.
    if (!inBounds(x, y, s.mapSize, MapGenSettings.mapBorder)) {
      return false;
    }
    if (blocked != null && isFree(blocked, x, y)) {
      return false;
    }
    if (overlaps(buildings, safe)) {
      return false;
    }
    return true;
  }

  /**
   * Unlike canPlaceAt it neither calls setRotation nor scans other buildings, so the per-axis
   * halves keep whatever an earlier call left.
   */
  public final boolean canPlace(int x, int y, int r, MapGenSettings s,
      boolean[][] blocked) {
    this.x = x;
    this.y = y;
    rotation = r;
    if (!inBounds(x, y, s.mapSize, MapGenSettings.mapBorder)) {
      return false;
    }
    if (blocked != null && isFree(blocked, x, y)) {
      return false;
    }
    return true;
  }

  /**
   * Overlap test against every building, this one included if it is in the list. Other owners get
   * safe added on both sides; same owner uses a 3 unit box for lake markers, otherwise the
   * poiMinDistanceToOther spacing on this side only.
   */
  private boolean overlaps(Vector buildings, int safe) {
    int spacing = MapGenSettings.poiMinDistanceToOther;

    // The raw Vector is cast unchecked, so a non-Building element throws ClassCastException when
    // it is reached.
    for (Building other : (Vector<Building>) buildings) {
      if (other.owner != owner) {
        // The tests use >= and <=, so boxes that only touch count as overlapping: with both
        // halfWidths 10 and safe 2, centres 24 apart give 12 >= 12.
        if (x + halfWidth + safe >= other.x - other.halfWidth - safe
            && x - halfWidth - safe <= other.x + other.halfWidth + safe
            && y + halfHeight + safe >= other.y - other.halfHeight - safe
            && y - halfHeight - safe <= other.y + other.halfHeight + safe) {
          return true;
        }
      } else if (isLake) {
        // Ignores both half sizes and the other building's isLake flag; centres within 6 of each
        // other on both axes collide.
        if (x + 3 >= other.x - 3 && x - 3 <= other.x + 3
            && y + 3 >= other.y - 3 && y - 3 <= other.y + 3) {
          return true;
        }
      } else if (x + halfWidth + spacing >= other.x - other.halfWidth
          && x - halfWidth - spacing <= other.x + other.halfWidth
          && y + halfHeight + spacing >= other.y - other.halfHeight
          && y - halfHeight - spacing <= other.y + other.halfHeight) {
        return true;
      }
    }
    return false;
  }

  private boolean inBounds(int x, int y, int size, int margin) {
    if (x - halfSize >= margin && x + halfSize < size - margin
        && y - halfSize >= margin && y + halfSize < size - margin) {
      return true;
    }
    return false;
  }

  private static boolean isFree(boolean[][] blocked, int x, int y) {
    if (!blocked[x][y]) {
      return true;
    }
    return false;
  }
}
