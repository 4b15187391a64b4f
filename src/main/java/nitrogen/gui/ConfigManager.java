/*
 * Reads key=value settings from resources/config.txt under the working directory into a table,
 * then copies each known key into static MapGenSettings fields, using a built-in default and
 * logging whenever a key is absent or cannot be parsed. It also saves and restores the selected
 * index of named combo boxes in a UI state file, loads the prefab list files with their display
 * names, and parses a comma-separated prefab list into PoiTemplate objects. Static helpers smooth
 * a terrain height grid and export it as raw 16-bit samples. The settings table is filled only by
 * loadConfig and read only by the private read helpers, so those helpers see an empty table until
 * loadConfig has run.
 */
package nitrogen.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;

import nitrogen.map.PoiTemplate;
import nitrogen.map.TerrainEditor;

public class ConfigManager {

    /**
     * Raw key-to-value strings from config.txt, both trimmed; a key that appears twice keeps its
     * last value because put overwrites the earlier entry.
     */
    private Hashtable settings = new Hashtable();

    private Vector tempLog = new Vector();
    public boolean initialized = false;

    /**
     * Time in milliseconds of the last UI state write; saveUiState compares against it to skip
     * writes that come too soon after the previous one.
     */
    private long lastChange = 0;

    /**
     * Fills the settings table, then sets every MapGenSettings field below. A line counts only if
     * splitting on '=' gives exactly two parts, so "A=1" stores A -> 1, while "A", "A=" (the
     * trailing empty part is dropped) and "A=1=2" are logged and skipped. A missing or unreadable
     * file is only printed, and the assignments still run, so every field then gets its default.
     */
    public void loadConfig() {
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(System.getProperty("user.dir") + "/resources/config.txt")));
            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if ((line.length() > 0) && !line.startsWith("//")) {
                    String[] part = line.split("=");
                    if (part.length != 2) {
                        Logger.log("not a valid line " + line);
                        continue;
                    }
                    settings.put(part[0].trim(), part[1].trim());
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // different configs
        MapGenSettings.darkTheme = readInt("DARK_THEME", 1);
        // Each assignment goes through readInt or readFloat, which fall back to the given default,
        // so a config.txt with only some keys still sets every field. The int literal 11 widens to
        // 11.0f for the float read.
        MapGenSettings.fontSize = readFloat("FONT_SIZE", 11);

        // Key strings are matched exactly and case-sensitively against config.txt, including
        // spellings such as HIGHT, so changing one here stops an existing file from being read for
        // that field.
        MapGenSettings.terrainMinHeight = readInt("TER_MIN_HIGHT", 4);
        MapGenSettings.waterSpawnHeight = readInt("TER_WATER_SPAWN_AT", 33);
        MapGenSettings.terrainBaseHeight = readInt("TER_BASE_HIGHT", 35);
        MapGenSettings.terrainMaxHeight = readInt("TER_MAX_HIGHT", 255);

        MapGenSettings.altitudeSnow = readInt("ALTITUDE_SNOW", 170);
        MapGenSettings.altitudeSnowScattered = readInt("ALTITUDE_SNOW_SCATTERED", 165);
        MapGenSettings.mapBorder = readInt("MAP_BORDER", 200);

        MapGenSettings.roadLinksFew = readInt("ROAD_TO_FEW", 2);
        MapGenSettings.roadLinksDefault = readInt("ROAD_TO_DEFAULT", 3);
        MapGenSettings.roadLinksMany = readInt("ROAD_TO_MANY", 4);

        MapGenSettings.remotePoiRoadOddsFew = readInt("ROAD_TO_REMOTE_POI_FEW", 4);
        MapGenSettings.remotePoiRoadOddsDefault = readInt("ROAD_TO_REMOTE_POI_DEFAULT", 1);
        MapGenSettings.remotePoiRoadOddsMany = readInt("ROAD_TO_REMOTE_POI_MANY", 1);

        MapGenSettings.forcePoiFaceSouth = readInt("FORCE_POI_FACE_SOUTH", 0);
        MapGenSettings.cityGridAlignTight = readInt("CITY_GRID_ALIGN_TIGHT", 56);
        MapGenSettings.cityGridAlignMedium = readInt("CITY_GRID_ALIGN_MEDIUM", 60);
        MapGenSettings.cityGridAlignWide = readInt("CITY_GRID_ALIGN_WIDE", 64);

        MapGenSettings.cityGridAlignRandomize = readInt("CITY_GRID_ALIGN_RANDOMIZE", 3);

        MapGenSettings.streetWideAsphalt = readInt("STREET_WIDE_ASPHALT", 10);
        MapGenSettings.streetExtendAsphalt = readInt("STREET_EXTEND_ASPHALT", 32);
        MapGenSettings.streetDamagedAsphalt = readInt("STREET_DAMAGED_ASPHALT", 15);

        MapGenSettings.streetWideGravel = readInt("STREET_WIDE_GRAVEL", 6);
        MapGenSettings.streetExtendGravel = readInt("STREET_EXTEND_GRAVEL", 6);
        MapGenSettings.streetDamagedGravel = readInt("STREET_DAMAGED_GRAVEL", 4);

        MapGenSettings.lotSmoothOuter = readFloat("LOT_SMOOTH_OUTER", 12);
        MapGenSettings.lotSmoothInner = readFloat("LOT_SMOOTH_INNER", 4);
        MapGenSettings.lotCitySmoothOuter = readInt("LOT_CITY_SMOOTH_OUTER", 30);
        MapGenSettings.lotCitySmoothInner = readFloat("LOT_CITY_SMOOTH_INNER", 10);

        MapGenSettings.craterBase = readInt("GEN_CRATER_BASE", 5);
        MapGenSettings.craterMany = readInt("GEN_CRATER_MANY", 18);
        MapGenSettings.burnedForestBase = readInt("GEN_BURNED_FOREST_BASE", 3);
        MapGenSettings.burnedForestMany = readInt("GEN_BURNED_FOREST_MANY", 10);
        MapGenSettings.cracksBase = readInt("GEN_CRACKS", 16);

        MapGenSettings.biomeNorth = readFloat("BIOME_NORTH", 0.17f);
        MapGenSettings.biomeSouth = readFloat("BIOME_SOUTH", 0.17f);

        MapGenSettings.riversFactor = readFloat("RIVERS_FACTOR", 3.0f);

        // poi tables
        MapGenSettings.traderTable = readIntArray("tTraders", new int[] {0, 1, 2, 3, 6});
        MapGenSettings.playerSpawnpoints = readInt("PLAYER_SPAWNPOINTS", 8);

        // Tables are comma lists that replace the default whole, whatever their length, so a file
        // list of three numbers yields a three-entry array; tCities is the only table read as
        // floats.
        MapGenSettings.cityCountTable = readFloatArray("tCities", new float[] {0, 0.8f, 1.4f, 2f, 3f, 4.5f});
        MapGenSettings.townCountTable = readIntArray("tTowns", new int[] {0, 1, 2, 4, 7, 10});
        MapGenSettings.oldTownTable = readIntArray("tOldWest", new int[] {0, 1, 2, 3, 5, 8});

        MapGenSettings.farmTable = readIntArray("tFarms", new int[] {0, 2, 5, 11, 16, 20});
        MapGenSettings.customTownTable = readIntArray("tCustomTowns", new int[] {0, 1, 2, 4, 7, 12});
        MapGenSettings.redneckTable = readIntArray("tRedNecks", new int[] {0, 2, 4, 8, 14, 20});

        MapGenSettings.outbackPoiTable = readIntArray("tOutback", new int[] {0, 10, 30, 60, 90, 170});
        MapGenSettings.mountainHutTable = readIntArray("tMountainHuts", new int[] {0, 5, 10, 25, 40, 80});

        MapGenSettings.smallLakeTable = readIntArray("tLakes", new int[] {0, 10, 20, 40, 80, 160});
        MapGenSettings.bigLakeTable = readIntArray("tBigLakes", new int[] {0, 4, 8, 16, 20, 28});

        // poi spacing
        MapGenSettings.cityMinimumDistance = readInt("cityMinimumDistance", 1200);

        // These keys are upper case while the spacing and terrain-check keys around them are
        // camelCase; config.txt must use the same form.
        MapGenSettings.poiMinDistanceToOther = readInt("POI_MIN_DISTANCE_TO_OTHER", 4);
        MapGenSettings.minDistOtherSettlement = readInt("MIN_DIST_OTHER_SETTLEMENT", 40);
        MapGenSettings.minDistSettlementToCity = readInt("MIN_DIST_SETTLEMENT_TO_CITY", 500);

        // city
        MapGenSettings.cityTerrainCheckRadius = readInt("cityTerrainCheckRadius", 200);
        MapGenSettings.cityTerrainCheckMinElevation = readInt("cityTerrainCheckMinElevation", 34);
        MapGenSettings.cityTerrainCheckMaxElevation = readInt("cityTerrainCheckMaxElevation", 65);

        //town
        MapGenSettings.townTerrainCheckRadius = readInt("townTerrainCheckRadius", 120);
        MapGenSettings.townTerrainCheckMinElevation = readInt("townTerrainCheckMinElevation", 34);
        MapGenSettings.townTerrainCheckMaxElevation = readInt("townTerrainCheckMaxElevation", 75);

        // farm
        MapGenSettings.farmTerrainCheckRadius = readInt("farmTerrainCheckRadius", 40);
        MapGenSettings.farmTerrainCheckMinElevation = readInt("farmTerrainCheckMinElevation", 34);
        MapGenSettings.farmTerrainCheckMaxElevation = readInt("farmTerrainCheckMaxElevation", 80);

        //outback
        MapGenSettings.outbackTerrainCheckRadius = readInt("outbackTerrainCheckRadius", 20);
        MapGenSettings.outbackTerrainCheckMinElevation = readInt("outbackTerrainCheckMinElevation", 34);
        MapGenSettings.outbackTerrainCheckMaxElevation = readInt("outbackTerrainCheckMaxElevation", 90);

        // mountains
        MapGenSettings.mountainTerrainCheckRadius = readInt("mountainTerrainCheckRadius", 20);
        MapGenSettings.mountainTerrainCheckMinElevation = readInt("mountainTerrainCheckMinElevation", 90);
        MapGenSettings.mountainTerrainCheckMaxElevation = readInt("mountainTerrainCheckMaxElevation", 230);

        // lakes
        MapGenSettings.lakeTerrainCheckRadius = readInt("lakeTerrainCheckRadius", 30);
        MapGenSettings.lakeTerrainCheckMinElevation = readInt("lakeTerrainCheckMinElevation", 34);
        MapGenSettings.lakeTerrainCheckMaxElevation = readInt("lakeTerrainCheckMaxElevation", 110);

        // roads
        MapGenSettings.roadSmoothAInner = readInt("ROAD_SMOOTH_A_INNER", 4);
        MapGenSettings.roadSmoothAOuter = readInt("ROAD_SMOOTH_A_OUTER", 10);
        MapGenSettings.roadSmoothAScan = readInt("ROAD_SMOOTH_A_SCAN", 3);
        MapGenSettings.roadDrawAWide = readInt("ROAD_DRAW_A_WIDE", 2);

        MapGenSettings.roadSmoothBInner = readInt("ROAD_SMOOTH_B_INNER", 5);
        MapGenSettings.roadSmoothBOuter = readInt("ROAD_SMOOTH_B_OUTER", 14);
        MapGenSettings.roadSmoothBScan = readInt("ROAD_SMOOTH_B_SCAN", 3);
        MapGenSettings.roadDrawBWide = readInt("ROAD_DRAW_B_WIDE", 3);

        MapGenSettings.roadSmoothCInner = readInt("ROAD_SMOOTH_C_INNER", 5);
        MapGenSettings.roadSmoothCOuter = readInt("ROAD_SMOOTH_C_OUTER", 18);
        MapGenSettings.roadSmoothCScan = readInt("ROAD_SMOOTH_C_SCAN", 4);
        MapGenSettings.roadDrawCWide = readInt("ROAD_DRAW_C_WIDE", 4);

        MapGenSettings.roadHeightRough = readInt("ROAD_HIGHT_ROUGH", 65);
        MapGenSettings.roadHeightTrail = readInt("ROAD_HIGHT_TRAIL", 90);
        // The key is read under this exact spelling, so the file must spell it the same way.
        MapGenSettings.roadSideSmoothingStrength = readFloat("ROAD_SIDE_SMOOTHING_STRENGHT", 0.3f);
    }

    /**
     * Writes one "key = index" line per entry in components, taking the selected index of each
     * combo box. Unless initial or force is true, a call within 250 ms of the last write returns
     * early: with lastChange 1000, a call at 1200 is skipped (1250 > 1200), but one at 1250
     * writes. initial sends output to configUI_initial.txt instead of configUI.txt. Keys must be
     * Strings and values JComboBoxes; a wrong type throws ClassCastException, which is not caught
     * here because only IOException is.
     */
    public void saveUiState(HashMap components, boolean initial, boolean force) {
        // unless forced, only save every 250 ms
        if (!initial && !force && (lastChange + 250) > System.currentTimeMillis()) {
            return;
        }
        // The timestamp is set before the file is opened, so a failed write still starts a new 250
        // ms window.
        lastChange = System.currentTimeMillis();

        Set keys = components.keySet();
        try {
            String filename = System.getProperty("user.dir") + "/resources/configUI.txt";
            if (initial) {
                filename = System.getProperty("user.dir") + "/resources/configUI_initial.txt";
            }
            // Opening replaces any existing file; if it cannot be created, for instance because
            // the resources directory is absent, FileNotFoundException (an IOException) is printed
            // and nothing is written.
            PrintWriter out = new PrintWriter(new File(filename));
            // Header lines start with "//", so loadUiState skips them when reading the file back.
            out.write("//configuration file for version v0.481\n");
            out.write("//selection state of UI elements\r\n");
            // write state
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                JComboBox combo = (JComboBox) components.get(key);
                // getSelectedIndex is -1 when nothing is selected, and that value is written as
                // is.
                out.write(key + " = " + combo.getSelectedIndex() + "\r\n");
            }

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores combo box selections from configUI.txt, or from configUI_initial.txt when
     * firstTimeIssue is true. Lines follow the same one-'=' rule as config.txt: "terrain = 3"
     * selects index 3 in the box registered under "terrain". Keys not in components are logged and
     * skipped. A value that is not an integer, or an index the box rejects, raises an exception
     * that is caught at the end; the remaining lines are then left unread and only "No UI config"
     * is logged.
     */
    public void loadUiState(HashMap components, Vector keysEqu, boolean firstTimeIssue) {
        try {
            String filename = System.getProperty("user.dir") + "/resources/configUI.txt";
            if (firstTimeIssue) {
                filename = System.getProperty("user.dir") + "/resources/configUI_initial.txt";
            }
            File saveFile = new File(filename);
            // When the chosen file is absent, the current selections are written to
            // configUI_initial.txt regardless of firstTimeIssue, bypassing the throttle.
            if (!saveFile.exists()) {
                Logger.log("save initial state ......................." + filename);
                // save initial state
                saveUiState(components, true, true);
                // Returns without changing any selection, so the boxes keep the state that was
                // just saved.
                return;
            }
            BufferedReader in = new BufferedReader(new FileReader(new File(filename)));

            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if ((line.length() > 0) && !line.startsWith("//")) {
                    String[] part = line.split("=");
                    if (part.length != 2) {
                        Logger.log("not a valid line " + line);
                        continue;
                    }
                    String key = part[0].trim();
                    String value = part[1].trim();
                    // Integer.parseInt rejects values like "3.0" or "x", which ends the whole load
                    // through the catch below.
                    int itemID = Integer.parseInt(value);

                    // now select combo boxes
                    JComboBox combo = (JComboBox) components.get(key);
                    if (combo != null) {
                        combo.setSelectedIndex(itemID);
                    } else {
                        Logger.log(key + " UI config not known!");
                    }
                }
            }
            in.close();

        } catch (Exception e) {
            Logger.log("No UI config, using defaults");
        }
    }

    //===============
    // helper
    //===============
    private int readInt(String key, int defvalue) {
        // Returns the default when the key is missing or not a whole number: "12" gives 12, "12.5"
        // or "" gives the default. The value finally used is logged either way.
        if (settings.get(key) == null) {
            Logger.log("cannot load config for " + key + " , using default " + defvalue);
            return defvalue;
        }

        int intval = defvalue;
        try {
            intval = Integer.parseInt((String) this.settings.get(key));
        } catch (NumberFormatException e) {
            Logger.log("wrong format (not Integer) in config for " + key);
            return defvalue;
        }
        Logger.log(key + " -> " + intval);
        return intval;
    }

    /**
     * Float.parseFloat accepts forms such as "0.17", "3" (giving 3.0) and "1e2" (giving 100.0);
     * anything else falls back to the default.
     */
    private float readFloat(String key, float defvalue) {
        if (settings.get(key) == null) {
            Logger.log("cannot load config for " + key + " , using default " + defvalue);
            return defvalue;
        }

        float floatval = defvalue;
        try {
            floatval = Float.parseFloat((String) this.settings.get(key));
        } catch (NumberFormatException e) {
            Logger.log("wrong format (not Float) in config for " + key);
            return defvalue;
        }
        Logger.log(key + " -> " + floatval);
        return floatval;
    }

    /**
     * The default is rendered to text up front only for the missing-key log line. On any parse
     * failure the caller's default array instance itself is returned, not a copy.
     */
    private int[] readIntArray(String key, int[] defvalue) {
        String content = array2String(defvalue);
        if (settings.get(key) == null) {
            Logger.log("cannot load config for " + key + " , using default " + content);
            return defvalue;
        }

        int values[] = defvalue;
        try {
            values = string2array((String) this.settings.get(key));
        } catch (Exception e) {
            Logger.log("wrong format (not integer list) in config for " + key);
            return defvalue;
        }
        Logger.log("loaded array: " + key + " -> " + array2String(values));
        return values;
    }

    /**
     * Same flow as readIntArray but for float lists; the caller's default array is returned
     * unchanged on a missing key or parse failure.
     */
    private float[] readFloatArray(String key, float[] defvalue) {
        String content = array2String(defvalue);
        if (settings.get(key) == null) {
            Logger.log("cannot load config for " + key + " , using default " + content);
            return defvalue;
        }

        float[] values = defvalue;
        try {
            values = string2floatArray((String) this.settings.get(key));
        } catch (Exception e) {
            Logger.log("wrong format (not float list) in config for " + key);
            return defvalue;
        }
        Logger.log("loaded array: " + key + " -> " + array2String(values));
        return values;
    }

    //===============
    // array helper
    //===============
    private static int[] string2array(String arrayS) {
        // Splits on commas and parses each trimmed piece: "0, 1, 2" gives {0, 1, 2}. Trailing
        // empty pieces are dropped by split, so "1,2," gives {1, 2}. Input made only of commas
        // splits to zero pieces and hits the explicit exception; an empty piece in the middle, as
        // in "1,,2", fails in parseInt instead.
        String value = arrayS.trim();
        String[] part = value.split(",");
        if (part.length == 0) {
            throw new RuntimeException("array not valid " + value);
        }
        int[] values = new int[part.length];
        for (int i = 0; i < values.length; i++) {
            String what = part[i].trim();
            int conv = Integer.parseInt(what);
            values[i] = conv;
        }
        return values;
    }

    /**
     * Appends a comma after every element, so {0, 1, 2} becomes "0,1,2,"; string2array reads this
     * back because split drops the trailing empty piece. An empty array gives "".
     */
    private static String array2String(int values[]) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            buff.append(values[i] + ",");
        }
        return buff.toString();
    }

    /**
     * Uses Java's float formatting, so {0.8f, 2f} becomes "0.8,2.0,".
     */
    private static String array2String(float values[]) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            buff.append(values[i] + ",");
        }
        return buff.toString();
    }

    /**
     * Same splitting rules as string2array, with Float.parseFloat on each piece, so "0, 0.8, 1.4"
     * gives {0.0, 0.8, 1.4}.
     */
    private static float[] string2floatArray(String arrayS) {
        String value = arrayS.trim();
        String[] part = value.split(",");
        if (part.length == 0) {
            throw new RuntimeException("array not valid " + value);
        }
        float[] values = new float[part.length];
        for (int i = 0; i < values.length; i++) {
            String what = part[i].trim();
            float conv = Float.parseFloat(what);
            values[i] = conv;
        }
        return values;
    }


