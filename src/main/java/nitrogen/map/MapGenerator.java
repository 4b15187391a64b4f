/*
 * Builds a game map layout on top of an already generated heightmap and writes the results to
 * settings.outputPath. generate drives a fixed sequence: it copies a template file with a fresh
 * 32-digit tail, loads the heightmap and the prefab template list, lays highways, places
 * settlements and other points of interest as Building entries while recording their center Nodes,
 * links those nodes by Routes, rasterizes building rings and roads into an occupancy grid,
 * flattens the ground under footprints and exports. The steps share state through instance fields:
 * heightMap, placements, usedPrefabs, the center lists and roads are filled by earlier steps and
 * read by later ones, so the order inside generate has to be kept. exportAll sets
 * heightMap.heights to null, so nothing that reads heights may run after it.
 */
package nitrogen.map;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import nitrogen.gui.ConfigManager;
import nitrogen.gui.Logger;
import nitrogen.gui.MapGenSettings;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * Generation mutates the passed settings (traderCount, traderLocation) and the static
 * MapGenSettings.noPoisInBiome.
 */
public final class MapGenerator {

    /**
     Places the prefabs on the heightmap and writes the following files:

     heightmap
     preview
     occupancy image
     prefabs.xml (prefabs placed on map)
     water sources, spawnpoints and map info

     */

    private Random random;
    /**
     * Templates handed out by pickPrefab during the whole run; pickPrefab uses it to refuse a
     * second use of any template whose category contains "unique" and to avoid reused templates in
     * its first matching draws. generate does not clear it, so a later run on the same instance
     * starts with the earlier picks.
     */
    private HashSet usedPrefabs = new HashSet();
    /**
     * Template list loaded in generate; every lookup matches a type name as a lowercase substring
     * of each template's category.
     */
    private Vector prefabs;
    /**
     * Every Building accepted so far, highway pieces and spawn points included. canPlaceAt
     * receives this list when testing a new site, and rasterizeLayout, applyFootprints and
     * exportAll all walk it.
     */
    private Vector placements;
    /**
     * Source of group ids: each highway line and each settlement or scattered group takes the next
     * value, and generate resets it to 0. The prefab grid layout puts everything in group 1.
     */
    private int nextGroupId = 0;
    private MapGenSettings settings;
    /**
     * Terrain holder for the run; its heights array is indexed [y][x] (see applyFootprints), while
     * occupancy, the road costs and the mask are indexed [x][y].
     */
    private TerrainEditor heightMap;

    /**
     * Set only with maskEnabled (the region mask) and null otherwise. A true entry marks a cell
     * randomPoint may pick.
     */
    private boolean[][] buildableMask = null;
    /**
     * Level loaded from the region mask when maskEnabled; placeSettlements removes sites from the
     * front of its entries list for cities and of its exits list for towns, so each prepared site
     * is used at most once.
     */
    private Level spotCache = null;

    // list of generated centers, connect them after generating the map
    private Vector settlementCenters = new Vector();
    /**
     * Town centers. randomPointClear and randomPointInRing measure against these together with the
     * city centers, while town site selection keeps towns apart from cities only, not from each
     * other.
     */
    private Vector outpostCenters = new Vector();
    /**
     * Every node connectCenters links: cities, towns, traders, farms, custom settlements,
     * hillbilly and old-west groups, and remote houses or huts that won the road roll. A closed
     * node gets one outgoing link and is never picked as a link target.
     */
    private Vector allCenters = new Vector();
    /**
     * Routes between linked nodes; connectCenters creates them and rasterizeLayout routes, carves
     * and paints them.
     */
    private Vector roads = new Vector();

    // visualisation for the map preview
    private int[][] occupancy;
    /**
     * Width of the low-x and low-y bands in the ring around selected buildings; this and the next
     * three fields are copied from MapGenSettings at the start of rasterizeLayout.
     */
    private int edgeWidth;
    /**
     * How far the selected-building ring loop reaches past the footprint on each side; any band
     * wider than this is clipped by the loop.
     */
    private int roadMargin;
    /**
     * Depth of the high-side bands of the selected ring and of every band in the destroyed and
     * hidden ring.
     */
    private int fenceDepth;
    /**
     * How far the destroyed and hidden ring loop reaches past the footprint on each side.
     */
    private int clearance;
    /**
     * Sample points whose surroundings lie below waterSpawnHeight; applyFootprints fills it, and
     * exportAll writes it to the water file and passes it to the preview.
     */
    private Vector lakeSpawners;


    private int spawnLimit = 50;

    /**
     * Returns {x, y} uniformly in mapBorder .. mapSize - mapBorder - 1 on each axis; with mapSize
     * 4096 and mapBorder 100, nextInt(3896) + 100 yields 100..3995. With the mask enabled it
     * redraws until buildableMask marks the cell, so the mask needs at least one true cell inside
     * that range or the loop never ends.
     */
    private int[] randomPoint() {
        if (!settings.maskEnabled) {
            int rx = random.nextInt(settings.mapSize - (MapGenSettings.mapBorder << 1)) + MapGenSettings.mapBorder;
            int ry = random.nextInt(settings.mapSize - (MapGenSettings.mapBorder << 1)) + MapGenSettings.mapBorder;
            return new int[]{rx, ry};
        } else {
            int rx, ry;
            do {
                rx = random.nextInt(settings.mapSize - (MapGenSettings.mapBorder << 1)) + MapGenSettings.mapBorder;
                ry = random.nextInt(settings.mapSize - (MapGenSettings.mapBorder << 1)) + MapGenSettings.mapBorder;
            } while (!buildableMask[rx][ry]);
            return new int[]{rx, ry};
        }
    }

    /**
     * Runs one full generation into settings.outputPath. Throws RuntimeException when the
     * heightmap image size differs from mapSize, and IOException from reading the template file or
     * writing outputs.
     */
    public final void generate(MapGenSettings settings) throws IOException {
        this.settings = settings;

        {
            // Copies the template file to main.ttw in the output folder with its last 32 bytes
            // replaced by random digits; the file is read with a single read sized by available(),
            // and the block keeps these temporaries out of the rest of the method.
            String ttwFile = MapGenSettings.mainTtwPath;
            String ttwDestinationFile = settings.outputPath + "main.ttw";
            byte[] ttwByteData;
            FileInputStream fis = new FileInputStream(ttwFile);
            ttwByteData = new byte[fis.available()];
            fis.read(ttwByteData);
            fis.close();
            ttwByteData = stampRandomKey(ttwByteData);

            FileOutputStream fos = new FileOutputStream(ttwDestinationFile);
            fos.write(ttwByteData);
            fos.close();
        }

        // Per-run state is rebuilt here: a new terrain, template list, placement list, group
        // counter and a Random created without a seed, so repeated runs give different maps.
        heightMap = new TerrainEditor(settings);
        prefabs = ConfigManager.loadCsvEntries();
        placements = new Vector();
        nextGroupId = 0;
        random = new Random();

        //we scan all prefab list for valid sites and warn if not any is found
        hasPrefabType("citycenter", false);
        hasPrefabType("downtown", false);
        hasPrefabType("houses", false);
        hasPrefabType("smalltown", false);
        hasPrefabType("industrial", false);
        hasPrefabType("trader", false);
        hasPrefabType("alone", false);
        hasPrefabType("mountain", false);
        hasPrefabType("farm", false);
        hasPrefabType("hillbillytrailer", false);
        hasPrefabType("hillbillyjunk", false);
        hasPrefabType("oldwest", false);
        hasPrefabType("carlot", false);
        hasPrefabType("highway", false);
        hasPrefabType("highwayclutter", false);

        //setup heightmap
        heightMap.name = settings.outputPath + MapGenSettings.generatedHeightmapName;

        // The heightmap must already exist in the output folder under generatedHeightmapName and
        // be exactly mapSize by mapSize; otherwise the check below logs and throws before any
        // height is read.
        BufferedImage image = ToolImageProcessor.loadImage(heightMap.name, BufferedImage.TYPE_3BYTE_BGR);
        byte[] buf = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        if (image.getWidth() != heightMap.settings.mapSize || image.getHeight() != heightMap.settings.mapSize) {
            Logger.log("\n\nERROR (imported) Hightmap image has wrong dimensions !" + heightMap.name + " " + image.getWidth() + " " + image.getHeight());
            Logger.log("Check that the hightmap image fits your chosen map dimensions.");
            throw new RuntimeException("HM image wrong dimensions !" + heightMap.name + " " + image.getWidth() + " " + image.getHeight());
        }
        heightMap.heights = TerrainEditor.readHeightmap(buf, 3, 1, heightMap.settings.mapSize, heightMap.settings.mapSize, 255.0f);
        heightMap.dirty = true;

        // blocked and coarseGrid start empty; coarseGrid keeps one float per 16x16 block, and
        // carveRoads treats a positive cell as a road level that later routes through that block
        // must keep.
        heightMap.blocked = new boolean[heightMap.settings.mapSize][heightMap.settings.mapSize];

        heightMap.coarseGrid = new float[heightMap.settings.mapSize / 16][heightMap.settings.mapSize / 16];

        // The mask comes from resources under the working directory, or from the output folder
        // when importFromOutput is set; its blocked array becomes buildableMask, which
        // randomPoint, canPlace, the road costs and carving all read.
        if (settings.maskEnabled) {
            String baseDir = System.getProperty("user.dir") + "/resources/";
            if (MapGenSettings.importFromOutput) {
                baseDir = settings.outputPath;
            }
            spotCache = heightMap.loadMask(baseDir + MapGenSettings.maskFileName);
            buildableMask = spotCache.blocked;
        }

        // noPoisInBiome is static, so clearing it affects every later run in the same process.
        if (MapGenSettings.clearNoPois) {
            MapGenSettings.noPoisInBiome = false;
        }


        //the generation
        buildHighways(settings.highwayCount, settings.highwayDoubleLane);
        // The grid scenario lays out every template in rows and skips both settlements and
        // connectCenters, so roads stays empty and rasterizeLayout only draws building rings.
        if (MapGenSettings.scenarioOcdWorld) {
            layoutPrefabGrid();
        } else {
            //generate POIs
            placeSettlements();
            connectCenters();
        }
        // rasterizeLayout reads the unflattened heights for road costs and carves the roads before
        // applyFootprints levels the ground under buildings and stamps footprints into occupancy.
        rasterizeLayout();
        applyFootprints();

        //export data
        exportAll();
    }

