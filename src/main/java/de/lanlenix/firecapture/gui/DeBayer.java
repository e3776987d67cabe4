/*
 * Runs a Swing window that turns 8-bit AVI recordings into colour AVIs, writing one output file
 * per selected debayer mode. Files arrive through a chooser or by drag and drop. checkAVIs screens
 * them, and initReader loads the first one into the shared reader, which the slider, the preview
 * and the frame buttons all read. Each preview change goes through frameNumberChanged: it sets the
 * reader's counter from the slider, debayers that frame and hands it to AVIViewer. startDebayer
 * then reopens each file, builds per-mode writers with createAviWriterMap, converts every frame
 * and closes them in finishWriters.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.data.avi.AVI_Reader;
import de.lanlenix.firecapture.data.avi.AviWriterStandard;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.DraggablePanel;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.Slider;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.AVIWriter;
import de.lanlenix.firecapture.util.Debayer;
import de.lanlenix.firecapture.util.Debayer.BayerPattern;
import de.lanlenix.firecapture.util.Debayer.MODE;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.IAviWriter;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import loci.formats.FormatException;
import loci.formats.gui.ExtensionFileFilter;

import org.pushingpixels.substance.api.skin.SubstanceBusinessBlueSteelLookAndFeel;

/**
 * De-Bayer the mono AVIs.
 */
@SuppressWarnings("serial")
public class DeBayer extends javax.swing.JFrame {
	public static final String VERSION = "1.2";

	private JDesktopPane desktopPane;
	private InternalFrame view;
	/**
	 * Start folder for the file chooser; openFiles overwrites it with the parent folder of the
	 * first accepted file.
	 */
	private String recentDirectory = "C:";
	/**
	 * Reader for the file on screen or being converted; initReader replaces it and sets it to null
	 * when opening fails, so every user checks it for null first.
	 */
	private AVI_Reader reader;
	private AVIViewer viewer;
	private Slider frameSlider;
	private JPanel panelFrame;
	private JButton startButton;
	private JButton nextButton;
	private JButton previousButton;
	/**
	 * AVIs that passed checkAVIs (8 bits per pixel); each new selection replaces the whole list.
	 */
	private List<File> files;
	private JXCheckList debayerList;
	/**
	 * Modes in the order they were checked; the list listener keeps out duplicates, and conversion
	 * writes one output per entry.
	 */
	protected List<MODE> selectedModes = new ArrayList<MODE>();
	/**
	 * One writer per selected mode for the file being converted, rebuilt for each file by
	 * createAviWriterMap.
	 */
	private HashMap<MODE, IAviWriter> writerMap;
	protected boolean cutout = false;
	/**
	 * Box being dragged in the viewer; it is non-null only between a mouse press and its release,
	 * and otherwise the stored profile box is shown.
	 */
	private Rectangle cutoutBox;
	private JLabel waitLabel;

	public class AVIViewer extends JPanel {
		private AVI_Reader reader;
		private BufferedImage current;
		private int width = 0;
		private int height = 0;
		private float scale = 1;
		private String line1 = null;
		private String line2 = null;
		private boolean isLoading = false;

		public AVIViewer() {
			super(null);
			setPreferredSize(new Dimension(640, 480));
			initMouseListener();
			setVisible(true);
		}

		private void initMouseListener() {
			addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent arg0) {
				}

