package nitrogen.terraingen;

import java.util.Vector;

final class Region {

	/**
	 * Pixel coordinates of the region's centre.
	 */
	int centerX; 	// region centre pixel position
	int centerY;		// region centre pixel position

	int radius;
	
	public Vector entries;

	/**
	 *  Container class to record Image sets that where generated within a given region
	 */
	public Region ( int centerX, int centerY, int radius ) {
		this.centerX = centerX;
		this.centerY = centerY;

		this.radius = radius;
		
		// Holds the splats placed within this region.
		this.entries = new Vector();
	}
}