//==============================
// prefab list
//==============================
    public static void loadPrefabLists() {
        // A single fallback entry is set first, so a missing or unreadable configPrefablists.txt
        // still leaves one list file and one display name.
        MapGenSettings.prefabFiles = new String[]{"prefablists.txt"};
        MapGenSettings.prefabListNames = new String[]{"vanilla"};

        Vector prefabs = new Vector();
        Vector names = new Vector();

        try {
            String filename = System.getProperty("user.dir") + "/resources/configPrefablists.txt";
            BufferedReader in = new BufferedReader(new FileReader(new File(filename)));

            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if ((line.length() > 0) && !line.startsWith("//")) {
                    // Each valid line is "file;name" with exactly one ';', such as
                    // "prefablists.txt;vanilla"; other lines are logged and skipped.
                    String[] part = line.split(";");
                    if (part.length != 2) {
                        Logger.log("Prefablists: not a valid line " + line);
                        continue;
                    }
                    prefabs.add(part[0].trim());
                    names.add(part[1].trim());
                }
            }
            in.close();

            // Both arrays are replaced only after the whole file has been read, and they always
            // have equal length. A file with no valid lines yields two empty arrays rather than
            // the fallback.
            MapGenSettings.prefabFiles = new String[prefabs.size()];
            MapGenSettings.prefabListNames = new String[prefabs.size()];

            for (int i = 0; i < prefabs.size(); i++) {
                MapGenSettings.prefabFiles[i] = (String) prefabs.get(i);
                MapGenSettings.prefabListNames[i] = (String) names.get(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the file named by MapGenSettings.prefabListPath and turns each non-blank line not
     * starting with "//" into a PoiTemplate. Fields are taken by position: name, category,
     * rotationOffset, yOffset, width, depth, height, file. File errors and a non-integer numeric
     * field propagate to the caller as exceptions, ending the whole load.
     */
    public static Vector loadCsvEntries() throws IOException {
        String csvFile = MapGenSettings.prefabListPath;
        String line = null;

        Vector csvLines = new Vector();
        // All lines are collected and the file closed before any parsing, so a parse exception
        // later does not leave the reader open.
        BufferedReader in = new BufferedReader(new FileReader(new File(csvFile)));
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if ((line.length() > 0) && !line.startsWith("//")) {
                csvLines.add(line);
            }
        }
        in.close();

        Vector poiTemplates = new Vector();
        Iterator it = csvLines.iterator();
        while (it.hasNext()) {
            line = (String) it.next();
            String errorLine = line;
            String[] entry = line.split(",");
            if (entry.length != 8) {
                Logger.log("csv error line:" + errorLine);
            }
            PoiTemplate poiTemplate = new PoiTemplate();
            poiTemplate.name = entry[0];
            poiTemplate.category = entry[1];
            poiTemplate.rotationOffset = Integer.parseInt(entry[2]);
            poiTemplate.yOffset = Integer.parseInt(entry[3]);
            poiTemplate.width = Integer.parseInt(entry[4]);
            poiTemplate.depth = Integer.parseInt(entry[5]);
            poiTemplate.height = Integer.parseInt(entry[6]);
            poiTemplate.file = entry[7];
            // radius is half the larger of width and height with integer division: width 15 and
            // height 8 give 7.
            poiTemplate.radius = Math.max(poiTemplate.width, poiTemplate.height) / 2;

            poiTemplates.add(poiTemplate);
        }
        return poiTemplates;
    }

    //==============================
    // smoothing
    //==============================
    public static void applySmoothing(TerrainEditor editor, int size, int type) {
        // type selects the kernel radius and flag passed to smoothHeights: 0 is radius 2 with
        // glaetten true, 1 is radius 1 with glaetten true, and 2, 3 and 4 are radius 2, 3 and 4
        // with it false. Any other type leaves the heights untouched. editor.heights must be at
        // least size by size.
        if (type == 0) editor.heights = smoothHeights(2, editor.heights, size, size, true);
        if (type == 1) editor.heights = smoothHeights(1, editor.heights, size, size, true);
        if (type == 2) editor.heights = smoothHeights(2, editor.heights, size, size, false);
        if (type == 3) editor.heights = smoothHeights(3, editor.heights, size, size, false);
        if (type == 4) editor.heights = smoothHeights(4, editor.heights, size, size, false);
    }

    /**
     * Writes size*size samples of two bytes each, little endian, with no header: size 4096 gives
     * 33,554,432 bytes. Heights are divided by 255, clamped to 0..1 and scaled by 65534, so 255
     * becomes 65534 (low byte 0xFE, high 0xFF) and 127.5 becomes 32767. File errors are only
     * printed.
     */
    public static void exportHeightmap(String filename, float[][] heightmap, int size) {
        // swap x and y and scale to 0..1
        float[][] oldmap = heightmap;
        // A fresh array receives the transposed copy, so the caller's heightmap is left unchanged.
        heightmap = new float[size][size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                heightmap[y][x] = oldmap[x][y] / 255f;
            }
        }

        int MAX_MAPSIZE = size;
        // 16 bit little endian per sample
        byte[] intmap = new byte[(MAX_MAPSIZE * MAX_MAPSIZE) * 2];
        // Output order has x varying fastest within each y of the transposed array.
        int index = 0;
        for (int y = 0; y < MAX_MAPSIZE; y++) {
            for (int x = 0; x < MAX_MAPSIZE; x++) {
                float f = heightmap[x][y];
                f = f > 1.0f ? 1.0f : f;
                f = f < 0.0f ? 0.0f : f;
                int c = (int) (f * 65534.0f);

                byte low = (byte) (c & 0xff);
                byte high = (byte) ((c >> 8) & 0xff);

                intmap[index++] = low;
                intmap[index++] = high;
            }
        }

        try {

            FileOutputStream out = new FileOutputStream(new File(filename));
            out.write(intmap);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces each cell with the mean of the (2k+1)^2 square around it, k being kernelX. Cells
     * closer than k to any edge are copied unchanged: with size 10 and k 2, only x and y from 2 to
     * 7 are averaged. Results go into a new array, so every average uses only the original
     * heights, never cells already smoothed in this pass.
     */
    private static float[][] smoothHeights(int kernelX, float[][] heights, int sizeX, int sizeY, boolean glaetten) {
        float[][] newheights = new float[sizeX][sizeY];

        // Number of cells in the kernel square: k 2 gives 5 * 5 = 25.
        float scale = kernelX * 2 + 1;
        scale *= scale;
        // The generator is unseeded, so with glaetten true the same input can give different
        // output on each run.
        Random random = new Random();

        for (int y = 0; y < sizeY; y++) {
            for (int x = 0; x < sizeX; x++) {
                if ((x - kernelX < 0) || (x + kernelX >= sizeX) || (y - kernelX < 0) || (y + kernelX >= sizeY)) {
                    newheights[x][y] = heights[x][y];
                } else {
                    float sum = 0;
                    float min = 1000000;
                    float max = 0;
                    for (int y1 = y - kernelX; y1 <= y + kernelX; y1++) {
                        for (int x1 = x - kernelX; x1 <= x + kernelX; x1++) {
                            float val = heights[x1][y1];
                            sum += val;
                            if (val < min) {
                                min = val;
                            }
                            if (val > max) {
                                max = val;
                            }
                        }
                    }
                    // The mean is the square's sum divided by the cell count; min and max are
                    // tracked only for the blend test below.
                    float val = sum / scale;

                    float range = max - min;
                    if (range < 0) {
                        range = -range;
                    }

                    // on steep spots keep some of the original height at random
                    if (glaetten && (range > 2.0f) && (random.nextInt(20) > 12)) {
                        // When glaetten is true and the square spans more than 2 height units,
                        // nextInt(20) > 12 holds for 7 of its 20 outcomes (35%), and then the cell
                        // keeps 30% of its original height: mean 40 and original 50 give 43.
                        val = val * 0.7f + 0.3f * heights[x][y];
                    }
                    newheights[x][y] = val;
                }
            }
        }
        return newheights;
    }

}
