/*
 * Starts each tool's main class in a new JVM with the test's class path and a temporary working
 * directory, then checks the files it wrote or the lines it printed.
 */
package nitrogen.terraingen;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each entry point as its own program in a working directory made by the test.
 */
public class CommandLineToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> run(Class<?> tool) throws Exception {
		File printed = tmp.newFile();
		// stderr is merged into the same file as stdout, and a non-zero exit code fails the test
		// before the lines are read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), tool.getName())
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(printed).start();
		assertEquals(0, p.waitFor());
		return Files.readAllLines(printed.toPath());
	}

	@Test
	public void terrainToolWritesTheThreeImages() throws Exception {
		// The tool reads resources/ from its working directory, so that path is linked to the
		// project's folder; output/ must exist beforehand.
		Files.createSymbolicLink(new File(tmp.getRoot(), "resources").toPath(), new File("resources").getAbsoluteFile().toPath());
		tmp.newFolder("output");
		run(ToolTerrainGenerator.class);

		File out = new File(tmp.getRoot(), "output/NitroGenMap");
		assertEquals(256, ImageIO.read(new File(out, "radiation.png")).getWidth());
		assertEquals(4096, ImageIO.read(new File(out, "genHM.png")).getWidth());
		assertEquals(4096, ImageIO.read(new File(out, "biomes.png")).getHeight());
		// Exactly the three images are written.
		assertEquals(3, out.list().length);
	}

	@Test
	public void imageToolLogsTheSetPixels() throws Exception {
		BufferedImage splat = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		// Two pixels are set; all the others stay zero.
		splat.setRGB(1, 0, 0xff0a141e);
		splat.setRGB(2, 3, 0x80010203);
		ImageIO.write(splat, "png", new File(tmp.newFolder("res"), "splat3.png"));

		// Only the set pixels are printed, each keyed by four times its pixel index and followed
		// by alpha, blue, green and red: (1,0) is index 1, giving 4, and (2,3) is index 3*4+2 =
		// 14, giving 56.
		assertEquals(Arrays.asList("4   A:255  B:30  G:20  R:10", "56   A:128  B:3  G:2  R:1"), run(ToolImageProcessor.class));
	}
}