    private void buildHighways(int n, boolean doubleLane) {
        if (n == 0)
            return;
        //find first highway
        PoiTemplate highway = findFirstPrefab("highway");
        if (highway == null) {
            Logger.log("cannot find highway prefab in prefablists, skipping higways");
            return;
        }

        PoiTemplate clutter = findFirstPrefab("highwayclutter");
        if (clutter == null) {
            Logger.log("cannot find highway-clutter prefab in prefablists, skipping higways");
            return;
        }

        for (int i = 0; i < n; i++) {
            int range = 0;
            int pos = 0;
            int extra = 0;

            if (n == 1) {
                range = settings.mapSize / 4;
                pos = (settings.mapSize / 2) + random.nextInt(range << 1) - range;
            }

            // With two highways each line gets a range of mapSize / 6 around the middle shifted by
            // a quarter map, toward higher coordinates for the first and lower for the second;
            // with 4096 the first lands in 2390..3753 and the second in 342..1705.
            if (n == 2) {
                range = settings.mapSize / 6;
                extra = (i == 0) ? settings.mapSize / 4 : -settings.mapSize / 4;
                pos = (settings.mapSize / 2) + random.nextInt(range << 1) - range + extra;
            }

            buildHorizontalHighway(pos, true);
            if (doubleLane)
                buildHorizontalHighway(pos + 17, false);

            heightMap.flattenRow(pos);
            if (doubleLane)
                heightMap.flattenRow(pos + 17);

            // The vertical line draws its own position from the same range and shift, so its
            // column does not depend on the row chosen above.
            if (n == 1) {
                pos = (settings.mapSize / 2) + random.nextInt(range << 1) - range;
            }

            if (n == 2) {
                pos = (settings.mapSize / 2) + random.nextInt(range << 1) - range + extra;
            }

            buildVerticalHighway(pos, true);
            if (doubleLane)
                buildVerticalHighway(pos + 17, false);
            heightMap.flattenColumn(pos);
            if (doubleLane)
                heightMap.flattenColumn(pos + 17);
        }
    }

    /**
     * Lays highway pieces every 9 cells along a row from 20 up to mapSize - 21, all in one new
     * group. A 1-in-40 roll widens a step by 1 to 4 cells, a 1-in-30 roll drops a piece and skips
     * 4 more cells, and a 1-in-10 roll stacks a clutter piece on a kept one. Pieces sit at
     * waterSpawnHeight - 1 and clutter at +11; isAnchored keeps them out of cost raising, ground
     * flattening and footprint stamping later.
     */
    private void buildHorizontalHighway(int row, boolean main) {
        heightMap.roughenRow(row);

        PoiTemplate highway = findFirstPrefab("highway");
        int groupId = nextGroupId++;

        int y = row;
        for (int x = 20; x < settings.mapSize - 20; x += 9) {
            if (random.nextInt(40) == 0)
                x += random.nextInt(4) + 1;
            Building p = new Building(highway, groupId);
            p.isSelected = false;
            p.isHidden = false;
            p.isDestroyed = false;
            p.isLocked = false;
            p.isAnchored = true;

            // The result of canPlace is not checked, so every piece that survives the skip roll is
            // added; rows pass 1 as the third argument and columns pass 2.
            p.canPlace(x, y, 1, settings, buildableMask);
            p.elevation = MapGenSettings.waterSpawnHeight - 1;
            if (random.nextInt(30) == 0) {
                x += 4;
                continue;
            }
            placements.add(p);

            if (random.nextInt(10) <= 0) {
                PoiTemplate t = pickRandomPrefabOfType("highwayclutter");
                p = new Building(t, groupId);
                p.isSelected = false;
                p.isHidden = false;
                p.isDestroyed = false;
                p.isLocked = false;
                p.isAnchored = true;

                // The clutter argument depends on the lane: 3 on the main row and 1 on the
                // parallel one.
                p.canPlace(x, y, main ? 3 : 1, settings, buildableMask);
                p.elevation = MapGenSettings.waterSpawnHeight + 11;
                placements.add(p);
            }
        }
    }

    /**
     * Column counterpart of buildHorizontalHighway with the same spacing, rolls, elevations and
     * anchoring; only the axis and the values passed to canPlace differ.
     */
    private void buildVerticalHighway(int column, boolean main) {
        heightMap.roughenColumn(column);

        PoiTemplate highway = findFirstPrefab("highway");
        int groupId = nextGroupId++;

        int x = column;
        for (int y = 20; y < settings.mapSize - 20; y += 9) {
            if (random.nextInt(40) == 0)
                y += random.nextInt(4) + 1;
            Building p = new Building(highway, groupId);
            p.isSelected = false;
            p.isHidden = false;
            p.isDestroyed = false;
            p.isLocked = false;
            p.isAnchored = true;

            p.canPlace(x, y, 2, settings, buildableMask);
            p.elevation = MapGenSettings.waterSpawnHeight - 1;
            if (random.nextInt(30) == 0) {
                y += 4;
                continue;
            }
            placements.add(p);

            if (random.nextInt(10) <= 0) {
                PoiTemplate t = pickRandomPrefabOfType("highwayclutter");
                p = new Building(t, groupId);
                p.isSelected = false;
                p.isHidden = false;
                p.isDestroyed = false;
                p.isLocked = false;
                p.isAnchored = true;

                p.canPlace(x, y, main ? 2 : 4, settings, buildableMask);
                p.elevation = MapGenSettings.waterSpawnHeight + 11;
                placements.add(p);
            }
        }
    }

    /**
     * Places every template once, hidden and in group 1, filling rows from (500, 500): x advances
     * by the building's full width plus 4, and once x reaches 3500 it returns to 500 while y grows
     * by the tallest building of that row plus 4. The 3500 wrap is fixed whatever mapSize is, and
     * canPlaceAt results are ignored, so every template is added.
     */
    private void layoutPrefabGrid() {
        int spacing = 4;
        int x = 500;
        int y = 500;
        int yStep = 1;

        for (int i = 0; i < prefabs.size(); i++) {
            PoiTemplate t = (PoiTemplate) prefabs.get(i);
            Building p = new Building(t, 1);
            p.elevation = MapGenSettings.terrainBaseHeight + 4;
            p.isHidden = true;

            // The first canPlaceAt runs before halfWidth and halfHeight are read; the second puts
            // the center at x + halfWidth, y + halfHeight, so (x, y) is the building's low corner.
            int r = rotationFor(0, p.site);
            p.canPlaceAt(x, y, r, placements, settings, MapGenSettings.minDistOtherSettlement, buildableMask);
            int middleX = x + p.halfWidth;
            int middleY = y + p.halfHeight;
            p.canPlaceAt(middleX, middleY, r, placements, settings, MapGenSettings.minDistOtherSettlement, buildableMask);
            placements.add(p);

            x += p.fullWidth + spacing;
            if (p.fullHeight > yStep)
                yStep = p.fullHeight;
            if (x >= 4000 - 500) {
                x = 500;
                y += yStep + spacing;
                yStep = 1;
            }

        }
    }

    /**
     * Turns a facing direction into a template rotation: the template's offset is added, plus 2
     * for a half turn, plus 8 so the sum stays non-negative before mod 4. For direction 1 and
     * offset 3, (1 + 3 + 2 + 8) % 4 = 2. placeBuildingAnchor reverses this to recover the
     * direction.
     */
    private static int rotationFor(int direction, PoiTemplate base) {
        return (direction + base.rotationOffset + 2 + 8) % 4;
    }

    /**
     * Places all points of interest in a fixed order: city centers, city contents, towns, traders,
     * farms, custom settlements, hillbilly and old-west groups, remote houses, mountain huts,
     * scattered groups and player spawns. Each group gets its own id and a vector of its buildings
     * for applyCityPlateaus, and group nodes go into allCenters for connectCenters. Terrain site
     * searches are capped and then take the last drawn point whatever the check said.
     */
    private void placeSettlements() {

        //first we calculate main big city centers
        for (int c = 0; c < settings.cityCount; c++) {
            Node ret;
            int attempt = 0;
            boolean bSuf;

            // Picks one city site: the next prepared mask site while any remain, otherwise random
            // points checked against the city terrain rules, where the 302nd draw is taken
            // regardless.
            do {
                bSuf = false;
                int cpt = 0;
                int xp = 0;
                int yp = 0;

                if (settings.maskEnabled) {
                    //take the next prepared site of the region mask
                    Waypoint wp = spotCache.entries.size() == 0 ? null : (Waypoint) spotCache.entries.remove(0);
                    if (wp != null) {
                        xp = wp.x;
                        yp = wp.y;
                        bSuf = true;
                    }
                }
                if (!bSuf) {
                    do {
                        //we generate new city centers and ckeck if enough space with stricter checks
                        int[] point = randomPoint();
                        xp = point[0];
                        yp = point[1];
                        bSuf = heightMap.canPlace(xp, yp, MapGenSettings.cityTerrainCheckRadius, MapGenSettings.cityTerrainCheckMinElevation, MapGenSettings.cityTerrainCheckMaxElevation, MapGenSettings.mapBorder);
                        if (cpt++ > 300) {//did not find any good center
                            bSuf = true;
                        }
                    } while (!bSuf);
                }

                // A site closer than cityMinimumDistance to an earlier city is rejected and the
                // whole pick repeats, consuming further mask sites; after 100 such checks for this
                // city the spacing test is skipped.
                double gap = MapGenSettings.cityMinimumDistance;
                bSuf = true;
                if (attempt < 100 && settlementCenters.size() > 0) {
                    double min = 10000000.0;
                    Iterator i = settlementCenters.iterator();
                    while (i.hasNext()) {
                        Node op = (Node) i.next();
                        int dx = op.x - xp;
                        int dy = op.y - yp;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist < min)
                            min = dist;
                    }
                    if (min < gap)
                        bSuf = false;
                    attempt++;
                }
                ret = new Node(xp, yp, 0, 0);
            } while (!bSuf);
            settlementCenters.add(ret);
            allCenters.add(ret);
        }

        //generate content for these cities, here we generate items without rotation
        Iterator iter = settlementCenters.iterator();
        while (iter.hasNext()) {
            Node n = (Node) iter.next();
            int groupId = nextGroupId++;
            Vector ptsCity = new Vector();

            int x = n.x;
            int y = n.y;
            // Example with cityCenterBuildings 6: 3-4 hidden ring buildings, then 3-6 grid buildings.
            int mx = random.nextInt(2) + (settings.cityCenterBuildings / 2);
            // The flag arguments set building state: bSelected sets isSelected, otherwise bFake
            // sets isHidden, otherwise (ring placer only) bNone sets isDestroyed. rasterizeLayout
            // draws a ring by state for ring-placed buildings and street strips for grid-placed
            // ones.
            placeRingBuildings(mx, x, y, "citycenter", groupId, ptsCity, false, true, false, false);
            mx = random.nextInt(4) + (settings.cityCenterBuildings / 2);
            placeSettlementBuildings(mx, x, y, "citycenter", groupId, ptsCity, true, false, false, false);
            // With downtownBuildings 10 this gives 3..6 hidden ring buildings ((int) 3.0 plus
            // nextInt(4)), followed by 10..15 on the grid.
            mx = random.nextInt(4) + (int) (settings.downtownBuildings * 0.3f);
            placeRingBuildings(mx, x, y, "downtown", groupId, ptsCity, false, true, false, false);
            mx = random.nextInt(6) + (settings.downtownBuildings);
            placeSettlementBuildings(mx, x, y, "downtown", groupId, ptsCity, true, false, false, true);
            if (settings.cityCarLots > 0)
                placeSettlementBuildings(settings.cityCarLots, x, y, "carlot", groupId, ptsCity, true, false, false, true);
            mx = random.nextInt(4) + (int) (settings.cityHouseBuildings * 0.75f);
            placeRingBuildings(mx, x, y, "houses", groupId, ptsCity, false, true, false, false);
            mx = random.nextInt(4) + (int) (settings.cityHouseBuildings * 0.25f);
            placeSettlementBuildings(mx, x, y, "houses", groupId, ptsCity, false, true, false, true);
            mx = random.nextInt(4) + settings.cityIndustrialBuildings;
            placeSettlementBuildings(mx, x, y, "industrial", groupId, ptsCity, true, false, false, true);

            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(ptsCity);
        }


