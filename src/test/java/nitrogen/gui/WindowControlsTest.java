/*
 * Drives the window's controls and checks what they change: slider and combo values, selections
 * saved in configUI.txt, the cleaned map name, the clamped custom size, a second prefab list,
 * config values reaching generation, a broken template and the folder buttons. The helpers here
 * move sliders on the event thread, read the distribution label and count burnt pixels in
 * biomes.png.
 */
package nitrogen.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WindowControlsTest extends WindowTestBase {

	/**
	 * The ARGB colour written into the test stamp and counted in biomes.png; it is compared with
	 * getRGB, so alpha must match as well.
	 */
	private static final int BURNT = 0xffba00ff;

	private void slide(String label, int value) throws Exception {
		// setValue runs on the event thread, and the call returns once its listeners have run.
		SwingUtilities.invokeAndWait(() -> slider(label).setValue(value));
	}

	private String distribution() {
		// The distribution label is the JLabel starting with "F " in the random slider's panel;
		// the method returns null if there is none.
		for (Component c : slider("random").getParent().getComponents()) {
			if (c instanceof JLabel && ((JLabel) c).getText().startsWith("F ")) {
				return ((JLabel) c).getText();
			}
		}
		return null;
	}

	private static int burntPixels(File biomes) throws Exception {
		BufferedImage image = ImageIO.read(biomes);
		int count = 0;
		// Samples every fourth pixel in each direction, a sixteenth of the image, which is enough
		// to tell zero from some.
		for (int y = 0; y < image.getHeight(); y += 4) {
			for (int x = 0; x < image.getWidth(); x += 4) {
				if (image.getRGB(x, y) == BURNT) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void landscapeSetsTheSlidersThatShapeTheTerrain() throws Exception {
		BufferedImage burnt = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				burnt.setRGB(x, y, BURNT);
			}
		}
		// A 128-pixel, all-burnt image added to resources as a stamp; WindowTestBase deletes it
		// afterwards.
		ImageIO.write(burnt, "png", new File(RESOURCES, "TEST_128_BurnedForesBiome.png"));
		File flat = output("TestFlatland");
		File mountains = output("TestMountains");
		start();
		select("size", 0);
		select("POIs", 1);

		select("landscape", 7);
		// The five sliders add up to 16: landscape 7 gives 9+6+0+0+1, and raising mountain to 8
		// leaves flat at 8 and the rest at 0.
		assertEquals("F 9 / M 6 / D 0 / R 0 / Rn 1", distribution());
		slide("mountain", 8);
		assertEquals("F 8 / M 8 / D 0 / R 0 / Rn 0", distribution());

		// type 0 (flat) tiles get the burnt forest stamps of the default biome choice
		slide("flat", 16);
		assertEquals("F 16 / M 0 / D 0 / R 0 / Rn 0", distribution());
		type("map name", "TestFlatland");
		generate();
		assertTrue(burntPixels(new File(flat, "biomes.png")) > 0);

		// With mountain at 16 no flat tiles remain, so no burnt stamps appear.
		slide("mountain", 16);
		assertEquals("F 0 / M 16 / D 0 / R 0 / Rn 0", distribution());
		type("map name", "TestMountains");
		generate();
		assertEquals(0, burntPixels(new File(mountains, "biomes.png")));
	}

	@Test
	public void resetPutsTheFirstSelectionsBack() throws Exception {
		start();
		select("city", 0);
		Thread.sleep(300);
		select("size", 5);
		// Reset puts city back to index 4 and size back to 2 and saves them at once.
		press("reset selections to defaults");

		assertEquals(4, combo("city").getSelectedIndex());
		assertEquals(2, combo("size").getSelectedIndex());
		String saved = read(new File(RESOURCES, "configUI.txt"));
		assertTrue(saved.contains("city = 4"));
		assertTrue(saved.contains("size = 2"));
	}

	@Test
	public void selectionsAreRestoredAtTheNextStart() throws Exception {
		start();
		Thread.sleep(300);
		select("city", 2);
		File saved = new File(RESOURCES, "configUI.txt");
		// Each selection is written to configUI.txt as "name = index".
		assertTrue(read(saved).contains("city = 2"));
		SwingUtilities.invokeAndWait(() -> window.dispose());
		// An unknown key is appended to check that the next start logs it and still restores the
		// known ones.
		Files.write(saved.toPath(), "bogus = 1\r\n".getBytes(), StandardOpenOption.APPEND);

		start();
		assertEquals(2, combo("city").getSelectedIndex());
		assertTrue(log().contains("bogus UI config not known!"));
		// a start that changes nothing keeps the restored selections in the file
		assertTrue(read(saved).contains("city = 2"));
	}

	@Test
	public void mapNameIsCleanedAndNamesTheOutputFolder() throws Exception {
		File out = output("___My_Map");
		start();
		select("size", 0);
		select("POIs", 1);
		// The spaces around the name are dropped and each '.' and '/' becomes '_', so "../My.Map"
		// turns into "___My_Map", which also names the output folder.
		type("map name", " ../My.Map ");

		assertEquals("___My_Map", field("map name").getText());
		assertEquals(out.getPath() + "/", field("output folder").getText());
		generate();
		assertTrue(new File(out, "genHM.png").isFile());
	}

	@Test
	public void customSizeIsClampedAndGenerated() throws Exception {
		File out = output("TestCustomSize");
		start();
		type("map name", "TestCustomSize");
		select("POIs", 1);
		select("size", 7);
		type("custom map size", "70000");
		// Values above 65536 or below 4096 are clamped to those bounds; text that is not an
		// integer is logged and the last value stays.
		assertEquals("65536", field("custom map size").getText());
		type("custom map size", "3000");
		assertEquals("4096", field("custom map size").getText());
		type("custom map size", "5000");
		type("custom map size", "abc");
		assertTrue(log().contains("not an integer in custom size!"));
		assertEquals("5000", field("custom map size").getText());
		generate();

		assertEquals(5000, ImageIO.read(new File(out, "genHM.png")).getWidth());
	}

	@Test
	public void secondPrefabListPlacesItsPrefabsAndItsCustomTowns() throws Exception {
		File out = output("TestPrefabList");
		// Prefixes every prefab line with alt_ (comment lines start with '/', which is not a word
		// character) and appends one custom settlement prefab whose category names the settlement.
		String list = read(new File(RESOURCES, "prefablist.txt")).replaceAll("(?m)^(\\w)", "alt_$1")
				+ "alt_custom_camp_01,custom_settlement_size_3,0,0,14,6,14,alt_custom_camp_01\n";
		Files.write(new File(RESOURCES, "test_list.txt").toPath(), list.getBytes("UTF-8"));
		Files.write(new File(RESOURCES, "configPrefablists.txt").toPath(), "prefablist.txt;default\ntest_list.txt;alternative\n".getBytes("UTF-8"));
		start();
		select("size", 0);
		type("map name", "TestPrefabList");
		JComboBox box = combo("prefab list");
		assertEquals(2, box.getItemCount());
		assertEquals("default", box.getItemAt(0));
		assertEquals("alternative", box.getItemAt(1));
		select("prefab list", 1);
		generate();

		String prefabs = read(new File(out, "prefabs.xml"));
		assertFalse(prefabs.contains("name=\"office"));
		assertTrue(prefabs.contains("name=\"alt_office"));
		assertTrue(log().contains("gen custom settlements custom_settlement_size_3"));
		// Seven parts after splitting means six placements of the custom camp.
		assertEquals(7, prefabs.split("name=\"alt_custom_camp_01\"").length);
	}

	@Test
	public void settingsFileReachesGeneration() throws Exception {
		File config = new File(RESOURCES, "config.txt");
		String text = read(config).replace("PLAYER_SPAWNPOINTS=8", "PLAYER_SPAWNPOINTS=3").replace("MAP_BORDER=200", "MAP_BORDER=abc");
		Files.write(config.toPath(), text.getBytes("UTF-8"));
		File out = output("TestSettings");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// ConfigManager's messages go to System.out during start, so System.out is captured there
		// and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			start();
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("wrong format (not Integer) in config for MAP_BORDER"));
		assertTrue(printed.toString().contains("PLAYER_SPAWNPOINTS -> 3"));
		select("size", 0);
		type("map name", "TestSettings");
		generate();

		assertEquals(3, read(new File(out, "spawnpoints.xml")).split("<spawnpoint ").length - 1);
	}

	@Test
	public void unreadableTemplateRefusesGeneration() throws Exception {
		// A template image replaced by text makes start log the problem and makes GENERATE WORLD
		// abort.
		Files.write(new File(RESOURCES, "TEST_512_ABS_Alpine_top.png").toPath(), "not an image".getBytes());
		start();
		assertTrue(log().contains("Could find resources"));
		press("GENERATE WORLD");
		assertTrue(log().contains("generation aborted"));
	}

	@Test
	public void folderButtonsCallTheExplorer() throws Exception {
		// Each folder button is expected to append its arguments as one line of explorer.log in
		// the working folder; any earlier content is saved and written back.
		File log = new File(ROOT, "explorer.log");
		byte[] before = log.exists() ? Files.readAllBytes(log.toPath()) : null;
		log.delete();
		try {
			start();
			press("Open Output Folder");
			Thread.sleep(500);
			press("Open 7Days GeneratedWorlds Folder");
			long end = System.currentTimeMillis() + 10000;
			// Polls for up to ten seconds until both lines are there.
			while ((!log.exists() || read(log).split("\n").length < 2) && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			String[] lines = read(log).split("\n");
			assertEquals(2, lines.length);
			assertEquals("/open,.\\output\\", lines[0]);
			assertTrue(lines[1], lines[1].startsWith("/open, ") && lines[1].endsWith("\\7DaysToDie\\GeneratedWorlds\\"));
		} finally {
			log.delete();
			if (before != null) {
				Files.write(log.toPath(), before);
			}
		}
	}
}
