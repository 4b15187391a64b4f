package nitrogen.terraingen;

import java.awt.image.BufferedImage;

/**
 * Pairs a splat image with its placement
 */

final class SplatTemplate {

	public BufferedImage image;
	public Splat splat;

	public float opacity;

	public boolean scaled = false;		// for resizing a splat
	private double scaleFactor = 1.0d;
	public boolean centered = true;		// false anchors the splat at the image's top-left corner

	public SplatTemplate ( final BufferedImage image, final Splat splat ) {
		this.image = image;
		this.splat = splat;
	}

	public SplatTemplate ( final BufferedImage image, final Splat splat, double scale, float opacity ) {
		
		this.image = image;
		this.splat = splat;
		this.opacity = opacity;

		this.scaled = true;
		this.scaleFactor = scale;
		// Multiplies into the shared Splat, so building two templates from one Splat compounds the
		// scale, e.g. 1.2 then 0.5 gives 0.6.
		splat.scale *= this.scaleFactor;
	}

}
