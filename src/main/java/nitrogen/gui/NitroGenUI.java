/*
 * Builds the generator's Swing window: four absolutely positioned columns of drop-downs, text
 * fields, buttons and terrain-mix sliders above a scrolling log. Each drop-down is registered by
 * name in controlMap, and readSettings passes every selected index to the shared MapGenSettings
 * object. ConfigManager saves and restores those drop-downs. The generate button starts run() on a
 * new thread, once per click while no run is active. That thread checks the output folder, then
 * runs terrain export and world mapping once per planned map and logs the time each run took. The
 * generating flag disables the button and freezes map-name updates until the batch ends. The five
 * sliders are kept summing to 16 and copy four of their values into the settings' landscape
 * quotas.
 */
package nitrogen.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultCaret;

import nitrogen.map.MapGenerator;
import nitrogen.terraingen.TerrainExporter;
import nitrogen.terraingen.ToolImageProcessor;

/**
 * The frame is its own listener for buttons, drop-downs and text fields (ActionListener) and for
 * sliders (ChangeListener). It is also the Runnable given to the generation thread.
 */
public class NitroGenUI extends JFrame implements ActionListener, Runnable, ChangeListener {

	private JButton generateButton;
	private JButton resetButton;
	private JTextArea logArea;
	private JTextField mapNameField;
	private JTextField outputFolderField;
	private JButton openFolderButton;
	private JButton openSavesButton;
	private JTextField customSizeField;
	
	/**
	 * Maps each drop-down's label text to its JComboBox. readSettings and ConfigManager look
	 * controls up here, so a key must match the name passed to addComboBox exactly. Only
	 * drop-downs are put in this map, not text fields or sliders.
	 */
	private HashMap controlMap;
	/**
	 * The same drop-downs in the order they were created, handed to ConfigManager when it restores
	 * UI state.
	 */
	private Vector controls;
	/**
	 * One settings object shared with the generators. It is updated in place by readSettings,
	 * updateMapName and updateDistribution.
	 */
	private MapGenSettings settings;
	/**
	 * Set in the constructor when the resources folder or its test image cannot be found. While it
	 * is true, a generate request only logs an error.
	 */
	private boolean resourcesMissing = false;
	private ConfigManager configManager = new ConfigManager();
	// advanced terrain pattern-settings
	private JSlider flatSlider;
	private JSlider mountainSlider;
	private JSlider desertSlider;
	private JSlider rockySlider;
	private JSlider randomSlider;
	/**
	 * Kept so actionPerformed can read the chosen landscape row and push that row's preset into
	 * the sliders.
	 */
	private JComboBox landscapeBox = null;
	private JLabel distributionLabel;
	/**
	 * Re-entrancy guard. setValue on a slider fires stateChanged at once, so this flag stops the
	 * rebalancing code, and the landscape preset code, from reacting to their own slider updates.
	 */
	private boolean updatingSliders = false;
	
	private JPanel controlPanel;
	/**
	 * Next free row index for each of the four columns. Every add* helper reads its row and then
	 * increments it, so controls stack downward in the order they are added.
	 */
	private int[] y = new int[4];
	/**
	 * True for the whole of a batch in run(). actionPerformed checks it to avoid starting a second
	 * thread, and updateMapName checks it to ignore empty-name updates while maps are being built.
	 */
	private boolean generating = false;			//disable gen-button when generating a world
	
	/**
	 * Setup order matters here. Config, prefab lists and the look and feel are handled before any
	 * component is created, so the new components use that look and feel. updateMapName is only
	 * called once every drop-down exists, because readSettings looks each of them up.
	 */
	public NitroGenUI() {
		setIconImage(ToolImageProcessor.loadImage("resources/icon.png", BufferedImage.TYPE_4BYTE_ABGR));
		configManager.loadConfig();
		settings = new MapGenSettings();
		// Runs before the "prefab list" drop-down near the end of the constructor reads
		// MapGenSettings.prefabListNames for its entries.
		ConfigManager.loadPrefabLists();
		// Must run before the first Swing component is built, otherwise components created earlier
		// would keep the old look and feel.
		applyLookAndFeel(MapGenSettings.darkTheme);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("NitroGen World Generator (v0.481)      customized for: 7DaysToDie (Alpha 18.4)");
		setPreferredSize(new Dimension(1100, 850));
		setLayout(new BorderLayout());
		
		
		controlMap = new HashMap();
		controls = new Vector();
		setLayout(new BorderLayout());
		
		//add controls panel
		controlPanel = new JPanel();
		// With a null layout, every child needs an explicit location and size, which the add*
		// helpers supply from the column and row counters.
		controlPanel.setLayout(null); //for top-down layout keep LAYOUT = null and use absolute coords for everything
		
		//add log panel
		JPanel logPanel = new JPanel();
		logPanel.setLayout(new BorderLayout());
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, controlPanel, logPanel);
		// 65% of any extra height goes to the control panel and the rest to the log.
		splitPane.setResizeWeight(0.65);
		
		add(splitPane);
		
		
		logArea = new JTextArea();
		logArea.setWrapStyleWord(true);
		logArea.setLineWrap(true);
		logArea.setFont( new Font("Calibri", Font.PLAIN, 12) );
		logPanel.add(new JScrollPane(logArea));
		
		// From here on, Logger output, including messages from the generation thread, goes into
		// this text area.
		nitrogen.gui.Logger.setOutput(logArea);
			//auto-scroll in the log area
			DefaultCaret caret = (DefaultCaret)logArea.getCaret();
			// The default caret policy only follows document changes made on the event thread.
			// ALWAYS_UPDATE also scrolls to text appended from run() on the worker thread.
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		//add labels & components in the order they should be shown in the UI
		//column 1:
		addLabel("General", 0);
			// Pressing Enter in this field fires actionPerformed, which re-sanitises the name and
			// recomputes the output path.
			mapNameField = addTextField("map name", settings.mapName, 0); 
			mapNameField.addActionListener(this);
			
