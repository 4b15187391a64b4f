package nitrogen.terraingen;

/**
 * Stores information about a single splat in a distribution setting (position etc)
 */

final class Splat {

	int posX;
	int posY;

	public double scale = 1.0;
	public double rotation = 0;

	public Splat( int posX, int posY, boolean randomize ) {

		this.posX = posX;
		this.posY = posY;

		if ( randomize ) {
			// Random scale falls in [0.8, 1.5).
			scale = TerrainExporter.random.nextDouble() * 0.7d + 0.8d;
			// Angle is drawn from 0 to 360 degrees, then converted to radians.
			rotation = Math.toRadians( TerrainExporter.random.nextDouble() * 360 );
		}
	}

}
