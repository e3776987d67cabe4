/*
 * Provides a window for editing, loading, saving and running capture scripts. Each key release
 * reparses the text into a list of actions. A parse error disables the start button and blinks the
 * offending line red. Starting flattens Loop blocks into one list and runs the actions one at a
 * time: each action gets this window as its listener, and actionDone moves on to the next one.
 * After StartCapture, a background thread waits for the capture to finish before the script
 * resumes on the event thread. On construction the window snapshots the filter limits and RGB
 * settings. dispose puts them back and writes the text to the latest-script file.
 */
package de.lanlenix.firecapture.gui.script;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.CaptureStatistics;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.CameraPanel;
import de.lanlenix.firecapture.gui.ICamListener;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.Pair;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Serves both as the listener for script actions (actionDone) and as a camera listener, so camera
 * command completions can be handed on to the running action.
 */
public class ScriptUI extends JFrame implements IScriptActionListener, ICamListener {
	private static final String TITLE = "FireCapture Script Interface";
	/**
	 * Key under which the window bounds are stored on dispose and read back by
	 * GuiUtil.getValidBounds on the next open.
	 */
	private static String KEY_BOUNDS_SCRIPT = "boundsScript";
	private static final Dimension PREF_SIZE = new Dimension(700, 650);

	public static final String EXT = ".script";
	/**
	 * File name in the script folder that is loaded on open and overwritten on dispose, so the
	 * last edited text survives between sessions.
	 */
	private static final String LATEST = "latest" + EXT;

	private static final FileFilter FILE_FILTER = FileUtil.createFileFilter(EXT, "FC script files");

	// Save current state to restore it when the window is closed
	private HashMap<Filter, Limit> originalLimits = new HashMap<>();
	private int originalRGBDelay;
	private boolean originalUseRGBSequence;
	private Filter originalFilter;

	private JTextArea textArea;
	private JList<ScriptCommand> commandsList;
	private CameraPanel camPanel;
	private JLabel infoLabel;
	private JButton startButton;
	private JScrollPane commandsPane;
	private JPanel buttonPanel;
	private JScrollPane scriptPane;


	private File currentFile;

	/**
	 * Result of the latest parse of the text area; parseContent replaces it with a new list every
	 * time.
	 */
	private ArrayList<ScriptAction> actions;
	private boolean isRunning;
	private boolean debayerDisabled;
	/**
	 * Flat run list built by prepareStart: comments, Loop and EndLoop are removed, and each loop
	 * body is repeated as cloned actions.
	 */
	private ArrayList<ScriptAction> actionsToRun;
	/**
	 * Index in actionsToRun of the action now running; -1 means nothing has run yet, and
	 * setRunning resets it to that.
	 */
	protected int currentPos;
	private JButton openButton;
	private AbstractButton saveButton;
	private JSplitButton examplesButton;
	private JSplitButton autostartButton;
	private JProgressBar progressBar;
	/**
	 * Total loop iterations across all Loop blocks of the script, not per block; a Loop 3 plus a
	 * Loop 2 gives 5.
	 */
	private int loopCount = 0;
	private ScriptAction currentAction;

	private SystemSettings settings;

	/**
	 * Highlight painter whose colour flips between the blink colour and the frame background on a
	 * Swing timer; the timer stops itself once the painter is no longer installed, which happens
	 * after any removeAllHighlights call.
	 */
	class BlinkPainter extends DefaultHighlighter.DefaultHighlightPainter {
		Color blinkColor;
		Color activeColor;

