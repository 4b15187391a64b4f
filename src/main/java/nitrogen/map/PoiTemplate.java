package nitrogen.map;

/**
 * One prefab of the prefab list, read from its CSV line by ConfigManager.loadCsvEntries:
 * name,category,rotationOffset,yOffset,width,depth,height,file. category holds the
 * space-separated tags.
 */
public final class PoiTemplate {

  public String name;
  public String category;
  public int rotationOffset;
  public int yOffset;
  public int width;
  public int depth;
  public int height;
  public String file;
  /**
   * Not a column of the CSV line; ConfigManagerTest expects 22 for width 30, depth 20, height 45.
   */
  public int radius;
}
