package nitrogen.terraingen;

import java.io.File;

import nitrogen.gui.ConfigManager;
import nitrogen.gui.MapGenSettings;

public class ToolTerrainGenerator {

	/**
	 * Writes the terrain images of a map with the default settings (radiation.png, genHM.png and
	 * biomes.png) into its output folder, without the window.
	 */
	public static void main(String[] args) {
		new ConfigManager().loadConfig();
		MapGenSettings settings = new MapGenSettings();
		new File(settings.outputPath).mkdirs();
		new TerrainExporter().exportTerrain(settings);
	}
}