				@Override
				public void mouseDragged(MouseEvent me) {
					if (cutoutBox != null) {
						// Width and height are clamped at zero, so dragging above or left of the
						// start point leaves an empty box rather than a negative one.
						cutoutBox.setSize(Math.max(0, me.getX()
								- cutoutBox.x), Math.max(0, me.getY()
								- cutoutBox.y));
						repaint();
					}
				}
			});

			addMouseListener(new MouseListener() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if (cutoutBox != null) {
						// The finished box is stored in the profile and the drag box is cleared,
						// so drawCutoutBox goes back to showing the stored box with its size
						// label.
						SystemSettings.getCurrent().getCurrentProfile().setCutoutBox(cutoutBox);
						cutoutBox = null;
					}
					repaint();
				}

				@Override
				public void mousePressed(MouseEvent me) {
					// A new box is started only when cutout is enabled in the settings and no
					// capture is running.
					if (SystemSettings.getCurrent().cutoutImage()
							&& !Capture.getInstance().isCaptureStarted()) {
						cutoutBox = new Rectangle(me.getX(), me.getY(), 0, 0);
					}
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent arg0) {
				}

				@Override
				public void mouseEntered(MouseEvent arg0) {
				}

				@Override
				public void mouseClicked(MouseEvent arg0) {
					repaint();
				}
			});
		}

		/**
		 * Takes the frame size from the reader and derives the scale before repainting, so the
		 * first frame is drawn at the panel's width.
		 */
		public void init(AVI_Reader aviReader) {
			this.reader = aviReader;
			width = reader.getWidth();
			height = reader.getHeight();
			updateDimension();
			setVisible(true);
			repaint();
		}

		/**
		 * Scale is the panel width over the video width and is applied to both axes, keeping the
		 * aspect ratio; a 1280-pixel video in a 640-pixel panel gives 0.5. With no video loaded
		 * (width 0) the old scale stays.
		 */
		private void updateDimension() {
			if (width != 0) {
				scale = (getWidth() * 1f) / width;
			}
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (this.current != null) {
				g.drawImage(current, 0, 0, (int) (scale * width),
						(int) (scale * height), Color.white, this);
			}
			// The two info lines are drawn at fixed positions 15 and 30 pixels from the top, over
			// the image.
			if (line1 != null) {
				g.drawString(getGraphicsString(line1), 10, 15);
			}
			if (line2 != null) {
				g.drawString(getGraphicsString(line2), 10, 30);
			}
			if (cutout) {
				drawCutoutBox(g);
			}
			if (isLoading) {
				// Centres the loading text roughly, but never closer than 10 pixels to the top or
				// left edge.
				int x = Math.max(10, this.getWidth() / 2 - 120);
				int y = Math.max(10, this.getHeight() / 2);
				g.drawString(GuiUtil.getGraphicsString(
						Resource.getString("DeBayer.readingAVI"),
						GuiUtil.FONT_SYSTEM_13, Color.RED), x, y);
			}
		}

		public void drawCutoutBox(Graphics g) {
			// The box being dragged takes precedence over the stored one and shows the drag hint;
			// otherwise the stored box is labelled with its size, e.g. "CutOut (320x240)".
			Rectangle box = cutoutBox != null ? cutoutBox : SystemSettings
					.getCurrent().getCutoutBox();
			if (box != null) {
				String s = cutoutBox != null ? Resource
						.getString("DeBayer.dragMouse") : String.format(
						"CutOut (%dx%d)", box.width, box.height);
				g.setColor(Color.LIGHT_GRAY);
				g.drawRect(box.x, box.y, box.width, box.height);
				g.drawString(GuiUtil.getGraphicsString(s, GuiUtil.FONT_10,
						Color.LIGHT_GRAY), box.x + 5, box.y + 12);
			}
		}

		private AttributedCharacterIterator getGraphicsString(String s) {
			return GuiUtil.getGraphicsString(s, GuiUtil.FONT_10_BOLD,
					Color.WHITE);
		}

		/**
		 * Repaints at once through update(getGraphics()) instead of queuing a repaint, so progress
		 * text appears while the conversion loop is still blocking the event thread.
		 */
		public void setInfo(String s1, String s2) {
			this.line1 = s1;
			this.line2 = s2;
			update(getGraphics());
		}

		public void updateLayout() {
			updateDimension();
		}

		public BufferedImage getCurrent() {
			return current;
		}

		/**
		 * Also paints at once, which lets openFiles show the loading text before it starts reading
		 * the file.
		 */
		public void setCurrent(BufferedImage img) {
			this.current = img;
			update(getGraphics());
		}
	}

	class InternalFrame extends javax.swing.JInternalFrame {
		private static final float ZOOM_INCREMENT = 0.1f;

		/** Constructor **/
		public InternalFrame() {
			try {

				BorderLayout thisLayout = new BorderLayout();
				getContentPane().setLayout(thisLayout);
				thisLayout.setHgap(0);
				thisLayout.setVgap(0);
				setResizable(true);
				setIcon(false);
				setClosable(false);
				setIconifiable(true);
				setMaximizable(true);
				setVisible(true);
				setPreferredSize(new Dimension(421, 300));
				setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				setIconifiable(true);
				setFrameIcon(Images.createImage("video.png"));
				viewer = new AVIViewer();
				getContentPane().add(viewer, BorderLayout.CENTER);
				// Each resize of the internal frame recomputes the viewer scale so the image
				// follows the frame width.
				addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent evt) {
						updateLayout();
					}
				});
			} catch (final Exception e) {
				Log.logError(getClass().getName() + ": init gui failed", e);
			}
		}

		protected void updateLayout() {
			viewer.updateLayout();
			repaint();
		}

		public void setReader(AVI_Reader reader) {
			this.setTitle(reader.getFilePath());
			viewer.init(reader);
		}

		/**
		 * Grows both sides by 10 percent, truncated to whole pixels: a width of 421 becomes 421 +
		 * 42 = 463. zoomDown then gives 463 - 46 = 417, so the two steps do not cancel exactly.
		 */
		public void zoomUp() {
			Dimension newSize = new Dimension(getWidth()
					+ (int) (getWidth() * ZOOM_INCREMENT), getHeight()
					+ (int) (getHeight() * ZOOM_INCREMENT));
			setSize(newSize);
		}

		public void zoomDown() {
			Dimension newSize = new Dimension(getWidth()
					- (int) (getWidth() * ZOOM_INCREMENT), getHeight()
					- (int) (getHeight() * ZOOM_INCREMENT));
			setSize(newSize);
		}
	}

	class ControlPanel extends DraggablePanel {

		private JComboBox formatCombo;

		/**
		 * Offers AVI and BMP, selects AVI, and resets the global file type to AVI to match the
		 * combo.
		 */
		protected void initFormats() {
			formatCombo.removeAllItems();
			formatCombo.addItem(FileType.AVI);
			formatCombo.addItem(FileType.BMP);
			formatCombo.setSelectedItem(FileType.AVI);
			SystemSettings.getCurrent().currentFileType = FileType.AVI;
		}
	}

	/**
	 * 
	 * Main entry of the program
	 * 
	 */
	public static void main(String[] args) {
		try {
			// Window decoration must be requested before any frame is created; the look and feel
			// is then set on the event thread before the DeBayer window is built.
			JFrame.setDefaultLookAndFeelDecorated(true);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LookAndFeel lf = new SubstanceBusinessBlueSteelLookAndFeel();
					try {
						UIManager.setLookAndFeel(lf);
					} catch (UnsupportedLookAndFeelException e) {
						e.printStackTrace();
					}
					DeBayer inst = new DeBayer();
					inst.setVisible(true);
				}
			});
		} catch (Throwable t) {
			Log.logError(DeBayer.class.getName() + ": init gui failed", t);
		}
	}

	/** Constructor **/
	public DeBayer() {
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		// Closing goes through dispose, which also ends the program.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				dispose();
			}
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
			}
		});

		/* Drag&Drop support for AVI files */
		this.setDropTarget(new DropTarget() {
			@SuppressWarnings("unchecked")
			@Override
			public synchronized void drop(DropTargetDropEvent evt) {
				// Only regular files whose names end in ".avi", in any case, are passed on. The
				// null chooser tells openFiles there is no dialog to hide.
				evt.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					List<File> droppedFiles = (List<File>) evt.getTransferable()
							.getTransferData(DataFlavor.javaFileListFlavor);
					List<File> aviFiles = new ArrayList<File>();
					for (File file : droppedFiles) {
						if (file.isFile()
								&& file.getName().toLowerCase().endsWith(".avi")) {
							aviFiles.add(file);
						}
					}
					if (!aviFiles.isEmpty()) {
						openFiles(null, aviFiles.toArray(new File[0]));
					}
				} catch (Exception ex) {
					Log.logError("Could not open AVIs", ex);
				}
			}
		});

		initGUI();
	}

	/**
	 * Init GUI
	 */
	private void initGUI() {
		// Every panel below uses absolute bounds (null layout), so positions and sizes are fixed
		// in pixels.
		setSize(800, 750);
		setTitle("FireCapture DeBayer " + VERSION);
		setIconImage(Images.createImage("debayer.png").getImage());
		{
			desktopPane = new JDesktopPane();
			desktopPane.setDoubleBuffered(true);
			getContentPane().add(desktopPane, BorderLayout.CENTER);
			waitLabel = new JLabel(Resource.getString("DeBayer.readingAVI"),
					Images.WAIT_ANIMATED, SwingConstants.TRAILING);
			waitLabel.setBounds(100, 200, 400, 40);
			waitLabel.setVisible(false);
			desktopPane.add(waitLabel);
			{
				view = new InternalFrame();
				view.setSize(640, 480);
				view.setLocation(5, 200);
				MatteBorder bd = new MatteBorder(3, 3, 3, 3,
						UIManager.getColor("activeCaptionBorder"));
				view.setBorder(bd);
				desktopPane.add(view);
			}

			JPanel panel = new JPanel();
			panel.setBorder(new TitledBorder(new EtchedBorder(
					EtchedBorder.LOWERED, null, null), Resource
					.getString("DeBayer.debayer"),
					TitledBorder.LEADING, TitledBorder.TOP,
					GuiUtil.FONT_TITLE, new Color(0, 0, 0)));
			panel.setLayout(null);
			panel.setBounds(5, 2, 710, 150);
			desktopPane.add(panel);

			JButton btnSelectAvi = new JButton(Resource.getString("DeBayer.openAVIs"));
			btnSelectAvi.setFont(new Font("Tahoma", Font.PLAIN, 11));
			btnSelectAvi.setBounds(10, 20, 90, 30);

			panel.add(btnSelectAvi);

			startButton = new JButton(Resource.getString("DeBayer.start"));
			startButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
			startButton.setBounds(10, 60, 90, 30);
			panel.add(startButton);
			startButton.setIcon(Images.createImage("start.png"));
			startButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					startDebayer();
				}
			});

			final JCheckBox chckbxZip = new JCheckBox(Resource.getString("DeBayer.zipBMPs"));
			chckbxZip.setFont(new Font("Tahoma", Font.PLAIN, 11));
			chckbxZip.setBounds(574, 50, 70, 18);
			chckbxZip.setSelected(SystemSettings.getCurrent().zipData);
			// Zip, offset, target and format controls are created but hidden; the zip box also
			// starts disabled and is enabled only when BMP is chosen as the format.
			chckbxZip.setEnabled(false);
			chckbxZip.setVisible(false);
			chckbxZip.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SystemSettings.getCurrent().zipData = chckbxZip
							.isSelected();
				}
			});
			panel.add(chckbxZip);

			JLabel debLabel = new JLabel(Resource.getString("DeBayer.algorithm"));
			debLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
			debLabel.setBounds(110, 15, 60, 18);
			panel.add(debLabel);

			JLabel debPattern = new JLabel(Resource.getString("DeBayer.pattern"));
			debPattern.setBounds(410, 20, 80, 18);
			debPattern.setFont(new Font("Tahoma", Font.PLAIN, 11));
			panel.add(debPattern);

			JLabel offXLabel = new JLabel(Resource.getString("DeBayer.xOfset"));
			offXLabel.setBounds(480, 20, 35, 18);
			offXLabel.setVisible(false);
			offXLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
			panel.add(offXLabel);

			JLabel offYLabel = new JLabel(Resource.getString("DeBayer.yOffset"));
			offYLabel.setBounds(565, 20, 35, 18);
			offYLabel.setVisible(false);
			offYLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
			panel.add(offYLabel);

			final JComboBox offsetXComboBox = new JComboBox(new Integer[] { 0, 1 });
			offsetXComboBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
			offsetXComboBox.setVisible(false);
			offsetXComboBox.setBounds(515, 20, 35, 18);
			offsetXComboBox.setSelectedItem(new Integer(Debayer.X_OFF));
			offsetXComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The offsets are written to static fields of Debayer, so they affect all
					// later debayering; the shown frame is then redrawn with them.
					Debayer.X_OFF = (Integer) offsetXComboBox.getSelectedItem();
					frameNumberChanged();
				}
			});

			panel.add(offsetXComboBox);

			final JComboBox offsetYComboBox = new JComboBox(new Integer[]{0, 1});
			offsetYComboBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
			offsetYComboBox.setVisible(false);
			offsetYComboBox.setBounds(600, 20, 35, 18);
			offsetYComboBox.setSelectedItem(new Integer(Debayer.Y_OFF));
			offsetYComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					Debayer.Y_OFF = (Integer) offsetYComboBox.getSelectedItem();
					frameNumberChanged();
				}
			});

			panel.add(offsetYComboBox);

			final JComboBox debayerComboBox = new JComboBox(
					BayerPattern.values());
			debayerComboBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
			debayerComboBox.setBounds(500, 20, 50, 18);
			debayerComboBox.setSelectedItem(SystemSettings.getCurrent()
					.getDebayerPattern());
			debayerComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The chosen pattern goes into the shared settings and the current frame is
					// redrawn at once.
					SystemSettings.getCurrent().setDebayerPattern(
							(BayerPattern) debayerComboBox.getSelectedItem());
					frameNumberChanged();
				}
			});

			panel.add(debayerComboBox);

			JLabel formatLabel = new JLabel(Resource.getString("DeBayer.target"));
			formatLabel.setBounds(463, 50, 60, 18);
			formatLabel.setVisible(false);
			formatLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
			panel.add(formatLabel);

			final JComboBox formatCombo = new JComboBox();
			formatCombo.setBounds(518, 50, 50, 17);
			formatCombo.setFont(new Font("Tahoma", Font.PLAIN, 11));
			// This window's own initFormats adds only AVI, unlike the one in ControlPanel.
			initFormats(formatCombo);

			formatCombo.setVisible(false);
			formatCombo.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					SystemSettings.getCurrent().currentFileType = (FileType) formatCombo
							.getSelectedItem();
					chckbxZip.setEnabled((FileType) formatCombo.getSelectedItem() == FileType.BMP);
				}
			});
			panel.add(formatCombo);

			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBounds(179, 15, 200, 120);
			panel.add(scrollPane);

			debayerList = new JXCheckList(
					de.lanlenix.firecapture.util.Debayer.MODE.values());
			debayerList.setFixedCellHeight(16);
			debayerList.addCheckListListener(new CheckListListener() {
				@Override
				public void checkListChanged(JXCheckList list, int start,
						int end) {
					// Reads the entry at the reported start index and adds or removes it from
					// selectedModes. Start stays enabled only while files are loaded and at least
					// one mode is checked.
					Debayer.MODE p = (Debayer.MODE) list.getModel()
							.getElementAt(start);
					boolean selected = list.isChecked(start);
					if (selected) {
						if (!selectedModes.contains(p)) {
							selectedModes.add(p);
						}
					} else {
						selectedModes.remove(p);
					}
					startButton.setEnabled(files != null && !files.isEmpty()
							&& !selectedModes.isEmpty());
				}
			});

			// The entry at index 1 is checked by default.
			debayerList.setChecked(1, true);
			scrollPane.setViewportView(debayerList);

			final JCheckBox cutoutCheckBox = new JCheckBox(Resource.getString("DeBayer.centreCutout"));
			cutoutCheckBox.setBounds(400, 45, 250, 21);
			cutoutCheckBox.setFont(new Font("Dialog", Font.PLAIN, 11));
			cutoutCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The flag both controls drawing of the box and makes debayer shift each frame
					// towards the centre. Redrawing the frame shows the effect at once.
					cutout = cutoutCheckBox.isSelected();
					SystemSettings.getCurrent().setCutoutImage(cutout);
					frameNumberChanged();
					repaint();
				}
			});
			panel.add(cutoutCheckBox);

			final JCheckBox chkbxExtendedAVI = new JCheckBox(Resource.getString("DeBayer.extendedAviMode"));
			chkbxExtendedAVI.setBounds(400, 65, 250, 21);
			panel.add(chkbxExtendedAVI);
			chkbxExtendedAVI.setFont(new Font("Dialog", Font.PLAIN, 11));
			chkbxExtendedAVI.setSelected(SystemSettings.getCurrent().extendedAviMode);
			chkbxExtendedAVI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					 SystemSettings.getCurrent().extendedAviMode = chkbxExtendedAVI
								.isSelected();
				}
			});

			{
				panelFrame = new JPanel();
				panelFrame.setLayout(null);
				panelFrame.setBounds(5, 150, 650, 40);
				panelFrame.setBorder(new TitledBorder(new EtchedBorder(
						EtchedBorder.LOWERED, null, null),
						Resource.getString("DeBayer.frame"), TitledBorder.LEADING,
						TitledBorder.TOP, GuiUtil.FONT_TITLE, new Color(
								0, 0, 0)));
				desktopPane.add(panelFrame);
				{
					nextButton = new JButton("");
					nextButton.setBounds(627, 15, 18, 18);
					panelFrame.add(nextButton);
					nextButton.setIcon(Images.createImage("next.png"));
				}
				{
					previousButton = new JButton("");
					previousButton.setBounds(10, 15, 18, 18);
					panelFrame.add(previousButton);
					previousButton.setIcon(Images.createImage("previous.png"));
				}
				{
					// The 0 to 1000 range is only a placeholder; initReader resets it to 1 through
					// the file's frame count.
					frameSlider = new Slider(0, 1000, 0);
					frameSlider.setBounds(35, 15, 590, 18);
					panelFrame.add(frameSlider);
					frameSlider.addChangeListener(new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent evt) {
							// Slider moves before any file is loaded are ignored.
							if (reader == null) {
								return;
							}
							frameNumberChanged();
						}
					});
				}
			}

			// ***************************************************************************
			// Listeners
			// ***************************************************************************
			previousButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Moves one frame, then updates the button states so the ends of the video
					// disable the matching button.
					previousFrame();
					updateFrameButtons();
				}
			});

			nextButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					nextFrame();
					updateFrameButtons();
				}
			});

			btnSelectAvi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					openAvi();
				}
			});
		}

		WaitDialog.hide();
		view.setVisible(true);
		updateFrameButtons();
	}

	private void initFormats(JComboBox formatCombo) {
		formatCombo.removeAllItems();
		formatCombo.addItem(FileType.AVI);
		formatCombo.setSelectedItem(FileType.AVI);
		SystemSettings.getCurrent().currentFileType = FileType.AVI;
	}

	private void updateFrameButtons() {
		// The counter is treated as 1-based: next works while it is below the frame count, and
		// previous while it is above 1.
		frameSlider.setEnabled(reader != null);
		nextButton.setEnabled(reader != null
				&& reader.getCounter() < reader.getTotalFrames());
		previousButton.setEnabled(reader != null && reader.getCounter() > 1);
	}

	/**
	 * Advances the reader, then moves the slider to match; the slider's change listener redraws
	 * the frame through frameNumberChanged.
	 */
	protected void nextFrame() {
		reader.next();
		frameSlider.setValue(reader.getCounter());
		updateFrameNumber();
	}

	protected void previousFrame() {
		reader.previous();
		frameSlider.setValue(reader.getCounter());
		updateFrameNumber();
	}

	@Override
	public void dispose() {
		Log.logInfo("Closing DeBayer - normal system exit");
		this.setVisible(false);
		super.dispose();
		// Exits the JVM after disposing, so closing this window ends the whole program.
		System.exit(0);
	}

	@Override
	public boolean isDoubleBuffered() {
		return true;
	}

	protected void openAvi() {
		// Clears the preview first, so the old frame is not shown while the chooser is open.
		viewer.setCurrent(null);
		JFileChooser d = new JFileChooser(recentDirectory == null ? "c:\\"
				: recentDirectory);
		d.setMultiSelectionEnabled(true);
		d.setFileSelectionMode(JFileChooser.FILES_ONLY);
		d.setFileFilter(new ExtensionFileFilter("avi", Resource.getString("DeBayer.aviFiles")));
		if (d.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File[] selectedFiles = d.getSelectedFiles();
		openFiles(d, selectedFiles);
	}

	private void openFiles(JFileChooser d, final File[] selectedFiles) {
		// checkAVIs replaces files, so an empty result leaves the window unchanged apart from its
		// warning.
		checkAVIs(selectedFiles);
		if (d != null) {
			d.setVisible(false);
		}
		if (!files.isEmpty()) {
			// Setting the flag before setCurrent(null) paints the loading text right away, because
			// the file is then opened on the event thread.
			viewer.isLoading = true;
			viewer.setCurrent(null);
			startButton.setEnabled(!selectedModes.isEmpty());
			recentDirectory = files.get(0).getParent();
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				initReader(files.get(0).toString());
				viewer.isLoading = false;
				updateFrameButtons();
			} finally {
				viewer.isLoading = false;
				if (reader != null) {
					view.setSize(
							Math.min(reader.getWidth(), getBounds().width - 30),
							Math.min(reader.getHeight(),
									getBounds().height - 180));
					SystemSettings.getCurrent().setCurrentSize(
							new Rectangle(reader.getWidth(), reader
									.getHeight()));
					view.updateLayout();
					// When no cutout box is stored, a centred box of half the frame size is set:
					// 640x480 gives x 160, y 120, 320x240.
					if (SystemSettings.getCurrent().getCutoutBox() == null) {
						SystemSettings.getCurrent().getCurrentProfile().setCutoutBox(
								new Rectangle(reader.getWidth() / 4,
								reader.getHeight() / 4, reader.getWidth() / 2,
								reader.getHeight() / 2));
					}
				}
				setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	private void checkAVIs(File[] selectedFiles) {
		files = new ArrayList<File>();
		List<File> invalidFiles = new ArrayList<File>();
		// Each file's header is read with a throwaway reader; only 8 bits per pixel is accepted,
		// and any exception marks the file invalid instead of stopping the loop.
		for (File f : selectedFiles) {
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				AVI_Reader testReader = new AVI_Reader();
				testReader.openAndReadHeader(f.toString());
				if (testReader.getBitCount() == 8) {
					files.add(f);
				} else {
					invalidFiles.add(f);
				}
			} catch (Exception e) {
				Log.logError("DeBayer -> checkAVI", e);
				invalidFiles.add(f);
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
		}
		if (!invalidFiles.isEmpty()) {
			// The warning text depends on whether every file was rejected or only some.
			String s = (files.isEmpty()) ? Resource.getString("DeBayer.invalidAVI")
					: Resource.getString("DeBayer.someInvalid");
			JOptionPane.showMessageDialog(this, s, Resource.getString("DeBayer.warning"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Writes the whole int array back row by row, using the image width as the scan size.
	 */
	private void debayer(BufferedImage img, byte[] rawData) {
		img.setRGB(0, 0, img.getWidth(), img.getHeight(), debayer(rawData), 0,
				img.getWidth());
	}

	/**
	 * Makes one int per input byte, i.e. one RGB value per pixel. With cutout on, the byte buffer
	 * is shifted in place first, so the caller's array is changed too.
	 */
	private int[] debayer(byte[] bytes) {
		int[] rgb = new int[bytes.length];
		// ensure best image position
		if (cutout) {
			alignImageCenteredMono(bytes);
		}
		de.lanlenix.firecapture.util.Debayer.debayer(rgb, bytes,
				new Rectangle(reader.getWidth(), reader.getHeight()),
				reader.getWidth());
		return rgb;
	}

	protected void startDebayer() {
		// Needs loaded files and at least one mode; then the free space check runs before any file
		// is opened.
		if (files == null || files.isEmpty() || selectedModes.isEmpty()) {
			return;
		}
		if (!checkFreeSpace()) {
			viewer.setInfo(null, null);
			return;
		}
		int numFile = 0;
		for (File file : files) {
			// 1-based, and counted for skipped files too
			numFile++;
			initReader(file.toString());
			if (reader == null) {
				continue;
			}
			int numImages = reader.getTotalFrames();
			// The counter is reset to 0 before frames are read with nextBytes.
			reader.setCounter(0);
			createAviWriterMap();
			// A smaller map means createAviWriterMap stopped on an error partway. The writers made
			// so far are closed and the file is skipped.
			if (writerMap.size() < selectedModes.size()) {
				finishWriters();
				continue;
			}
			// The box is read for each file after its size is set: the cutout box, or the file's
			// full frame.
			Rectangle box = SystemSettings.getCurrent().getCurrentBox();
			try {
				for (int i = 0; i < numImages; i++) {
					byte[] bytes = reader.nextBytes();
					for (MODE mode : selectedModes) {
						// The mode is stored in the shared settings before each conversion, and
						// every mode is converted from the same frame bytes.
						SystemSettings.getCurrent().debayerMode = mode;
						int[] rgb = debayer(bytes);
						// Three bytes per output pixel: the cutout box area, or the full frame; a
						// 640x480 frame gives 307200 ints and 921600 bytes.
						byte[] clone = cutout ? new byte[box.width * box.height
								* 3] : new byte[rgb.length * 3];
						writeData(writerMap.get(mode), ImageUtil.cloneColor(rgb, clone,
								box, true));
					}
					// Progress text is refreshed only when i is 1, 11, 21 and so on, shown as
					// frames 2, 12, 22; for i = 0, Java's remainder of -1 by 10 is -1, so no
					// update happens.
					if ((i - 1) % 10 == 0) {
						viewer.setInfo(Resource.getString("DeBayer.fileValue",
								new Object[] { numFile, files.size() }),
								Resource.getString("DeBayer.frameValue",
										new Object[] { i + 1, numImages }));
					}
				}
			} catch (Exception e) {
				Log.logError("Debayer", e);
			} finally {
				// Writers are closed in finally, so a failed frame still leaves the files
				// finished.
				finishWriters();
			}
			updateFrameButtons();
		}
		viewer.setInfo(null, null);
	}

	private void finishWriters() {
		// Each writer is finished on its own, so an IOException from one is logged and the rest
		// still get closed.
		for (IAviWriter writer : writerMap.values()) {
			try {
				if (writer != null) {
					writer.finish();
					if (writer instanceof AviWriterStandard) {
						((AviWriterStandard) writer).close();
					}
				}
			} catch (IOException e) {
				Log.logError("Debayer -> startDebayer", e);
				e.printStackTrace();
			}
		}
	}

	private boolean checkFreeSpace() {
		long neededBytes = 0;
		// Free space is taken from the first file's partition only. The estimate is the sum of
		// input sizes times modes times 3; two 100 MB files with two modes need 1200 MB.
		long available = files.get(0).getFreeSpace();
		for (File file : files) {
			neededBytes = neededBytes + file.length();
		}
		neededBytes = neededBytes * selectedModes.size() * 3;

		if (available < neededBytes) {
			JOptionPane.showMessageDialog(this,
					String.format(Resource.getString("DeBayer.freeDiskSpace"), (neededBytes / 1024 / 1024),
					(available / 1024 / 1024)),
					Resource.getString("DeBayer.insuffidientDiskSpace"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * On failure the reader is set to null and true is returned; otherwise the result is whether
	 * the reader reports all frames read. With frames present, the counter and slider start at 1
	 * and the slider spans the frame count.
	 */
	private boolean initReader(String filename) {
		reader = new AVI_Reader();
		try {
			reader.openAVI(filename);
			view.setReader(reader);
			if (reader.getTotalFrames() > 0) {
				reader.setCounter(1);
				frameSlider.setMinimum(1);
				frameSlider.setMaximum(reader.getTotalFrames());
				frameSlider.setValue(1);
				frameSlider.updateUI();
			}
			return reader.allFramesRead();
		} catch (Exception e) {
			Log.logError("Debayer -> initReader", e);
			reader = null;
			return true;
		}
	}

	@SuppressWarnings("deprecation")
	private void writeData(IAviWriter writer, byte[] rgb) {
		try {
			writer.saveFrame(rgb);
		} catch (Exception e) {
			Log.logError("Debayer -> writeData", e);
			e.printStackTrace();
		}
	}

	private void createAviWriterMap() {
		try {
			// The map is created before anything can throw, so callers always find a map, possibly
			// with fewer writers than modes.
			writerMap = new HashMap<MODE, IAviWriter>();
			Rectangle box = SystemSettings.getCurrent().getCurrentBox();
			for (MODE mode : selectedModes) {
				IAviWriter writer;
				String s = getTargetFilename(mode);
				// An existing output with the same name is deleted before its writer is made.
				if (new File(s).exists()) {
					try {
						new File(s).delete();
					} catch (Exception ce) {
						Log.logError("Could not delete old file", ce);
					}
				}
				// Output size is the cutout box when cutout is on, else the full frame. The frame
				// rate is at least 1, so a rate of 0 from the stream still gives a valid file.
				int width = cutout ? box.width : reader.getWidth();
				int height = cutout ? box.height : reader.getHeight();
				int fps = Math.max(reader.getStreamRate(), 1);
				// Registers this file's full size in the settings, on which the current box read
				// in startDebayer is based.
				SystemSettings.getCurrent().setCurrentSize(
						new Rectangle(reader.getWidth(), reader.getHeight()));
				// Extended mode uses AVIWriter; otherwise an uncompressed AviWriterStandard gets
				// the target path as its id.
				if (SystemSettings.getCurrent().extendedAviMode) {
					writer = new AVIWriter(s, width, height, fps, false, true);
				} else {
					writer = new AviWriterStandard(width, height, fps, true);
					((AviWriterStandard) writer).setCompression("Uncompressed");
					((AviWriterStandard) writer).setId(s);
				}
				writerMap.put(mode, writer);
			}
		} catch (FormatException e1) {
			Log.logError("Debayer -> createAviWriter", e1);
			e1.printStackTrace();
		} catch (IOException e1) {
			Log.logError("Debayer -> createAviWriter", e1);
			e1.printStackTrace();
		}
	}

	/**
	 * Builds the target path by replacing a trailing ".avi", in any case, with "_" plus the mode
	 * name, so "jup.AVI" with mode X becomes "jup_X.avi". A path without that extension gets the
	 * postfix appended, so the target always differs from the source.
	 */
	private String getTargetFilename(MODE mode) {
		String s = reader.getFilePath();
		String postFix = "_" + mode.toString() + ".avi";
		if (s.matches("(?i).*\\.avi$")) {
			// replace only the file extension, whatever its case
			s = s.replaceAll("(?i)\\.avi$", postFix);
		} else {
			s = s + postFix;
		}
		return s;
	}

	/**
	 * Shows "frame n of total" in the frame panel's border title, taken from the reader's counter.
	 */
	private void updateFrameNumber() {
		((TitledBorder) panelFrame.getBorder()).setTitle(Resource.getString("DeBayer.frameValue",
				new Object[] { reader.getCounter(), reader.getTotalFrames() }));
		panelFrame.repaint();

	}

	private void frameNumberChanged() {
		if (reader == null) {
			return;
		}
		// The slider is the source of the frame number: its value becomes the reader's counter
		// before the bytes are fetched.
		reader.setCounter(frameSlider.getValue());
		BufferedImage img = new BufferedImage(reader.getWidth(),
				reader.getHeight(), BufferedImage.TYPE_INT_RGB);
		debayer(img, reader.getBytes());
		viewer.setCurrent(img);
		updateFrameNumber();
		updateFrameButtons();
	}

	private void alignImageCenteredMono(byte[] bytePixels) {
		int imgWidth = reader.getWidth();
		int imgHeight = reader.getHeight();
		// Finds the brightness centre of the frame; when none is found the frame stays as it is.
		Point p = ImageUtil.getBarycentreMono(bytePixels, new Rectangle(
				imgWidth, imgHeight), 30);
		if (p == null) {
			return;
		}
		int deltaX = p.x - (imgWidth / 2);
		int deltaY = p.y - (imgHeight / 2);

		// Odd shifts are raised by one so each shift is even and pixels keep their place in the
		// 2x2 colour pattern; 3 becomes 4 and -3 becomes -2.
		if (deltaX % 2 != 0) {
			deltaX++;
		}

		if (deltaY % 2 != 0) {
			deltaY++;
		}

		// The 2D shift becomes one flat offset. For 640x480 with the centre at (331, 250), deltaX
		// 11 becomes 12, deltaY is 10, and the offset is 10 * 640 + 12 = 6412.
		int pixToMove = deltaY * imgWidth + deltaX;
		int i;
		int j;
		int index = 0;
		int x;
		final int length = bytePixels.length;

		// A positive offset copies forwards, reading ahead of each write, so no source byte is
		// overwritten before it is read; bytes from past the end become 0.
		if (pixToMove > 0) {
			for (j = 0; j < imgHeight; j++) {
				for (x = 0; x < imgWidth; x++) {
					i = j * imgWidth + x;
					index = i + pixToMove;

					bytePixels[i] = index >= length ? 0 : bytePixels[index];
				}
			}
		} else {
			// A negative offset copies backwards for the same reason, and bytes that would come
			// from before the start become 0.
			for (j = imgHeight - 1; j >= 0; j--) {
				for (x = imgWidth - 1; x >= 0; x--) {
					i = j * imgWidth + x;
					index = i + pixToMove;

					bytePixels[i] = index < 0 ? 0 : bytePixels[index];
				}
			}
		}
	}
}