		public BlinkPainter(Color c, int blinkRate) {
			// No fixed colour is passed because getColor is overridden; until the first tick
			// activeColor is null, and DefaultHighlightPainter then falls back to the text
			// component's selection colour.
			super(null);
			this.blinkColor = c;
			Timer t = new Timer(blinkRate, new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!isInstalled()) {
						((Timer) e.getSource()).stop();
						return;
					}
					changeColor();
				}
			});
			t.start();
		}

		/**
		 * Compares painters by identity, so only this exact instance keeps its timer alive; a new
		 * BlinkPainter on the same row does not.
		 */
		private boolean isInstalled() {
			for (Highlighter.Highlight h : getTextArea().getHighlighter().getHighlights())
				if (h.getPainter() == BlinkPainter.this)
					return true;
			return false;
		}

		protected void changeColor() {
			if (activeColor == blinkColor)
				this.activeColor = getBackground();
			else
				this.activeColor = blinkColor;
			// Repaints the whole frame, because the highlight colour is read only at paint time.
			repaint();
		}

		@Override
		public Color getColor() {
			return activeColor;
		}
	}

	/**
	 * The original settings are snapshotted before any script action can change them. Default
	 * closing is disabled so every close goes through dispose, which can refuse while a script is
	 * running.
	 */
	public ScriptUI(CameraPanel owner) {
		this.camPanel = owner;
		settings = SystemSettings.getCurrent();

		CamWorker.INSTANCE.addCamListener(this);
		storeOriginalLimits();
		// Prevent default close
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() { // Closes the view
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		initGUI();
		// Reopens the text that dispose saved last time; loadScript parses it, which enables or
		// disables the start button.
		loadScript(new File(settings.getScriptFolder(), LATEST));
	}

	/**
	 * Records each available filter's limit, the selected filter and the RGB options. It then
	 * turns off the colour-capture delay (-1) and RGB sequencing for as long as the window is
	 * open.
	 */
	private void storeOriginalLimits() {
		for (Filter f : Filter.getAvailableFilters())
			originalLimits.put(f, f.getLimit());
		originalFilter = settings.currentFilter;
		originalRGBDelay = settings.rgbDelay;
		originalUseRGBSequence = settings.useRgbSequence;
		settings.rgbDelay = -1;// Do not use color-capture delay during script !
		settings.useRgbSequence = false;
	}

	/**
	 * Reverses storeOriginalLimits: limits are matched by filter key, and the original filter is
	 * reselected in the camera panel and shown on its button.
	 */
	private void restoreOriginalLimits() {
		for (Filter f : Filter.getAvailableFilters())
			f.setLimit(originalLimits.get(f));

		settings.rgbDelay = originalRGBDelay;
		settings.useRgbSequence = originalUseRGBSequence;
		camPanel.selectFilter(originalFilter, true);
		camPanel.updateFilterButton(originalFilter);
	}

	private void initGUI() {
		setTitle(TITLE);
		setIconImage(Images.SCRIPT.getImage());
		// Falls back to 300,200 at the preferred 700x650 size when no usable bounds are stored.
		Rectangle bounds = GuiUtil.getValidBounds(KEY_BOUNDS_SCRIPT);
		if (bounds == null)
			bounds = new Rectangle(300, 200, PREF_SIZE.width, PREF_SIZE.height);
		setBounds(bounds);

		getContentPane().setBackground(GuiUtil.getBackgroundColor());
		// Column 2 grows to hold the script text and column 4 is a fixed 100dlu for the command
		// list. Row 4 grows, row 6 holds the info line, and row 8 is a 50dlu band for the start
		// button.
		getContentPane().setLayout(
				new FormLayout(new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("fill:default:grow(1.0)"), FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("100dlu"), FormFactory.RELATED_GAP_COLSPEC },
						new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
								RowSpec.decode("10dlu"), RowSpec.decode("fill:default:grow(1.0)"),
								FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
								FormFactory.RELATED_GAP_ROWSPEC, RowSpec.decode("fill:50dlu"),
								FormFactory.UNRELATED_GAP_ROWSPEC, }));

		// --- Start button ---
		startButton = new JButton(Resource.getString("ScriptUI.start"), Images.START_GREEN);
		startButton.setFont(startButton.getFont().deriveFont(Font.BOLD));
		startButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		startButton.setHorizontalTextPosition(SwingConstants.CENTER);
		startButton.setFont(startButton.getFont().deriveFont(14.0f));
		startButton.setEnabled(false);// After content succesfully parsed enabled again
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doStartStop();
			}
		});

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBorderPainted(true);
		progressBar.setBackground(Color.green);
		progressBar.setVisible(false);

		getContentPane().add(getButtonPanel(), new CellConstraints(2, 2, 3, 1));
		getContentPane().add(getScriptPane(), new CellConstraints(2, 4));
		getContentPane().add(getCommandsPane(), new CellConstraints(4, 4));
		getContentPane().add(getInfoField(), new CellConstraints(2, 6, 3, 1));
		// The progress bar shares the info label's cell and stays hidden unless prepareStart
		// decides the script is long enough.
		getContentPane().add(progressBar, new CellConstraints(2, 6, 3, 1));
		getContentPane().add(startButton, new CellConstraints(2, 8, 3, 1));

		setDropTarget(new DropTarget() {
			@Override
			public synchronized void drop(DropTargetDropEvent evt) {
				// Called if a file is dropped on the window
				doDragDrop(evt);
			}
		});

		// The text area was only just created, so this usually skips; the constructor's loadScript
		// does the first real parse.
		if (StringUtil.notEmpty(getTextArea().getText()))
			parseContent();
	}



	/**
	 * Built once and cached. The buttons sit in columns 2, 4, 6 and 8, and the growing column 10
	 * pushes the warning label to the right edge.
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setBackground(GuiUtil.getBackgroundColor());
			buttonPanel
					.setLayout(
							new FormLayout(new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC,
									FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
									FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
									FormFactory.DEFAULT_COLSPEC, ColumnSpec.decode("50dlu"),
									FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
									ColumnSpec.decode("fill:default:grow(1.0)"), FormFactory.RELATED_GAP_COLSPEC,
									FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, },
									new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, }));

			openButton = new JButton(Images.SCRIPT_IMPORT);
			openButton.setToolTipText("Load script file");
			openButton.setContentAreaFilled(false);
			openButton.setFocusable(false);
			openButton.setBorderPainted(false);
			openButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					loadScript(null);
				}
			});

			saveButton = new JButton(Images.SCRIPT_EXPORT);
			saveButton.setContentAreaFilled(false);
			saveButton.setBorderPainted(false);
			saveButton.setFocusable(false);
			saveButton.setToolTipText("Save script file");
			saveButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					saveScript(null);
				}
			});

			examplesButton = new JSplitButton(null, Images.SCRIPT_EXAMPLES);
			examplesButton.setToolTipText("Script examples");
			examplesButton.setAlwaysDropDown(true);
			examplesButton.setContentAreaFilled(false);
			examplesButton.setBorderPainted(false);
			examplesButton.setFocusable(false);
			// Picking an example replaces the whole text area with that script and reparses it, so
			// unsaved edits are lost.
			examplesButton.setPopupCallback(new PopupCallback() {

				@Override
				public void createPopup(JPopupMenu menu) {
					PopupGroup scriptExamples = new PopupGroup("Script examples", menu);

					for (String key : ScriptConstants.EXAMPLE_SCRIPTS.keySet()) {
						String script = ScriptConstants.EXAMPLE_SCRIPTS.get(key);
						JButton b = new JButton(key, Images.SCRIPT_TEXT);
						b.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								getTextArea().setText(script);
								parseContent();
							}
						});
						scriptExamples.addButton(b);
					}

					scriptExamples.addToMenu(menu);
				}
			});

			autostartButton = new JSplitButton(null, Images.AUTORUN);
			autostartButton.setToolTipText("Choose autostart script");
			autostartButton.setAlwaysDropDown(true);
			autostartButton.setContentAreaFilled(false);
			autostartButton.setBorderPainted(false);
			autostartButton.setFocusable(false);
			// Lists the script files in the script folder and ticks the current choice. Picking
			// one stores only its file name, which autoStartScript later resolves against the
			// script folder.
			autostartButton.setPopupCallback(new PopupCallback() {

				@Override
				public void createPopup(JPopupMenu menu) {
					PopupGroup autostartGroup = new PopupGroup(Resource.getString("ScriptUI.autostartScript"), menu, 1);
					for (String script : getScripts()) {
						JButton b = new JButton(script, Images.SCRIPT_TEXT);
						b.setHorizontalAlignment(SwingConstants.LEFT);
						b.setHorizontalTextPosition(SwingConstants.RIGHT);
						b.setIcon(script.equals(settings.autostartScript) ? Images.TICK_SMALL : null);
						b.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								settings.autostartScript = script;
							}
						});
						autostartGroup.addButton(b, 3, 4);
					}

					autostartGroup.addToMenu(menu);

					// The reset entry clears the autostart setting and closes the menu; it is
					// disabled while no autostart script is set.
					PopupGroup resetGroup = new PopupGroup("", menu, 1);
					JButton resetButton = new JButton(Resource.getString("ScriptUI.resetScript"), Images.REMOVE);
					resetButton.setHorizontalAlignment(SwingConstants.LEFT);
					resetButton.setHorizontalTextPosition(SwingConstants.RIGHT);
					resetButton.setEnabled(!StringUtil.isEmpty(settings.autostartScript));
					resetButton.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							settings.autostartScript = null;
							menu.setVisible(false);
						}
					});
					menu.addSeparator();
					resetGroup.addButton(resetButton, 3, 4);

					resetGroup.addToMenu(menu);
				}
			});

			buttonPanel.add(openButton, new CellConstraints(2, 2));
			buttonPanel.add(saveButton, new CellConstraints(4, 2));
			buttonPanel.add(autostartButton, new CellConstraints(6, 2));
			buttonPanel.add(examplesButton, new CellConstraints(8, 2));

			JLabel jLabel = new JLabel("Experimental version !    ");
			jLabel.setFont(jLabel.getFont().deriveFont(Font.BOLD));
			jLabel.setForeground(Color.red);
			buttonPanel.add(jLabel, new CellConstraints(12, 2));
		}
		return buttonPanel;
	}

	private JLabel getInfoField() {
		if (infoLabel == null) {
			infoLabel = new JLabel();
			infoLabel.setFont(infoLabel.getFont().deriveFont(Font.BOLD, infoLabel.getFont().getSize() + 2.0f));
			infoLabel.setForeground(Color.red);
		}
		return infoLabel;
	}

	/**
	 * Created lazily so the drop handler and the key listener are attached once. Every key
	 * release, including arrow keys, triggers a full reparse.
	 */
	public JTextArea getTextArea() {
		if (textArea == null) {
			textArea = new JTextArea();
			textArea.setFont(textArea.getFont().deriveFont(textArea.getFont().getSize() + 2.0f));
			textArea.setMargin(new Insets(5, 5, 5, 5));
			textArea.setDropTarget(new DropTarget() {
				@Override
				public synchronized void drop(DropTargetDropEvent evt) {
					// Called if a file is dropped on the window
					doDragDrop(evt);
				}
			});
			textArea.addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyReleased(KeyEvent e) {
					parseContent();
				}

				@Override
				public void keyPressed(KeyEvent e) {
				}
			});
		}
		return textArea;
	}

	private void updateEnablement(boolean enable) {
		startButton.setEnabled(enable);
	}

	/**
	 * Parse the script, show a possible error
	 * 
	 * @return false on error
	 */
	private boolean parseContent() {
		// Clears the old message and highlight and enables start up front; setErrorMessage
		// disables it again only when the parser reports an error.
		getInfoField().setText("");
		getInfoField().setIcon(null);
		getTextArea().getHighlighter().removeAllHighlights();
		updateEnablement(true);
		this.actions = new ArrayList<>();
		// The parser fills actions in place and returns null on success, or an error holding a
		// message and the row to mark.
		ScriptError e = ScriptParser.parse(actions, getTextArea().getText());
		if (e != null)
			setErrorMessage(e.msg, e.pos);
		if (e == null)
			return true;
		else
			return false;
	}



	/**
	 * Prepare the script to run, expanding loops
	 * 
	 * @return false if parsing failed
	 */
	private boolean prepareStart() {
		// Is current script valid ?
		if (!parseContent())
			return false;

		// Counts StartCapture actions outside loops; together with the list size and the loop
		// count it decides whether the progress bar is shown.
		int captureActionsCount = 0;
		actionsToRun = new ArrayList<>();

		loopCount = 0;
		for (int i = 0; i < actions.size(); i++) {
			ScriptAction action = actions.get(i);

			// A Loop without a matching EndLoop (endPos -1) is dropped, so its body then runs once
			// as ordinary actions.
			if (action.command == ScriptCommand.Loop) {
				int endPos = ScriptParser.nextPosition(actions, ScriptCommand.EndLoop, i + 1);
				if (endPos != -1 && endPos > i) {
					// For Loop 3 with two body actions, six clones are added, tagged with loop
					// numbers 1, 2 and 3. An argument of 0 or less adds nothing but still skips to
					// the EndLoop.
					for (int loop = 0; loop < (int) action.arg; loop++) {
						loopCount++;
						for (int j = i + 1; j < endPos; j++)
							if (!actions.get(j).isComment()) {
								// Each iteration gets its own clone, so every copy keeps its own
								// loop number.
								ScriptAction a = actions.get(j).clone();
								a.loop = loopCount;
								actionsToRun.add(a);
							}
					}
					i = endPos;// Jump to end of loop
				}
			} else if (action.command == ScriptCommand.EndLoop || action.isComment()) {
				// Skip
			} else {
				actionsToRun.add(action);
				if (action.command == ScriptCommand.StartCapture)
					captureActionsCount++;
			}
		}

		// For example, two captures, five actions, or a Loop 2 each show the bar; three plain
		// actions with one capture do not. The loop text appears only when there is more than one
		// iteration.
		if (captureActionsCount > 1 || actionsToRun.size() > 4 || loopCount > 1) {
			progressBar.setValue(0);
			progressBar.setString(null);
			progressBar.setMaximum(actionsToRun.size());
			if (loopCount > 1)
				progressBar.setString(String.format("Loop %s/%s", 0, loopCount));
			progressBar.setVisible(true);
		}

		return true;
	}

	/**
	 * Does nothing while the window is hidden, so an error parsed before setVisible leaves start
	 * enabled; prepareStart still refuses to run because parseContent returns false.
	 */
	private void setErrorMessage(String s, int row) {
		if (isVisible()) {
			updateEnablement(false);
			getInfoField().setText(s);
			getInfoField().setIcon(StringUtil.isEmpty(s) ? null : Images.WARNING);
			highlight(row, new BlinkPainter(Color.RED, 250));
		}
	}

	/**
	 * Only one highlight exists at a time because all others are removed first. A negative row
	 * just clears, and a row past the end of the text is ignored through BadLocationException.
	 */
	private void highlight(int row, Highlighter.HighlightPainter p) {
		getTextArea().getHighlighter().removeAllHighlights();
		if (row < 0)
			return;
		try {
			int startIndex = getTextArea().getLineStartOffset(row);
			int endIndex = getTextArea().getLineEndOffset(row);
			getTextArea().getHighlighter().addHighlight(startIndex, endIndex, p);
			Rectangle rect = getTextArea().modelToView(startIndex);
			getTextArea().scrollRectToVisible(rect);
		} catch (BadLocationException e) {
		}
	}

	private JScrollPane getCommandsPane() {
		if (commandsPane == null) {
			commandsPane = new JScrollPane();
			commandsPane.setViewportView(getCommandsList());
			commandsPane.setBorder(BorderFactory.createTitledBorder("Commands list"));
			commandsPane.setBackground(GuiUtil.getBackgroundColor());
		}
		return commandsPane;
	}

	private JScrollPane getScriptPane() {
		if (scriptPane == null) {
			scriptPane = new JScrollPane();
			scriptPane.setViewportView(getTextArea());
			scriptPane.setBorder(BorderFactory.createTitledBorder("Script"));
			scriptPane.setBackground(GuiUtil.getBackgroundColor());
		}
		return scriptPane;
	}

	/**
	 * Lists every ScriptCommand. A double click inserts the command's toString plus a newline at
	 * the caret and reparses; double clicks are ignored while a script runs.
	 */
	private JList<ScriptCommand> getCommandsList() {
		if (commandsList == null) {
			DefaultListModel<ScriptCommand> model = new DefaultListModel<>();
			for (ScriptCommand c : ScriptCommand.values())
				model.addElement(c);

			commandsList = new JList<ScriptCommand>(model);
			commandsList.setFont(commandsList.getFont().deriveFont(Font.ITALIC));
			commandsList.setToolTipText("Double-click to select command");
			commandsList.setCellRenderer(new DefaultListCellRenderer() {

				@Override
				public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					ScriptCommand sc = (ScriptCommand) value;
					// The list shows getGUIString, while the inserted text uses toString, which is
					// the form the parser reads.
					c.setText(sc.getGUIString());
					return c;
				}
			});

			commandsList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent mouseEvent) {
					@SuppressWarnings("unchecked")
					JList<ScriptCommand> theList = (JList<ScriptCommand>) mouseEvent.getSource();
					if (mouseEvent.getClickCount() == 2) {
						int index = theList.locationToIndex(mouseEvent.getPoint());
						if (index >= 0 && !isRunning) {
							ScriptCommand sc = commandsList.getModel().getElementAt(index);
							getTextArea().insert(sc.toString() + "\n", getTextArea().getCaretPosition());
							parseContent();
						}
					}
				}
			});

		}
		return commandsList;
	}

	public void frameCaptured(CaptureStatistics statistics) {
	}

	public void framesSaved() {
	}

	/**
	 * Returns only the names of files ending in the script extension, sorted alphabetically, or an
	 * empty list when the folder does not exist.
	 */
	private List<String> getScripts() {
		File scriptFolder = settings.getScriptFolder();
		if (!scriptFolder.exists())
			return Collections.emptyList();

		return Stream.of(scriptFolder.listFiles()).filter(f -> f.getName().endsWith(EXT)).map(e -> e.getName()).sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Autostart script if setting is set
	 */
	public void autoStartScript() {
		if (!StringUtil.isEmpty(settings.autostartScript) && new File(settings.getScriptFolder(), settings.autostartScript).exists()) {
			loadScript(new File(settings.getScriptFolder(), settings.autostartScript));
			doStartStop();
		}
	}

	/**
	 * Leaves the current text alone when the script folder is missing or nothing was loaded. On
	 * success it remembers the file for the save dialog and shows its name in the title.
	 */
	private void loadScript(File file) {
		File scriptFolder = settings.getScriptFolder();
		if (!scriptFolder.exists())
			return;

		Pair<File, String> pair = FileUtil.loadFileContent(file, FILE_FILTER, scriptFolder);
		if (pair == null || !pair.isFilled())
			return;
		currentFile = pair.fst;
		getTextArea().setText(pair.snd);
		parseContent();
		setTitle(TITLE + "            " + currentFile.getName());
	}

	private void saveScript(File f) {
		File file = f;

		// A null file means the user chose Save: a chooser opens in the script folder with the
		// current file preselected, and the script extension is added when missing.
		if (file == null) {
			JFileChooser d = new JFileChooser(settings.getScriptFolder());
			d.setFileSelectionMode(JFileChooser.FILES_ONLY);
			d.setSelectedFile(currentFile);
			d.setFileFilter(FILE_FILTER);
			int state = d.showSaveDialog(null);
			if (state == JFileChooser.CANCEL_OPTION || d.getSelectedFile() == null)
				return;
			file = FileUtil.makeExtension(d.getSelectedFile(), EXT);
			currentFile = file;
			setTitle(TITLE + "            " + currentFile.getName());
		}

		// The last argument is true only for saves made through the dialog; dispose passes a fixed
		// file, so its save gets false.
		FileUtil.saveTextContent(file, getTextArea().getText(), f == null);
	}



	@SuppressWarnings("unchecked")
	private void doDragDrop(DropTargetDropEvent evt) {
		try {
			if (isRunning)
				return;

			evt.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable t = evt.getTransferable();
			List<File> droppedFiles = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			if (droppedFiles.size() != 1 || !droppedFiles.get(0).isFile())
				return;

			File file = droppedFiles.get(0);
			String name = file.getName().toLowerCase();

			if (name.endsWith(EXT) && GuiUtil.confirmDialog(this, Resource.getString("ScriptUI.LoadScript", file.getName())))
				loadScript(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void dispose() {
		if (isRunning) {
			if (!cancel())
				return;
		}

		CamWorker.INSTANCE.removeCamListener(this);
		settings.setBounds(KEY_BOUNDS_SCRIPT, getBounds());
		camPanel.closeAutorunTimelapse();
		restoreOriginalLimits();
		saveScript(new File(settings.getScriptFolder(), LATEST));
		getTextArea().getHighlighter().removeAllHighlights();
		super.dispose();
	}

	protected void doStartStop() {
		if (isRunning)
			cancel();
		else
			start();
	}

	/**
	 * A parse error or empty-script failure leaves everything unchanged.
	 */
	protected void start() {
		if (!prepareStart()) {
			// No script or invalid script
			return;
		} else {

			// Start script
			setRunning(true);
			// Set to -1 so the increment in runNextAction starts at index 0.
			currentPos = -1;
			runNextAction();
		}
	}

	/**
	 * Next action
	 * 
	 * @return null after last action or if cancel
	 */
	private ScriptAction runNextAction() {
		// Each call advances one step and hands control to the action. Running past the end, or an
		// index out of range, stops the script and returns null.
		if (!isRunning)
			return null;
		currentPos++;

		if (currentPos < 0 || currentPos >= actionsToRun.size()) {
			setRunning(false);
			return null;
		}

		currentAction = actionsToRun.get(currentPos);

		// The running line blinks green; the highlight call also drops any previous blinking
		// painter.
		highlight(currentAction.row, new BlinkPainter(Color.green.darker(), 250));

		// ExitFC clears the running flag before it is processed, so no later action is started
		// after it.
		if (currentAction != null && currentAction.command == ScriptCommand.ExitFC)
			setRunning(false);
		currentAction.process(this);
		return currentAction;
	}

	@Override
	public void actionDone(ScriptAction action) {
		// The bar value is the index of the finished action; at index 5 of 20 the text reads 25%.
		if (progressBar.isVisible()) {
			if (loopCount > 1 && action.loop > 0)
				progressBar.setString(String.format("Loop %s/%s (%s%%)", action.loop, loopCount, currentPos * 100 / actionsToRun.size()));
			progressBar.setValue(currentPos);
		}

		try {
			if (action.command != ScriptCommand.StartCapture) {
				// Run next script action
				runNextAction();
			} else {
				// Capture started -> Wait for completion and start again on finish
				// Open a wait-thread
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						while (isRunning && Capture.getInstance().isCaptureStartedOrPending()) {
							// Wait until capture finished
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						}

						// Start next script action
						if (isRunning)
							GuiUtil.runOnEDT(new Runnable() {
								@Override
								public void run() {
									runNextAction();
								}
							});
					}
				});
				t.start();
			}
		} catch (Throwable t) {
			// Logs the whole script text with the error. Clearing the flag first makes cancel
			// return at once, with no dialog and no capture stop.
			Log.logError("Error during script: \n" + getTextArea().getText(), t);
			setRunning(false);
			cancel();
		}
	}

	/**
	 * Cancel script NOW
	 * 
	 * @return true if no script is running or the dialog was accepted (Yes-Button pressed)
	 * 
	 */
	private boolean cancel() {
		// showConfirmDialog returns 0 for Yes; any other answer keeps the script running. On Yes,
		// an active or pending capture is also stopped.
		if (isRunning) {
			// Confirm
			if (JOptionPane.showConfirmDialog(this, Resource.getString("ScriptUI.cancelQuestion"), UIManager.getString("OptionPane.titleText"),
					JOptionPane.YES_NO_OPTION) != 0)
				return false;

			setRunning(false);

			if (Capture.getInstance().isCaptureStartedOrPending())
				camPanel.privStopCapture();
		}
		return true;
	}

	/**
	 * Resets the position and highlight, switches the start button between start and cancel, and
	 * locks or unlocks editing and file buttons. The progress bar is only ever hidden here;
	 * prepareStart shows it.
	 */
	private void setRunning(boolean b) {
		currentPos = -1;
		getTextArea().getHighlighter().removeAllHighlights();
		this.isRunning = b;
		startButton.setText(isRunning ? Resource.getString("ScriptUI.cancel") : Resource.getString("ScriptUI.start"));
		startButton.setIcon(isRunning ? Images.CANCEL_32 : Images.START_GREEN);
		openButton.setEnabled(!b);
		saveButton.setEnabled(!b);
		examplesButton.setEnabled(!b);
		getTextArea().setEditable(!b);
		Capture.getInstance().resetSelectedFilters();

		if (progressBar.isVisible())
			progressBar.setVisible(b);

		// Handle rgb: debayering turned off at the start is turned back on at the stop, and only then
		if (settings.isRawBayer && !settings.alwaysCaptureColor && settings.disableDebayerWhileRecording) {
			if (b && settings.isDebayer()) {
				camPanel.getOptionsPanel().toggleDebayer();
				debayerDisabled = true;
			} else if (!b && debayerDisabled && !settings.isDebayer())
				camPanel.getOptionsPanel().toggleDebayer();
		}
		if (!b)
			debayerDisabled = false;
	}

	@Override
	public void grabStoped() {
	}

	@Override
	public void grabStarted(ImageData imgData) {
	}

	@Override
	public void commandDone(CamWorker.Command cmd) {
		// Hands camera command completions to the action that ran last, so actions waiting on a
		// camera command can report back.
		if (currentAction != null)
			currentAction.commandDone(cmd, this);
	}

	@Override
	public void captureError(Throwable e) {
	}

	public static void main(String[] args) {
		// Opens the window on its own, without a camera panel.
		new ScriptUI(null).setVisible(true);
	}
}
