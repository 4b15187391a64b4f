/*
 * Base class for the UI tests. Before each test it takes a snapshot of every file in resources/
 * and deletes configUI.txt; after the test it disposes the window, deletes added files and writes
 * the snapshot back. Subclasses register output folders with output and find components by label,
 * text or action command with a depth-first search. They change components only through
 * invokeAndWait, so Swing state is touched on the event thread.
 */
package nitrogen.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Starts NitroGenUI and drives it as a user does. Leaves resources/ and the saved selections as
 * it found them, and removes the output folders a test names.
 */
public abstract class WindowTestBase {

	protected static final File ROOT = new File(System.getProperty("user.dir"));
	protected static final File RESOURCES = new File(ROOT, "resources");
	/**
	 * File bytes by name, taken before each test.
	 */
	private final Map<String, byte[]> resources = new HashMap<String, byte[]>();
	private final Map<String, File> outputs = new HashMap<String, File>();
	protected NitroGenUI window;

	@Before
	public void saveResources() throws Exception {
		for (File f : RESOURCES.listFiles()) {
			resources.put(f.getName(), Files.readAllBytes(f.toPath()));
		}
		// Deleted so that every test starts without saved selections.
		new File(RESOURCES, "configUI.txt").delete();
	}

	@After
	public void restoreResources() throws Exception {
		if (window != null) {
			SwingUtilities.invokeAndWait(() -> window.dispose());
		}
		for (File f : RESOURCES.listFiles()) {
			// Files the test created are deleted, then every saved file is rewritten, which undoes
			// any edits.
			if (!resources.containsKey(f.getName())) {
				f.delete();
			}
		}
		for (Map.Entry<String, byte[]> e : resources.entrySet()) {
			Files.write(new File(RESOURCES, e.getKey()).toPath(), e.getValue());
		}
	}

	/** A fresh output folder for the map name, removed again after the test. */
	protected File output(String mapName) {
		File dir = new File(ROOT, "output/" + mapName);
		// Deleted first so a leftover from an earlier run cannot affect the test; registering it
		// lets deleteOutput remove it afterwards.
		delete(dir);
		outputs.put(mapName, dir);
		return dir;
	}

	@After
	public void deleteOutput() {
		for (File dir : outputs.values()) {
			delete(dir);
		}
	}

	protected static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there;
		// children are deleted before their folder because File.delete fails on a non-empty
		// directory.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	protected void start() throws Exception {
		SwingUtilities.invokeAndWait(() -> window = new NitroGenUI());
	}

	private <T extends Component> T find(Class<T> type, Container c, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			// Searches depth-first and returns the first match in component order, or null.
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find(type, (Container) child, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected JComboBox combo(String name) {
		// Combos are found by action command, which holds the name the tests pass to select.
		return find(JComboBox.class, window.getContentPane(), b -> name.equals(b.getActionCommand()));
	}

	protected void select(String name, int index) throws Exception {
		SwingUtilities.invokeAndWait(() -> combo(name).setSelectedIndex(index));
	}

	protected AbstractButton button(String text) {
		return find(AbstractButton.class, window.getContentPane(), b -> text.equals(b.getText()));
	}

	protected void press(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(text).doClick());
	}

	/** The text field that follows the label of that name. */
	protected JTextField field(String label) {
		JLabel l = find(JLabel.class, window.getContentPane(), c -> label.equals(c.getText()));
		Container parent = l.getParent();
		for (int i = 0; i < parent.getComponentCount(); i++) {
			if (parent.getComponent(i) == l) {
				// The field is the component right after its label in the same parent.
				return (JTextField) parent.getComponent(i + 1);
			}
		}
		return null;
	}

	/** Types the text into the field and presses Enter. */
	protected void type(String label, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field(label).setText(text);
			// postActionEvent fires the field's action listeners the way Enter would.
			field(label).postActionEvent();
		});
	}

	protected JSlider slider(String label) {
		JLabel l = find(JLabel.class, window.getContentPane(), c -> label.equals(c.getText()));
		// A slider is matched to its label by sitting 8 pixels above it in the same parent.
		return find(JSlider.class, l.getParent(), s -> s.getY() == l.getY() - 8);
	}

	protected String log() {
		// The log is the first JTextArea in the window.
		return find(JTextArea.class, window.getContentPane(), a -> true).getText();
	}

	/** Presses GENERATE WORLD and waits until the button can be pressed again. */
	protected void generate() throws Exception {
		press("GENERATE WORLD");
		long end = System.currentTimeMillis() + 600000;
		// The first sleep gives the press time to disable the button before polling starts; the
		// loop fails the test after ten minutes.
		Thread.sleep(200);
		while (!button("GENERATE WORLD").isEnabled()) {
			assertTrue("generation did not end", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	protected static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
