/*
 * Shapes a square heightmap for map generation. It turns a mask image into a Level with spawn
 * waypoints and a free-cell grid, levels the terrain under buildings and along rows and columns,
 * tests candidate sites, and writes debug PNGs. The instance methods share the heights, blocked
 * and coarseGrid arrays, index them [y][x] and bound their scans by settings.mapSize; coarseGrid
 * holds one value per 16x16 block of cells. Those arrays start out unset, so the caller must
 * assign them before calling the shaping methods. applyCityPlateaus stores each building's shared
 * height in elevation, which isValidSite reads, so it has to run before those checks. The static
 * helpers and exporters work only on the arrays passed to them.
 */
package nitrogen.map;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import nitrogen.gui.Logger;
import nitrogen.gui.MapGenSettings;
import nitrogen.terraingen.ToolImageProcessor;

public final class TerrainEditor
{
    /**
     * Supplies mapSize, which bounds every scan in the instance methods and sets the size of the
     * grid built by loadMask.
     */
    public MapGenSettings settings = null;
    String name;
    boolean dirty = false;
    /**
     * Indexed [y][x]. Bounds checks use mapSize for both axes, so the array must be at least
     * mapSize by mapSize.
     */
    public float[][] heights;
    /**
     * Indexed [y][x]. reserveArea sets cells to true, and paintHeight leaves true cells alone.
     */
    public boolean[][] blocked;
    /**
     * One cell per 16x16 block, addressed as [fy / 16][fx / 16]. It must hold at least (mapSize -
     * 1) / 16 + 1 entries per axis. blendEdge, fillPlateau and reserveArea write it, so it has to
     * be allocated before any of them runs.
     */
    public float[][] coarseGrid = null;

    /**
     * Unseeded and shared by blendEdge and fillPlateau for their jitter, so repeated runs give
     * slightly different terrain.
     */
    private Random random = new Random();

    public TerrainEditor(MapGenSettings s)
    {
        // Only stores the settings. heights, blocked and coarseGrid are left for the caller to
        // assign.
        this.settings = s;
    }


