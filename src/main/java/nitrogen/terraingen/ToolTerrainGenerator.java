package nitrogen.terraingen;

public class ToolTerrainGenerator {

	/**
	 * Entry point with no body.
	 */
	public static void main(String[] args) {
	}
}
