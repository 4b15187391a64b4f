/*
 * Holds map-generation options as fields and turns numbered choices into concrete values for them.
 * A new object applies size preset 0 and builds its output path. After that, applySetting takes a
 * key and an integer choice, matches the key case-insensitively, and sets fields either directly
 * or through lookup tables multiplied by areaFactor. Count lookups read areaFactor at the moment
 * they run, so a "size" setting must come before the count settings it should scale. Many fields
 * and tables are static, so they are shared by all instances, and a change made through one object
 * is seen by all of them.
 */
package nitrogen.gui;

public final class MapGenSettings {
	/**
	 * Both arrays start null; "prefab list" indexes prefabFiles, so it must be filled before that
	 * key is applied.
	 */
	public static String[] prefabFiles = null, prefabListNames = null;
	public static String prefabListPath = System.getProperty("user.dir") + "/resources/prefablist.txt";
	public static int darkTheme = 1;
	public static float fontSize = 11f;
	public static int terrainMinHeight, waterSpawnHeight, terrainBaseHeight, terrainMaxHeight;
	public static boolean scenarioNoPois = false, scenarioOcdWorld = false;

	public boolean flatLandscape = false;
	/**
	 * customMapSize is read only by size preset 7; tilesPerSide and areaFactor are written by
	 * applySizePreset, and areaFactor scales most count settings.
	 */
	public int customMapSize = 4096, mapSize = 8192, tilesPerSide, areaFactor;	//current map size