        //we make the outskirts for settlements
        for (int c = 0; c < settings.townCount; c++) {
            int groupId = nextGroupId++;
            Vector vCity = new Vector();

            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            if (settings.maskEnabled) {
                //take the next prepared site of the region mask
                Waypoint wp = spotCache.exits.size() == 0 ? null : (Waypoint) spotCache.exits.remove(0);
                if (wp != null) {
                    xp = wp.x;
                    yp = wp.y;
                    bSuf = true;
                }
            }
            if (!bSuf) {
                do {
                    int[] point = randomPoint();
                    xp = point[0];
                    yp = point[1];

                    bSuf = true;
                    Iterator i = settlementCenters.iterator();
                    while (i.hasNext()) {
                        Node op = (Node) i.next();
                        int deltaX = Math.abs(xp - op.x);
                        int deltaY = Math.abs(yp - op.y);
                        // Closeness is a square test: both axis distances must be under
                        // minDistSettlementToCity to reject.
                        if (deltaX < MapGenSettings.minDistSettlementToCity && deltaY < MapGenSettings.minDistSettlementToCity) {
                            //to close to a settlement 
                            bSuf = false;
                            break;
                        }
                    }

                    if (bSuf) { //still
                        bSuf = heightMap.canPlace(xp, yp, MapGenSettings.townTerrainCheckRadius, MapGenSettings.townTerrainCheckMinElevation, MapGenSettings.townTerrainCheckMaxElevation, MapGenSettings.mapBorder);
                    }

                    if (cpt++ > 200) {//did not find any good center
                        bSuf = true;
                    }
                } while (!bSuf);
            }

            //create main center, to connect the pieces
            Node outCenter = new Node(xp, yp, 0, 0);
            outpostCenters.add(outCenter);
            allCenters.add(outCenter);
            int mx;
            mx = random.nextInt(4) + settings.townCenterBuildings;
            // Grid buildings come first, then ring buildings: hidden houses, 4 or 5 destroyed
            // houses and selected industrial ones, all in the town group.
            placeSettlementBuildings(mx, xp, yp, "smalltown", groupId, vCity, true, false, false, false);
            if (settings.townCarLots > 0)
                placeSettlementBuildings(settings.townCarLots, xp, yp, "carlot", groupId, vCity, true, false, false, true);


            mx = random.nextInt(2) + settings.townHouseBuildings;
            placeRingBuildings(mx, xp, yp, "houses", groupId, vCity, false, true, false, false);
            mx = random.nextInt(2) + 4;
            placeRingBuildings(mx, xp, yp, "houses", groupId, vCity, false, false, true, false);
            mx = random.nextInt(2) + settings.townIndustrialBuildings;
            placeRingBuildings(mx, xp, yp, "industrial", groupId, vCity, true, false, false, false);

            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(vCity);
        }


        //here we place the traders, either linked to city centers or isolated
        Vector anchors = new Vector();
        // With traderLocation 2 every city and town center becomes an anchor; trader searches use
        // the front anchor and drop it once a point near it passes the terrain check.
        if (settings.traderLocation == 2) {
            Iterator iter6 = settlementCenters.iterator();
            while (iter6.hasNext()) {
                Node cand = (Node) iter6.next();
                anchors.add(new Point(cand.x, cand.y));
            }
            iter6 = outpostCenters.iterator();
            while (iter6.hasNext()) {
                Node cand = (Node) iter6.next();
                anchors.add(new Point(cand.x, cand.y));
            }
        }

        // traderAllowAll writes cityCount into settings.traderCount, one trader per city, and
        // trader c starts around city c.
        if (settings.traderAllowAll) {
            settings.traderCount = settings.cityCount;
        }
        int center = 0;
        int retries = 0;
        boolean useTraderPlace = false;
        // Each trader draws points until the outback terrain check passes, taking the 802nd draw
        // regardless. The source depends on the mode: around the current city (offset -600..599
        // per axis) with traderAllowAll, a point kept clear of every center by 700 (relaxed when
        // hard) for location 1, around the front anchor or in a 500..700 ring for location 2, else
        // the plain random point.
        for (int c = 0; c < settings.traderCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();

            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                if (settings.traderAllowAll && center < settlementCenters.size()) {
                    Node par = (Node) settlementCenters.get(center);
                    xp = par.x + random.nextInt(1200) - 600;
                    yp = par.y + random.nextInt(1200) - 600;
                } else {
                    if (settings.traderLocation == 1) {
                        point = randomPointClear(settlementCenters, outpostCenters, 700);
                        xp = point[0];
                        yp = point[1];
                    }
                    if (settings.traderLocation == 2) {
                        if (anchors.size() > 0) {

                            Point par = (Point) anchors.get(0);
                            xp = par.x + random.nextInt(1200) - 600;
                            yp = par.y + random.nextInt(1200) - 600;
                            useTraderPlace = true;
                        } else {
                            point = randomPointInRing(settlementCenters, outpostCenters, 500);
                            xp = point[0];
                            yp = point[1];
                        }
                    }
                }

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.outbackTerrainCheckRadius, MapGenSettings.outbackTerrainCheckMinElevation, MapGenSettings.outbackTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                // The anchor is removed only when a point near it passed; a failed draw keeps the
                // same anchor for the next draw.
                if (bSuf && useTraderPlace) {
                    anchors.remove(0); //remomve used trader site
                }
                useTraderPlace = false;
                if (cpt++ > 800) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);
            int mx = 1;
            // One trader building flagged destroyed; placeRingBuildings allows a height difference
            // of 15 for traders instead of 5.
            placeRingBuildings(mx, xp, yp, "trader", groupId, trCity, false, false, true, false);
            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(trCity);

            if (trCity.size() > 0) {
                Building pTrader = (Building) trCity.get(0);
                Node outCenter = new Node(pTrader.x + pTrader.halfWidth + 4, pTrader.y + pTrader.halfHeight + 4, 0, 0);
                allCenters.add(outCenter);
            } else {
                //no trader site found
                settings.traderLocation = 0;
                if (retries < 20) {
                    c--; //try again, if not already exhausted
                }
                retries++;
            }