    public final Level loadMask(String mask)
    {
        // TYPE_4BYTE_ABGR stores each pixel as four bytes in the order alpha, blue, green, red. So
        // offset 0 is alpha, 2 is green and 3 is red, and blue is never tested.
        BufferedImage maskImage = ToolImageProcessor.loadImage(mask, BufferedImage.TYPE_4BYTE_ABGR);
        // Rejects masks that are not square or are narrower than 8 pixels. A mask of any other
        // width is rescaled to mapSize further down.
        if(maskImage.getWidth() != maskImage.getHeight() || maskImage.getWidth() < 8)
        {
            throw new RuntimeException("imported mask dimension not sqare " + maskImage.getWidth() + " x " + maskImage.getHeight());
        }
        
        Level mergedMaskLevel = new Level();
        final int maskMaxSize = maskImage.getWidth();
        // Converts a mask pixel to map cells. For example, a 256-pixel mask on a 1024 map gives
        // 4.0, so mask pixel (10, 3) becomes a waypoint at (40, 12).
        final float maskStepPixels = ((float)settings.mapSize) / maskMaxSize;
        
        int yi = 0;
        // getData returns the raster's own backing array, so clearing alpha in this loop changes
        // the image that is rescaled and read again below.
        final byte[] maskData = ((DataBufferByte)maskImage.getRaster().getDataBuffer()).getData();
        for(int y = 0; y < maskMaxSize; y++)
        for(int x = 0; x < maskMaxSize; x++)
        {
            // marker pixels are cleared so they count as free
            if((maskData[yi * 4 + 3] & 0xFF) == 255 && (maskData[yi * 4 + 2] & 0xFF) == 0 && (maskData[yi * 4] & 0xFF) >= 20)
            {
                // Red 255, green 0 and alpha of at least 20 marks a city spawn, which is added to
                // entries.
                Logger.log("Detected city spawn at " + (x * maskStepPixels) + " " + (y * maskStepPixels));
                mergedMaskLevel.entries.add(new Waypoint((int)(x * maskStepPixels), (int)(y * maskStepPixels)));
                
                maskData[yi * 4] = 0;
            }
            // Green 255, red 0 and alpha of at least 20 marks a town spawn, which goes to exits. A
            // pixel cannot match both this test and the one above, because red must be 255 for one
            // and 0 for the other.
            if((maskData[yi * 4 + 2] & 0xFF) == 255 && (maskData[yi * 4 + 3] & 0xFF) == 0 && (maskData[yi * 4] & 0xFF) >= 20)
            {
                Logger.log("Detected town spawn at " + (x * maskStepPixels) + " " + (y * maskStepPixels));
                mergedMaskLevel.exits.add(new Waypoint((int)(x * maskStepPixels), (int)(y * maskStepPixels)));
                
                maskData[yi * 4] = 0;
            }
            // Red and green both at 255 only has its alpha cleared. No waypoint is recorded for
            // it.
            if((maskData[yi * 4 + 2] & 0xFF) == 255 && (maskData[yi * 4 + 3] & 0xFF) == 255 && (maskData[yi * 4] & 0xFF) >= 20)
            {
                maskData[yi * 4] = 0;
            }
            // Row-major counter that matches the y-outer, x-inner loop order, so yi * 4 addresses
            // pixel (x, y).
            yi++;
        }
        
        
        // rescale to the map size
        if(maskImage.getWidth() != settings.mapSize)
        {
            // The scaled copy uses the same ABGR type, so the DataBufferByte cast and the alpha
            // offset below still hold.
            BufferedImage mask2 = new BufferedImage(settings.mapSize, settings.mapSize, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2 = (Graphics2D)mask2.getGraphics();
            g2.drawImage(maskImage, 0, 0, settings.mapSize, settings.mapSize, null);
            maskImage = mask2;
        }

        final byte[] data = ((DataBufferByte)maskImage.getRaster().getDataBuffer()).getData();
        
        // Indexed [x][y]. True marks a free cell, meaning its alpha is below 20.
        final boolean[][] mask2 = new boolean[settings.mapSize][settings.mapSize];

        int free = 0;
        int blocked = 0;
        int i = 0;
        for(int y = 0; y < settings.mapSize; y++)
        for(int x = 0; x < settings.mapSize; x++)
        {
            // Offset 0 of each four-byte ABGR pixel is alpha. i walks the pixels in row-major
            // order, just as yi did above.
            int a = data[i*4] & 0xFF;
            i++;
            if(a < 20)
            {
                mask2[x][y] = true;
                free++;
            }
            else
            {
                mask2[x][y] = false;
                blocked++;
            }
        }
        
        // The Level receives the free-cell grid together with the spawn waypoints collected before
        // rescaling.
        mergedMaskLevel.blocked = mask2;
        
        Logger.log("mask free pixel count: " + free + "  blocked: " + blocked);
        return mergedMaskLevel;
    }

    

    /**
     * Levels every building in the vector to one shared height, then sinks a plateau for each
     * leading building that has isLake set. With an empty vector the average is 0/0 = NaN,
     * Math.round gives 0, and the height falls back to terrainBaseHeight.
     */
    public final void applyCityPlateaus(Vector outerBuildings)
    {
        // average height around the buildings
        float availableRndZones = 0;
        for(Building b : (Vector<Building>)outerBuildings)
        {
            // Adds up the mean height of each building's halfSize disc. For example, means of 12.4
            // and 15.0 sum to 27.4 and then average to 13.7, which rounds to 14.
            availableRndZones += averageHeight(heights, b.x, b.y, b.halfSize, settings.mapSize, settings.mapSize);
        }
        
        availableRndZones /= outerBuildings.size();

        // flatten the area around each building to the common height
        final int mapHeightLevel = Math.round(availableRndZones);
        // The shared height is never below terrainBaseHeight. It is stored in b.elevation, and
        // isValidSite later compares terrain against that value.
        final int outerZoneHeight = Math.max(MapGenSettings.terrainBaseHeight, mapHeightLevel);

        // First pass over all buildings. Each one gets the same flat height, and where zones
        // overlap the later building's blend replaces the earlier one's.
        for(Iterator<Building> it = outerBuildings.iterator(); it.hasNext();)
        {
            Building b = it.next();
            b.elevation = outerZoneHeight;
            
            // 1.42 roughly covers the corner of a square with this half size. For example,
            // halfSize 10 gives an inner radius of 14.2 plus lotSmoothInner.
            float scaledSize = b.halfSize * 1.42f;
            int radiusInner = (int)(scaledSize + MapGenSettings.lotSmoothInner);
            // bradius is the outer edge of the blend ring, so the ring is lotSmoothOuter wide,
            // measured from radiusInner.
            int bradius = (int)(radiusInner + MapGenSettings.lotSmoothOuter);
            // Quarter-grid or selected buildings use the offset pair instead of the scale pair for
            // both the inner radius and the blend width.
            if(b.onQuarterGrid || b.isSelected)
            {
                radiusInner = (int)(scaledSize + MapGenSettings.lotCitySmoothInner);
                bradius = (int)(radiusInner + MapGenSettings.lotCitySmoothOuter);
            }


            final int radius = bradius;

            // blendEdge also writes outerZoneHeight into coarseGrid for every cell inside
            // radiusInner.
            blendEdge(heights, b.x, b.y, radius, radiusInner, outerZoneHeight, settings.mapSize, settings.mapSize); // fill in the entire zone area
        }
        
        // plateaus slightly below the common height, up to the first building without the flag
        Random random = new Random();
        for(Iterator<Building> it = outerBuildings.iterator(); it.hasNext();)
        {
            Building b = it.next();
            // Order matters here: processing stops at the first building without isLake, and any
            // lake markers after it are left untouched.
            if(!b.isLake)
            {
                break;
            }
            
            // Sinks the plateau 4 to 6 below the shared height. For example, a shared height of 14
            // gives 10, 9 or 8.
            float zoneHeight = outerZoneHeight - random.nextInt(3) - 4;
            // The plateau is flat out to half of halfSize and blends back to the existing terrain
            // at halfSize.
            fillPlateau(heights, b.x, b.y, b.halfSize, (int)(b.halfSize * 0.5), zoneHeight, settings.mapSize, settings.mapSize); // fill in the entire zone area
            
            // Runs after fillPlateau. Its coarse radius, 1.8 * halfSize + 10, covers the plateau's
            // inner disc, so those coarse cells end up holding outerZoneHeight rather than the
            // sunken plateau height.
            reserveArea(b.x, b.y, (int)(b.halfSize * 1.8), outerZoneHeight);
        }
        
    }
    
    private void reserveArea(int cx, int cy, int radius, float height)
    {
        // Scans from cx - radius up to cx + radius - 1. Cells at exactly +radius on either axis
        // are outside the loop, even though their distance passes the test.
        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= settings.mapSize || fy < 0 || fy >= settings.mapSize)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                            + ((cy - y) * (cy - y)));