			// readSettings passes the selected index, not the text, so the order of these entries
			// is part of the contract with MapGenSettings.applySetting. The same holds for every
			// drop-down below.
			addComboBox("size",  new String[]{"4K    (4096 x 4096)", "6K    (6144 x 6144)","8K default (8192 x 8192)", "10K    (10240 x 10240)", "12K    (12288 x 12288)", "14K    (14336 x 14336)", "16K    (16384 x 16384)", "use custom size" }, 2, 0,
										"The games map size in meters. When choosing custom sizes, enter the desired size in the textflied below.");
			// Enter here triggers parseCustomSize, which clamps the value to between 4096 and
			// 65536.
			customSizeField = addTextField("custom map size", "4096", 0);
			customSizeField.addActionListener(this);
			// The initial text is replaced by settings.outputPath when updateMapName runs at the
			// end of the constructor.
			outputFolderField = addTextField("output folder", "./genworld/JunkTown/", 0);
			outputFolderField.setEditable(false);	//only updated by changing the map name
			// The action strings "openfolder" and "open7dfolder" are what actionPerformed matches.
			// The second is compared ignoring case against "open7Dfolder".
			openFolderButton = addButton("Open Output Folder", "openfolder", 0, false);	// true=highlight, false=normal
			openSavesButton = addButton("Open 7Days GeneratedWorlds Folder", "open7dfolder", 0, false);
			
			// An empty label is only a spacer that uses up one row of column 0.
			addLabel("", 0);
			addComboBox("check folder",   new String[]{"overwrite existing files", "cancel when not empty" }, 1, 0,
										"checks wether there are already files in the directory");
			addComboBox("preview map",   new String[]{"render preview (subfolder)", "render preview", "classic preview", "no preview map (faster)" }, 0, 0,
										"Render a preview map. Delete those on servers to increase download speed");
			
			addLabel("", 0);
			// The highlight flag turns this button's text amber.
			generateButton = addButton("GENERATE WORLD", "generate", 0, true);
			
		//column 2:
		addLabel("Terrain", 1);
			landscapeBox = addComboBox("landscape",	new String[]{"completely flat", "balanced","random", "random (no mountains)", "random (no deserts)",  "random (no rocky hills)", "mostly flatland", "mountains and flatland", "more mountains", "mountains + rocky hills", "more deserts", "deserts + flatland", "deserts + rocky hills", "oasis"}, 1, 1,
										"Determines the random collection of various landscape types");
			addComboBox("smoothing",	new String[]{"default", "rough", "smoother", "smooth", "smoothest"}, 0, 1,
										"Smoothes over the terrain. Too smooth will make traveling easier, but looks less natural");
			addComboBox("flatland style",	new String[]{"very flat", "mostly flat", "default", "more hills", "all hills"}, 2, 1,
										"Look of the flat land. Small hills and rough patches.");
			addComboBox("biomes",	new String[]{"natural", "add burned & wasteland","more burned & wasteland", "only greenland", "only snow", "only desert", "only burned", "only wasteland"}, 1, 1,
										"You can add burned forest & wasteland. Or set the whole map one biome type. Try a pure snow map at one point.");
			addComboBox("border biome",	new String[]{"none","water", "forest", "desert", "snow", "burned", "wasteland"}, 1, 1,
										"biome indicating the border of the world, warning player to not stray to far or there'll be dragons");
			
			addComboBox("north/south",	new String[]{"none","N-snow & S-desert", "North: snow", "South: desert" }, 1, 1,
										"set biomes in the north and south, simulating continental climate in the northern hemispher.");
			
			addComboBox("roads",  new String[]{"none (fast generation)", "few","default", "many (slow)"  }, 2, 1,
										"settings for the (slow) placement of roads between settlements");
			addComboBox("road type", new String[]{ "narrow", "default", "wide"  }, 1, 1,
										"affecst the smoothing (ramps) of terrain along roads");
			addComboBox("road condition",   new String[]{"no damage","light damage", "some damage", "public works", "heavy damage", "overgrown", "barely visible" }, 2, 1,
										"amount of road damage (grass patches on roads)");
			
			addComboBox("small lakes", new String[]{ "none", "very few", "few", "default", "many", "lots" }, 3, 1,
										"add small lakes to the terrain, they can also spawn at greater hights");
			addComboBox("big lakes", new String[]{ "none", "very few", "few", "default", "many", "lots" }, 3, 1,
										"add large lakes. they have a common water level");
			addComboBox("rivers", new String[]{ "none", "few", "default", "many" }, 2, 1,
										"add rivers");
			addComboBox("cracks", new String[]{ "none", "vicious cracks" }, 1, 1,
										"dont get into them");
			addComboBox("player spawns",  new String[]{"random", "far from town", "near town", "single spawnpoint (CO-OP)", "on a random roof (risky)"  }, 2, 1,
										"where the player enters the game");
			
