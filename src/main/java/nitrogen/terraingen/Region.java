package nitrogen.terraingen;

import java.util.Vector;

final class Region {

	/**
	 * Pixel coordinates of the region's top-left corner.
	 */
	int startX; 	// region top left pixel position
	int startY;		// region top left pixel position

	int startZ;
	
	public Vector entries;

	/**
	 *  Container class to record Image sets that where generated within a given region
	 */
	public Region ( int startX, int startY, int startZ ) {
		this.startX = startX;
		this.startY = startY;

		this.startZ = startZ;
		
		// Holds the ImageSet entries produced within this region.
		this.entries = new Vector();
	}
}
