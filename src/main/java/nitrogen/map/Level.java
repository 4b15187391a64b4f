/*
 * Bundles a level's entry and exit lists with a blocked grid that stays null until assigned.
 */
package nitrogen.map;

import java.util.Vector;

final class Level {

  public Vector entries;
  public Vector exits;
  public boolean[][] blocked;

  public Level() {
    entries = new Vector();
    exits = new Vector();
  }
}