	public static int altitudeSnow, altitudeSnowScattered, mapBorder;
	public static int roadLinksFew, roadLinksDefault, roadLinksMany;
	public static int remotePoiRoadOddsFew, remotePoiRoadOddsDefault, remotePoiRoadOddsMany;
	/**
	 * The value 4 holds only until a "roads" setting replaces it with one of the static odds sets.
	 */
	public int remotePoiRoadOdds = 4;
	public boolean roadsEnabled = true;
	public int roadLinks;
	public static int roadHeightRough, roadHeightTrail;
	//road wear values, indexed by the "road condition" setting
	private static int[] roadWearTableA, roadWearTableB, roadWearTableC, roadWearTableD;
	public static int roadWearLevelA = 2, roadWearLevelB = 3, roadWearLevelC = 4, roadWearLevelD = 6;
	static {
		// Each table has seven entries, so "road condition" accepts choices 0 to 6, and all four
		// tables are read with the same index; for example, choice 3 gives levels 6, 8, 8 and 25.
		roadWearTableA = new int[] {0, 1, 2, 6, 12, 30, 90};
		roadWearTableB = new int[] {0, 1, 4,  8, 18, 40, 90};
		roadWearTableC = new int[] {0, 2, 4,  8, 20, 40, 90};
		roadWearTableD = new int[] {0, 5, 15, 25, 45, 65, 90};
	}
	public static int forcePoiFaceSouth, cityGridAlignTight, cityGridAlignMedium, cityGridAlignWide;
	public static int cityGridAlignRandomize;
	public boolean cityGridEnabled = false;
	public int cityGridSpacing = 60, cityGridShift = 0;
	public static int streetWideAsphalt, streetExtendAsphalt, streetDamagedAsphalt, streetWideGravel;
	public static int streetExtendGravel, streetDamagedGravel;
	public static float lotSmoothOuter, lotSmoothInner, lotCitySmoothOuter, lotCitySmoothInner;
	public static int minDistOtherSettlement, minDistSettlementToCity, poiMinDistanceToOther;
	public static int cracksBase, craterBase, burnedForestBase;
	public static int burnedForestMany, craterMany;
	public static float biomeNorth, biomeSouth;
	public int traderCount;
	/**
	 * These count tables start null and applySetting indexes them, so each must be set before its
	 * key is applied, or a NullPointerException follows.
	 */
	public static int[] traderTable;
	public boolean traderAllowAll = false;
	public int traderLocation = 0;
	public int cityCount;
	/**
	 * This table alone holds floats, so its product with areaFactor is rounded, while the int
	 * tables multiply exactly.
	 */
	public static float[] cityCountTable;
	public int townCount;
	public static int[] townCountTable;
	public int oldTownCount;
	public static int[] oldTownTable;
	public int farmCount;
	public static int[] farmTable;
	public int customTownCount;
	public static int[] customTownTable;
	public int redneckCount;
	public static int[] redneckTable;
	public int outbackPoiCount;
	public static int[] outbackPoiTable;
	public int mountainHutCount;
	public static int[] mountainHutTable;
	public int smallLakeCount;
	public static int[] smallLakeTable;
	public int bigLakeCount;
	public static int[] bigLakeTable;
	public int[][] featureGrid = null;
	public int playerSpawnCount;
	public static int playerSpawnpoints, 
	cityMinimumDistance, cityTerrainCheckRadius, cityTerrainCheckMinElevation, cityTerrainCheckMaxElevation, townTerrainCheckRadius, 
	townTerrainCheckMinElevation, townTerrainCheckMaxElevation, farmTerrainCheckRadius, farmTerrainCheckMinElevation, farmTerrainCheckMaxElevation, 
	outbackTerrainCheckRadius, outbackTerrainCheckMinElevation, outbackTerrainCheckMaxElevation, mountainTerrainCheckRadius, 
	mountainTerrainCheckMinElevation, mountainTerrainCheckMaxElevation, lakeTerrainCheckRadius, lakeTerrainCheckMinElevation, lakeTerrainCheckMaxElevation;	
	public int cityCenterBuildings = 12;
	public int downtownBuildings = 20;
	public int cityHouseBuildings = 10;
	public int cityIndustrialBuildings = 25;
	public int cityCarLots = 8;
	public int highwayCount = 0;
	public boolean highwayDoubleLane = true;
	/**
	 * Rows are indexed by the "city size" choice, and the columns are the center, downtown, house
	 * and industrial counts in the order they are assigned. Row 2 equals the field defaults above,
	 * and only choices 0 to 5 exist.
	 */
	private int[][] cityBuildingCounts = new int[][] {
		{4, 8, 3, 8},
		{8, 12, 6, 14},
		{12, 20, 10, 25},
		{24, 40, 20, 50},
		{50, 80, 40, 80},
		{100, 160, 80, 160},
	};
	public int townCenterBuildings = 8;
	public int townHouseBuildings = 2;
	public int townIndustrialBuildings = 12;
	public int townCarLots = 5;
	/**
	 * Columns are the town center, house and industrial counts; row 2 matches the defaults 8, 2
	 * and 12, and choices run from 0 to 3.
	 */
	private int[][] townBuildingCounts = new int[][] {
		{1, 0, 4},
		{3, 0, 8},
		{8, 2, 12},
		{12, 4, 18},
	};
	public int flatQuota = 0;
	public int rockyQuota = 0;
	public int mountainQuota = 0;
	public int desertQuota = 0;
	static final int[][] landscapeTable = new int[][] {
		{9, 1, 3, 3},
		{6, 0, 0, 0},
		{6, 5, 0, 5},
		{6, 5, 5, 0},
		{6, 0, 5, 5},
		{12, 0, 0, 0},
		{9, 0, 6, 0},
		{5, 0, 8, 0},
		{4, 6, 6, 0},
		{5, 0, 0, 8},
		{8, 0, 0, 6},
		{4, 5, 0, 6},
		{1, 0, 0, 15}
	};
	public int playerSpawns = 0;
	public int biomeId = 0;
	public int borderBiome = 0;
	public int northSouth = 0;
	/**
	 * These stay 0 until "road type" copies one of the static A, B or C groups into them.
	 */
	public int roadSmoothInner, roadSmoothOuter, roadSmoothScan, roadDrawWide;	
	public static int roadSmoothAInner, roadSmoothAOuter, roadSmoothAScan, roadDrawAWide, 
	roadSmoothBInner, roadSmoothBOuter, roadSmoothBScan, roadDrawBWide, 
	roadSmoothCInner, roadSmoothCOuter, roadSmoothCScan, roadDrawCWide;
	public static float roadSideSmoothingStrength;
	public int smoothingMode = 0;
	public int flatlandStyle = 2;
	public boolean cracksEnabled = false;
	public boolean noiseEnabled = true;
	public int riverCount = 2;
	public static float riversFactor;
	public boolean checkFolderEnabled = true;
	public boolean importHeightmapEnabled = false;
	public static String importHeightmapName = "import_HM.png";
	public boolean maskEnabled = false;
	public static String maskFileName = "mask.png";
	public static boolean noPoisInBiome = false;
	public static boolean clearNoPois = false;
	public boolean terrainEnabled = true;
	public boolean poisEnabled = true;
	public boolean previewSubfolder = false;
	public int mapsToGen = 1;
	//defaults
	private static String outputRoot = System.getProperty("user.dir") + "/output/";
	public String mapName = "NitroGenMap", outputPath = null;
	public static String generatedHeightmapName = "genHM.png", biomesFileName = "biomes.png", previewMapName = "previewMap.png", 
	splatFileName = "splat3.png", prefabsFileName = "prefabs.xml", waterInfoFileName = "water_info.xml",
	spawnPointsFileName = "spawnpoints.xml", dtmFileName = "dtm.raw", mapInfoFileName = "map_info.xml";
	public static final String mainTtwPath = System.getProperty("user.dir") + "/resources/main.ttw";
	public static boolean previewMapVisible = false, previewRendered = false, importFromOutput = false;
	public static boolean darknessFallsZones = false, specialZonesExtra = false;