		//column 3:
		addLabel("POIs", 2);
			addComboBox("traders", new String[]{ "just one", "one per city", "none", "few", "default", "many", "lots" }, 1, 2, "");
			addComboBox("traders location", new String[]{"random", "far from town", "near town"  }, 2, 2, "");
			addComboBox("city", new String[]{"just one", "none", "very few", "few", "default", "many", "lots" }, 4, 2,
										"large settlements with a citycenter");
			addComboBox("city size", new String[]{"tiny", "small", "default", "large", "very large", "mega" }, 2, 2,
										"keep this at large or smaller for servers. Mega is extremely performance hungry");
			addComboBox("city grid",  new String[]{"none (tight)", "irregular", "tight", "medium", "wide" }, 1, 2,
										"currently not fully implemented");
			addComboBox("town", new String[]{"just one", "none", "very few", "few", "default", "many", "lots" }, 4, 2,
										"smaller rural settlements");
			addComboBox("town size", new String[]{"tiny", "small", "default", "large" }, 1, 2, "");
			addComboBox("farms", new String[]{ "none", "very few", "few", "default", "many", "lots" }, 3, 2,
										"crop-fields and farmhouses");
			addComboBox("rednecks", new String[]{"none", "very few", "few", "default", "many", "lots" }, 3, 2,
										"trailer parks");
			addComboBox("old towns", new String[]{"none", "very few", "few", "default", "many", "lots" }, 3, 2,
										"former tourist towns");
			addComboBox("outback POIs", new String[]{"none", "very few", "few", "default", "many", "lots" }, 3, 2,
										"single POIs or small groups of them in the countryside");
			addComboBox("mountain huts", new String[]{"none", "very few", "few", "default", "many", "lots" }, 3, 2,
										"huts, camps and lodges on high terrain");
			addComboBox("extra car lots", new String[]{"none", "very few", "few", "default", "many", "lots" }, 3, 2,
										"additional POIs with cars to loot");
			addComboBox("highways",  new String[]{"none", "one double-lane","two double-lane", "one single-lane", "two single-lane" }, 0, 2,
										"interstate highway (cross), double or single laned, damaged due to poor public funding");
			addComboBox("custom towns", new String[]{"one (of each type)", "two (of each type)", "none", "very few", "few", "default", "many", "lots" }, 1, 2,
										"custom settlements, defined by zones in edited prefablists");
			
		//column 4
		addLabel("Advanced", 3);
			// Entries come from the prefab lists loaded earlier in the constructor, so the number
			// of choices depends on the config files present.
			addComboBox("prefab list",   MapGenSettings.prefabListNames, 0, 3,
									"determines the POIs to spawn. Only works when the Prefabs are installed in the game. You can add more custom prefab-lists in the configs.");
			addComboBox("heightmap",  new String[]{"generate new", "use import_HM.png", "use import_HM.png & mask.png", "reuse heightmap (genHM.png)"  }, 0, 3,
									"generate a new or load terrain images / POI mask");
			addComboBox("import from",  new String[]{"resources", "existing output folder"  }, 1, 3,
									"import files such as custom heightmaps from the resources folder, or your current output folder - determined by the mapname");
			addComboBox("POIs",  new String[]{	"generate new", "none / only gen heightmap"  }, 0, 3,
									"can stop generation after the heightmap was generated");
			addComboBox("Special Zones",  new String[]{"off", "add Darkness Falls zones", "add many Darkness F. zones" }, 0, 3,
									"(Work in Progress) generates custom zones for the Darkness Falls mod");
			addComboBox("maps to gen",  new String[]{"one map", "2 maps", "5 maps", "10 maps" }, 0, 3,
									"set how many random maps will be generated in succession");
			addComboBox("scenario",  new String[]{"none", "no POIs", "OCD world (debugging)"  }, 0, 3,
									"special generation rules");
		
		// Its "reset" command makes ConfigManager reload default selections and then save them.
		resetButton = addButton("reset selections to defaults", "reset", 3, false);
		addLabel("Set Landscape Manually", 3);
			// The initial values 9, 3, 3, 1 and 0 sum to 16, the total that stateChanged
			// maintains.
			flatSlider = addSlider("flat",3,9);
			mountainSlider = addSlider("mountain",3,3);
			desertSlider = addSlider("desert",3,3);
			rockySlider = addSlider("rocky",3,1);
			randomSlider = addSlider("random",3,0);
			// The initial text matches what updateDistribution would produce for these slider
			// values.
			distributionLabel = addLabel("F 9 / M 3 / D 3 / R 1 / Rn 0", 3);	//label format "F 4 / M 2 / D 3 / R 2 / Rn 3"
		
		pack();
		
		// An empty name means "use the field's text". This fills settings.mapName and outputPath
		// and shows the path in the read-only field.
		updateMapName("");
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		
		//info- and start-instructions
		nitrogen.gui.Logger.log("NitroGen v0.481,       a 7 Days To Die World Map Generator by Corvin Ashby (2019)");
		nitrogen.gui.Logger.log("");
		nitrogen.gui.Logger.log("Hit 'GENERATE WORLD' to create a default 8K map.");
		nitrogen.gui.Logger.log("The world data will be saved to a folder (map name) inside the output folder.");
		nitrogen.gui.Logger.log("");
		nitrogen.gui.Logger.log("You will have to copy the created world-files folder to your 'GeneratedWorlds' Directory for 7 DaysToDie");
		nitrogen.gui.Logger.log("It should be somewhat like this: C:\\Users\\--MyUserName--\\AppData\\Roaming\\7DaysToDie\\GeneratedWorlds");
		nitrogen.gui.Logger.log("Then you can start a new world from within the game (the generated world-name will show up in the selection when starting a new world)");
		nitrogen.gui.Logger.log("Hint: close the Explorer window of the GeneratedWorlds folder after copying the world over, as A18 likes to throw an access violation when having an active explorer window for the world-files.");
		
		nitrogen.gui.Logger.log("Version v0.481");
		nitrogen.gui.Logger.log("-highways added, those are performance hungry, so test first, you can use single or double land highways");
		nitrogen.gui.Logger.log("-option to generate batches of maps");
		nitrogen.gui.Logger.log("-deactivated 'POI placement limits', implementation was buggy");
		nitrogen.gui.Logger.log("");
		nitrogen.gui.Logger.log("Current working directory: "+ System.getProperty("user.dir"));
		nitrogen.gui.Logger.log("(please check if this is valid)");

		
		File f = new File(System.getProperty("user.dir") +"/resources");
		// Generation is blocked if either the resources folder is missing or a known image inside
		// it fails to load. Both are resolved against user.dir, so a wrong working directory trips
		// this check.
		if ( !f.exists()  || ToolImageProcessor.loadImage(System.getProperty("user.dir") +"/resources/TEST_512_ABS_Alpine_top.png", BufferedImage.TYPE_4BYTE_ABGR) == null) {
				nitrogen.gui.Logger.log("Could find resources, working directory seems to be set wrong. Please check the installation loaction."); //resources folder is the flag
				resourcesMissing = true;
			}	
		
