/*
 * Checks how MapGenSettings.applySetting turns a combo name and index into fields, some per
 * instance and some static. The count tables are static and are set here before they are used, so
 * the expected counts depend only on these values.
 */
package nitrogen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapGenSettingsTest {

	@Test
	public void sizePresetsCustomSizeAndUnsupportedIndex() {
		// The spawn count follows the static playerSpawnpoints and the area factor: 8 at the 4096
		// default and 32 with area factor 4 at 8192.
		MapGenSettings.playerSpawnpoints = 8;
		MapGenSettings s = new MapGenSettings();
		assertEquals(4096, s.mapSize);
		assertEquals(8, s.playerSpawnCount);

		s.applySetting("size", 2);
		assertEquals(8192, s.mapSize);
		assertEquals(2, s.tilesPerSide);
		assertEquals(4, s.areaFactor);
		assertEquals(32, s.playerSpawnCount);

		// Index 7 takes the custom size: 10000 gives two tiles per side and area factor 6.
		s.customMapSize = 10000;
		s.applySetting("size", 7);
		assertEquals(10000, s.mapSize);
		assertEquals(2, s.tilesPerSide);
		assertEquals(6, s.areaFactor);

		// Index 9 is not a preset and falls back to 4096 with factor 1.
		s.applySetting("size", 9);
		assertEquals(4096, s.mapSize);
		assertEquals(1, s.areaFactor);
	}

	@Test
	public void countsComeFromTheTablesScaledByArea() {
		MapGenSettings.cityCountTable = new float[] {0, 0.8f, 1.4f, 2f};
		MapGenSettings.farmTable = new int[] {0, 2, 5, 11};
		MapGenSettings s = new MapGenSettings();
		s.applySetting("size", 2);

		s.applySetting("city", 0);
		// City index 0 yields one city even though the table's first entry is 0; index 3 reads
		// 1.4, the entry before it.
		assertEquals(1, s.cityCount);
		s.applySetting("city", 3);
		assertEquals(6, s.cityCount);	// round(1.4 * 4)
		s.applySetting("farms", 3);
		// Farms read the table at the index itself: 11 times area factor 4 is 44.
		assertEquals(44, s.farmCount);
	}

	@Test
	public void tradersSwitches() {
		MapGenSettings.traderTable = new int[] {0, 1, 2, 3, 6};
		MapGenSettings s = new MapGenSettings();
		s.applySetting("traders", 0);
		// Index 0 gives one trader, index 1 allows all traders, and index 5 sets the count to 3
		// and clears allow-all.
		assertEquals(1, s.traderCount);
		assertFalse(s.traderAllowAll);
		s.applySetting("traders", 1);
		assertTrue(s.traderAllowAll);
		s.applySetting("traders", 5);
		assertFalse(s.traderAllowAll);
		assertEquals(3, s.traderCount);
	}

	@Test
	public void heightmapPreviewHighwayAndScenarioSwitches() {
		MapGenSettings s = new MapGenSettings();
		s.applySetting("heightmap", 1);
		assertTrue(s.importHeightmapEnabled);
		assertFalse(s.maskEnabled);
		s.applySetting("heightmap", 2);
		assertTrue(s.importHeightmapEnabled && s.maskEnabled && s.terrainEnabled);
		s.applySetting("heightmap", 3);
		// Index 3 turns off import, mask and terrain generation together.
		assertFalse(s.importHeightmapEnabled || s.maskEnabled || s.terrainEnabled);

		s.applySetting("preview map", 0);
		// Preview visibility and rendering, like the scenario and biome flags below, are static
		// and outlive the instance.
		assertTrue(s.previewSubfolder && MapGenSettings.previewMapVisible && MapGenSettings.previewRendered);
		s.applySetting("preview map", 2);
		assertTrue(!s.previewSubfolder && MapGenSettings.previewMapVisible && !MapGenSettings.previewRendered);
		s.applySetting("preview map", 3);
		assertFalse(MapGenSettings.previewMapVisible);

		s.applySetting("highways", 2);
		assertEquals(2, s.highwayCount);
		// Index 2 gives two double-lane highways; index 3 gives one single-lane highway.
		assertTrue(s.highwayDoubleLane);
		s.applySetting("highways", 3);
		assertEquals(1, s.highwayCount);
		assertFalse(s.highwayDoubleLane);

		s.applySetting("scenario", 1);
		assertTrue(MapGenSettings.scenarioNoPois && !MapGenSettings.scenarioOcdWorld);
		s.applySetting("scenario", 2);
		assertTrue(!MapGenSettings.scenarioNoPois && MapGenSettings.scenarioOcdWorld);
		s.applySetting("scenario", 0);
		assertFalse(MapGenSettings.scenarioNoPois || MapGenSettings.scenarioOcdWorld);

		s.applySetting("no POIs in biome", 1);
		assertTrue(MapGenSettings.noPoisInBiome);
		s.applySetting("no POIs in biome", 0);
		assertFalse(MapGenSettings.noPoisInBiome);
	}
}
