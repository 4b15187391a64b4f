/*
 * Builds the two square output images of a map generator, a grey heightmap and an ARGB biome
 * colour map, and saves them under settings.outputPath. importHeightmap takes an existing
 * heightmap image, stretches and blurs it to mapSize and derives biome colours from its heights.
 * exportTerrain instead lays out a zone grid from createTilemap, queues height stamps into three
 * ImageSets and draws most biome stamps at once, then draws the queued sets in a fixed order
 * through drawSprite and checks every biome pixel against a fixed colour list. The shared static
 * random drives all placement, and exportTerrain must store its settings in the field before
 * createTilemap or isBeyondEdge read it.
 */
package nitrogen.terraingen;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Random;
import java.util.Vector;
import nitrogen.gui.Logger;
import nitrogen.gui.MapGenSettings;

/**
 * The only instance state is the settings of the last exportTerrain call; importHeightmap is
 * static, takes its settings as a parameter and never touches that field.
 */
public final class TerrainExporter
{
	// ***********************************************************************************************
	// SETTINGS
	// ***********************************************************************************************
	static Random random = new Random();
	/**
	 * Assigned at the start of exportTerrain and read by createTilemap and isBeyondEdge, so
	 * neither may be called before exportTerrain has stored it.
	 */
	private MapGenSettings settings;

	/** Imports a heightmap image, blurs it when it had to be scaled up,
	 * derives a biome map from its heights and exports both images. */
	public static void importHeightmap (MapGenSettings settings)
	{
		// The file is looked up in the working directory's resources folder, or in outputPath when
		// importFromOutput is set, which is the same folder the exports below are written to.
		String importedPath
		= System.getProperty( "user.dir" ) + "/resources/";
		if (MapGenSettings.importFromOutput)
		{
			importedPath = settings.outputPath;
		}
		importedPath += MapGenSettings.importHeightmapName;
		Logger.log("importing Hightmap: " + importedPath);

		BufferedImage importedImage = ToolImageProcessor.loadImage(
			importedPath, BufferedImage.TYPE_3BYTE_BGR );
		// A missing or unreadable file stops the import with an exception before any output is
		// written.
		if (importedImage == null)
			throw new RuntimeException( "Could not import hightmap from " + importedPath );
		// Only the width is compared, and the image is later stretched to a mapSize square
		// whatever its shape, so the height of the input plays no part in this choice.
		boolean terrainScalingNeeded
			= importedImage.getWidth() < settings.mapSize;
		// Each halving of the width relative to mapSize doubles the radius, up to 16. For mapSize
		// 4096 and a 512-wide image, 512 is at most 2048, 1024 and 512 but not 256, so the radius
		// is 8. An image at least mapSize wide keeps radius 1 and is not blurred at all.
		int blurRadius = 1;
		if (terrainScalingNeeded)
		{
			if (importedImage.getWidth() <= settings.mapSize / 2) blurRadius = 2;
			if (importedImage.getWidth() <= settings.mapSize / 4) blurRadius = 4;
			if (importedImage.getWidth() <= settings.mapSize / 8) blurRadius = 8;
			if (importedImage.getWidth() <= settings.mapSize / 16) blurRadius = 16;
		}
		BufferedImage mapCanvas = new BufferedImage(
			settings.mapSize, settings.mapSize, BufferedImage.TYPE_3BYTE_BGR );
		Graphics2D mapg2d = (Graphics2D) mapCanvas.getGraphics();
		// drawImage stretches or shrinks the input to fill the whole canvas, which also converts
		// it into the 3-byte BGR canvas type.
		mapg2d.drawImage( importedImage, 0, 0,
			settings.mapSize, settings.mapSize, null );
		if (terrainScalingNeeded)
		{
			BufferedImage blurCanvas = new BufferedImage(
			settings.mapSize, settings.mapSize, BufferedImage.TYPE_3BYTE_BGR );

			// The 1-2-1 by 1-2-1 weights over 16 sum to 1, so repeated passes smooth the stretched
			// blocks without brightening or darkening the heights overall.
			float rawMatrixSimple[] = {
					1.0f / 16.0f, 2.0f / 16.0f, 1.0f / 16.0f,
					2.0f / 16.0f, 4.0f / 16.0f, 2.0f / 16.0f,
					1.0f / 16.0f, 2.0f / 16.0f, 1.0f / 16.0f };
			Kernel blurmatrix = new Kernel(3, 3, rawMatrixSimple);
			// EDGE_NO_OP copies the outermost pixel ring unfiltered, so those edge pixels never
			// get smoothed. ConvolveOp refuses to filter an image into itself, hence the second
			// canvas.
			ConvolveOp cop = new ConvolveOp(
				blurmatrix, ConvolveOp.EDGE_NO_OP, null);
			// One pass plus two passes per radius step, e.g. 17 passes for radius 8. The ping-pong
			// ends in blurCanvas, which then replaces mapCanvas.
			cop.filter( mapCanvas, blurCanvas );
			// blur back and forth between both images, result ends in blurCanvas
			for (int i = 0; i < blurRadius; i++)
			{
				cop.filter( blurCanvas, mapCanvas );
				cop.filter( mapCanvas, blurCanvas );
			}
			// From here mapCanvas refers to the blurred image; the unblurred canvas is no longer
			// used.
			mapCanvas = blurCanvas;
		}// END if
		BufferedImage biomeImageRaw
			= new BufferedImage( settings.mapSize, settings.mapSize,
				BufferedImage.TYPE_INT_ARGB );
		// Heights at or below 4 are raised to 4, so the lowest exported height is 4; a read value
		// of 0 or 3 becomes 4 while 5 stays 5.
		int[][] terrainHeight2dTemp = ToolImageProcessor.getHeightmap(mapCanvas);
		int mapSize = settings.mapSize;
		for (int y = 0; y < mapSize; y++)
		{
			for (int x = 0; x < mapSize; x++)
			{
				if (terrainHeight2dTemp[y][x] <= 4)
				{
					terrainHeight2dTemp[y][x] = 4;
				}
			}
		}
		int[] biomeBuff = ToolImageProcessor.getIntBuffer(biomeImageRaw);
		for (int y = 0; y < settings.mapSize; y++)
		{
			for (int x = 0; x < settings.mapSize; x++)
			{
				// Every pixel starts with the base biome colour. Pixels above altitudeSnow become
				// white.
				biomeBuff[y * settings.mapSize + x] = -16760832;
				if (terrainHeight2dTemp[y][x]
				> MapGenSettings.altitudeSnow) {
					biomeBuff[y * settings.mapSize + x] = Color.WHITE.getRGB();
				}
				// Separately, pixels above altitudeSnowScattered turn white with chance one in
				// three, so a threshold below altitudeSnow gives the snow line a scattered fringe;
				// pixels already white stay white either way.
				if (terrainHeight2dTemp[y][x]
				> MapGenSettings.altitudeSnowScattered) {
				if (random.nextInt( 3 ) == 0)
					biomeBuff[y * settings.mapSize + x]
					= Color.WHITE.getRGB();}
			}
		}
		// The clamped heights are written back into mapCanvas before it is saved, so the exported
		// heightmap carries the raise to 4.
		ToolImageProcessor.setHeightmap(mapCanvas,terrainHeight2dTemp);

		// exporting
		ToolImageProcessor
		.saveImage(mapCanvas, settings.outputPath
			+ MapGenSettings.generatedHeightmapName);

		// exporting
		BufferedImage textureImage = new BufferedImage(
			settings.mapSize, settings.mapSize, BufferedImage.TYPE_INT_ARGB );
		int[] textureBuff = ToolImageProcessor.getIntBuffer(textureImage);
		for (int y = 0; y < settings.mapSize; y++)
		{
			for (int x = 0; x < settings.mapSize; x++)
			{
				int colorRead = biomeBuff[y * settings.mapSize + x];
				// Rows are flipped when copied: row y of the biome buffer goes to row mapSize - 1
				// - y, so with mapSize 4096 row 0 lands on row 4095.
				int flippedY = settings.mapSize - 1 - y;
				textureBuff[flippedY * settings.mapSize + x]
					= colorRead;
			}
		}
		ToolImageProcessor.saveImage(
			textureImage, settings.outputPath
				+ MapGenSettings.biomesFileName );
		// Both exports clear featureGrid at the end; this one also clears the static noPoisInBiome
		// flag.
		settings.featureGrid = null;
		MapGenSettings.noPoisInBiome = false;
	}// END method

