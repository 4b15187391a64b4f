/*
 * End-to-end runs of NitroGenUI through WindowTestBase: each test picks combo entries by index,
 * starts generation, waits for it to end, then checks the files written to the output folder.
 * decorations parses prefabs.xml into names and positions, and prefabList reads the names from the
 * default prefab list, so the two can be compared after sorting. Every test begins from size index
 * 0, the 4096 preset.
 */
package nitrogen.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GenerateWorldTest extends WindowTestBase {

	/**
	 * Captures the name and the three integer coordinates of each decoration; coordinates may be
	 * negative.
	 */
	private static final Pattern DECORATION = Pattern.compile("name=\"([^\"]+)\" position=\"(-?\\d+),(-?\\d+),(-?\\d+)\"");

	/** name, x, y, z of each decoration in prefabs.xml */
	private static List<String[]> decorations(File dir) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		Matcher m = DECORATION.matcher(read(new File(dir, "prefabs.xml")));
		while (m.find()) {
			list.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4)});
		}
		return list;
	}

	private static List<String> names(List<String[]> decorations) {
		List<String> names = new ArrayList<String>();
		for (String[] d : decorations) {
			names.add(d[0]);
		}
		// Sorting makes a comparison with the sorted prefabList independent of placement order.
		Collections.sort(names);
		return names;
	}

	private static List<String> prefabList() throws Exception {
		List<String> names = new ArrayList<String>();
		for (String line : read(new File(RESOURCES, "prefablist.txt")).split("\n")) {
			if (line.length() > 0 && !line.startsWith("//")) {
				// The name is the first comma-separated field; empty and // lines are skipped.
				names.add(line.split(",")[0]);
			}
		}
		Collections.sort(names);
		return names;
	}

	private static BufferedImage grey(int size, int left, int right) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Columns in the left half get the left value and the rest get the right value;
				// shifting the same grey into red, green and blue makes all three channels equal,
				// so any channel reads back the grey.
				int g = x < size / 2 ? left : right;
				image.setRGB(x, y, g << 16 | g << 8 | g);
			}
		}
		return image;
	}

	private void startAt4k(String mapName) throws Exception {
		start();
		select("size", 0);
		type("map name", mapName);
	}

	@Test
	public void newWorldWithTheDefaults() throws Exception {
		File out = output("TestDefaults");
		startAt4k("TestDefaults");
		// The UI shows output/<map name>/ under the working directory, with a trailing separator.
		assertEquals(new File(ROOT, "output/TestDefaults/").getPath() + "/", field("output folder").getText());
		generate();

		assertTrue(log().contains("FINISHED GENERATING NEW WORLD"));
		assertEquals(4096, ImageIO.read(new File(out, "genHM.png")).getWidth());
		assertEquals(4096, ImageIO.read(new File(out, "biomes.png")).getHeight());
		assertEquals(256, ImageIO.read(new File(out, "radiation.png")).getWidth());
		// Two bytes per height sample, over 4096 by 4096 samples.
		assertEquals(2L * 4096 * 4096, new File(out, "dtm.raw").length());
		assertEquals(4096, ImageIO.read(new File(out, "splat3.png")).getWidth());
		assertTrue(new File(out, "preview/previewMap.png").isFile());
		assertTrue(read(new File(out, "water_info.xml")).contains("<Water pos="));
		assertTrue(read(new File(out, "map_info.xml")).contains("name=\"HeightMapSize\" value=\"4096,4096\""));
		// Splitting on the tag gives one more part than there are spawnpoints, hence the minus
		// one.
		assertEquals(8, read(new File(out, "spawnpoints.xml")).split("<spawnpoint ").length - 1);

		byte[] ttw = Files.readAllBytes(new File(out, "main.ttw").toPath());
		// main.ttw starts with 32 zero bytes followed by 32 ASCII digits.
		assertArrayEquals(new byte[32], Arrays.copyOf(ttw, 32));
		assertTrue(new String(ttw, 32, 32, "US-ASCII").matches("[0-9]{32}"));

		List<String[]> placed = decorations(out);
		assertTrue(placed.size() > 100);
		List<String> list = prefabList();
		for (String[] d : placed) {
			assertTrue(d[0], list.contains(d[0]));
			// Indexes 1 and 3 are x and z; on a 4096 map they must lie from -2048 to 2047, so
			// positions are centred on the middle of the map.
			for (int i : new int[] {1, 3}) {
				int v = Integer.parseInt(d[i]);
				assertTrue(d[0] + " at " + v, v >= -2048 && v < 2048);
			}
		}
	}

	@Test
	public void importedHeightmapFromResources() throws Exception {
		File out = output("TestImport");
		// A 512-pixel image with grey 50 on the left half and 70 on the right is scaled up to
		// 4096, so column 100 stays in the left half and column 4000 in the right.
		ImageIO.write(grey(512, 50, 70), "png", new File(RESOURCES, "import_HM.png"));
		startAt4k("TestImport");
		select("heightmap", 1);
		select("import from", 0);
		generate();

		assertTrue(log().contains("FINISHED GENERATING NEW WORLD"));
		BufferedImage hm = ImageIO.read(new File(out, "genHM.png"));
		assertEquals(4096, hm.getWidth());
		// & 0xff keeps the blue channel, which equals the grey.
		assertEquals(50, hm.getRGB(100, 2048) & 0xff);
		assertEquals(70, hm.getRGB(4000, 2048) & 0xff);
		assertFalse(decorations(out).isEmpty());
	}

	@Test
	public void importedHeightmapAndMaskFromTheOutputFolder() throws Exception {
		File out = output("TestMask");
		out.mkdirs();
		ImageIO.write(grey(1024, 60, 60), "png", new File(out, "import_HM.png"));
		BufferedImage mask = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		// One red pixel at (64,128) of a 256 mask; on a 4096 map each mask pixel covers 16, so the
		// city spawn is logged at 64*16 = 1024 and 128*16 = 2048.
		mask.setRGB(64, 128, 0xffff0000);
		ImageIO.write(mask, "png", new File(out, "mask.png"));
		startAt4k("TestMask");
		select("heightmap", 2);
		select("import from", 1);
		select("check folder", 0);
		select("city", 0);
		generate();

		assertTrue(log().contains("Detected city spawn at 1024.0 2048.0"));
		assertEquals(60, ImageIO.read(new File(out, "genHM.png")).getRGB(2000, 2000) & 0xff);
		int towers = 0;
		for (String[] d : decorations(out)) {
			if (d[0].startsWith("office_tower")) {
				towers++;
				// Adding 1024 to x and taking z as it is measures the distance from the city,
				// because map point (1024,2048) is (-1024,0) in the centred decoration
				// coordinates.
				assertTrue(Math.hypot(Integer.parseInt(d[1]) + 1024, Integer.parseInt(d[3])) < 500);
			}
		}
		assertTrue(towers > 0);
	}

	@Test
	public void reusedHeightmapIsNotRegenerated() throws Exception {
		File out = output("TestReuse");
		out.mkdirs();
		File hm = new File(out, "genHM.png");
		// A flat grey 50 at full map size; heightmap index 3 reuses it, so its bytes must come
		// back unchanged and every decoration must sit at height 49 to 51.
		ImageIO.write(grey(4096, 50, 50), "png", hm);
		byte[] before = Files.readAllBytes(hm.toPath());
		startAt4k("TestReuse");
		select("heightmap", 3);
		select("check folder", 0);
		select("preview map", 2);
		generate();

		assertTrue(log().contains("FINISHED GENERATING NEW WORLD"));
		assertArrayEquals(before, Files.readAllBytes(hm.toPath()));
		// Reuse skips the radiation image, and preview index 2 writes previewMap.png into the
		// folder itself rather than into its preview subfolder.
		assertFalse(new File(out, "radiation.png").exists());
		assertTrue(new File(out, "previewMap.png").isFile());
		List<String[]> placed = decorations(out);
		assertFalse(placed.isEmpty());
		for (String[] d : placed) {
			int y = Integer.parseInt(d[2]);
			assertTrue(d[0] + " at height " + y, y >= 49 && y <= 51);
		}
	}

	@Test
	public void onlyTheHeightmapWithoutPois() throws Exception {
		File out = output("TestTerrainOnly");
		startAt4k("TestTerrainOnly");
		select("POIs", 1);
		generate();

		// POIs index 1 stops after the terrain images, so the finished message never appears and
		// only three files exist.
		assertFalse(log().contains("FINISHED GENERATING NEW WORLD"));
		List<String> files = new ArrayList<String>();
		for (File f : out.listFiles()) {
			if (f.isFile()) {
				files.add(f.getName());
			}
		}
		Collections.sort(files);
		assertEquals(Arrays.asList("biomes.png", "genHM.png", "radiation.png"), files);
	}

	@Test
	public void scenariosTradersOnlyAndEveryPrefabOnce() throws Exception {
		File traders = output("TestNoPois");
		// Both folders are registered first so they are cleaned before and after the test.
		File grid = output("TestOcd");
		startAt4k("TestNoPois");
		select("scenario", 1);
		generate();
		List<String[]> placed = decorations(traders);
		assertFalse(placed.isEmpty());
		for (String[] d : placed) {
			// Scenario 1 places traders only.
			assertTrue(d[0], d[0].startsWith("trader_"));
		}

		type("map name", "TestOcd");
		select("scenario", 2);
		generate();
		// Scenario 2 places each prefab of the list exactly once, so the sorted names equal the
		// sorted list.
		assertEquals(prefabList(), names(decorations(grid)));
	}

	@Test
	public void twoMapsInNumberedFolders() throws Exception {
		// The unnumbered folder is registered only so it is deleted; maps to gen index 1 makes two
		// maps, in TestBatch1 and TestBatch2, and nothing in TestBatch.
		output("TestBatch");
		File first = output("TestBatch1");
		File second = output("TestBatch2");
		startAt4k("TestBatch");
		select("maps to gen", 1);
		select("POIs", 1);
		generate();

		assertTrue(new File(first, "genHM.png").isFile());
		assertTrue(new File(second, "genHM.png").isFile());
		assertFalse(new File(ROOT, "output/TestBatch").exists());
	}

	@Test
	public void cancelledWhenTheFolderIsNotEmpty() throws Exception {
		File out = output("TestNotEmpty");
		out.mkdirs();
		Files.write(new File(out, "keep.txt").toPath(), "mine".getBytes());
		startAt4k("TestNotEmpty");
		generate();

		// Generation stops before writing anything: the folder keeps its one file, and the button
		// is enabled again, which is also what generate waits for.
		assertTrue(log().contains("output folder (" + out.getPath() + "/) not empty"));
		assertTrue(log().contains("generation cancelled"));
		assertEquals(1, out.list().length);
		assertTrue(button("GENERATE WORLD").isEnabled());
	}

	@Test
	public void missingOutputParentIsCreated() throws Exception {
		File parent = new File(ROOT, "output");
		File aside = new File(ROOT, "output.aside");
		// The output parent is moved aside so generation must create it; finally deletes the new
		// parent and moves the original back.
		assertTrue(parent.renameTo(aside));
		try {
			startAt4k("TestNewParent");
			select("POIs", 1);
			generate();
			assertTrue(new File(parent, "TestNewParent/genHM.png").isFile());
		} finally {
			delete(parent);
			aside.renameTo(parent);
		}
	}

	@Test
	public void oneBigLake() throws Exception {
		File config = new File(RESOURCES, "config.txt");
		// The default big-lakes table is edited so that index 1 asks for one lake; WindowTestBase
		// restores config.txt afterwards.
		Files.write(config.toPath(), read(config).replace("tBigLakes=0,4,", "tBigLakes=0,1,").getBytes("UTF-8"));
		File out = output("TestOneLake");
		startAt4k("TestOneLake");
		select("big lakes", 1);
		select("POIs", 1);
		generate();

		assertTrue(new File(out, "genHM.png").isFile());
	}

	@Test
	public void negativeRotationOffsetsGiveValidRotations() throws Exception {
		File list = new File(RESOURCES, "prefablist.txt");
		// Changes the third field, rotationOffset, from 0 to -1 on each prefab line; group 1 keeps
		// the name and category.
		Files.write(list.toPath(), read(list).replaceAll("(?m)^(\\w+,[^,]*),0,", "$1,-1,").getBytes("UTF-8"));
		File out = output("TestRotation");
		startAt4k("TestRotation");
		select("roads", 0);
		generate();

		Matcher m = Pattern.compile("rotation=\"(-?\\d+)\"").matcher(read(new File(out, "prefabs.xml")));
		while (m.find()) {
			int r = Integer.parseInt(m.group(1));
			// Each written rotation must still be one of 0 to 3.
			assertTrue("rotation " + r, r >= 0 && r < 4);
		}
	}
}