                if(dist <= radius)
                {
                    // A blocked cell is later skipped by paintHeight.
                    blocked[fy][fx] = true;
                }
            }
        }
        
        // The coarse grid is stamped over a disc 10 cells wider than the blocked one.
        radius += 10;
        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= settings.mapSize || fy < 0 || fy >= settings.mapSize)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                            + ((cy - y) * (cy - y)));

                if(dist <= radius)
                {
                    // Several fine cells share each coarse cell, so the value is written
                    // repeatedly. Every write is the same height.
                    coarseGrid[fy / 16][fx / 16] = height;
                }
            }
        }
    }
    
    /**
     * Skips blocked cells. Inside radiusInner it sets the height outright. In the ring out to
     * radius it blends from the target height at the inner edge to the existing height at the
     * outer edge. That blend is then mixed in by only the roadSideSmoothingStrength fraction.
     */
    public final void paintHeight(int cx, int cy, int radius, int radiusInner, float height)
    {
        // The painted height is never below terrainBaseHeight.
        if(height < MapGenSettings.terrainBaseHeight)
        {
            height = MapGenSettings.terrainBaseHeight;
        }
        // When radius equals radiusInner, ddiff is 0 and the ring test below is never true, so the
        // division result is never used.
        float ddiff = radius - radiusInner;
        
        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= settings.mapSize || fy < 0 || fy >= settings.mapSize)
                {
                    continue;
                }

                // Cells reserved by reserveArea keep their height.
                if(blocked[fy][fx])
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                                        + ((cy - y) * (cy - y)));

                if(dist <= radiusInner)
                {
                    heights[fy][fx] = height;
                }
                else
                {
                    float diff = (float)dist - radiusInner;
                    // interp is 0 at the inner edge and 1 at radius. For example, radius 10,
                    // radiusInner 6 and dist 8 give interp 0.5, so newHeight is the midpoint of
                    // the old and target heights.
                    float interp = diff / ddiff;
                    
                    if(dist <= radius)
                    {
                        float newHeight = heights[fy][fx] * interp + (height * (1 - interp));
                        // Only the roadSideSmoothingStrength share of the blended value is
                        // applied. A strength of 1 applies the full blend, and 0 leaves the cell
                        // unchanged.
                        heights[fy][fx] = heights[fy][fx] * (1 - MapGenSettings.roadSideSmoothingStrength) + (newHeight * MapGenSettings.roadSideSmoothingStrength);
                    }
                }
            }
        }
    }
    
    public final void flattenRow(int row)
    {
        // The result is clamped to waterSpawnHeight-2 .. waterSpawnHeight+4. For example, with waterSpawnHeight 10,
        // an average of 7.3 becomes 8 and an average of 15.9 becomes 14.
        float mapHeightLevel = MapGenSettings.waterSpawnHeight - 2;
        float mapHeightRadius = MapGenSettings.waterSpawnHeight + 4;
        
        int y = row;

        // Centres are 8 cells apart, but each blend reaches 20 cells. The discs therefore overlap,
        // and each centre averages terrain that earlier centres in the same call have already
        // changed.
        for(int x = 0; x < settings.mapSize; x+=8)
        {
            int fx = x;
            int fy = y;

            // average height around the point, raised to the lower limit
            float newHeight = Math.max(mapHeightLevel, averageHeight(heights, fx, fy, 4, settings.mapSize, settings.mapSize));
            // .. then capped at the upper limit and truncated
            newHeight = (int)Math.min(newHeight, mapHeightRadius);

            // blendEdge also stamps the result into coarseGrid inside radius 4.
            blendEdge(heights, fx, fy, 20, 4, newHeight, settings.mapSize, settings.mapSize);
        }
        
    }
    
    public final void flattenColumn(int column)
    {
        float mapHeightLevel = MapGenSettings.waterSpawnHeight - 2;
        float mapHeightRadius = MapGenSettings.waterSpawnHeight + 4;

        int x = column;
        for(int y = 0; y < settings.mapSize; y+=8)
        {
            int fx = x;
            int fy = y;

            // average height around the point, raised to the lower limit
            float newHeight = Math.max(mapHeightLevel, averageHeight(heights, fx, fy, 4, settings.mapSize, settings.mapSize));
            // .. then capped at the upper limit and truncated
            newHeight = (int)Math.min(newHeight, mapHeightRadius);

            blendEdge(heights, fx, fy, 20, 4, newHeight, settings.mapSize, settings.mapSize);
        }
    }
    
    public final void roughenRow(int row)
    {
        // apply noise along the row
        int y = row;
        // addNoise changes a 24-cell square from x - 12 to x + 11. With a step of 24, neighbouring
        // squares meet edge to edge, so every cell in rows row - 12 to row + 11 gets exactly one
        // offset.
        for(int x = 0; x < settings.mapSize; x+=24)
        {
            addNoise(heights, x, y, 12, 1.8f, settings.mapSize, settings.mapSize);
        }
    }

    public final void roughenColumn(int column)
    {
        // apply noise along the column
        int x = column;
        // As in roughenRow, the squares tile the band of columns column - 12 to column + 11 with
        // no gaps or overlap.
        for(int y = 0; y < settings.mapSize; y+=24)
        {
            addNoise(heights, x, y, 12, 1.8f, settings.mapSize, settings.mapSize);
        }
    }

    /**
     * The site must keep thres cells clear of every edge and stay within 0.8 of the building's
     * shared height, stored in b.elevation.
     */
    public final boolean isValidSite(Building b, int x, int y, int thres)
    {
        // inside map
        if(x < thres || y < thres || x >= settings.mapSize - thres || y >= settings.mapSize - thres)
        {
            // For example, with mapSize 512 and thres 5, x and y must lie in 5..506.
            return false;
        }

        // no extreme differences should occur
        float diff = Math.abs(b.elevation - heights[y][x]);
        if(diff > 0.8f)
        {
            return false;
        }

        return true;
    }

    public final boolean canPlace(int x, int y, int size, int seaHeight, int maxMapHeight, int thres)
    {
        // For example, with mapSize 512, size 10 and thres 5, x and y must lie in 15..496.
        int border = size + thres;
        if(x < border || y < border
            || x >= settings.mapSize - size - thres || y >= settings.mapSize - size - thres)
        {
            return false;
        }

        // are we outside the regular tile range
        if(maxMapHeight > 255 || seaHeight < 4)
        {
            return false;
        }

        // Every cell of the radius-size disc must lie between seaHeight and maxMapHeight,
        // inclusive.
        if(!isHeightInRange(heights, x, y, size, settings.mapSize, settings.mapSize, seaHeight, maxMapHeight) )
        {
            return false;
        }

        return true;
    }

    public final int sampleHeight(int x, int y, int radius)
    {
        // Clamps the mean to 0..255 and truncates it. A disc fully off the map yields NaN, which
        // passes through both clamps and is cast to 0.
        return (int)Math.min(Math.max(0, averageHeight(heights, x, y, radius, settings.mapSize, settings.mapSize)), 255);
    }


    /**
     * max bounds x and max2 bounds y. The first cell outside the range returns false, and off-map
     * cells are skipped, so a disc lying fully off the map passes.
     */
    private static boolean isHeightInRange(float[][] heights, int cx, int cy, int radius, int max, int max2, int seaHeight, int maxMapHeight)
    {
        final double radius2 = radius;

        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= max || fy < 0 || fy >= max2)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                                        + ((cy - y) * (cy - y)));

                if(dist <= radius2)
                {
                    if(heights[fy][fx] > maxMapHeight)
                    {
                        return false;
                    }
                    if(heights[fy][fx] < seaHeight)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Averages the cells that are on the map and within radius. The scan stops one short of
     * +radius, so radius 1 on an interior cell averages only three cells: the centre, the one at x
     * - 1 and the one at y - 1. Radius 0, or a disc with no cell on the map, leaves count at 0 and
     * returns 0/0 = NaN.
     */
    public static float averageHeight(float[][] heights, int cx, int cy, int radius, int max, int max2)
    {
        final double radius2 = radius;

        int count = 0;
        float sum = 0;
        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= max || fy < 0 || fy >= max2)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                                        + ((cy - y) * (cy - y)));

                if(dist <= radius2)
                {
                    count++;
                    sum += heights[fy][fx];
                }
            }
        }
        return sum/count;
    }
    /**
     * max3 starts at 0, so the result is never below 0. An empty disc, or one with only negative
     * heights, returns 0.
     */
    public static float maxHeight(float[][] heights, int cx, int cy, int radius, int max, int max2)
    {
        final double radius2 = radius;

        float max3 = 0;
        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= max || fy < 0 || fy >= max2)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                                        + ((cy - y) * (cy - y)));

                if(dist <= radius2)
                {
                    if(heights[fy][fx] > max3) max3 = heights[fy][fx];
                }
            }
        }
        return max3;
    }


    /**
     * Uses its own fixed 12-cell half width and 1.8 amplitude over a square, not a disc. Each
     * in-range cell gets a uniform offset in [-1.8, 1.8). A new Random is created on every call.
     */
    private static void addNoise(float[][] heights, int cx, int cy, int radius, float dist1, int max, int max2)
    {
        Random rand = new Random();
        for(int y = cy - 12; y < cy + 12; y++)
        {
            for(int x = cx - 12; x < cx + 12; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= max || fy < 0 || fy >= max2)
                {
                    continue;
                }

                heights[fy][fx] += (rand.nextFloat() * 2 - 1) * 1.8f;
            }
        }
    }

    private void blendEdge(float[][] heights, int cx, int cy, int radius, int radiusInner, float outerHeight, int max, int max2)
    {
        // If radius equals radiusInner, the ring branch never runs, because a distance cannot be
        // above radiusInner and at most radius at once.
        float ddiff = radius - radiusInner;

        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= max || fy < 0 || fy >= max2)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                            + ((cy - y) * (cy - y)));

                // h2 keeps the height from before this call. Both jitter rules test against it,
                // not against the blended value.
                float h2 = heights[fy][fx];

                if(dist <= radiusInner)
                {
                    // In the outer 3 cells of the flat disc, 40% of cells that differ from the
                    // target by more than 2 keep part of their old relief. For example, h2 20 and
                    // target 14 clamp the difference to 2 and give a height in [14, 16).
                    if(dist >= radiusInner - 3 && random.nextInt(10) < 4 && Math.abs(outerHeight - h2) > 2)
                    {
                        float d2 = Math.max(-2.0f, Math.min(2.0f, (h2 - outerHeight)));
                        heights[fy][fx] = outerHeight + d2 * random.nextFloat();
                    }
                    else
                        heights[fy][fx] = outerHeight;
                    // Every flat cell records the target height in its coarse block, including the
                    // cells that were jittered.
                    coarseGrid[fy / 16][fx / 16] = outerHeight;
                }
                else
                {
                    float diff = (float)dist - radiusInner;
                    float interp = diff / ddiff;
                    if(dist <= radius)
                    {
                        // Linear blend: at the inner edge the cell takes outerHeight, and at
                        // radius it keeps its own height.
                        heights[fy][fx] = heights[fy][fx] * interp + (outerHeight * (1 - interp));
                        
                        if(random.nextInt(10) < 5 && Math.abs(outerHeight - h2) > 2)
                        {
                            // Half of the ring cells that differed from the target by more than 2
                            // are pulled back toward their old height by a random fraction,
                            // clamped to 2.5. For example, radius 20, inner 4 and dist 12 give
                            // interp 0.5; h2 10 and target 14 blend to 12, and the jitter then
                            // lands in (10, 12].
                            float d2 = Math.max(-2.5f, Math.min(2.5f, (h2 - heights[fy][fx])));
                            heights[fy][fx] += d2 * random.nextFloat();
                        }
                    }
                }
            }
        }
    }

    private void fillPlateau(float[][] heights, int cx, int cy, int radius, int radiusInner, float height, int max, int max2)
    {
        float ddiff = radius - radiusInner;
        
        for(int y = cy - radius; y < cy + radius; y++)
        {
            for(int x = cx - radius; x < cx + radius; x++)
            {
                int fx = x;
                int fy = y;
                if(fx < 0 || fx >= max || fy < 0 || fy >= max2)
                {
                    continue;
                }

                final double dist = Math.sqrt(((cx - x) * (cx - x))
                                            + ((cy - y) * (cy - y)));
                // Cells inside radiusInner become the plateau height, in both the fine grid and
                // their coarse block.
                if(dist <= radiusInner)
                {
                    heights[fy][fx] = height;
                    coarseGrid[fy / 16][fx / 16] = height;
                }
                else
                {
                    float diff = (float)dist - radiusInner;
                    float interp = diff / ddiff;
                    
                    if(random.nextInt(10) < 4)
                    {
                        // 40% of ring cells have interp halved, which pulls them closer to the
                        // plateau height. For example, radius 10, inner 5 and dist 7.5 give 0.5 or
                        // 0.25.
                        interp *= 0.5f;
                    }
                    
                    if(dist <= radius)
                    {
                        heights[fy][fx] = heights[fy][fx] * interp + (height * (1 - interp));
                    }
                }
            }
        }
    }
    
    
    
    public static float[][] readHeightmap(final byte[] data, int offset, int channel, int length, int width, float seaLevel)
    {
        // Indexed [x][y], with y changing fastest in the input data.
        float[][] heights = new float[width][length];
        // A mismatch is only logged. Decoding still runs over width x length samples of 3 bytes
        // each.
        boolean dimensionMismatch = (data.length / 3) != (width * length);
        if(dimensionMismatch)
        {
            Logger.log("dimensions probably not correct " + length + " " + width + " channels: 3");
        }

        int i = 0;
        for(int x = 0; x < width; x++)
        {
            for(int y = 0; y < length; y++)
            {
                // Reads only the middle byte of each three-byte sample, so sample 2 comes from
                // data[7]. The read needs at least 3 * width * length - 1 bytes; with fewer it
                // throws ArrayIndexOutOfBoundsException.
                float r = (float)(data[i*3+1] & 0xFF);
                heights[x][y] = r;
                i++;
            }
        }
        return heights;
    }
    /**
     * Colours are taken from the mask image and shaded by slope, then water, buildings, cell
     * markers, locked markers and lake spawners are drawn in that order. Each layer overwrites
     * the ones before it. The result is flipped vertically and saved as PNG.
     */
    public static void exportColoredMap(float[][] heightMap, int rows, int columns, float heightScale, String filename, Vector buildings, int[][] cellMap, Vector lakeSpawners, String maskImage)
    {
        // create the new image
        BufferedImage image =  new BufferedImage(rows, columns, BufferedImage.TYPE_INT_RGB);
        // The raster's backing array. Index x * rows + z is image row x, column z, and both loops
        // run to rows, so the image is taken as square.
        int[] ibuffer = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        // Starts at 2 * rows because the shading pass starts at x = 2. The first two image rows
        // stay black unless a later layer paints them.
        int y = 2 * rows;
        
        // terrain colours from the mask image, shaded by the slope
        BufferedImage maskImage2 = ToolImageProcessor.loadImage(maskImage, BufferedImage.TYPE_INT_RGB);
        // Mask row columns - 1 - x is read for buffer row x. After the final vertical flip, each
        // mask row lands on its own row in the saved file. The mask must be rows pixels wide for
        // this index to work.
        int[] colorbuffer = ((DataBufferInt)maskImage2.getRaster().getDataBuffer()).getData();
        
        for(int x = 2; x < rows; x++)
        for(int z = 0; z < rows; z++)
        {
            // Slope along x, weighted 0.7 toward the neighbour 1 row back and 0.3 toward the one 2
            // rows back. That is why x starts at 2.
            float height6 = 0.7f * (heightMap[x-1][z] - heightMap[x][z]);
            height6 += 0.3f * (heightMap[x-2][z] - heightMap[x][z]);
            float height = height6;
            
                        
            if(height > 4) height = 4;
            if(height < -4) height = -4;
            // Flat ground gives 210, about 0.82 shading. A slope of 1.3 gives 275, clamped to 255,
            // about 0.996. A slope of -4 gives 10, about 0.04.
            float height2 = 210 + (int)(height * 50);
            if(height2 > 255) height2 = 255;
            if(height2 < 0) height2 = 0;
            
            float shading = height2/256.0f;


            int scolor = colorbuffer[(columns - 1 - x) * rows + z];
            int c1;
            int c2;
            int c3;
            // Known mask colours are swapped for display colours. Any other colour is logged, once
            // per pixel, and drawn as it is.
            switch(scolor)
            {
                case 0x004000:
                    scolor = 0x80b040;
                    break;
                case 0x4c1800:
                    scolor = 0x79716e;
                    break;
                case 0xba00ff:
                    scolor = 0xc48e73;
                    break;
                case 0xffa800:
                    scolor = 0xd7d5b5;
                    break;
                case 0xffe477:
                    scolor = 0xf6deb3;
                    break;
                case 0xffffff:
                    scolor = 0xffffff;
                    break;
                default:
                {
                    Logger.log("color not known!");
                }
            }
            
            // c1 is blue, c2 green and c3 red. Shading is below 1, so the scaled channels stay
            // within 0..255.
            c1 = scolor & 0xFF;
            c2 = (scolor >> 8) & 0xFF;
            c3 = (scolor >> 16) & 0xFF;

            int c11 = (int)(c1 * shading) & 0xFF;
            int c22 = (int)(c2 * shading) & 0xFF;
            int c33 = (int)(c3 * shading) & 0xFF;
            
            
            ibuffer[y] = c33 << 16 | c22 << 8 | c11 & 0x00ffffff;
            y++;
        }
        
        // water
        int w = 0;
        for(int x = 0; x < rows; x++)
        for(int z = 0; z < rows; z++)
        {
            // Anything below waterSpawnHeight is drawn as water, replacing the shaded colour.
            if(heightMap[x][z] < MapGenSettings.waterSpawnHeight)
            {
                ibuffer[w] = 0x0078b7f1;
            }
            w++;
        }

        // buildings
        for(Iterator it = buildings.iterator(); it.hasNext();)
        {
            Building b = (Building)it.next();

            if(b.isLake)
            {
                // From here on pixels are addressed as b.y * columns + b.x, which matches the x *
                // rows + z layout only when rows equals columns.
                ibuffer[b.y * columns + b.x] = 0x0000ffff;
                continue;
            }
            if(b.site == null && !b.isSpawnPoint)
            {
                continue;
            }

            int color = 0x008000;

            // Spawn points get red, but the footprint is drawn only when site is non-null, so a
            // spawn point without a site adds nothing to this image.
            if(b.isSpawnPoint)
            {
                color = 0xff0000;
            }
            else
            {
                // Each matching test overrides the earlier ones, so the last match wins: custom,
                // then carlot, trader, industrial, citycenter, farm, alone without mountain,
                // mountain, and finally houses.
                if(b.site.category.contains("houses"))
                {
                    color = 0xa0a000;
                }
                if(b.site.category.contains("mountain"))
                {
                    color = 0xb0b0d0;
                }
                if(b.site.category.contains("alone") && !b.site.category.contains("mountain"))
                {
                    color = 0x904040;
                }
                if(b.site.category.contains("farm"))
                {
                    color = 0x70f000;
                }
                if(b.site.category.contains("citycenter"))
                {
                    color = 0x70f0f0;
                }
                if(b.site.category.contains("industrial"))
                {
                    color = 0x0000f0;
                }
                if(b.site.category.contains("trader"))
                {
                    color = 0xf000f0;
                }
                if(b.site.category.contains("carlot"))
                {
                    color = 0x00a0a0;
                }
                if(b.site.category.contains("custom"))
                {
                    color = 0xffa030;
                }

            }

            if(b.site != null)
            {
                // Black outline over the full footprint, with inclusive bounds, making it 2 *
                // halfWidth + 1 cells wide. Indices are not clipped, so the footprint must lie
                // inside the image.
                for(int x = b.x - b.halfWidth; x <= b.x + b.halfWidth; x++)
                for(int z = b.y - b.halfHeight; z <= b.y + b.halfHeight; z++)
                {
                    int wy = z * columns + x;
                    ibuffer[wy] = 0x000000;
                }
                // Equals b.y + halfHeight - 5. For example, b.y 100 and halfHeight 10 give a black
                // area over rows 90..110 and an inner area over rows 93..107; rows 105..107 are
                // white and rows 93..104 take the category colour.
                int maxY = b.y - b.halfHeight + b.halfHeight * 2 - 5;
                for(int x = b.x - b.halfWidth + 3; x <= b.x + b.halfWidth - 3; x++)
                for(int z = b.y - b.halfHeight + 3; z <= b.y + b.halfHeight - 3; z++)
                {
                    int wy = z * columns + x;
                    if(z >= maxY)
                    {
                        ibuffer[wy] = 0xffffff;
                    }
                    else
                        ibuffer[wy] = color;
                }
            }
        }
        
        
        
        // cell markers
        int w23 = 0;
        // z runs in the outer loop here, so the buffer index is z * rows + x. cellMap's first
        // index is therefore the image column, the reverse of the heightMap layout above.
        for(int z = 0; z < rows; z++)
        for(int x = 0; x < rows; x++)
        {
            // Values 2 and 4 share a colour. Any other value leaves the pixel as it was.
            if(cellMap[x][z] == 2)
            {
                ibuffer[w23] = 0x4a4d5e;
            }
            if(cellMap[x][z] == 3)
            {
                ibuffer[w23] = 0x61540c;
            }
            if(cellMap[x][z] == 4)
            {
                ibuffer[w23] = 0x4a4d5e;
            }
            w23++;
        }

        for(Iterator it = buildings.iterator(); it.hasNext();)
        {
            Building b = (Building)it.next();
            if(!b.isLocked)
            {
                continue;
            }
            // Locked buildings get a cyan pixel 2 cells and a black pixel 3 cells to the right of
            // their centre, on top of the earlier layers.
            ibuffer[b.y * columns + b.x + 2] = 0x0000ffff;
            ibuffer[b.y * columns + b.x + 3] = 0x000000;
        }


        
        
        // Each lake spawner covers a 2x2 block, so p.x+1 and p.y+1 must also lie inside the
        // image.
        for(Point p : (Vector<Point>)lakeSpawners)
        {
            ibuffer[p.y * columns + p.x] = 0x00a0ff;
            ibuffer[p.y * columns + p.x + 1] = 0x00a0ff;
            ibuffer[(p.y + 1) * columns + p.x] = 0x00a0ff;
            ibuffer[(p.y + 1) * columns + p.x + 1] = 0x00a0ff;
        }

        // flip vertically
        BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        Graphics g = dest.getGraphics();
        // The source rectangle's y runs from the bottom to the top, so rows are mirrored as they
        // are copied.
        g.drawImage(image, 0, 0, image.getWidth() - 1, image.getHeight() - 1, 0, image.getHeight() - 1, image.getWidth() - 1, 0, null);
        image = dest;


        // save as PNG
        try
        {
            // A write failure is only printed. The caller gets no exception or return value to
            // detect it.
            ImageIO.write(image,"png",new File(filename));
            System.out.println("ok, png written " + filename);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    public static void exportGrayMap(float[][] heightMap, int rows, int columns, float heightScale, String filename, Vector buildings, int[][] cellMap, Vector lakeSpawners)
    {
        // create the new image
        BufferedImage image =  new BufferedImage(rows, columns, BufferedImage.TYPE_INT_RGB);
        int[] ibuffer = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        int y = 0;

        
        for(int x = 0; x < rows; x++)
        for(int z = 0; z < rows; z++)
        {
            // The truncated height is masked to its low 8 bits, so 256 draws as 0, 300 as 44 and
            // -1.5 as 255.
            int height = (int)heightMap[x][z] & 0xff;
            ibuffer[y] = height | (height << 8) | (height << 16);
            ibuffer[y] = ibuffer[y] & 0x00ffffff;
            y++;
        }
        
        // water
        int w = 0;
        for(int x = 0; x < rows; x++)
        for(int z = 0; z < rows; z++)
        {
            // Water replaces the grey value for any height below waterSpawnHeight.
            if(heightMap[x][z] < MapGenSettings.waterSpawnHeight)
            {
                ibuffer[w] = 0x0078b7f1;
            }
            w++;
        }





        // buildings
        for(Iterator it = buildings.iterator(); it.hasNext();)
        {
            Building b = (Building)it.next();

            if(b.isLake)
            {
                ibuffer[b.y * columns + b.x] = 0x0000ffff;
                continue;
            }

            if(b.site == null && !b.isSpawnPoint)
            {
                continue;
            }

            final int xx = b.x;
            final int yy = b.y;

            int color = 0x008000;

            // Category precedence matches the coloured export: the last matching test wins.
            if(b.isSpawnPoint)
            {
                color = 0xff0000;
            }
            else
            {
                if(b.site.category.contains("houses"))
                {
                    color = 0xa0a000;
                }
                if(b.site.category.contains("mountain"))
                {
                    color = 0xb0b0d0;
                }


                if(b.site.category.contains("alone") && !b.site.category.contains("mountain"))
                {
                    color = 0x904040;
                }
                if(b.site.category.contains("farm"))
                {
                    color = 0x70f000;
                }

                if(b.site.category.contains("citycenter"))
                {
                    color = 0x70f0f0;
                }

                if(b.site.category.contains("industrial"))
                {
                    color = 0x0000f0;
                }
                if(b.site.category.contains("trader"))
                {
                    color = 0xf000f0;
                }
                if(b.site.category.contains("carlot"))
                {
                    color = 0x00a0a0;
                }
                if(b.site.category.contains("custom"))
                {
                    color = 0xffa030;
                }

            }

            if(b.site != null)
            {
                // Unlike the coloured export, the footprint is filled with the category colour,
                // with no black outline and no white band. It must lie inside the image, because
                // the indices are not clipped.
                for(int x = b.x - b.halfWidth; x <= b.x + b.halfWidth; x++)
                for(int z = b.y - b.halfHeight; z <= b.y + b.halfHeight; z++)
                {
                    int wy = z * columns + x;
                    ibuffer[wy] = color;
                }
            }

            // Every drawn building, including a spawn point without a site, gets a red centre
            // pixel on top of its footprint.
            ibuffer[yy * columns + xx] = 0xff0000;
        }
        
        
        
        // cell markers
        int w23 = 0;
        // Same transposed cellMap layout as the coloured export, with lighter marker colours.
        for(int z = 0; z < rows; z++)
        for(int x = 0; x < rows; x++)
        {
            if(cellMap[x][z] == 2)
            {
                ibuffer[w23] = 0x8080a0;
            }
            if(cellMap[x][z] == 3)
            {
                ibuffer[w23] = 0xa09030;
            }
            if(cellMap[x][z] == 4)
            {
                ibuffer[w23] = 0x8080a0;
            }
            w23++;
        }

        for(Iterator it = buildings.iterator(); it.hasNext();)
        {
            Building b = (Building)it.next();
            if(!b.isLocked)
            {
                continue;
            }
            // Same locked markers as the coloured export, at 2 and 3 cells to the right of the
            // centre.
            ibuffer[b.y * columns + b.x + 2] = 0x0000ffff;
            ibuffer[b.y * columns + b.x + 3] = 0x000000;
        }


        
        
        // Each spawner fills a 2x2 block, so p.x + 1 and p.y + 1 must also lie inside the image.
        for(Point p : (Vector<Point>)lakeSpawners)
        {
            ibuffer[p.y * columns + p.x] = 0x00a0ff;
            ibuffer[p.y * columns + p.x + 1] = 0x00a0ff;
            ibuffer[(p.y + 1) * columns + p.x] = 0x00a0ff;
            ibuffer[(p.y + 1) * columns + p.x + 1] = 0x00a0ff;
        }

        // flip vertically
        BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        Graphics g = dest.getGraphics();
        // Mirrors the rows just like the coloured export. No mask image is read here, so nothing
        // offsets the flip.
        g.drawImage(image, 0, 0, image.getWidth() - 1, image.getHeight() - 1, 0, image.getHeight() - 1, image.getWidth() - 1, 0, null);
        image = dest;

        


        // save as PNG
        try
        {
            // As in the coloured export, a write failure is only printed and not reported to the
            // caller.
            ImageIO.write(image,"png",new File(filename));
            System.out.println("ok, png written " + filename);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
}