	/**
	 * Preset 0 overwrites the 8192 initializer of mapSize, so a fresh object reports 4096 with
	 * areaFactor 1.
	 */
	public MapGenSettings() {
		//init settings and apply defaults
		applySizePreset(0);
		buildOutputPath();
	}

	/**
	 * Each fixed preset matches what the custom formula gives for its size: tilesPerSide is
	 * mapSize/4096 rounded and areaFactor is that ratio squared and rounded. For example, 10240
	 * gives 2.5, which rounds to 3 tiles, and 6.25, which rounds to an area of 6.
	 */
	private void applySizePreset(int sizeIndex) {
		//maps a size preset index to the map size and its scaling factors
		switch (sizeIndex) {
		case 0:
			mapSize = 4096;
			tilesPerSide = 1;
			areaFactor = 1;
			break;
		case 1:
			mapSize = 6144;
			tilesPerSide = 2;
			areaFactor = 2;
			break;
		case 2:
			mapSize = 8192;
			tilesPerSide = 2;
			areaFactor = 4;
			break;
		case 3:
			mapSize = 10240;
			tilesPerSide = 3;
			areaFactor = 6;
			break;
		case 4:
			mapSize = 12288;
			tilesPerSide = 3;
			areaFactor = 9;
			break;
		case 5:
			mapSize = 14336;
			tilesPerSide = 4;
			areaFactor = 12;
			break;
		case 6:
			mapSize = 16384;
			tilesPerSide = 4;
			areaFactor = 16;
			break;
		case 7:
			mapSize = customMapSize;
			// With a custom size of 6144, ct is 1.5, so tilesPerSide rounds to 2 and areaFactor
			// rounds 2.25 down to 2, the same as preset 1.
			float ct = customMapSize / 4096f;
			tilesPerSide = Math.round(ct);
			areaFactor = Math.round(ct * ct);
			Logger.log("using custom map size: " + mapSize + " x " + mapSize + " (f:" + tilesPerSide + "  a:" + areaFactor + ")");
			break;
		default:
			Logger.log("ERROR, not supported Map size!! " + sizeIndex);
			mapSize = 4096;
			tilesPerSide = 1;
			areaFactor = 1;
		}
		// Any index above 2 logs this, including custom preset 7 whatever its size and unknown
		// indexes that fell back to 4096.
		if (sizeIndex > 2) {
			Logger.log("Warning, maps above 8k are just experimental ! They will take very long to generate, and might require higher memory allocation.");
		}
		if (mapSize > 16384)
			Logger.log("WARNING: Maps above 16 will not currently work in game");
		// playerSpawnpoints is static and read here, so it must be set before the constructor or a
		// "size" setting runs, otherwise playerSpawnCount stays 0.
		playerSpawnCount = playerSpawnpoints * areaFactor;
	}