	/**
	 * Generates a whole map from bundled template images and writes radiation.png, the heightmap
	 * and the biome map to outputPath. Height stamps are collected into basePlates, topPlates and
	 * noisePlates and drawn later in that order, while most biome stamps are drawn straight onto
	 * textureCanvas as soon as they are chosen. Direct pixel fills of the biome buffer happen
	 * between those draws, so the order of the sections decides which colour ends up in a pixel.
	 */
	public final void exportTerrain (MapGenSettings settings)
	{
		this.settings = settings;
		// The radiation map is a sixteenth of mapSize per side, opaque black with a three-pixel
		// opaque red frame in ARGB packing; with s 256, columns and rows 0 to 2 and 253 to 255 are
		// red.
		BufferedImage radMapTemp = new BufferedImage(
			settings.mapSize / 16, settings.mapSize / 16, BufferedImage.TYPE_INT_ARGB );
		int[] buffer = ToolImageProcessor.getIntBuffer(radMapTemp);
		final int s = radMapTemp.getWidth();
		for (int y = 0; y < s; y++)
			for (int x = 0; x < s; x++)
			{
				buffer[ y * s + x ] = 255 << 24;
				if (x <= 2 || x >= (s - 2) - 1)
				buffer[ y * s + x ] = 255 << 24 | (255 << 16);
				if (y <= 2 || y >= (s - 2) - 1)
				buffer[ y * s + x ] = 255 << 24 | (255 << 16);
			}
		ToolImageProcessor.saveImage(
			radMapTemp, settings.outputPath + "radiation.png" );
		BufferedImage mapCanvas = new BufferedImage(
			settings.mapSize, settings.mapSize, BufferedImage.TYPE_3BYTE_BGR );
		BufferedImage textureCanvas = new BufferedImage(
			settings.mapSize, settings.mapSize, BufferedImage.TYPE_INT_ARGB );
		Graphics2D heightG2d = (Graphics2D) mapCanvas.getGraphics();
		// The whole heightmap starts at grey level terrainBaseHeight, so untouched areas share one base
		// height.
		heightG2d.
		setColor(new Color( MapGenSettings.terrainBaseHeight, MapGenSettings.terrainBaseHeight, MapGenSettings.terrainBaseHeight ));
		heightG2d.fillRect( 0, 0, mapCanvas.getWidth(), mapCanvas.getHeight() );
		Graphics2D biomeG2d = (Graphics2D) textureCanvas.getGraphics();
		// The biome canvas starts as colour -16760832 everywhere, so pixels that no stamp or fill
		// touches keep that colour.
		biomeG2d.setColor( new Color( -16760832 ) );
		biomeG2d.fillRect( 0, 0, textureCanvas.getWidth(),
			textureCanvas.getHeight() );

		// loading import filex
		BufferedImage templateSmallLakeSize25 = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Lake_25.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateSmallLakeVariant
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Lake_B.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateDesertBase
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_DESERTPlateau_55base.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateDesertTop
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_DESERTPlateau_top.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateDesertTiledBiome
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_DESERTPlateau_Biome.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateDesertTwo
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_DESERT_2.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateDesertTwoTiledBiome
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_DESERT_2_Biome.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateAlpineBase
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Alpine_base.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateAlpineTop
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Alpine_top.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateMountainBase
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Mountain_base.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateMountainTop
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Mountain_top.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateAlpineTiledBiome
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_ABS_Alpine_biome.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateBumpySmall
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_400_REL_roughTerrain.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateBumpySmall400Alt
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_400_REL_NEG_roughTerrain2.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateDepressionBig
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_400_REL_NEG_roughTerrain.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateSmoothing
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_512_REL_TILED_NoiseTurbulence2.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateCrack
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_218_ABS_DeepCrack.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateCrater
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_Crater.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateCraterBiome
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_256_ABS_CraterBiome.png",
			BufferedImage.TYPE_4BYTE_ABGR ), burntForestBiome
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/TEST_128_BurnedForesBiome.png",
			BufferedImage.TYPE_4BYTE_ABGR ), templateRiver
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/800_ABS_River1.png",
			BufferedImage.TYPE_4BYTE_ABGR );
		BufferedImage plateBiomeDesertBlob = ToolImageProcessor.loadImage(
			System.getProperty( "user.dir" ) + "/resources/biomeDesertBlob.png",
			BufferedImage.TYPE_4BYTE_ABGR ), plateBiomeSnowBlob
			= ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
		+ "/resources/biomeSnowBlob.png",
			BufferedImage.TYPE_4BYTE_ABGR );
		BufferedImage borderOceanImage = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
			+ "/resources/512_WaterBorder.png", BufferedImage.TYPE_4BYTE_ABGR );

		// The three darkness templates stay null unless darknessFallsZones is set, and the same
		// flag guards their use further down.
		BufferedImage templateDarkNessBiome = null, templateDarkNessBiome2 = null,
			templateDarkNessTerrain = null;

		// Only the alpine base and top images are checked here, as a sign of a wrong working
		// directory, since every resource path is built from user.dir.
		if (templateAlpineBase == null || templateAlpineTop == null)
			throw new RuntimeException( "could not load resource image,"
				+ " plase check correct working directory, currently "
				+ System.getProperty( "user.dir" ) );

		BufferedImage mainTileStandard = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
			+ "/resources/1024_BASE_TERRAIN.png", BufferedImage.TYPE_4BYTE_ABGR );
		BufferedImage mainTileLow = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
			+ "/resources/1024_BASE_TERRAIN_FLAT.png", BufferedImage.TYPE_4BYTE_ABGR );
		if (MapGenSettings.darknessFallsZones)
		{
			templateDarkNessBiome = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
				+ "/resources/DF_512_Crater_Biome_wasteland.png", BufferedImage.TYPE_4BYTE_ABGR );
			templateDarkNessBiome2 = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
				+ "/resources/DF_512_Crater_Biome_radiation_zone.png", BufferedImage.TYPE_4BYTE_ABGR );
			templateDarkNessTerrain = ToolImageProcessor.loadImage( System.getProperty( "user.dir" )
				+ "/resources/DF_512_Crater_terrain.png", BufferedImage.TYPE_4BYTE_ABGR );
		}// END if

		// createTilemap reads this.settings, so this call has to stay after the assignment at the
		// top of the method.
		HeightMap tilemap
			= createTilemap(settings.flatQuota, settings.rockyQuota,
				settings.mountainQuota, settings.desertQuota);
		// draw simple base tiles for entire map
		if (settings.flatlandStyle > 0)
		{
			// Base tiles are laid edge to edge at the size of mainTileStandard alone, and
			// mainTileLow is drawn at the same steps.
			for (int x = 0; x < mapCanvas.getWidth(); x += mainTileStandard.getWidth())
			{
				for (int y = 0; y < mapCanvas.getHeight(); y += mainTileStandard.getHeight())
				{
					// flip picks the standard tile over the low one: style 1 with chance 1/4,
					// style 2 with 1/2, style 3 with 2/3 and style 4 always; any other positive
					// style never flips, so only low tiles are drawn.
					boolean flip = false;
					if (settings.flatlandStyle == 1)
					if (random.nextInt( 4 ) == 0) flip = true;
					if (settings.flatlandStyle == 2)
					if (random.nextInt( 2 ) == 0) flip = true;
					if (settings.flatlandStyle == 3)
					if (random.nextInt( 3 ) != 0) flip = true;
					if (settings.flatlandStyle == 4)
					flip = true;
					if (flip) heightG2d.drawImage( mainTileStandard, x, y, null );
					else heightG2d.drawImage( mainTileLow, x, y, null );
				}// END for
			}// END for
		}// END if

		// draw lakes
		if (settings.bigLakeCount > 0)
		{
			// Lake count ranges from bigLakeCount up to 1.5 * bigLakeCount - 1; a count of 1 stays
			// 1.
			int bigLakeCount = random.nextInt( Math.max( 1, settings.bigLakeCount / 2 ) )
				+ settings.bigLakeCount;
			// Lakes are drawn straight onto the heightmap over the base tiles and before any
			// queued plate, so every later height stamp lands over them.
			for (int c = 0; c < bigLakeCount; c++)
			{
				BufferedImage stampTemplate = templateSmallLakeSize25;
				if (random.nextInt( 2 ) == 0) stampTemplate = templateSmallLakeVariant;
				Splat splat = new Splat(
					random.nextInt(settings.mapSize), random.nextInt(settings.mapSize), true );
				SplatTemplate sl = new SplatTemplate( stampTemplate, splat, 1.0, 1.0f );
				drawSprite(sl, heightG2d);
			}
		}
		final ImageSet basePlates = new ImageSet("Base Plates");
		final ImageSet topPlates = new ImageSet("Top Plates");
		final ImageSet noisePlates = new ImageSet("Noise Plates");
		Logger.log("exporting (1/3)");
		// Each zone cell stands for a 1024-pixel square: tx << 10 is its left edge and + 512 its
		// centre, so tx 2 gives edge 2048 and centre 2560. heights is indexed [x][y], matching how
		// createTilemap fills it.
		for (int tx = 0; tx < 4 * settings.tilesPerSide; tx++)
		{
			for (int ty = 0; ty < 4 * settings.tilesPerSide; ty++)
			{
				int tileType = tilemap.heights[tx][ty];
				switch (tileType)
				{
				case 0:
				{
					// Type 0 cells add stamps only for biomeId 1 or 2, and then only burnt forest
					// on the biome map, never on the heightmap. Counts run from 1 to
					// burnedForestBase, or from 5 to burnedForestMany + 4 for biomeId 2, with
					// positions in the middle half of the cell, offsets 256 to 767.
					if (settings.biomeId != 1 && settings.biomeId != 2)
						break;
					int burntForestCount = random.nextInt(MapGenSettings.burnedForestBase) + 1;
					if (settings.biomeId == 2)
						burntForestCount = random.nextInt(MapGenSettings.burnedForestMany) + 5;
					for (int c = 0; c < burntForestCount; c++)
					{
						final Splat splatB = new Splat(
							(tx << 10) + random.nextInt(512) + 256,
							(ty << 10) + random.nextInt(512) + 256, true );
						splatB.scale *= 1.2;
						final SplatTemplate sl = new SplatTemplate(
							burntForestBiome, splatB );
						drawSprite(sl, biomeG2d);
					}// END for
					break;
				}
				case 1:
				{
					// With chance 15 in 20 three templateBumpySmall400Alt stamps are spread over a
					// radius-512 region; otherwise two templateBumpySmall stamps over radius 256.
					final boolean type = random.nextInt( 20 ) < 15;
					if (type)
					{
						final Region regionC = new Region(
							(tx << 10) + 512,
							(ty << 10) + 512,
							512 );
						for (int c = 0; c < 3; c++)
						{
							// nextInt(2r) - r + centre yields centre - r up to centre + r - 1, so
							// centre 2560 and radius 512 give 2048 to 3071, exactly this cell's
							// span.
							int x = random.nextInt( regionC.radius << 1 )
								- regionC.radius + regionC.centerX;
							int y = random.nextInt( regionC.radius << 1 )
								- regionC.radius + regionC.centerY;
							final Splat splatB = new Splat( x, y, true );
							regionC.entries.addElement(splatB);
						}// END for
						for (Splat splatB : (Vector<Splat>) regionC.entries)
						{
							final SplatTemplate sl = new SplatTemplate(
								templateBumpySmall400Alt, splatB,
								1.8, 0.6f );
							basePlates.items.add(sl);
						}
						break;
					}// END if
					final Region regionC = new Region(
						(tx << 10) + 512,
						(ty << 10) + 512,
						256 );
					for (int c = 0; c < 2; c++)
					{
						int x = random.nextInt( regionC.radius << 1 )
							- regionC.radius + regionC.centerX;
						int y = random.nextInt( regionC.radius << 1 )
							- regionC.radius + regionC.centerY;
						final Splat splatB = new Splat( x, y, true );
						regionC.entries.addElement(splatB);
					}//for
					for (Splat splatB : (Vector<Splat>) regionC.entries)
					{
						final SplatTemplate sl = new SplatTemplate(
							templateBumpySmall, splatB, 3.5, 0.25f );
						basePlates.items.add(sl);
					}
					break;
				}
				case 2:
				{
					// One of two desert layouts with equal chance: 35 plateau stamps over radius
					// 450 with tops added, or 40 templateDesertTwo stamps over radius 500 without
					// tops. In both, a biome stamp is drawn only where isBeyondEdge allows.
					boolean type = random.nextInt( 2 ) == 0;
					if (type)
					{
						final Region regionD = new Region(
							(tx << 10) + 512,
							(ty << 10) + 512,
							450 );
						int plateauCount = 35;
						for (int c = 0; c < plateauCount; c++)
						{
							int x = random.nextInt( regionD.radius << 1 )
								- regionD.radius + regionD.centerX;
							int y = random.nextInt( regionD.radius << 1 )
								- regionD.radius + regionD.centerY;
							final Splat splatB = new Splat( x, y, true );
							regionD.entries.addElement(splatB);
						}// END for
						for (Splat splatB : (Vector<Splat>) regionD.entries)
						{
							final SplatTemplate sl = new SplatTemplate(
								templateDesertBase, splatB );
							basePlates.items.add(sl);
							// The biome stamp is drawn at once, while the matching height stamp
							// only waits in basePlates.
							if (isBeyondEdge(splatB))
							{
								drawSprite(new SplatTemplate(
									templateDesertTiledBiome, splatB ),
									biomeG2d);
							}// END if
						}// END for
						// Top plates are added after all base plates of the region, with about one
						// in six skipped. Since topPlates is drawn after basePlates, tops always
						// land over bases.
						for (Splat splatB : (Vector<Splat>) regionD.entries)
						{
							boolean skip = random.nextInt(6) == 0;
							if (!skip)
							{
								final SplatTemplate sl = new SplatTemplate(
									templateDesertTop, splatB );
								topPlates.items.add(sl);
							}
						}
						break;
					}// END if
					final Region regionD = new Region(
						(tx << 10) + 512,
						(ty << 10) + 512,
						500 );
					int desertCount = 40;
					for (int c = 0; c < desertCount; c++)
					{
						int x = random.nextInt( regionD.radius << 1 )
							- regionD.radius + regionD.centerX;
						int y = random.nextInt( regionD.radius << 1 )
							- regionD.radius + regionD.centerY;
						final Splat splatB = new Splat( x, y, true );
						regionD.entries.addElement(splatB);
					}// END for
					for (Splat splatB : (Vector<Splat>) regionD.entries)
					{
						final SplatTemplate sl = new SplatTemplate(
							templateDesertTwo, splatB );
						basePlates.items.add(sl);
						if (isBeyondEdge(splatB))
						{
							drawSprite(new SplatTemplate( templateDesertTwoTiledBiome,
								splatB ), biomeG2d);
						}// END if
					}// END for
					break;
				}
				case 3:
				{
					// Alpine or mountain with equal chance, each with 20 stamps over radius 400;
					// mountain stamps get a further 1.5 scale and no biome stamp.
					boolean type = random.nextInt( 2 ) == 0;
					if (type)
					{
						final Region regionE = new Region(
							(tx << 10) + 512,
							(ty << 10) + 512,
							400 );
						int alpineCount = 20;
						for (int c = 0; c < alpineCount; c++)
						{
							int x = random.nextInt( regionE.radius << 1 )
								- regionE.radius + regionE.centerX;
							int y = random.nextInt( regionE.radius << 1 )
								- regionE.radius + regionE.centerY;
							final Splat splatB = new Splat( x, y, true );
							regionE.entries.addElement(splatB);
						}
						for (Splat splatB : (Vector<Splat>) regionE.entries)
						{
							final SplatTemplate sl = new SplatTemplate( templateAlpineBase, splatB );
							basePlates.items.add(sl);
							Splat splatRef = splatB;
							// alpine biome only north of the southern pole zone
							boolean result = true;
							// With a south band (northSouth 1 or 3), alpine biome is drawn only
							// when posY exceeds the band edge by more than 512; mapSize 4096 and
							// biomeSouth 0.1 give a threshold of 409, so posY must be at least
							// 922.
							if (settings.northSouth == 1 || settings.northSouth == 3)
							{
								final int threshold = (int) (
									settings.mapSize * MapGenSettings.biomeSouth);
								result = splatRef.posY > threshold + 512;
							}
							if (result)
								drawSprite(new SplatTemplate( templateAlpineTiledBiome, splatB ),
									biomeG2d);
						}
						for (Splat splatB : (Vector<Splat>) regionE.entries)
						{
							// About one in three tops is skipped, leaving those bases without a
							// top.
							boolean skip = random.nextInt( 3 ) == 0;
							if (!skip)
							{
								final SplatTemplate sl = new SplatTemplate( templateAlpineTop, splatB );
								topPlates.items.add(sl);
							}
						}
						break;
					}// END if
					final Region regionE = new Region(
						(tx << 10) + 512,
						(ty << 10) + 512,
						400 );
					int blobCount = 20;
					for (int c = 0; c < blobCount; c++)
					{
						int x = random.nextInt( regionE.radius << 1 )
							- regionE.radius + regionE.centerX;
						int y = random.nextInt( regionE.radius << 1 )
							- regionE.radius + regionE.centerY;
						final Splat splatB = new Splat( x, y, true );
						splatB.scale *= 1.5;
						regionE.entries.addElement(splatB);
					}
					for (Splat splatB : (Vector<Splat>) regionE.entries)
					{
						final SplatTemplate sl = new SplatTemplate( templateMountainBase, splatB );
						basePlates.items.add(sl);
					}
					for (Splat splatB : (Vector<Splat>) regionE.entries)
					{
						boolean skip = random.nextInt( 3 ) == 0;
						if (!skip)
						{
							final SplatTemplate sl = new SplatTemplate( templateMountainTop, splatB );
							topPlates.items.add(sl);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}

		// biomePalleted is the pixel buffer read at export. For biomeId 3 to 7 the fill below
		// overwrites every pixel with one colour, including biome stamps drawn in the tile loop;
		// biomeId 2 enters the loop but matches no branch, and ids 0 and 1 skip it.
		int[] biomePalleted = ToolImageProcessor.getIntBuffer(textureCanvas);
		// fill biom with color
		if (settings.biomeId > 1)
		for (int y=0; y < settings.mapSize; y++)
		{
		for (int x=0; x < settings.mapSize; x++)
			{
			if (settings.biomeId == 3)
				biomePalleted[ y * settings.mapSize + x ] = -16760832;
			else if (settings.biomeId == 4)
				biomePalleted[ y * settings.mapSize + x ] = Color.WHITE.getRGB();
			else if (settings.biomeId == 5)
				biomePalleted[ y * settings.mapSize + x ] = -7049;
			else if (settings.biomeId == 6)
				biomePalleted[ y * settings.mapSize + x ] = -4587265;
			else if (settings.biomeId == 7)
				biomePalleted[ y * settings.mapSize + x ] = -22528;	}
		}// END if
		// The pole bands are filled after the biome-id fill, so they override it. Pixels already
		// holding -22528 are left alone. For example, mapSize 4096 with biomeSouth 0.1 makes the
		// south band y < 409.
		boolean poleBiomeApplied = settings.northSouth > 0;
		if (poleBiomeApplied)
		{
			final int SOUTHPOLE_BIOMEFADETARGET
			= (int) (settings.mapSize * MapGenSettings.biomeSouth);
			// mapSize 4096 and biomeNorth 0.1 give 4096 - 409 = 3687, so rows 3688 and up turn
			// white.
			final int NORTHPOLE_BIOMEFADETARGET
			= settings.mapSize - (int) (settings.mapSize * MapGenSettings.biomeNorth);
			// northSouth 1 applies both bands, 2 only north and 3 only south; other positive
			// values enter this block but change nothing.
			boolean applyNorth = settings.northSouth == 1
			|| settings.northSouth == 2;
			boolean applySouth = settings.northSouth == 1
			|| settings.northSouth == 3;
			for (int y = 0; y < settings.mapSize; y++)
			{
				for (int x = 0; x < settings.mapSize; x++)
				{
					if (biomePalleted[ y * settings.mapSize + x ] == -22528) continue;
					if (applyNorth)
					{
						if (y > NORTHPOLE_BIOMEFADETARGET)
						{
							biomePalleted[ y * settings.mapSize + x ] = Color.WHITE.getRGB();
						}
					}
					if (applySouth)
					{
						if (y < SOUTHPOLE_BIOMEFADETARGET)
						{
							biomePalleted[ y * settings.mapSize + x ] = -7049;
						}
					}
				}
			}
			// Blobs straddle each band edge every 40 pixels with jitter of up to 50 either way,
			// 100 for the south, breaking up the straight edge; they are drawn after the fills, so
			// they sit over them.
			if (applyNorth)
			{
				for (int i = 0; i < settings.mapSize; i += 40)
				{
					int x = i + random.nextInt( 100 ) - 50;
					int y = NORTHPOLE_BIOMEFADETARGET + random.nextInt( 100 ) - 50;
					final Splat splatB = new Splat( x, y, true );
					final SplatTemplate splatTemplate=new SplatTemplate( plateBiomeSnowBlob, splatB,
									1.5, 1.0f );
					drawSprite(splatTemplate, biomeG2d);
				}
			}
			if (applySouth)
			{
				for (int i = 0; i < settings.mapSize; i += 40)
				{
					int x = i + random.nextInt( 200 ) - 100;
					int y = SOUTHPOLE_BIOMEFADETARGET + random.nextInt( 200 ) - 100;
					final Splat splatB = new Splat( x, y, true );
					final SplatTemplate sl = new SplatTemplate( plateBiomeDesertBlob, splatB,
						1.5, 1.0f );
					drawSprite(sl, biomeG2d);
				}
			}
		}
		if (settings.biomeId == 1
		|| settings.biomeId == 2)
		{
			// Crater count ranges from areaFactor * craterBase up to that plus areaFactor *
			// (craterBase / 2) - 1. That bound must be positive for nextInt.
			int craterCount = random.nextInt( settings.areaFactor
			* (MapGenSettings.craterBase / 2) ) + settings.areaFactor * MapGenSettings.craterBase;
			// biomeId 2 replaces the count with the same range built from craterMany.
			if (settings.biomeId == 2)
				craterCount = random.nextInt(settings.areaFactor
					* (MapGenSettings.craterMany / 2))
				+ settings.areaFactor * MapGenSettings.craterMany;
			for (int c = 0; c < craterCount; c++)
			{
				Splat splatB = new Splat(random.nextInt(settings.mapSize),
				random.nextInt(settings.mapSize), true );
				splatB.scale *= 1.5;
				SplatTemplate sl
				= new SplatTemplate( templateCrater, splatB, 1.0, 1.0f );
				// The crater height stamp waits in topPlates while its biome stamp is drawn now at
				// the same splat, so both line up on the final images.
				topPlates.items.add(sl);
				sl = new SplatTemplate(templateCraterBiome,splatB);
				drawSprite(sl, biomeG2d);
			}
		}
		if (MapGenSettings.darknessFallsZones)
		{
			// Hill count is 3, or 6 with specialZonesExtra, per area unit; centres fall within
			// mapSize/8 of the map centre, 1536 to 2559 for mapSize 4096.
			int hillCount = 3;
			if (MapGenSettings.specialZonesExtra)
				hillCount = 6;
			hillCount = settings.areaFactor * hillCount;
			Vector<Splat> splats = new Vector<>();
			for (int c = 0; c < hillCount; c++)
			{
				Splat splatB = new Splat(
					settings.mapSize / 2 + random.nextInt( settings.mapSize / 4 )
					- settings.mapSize / 8,
					settings.mapSize / 2 + random.nextInt( settings.mapSize / 4 )
					- settings.mapSize / 8, true );
				splatB.scale *= 2.0;
				splats.add(splatB);
			}// END for
			for (Splat splatB : splats)
			{
				SplatTemplate sl = new SplatTemplate(
					templateDarkNessTerrain, splatB, 1.0, 1.0f );
				topPlates.items.add(sl);
				drawSprite( new SplatTemplate( templateDarkNessBiome, splatB ),
					biomeG2d );
			}// END for
			// A second pass over the same splats draws the radiation biome only after every
			// wasteland stamp, so the radiation layer sits on top wherever they overlap.
			for (Splat splatB : splats)
			{
				drawSprite(new SplatTemplate( templateDarkNessBiome2, splatB ),
					biomeG2d );
			}// END for
		}// END if
		// A region of radius mapSize/2 centred on the map spans x and y from 0 to mapSize - 1; it
		// receives 40 depression stamps per tilesPerSide squared.
		Region largeSmoothingPlateRegion = new Region( settings.mapSize / 2,
			settings.mapSize / 2, settings.mapSize / 2 );
		for (int c = 0; c < 40 * settings.tilesPerSide * settings.tilesPerSide; c++)
		{
			int x = random.nextInt( largeSmoothingPlateRegion.radius << 1 )
			- largeSmoothingPlateRegion.radius + largeSmoothingPlateRegion.centerX;
			int y = random.nextInt( largeSmoothingPlateRegion.radius << 1 )
			- largeSmoothingPlateRegion.radius + largeSmoothingPlateRegion.centerY;
			final Splat splatB
			= new Splat( x, y, true );
			largeSmoothingPlateRegion.entries.addElement(splatB);
		}// END for
		for (Splat splatB : (Vector<Splat>) largeSmoothingPlateRegion.entries)
		{
			final SplatTemplate sl
			= new SplatTemplate( templateDepressionBig, splatB, 3.0, 0.3f );
			noisePlates.items.add(sl);
		}
		// add tiled smoothing
		int realtiles = settings.mapSize / 512;
		for (int tx = 0; tx < realtiles; tx++)
			for (int ty = 0; ty < realtiles; ty++)
			{
				// Uncentred templates are anchored at their top-left corner. Each turbulence tile
				// then covers exactly one 512-pixel cell, e.g. tx 3 starts at x 1536.
				SplatTemplate sl = new SplatTemplate( templateSmoothing,
					new Splat( tx << 9,
						ty << 9, false ),
					1.0, 0.04f );
				sl.centered = false;
				noisePlates.items.add(sl);
			}
		// Draw order sets what lands over what: tops over bases, noise over both, then cracks,
		// rivers and the ocean border over everything drawn before them.
		drawPlates(basePlates, heightG2d );

		drawPlates(topPlates, heightG2d );

		// render noise plates (turbulence)
		if (settings.noiseEnabled)
		drawPlates(noisePlates, heightG2d );

		if (settings.cracksEnabled)
		{
			// Cracks range from areaFactor * cracksBase up to that plus areaFactor * (cracksBase /
			// 2) - 1, and are drawn straight onto the heightmap rather than queued.
			final int crackCount = random.nextInt(settings.areaFactor
				* (MapGenSettings.cracksBase / 2)) + settings.areaFactor * MapGenSettings.cracksBase;
			for (int c = 0; c < crackCount; c++)
			{
				SplatTemplate sl
				= new SplatTemplate( templateCrack,
					new Splat(random.nextInt(settings.mapSize),
						random.nextInt(settings.mapSize), true ), 1.0, 1.0f );
				drawSprite(sl, heightG2d);
			}
		}//END if
		if (settings.riverCount > 0)
		{
			// riverMid and riverVariance scale with riverCount; riversFactor 2 and riverCount 3
			// give 6 and 4, so areaFactor 1 yields 6 to 9 river stamps. riverVariance must come
			// out positive, since nextInt rejects a bound of zero.
			final int riverMid = (int) (MapGenSettings.riversFactor * settings.riverCount);
			final int riverVariance
			= (int) (MapGenSettings.riversFactor * 0.8f * settings.riverCount);

			int riverBlobCount = random.nextInt( settings.areaFactor
				* riverVariance) + settings.areaFactor * riverMid;
			for (int c = 0; c < riverBlobCount; c++)
			{
				Splat splatB = new Splat(
					random.nextInt(settings.mapSize),
					random.nextInt(settings.mapSize), true );
				SplatTemplate sl
				= new SplatTemplate( templateRiver,
					splatB, 1.2, 1.0f );
				drawSprite(sl, heightG2d);
			}
		}//if
		if (settings.borderBiome == 1)
		{
			// Stamps run along all four edges every 128 pixels while i stays below mapSize + 256,
			// each centred on the edge line itself.
			int distance = 256, spread = 128;
			for (int i = 0; i < settings.mapSize + (distance); i += spread)
			{
				// one stamp per map edge
				int verticalCount = 4;
				for (int wallIndex = 0; wallIndex < verticalCount; wallIndex++)
				{
					Splat splat = null;
					if (wallIndex == 0)
					splat = new Splat(i, 0, true );
					if (wallIndex == 1)
					splat = new Splat(i, settings.mapSize, true );
					if (wallIndex == 2)
					splat = new Splat(0, i, true );
					if (wallIndex == 3)
					splat = new Splat(settings.mapSize, i, true );
					final SplatTemplate stamp = new SplatTemplate( borderOceanImage, splat, 1.0, 1.0f );
					// The splat's own scale is overwritten with a value from 1.4 up to 1.9.
					stamp.splat.scale = 1.4f + random.nextDouble() * 0.5;
					drawSprite(stamp, heightG2d);
				}
			}
		}
		// Heights are read back only after all drawing is done. flatLandscape or scenarioOcdWorld then
		// replace them with one flat value of terrainBaseHeight + 4.
		int[][] terrainHeight2dTemp = ToolImageProcessor.getHeightmap(mapCanvas);
		if (settings.flatLandscape || MapGenSettings.scenarioOcdWorld)
		{
			for (int y=0; y < settings.mapSize; y++)
				for (int x=0; x < settings.mapSize; x++)
					terrainHeight2dTemp[y][x] = MapGenSettings.terrainBaseHeight + 4;
		}//if
		// borderBiome 2 to 6 choose the colour; any other value above 1 leaves 0, which the export
		// check later counts as wrong and replaces. Pixels within mapBorder - 10 of an edge are
		// always recoloured, the ring out to mapBorder only with chance one half, so mapBorder 50
		// gives solid columns 0 to 40 and a speckled band 41 to 50 on the left.
		if (settings.borderBiome > 1)
		{
			int borderColor = 0;
			if (settings.borderBiome == 2)
				borderColor = -16760832;
			if (settings.borderBiome == 3)
				borderColor = -7049;
			if (settings.borderBiome == 4)
				borderColor = Color.WHITE.getRGB();
			if (settings.borderBiome == 5) borderColor = -4587265;
			if (settings.borderBiome == 6)
				borderColor = -22528;
			int d = MapGenSettings.mapBorder;
			int dSub = d - 10;
			for (int y = 0; y < settings.mapSize; y++)
			{
				for (int x = 0; x < settings.mapSize; x++)
				{
					boolean allowCircuit = x <= d
					|| x >= settings.mapSize - d - 1
					|| y <= d || y >= settings.mapSize - d - 1;
					if (allowCircuit)
					{
						boolean insideInnerCircuit = x > dSub && x <
						settings.mapSize- dSub - 1 && (y > dSub && y < settings.mapSize - dSub - 1);
						if (insideInnerCircuit)
						{
							if (random.nextBoolean())
							{
								biomePalleted[y * settings.mapSize + x] = borderColor;
							}// END IF
						}
						else
						{
							biomePalleted[y * settings.mapSize + x] = borderColor;
						}// END ELSe
					}// END IF
				}
			}
		}
		Logger.log( "exporting (2/3)" );
		// The heights, flattened or not, go back into mapCanvas before it is written.
		ToolImageProcessor.setHeightmap(mapCanvas,terrainHeight2dTemp);
		// exporting
		ToolImageProcessor.writePng(mapCanvas, settings.outputPath
		+ MapGenSettings.generatedHeightmapName);
		// exporting
		BufferedImage biomeImage = new BufferedImage( settings.mapSize, settings.mapSize,
			BufferedImage.TYPE_INT_ARGB );
		// Output rows are flipped, row y going to mapSize - 1 - y, while the colour check reads
		// the unflipped source buffer.
		int[] buf2 = ToolImageProcessor.getIntBuffer(biomeImage);
		int disallowed = 0, recentDisallowed = 0;
		for (int y=0; y < settings.mapSize; y++)
		{
			for (int x=0; x < settings.mapSize; x++)
			{
				int rgb = biomePalleted[ y * settings.mapSize + x ];
				buf2[ (settings.mapSize - 1 - y) * settings.mapSize
					 + x ] = rgb;
				// Only six exact ARGB values pass; -1 equals Color.WHITE.getRGB(), which the snow
				// fills write. Any other value, such as a mix left where a stamp with partial
				// alpha was drawn over another colour, is replaced with -16760832 and counted.
				boolean allowed = rgb == -16760832

				|| rgb == -7049

				|| rgb == -1

				|| rgb == -4587265

				|| rgb == -22528

				|| rgb == -11790336;

				if (!allowed) {
				disallowed++;

				// Only the last wrong colour is kept for the log line, which splits it into alpha,
				// red, green and blue bytes.
				recentDisallowed = rgb;
				buf2[ (settings.mapSize - 1 - y) *
				settings.mapSize + x ] = -16760832;}
			}
		}

		// report issue
		if (disallowed > 0)
			Logger.log
			(disallowed + " wrong biome color pixels , recent col: > "

			+ (recentDisallowed >>> 24) + " "

			+ ((recentDisallowed >> 16) & 255) + " "

			+ ((recentDisallowed >> 8) & 255) + " "

			+ (recentDisallowed & 255));

		// exporting
		Logger.log( "exporting (3/3)" );
		ToolImageProcessor.saveImage(biomeImage,
				settings.outputPath
								+ MapGenSettings.biomesFileName);
		// featureGrid is cleared as in importHeightmap, but noPoisInBiome is left unchanged here.
		settings.featureGrid = null;
	}// END method

	/**
	 * Returns true unless the north band is active (northSouth 1 or 2) and the splat comes within
	 * 512 of the band edge; mapSize 4096 and biomeNorth 0.1 give an edge of 3687, so posY 3100
	 * passes but 3175 or more does not.
	 */
	private boolean isBeyondEdge(final Splat splat) {
		boolean result = settings.northSouth == 1
		|| settings.northSouth == 2;

		if (result)
		{
			final int NORTHPOLE_BIOMEFADETARGET
			= settings.mapSize - (int) (settings.mapSize * MapGenSettings.biomeNorth);
			boolean b = splat.posY < NORTHPOLE_BIOMEFADETARGET - 512;
			result = b;
		}
		else {result = true;}
		return result;
	}

	/**
	 * Draws a set's stamps in insertion order, so later entries land over earlier ones.
	 */
	private void drawPlates( final ImageSet imageSet, Graphics2D g)
	{
		for (SplatTemplate sl : (Vector<SplatTemplate>) imageSet.items){drawSprite( sl,g );}
	}

	/**
	 * Draws one template at its splat. When centred, the splat position is the image centre; when
	 * not centred, the position is the top-left corner. The graphics transform and composite are
	 * restored afterwards, so later draws on the same Graphics2D are unaffected.
	 */
	private static void drawSprite
		(SplatTemplate sprite, Graphics2D g)
	{
		AffineTransform preAffine = g.getTransform();
		Composite preComposite = g.getComposite();
		double dist = sprite.image.getWidth() * sprite.splat.scale / 2;
		if (!sprite.centered) dist = 0;
		// dist is half the scaled image width, so a 512-wide image at scale 1 and posX 1000 starts
		// at x 744. Rotation then turns it about that centre before the scale is applied.
		g.translate( sprite.splat.posX - dist, sprite.splat.posY - dist );
		g.rotate(sprite.splat.rotation, dist, dist);
		g.scale(sprite.splat.scale, sprite.splat.scale);
		// Opacity takes effect only when scaled is set; otherwise the image is drawn with whatever
		// composite g already holds.
		if (sprite.scaled)
		{g.setComposite( AlphaComposite.getInstance(
		AlphaComposite.SRC_OVER, sprite.opacity ) );}
		g.drawImage(sprite.image, 0, 0, null);
		g.setComposite(preComposite);
		g.setTransform(preAffine);
	}

	/**
	 * Fills a (4 * tilesPerSide)-square grid with zone types 0 to 3 indexed [x][y]. The parameters
	 * give per-area quotas for types 0, 1, 3 and 2 in that order, and tiles left over after the
	 * quotas are spread over the four types at random. Types 3 and 2 are placed first so that
	 * neither touches the other, then types 0 and 1 take free cells.
	 */
	private HeightMap createTilemap
		(int landScapeBigCount, int landScapeSmallCount,
		int elevatedCount, int lowGroundCount)
	{
		int width = (4)
		* settings.tilesPerSide;
		HeightMap tilemap = new HeightMap();
		tilemap.heights = new int[width][width];
		int[][] filledFlat = new int[width][width];
		int zoneTypeZeroBigTileCount = landScapeBigCount * settings.areaFactor;
		int zoneTypeOneMidTileCount = landScapeSmallCount * settings.areaFactor;
		int zoneTypeThreeMidTileCount = elevatedCount * settings.areaFactor;
		int zoneTypeTwoMidTileCount = lowGroundCount * settings.areaFactor;
		int reservedQuota = zoneTypeZeroBigTileCount
		+ zoneTypeOneMidTileCount + zoneTypeThreeMidTileCount + zoneTypeTwoMidTileCount;
		// If the scaled quotas exceed 16 tiles per area unit, all quotas drop to zero and every
		// tile is assigned at random below. With tilesPerSide 2 the grid holds 64 tiles; quotas 2,
		// 2, 2, 2 with areaFactor 4 reserve 32, leaving 32 random tiles.
		if (reservedQuota > 4 * 4
		* settings.areaFactor)
		{
			Logger.log
			("too many restrictions for tilemap !" );
			zoneTypeZeroBigTileCount = 0; zoneTypeOneMidTileCount = 0;
			zoneTypeThreeMidTileCount = 0;zoneTypeTwoMidTileCount = 0;
		}// END if
		int x, y;
		int totalTiles = width * width;
		int fallBackGroundTileCount
		= totalTiles - zoneTypeZeroBigTileCount - zoneTypeOneMidTileCount
			- zoneTypeThreeMidTileCount - zoneTypeTwoMidTileCount;
		// Each leftover tile raises one of the four counts with equal chance, so the counts sum to
		// width * width.
		for ( ; fallBackGroundTileCount > 0; fallBackGroundTileCount--)
		{
			int randTile = random.nextInt( 4 );
			if (randTile == 0) zoneTypeZeroBigTileCount++;
			if (randTile == 1) zoneTypeOneMidTileCount++;
			if (randTile == 2) zoneTypeTwoMidTileCount++;
			if (randTile == 3) zoneTypeThreeMidTileCount++;
		}
		// poisiton hight elevation
		int zoneTypeThreeLandMade = 0;
		int zoneTypeTwoLandMade = 0;
		// Counts attempts up to 5000; on reaching that the loop stops even if quotas are unmet,
		// and cells never chosen keep the default value 0.
		int triesLeft = 0;

		// loop for zoneTypeThreeMidTileCount and zoneTypeTwoMidTileCount,
		// type 3 tiles never touch type 2 tiles and vice versa
		do {
			triesLeft++;

			x = random.nextInt( width );
			y = random.nextInt( width );
			if (filledFlat[x][y] != 0) continue;
			// Even attempts place type 3 while its quota lasts; odd attempts, and all attempts
			// once type 3 is done, place type 2. A cell is rejected when any of its up to eight
			// neighbours holds the other type, and edge cells check fewer neighbours.
			if (triesLeft % 2 == 0 && zoneTypeThreeLandMade < zoneTypeThreeMidTileCount)
			{
				boolean hasNB = false;
				if (x > 0 && y > 0) {hasNB = tilemap.heights[x - 1][y - 1] == 2;}
				if (!hasNB && y > 0) {hasNB = tilemap.heights[x][y - 1] == 2;}
				if (!hasNB && x < width - 1 && y > 0)
				{hasNB = tilemap.heights[x + 1][y - 1] == 2;}
				if (!hasNB && x < width - 1)
				{hasNB = tilemap.heights[x + 1][y] == 2;}
				if (!hasNB && x < width - 1 && y < width - 1)
				{hasNB = tilemap.heights[x + 1][y + 1] == 2;}
				if (!hasNB && y < width - 1)
				{hasNB = tilemap.heights[x][y + 1] == 2;}
				if (!hasNB && x > 0 && y < width - 1)
				{hasNB = tilemap.heights[x - 1][y + 1] == 2;}
				if (!hasNB && x > 0)
				{hasNB = tilemap.heights[x - 1][y] == 2;}
				if (hasNB) continue;
				tilemap.heights[x][y] = 3;
				filledFlat[x][y] = 1;
				zoneTypeThreeLandMade++;
			}
			else
			{
				if (zoneTypeTwoLandMade >= zoneTypeTwoMidTileCount) continue;
				boolean hasNB = false;
				if (x > 0 && y > 0) {hasNB = tilemap.heights[x - 1][y - 1] == 3;}
				if (!hasNB && y > 0) {hasNB = tilemap.heights[x][y - 1] == 3;}
				if (!hasNB && x < width - 1 && y > 0) {hasNB = tilemap.heights[x + 1][y - 1] == 3;}
				if (!hasNB && x < width - 1)
				{hasNB = tilemap.heights[x + 1][y] == 3;}
				if (!hasNB && x < width - 1 && y < width - 1)
				{hasNB = tilemap.heights[x + 1][y + 1] == 3;}
				if (!hasNB && y < width - 1)
				{hasNB = tilemap.heights[x][y + 1] == 3;}
				if (!hasNB && x > 0 && y < width - 1)
				{hasNB = tilemap.heights[x - 1][y + 1] == 3;}
				if (!hasNB && x > 0)
				{hasNB = tilemap.heights[x - 1][y] == 3;}
				if (!hasNB)
				{tilemap.heights[x][y] = 2; filledFlat[x][y] = 1; zoneTypeTwoLandMade++;}
			}
		} while ((zoneTypeThreeLandMade < zoneTypeThreeMidTileCount
			|| zoneTypeTwoLandMade < zoneTypeTwoMidTileCount)
			&& triesLeft < 5000);// END do while
		// add zoneTypeZeroLandMade area tiles
		int zoneTypeZeroLandMade = 0;
		while (zoneTypeZeroLandMade < zoneTypeZeroBigTileCount)
		{
			// After more than 1000 hits on occupied cells the tile is counted as made without
			// being placed, so the loop always ends; an unplaced type 0 changes nothing, since
			// free cells already hold 0.
			int tries = 0;
			while (true)
			{
				int randCol = random.nextInt(width);
				int randRow = random.nextInt(width);
				if (filledFlat[randCol][randRow]
				!= 0) { tries++; if (tries > 1000) break;
					continue;}
				tilemap.heights[randCol][randRow] = 0;
				filledFlat[randCol][randRow] = 1;
				break;
			}
			zoneTypeZeroLandMade++;
		}// END while
		// add zoneTypeOneLandMade area tiles
		int zoneTypeOneLandMade = 0;
		while (zoneTypeOneLandMade < zoneTypeOneMidTileCount)
		{
			// Same miss limit as above; a type 1 tile that finds no free cell is dropped, and that
			// area stays type 0.
			int tries = 0;
			while (true)
			{
				int randCol = random.nextInt( width );
				int randRow = random.nextInt( width );
				if (filledFlat[randCol][randRow]
				!= 0) { tries++;
					if (tries > 1000) break;
					continue;}
				tilemap.heights[randCol][randRow] = 1;
				filledFlat[randCol][randRow] = 1;
				break;
			}
			zoneTypeOneLandMade++;
		}

		return tilemap;
	}
}
