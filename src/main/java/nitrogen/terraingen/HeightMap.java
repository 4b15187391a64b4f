/*
 * Holds a two-dimensional grid of integer height values.
 */
package nitrogen.terraingen;

final class HeightMap {

	public int[][] heights;

}
