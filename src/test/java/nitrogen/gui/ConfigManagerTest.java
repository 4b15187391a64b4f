/*
 * Unit tests for ConfigManager's loaders and heightmap export, each reading files it writes into a
 * temporary resources folder. The config loader fills static MapGenSettings fields, so the
 * assertions read those statics directly, while loadCsvEntries reads the file named by the static
 * MapGenSettings.prefabListPath.
 */
package nitrogen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nitrogen.map.PoiTemplate;

public class ConfigManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String userDir;

	@Before
	public void useTemporaryWorkingDirectory() throws Exception {
		// user.dir is saved and pointed at the temporary root so that the loaders look for the
		// files written into its resources folder; the @After method puts the saved value back so
		// later tests see the real working directory.
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		tmp.newFolder("resources");
	}

	@After
	public void restoreWorkingDirectory() {
		System.setProperty("user.dir", userDir);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), "resources/" + name).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void configFileSkipsCommentsAndBadLinesAndFallsBackToDefaults() throws Exception {
		// Expected outcome: the commented-out line is ignored, and spaces around '=' and after
		// commas are accepted. A value that fails to parse (MAP_BORDER=abc, tFarms=1,x) leaves
		// that setting at its default, as do keys missing from the file. Lines without '=' or with
		// two are skipped.
		write("config.txt", "// PLAYER_SPAWNPOINTS=99\nPLAYER_SPAWNPOINTS = 3\nMAP_BORDER=abc\nno value here\n"
				+ "A=B=C\ntTowns=1, 2, 3\ntFarms=1,x\nRIVERS_FACTOR=2.5\n");
		new ConfigManager().loadConfig();
		assertEquals(3, MapGenSettings.playerSpawnpoints);
		assertEquals(200, MapGenSettings.mapBorder);
		assertArrayEquals(new int[] {1, 2, 3}, MapGenSettings.townCountTable);
		assertArrayEquals(new int[] {0, 2, 5, 11, 16, 20}, MapGenSettings.farmTable);
		assertEquals(2.5f, MapGenSettings.riversFactor, 0f);
		assertEquals(35, MapGenSettings.terrainBaseHeight);
		assertEquals(5, MapGenSettings.craterBase);
		assertEquals(16, MapGenSettings.cracksBase);
	}

	@Test
	public void prefabListsPairFilesWithNames() throws Exception {
		// The // header and the line without ';' are skipped, and spaces around ';' are trimmed,
		// leaving two pairs in file order.
		write("configPrefablists.txt", "//file;name\na.txt;First\nbroken line\nb.txt ; Second\n");
		ConfigManager.loadPrefabLists();
		assertArrayEquals(new String[] {"a.txt", "b.txt"}, MapGenSettings.prefabFiles);
		assertArrayEquals(new String[] {"First", "Second"}, MapGenSettings.prefabListNames);
	}

	@Test
	public void prefabCsvBecomesPoiTemplates() throws Exception {
		write("list.txt", "// name,label,weight,limit,width,depth,height,file\nhouse_01,houses unique,1,-2,30,20,45,house_01.tts\n");
		String before = MapGenSettings.prefabListPath;
		// The path is set to an absolute file and restored in finally, because it is a static that
		// other tests share.
		MapGenSettings.prefabListPath = tmp.getRoot() + "/resources/list.txt";
		try {
			Vector list = ConfigManager.loadCsvEntries();
			assertEquals(1, list.size());
			PoiTemplate t = (PoiTemplate) list.get(0);
			assertEquals("house_01", t.name);
			assertEquals("houses unique", t.category);
			assertEquals(1, t.rotationOffset);
			assertEquals(-2, t.yOffset);
			assertEquals(30, t.width);
			assertEquals(20, t.depth);
			assertEquals(45, t.height);
			assertEquals("house_01.tts", t.file);
			// radius is not a CSV column; 22 is the value the loader derives for this 30 by 20
			// footprint.
			assertEquals(22, t.radius);
		} finally {
			MapGenSettings.prefabListPath = before;
		}
	}

	@Test
	public void dtmIsLittleEndianRowByRowAndClamped() throws Exception {
		File dtm = tmp.newFile("dtm.raw");
		// Each height becomes two bytes, low byte first, row after row; 300 lies above 255 and
		// gives the same pair as 255, which is the clamp the test name refers to.
		float[][] heights = {{0f, 255f}, {300f, 127.5f}, };
		ConfigManager.exportHeightmap(dtm.getPath(), heights, 2);
		byte[] b = Files.readAllBytes(dtm.toPath());
		assertArrayEquals(new byte[] {0, 0, (byte) 0xfe, (byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xff, 0x7f}, b);
	}
}
