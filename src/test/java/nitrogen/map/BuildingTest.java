/*
 * Tests Building.canPlaceAt against the map border, other placed buildings and a buildable mask,
 * using a default MapGenSettings with border 200 and a minimum POI distance of 4. Each building is
 * a 20 by 20 template tagged with a group number.
 */
package nitrogen.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import nitrogen.gui.MapGenSettings;

public class BuildingTest {

  private MapGenSettings settings;

  @Before
  public void setUp() {
    MapGenSettings.mapBorder = 200;
    MapGenSettings.poiMinDistanceToOther = 4;
    settings = new MapGenSettings();
  }

  private static Building building(int group) {
    PoiTemplate t = new PoiTemplate();
    t.width = 20;
    t.height = 20;
    return new Building(t, group);
  }

  @Test
  public void staysInsideTheBorder() {
    Vector none = new Vector();
    // 210 and 3885 are accepted and 209 and 3886 refused: these are the last positions inside the
    // 200 border near each edge of the default map for this 20-wide building.
    assertTrue(building(1).canPlaceAt(210, 210, 0, none, settings, 40, null));
    assertFalse(building(1).canPlaceAt(209, 2000, 0, none, settings, 40, null));
    assertTrue(building(1).canPlaceAt(3885, 2000, 0, none, settings, 40, null));
    assertFalse(building(1).canPlaceAt(2000, 3886, 0, none, settings, 40, null));
  }

  @Test
  public void keepsTheSafeDistanceToOtherGroupsAndTheSpacingInsideItsOwn() {
    Vector placed = new Vector();
    Building other = building(1);
    // The call is made for its effect on other, which is then listed as placed at 1000,1000.
    other.canPlaceAt(1000, 1000, 0, placed, settings, 40, null);
    placed.add(other);

    assertFalse(building(2).canPlaceAt(1100, 1000, 0, placed, settings, 40, null));
    // A building of another group must be more than 100 away, while one of the same group needs
    // only more than 24, the width of 20 plus the minimum distance of 4.
    assertTrue(building(2).canPlaceAt(1101, 1000, 0, placed, settings, 40, null));
    assertFalse(building(1).canPlaceAt(1024, 1000, 0, placed, settings, 40, null));
    assertTrue(building(1).canPlaceAt(1025, 1000, 0, placed, settings, 40, null));
  }

  @Test
  public void needsABuildableCellOfTheMask() {
    boolean[][] mask = new boolean[4096][4096];
    // The mask is indexed [x][y]: only (1000,1200) is buildable, so the swapped position fails in
    // both methods.
    mask[1000][1200] = true;
    assertTrue(building(1).canPlaceAt(1000, 1200, 0, new Vector(), settings, 40, mask));
    assertFalse(building(1).canPlaceAt(1200, 1000, 0, new Vector(), settings, 40, mask));
    assertFalse(building(1).canPlace(1200, 1000, 0, settings, mask));
  }
}