	/**
	 * outputPath is not recomputed on its own, so this must run again after mapName changes; the
	 * default name gives the working directory followed by /output/NitroGenMap/.
	 */
	public final void buildOutputPath() {
		outputPath = outputRoot + mapName + "/";
	}

	/**
	 * Keys are tested in turn and the first match returns. A null key throws a
	 * NullPointerException on the first comparison, and an out-of-range choice for a table-driven
	 * key throws ArrayIndexOutOfBoundsException. Most flag keys reset their flags first, so each
	 * call fully replaces the earlier choice.
	 */
	public final void applySetting(String key, int value) {
		//sets the map setting selected by the given key string.
		if (key.equalsIgnoreCase("size")) {
			applySizePreset(value);
			return;
		}
		if (key.equalsIgnoreCase("city")) {
			if (value == 0) {
				//keep at least a single city
				cityCount = 1;
				return;
			}
			// Choice v reads entry v-1; if that entry were 1.5 and areaFactor 4, cityCount would
			// become 6. Changing size later does not rescale it.
			cityCount = Math.round(cityCountTable[value - 1] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("town")) {
			if (value == 0) {
				townCount = 1;
				return;
			}
			// As with cities, choice 0 forces one town and choice v reads entry v-1, with no
			// rounding needed for the int table.
			townCount = (townCountTable[value - 1] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("farms"))  {
			// Farms and the keys that follow index their table directly with the choice, so no
			// minimum of one is forced and choice 0 reads entry 0.
			farmCount = (farmTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("custom towns")) {
			if (value == 0) {
				customTownCount = 1;
				return;
			} else if (value == 1) {
				customTownCount = 2;
				return;
			}
			// Choices 0 and 1 give fixed counts of 1 and 2 that ignore areaFactor, and choice 2
			// starts the table at entry 0.
			customTownCount = (customTownTable[value - 2] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("rednecks")) {
			redneckCount = (redneckTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("old towns")) {
			oldTownCount = (oldTownTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("outback POIs")) {
			outbackPoiCount = (outbackPoiTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("mountain huts")) {
			mountainHutCount = (mountainHutTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("small lakes")) {
			smallLakeCount = (smallLakeTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("big lakes"))  {
			bigLakeCount = (bigLakeTable[value] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("city size"))  {
			cityCenterBuildings = cityBuildingCounts[value][0];
			downtownBuildings = cityBuildingCounts[value][1];
			cityHouseBuildings = cityBuildingCounts[value][2];
			cityIndustrialBuildings = cityBuildingCounts[value][3];
			return;
		}
		if (key.equalsIgnoreCase("town size"))  {
			townCenterBuildings = townBuildingCounts[value][0];
			townHouseBuildings = townBuildingCounts[value][1];
			townIndustrialBuildings = townBuildingCounts[value][2];
			return;
		}
		if (key.equalsIgnoreCase("roads"))  {
			// Any positive choice enables roads, and choices above 3 also fall through to the
			// default links and odds.
			roadsEnabled = false;
			if (value > 0)
				roadsEnabled = true;
			// Value 0 disables roads but still resets links and remote POI odds to the defaults; 2
			// keeps the defaults, 1 picks the few set and 3 the many set.
			roadLinks = roadLinksDefault;
			remotePoiRoadOdds = remotePoiRoadOddsDefault;
			if (value == 1) {
				roadLinks = roadLinksFew;
				remotePoiRoadOdds = remotePoiRoadOddsFew;
			}
			if (value == 3) {
				roadLinks = roadLinksMany;
				remotePoiRoadOdds = remotePoiRoadOddsMany;
			}
			return;
		}
		if (key.equalsIgnoreCase("road condition")) {
			// The wear levels are static, so this changes them for every instance at once.
			roadWearLevelA = roadWearTableA[value];
			roadWearLevelB = roadWearTableB[value];
			roadWearLevelC = roadWearTableC[value];
			roadWearLevelD = roadWearTableD[value];
			return;
		}
		if (key.equalsIgnoreCase("landscape"))  {
			// Only choice 0 gives a flat landscape; every other value clears the flag.
			flatLandscape = false;
			if (value == 0)
				flatLandscape = true;
			return;
		}
		if (key.equalsIgnoreCase("player spawns"))  {
			playerSpawns = value;
			return;
		}
		if (key.equalsIgnoreCase("no POIs in biome"))  {
			// This flag is static, and only choice 1 sets it.
			noPoisInBiome = false;
			if (value == 1)
				noPoisInBiome = true;
			return;
		}
		if (key.equalsIgnoreCase("traders")) {
			// The flag is cleared first, so any choice other than 1 turns off allow-all; choice 1
			// leaves traderCount as it was.
			traderAllowAll = false;
			if (value == 0) {
				//keep at least a single trader
				traderCount = 1;
				return;
			} else if (value == 1) {
				traderAllowAll = true;
				return;
			}
			// Choice 2 reads entry 0, so the table is offset by two, like the custom town table.
			traderCount = (traderTable[value - 2] * areaFactor);
			return;
		}
		if (key.equalsIgnoreCase("traders location")) {
			traderLocation = value;
			return;
		}
		if (key.equalsIgnoreCase("extra car lots")) {
			// City car lots are twice the chosen value and town car lots equal it, e.g. 3 gives 6 and 3.
			cityCarLots = (value << 1);
			townCarLots = value;
			return;
		}
		if (key.equalsIgnoreCase("highways")) {
			// Values 1 and 3 build one highway, 2 and 4 build two; 3 and 4 make them single-lane.
			highwayCount = 0;
			if (value == 1 || value == 3)
				highwayCount = 1;
			if (value == 2 || value == 4)
				highwayCount = 2;

			highwayDoubleLane = true;
			if (value == 3 || value == 4)
				highwayDoubleLane = false;
			return;
		}
		if (key.equalsIgnoreCase("check folder")) {
			// Only choice 1 enables the check; 0 and any other value disable it.
			checkFolderEnabled = false;
			if (value == 1)
				checkFolderEnabled = true;
			return;
		}
		if (key.equalsIgnoreCase("preview map")) {
			// Value 0 renders the preview into the preview subfolder, 1 renders it beside the world
			// files, 2 writes the classic grey preview, anything else writes none.
			previewSubfolder = false;
			// All three flags are cleared first, so choice 2 ends with the map visible but
			// previewSubfolder and previewRendered both false.
			if (value == 0) {
				previewSubfolder = true;
			}
			previewMapVisible = false;
			if (value == 0 || value == 1 || value == 2) {
				previewMapVisible = true;
			}
			previewRendered = false;
			if (value == 0 || value == 1) {
				previewRendered = true;
			}
			return;
		}
		if (key.equalsIgnoreCase("heightmap")) {
			// Resetting all three flags first means choice 2, for example, leaves
			// importHeightmapEnabled and maskEnabled true while terrainEnabled stays true.
			importHeightmapEnabled = false;
			maskEnabled = false;
			terrainEnabled = true;
			// Value 1 imports, 2 imports and uses the mask, 3 reuses the generated heightmap and
			// skips terrain generation; others generate new terrain.
			if ((value == 1) || (value == 2))
				importHeightmapEnabled = true;
			if (value == 2)
				maskEnabled = true;
			if (value == 3)
				terrainEnabled = false;
			return;
		}
		if (key.equalsIgnoreCase("POIs")) {
			// Choices 0 and 3 or higher keep POIs enabled.
			poisEnabled = true;
			if ((value == 1) || (value == 2))
				poisEnabled = false;
			return;
		}
		if (key.equalsIgnoreCase("biomes")) {
			biomeId = value;
			return;
		}
		if (key.equalsIgnoreCase("north/south")) {
			northSouth = value;
			return;
		}
		if (key.equalsIgnoreCase("border biome")) {
			borderBiome = value;
			return;
		}
		if (key.equalsIgnoreCase("road type")) {
			// Choices other than 0, 1 and 2 leave the four road fields unchanged from whatever
			// they held before.
			if (value == 0) {
				roadSmoothInner = roadSmoothAInner;
				roadSmoothOuter = roadSmoothAOuter;
				roadSmoothScan = roadSmoothAScan;
				roadDrawWide = roadDrawAWide;
			}
			if (value == 1) {
				roadSmoothInner = roadSmoothBInner;
				roadSmoothOuter = roadSmoothBOuter;
				roadSmoothScan = roadSmoothBScan;
				roadDrawWide = roadDrawBWide;
			}
			if (value == 2) {
				roadSmoothInner = roadSmoothCInner;
				roadSmoothOuter = roadSmoothCOuter;
				roadSmoothScan = roadSmoothCScan;
				roadDrawWide = roadDrawCWide;
			}
			return;
		}
		if (key.equalsIgnoreCase("smoothing")) {
			smoothingMode = value;
			noiseEnabled = true;
			// Modes 3 and 4 turn the noise plates off while smoothingMode still records the chosen mode.
			if (value == 3 || value == 4) {
				noiseEnabled = false;
				Logger.log("deactivate noise");
			}
			return;
		}
		if (key.equalsIgnoreCase("flatland style"))  {
			flatlandStyle = value;
			return;
		}
		if (key.equalsIgnoreCase("cracks")) {
			// Only choice 1 enables cracks.
			cracksEnabled = false;
			if (value == 1)
				cracksEnabled = true;
			return;
		}
		if (key.equalsIgnoreCase("rivers"))  {
			riverCount = value;
			return;
		}
		if (key.equalsIgnoreCase("import from")) {
			// importFromOutput is static, so the choice applies across instances.
			importFromOutput = false;
			if (value == 1)
				importFromOutput = true;
			return;
		}
		if (key.equalsIgnoreCase("scenario"))  {
			// Both scenario flags are static and cleared first, so at most one is set, and any
			// choice other than 1 or 2 leaves both off.
			scenarioNoPois = false;
			scenarioOcdWorld = false;
			if (value == 1)
				scenarioNoPois = true;
			if (value == 2)
				scenarioOcdWorld = true;
			return;
		}
		if (key.equalsIgnoreCase("city grid")) {
			// Choice 0 disables the grid but keeps the previous spacing. Only choice 1 sets a
			// shift, and choices above 4 enable the grid without changing its spacing.
			cityGridEnabled = false;
			if (value > 0)
				cityGridEnabled = true;
			cityGridShift = 0;
			if (value == 1) {
				cityGridSpacing = cityGridAlignMedium;
				cityGridShift = cityGridAlignRandomize;
			}
			if (value == 2)
				cityGridSpacing = cityGridAlignTight;
			if (value == 3)
				cityGridSpacing = cityGridAlignMedium;
			if (value == 4)
				cityGridSpacing = cityGridAlignWide;
			return;
		}
		if (key.equalsIgnoreCase("prefab list"))  {
			// The chosen file name is appended under the resources folder, so prefabFiles must be
			// non-null and hold the index.
			prefabListPath = System.getProperty("user.dir") + "/resources/" + prefabFiles[value];
			return;
		}
		if (key.equalsIgnoreCase("Special Zones")) {
			// Choice 1 sets only darknessFallsZones, and choice 2 or higher sets both flags; the
			// warning is logged whenever the first flag is on.
			darknessFallsZones = false;
			specialZonesExtra = false;
			if (value > 0) {
				darknessFallsZones = true;
			}
			if (value > 1) {
				specialZonesExtra = true;
			}
			if (darknessFallsZones)
				Logger.log("*************\nATTENTION!: Maps using Darkness Falls zones will not work without the mod installed\n*************");
			return;
		}
		if (key.equalsIgnoreCase("maps to gen")) {
			// Choices 0 to 3 map to 1, 2, 5 and 10 maps, and any other value keeps the reset value
			// of 1.
			mapsToGen = 1;
			if (value == 0)
				mapsToGen = 1;
			if (value == 1)
				mapsToGen = 2;
			if (value == 2)
				mapsToGen = 5;
			if (value == 3)
				mapsToGen = 10;
			return;
		}

		// An unmatched key only logs the key and leaves every field unchanged.
		Logger.log("unknown property " + key);
		return;
	}
}