            center++; //next same settlement center
        }

        //here we place the farms
        for (int c = 0; c < settings.farmCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();

            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.farmTerrainCheckRadius, MapGenSettings.farmTerrainCheckMinElevation, MapGenSettings.farmTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                if (cpt++ > 100) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);

            int mx = random.nextInt(4) + 5;
            placeRingBuildings(mx, xp, yp, "farm", groupId, trCity, false, false, false, false);
            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(trCity);

            if (trCity.size() > 0) {
                Building pTrader = (Building) trCity.get(0);
                Node outCenter = new Node(pTrader.x + pTrader.radius + 25, pTrader.y + pTrader.radius + 25, 0, 0);
                allCenters.add(outCenter);
                outCenter.open = true;
            }
        }
        String rawData = null;
        // bOpen and bOutback are never reset inside the loop, so once set at i 6 and i 10 they
        // stay true: town tags give nodes with neither flag, settlement tags open ones, outback
        // tags open and closed ones.
        boolean bOpen = false;
        boolean bOutback = false;
        int suffix = 1;
        // Walks fourteen fixed custom tags; for each tag present in some template category it
        // places customTownCount groups of up to suffix ring buildings, using the tag itself as
        // the type.
        for (int i = 0; i <= 13; i++) {
            // bTown is passed as bFake (hidden buildings) and bSettlement as bNone (destroyed
            // buildings); outback tags set neither, so their buildings carry no state flag.
            boolean bTown = false;
            boolean bSettlement = false;
            if (i == 0) {
                rawData = "custom_town_size_25";
                bTown = true;
                suffix = 25;
            }
            if (i == 1) {
                rawData = "custom_town_size_18";
                bTown = true;
                suffix = 18;
            }
            if (i == 2) {
                rawData = "custom_town_size_15";
                bTown = true;
                suffix = 15;
            } else if (i == 3) {
                rawData = "custom_town_size_12";
                bTown = true;
                suffix = 12;
            } else if (i == 4) {
                rawData = "custom_town_size_10";
                bTown = true;
                suffix = 10;
            } else if (i == 5) {
                rawData = "custom_town_size_8";
                bTown = true;
                suffix = 8;
            } else if (i == 6) {
                rawData = "custom_settlement_size_10";
                bSettlement = true;
                bOpen = true;
                suffix = 10;
            } else if (i == 7) {
                rawData = "custom_settlement_size_8";
                bSettlement = true;
                bOpen = true;
                suffix = 8;
            } else if (i == 8) {
                rawData = "custom_settlement_size_5";
                bSettlement = true;
                bOpen = true;
                suffix = 5;
            } else if (i == 9) {
                rawData = "custom_settlement_size_3";
                bSettlement = true;
                bOpen = true;
                suffix = 3;
            } else if (i == 10) {
                rawData = "custom_outback_size_4";
                bOutback = true;
                bOpen = true;
                suffix = 4;
            } else if (i == 11) {
                rawData = "custom_outback_size_3";
                bOutback = true;
                bOpen = true;
                suffix = 3;
            } else if (i == 12) {
                rawData = "custom_outback_size_2";
                bOutback = true;
                bOpen = true;
                suffix = 2;
            } else if (i == 13) {
                rawData = "custom_outback_size_1";
                bOutback = true;
                bOpen = true;
                suffix = 1;
            }

            if (hasPrefabType(rawData, true)) {
                Logger.log("gen custom settlements " + rawData);

                //here we place the custom settlements
                for (int c = 0; c < settings.customTownCount; c++) {
                    int groupId = nextGroupId++;
                    Vector trCity = new Vector();

                    int xp = 0;
                    int yp = 0;
                    int cpt = 0;
                    boolean bSuf = false;
                    do {
                        int[] point = randomPoint();
                        xp = point[0];
                        yp = point[1];

                        bSuf = heightMap.canPlace(xp, yp, MapGenSettings.farmTerrainCheckRadius, MapGenSettings.farmTerrainCheckMinElevation, MapGenSettings.farmTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                        if (cpt++ > 100) {//did not find any good center
                            bSuf = true;
                        }
                    } while (!bSuf);

                    placeRingBuildings(suffix, xp, yp, rawData, groupId, trCity, false, bTown, bSettlement, false);
                    //flatten the random buildings a bit
                    heightMap.applyCityPlateaus(trCity);

                    // The group's first building is locked, and its node, 5 cells past its radius
                    // on both axes, joins allCenters with the flags of the current tag.
                    if (trCity.size() > 0) {
                        Building pTrader = (Building) trCity.get(0);
                        Node outCenter = new Node(pTrader.x + pTrader.radius + 5, pTrader.y + pTrader.radius + 5, 0, 0);
                        allCenters.add(outCenter);
                        outCenter.open = bOpen;
                        outCenter.closed = bOutback;
                        pTrader.isLocked = true;
                    }
                }
            }
        }

        //here we place the hillbilly settlements
        for (int c = 0; c < settings.redneckCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();

            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.farmTerrainCheckRadius, MapGenSettings.farmTerrainCheckMinElevation, MapGenSettings.farmTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                if (cpt++ > 100) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);

            int mx = random.nextInt(3) + 2;
            placeRingBuildings(mx, xp, yp, "hillbillytrailer", groupId, trCity, false, false, false, false);
            mx = random.nextInt(4) + 4;
            placeRingBuildings(mx, xp, yp, "hillbillyjunk", groupId, trCity, false, false, false, false);
            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(trCity);

            if (trCity.size() > 0) {
                Building pTrader = (Building) trCity.get(0);
                Node outCenter = new Node(pTrader.x + pTrader.radius + 25, pTrader.y + pTrader.radius + 25, 0, 0);
                allCenters.add(outCenter);
                outCenter.open = true;
            }
        }

        //here we place the old westtowns
        for (int c = 0; c < settings.oldTownCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();

            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.farmTerrainCheckRadius, MapGenSettings.farmTerrainCheckMinElevation, MapGenSettings.farmTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                if (cpt++ > 100) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);

            int mx = random.nextInt(8) + 12;
            placeRingBuildings(mx, xp, yp, "oldwest", groupId, trCity, false, false, true, false);
            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(trCity);

            if (trCity.size() > 0) {
                Building pTrader = (Building) trCity.get(0);
                Node outCenter = new Node(pTrader.x + pTrader.radius + 20, pTrader.y + pTrader.radius + 20, 0, 0);
                allCenters.add(outCenter);
                outCenter.open = true;
                outCenter.closed = true;
            }
        }

        //here we place the alone houses
        for (int c = 0; c < settings.outbackPoiCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();
            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.outbackTerrainCheckRadius, MapGenSettings.outbackTerrainCheckMinElevation, MapGenSettings.outbackTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                if (cpt++ > 100) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);

            int mx = random.nextInt(4) + 1;
            placeRingBuildings(mx, xp, yp, "alone", groupId, trCity, false, false, false, false);
            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(trCity);

            if (trCity.size() > 0) {
                //add house as attractor for connectivity

                if (random.nextInt(settings.remotePoiRoadOdds) == 0) {
                    Building pHouse = (Building) trCity.get(0); //only first
                    Node outCenter = new Node(pHouse.x + pHouse.halfWidth, pHouse.y + pHouse.halfHeight, 0, 0);
                    // placeBuildingAnchor always replaces the position passed to the Node
                    // constructor.
                    placeBuildingAnchor(outCenter, pHouse);
                    allCenters.add(outCenter);
                    outCenter.open = true;
                    outCenter.closed = true;
                    pHouse.isLocked = true;
                }
            }
        }


        //here we place the mountain houses
        for (int c = 0; c < settings.mountainHutCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();
            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.mountainTerrainCheckRadius, MapGenSettings.mountainTerrainCheckMinElevation, MapGenSettings.mountainTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                if (cpt++ > 100) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);

            int mx = random.nextInt(3) + 1;
            placeRingBuildings(mx, xp, yp, "mountain", groupId, trCity, false, false, false, false);
            //flatten the random buildings a bit
            heightMap.applyCityPlateaus(trCity);

            if (trCity.size() > 0) {  //add house as attractor for connectivity
                if (random.nextInt(settings.remotePoiRoadOdds) == 0) {
                    Building pHouse = (Building) trCity.get(0); //only first
                    Node outCenter = new Node(pHouse.x + pHouse.halfWidth, pHouse.y + pHouse.halfHeight, 0, 0);
                    placeBuildingAnchor(outCenter, pHouse);
                    allCenters.add(outCenter);
                    outCenter.open = true;
                    outCenter.closed = true;
                    pHouse.isLocked = true;
                }
            }
        }

        //here we place groups of scattered objects
        for (int c = 0; c < settings.smallLakeCount; c++) {
            int groupId = nextGroupId++;
            Vector trCity = new Vector();
            int xp = 0;
            int yp = 0;
            int cpt = 0;
            boolean bSuf = false;
            do {
                int[] point = randomPoint();
                xp = point[0];
                yp = point[1];

                bSuf = heightMap.canPlace(xp, yp, MapGenSettings.lakeTerrainCheckRadius, MapGenSettings.lakeTerrainCheckMinElevation, MapGenSettings.lakeTerrainCheckMaxElevation, MapGenSettings.mapBorder);

                if (cpt++ > 500) {//did not find any good center
                    bSuf = true;
                }
            } while (!bSuf);

            int mx = random.nextInt(4) + 4;
            placeScatteredPrefabs(mx, xp, yp, groupId, trCity);

            //flatten the random buildings a bit

            heightMap.applyCityPlateaus(trCity);
        }


        //here we place the player spawn points
        if (settings.playerSpawns != 4) {
            // For modes other than 4, each spawn first draws a point on ground at least
            // terrainBaseHeight - 1; modes 1, 2 and 3 then replace it with a point clear of all
            // centers or in a 300..500 ring around one, so the height-checked point is kept only
            // in the remaining modes. placeSpawnPoint then searches around the chosen point.
            for (int c = 0; c < settings.playerSpawnCount; c++) {
                int groupId = nextGroupId++;

                int xp = 0;
                int yp = 0;
                boolean bSuf = false;
                do {
                    int[] point = randomPoint();
                    xp = point[0];
                    yp = point[1];

                    // This loop has no limit, so some cell at terrainBaseHeight - 1 or higher must
                    // exist.
                    int h = heightMap.sampleHeight(xp, yp, 2);
                    if (h >= MapGenSettings.terrainBaseHeight - 1) {
                        bSuf = true;
                    }
                } while (!bSuf);

                if (settings.playerSpawns == 1) {
                    int[] point = randomPointClear(settlementCenters, outpostCenters, 1200);
                    xp = point[0];
                    yp = point[1];
                }
                if (settings.playerSpawns == 2 || settings.playerSpawns == 3) {
                    int[] point = randomPointInRing(settlementCenters, outpostCenters, 300);
                    xp = point[0];
                    yp = point[1];
                }

                placeSpawnPoint(xp, yp, groupId);
                // Mode 3 places one spawn point and leaves placeSettlements.
                if (settings.playerSpawns == 3)
                    return;
            }
        } else {
            // Mode 4 stacks each spawn on a random existing placement whose template is taller
            // than 4, 4 units above its top; the draw repeats until such a placement comes up, so
            // at least one must exist.
            for (int c = 0; c < settings.playerSpawnCount; c++) {
                int groupId = nextGroupId++;
                Building src = (Building) placements.get(random.nextInt(placements.size()));
                for (; src.site == null || src.site.height <= 4; )
                    src = (Building) placements.get(random.nextInt(placements.size()));

                Building dst = new Building(groupId);
                dst.x = src.x; //centercopy
                dst.y = src.y;
                dst.elevation = src.elevation + src.site.height + 4;
                dst.isSpawnPoint = true;
                placements.add(dst);
            }
        }
    }

    /**
     * Puts result at the midpoint of the footprint edge facing the group center the building was
     * placed around. (rotation - offset + 2 + 8) % 4 undoes rotationFor: offset 3, direction 1
     * gives rotation 2, and (2 - 3 + 10) % 4 = 1. Direction 2 (site at lower y) takes the high-y
     * edge, 0 the low-y edge, 1 (lower x) the high-x edge and 3 the low-x edge. Without a template
     * it stays 8 cells beyond the low-y edge.
     */
    private static void placeBuildingAnchor(Node result, Building p) {
        result.x = p.x;
        result.y = p.y - p.halfHeight - 8;
        if (p.site == null) {
            return;
        }
        int rot = (p.rotation - p.site.rotationOffset + 2 + 8) % 4;

        if (rot == 2) {
            result.x = p.x;
            result.y = p.y + p.halfHeight;
        }
        if (rot == 1) {
            result.y = p.y;
            result.x = p.x + p.halfWidth;
        }
        if (rot == 0) {
            result.x = p.x;
            result.y = p.y - p.halfHeight;
        }
        if (rot == 3) {
            result.y = p.y;
            result.x = p.x - p.halfWidth;
        }
    }

    /**
     * Does nothing unless roads are on and there are at least two nodes. Each node links to its
     * nearest nodes that are not closed, up to min(roadLinks, nodes - 1), and a closed node gets
     * exactly one; distances are straight-line. When no eligible node remains for a needed link it
     * throws, for example when every other node is closed.
     */
    private void connectCenters() {
        if (allCenters.size() > 1 && settings.roadsEnabled) {

            //first for each center sort according distances
            Iterator iter = allCenters.iterator();
            while (iter.hasNext()) {
                Node n1 = (Node) iter.next();

                int maxCons = Math.min(settings.roadLinks, allCenters.size() - 1);
                //only one outgoing connection
                if (n1.closed) {
                    maxCons = 1;
                }

                int consLinks = 0;
                // neighbors is rebuilt for each node and only keeps that node from choosing the
                // same target twice.
                n1.neighbors = new HashSet();
                // do/while makes at least one link even when roadLinks is 0.
                do {
                    double min = Double.MAX_VALUE;
                    Node nCloseS = null;

                    Iterator iter2 = allCenters.iterator();
                    while (iter2.hasNext()) {
                        Node n2 = (Node) iter2.next();
                        if (n1 != n2 && !n2.closed) {
                            if (!n1.neighbors.contains(n2)) {
                                int dx = n2.x - n1.x;
                                int dy = n2.y - n1.y;
                                double dist = Math.sqrt(dx * dx + dy * dy);
                                if (dist < min) {
                                    min = dist;
                                    nCloseS = n2;
                                }
                            }
                        }
                    }

                    if (nCloseS == null)
                        throw new RuntimeException("no other closest, should not happen!");

                    n1.neighbors.add(nCloseS);
                    n1.children.add(nCloseS);

                    consLinks++;
                } while (consLinks < maxCons);
            }

            //sew them together
            iter = allCenters.iterator();
            while (iter.hasNext()) {
                Node n1 = (Node) iter.next();
                Iterator iter2 = n1.children.iterator();
                while (iter2.hasNext()) {
                    Node n2 = (Node) iter2.next();
                    if (!n2.occupants.contains(n1)) {
                        n1.occupants.add(n2);


                        // from and to are set because rasterizeLayout groups routes by their to
                        // node.
                        Route con = new Route(n1.x, n1.y, n2.x, n2.y);
                        con.from = n1;
                        con.to = n2;
                        roads.add(con);
                    }
                }
            }
        }
    }

    /**
     * Builds the occupancy grid, indexed [x][y], from building rings, then routes and paints
     * roads. Values written here: 1 for randomly damaged empty cells (streetDamagedAsphalt or
     * streetDamagedGravel percent), 2 for ring cells of selected, grid-placed and hidden
     * buildings, 3 around destroyed buildings; a cell at 1 is never changed by later rings.
     * applyFootprints later stamps 1 over footprints.
     */
    private void rasterizeLayout() {
        occupancy = new int[settings.mapSize][settings.mapSize];

        int i, j, x, y;

        edgeWidth = MapGenSettings.streetWideAsphalt;


        roadMargin = MapGenSettings.streetExtendAsphalt;
        fenceDepth = MapGenSettings.streetWideGravel;

        clearance = MapGenSettings.streetExtendGravel;
        //main buildings
        Iterator iter = placements.iterator();
        while (iter.hasNext()) {
            Building bat = (Building) iter.next();

            // Spawn points and placements without a template get no ring.
            if (bat.isSpawnPoint || bat.site == null)
                continue;

            // Buildings placed on the quarter grid always have onQuarterGrid set and take this branch.
            // Ring-placed buildings use the selected, destroyed and hidden rings below.
            if (bat.onQuarterGrid) {
                //mark the strips along the outer sides of the quarter
                for (i = 0; i < 108; i++) {
                    for (j = 1; j <= 9; j++) {
                        x = 0;
                        y = 0;
                        if (bat.inTopLeftCorner) {
                            x = bat.x - bat.halfWidth - 8 + i;
                            y = bat.y - bat.halfHeight - j;
                        }
                        if (bat.inBottomLeftCorner) {
                            x = bat.x - bat.halfWidth - 8 + i;
                            y = bat.y + bat.halfHeight + j;
                        }
                        if (bat.inTopRightCorner) {
                            x = bat.x + bat.halfWidth + 8 - i;
                            y = bat.y - bat.halfHeight - j;
                        }
                        if (bat.inBottomRightCorner) {
                            x = bat.x + bat.halfWidth + 8 - i;
                            y = bat.y + bat.halfHeight + j;
                        }
                        // A cell at 1 stays 1; any other value becomes 2 when isValidSite accepts
                        // it for this building. Indexes are not range-checked here, so the strips
                        // must lie inside the map.
                        if (occupancy[x][y] == 0 && random.nextInt(100) < MapGenSettings.streetDamagedAsphalt)
                            occupancy[x][y] = 1;
                        if ((occupancy[x][y] != 1 || !bat.isHidden && occupancy[x][y] == 3)
                                && heightMap.isValidSite(bat, x, y, MapGenSettings.mapBorder))
                            occupancy[x][y] = 2;
                        if (bat.inTopRightCorner) {
                            y = bat.y - bat.halfHeight - 8 + i;
                            x = bat.x + bat.halfWidth + j;
                        }
                        if (bat.inBottomRightCorner) {
                            y = bat.y + bat.halfHeight + 8 - i;
                            x = bat.x + bat.halfWidth + j;
                        }
                        if (bat.inTopLeftCorner) {
                            y = bat.y - bat.halfHeight - 8 + i;
                            x = bat.x - bat.halfWidth - j;
                        }
                        if (bat.inBottomLeftCorner) {
                            y = bat.y + bat.halfHeight + 8 - i;
                            x = bat.x - bat.halfWidth - j;
                        }
                        if (occupancy[x][y] == 0 && random.nextInt(100) < MapGenSettings.streetDamagedAsphalt)
                            occupancy[x][y] = 1;
                        if ((occupancy[x][y] != 1 || !bat.isHidden && occupancy[x][y] == 3)
                                && heightMap.isValidSite(bat, x, y, MapGenSettings.mapBorder))
                            occupancy[x][y] = 2;
                    }
                }
            } else {
                //ring around selected buildings
                for (i = bat.x - bat.halfWidth - roadMargin; i <= bat.x + bat.halfWidth + roadMargin; i++) {
                    if (bat.isSelected) {

                        for (j = bat.y - bat.halfHeight - roadMargin; j <= bat.y + bat.halfHeight + roadMargin; j++) {

                            //ring for the whole base
                            boolean bExtra = false;

                            if (!settings.cityGridEnabled) {
                                if (j < bat.y - bat.halfHeight && j > bat.y - bat.halfHeight - edgeWidth)
                                    bExtra = true;
                                if (i < bat.x - bat.halfWidth && i > bat.x - bat.halfWidth - edgeWidth)
                                    bExtra = true;
                                if (j > bat.y + bat.halfHeight && j < bat.y + bat.halfHeight + fenceDepth && i > bat.x - bat.halfWidth - fenceDepth && i < bat.x + bat.halfWidth + fenceDepth)
                                    bExtra = true;
                                if (i > bat.x + bat.halfWidth && i < bat.x + bat.halfWidth + fenceDepth && j > bat.y - bat.halfHeight - fenceDepth && j < bat.y + bat.halfHeight + fenceDepth)
                                    bExtra = true;
                            } else {
                                if (j < bat.y - bat.halfHeight && j > bat.y - bat.halfHeight - edgeWidth)
                                    bExtra = true;
                                if (i < bat.x - bat.halfWidth && i > bat.x - bat.halfWidth - edgeWidth)
                                    bExtra = true;
                                if (j < bat.y - bat.halfHeight && j > bat.y - bat.halfHeight - fenceDepth)
                                    bExtra = true;
                                if (i < bat.x - bat.halfWidth && i > bat.x - bat.halfWidth - fenceDepth)
                                    bExtra = true;
                                if (j > bat.y + bat.halfHeight && j < bat.y + bat.halfHeight + fenceDepth && i > bat.x - bat.halfWidth - fenceDepth && i < bat.x + bat.halfWidth + fenceDepth)
                                    bExtra = true;
                                if (i > bat.x + bat.halfWidth && i < bat.x + bat.halfWidth + fenceDepth && j > bat.y - bat.halfHeight - fenceDepth && j < bat.y + bat.halfHeight + fenceDepth)
                                    bExtra = true;
                            }
                            if (bExtra) {
                                boolean bBuildable = heightMap.isValidSite(bat, i, j, MapGenSettings.mapBorder);
                                if (bBuildable) {
                                    // Damage applies only to empty cells; then any value other
                                    // than 1 becomes 2, so a selected ring turns earlier 3 cells
                                    // into 2.
                                    if (occupancy[i][j] == 0 && random.nextInt(100) < MapGenSettings.streetDamagedAsphalt)
                                        occupancy[i][j] = 1;
                                    if (occupancy[i][j] != 1) {
                                        occupancy[i][j] = 2;
                                    }
                                }
                            }
                        }
                    }
                }

                //ring around destroyed and hidden buildings
                for (i = bat.x - bat.halfWidth - clearance; i <= bat.x + bat.halfWidth + clearance; i++) {
                    if (bat.isDestroyed || bat.isHidden) {
                        for (j = bat.y - bat.halfHeight - clearance; j <= bat.y + bat.halfHeight + clearance; j++) {

                            //ring for the whole base
                            boolean bExtra = false;
                            if (j < bat.y - bat.halfHeight && j > bat.y - bat.halfHeight - fenceDepth)
                                bExtra = true;
                            if (i < bat.x - bat.halfWidth && i > bat.x - bat.halfWidth - fenceDepth)
                                bExtra = true;
                            if (j > bat.y + bat.halfHeight && j < bat.y + bat.halfHeight + fenceDepth && i > bat.x - bat.halfWidth - fenceDepth && i < bat.x + bat.halfWidth + fenceDepth)
                                bExtra = true;
                            if (i > bat.x + bat.halfWidth && i < bat.x + bat.halfWidth + fenceDepth && j > bat.y - bat.halfHeight - fenceDepth && j < bat.y + bat.halfHeight + fenceDepth)
                                bExtra = true;

                            if (bExtra) {
                                boolean bBuildable = heightMap.isValidSite(bat, i, j, MapGenSettings.mapBorder);
                                if (bBuildable) {
                                    if (occupancy[i][j] == 0 && random.nextInt(100) < MapGenSettings.streetDamagedGravel)
                                        occupancy[i][j] = 1;
                                    if (occupancy[i][j] != 1 && occupancy[i][j] != 2) {
                                        if (bat.isDestroyed)
                                            occupancy[i][j] = 3;
                                        if (bat.isHidden)
                                            occupancy[i][j] = 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (settings.roadsEnabled && roads.size() > 0) {
            //terrain heights as integer costs, transposed
            int[][] costs = new int[heightMap.settings.mapSize][heightMap.settings.mapSize];
            for (i = 0; i < heightMap.settings.mapSize; i++) {
                for (j = 0; j < heightMap.settings.mapSize; j++) {
                    costs[j][i] = (int) heightMap.heights[i][j];
                }
            }
            //raise the costs around the buildings
            iter = placements.iterator();
            while (iter.hasNext()) {
                Building p = (Building) iter.next();
                if (p.isSpawnPoint || p.isAnchored)
                    continue;
                for (x = p.x - p.radius - 8; x <= p.x + p.radius + 8; x++)
                    for (y = p.y - p.radius - 8; y <= p.y + p.radius + 8; y++) {
                        costs[x][y] += 50 + random.nextInt(10);
                    }
            }

            // Routing object: its width is mapSize, its size the number of coarse blocks per side,
            // and its own random supplies the cost noise below.
            Terrain t = new Terrain();
            int size = settings.mapSize;
            t.width = size;
            // The coarse grid samples the middle cell of each 16x16 block, e.g. block 3 reads cell
            // 56. Ground below terrainBaseHeight - 2 costs 1000..1999 and blocks outside the mask
            // 10000..10999, replacing the height; a block counts as occupied when its middle cell
            // has any occupancy mark.
            int grid = size / 16;
            //coarse 16x16 cells: costs and occupied flags
            int[][] coarseCosts = new int[size / 16][size / 16];
            boolean[][] coarseOccupied = new boolean[size / 16][size / 16];
            for (i = 0; i < grid; i++) {
                for (j = 0; j < grid; j++) {
                    coarseCosts[i][j] = costs[(i << 4) + 8][(j << 4) + 8];
                    if (coarseCosts[i][j] < MapGenSettings.terrainBaseHeight - 2) {
                        coarseCosts[i][j] = 1000 + t.random.nextInt(1000);
                    }
                    if (settings.maskEnabled && !buildableMask[(i << 4) + 8][(j << 4) + 8]) {
                        coarseCosts[i][j] = 10000 + t.random.nextInt(1000);
                    }
                    if (occupancy[(i << 4) + 8][(j << 4) + 8] > 0) {
                        coarseOccupied[i][j] = true;
                    }
                }
            }
            t.size = grid;

            // The first pass only counts nodes with at least one incoming route for the log; the
            // second routes each such node's incoming routes together to its coordinates, printing
            // a dot per node and the count every 25 nodes.
            int connected = 0;
            iter = allCenters.iterator();
            while (iter.hasNext()) {
                Node target = (Node) iter.next();
                Vector incoming = new Vector();
                Iterator iter2 = roads.iterator();
                while (iter2.hasNext()) {
                    Route route = (Route) iter2.next();
                    if (route.to == target) {
                        incoming.add(route);
                    }
                }
                if (incoming.size() > 0) {
                    connected++;
                }
            }
            Logger.log("... counting " + connected + " sheep ...");
            int done = 0;
            iter = allCenters.iterator();
            while (iter.hasNext()) {
                Node target = (Node) iter.next();
                Vector incoming = new Vector();
                Iterator iter2 = roads.iterator();
                while (iter2.hasNext()) {
                    Route route = (Route) iter2.next();
                    if (route.to == target) {
                        incoming.add(route);
                    }
                }
                if (incoming.size() > 0) {
                    Logger.logInline(".");
                    done++;
                    if (done % 25 == 0) {
                        Logger.logInline(String.valueOf(done));
                    }
                    t.routePaths(coarseCosts, coarseOccupied, incoming, target.x, target.y);
                }
            }
            Logger.log("OK");
            // Carving must follow routing, because it reads the points that routePaths fills in.
            // Routes left without points are skipped.
            carveRoads(roads);
            // paintRoads then writes the routed roads into occupancy, taking the mask and
            // featureGrid into account.
            t.paintRoads(roads, occupancy, settings, buildableMask, settings.featureGrid);
        }

    }

    /**
     * Sets the terrain under each building to its elevation, stamps footprints into occupancy and
     * collects water spawn points. Lakes are skipped only by the flattening; highway pieces and
     * spawn points are skipped by both passes.
     */
    private void applyFootprints() {
        Iterator iter;
        //first flatten ground under houses
        iter = placements.iterator();
        while (iter.hasNext()) {
            Building bat = (Building) iter.next();
            if (bat.isSpawnPoint || bat.isLake || bat.isAnchored)
                continue;
            // The flattened square covers 2 * radius + 2 cells starting radius + 1 below the
            // center, clipped to the map; with radius 10 at (500, 600) it spans x 489..510 and y
            // 589..610. heights is indexed [y][x].
            int x0 = bat.x - (bat.radius) - 1;
            int y0 = bat.y - (bat.radius) - 1;
            int width = (bat.radius << 1) + 2;
            int depth = (bat.radius << 1) + 2;
            float level = bat.elevation;
            for (int dy = 0; dy < depth; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    if (x0 + dx >= 0 && x0 + dx < heightMap.settings.mapSize && y0 + dy >= 0 && y0 + dy < heightMap.settings.mapSize) {
                        heightMap.heights[y0 + dy][x0 + dx] = level;
                    }
                }
            }
        }

        //write occupancy using smaller footprint
        iter = placements.iterator();
        // Footprints become 1 over the half-extent area after the rings were drawn, so they
        // override ring values; these loops are not range-checked.
        while (iter.hasNext()) {
            Building bat = (Building) iter.next();
            if (bat.isSpawnPoint || bat.isAnchored)
                continue;
            for (int x = bat.x - bat.halfWidth; x <= bat.x + bat.halfWidth; x++) {
                for (int y = bat.y - bat.halfHeight; y <= bat.y + bat.halfHeight; y++) {
                    occupancy[x][y] = 1;
                }
            }
        }

        //add water spawners where the terrain lies below water level
        lakeSpawners = new Vector();
        // Samples every 32 cells from 16 and adds a spawner where maxHeight with radius 3, clamped
        // to 0..255, lies below waterSpawnHeight; a 4096 map yields 128 by 128 samples. It runs
        // after flattening, so the leveled footprints count.
        for (int x = 16; x < settings.mapSize; x += 32) {
            for (int y = 16; y < settings.mapSize; y += 32) {
                int height = (int) Math.min(Math.max(0.0f, TerrainEditor.maxHeight(heightMap.heights, x, y, 3, heightMap.settings.mapSize, heightMap.settings.mapSize)), 255.0f);
                if (height < MapGenSettings.waterSpawnHeight) {
                    lakeSpawners.add(new Point(x, y));
                }
            }
        }
    }

    /**
     * Writes outputs in a fixed order: smoothed heightmap, optional gray or colored preview, then
     * occupancy PNG, prefabs, water sources, spawn points and map info. heights is set to null
     * once the preview has used it, so nothing after that may read it. XML coordinates put the
     * origin at the map center by subtracting mapSize / 2.
     */
    private void exportAll() throws IOException {
        Iterator iter;
        ConfigManager.applySmoothing(heightMap, settings.mapSize, settings.smoothingMode);
        Logger.log("exporting (1/3)");
        ConfigManager.exportHeightmap(settings.outputPath + MapGenSettings.dtmFileName, heightMap.heights, settings.mapSize);
        Logger.log("exporting (2/3)");
        String name = settings.outputPath + MapGenSettings.previewMapName;
        if (settings.previewSubfolder) {
            name = settings.outputPath + "preview/" + MapGenSettings.previewMapName;
        }
        if (MapGenSettings.previewMapVisible) {
            if (!MapGenSettings.previewRendered) {
                TerrainEditor.exportGrayMap(heightMap.heights, heightMap.settings.mapSize, heightMap.settings.mapSize, 255.0f, name, placements, occupancy, lakeSpawners);
            } else {
                TerrainEditor.exportColoredMap(heightMap.heights, heightMap.settings.mapSize, heightMap.settings.mapSize, 255.0f, name, placements, occupancy, lakeSpawners, settings.outputPath + MapGenSettings.biomesFileName);
            }
        }
        heightMap.heights = null;

        Logger.log("exporting (3/3)");

        // preview of occupancy
        String occ = settings.outputPath + MapGenSettings.splatFileName;
        writeOccupancyPng(occ, occupancy);

        Vector vData;
        vData = new Vector();
        vData.add("<prefabs>");
        iter = placements.iterator();
        while (iter.hasNext()) {
            Building bat = (Building) iter.next();
            if (bat.site == null)
                continue;

            // The exported position is the footprint's low corner, not its center: with mapSize
            // 4096, x 1000 and halfWidth 10 the x value is 1000 - 10 - 2048 = -1058; height is
            // elevation + 1 plus the template's yOffset.
            vData.add("<decoration type=\"model\" name=\"" + bat.site.name + "\" position=\"" + (bat.x - bat.halfWidth - settings.mapSize / 2) + "," + (bat.elevation + 1 + bat.site.yOffset) + "," + (bat.y - bat.halfHeight - settings.mapSize / 2) + "\" rotation=\"" + bat.rotation + "\" />");

        }
        vData.add("</prefabs>");
        writeLines(vData, settings.outputPath + MapGenSettings.prefabsFileName);

        //water sources
        vData = new Vector();
        vData.add("<WaterSources>");
        // Every water entry gets bounds spanning the whole map, from -mapSize / 2 to mapSize / 2
        // on both axes.
        int min = -settings.mapSize / 2;
        int max = settings.mapSize / 2;
        iter = placements.iterator();
        while (iter.hasNext()) {
            Building p = (Building) iter.next();
            // Lake placements add a source 2 below their elevation; the grid spawners from
            // applyFootprints follow at waterSpawnHeight.
            if (p.isLake) {
                vData.add(" <Water pos=\"" + (p.x - settings.mapSize / 2) + "," + (p.elevation - 2) + "," + (p.y - settings.mapSize / 2) + "\" minx=\"" + min + "\" maxx=\"" + max + "\" minz=\"" + min + "\" maxz=\"" + max + "\"/>");
            }
        }
        vData.add("<!-- spawners for large lakes -->");

        Iterator it2 = lakeSpawners.iterator();
        while (it2.hasNext()) {
            Point b = (Point) it2.next();
            vData.add(" <Water pos=\"" + (b.x - settings.mapSize / 2) + "," + MapGenSettings.waterSpawnHeight + "," + (b.y - settings.mapSize / 2) + "\" minx=\"" + min + "\" maxx=\"" + max + "\" minz=\"" + min + "\" maxz=\"" + max + "\"/>");
        }
        vData.add("</WaterSources>");
        writeLines(vData, settings.outputPath + MapGenSettings.waterInfoFileName);

        //spawnpoints
        vData = new Vector();
        vData.add("<spawnpoints>");

        iter = placements.iterator();
        while (iter.hasNext()) {
            Building p = (Building) iter.next();
            // Placements flagged isSpawnPoint are exported as spawnpoints.
            if (p.isSpawnPoint)
                vData.add("<spawnpoint position=\"" + (p.x - settings.mapSize / 2) + "," + (p.elevation + 1) + "," + (p.y - settings.mapSize / 2) + "\" rotation=\"0,79,0\"/>");
        }
        vData.add("</spawnpoints>");
        writeLines(vData, settings.outputPath + MapGenSettings.spawnPointsFileName);

        //write map info
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MapInfo><property name=\"Scale\" value=\"1\" /><property name=\"HeightMapSize\" value=\"" + settings.mapSize + "," + settings.mapSize + "\" /> <property name=\"Modes\" value=\"Survival,SurvivalSP,SurvivalMP,Creative\" /><property name=\"FixedWaterLevel\" value=\"false\" /><property name=\"RandomGeneratedWorld\" value=\"true\" /></MapInfo>";
        String sDest = settings.outputPath + MapGenSettings.mapInfoFileName;
        BufferedWriter pwriter = new BufferedWriter(new FileWriter(new File(sDest)));
        pwriter.write(text);
        pwriter.close();
    }

    /**
     * Returns a point keeping minDist from every city and town center, drawn inside one
     * 2048-square block chosen once per call, so mapSize must be at least 2048. bSuf means
     * rejected. Draws outside a mapBorder + 300 margin are redrawn uncounted; every 101 counted
     * draws, a failing draw shrinks minDist by 20, and at 20 or less the current point is taken.
     * From 700 that needs 34 shrinks. With no centers it returns a point inside a mapBorder + 100
     * margin.
     */
    private int[] randomPointClear(Vector cityCenters, Vector townCenters, double minDist) {
        int area = 2048;
        int areaX = random.nextInt(settings.mapSize / area);
        int areaY = random.nextInt(settings.mapSize / area);
        if (cityCenters.size() == 0 && townCenters.size() == 0) {
            int border2 = MapGenSettings.mapBorder + 100;
            int rx = random.nextInt(settings.mapSize - (border2 << 1)) + border2;
            int ry = random.nextInt(settings.mapSize - (border2 << 1)) + border2;
            return new int[]{rx, ry};
        } else {
            int xp = 0;
            int yp = 0;
            int cpt;
            cpt = 0;
            boolean bSuf;
            do {
                //pick a point in the chosen block that keeps minDist to all centers
                bSuf = true;
                // areaX << 11 is areaX * 2048, so with mapSize 4096 the block starts at 0 or 2048
                // on each axis.
                xp = random.nextInt(2048) + (areaX << 11);
                yp = random.nextInt(2048) + (areaY << 11);
                if (xp > MapGenSettings.mapBorder + 300 && yp > MapGenSettings.mapBorder + 300 && xp < settings.mapSize - MapGenSettings.mapBorder - 300 && yp < settings.mapSize - MapGenSettings.mapBorder - 300) {

                    bSuf = false;
                    Iterator iter = cityCenters.iterator();
                    while (iter.hasNext()) {
                        Node pt = (Node) iter.next();
                        int dx = pt.x - xp;
                        int dy = pt.y - yp;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist < minDist) {
                            bSuf = true;
                            break;
                        }
                    }
                    iter = townCenters.iterator();
                    while (iter.hasNext()) {
                        Node pt = (Node) iter.next();
                        int dx = pt.x - xp;
                        int dy = pt.y - yp;
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist < minDist) {
                            bSuf = true;
                            break;
                        }
                    }
                    //relax the distance after too many failed tries
                    if (++cpt > 100) {
                        cpt = 0;
                        if (bSuf)
                            minDist -= 20;
                        if (minDist <= 20) {
                            bSuf = false;
                        }
                    }
                }
            } while (bSuf);
            return new int[]{xp, yp};
        }

    }

    /**
     * Returns the first random point inside a mapBorder + 100 margin whose distance to at least
     * one city or town center lies strictly between minDist and minDist + 200; 500 gives a
     * 500..700 ring. Every 2001 draws a failing draw widens the outer bound by 10, and once it
     * exceeds mapSize that draw is taken as is. With no centers any margin point is returned.
     */
    private int[] randomPointInRing(Vector cityCenters, Vector townCenters, double minDist) {
        double MaxDist = minDist + 200;
        if (cityCenters.size() == 0 && townCenters.size() == 0) {
            int border2 = MapGenSettings.mapBorder + 100;
            int rx = random.nextInt(settings.mapSize - (border2 << 1)) + border2;
            int ry = random.nextInt(settings.mapSize - (border2 << 1)) + border2;
            return new int[]{rx, ry};
        } else {
            int xp = 0;
            int yp = 0;
            int cpt;
            cpt = 0;
            do {
                //pick a point between minDist and MaxDist of any center
                boolean bOK = false;

                int border2 = MapGenSettings.mapBorder + 100;
                xp = random.nextInt(settings.mapSize - (border2 << 1)) + border2;
                yp = random.nextInt(settings.mapSize - (border2 << 1)) + border2;

                bOK = false;
                Iterator iter = cityCenters.iterator();
                while (iter.hasNext()) {
                    Node pt = (Node) iter.next();
                    int dx = pt.x - xp;
                    int dy = pt.y - yp;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (dist < MaxDist && dist > minDist) {
                        bOK = true;
                        break;
                    }
                }
                iter = townCenters.iterator();
                while (iter.hasNext()) {
                    Node pt = (Node) iter.next();
                    int dx = pt.x - xp;
                    int dy = pt.y - yp;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    if (dist < MaxDist && dist > minDist) {
                        bOK = true;
                        break;
                    }
                }
                //widen the ring after too many failed tries
                if (++cpt > 2000) {
                    cpt = 0;
                    if (!bOK)
                        MaxDist += 10;
                    if (MaxDist > settings.mapSize) {
                        bOK = true;
                    }
                }
                if (bOK)
                    break;
            } while (true);
            return new int[]{xp, yp};
        }
    }


    /**
     * Searches a square around (xp, yp) for ground at least terrainBaseHeight - 1 (sampled with
     * radius 4) where canPlaceAt accepts a spawn with spacing 2; the half-size starts at 10 and
     * grows by 40 after every 51 failed draws. After 100000 draws canPlace, which gets no
     * placement list, may also accept. Coordinates are raised to at least 1, and the loop runs
     * until a site is found.
     */
    private void placeSpawnPoint(int xp, int yp, int groupId) {
        int bounds = 10;
        int attempts = 0;

        int cpt4 = 0;
        Building p;

        p = new Building(groupId);

        boolean bOK2 = false;

        do {
            // Offsets run from -bounds to bounds - 1, so with bounds 10 x2 lies in xp - 10 .. xp +
            // 9.
            int x2 = xp - bounds + random.nextInt(bounds << 1);
            int y2 = yp - bounds + random.nextInt(bounds << 1);
            if (x2 <= 0)
                x2 = 1;
            if (y2 <= 0)
                y2 = 1;
            bOK2 = false;
            attempts++;
            int h = heightMap.sampleHeight(x2, y2, 4);
            if (h >= MapGenSettings.terrainBaseHeight - 1) {

                if (attempts > 100000) {
                    if (p.canPlace(x2, y2, 0, settings, buildableMask))
                        bOK2 = true;
                }

                if (!bOK2 && p.canPlaceAt(x2, y2, 0, placements, settings, 2, buildableMask)) {
                    bOK2 = true;
                }

            }
            if (!bOK2) {
                cpt4++;
                if (cpt4 > 50) {
                    cpt4 = 0;
                    //increase search radius
                    bounds += 40;
                }
            } else {
                break;
            }
        } while (true);
        placements.add(p);
    }


    /**
     * Places up to tot buildings built from a size of 10..24 around (xp, yp) with spacing 30,
     * adding each to placements and vCity. The half-size starts at 10 and grows by 3 after every
     * 51 failed draws, reset on success; the search stops when tot are placed, when the half-size
     * reaches 50 (after 14 growths) or after 10000 draws, so fewer may be placed.
     */
    private void placeScatteredPrefabs(int tot, int xp, int yp, int groupId, Vector vCity) {
        int bounds = 10;
        int attempts = 0;

        int cpt2 = 0;
        int cpt4 = 0;
        boolean bOK = false;
        Building p;
        do {
            int size = 10 + random.nextInt(15);
            p = new Building(size, groupId);
            bOK = false;
            do {
                int x2 = xp - bounds + random.nextInt(bounds << 1);
                int y2 = yp - bounds + random.nextInt(bounds << 1);
                if (x2 <= 0)
                    x2 = 1;
                if (y2 <= 0)
                    y2 = 1;
                if (++attempts > 10000)
                    return;

                if (p.canPlaceAt(x2, y2, 0, placements, settings, 30, buildableMask)) {
                    bOK = true;
                    placements.add(p);

                    vCity.add(p);
                    cpt4 = 0;
                    cpt2++;
                }

                if (++cpt4 > 50) {
                    cpt4 = 0;
                    //increase search radius
                    bounds += 3;
                }
            } while (!bOK && bounds < 50);
        } while (cpt2 < tot && bounds < 50);
    }

    /**
     * Places tot buildings of the given type on a 50-cell grid around (xp, yp), each pushed
     * against a cell edge and rotated from its cell's parity, and flags them onQuarterGrid with
     * one corner for rasterizeLayout. The cell range d starts at 1 and grows after every 41 failed
     * tries; a try fails when the sampled height differs from the center's by more than 5 or
     * canPlaceAt rejects. After 1001 tries in total it returns with what it placed.
     */
    private void placeSettlementBuildings(
            int tot, int xp, int yp, String strType, int groupId,
            Vector vCity, boolean bSelected, boolean bFake, boolean bNone, boolean bAlignWall) {
        if (MapGenSettings.scenarioNoPois) {
            if (!strType.equalsIgnoreCase("trader"))
                return;
        }

        if (MapGenSettings.scenarioNoPois) {
            if (!strType.equalsIgnoreCase("trader"))
                return;
        }


        // The expression parses as ((k - 1) * 50) << 1, shifting each axis by -100, 0 or +100.
        if (bAlignWall) {
            //move the center by one quarter in each direction at random
            xp += ((random.nextInt(3)) - 1) * 50 << 1;
            yp += ((random.nextInt(3)) - 1) * 50 << 1;
        }


        PoiTemplate prefab = null;

        int h = heightMap.sampleHeight(xp, yp, 10);
        int d = 1; //start at center with small radius
        int cpt = 0;
        int cpt2 = 0;
        int cpt4 = 0;


        Building p;
        do {
            prefab = pickPrefab(strType, vCity);
            p = new Building(prefab, groupId);

            if (bSelected)
                p.isSelected = true;
            else if (bFake)
                p.isHidden = true;

            boolean bOK = false;
            do {

                // x and y range from -d + 1 to d, so d 1 gives cell 0 or 1 on each axis.
                int x = d - random.nextInt(d << 1);
                int y = d - random.nextInt(d << 1);

                int x2 = x * 50;
                int y2 = y * 50;

                boolean xEven = false;
                boolean yEven = false;
                if ((x) % 2 == 0)
                    xEven = true;
                if ((y) % 2 == 0)
                    yEven = true;

                // Even x gives 3 and odd x 1; with probability one half y parity decides instead,
                // even y 0 and odd y 2. Unlike rotationFor, no half turn is added.
                int r = 0;
                if (xEven)
                    r = 3;
                else
                    r = 1;

                if (random.nextInt(2) == 0)
                    if (yEven)
                        r = 0;
                    else
                        r = 2;

                int finalRotation = (r + p.site.rotationOffset + 8) % 4;

                p.setRotation(finalRotation);

                //we move the center along the wall
                if (!xEven)
                    x2 = x2 + (-20 + p.halfWidth);
                if (xEven)
                    x2 = x2 + 20 - p.halfWidth;

                //we move the center along the wall
                if (!yEven)
                    y2 = y2 + (-20 + p.halfHeight);

                if (yEven)
                    y2 = y2 + 20 - p.halfHeight;

                x2 = xp + x2;
                y2 = yp + y2;

                //corner of the quarter the building sits in
                p.inBottomRightCorner = false;
                p.inBottomLeftCorner = false;
                p.inTopRightCorner = false;
                p.inTopLeftCorner = false;
                // Parity sets exactly one corner flag, which picks the two sides of the street
                // strips in rasterizeLayout; negative odd values count as odd since -1 % 2 is -1.
                if (xEven && yEven)
                    p.inBottomRightCorner = true;
                if (!xEven && yEven)
                    p.inBottomLeftCorner = true;
                if (xEven && !yEven)
                    p.inTopRightCorner = true;
                if (!xEven && !yEven)
                    p.inTopLeftCorner = true;
                p.onQuarterGrid = true;

                // cpt counts tries across all buildings of the call, so the 1001st try ends the
                // call even after earlier buildings found room.
                if (++cpt > 1000) {
                    return;
                }
                if (Math.abs(heightMap.sampleHeight(x2, y2, 10) - h) > 5) {
                    bOK = false;
                } else {
                    if (p.canPlaceAt(x2, y2, finalRotation, placements, settings, MapGenSettings.minDistOtherSettlement, buildableMask)) {
                        bOK = true;
                        placements.add(p);
                        vCity.add(p);
                        cpt4 = 0;
                        cpt2++;
                    }
                }

                if (++cpt4 > 40) {
                    //increase search area to find valid building site
                    cpt4 = 0;
                    d++;
                }
            } while (!bOK);
        } while (cpt2 < tot);
    }

    /**
     * Places tot buildings of the given type at random spots in a square of half-size d around
     * (xp, yp); d starts at 10 and grows by 1 after every 31 failed tries. Each building faces the
     * center, its direction taken from the dominant axis of its offset and passed through
     * rotationFor. A try fails when the sampled height differs from the center's by more than maxH
     * or canPlaceAt rejects; after 10001 tries the call returns. With scenarioNoPois only traders
     * are placed.
     */
    private void placeRingBuildings(
            int tot, int xp, int yp, String strType, int groupId,
            Vector vCity, boolean bSelected, boolean bFake, boolean bNone, boolean allowFallOf) {
        int h = heightMap.sampleHeight(xp, yp, 10);
        if (MapGenSettings.scenarioNoPois) {
            if (!strType.equalsIgnoreCase("trader"))
                return;
        }
        int d = 10;
        int cpt = 0;
        int cpt2 = 0;
        int cpt4 = 0;

        int maxH = 5;
        if (strType.equalsIgnoreCase("trader"))
            maxH = 15;
        Building p;
        do {
            p = new Building(pickPrefab(strType, vCity), groupId);

            if (bSelected)
                p.isSelected = true;
            else if (bFake)
                p.isHidden = true;
            else if (bNone)
                p.isDestroyed = true;

            boolean bOK = false;
            do {
                // Offsets run from -d to d - 1; coordinates below 1 become 1.
                int x = xp - d + random.nextInt(d << 1);
                int y = yp - d + random.nextInt(d << 1);

                if (x <= 0)
                    x = 1;
                if (y <= 0)
                    y = 1;
                if (++cpt > 10000) {
                    return;
                }

                //rotation from the side of the center the site lies on
                int rot = 0;
                if (y <= yp) {
                    rot = 2;
                }
                if (y > yp) {
                    rot = 0;
                }

                if (Math.abs(y - yp) < Math.abs(x - xp)) {
                    if (x <= xp) {
                        rot = 1;
                    }
                    if (x > xp) {
                        rot = 3;
                    }
                }

                rot = rotationFor(rot, p.site);

                //stay near the average height of the center
                if (Math.abs(heightMap.sampleHeight(x, y, 10) - h) > maxH) {
                    bOK = false;
                } else {
                    if (p.canPlaceAt(x, y, rot, placements, settings, MapGenSettings.minDistOtherSettlement, buildableMask)) {
                        bOK = true;
                        placements.add(p);
                        vCity.add(p);
                        cpt4 = 0;
                        cpt2++;
                    }
                }

                if (++cpt4 > 30) {
                    cpt4 = 0;
                    //increase search radius
                    d++;
                }
            } while (!bOK);
        } while (cpt2 < tot);

    }

    /**
     * Draws templates at random until one has postype in its category (any template when postype
     * is null), skipping used unique templates and, during the first five matching draws of each
     * outer try, any used template. The first 199 outer tries also reject templates already in
     * vCity, so a group repeats templates only when it runs short. It loops without limit while
     * nothing matches, so the type must exist. The pick is recorded in usedPrefabs.
     */
    private PoiTemplate pickPrefab(String postype, Vector vCity) {
        PoiTemplate prefab = null;
        int tries = 0;
        do { //find a suitable prefab not already used IN THE VILLAGE
            int cpt = 0;
            do { //find a prefab of the type, avoiding used ones for the first tries
                prefab = (PoiTemplate) prefabs.get(random.nextInt(prefabs.size()));
                if (prefab.category.contains("unique") && usedPrefabs.contains(prefab)) {
                    prefab = null;
                } else if (postype == null || prefab.category.contains(postype.toLowerCase())) {
                    //now prefab is valid
                    if (cpt < 5 && usedPrefabs.contains(prefab))
                        prefab = null;
                    cpt++;
                } else {
                    prefab = null;
                }
            } while (prefab == null);

            if (++tries < 200) {
                Iterator iter8 = vCity.iterator();
                while (iter8.hasNext()) {
                    Building pb = (Building) iter8.next();
                    if (pb.site == prefab) {
                        prefab = null;
                        break;
                    }
                }
            }

        } while (prefab == null);
        if (!usedPrefabs.contains(prefab))
            usedPrefabs.add(prefab);
        return prefab;
    }


    /**
     * Returns the first template in list order whose category contains the type, or null; because
     * the match is a substring, "highway" also matches a category holding "highwayclutter".
     */
    private PoiTemplate findFirstPrefab(String postype) {
        PoiTemplate prefab = null;

        Iterator iter = prefabs.iterator();
        while (iter.hasNext()) {
            prefab = (PoiTemplate) iter.next();
            if (prefab.category.contains(postype.toLowerCase())) {
                return prefab;
            }
        }
        return null;
    }

    /**
     * Collects every template whose category contains the type and returns one chosen uniformly,
     * or null when none match.
     */
    private PoiTemplate pickRandomPrefabOfType(String postype) {
        PoiTemplate prefab = null;

        Vector choices = new Vector();
        Iterator iter = prefabs.iterator();
        while (iter.hasNext()) {
            prefab = (PoiTemplate) iter.next();
            if (prefab.category.contains(postype.toLowerCase())) {
                choices.add(prefab);
            }
        }

        if (choices.size() == 0)
            return null;

        PoiTemplate choice = (PoiTemplate) choices.get(random.nextInt(choices.size()));
        return choice;
    }

    //true if any prefab carries the tag
    private boolean hasPrefabType(String postype, boolean quiet) {
        Iterator iter = prefabs.iterator();
        while (iter.hasNext()) {
            PoiTemplate prefab = (PoiTemplate) iter.next();

            if (prefab.category.contains(postype.toLowerCase())) {
                return true;
            }
        }
        // quiet suppresses the warning for optional tags such as the custom settlement ones.
        if (!quiet)
            Logger.log("Warning: prefab list does not contain POIs of type " + postype);
        return false;
    }

    /**
     * Writes each string followed by "\n" with FileWriter's default charset, replacing any
     * existing file.
     */
    private static void writeLines(Vector vec, String sDest) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(sDest)));
        String crLf = "\n";
        Iterator iter = vec.iterator();
        while (iter.hasNext()) {
            String node = (String) iter.next();
            writer.write(node + crLf);
        }
        writer.close();
    }

    /**
     * Overwrites the last 32 bytes of b in place with 32 random decimal digits as text and returns
     * the same array. b must hold at least 32 bytes or arraycopy throws; the digits take one byte
     * each in ASCII-compatible default charsets.
     */
    private static byte[] stampRandomKey(byte[] b) {

        Random random = new Random();
        String rand = "";
        for (int i = 0; i < 32; i++) {
            rand += "" + random.nextInt(10);
        }

        byte[] rawBytes = rand.getBytes();
        System.arraycopy(rawBytes, 0, b, b.length - 32, 32);
        return b;
    }

    /**
     * Fills a four-byte-per-pixel image from the occupancy grid and writes it as PNG; write errors
     * are printed, not thrown. Pixel n reads column n % mapSize and flips rows, so image row r
     * shows y = mapSize - 1 - r; with 4096, byte offset 4 * 4097 is pixel 4097, column 1, y 4094.
     * Values 2 and 4 set one byte, 3 another, and all others stay zero.
     */
    private void writeOccupancyPng(String filename, int[][] occupancyMap) {
        BufferedImage img = new BufferedImage(settings.mapSize, settings.mapSize, 6);
        byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < data.length; i += 4) {
            int flag = occupancyMap[(i / 4) % settings.mapSize][settings.mapSize - 1 - (i / 4) / settings.mapSize];
            byte red = 0;
            byte green = 0;
            if (flag == 3)
                red = (byte) 255;
            if (flag == 2)
                green = (byte) 255;
            if (flag == 4)
                green = (byte) 255;

            data[i + 0] = (byte) 0;
            data[i + 1] = (byte) 0;
            data[i + 2] = (byte) red;
            data[i + 3] = (byte) green;
        }
        try {
            ImageIO.write(img, "png", new File(filename));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each routed road a smooth level profile and presses it into the terrain. Each point
     * first gets the local average height, or the level already stored in coarseGrid for its 16x16
     * block, which then fixes the point, never below terrainBaseHeight. Non-fixed inner points are
     * relaxed 100 times toward their neighbours, and each route stores its levels in empty
     * coarseGrid blocks, so routes later in the list match earlier ones where they cross.
     */
    private void carveRoads(Vector routes) {
        //carve the roads
        Iterator iter = routes.iterator();
        while (iter.hasNext()) {

            Route route = (Route) iter.next();
            if (route.points == null) {
                Logger.log("road has no path!");
                continue;
            }
            TerrainEditor e = heightMap;
            Route con = route;
            Iterator iter2 = con.points.iterator();
            while (iter2.hasNext()) {
                Waypoint pt = (Waypoint) iter2.next();

                float avg = TerrainEditor.averageHeight(e.heights, pt.x, pt.y, e.settings.roadSmoothScan, e.settings.mapSize, e.settings.mapSize);
                float agv2 = 0;
                agv2 = e.coarseGrid[pt.y / 16][pt.x / 16];

                float min = avg;
                if (agv2 > 0) {
                    min = agv2; //keep the level stored for this cell
                    pt.selected = true;
                }
                if (min < MapGenSettings.terrainBaseHeight) {
                    min = MapGenSettings.terrainBaseHeight;
                }
                // pt.width carries the level and pt.height serves as scratch for the neighbour
                // mean during smoothing.
                pt.width = min;
            }
            int passes = 100;
            if (con.points.size() >= 3) {
                for (int i = 0; i < passes; i++) {
                    for (int z = 1; z < con.points.size() - 1; z++) {
                        Waypoint left = (Waypoint) con.points.get(z - 1);
                        Waypoint right = (Waypoint) con.points.get(z + 1);
                        Waypoint pt = (Waypoint) con.points.get(z);
                        if (pt.selected)
                            continue;
                        // Each pass computes all neighbour means from the previous levels before
                        // blending 20 % of the mean into each level, while the two ends never
                        // change; a level of 60 between neighbours 50 and 54 becomes 0.2 * 52 +
                        // 0.8 * 60 = 58.4.
                        pt.height = (float) (left.width + right.width) / 2.0f;
                    }

                    for (int z = 1; z < con.points.size() - 1; z++) {
                        Waypoint pt = (Waypoint) con.points.get(z);
                        if (pt.selected)
                            continue;

                        pt.width = 0.2f * pt.height + 0.8f * pt.width;
                    }
                }
            }
            //store the averaged size back to the coarse field to have smoots transitions when crossing over
            iter2 = con.points.iterator();
            while (iter2.hasNext()) {
                Waypoint pt = (Waypoint) iter2.next();
                if (e.coarseGrid[pt.y / 16][pt.x / 16] <= 0) {
                    e.coarseGrid[pt.y / 16][pt.x / 16] = pt.width;
                }
            }
        }

        //flatten the road corridor
        iter = routes.iterator();
        while (iter.hasNext()) {

            Route route = (Route) iter.next();

            TerrainEditor e = heightMap;
            boolean[][] buildable = buildableMask;
            int[][] sharedColor = settings.featureGrid;
            Route con = route;
            if (con.points == null) {
                Logger.log("road has no path!");
                continue;
            }
            // last advances only on painted points, so a skipped point (outside the mask or in a
            // block marked 4) makes the next segment interpolate across the gap.
            Waypoint last = null;
            Iterator iter2 = con.points.iterator();
            while (iter2.hasNext()) {
                Waypoint pt = (Waypoint) iter2.next();

                //skip points outside the region mask
                if (e.settings.maskEnabled && !buildable[pt.x][pt.y]) {
                    continue;
                }

                if (sharedColor != null) {
                    // featureGrid has one entry per 8x8 block. Points in blocks marked 4 are left
                    // unpainted.
                    if (sharedColor[pt.x / 8][pt.y / 8] == 4) {
                        //do not harm bridges
                        continue;
                    }
                }

                float min = pt.width;
                int dx, dy;
                if (last != null) {

                    dx = pt.x - last.x;
                    dy = pt.y - last.y;

                    float differenceHeight = min - last.width;
                    float step = 0.25f;

                    //interpolate between the previous and this point
                    for (float v = step; v < 1; v += step) {
                        float xi = (float) last.x + (dx * v);
                        float yi = (float) last.y + (dy * v);
                        float hi = last.width + (differenceHeight * v);
                        e.paintHeight((int) xi, (int) yi, e.settings.roadSmoothOuter, e.settings.roadSmoothInner, hi);
                    }
                }

                e.paintHeight(pt.x, pt.y, e.settings.roadSmoothOuter, e.settings.roadSmoothInner, min);
                last = pt;
            }
        }
    }
}
