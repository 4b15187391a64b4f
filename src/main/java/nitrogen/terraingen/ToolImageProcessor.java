/*
 * Loads, converts and saves images, and copies greyscale heights between a TYPE_3BYTE_BGR image's
 * byte raster and an int[h][w] array. getHeightmap and setHeightmap accept only that BGR type,
 * which loadImage can supply by redrawing a file into the requested type. Both work directly on
 * the raster's backing array, so setHeightmap changes the image itself. run writes the image field
 * to fileName as a PNG, so the save can go through a Runnable.
 */
package nitrogen.terraingen;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import nitrogen.gui.Logger;

///////////////////////////////////////////////////////////////////////////////////////////////////
////      Static utility functions processing images
///////////////////////////////////////////////////////////////////////////////////////////////////

public class ToolImageProcessor implements Runnable {

	private BufferedImage image = null;
	private String fileName = null;

	public static void main(String[] args) throws IOException {
		BufferedImage image = ImageIO.read(new File("res/splat3.png"));
		byte[] data = getByteBuffer(image);

		// Steps four bytes at a time and reads them as A, B, G, R, the layout of a four-byte ABGR
		// raster; pixels whose four bytes are all zero are skipped.
		for ( int x=0; x<data.length; x+=4 ) {
			int a = data[x+0] & 0xff;
			int b = data[x+1] & 0xff;
			int g = data[x+2] & 0xff;
			int r = data[x+3] & 0xff;
			
			if (a !=0 || b != 0 || g != 0 || r != 0)
				Logger.log( x + "   A:" + (a) + "  B:" + (b) + "  G:" + (g) + "  R:" + r );
		}
	}


	// Extracts a greyscale heightmap from the image
	public static int[][] getHeightmap(BufferedImage image) {
		// The loop assumes three bytes per pixel with no row padding, so other types are refused
		// and null is returned, which callers must check.
		if ( image.getType() != BufferedImage.TYPE_3BYTE_BGR ) {
			Logger.log("getHightmap: image not BGR format ");
			return null;
		}
		
		final int w = image.getWidth();
		final int h = image.getHeight();

		// Indexed [row][column], that is hm[y][x].
		int[][] hm = new int[h][w];
		byte[] data = getByteBuffer(image);

		int s = 0;
		for ( int j=0; j<h; j++ ) {
			for ( int k=0; k<w; k++ ) {
				
				// Offset s+1 is the green byte in B, G, R order; in a grey pixel all three bytes
				// are equal. The mask gives 0..255, so byte -1 becomes 255.
				hm[j][k] = data[s+1] & 0xff;
				
				s += 3;
			}
		}

		return hm;
	}
	
	// paints the heightmap to the image as RGB grayscale
	public static void setHeightmap(BufferedImage image, int[][] hm) {
		if ( image.getType() != BufferedImage.TYPE_3BYTE_BGR ) {
			Logger.log("getHightmap: image not BGR format ");
			return;
		}

		final int w = image.getWidth();
		final int h = image.getHeight();

		byte[] data = getByteBuffer(image);

		int s = 0;
		for ( int j=0; j<h; j++ )
			for ( int k=0; k<w; k++ ) {
				// The cast keeps only the low 8 bits, so heights outside 0..255 wrap (300 becomes
				// 44); hm needs at least h rows of w columns.
				data[s+0] = (byte)hm[j][k];
				data[s+1] = (byte)hm[j][k];
				data[s+2] = (byte)hm[j][k];
				s += 3;
			}
	}
	
	// Read an image file, convert it to the correct format
	public static BufferedImage loadImage(final String filename, final int imageType) {
		BufferedImage image;
		try {
			image = ImageIO.read(new File( filename ));
			// ImageIO.read returns null when no reader fits the file; throwing here sends that
			// case to the same log-and-return-null path.
			if ( image == null ) throw new IOException("no reader for this format");

			// convert the image to the correct type for fast processing
			if ( image.getType() != imageType ) {
				BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), imageType);
				Graphics g = img.getGraphics();
				g.drawImage(image, 0, 0, null);
				image = img;
			}			
			return image;

		} catch (IOException e) {
			Logger.log(filename + " : Image could not be read " + e.getMessage());
		} 
		return null;
	}

	// Write an image to a file
	public static void saveImage(final BufferedImage image, final String filename ) {
		writePng( image, filename);
	}

	// Write an image to a file
	public static void writePng(final BufferedImage image, final String filename) {
		try {
			ImageIO.write(image, "png", new File(filename) );
		} 
		catch (IOException e) {
			e.printStackTrace();
		}					
	}

	public static int[] getIntBuffer(BufferedImage image) {
		// The cast needs an int-backed raster such as TYPE_INT_RGB; the returned array is the
		// raster's own storage.
		DataBufferInt data = (DataBufferInt) image.getRaster().getDataBuffer();
		return data.getData();
	}

	private static byte[] getByteBuffer(BufferedImage image) {
		// Needs a byte-backed raster such as TYPE_3BYTE_BGR.
		DataBufferByte data = (DataBufferByte) image.getRaster().getDataBuffer();
		return data.getData();
	}

	@Override
	public void run() {
		try {
			ImageIO.write(image, "png", new File(fileName));
		} 
		catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
