package nitrogen.terraingen;

import java.util.Vector;

final class ImageSet {

	private String label;

	public Vector items;

	/**
	 *  Container class for a group of splats combined in a single image
	 */
	public ImageSet (String label) {

		this.label = label;

		// Holds the splats combined into this image.
		this.items = new Vector();
	}

}