		check64BitJvm();
		// false here loads the saved selections. The reset action passes true to load defaults
		// instead.
		configManager.loadUiState(controlMap, controls, false);
		configManager.saveUiState(controlMap, false, true);		// the load's own saves are cut short, so save what it restored
		
	}
	
	/**
	 * sun.arch.data.model is a JVM-specific property. When it is absent (null) or anything other
	 * than "64", only a warning is logged and startup continues.
	 */
	private static void check64BitJvm(){
		String jreBit = System.getProperty("sun.arch.data.model");
		if(jreBit == null || !jreBit.equalsIgnoreCase("64")){
			nitrogen.gui.Logger.log("\n\n#### WARNING #####\nCannot detect a 64 bit Java VM, you might run this programm in 32 a bit Java VM. please make sure you run a 64 bit installation of Java to avoid out of memory errors\n##############\n" );
		}
	}

	
	/**
	 * The constructor builds and shows the window itself, so main needs to keep no reference to
	 * it.
	 */
	public static void main(String [] args) {
		new NitroGenUI();	
	}
	
	
	/**
	 * 0 selects the platform's system look and feel. Any other value applies a dark palette and
	 * switches to Nimbus. If Nimbus is not installed, the palette keys are still set but the look
	 * and feel is left as it was. Failures are printed and ignored.
	 */
	private static void applyLookAndFeel(int value) {
		if (value == 0) {  //IF DEFAULT LOOK, JUST USE SYSTEM
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception ex) { ex.printStackTrace(); }
			return;
		}
		// The colours are put into UIManager before Nimbus is installed, so Nimbus derives its
		// defaults from them. The same grey is used for panel backgrounds and for disabled text.
		Color darkBG = new Color(80, 80, 80);
		UIManager.put( "control", darkBG);
		UIManager.put( "info", new Color(0, 0, 0) );
		UIManager.put( "nimbusBase", new Color(18, 30, 49) );
		UIManager.put( "nimbusAlertYellow", new Color(248, 187, 0) );
		UIManager.put( "nimbusDisabledText", darkBG);
		UIManager.put( "nimbusFocus", new Color(115,164,209) );
		UIManager.put( "nimbusGreen", new Color(176,179,50) );
		UIManager.put( "nimbusInfoBlue", new Color(66, 139, 221) );
		UIManager.put( "nimbusLightBackground", new Color(30, 30, 30) );
		UIManager.put( "nimbusOrange", new Color(191,98,4) );
		UIManager.put( "nimbusRed", new Color(169,46,34) );
		UIManager.put( "nimbusSelectedText", new Color(0, 255, 255));
		UIManager.put( "nimbusSelectionBackground", new Color(50, 80, 120) );
		UIManager.put("text", new Color( 255, 255, 255 )); // general text
		
		try {
		    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
		        if ("Nimbus".equals(info.getName())) {
		            UIManager.setLookAndFeel(info.getClassName());
		            break;
		        }
		    }
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	
	/**
	 * Places a label and a drop-down on the next row of the given column and registers the
	 * drop-down by name. Columns are 270 pixels apart and rows 28 pixels apart. For example,
	 * column 2, row 3 puts the label at (548, 84) and the drop-down at (640, 84). def must be a
	 * valid index into entries.
	 */
	private JComboBox addComboBox(String name, String[] entries, int def, int column, String tooltip) {
		JLabel label = new JLabel(name);
		// column is 0 to 3. The label sits at x 8 and the drop-down at x 100 inside that column.
		int Y = y[column]++;
		label.setLocation(8+column*270, Y*28);				//8 is default left border & label position //28 is default entry vertical height
		label.setSize(100, 24);							//label width //default entry height IF drop not open
		controlPanel.add(label);
		
		JComboBox comboBox = new JComboBox(entries);			//the drop-down list
		comboBox.setSelectedIndex(def);							//def = starting entry
		// The label text doubles as the action command, so actionPerformed can match drop-downs by
		// name (as it does for "landscape").
		comboBox.setActionCommand(name);
		comboBox.addActionListener(this);
		comboBox.setLocation(100+column*270, Y*28);				//100 is default entries left position //28 is default entry vertical position
		comboBox.setSize(160,24);										//width, height //24 (default height) IF drop not open
		controlPanel.add(comboBox);
		// A repeated name would replace the earlier entry in controlMap but add a second entry to
		// controls.
		controlMap.put(name, comboBox);
		controls.add(comboBox);
		// The font size comes from MapGenSettings.fontSize, the same as every other control
		// built here.
		label.setFont( label.getFont().deriveFont( MapGenSettings.fontSize ) );
		comboBox.setFont( comboBox.getFont().deriveFont( MapGenSettings.fontSize ) );
		
		comboBox.setToolTipText(tooltip);
		label.setToolTipText(tooltip);
		return comboBox;	
	}
	
	/**
	 * Headings and empty spacer labels sit at the drop-down x offset (100 within the column) and
	 * take one row. The returned label can be updated later, as distributionLabel is.
	 */
	private JLabel addLabel(String name, int column) {
		JLabel label = new JLabel(name);
		label.setLocation(100+column*270, y[column]++*28);
		label.setSize(140, 24); //for vertical text make height > width
		controlPanel.add(label);
		label.setFont( label.getFont().deriveFont( MapGenSettings.fontSize ) );
		return label;	
	}
	
	/**
	 * The row counter of column 0 advances twice per call, so each text field uses the height of
	 * two drop-down rows.
	 */
	private JTextField addTextField(String name, String val, int column) {
		
		// Always placed in column 0 whatever column is passed. It takes two slots: the label on one
		// line and the field on the next.
		int Y = y[0]++;
		JLabel tLabel = new JLabel(name);
		tLabel.setLocation(8, Y*28);	// X-axis position, Y-axis position
		tLabel.setSize(120, 24);		//field width - height
		controlPanel.add(tLabel);
		Y = y[0]++;
		JTextField tField = new JTextField(val);
		tField.setLocation(8, Y*28);
		tField.setSize(250,24);
		controlPanel.add(tField);
		tLabel.setFont( tLabel.getFont().deriveFont( MapGenSettings.fontSize ) );
		tField.setFont( tField.getFont().deriveFont( MapGenSettings.fontSize ) );
		return tField;
	}
	
	
	/**
	 * Buttons are 250 pixels wide starting at the column's left border, so they span both the
	 * label and the drop-down area of one row.
	 */
	private JButton addButton(String name, String action, int column, boolean lit) {
		int Y = y[column]++;
		JButton button = new JButton(name);
		button.setActionCommand(action);
		button.addActionListener(this);
		button.setLocation(8+column*270, Y*28);
		button.setSize(250, 28);
		controlPanel.add(button);
		button.setFont( button.getFont().deriveFont( MapGenSettings.fontSize ) );
		if(lit) {
			button.setForeground(new Color(255, 200, 0));
		}
		
		return button;	
	}
	
	/**
	 * Sliders use column 3's row counter. Labels go at x 818 (8 + 3 × 270) and sliders at x 878.
	 * The range is 0 to 16 in steps of 1 that snap, with major ticks every 4. Each slider is 45
	 * pixels tall but advances only one 28-pixel row.
	 */
	private JSlider addSlider(String text, int column, int position) {
		int Y = y[3]++;
		JLabel tLabel = new JLabel(text);
		tLabel.setLocation(818, Y*28+8);	// X-axis position, Y-axis position
		tLabel.setSize(120, 24);		//field width - height
		controlPanel.add(tLabel);
		JSlider slider = new JSlider(0,16, position); 	// JSlider(int min, int max, int value)
		slider.setLocation(878, Y*28);
		slider.setSize(190,45);
		slider.addChangeListener(this);
		slider.setMajorTickSpacing(4);
		slider.setMinorTickSpacing(1);
		slider.setSnapToTicks(true);
		slider.setPaintTicks(true);
		controlPanel.add(slider);
		return slider;
	}

	//replace path separators and dots so the name can be used as a folder name
	private static String sanitizeName(String s) {
		// For example, " old/town.v2 " becomes "old_town_v2". Backslashes are handled the same way
		// as forward slashes.
		String s2 = s.trim();
		s2 = s2.replaceAll("\\\\", "_");
		s2 = s2.replaceAll("/", "_");
		s2 = s2.replaceAll("\\.", "_");
		return s2;
	}
	
	
	/**
	 * Always cleans the text field first. During a batch, an empty argument stops there, so
	 * settings stay fixed. A non-empty argument overrides the field's text for settings.mapName
	 * without changing the field, which is how run() numbers the maps in a batch.
	 */
	private void updateMapName(String mapName) {
		mapNameField.setText(sanitizeName( mapNameField.getText() ));  //remove invalid characters to prevent problems, done first
		if (generating  &&  mapName.length() <= 0) { return; }
			settings.mapName = sanitizeName( mapNameField.getText() );
			if (mapName.length() > 0) { settings.mapName = sanitizeName( mapName ); } //update for seperate names
			// readSettings rebuilds outputPath from the new map name, so the field below shows the
			// folder that will actually be used.
			readSettings();
			outputFolderField.setText(settings.outputPath);
	}
	
	/**
	 * Clamps to between 4096 and 65536 and writes the result back into the field. For example,
	 * "3000" becomes 4096, " 70000 " becomes 65536, and "abc" logs an error and puts the last
	 * valid customMapSize back.
	 */
	private void parseCustomSize() {
		try {
			int i = Integer.parseInt( customSizeField.getText().trim() );	
			if (i <4096) { i = 4096;}
			if (i > 65536)	{i= 65536;} 
			settings.customMapSize = i; 
			customSizeField.setText(settings.customMapSize + "");
		} catch (NumberFormatException n) {
			nitrogen.gui.Logger.log("not an integer in custom size!");
			customSizeField.setText(settings.customMapSize + "");
		}
	}
	
	
	/**
	 * Every action first saves the drop-down state, then checks the source and command against
	 * each case below in turn. A drop-down's command is its label and a button's is its action
	 * string.
	 */
	@Override
    public void actionPerformed(ActionEvent e) {
		configManager.saveUiState(controlMap, false, false);		//include all changes
		if (e.getSource() == mapNameField) {
			// Moves focus to the frame once Enter is pressed in the name field.
			requestFocusInWindow();
			updateMapName("");
		}
		if (e.getSource() == customSizeField) {
			parseCustomSize();
		}
		// Selecting landscape row n loads preset row n-1 of MapGenSettings.landscapeTable into the
		// sliders. Row 0 ("completely flat") has no preset, so the sliders are left unchanged for
		// it.
		if (e.getActionCommand().equalsIgnoreCase("landscape")) {
			nitrogen.gui.Logger.log("changed landscape");
			int sel = landscapeBox.getSelectedIndex();
			if (sel != 0) {
				// The guard is raised before the setValue calls so stateChanged does not rebalance
				// the preset values one slider at a time.
				updatingSliders = true;
				//determine remaining space for Rn:
				int sum = MapGenSettings.landscapeTable[sel-1][0]   + MapGenSettings.landscapeTable[sel-1][1]   + MapGenSettings.landscapeTable[sel-1][2]   + MapGenSettings.landscapeTable[sel-1][3];
				int Rn = 16-sum;
				flatSlider.setValue(MapGenSettings.landscapeTable[sel-1][0]);
				rockySlider.setValue(MapGenSettings.landscapeTable[sel-1][1]);
				mountainSlider.setValue(MapGenSettings.landscapeTable[sel-1][2]);
				desertSlider.setValue(MapGenSettings.landscapeTable[sel-1][3]);
				randomSlider.setValue(Rn);
				updateDistribution();
				updatingSliders = false;
			}
		}
		 
		if (e.getActionCommand().equalsIgnoreCase("setlandscape")) {
			rockySlider.setValue(flatSlider.getValue());
		}
		
		if (e.getActionCommand().equalsIgnoreCase("reset")) {
			// true loads default selections. They are then saved so the stored state matches what
			// is shown.
			configManager.loadUiState( controlMap, controls, true );  //true for default
			configManager.saveUiState(controlMap, false, true);
		}
			
		
			 // Starts at most one generation thread: the button is disabled and run() sets
			 // generating. While generating is true, further clicks do nothing.
			 if (e.getActionCommand().equalsIgnoreCase("generate")) {
				if (resourcesMissing) {nitrogen.gui.Logger.log("wrong working directory, generation aborted"); return;}
			 	if (!generating) {
			 		configManager.saveUiState(controlMap, false, false);		// always save config before running jobs that rely on it
			 		generateButton.setEnabled(false); //prevent repeated clicks while generating
					Thread t = new Thread(this);
					t.start();
			 	}
			}
			
			
			if (e.getActionCommand().equalsIgnoreCase("openfolder")) {
				try {
					// Runtime.exec splits this single command string on spaces. The folder path is
					// relative to the process working directory.
					Runtime.getRuntime().exec("explorer.exe /open,.\\output\\");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			if (e.getActionCommand().equalsIgnoreCase("open7Dfolder")) {
				try {
					// The argument array form passes the APPDATA-based path as one argument, even
					// if it contains spaces.
					Runtime.getRuntime().exec(new String[] {"explorer.exe", "/open,", System.getenv("APPDATA") + "\\7DaysToDie\\GeneratedWorlds\\"} );
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
			}
	}
	
	
	
	/**
	 * Copies the current drop-down choices into settings as selected indices. Each key must be a
	 * name registered by addComboBox, because a missing key makes the cast value null and the call
	 * then throws. parseCustomSize and buildOutputPath run before the "size" setting is applied.
	 */
	private void readSettings() {	
		parseCustomSize();
		settings.buildOutputPath();
		settings.applySetting("size", ((JComboBox) controlMap.get("size")).getSelectedIndex() );
		
		settings.applySetting("city", ((JComboBox) controlMap.get("city")).getSelectedIndex() );
		settings.applySetting("town", ((JComboBox) controlMap.get("town")).getSelectedIndex() );
		settings.applySetting("farms", ((JComboBox) controlMap.get("farms")).getSelectedIndex() );
		settings.applySetting("custom towns", ((JComboBox) controlMap.get("custom towns")).getSelectedIndex() );
		settings.applySetting("rednecks", ((JComboBox) controlMap.get("rednecks")).getSelectedIndex() );
		settings.applySetting("old towns", ((JComboBox) controlMap.get("old towns")).getSelectedIndex() );
		settings.applySetting("outback POIs", ((JComboBox) controlMap.get("outback POIs")).getSelectedIndex() );
		settings.applySetting("mountain huts", ((JComboBox) controlMap.get("mountain huts")).getSelectedIndex() );
		
		settings.applySetting("small lakes", ((JComboBox) controlMap.get("small lakes")).getSelectedIndex() );
		settings.applySetting("big lakes", ((JComboBox) controlMap.get("big lakes")).getSelectedIndex() );
		
		settings.applySetting("city size", ((JComboBox) controlMap.get("city size")).getSelectedIndex() );
		settings.applySetting("town size", ((JComboBox) controlMap.get("town size")).getSelectedIndex() );
		settings.applySetting("roads", ((JComboBox) controlMap.get("roads")).getSelectedIndex() );
		settings.applySetting("road condition", ((JComboBox) controlMap.get("road condition")).getSelectedIndex() );
		settings.applySetting("landscape", ((JComboBox) controlMap.get("landscape")).getSelectedIndex() );
		settings.applySetting("player spawns", ((JComboBox) controlMap.get("player spawns")).getSelectedIndex() );
		settings.applySetting("traders", ((JComboBox) controlMap.get("traders")).getSelectedIndex() );
		settings.applySetting("traders location", ((JComboBox) controlMap.get("traders location")).getSelectedIndex() );
		settings.applySetting("check folder", ((JComboBox) controlMap.get("check folder")).getSelectedIndex() );
		settings.applySetting("preview map", ((JComboBox) controlMap.get("preview map")).getSelectedIndex() );
		settings.applySetting("biomes", ((JComboBox) controlMap.get("biomes")).getSelectedIndex() );
		settings.applySetting("border biome", ((JComboBox) controlMap.get("border biome")).getSelectedIndex() );
		settings.applySetting("road type", ((JComboBox) controlMap.get("road type")).getSelectedIndex() );
		settings.applySetting("smoothing", ((JComboBox) controlMap.get("smoothing")).getSelectedIndex() );
		settings.applySetting("flatland style", ((JComboBox) controlMap.get("flatland style")).getSelectedIndex() );
		settings.applySetting("cracks", ((JComboBox) controlMap.get("cracks")).getSelectedIndex() );
		settings.applySetting("rivers", ((JComboBox) controlMap.get("rivers")).getSelectedIndex() );
		settings.applySetting("import from", ((JComboBox) controlMap.get("import from")).getSelectedIndex() );
		settings.applySetting("extra car lots", ((JComboBox) controlMap.get("extra car lots")).getSelectedIndex() );
		settings.applySetting("highways", ((JComboBox) controlMap.get("highways")).getSelectedIndex() );
		settings.applySetting("scenario", ((JComboBox) controlMap.get("scenario")).getSelectedIndex() );
		settings.applySetting("north/south", ((JComboBox) controlMap.get("north/south")).getSelectedIndex() );
		settings.applySetting("city grid", ((JComboBox) controlMap.get("city grid")).getSelectedIndex() );
		settings.applySetting("prefab list", ((JComboBox) controlMap.get("prefab list")).getSelectedIndex() );
		settings.applySetting("POIs", ((JComboBox) controlMap.get("POIs")).getSelectedIndex() );
		settings.applySetting("heightmap", ((JComboBox) controlMap.get("heightmap")).getSelectedIndex() );
		settings.applySetting("Special Zones", ((JComboBox) controlMap.get("Special Zones")).getSelectedIndex() );
		settings.applySetting("maps to gen", ((JComboBox) controlMap.get("maps to gen")).getSelectedIndex() );
	
	}
	
	
	/**
	 * Runs on the thread started by the generate action. It builds settings.mapsToGen maps one
	 * after another. With more than one map, each gets the typed name plus its run number, for
	 * example "JunkTown1" and "JunkTown2". A failed output-folder check ends the whole batch early
	 * and re-enables the button.
	 */
	@Override
	public void run() {
		// This runs while generating is still false, so the field text becomes the map name before
		// the flag freezes further empty-name updates.
		updateMapName("");
		// A second thread reaching this point while a batch is active returns without doing
		// anything.
		if (generating) {return;};
		generating = true;
		nitrogen.gui.Logger.log("running generation thread");
		nitrogen.gui.Logger.clear();
		check64BitJvm();
		readSettings();
		
		
		// mapsToGen is set by readSettings from the "maps to gen" drop-down.
		int runs = settings.mapsToGen;
		updateMapName("");
		if (runs > 1) { nitrogen.gui.Logger.log("planned runs: " + runs);}
		// updateMapName never writes its argument back into the field, so this text stays the
		// un-numbered prefix for every run.
		String ogName = mapNameField.getText(); //save prefix input
		for (int currentRun = 1; currentRun <= runs; currentRun++) {
			if (runs > 1) { updateMapName(ogName + currentRun);	nitrogen.gui.Logger.log("Map name: "+ settings.mapName); } //updates map name, output path and settings
			// Reapplies every drop-down and rebuilds outputPath for this run's map name before the
			// folder is checked.
			readSettings(); //MUST RUN AGAIN
			if ( !checkOutputFolder() ) {
				nitrogen.gui.Logger.log("!! generation cancelled, check OUTPUT directory settings !!");
				generateButton.setEnabled(true);
				generating = false;
				return;
			}
			
			// Its return value is ignored. If the folder cannot be made, nothing here stops the
			// run.
			createPreviewFolder();
			long accurateStart = System.currentTimeMillis();
			
			try {
				// importHeightmapEnabled chooses importing an existing heightmap over generating new
				// terrain.
				if (settings.terrainEnabled)	{ nitrogen.gui.Logger.log("... running terrain generation ..."); TerrainExporter t = new TerrainExporter();	if (settings.importHeightmapEnabled) {  TerrainExporter.importHeightmap(settings);  } else {  t.exportTerrain(settings);  } nitrogen.gui.Logger.log("... terrain generation ... DONE ...");	}
				
				// Skipped when the terrain step above throws, because both steps share one try
				// block. The exception's message is logged and the run still reports its time.
				if (settings.poisEnabled) {  nitrogen.gui.Logger.log("... running world mapping ..."); new MapGenerator().generate(settings);  nitrogen.gui.Logger.log("... world mapping ... DONE ..."); nitrogen.gui.Logger.log(""); nitrogen.gui.Logger.log("FINISHED GENERATING NEW WORLD");  }
				
				} catch(Exception ex){   ex.printStackTrace();    nitrogen.gui.Logger.log(ex.getMessage());     }
			
			// Whole seconds are split into minutes and the remaining seconds, with no hours. For
			// example, 754,000 ms gives 754 s, which is logged as "12 min 34 sec", and 3700 s
			// would be "61 min 40 sec".
			long totalMillis = System.currentTimeMillis() - accurateStart;
			totalMillis /= 1000;
			long s = totalMillis % 60;
			totalMillis /= 60;
			long m = totalMillis;
			nitrogen.gui.Logger.log("Total time taken: " + m + " min " + s + " sec");
			
			
			try {
				// A one-second pause follows every run, including the last one.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// Reached only when all runs finish. Each run's generation exception is caught inside the
		// loop, and only a failed folder check exits early.
		generating = false;
		generateButton.setEnabled(true);
		
	}
	
	
	
	
	
	/**
	 * Returns false when the output folder is missing and cannot be created. It also returns false
	 * when the folder exists, checkFolderEnabled is set and the folder is not empty. Otherwise it
	 * returns true. run() treats false as a reason to cancel the batch.
	 */
	private boolean checkOutputFolder() {
		File outDir = new File(settings.outputPath);
		if (!(outDir.exists())) {
			nitrogen.gui.Logger.log("creating output directory: " + outDir.getName() + "  " + outDir.getAbsolutePath());
			boolean success = false;
		    try{
		        // mkdirs also creates missing parent folders.
			    success = outDir.mkdirs();
		    } 
		    catch(SecurityException e){
		        nitrogen.gui.Logger.log(e.getMessage());
		        e.printStackTrace();
		    }        
		    if(success) {
		    	nitrogen.gui.Logger.log("output directory created");
		    } else {
		    	return false;
		    }
		    
		} else { //folder exists
			// With checking off, an existing folder is used as it is, whatever it already
			// contains.
			if (settings.checkFolderEnabled) {
				boolean isEmptyDir = false;
				 File directory = new File(settings.outputPath);
				 File[] files = directory.listFiles();
				 // listFiles returns null when the path is not a readable directory. That case is
				 // counted as empty, so generation goes ahead.
				 if(files==null){							//either dir does not exist or is not a directory
					 isEmptyDir = true;
				 } else if( files.length == 0) {			//empty directory
					 isEmptyDir = true;
				 } else {
					 nitrogen.gui.Logger.log("target directory contains: " + files.length + " files");
				 }
				
				if (isEmptyDir == false) {
					nitrogen.gui.Logger.log("WARNING, output folder (" + settings.outputPath + ") not empty");
					nitrogen.gui.Logger.log("delete the files or folder, OR select the option 'check folder'");
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Does nothing unless previewSubfolder is set. mkdir creates only the last level, so it
	 * depends on checkOutputFolder having created outputPath first. A SecurityException is logged,
	 * and the method still returns true.
	 */
	private boolean createPreviewFolder() {
		if (settings.previewSubfolder == false) { return true; }
		File outDir = new File(settings.outputPath + "preview/");		//subdir of output name
		if (!(outDir.exists())) {
		    try{
		        outDir.mkdir();
			    
		    } 
		    catch(SecurityException e){
		        nitrogen.gui.Logger.log(e.getMessage());
		        e.printStackTrace();
		    }        
		}
		return true;
	}
	
	
	
	/**
	 * The five sliders always sum to 16 after a user change. The random slider absorbs the
	 * difference first, unless it is the slider being moved or has reached its limit. In that case
	 * the highest (or lowest) of the other four, not counting the moved one, is changed by 1 per
	 * step. Ties go to the first in the order flat, mountain, desert, rocky.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {	//keep the slider sum at 16
		if ( e.getSource() instanceof JSlider ) {
			JSlider source = (JSlider)e.getSource();
			// Each setValue below calls this method again at once. The flag turns those nested
			// calls into no-ops, so only the outer call rebalances.
			if(!updatingSliders) { //prevent repetition
				updatingSliders = true;
				
				
				//update others: find sum
				int sum = flatSlider.getValue() + mountainSlider.getValue() + desertSlider.getValue()+ rockySlider.getValue() + randomSlider.getValue();
				if (sum > 16) {  //d-value to compensate
					int delta = sum - 16;
					do  {
						// Each pass removes one unit, either from the random slider or from the
						// highest remaining other slider, until delta reaches 0.
						if (source == randomSlider || randomSlider.getValue() <= 0) { //decrease the highest other slider
							JSlider target = null;
							int targetLevel = 0;
							if (source != flatSlider && flatSlider.getValue() > 0) {
								targetLevel = flatSlider.getValue();
								target = flatSlider;
							}
							if (source != mountainSlider && mountainSlider.getValue() > targetLevel) {
								targetLevel = mountainSlider.getValue();
								target = mountainSlider;
							}
							if (source != desertSlider && desertSlider.getValue() > targetLevel) {
								targetLevel = desertSlider.getValue();
								target = desertSlider;
							}
							if (source != rockySlider && rockySlider.getValue() > targetLevel) {
								targetLevel = rockySlider.getValue();
								target = rockySlider;
							}
							// Lowering the chosen slider by 1 brings the sum one step closer to
							// 16.
							target.setValue(target.getValue()-1);
							delta--;
							
						} else {
							randomSlider.setValue(randomSlider.getValue()-1);
							delta--;
						}
					} while (delta > 0);
				}
				else if (sum < 16) {  //d-value to compensate
					// For example, with F9 M3 D3 R1 Rn0, lowering flat to 5 gives a sum of 12.
					// Delta is 4, and since random is not the source and is below 16, it rises
					// four times, giving Rn4.
					int delta = 16 - sum;
					do  {
						// The mirror of the decrease branch: the lowest of the other four sliders
						// below 16 gains one unit per pass.
						if (source == randomSlider || randomSlider.getValue() >= 16) { //increase the lowest other slider
							JSlider target = null;
							int targetLevel = 16;
							if (source != flatSlider && flatSlider.getValue() < 16) {
								targetLevel = flatSlider.getValue();
								target = flatSlider;
							}
							if (source != mountainSlider && mountainSlider.getValue() < targetLevel) {
								targetLevel = mountainSlider.getValue();
								target = mountainSlider;
							}
							if (source != desertSlider && desertSlider.getValue() < targetLevel) {
								targetLevel = desertSlider.getValue();
								target = desertSlider;
							}
							if (source != rockySlider && rockySlider.getValue() < targetLevel) {
								targetLevel = rockySlider.getValue();
								target = rockySlider;
							}
							target.setValue(target.getValue()+1);
							delta--;
							
						} else {
							randomSlider.setValue(randomSlider.getValue()+1);
							delta--;
						}
					} while (delta > 0);
					
				}
				// Runs after the sliders are balanced, so the label and quotas reflect the final
				// values.
				updateDistribution();
				updatingSliders = false;
			}
		}
	}

	/**
	 * Rebuilds the summary label from the five slider values. For example, sliders at 7, 5, 3, 1
	 * and 0 give "F 7 / M 5 / D 3 / R 1 / Rn 0".
	 */
	private void updateDistribution() {
		String d = "";
		d += "F " + flatSlider.getValue();
		d += " / M " + mountainSlider.getValue();
		d += " / D " + desertSlider.getValue();
		d += " / R " + rockySlider.getValue();
		d += " / Rn " + randomSlider.getValue();
		distributionLabel.setText(d);
		
		// Copies the slider values into the settings' tile quotas. The random slider is shown in
		// the label but not stored here.
		settings.flatQuota = flatSlider.getValue();
		settings.rockyQuota = rockySlider.getValue();
		settings.mountainQuota = mountainSlider.getValue();
		settings.desertQuota = desertSlider.getValue();
	}
	
	
}
