/*
 * Composes a decorated copy of a picture: the image is framed on a black canvas and captioned with
 * up to three rows of text, in one of four styles. The dialog holds nine caption text fields,
 * sliders, combo boxes and buttons, and these write into shared fields: image, info, border,
 * imageOffset, layout and includeFireCaptureAd. A separate preview frame shows a PresentationPanel
 * that reads those fields each time it paints and sends the drawing to one drawLayout method per
 * style. Controls that change the canvas size call preview.updateLayout, which resizes the frame
 * and panel from computeWidth, computeHeight and computeBottomSize. Save captures the panel as an
 * image and writes it as a JPEG next to the loaded file.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecapture.capture.CaptureInfo;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ScreenImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * <p>
 * Graphical frontend add decoration to images
 * </p>
 */
public class ImageMagic extends JDialog {
	/**
	 * Each caption style uses its own font set: SYSTEM_BOLD_15, SYSTEM_BOLD_14 and SYSTEM_BI_10
	 * for layout 1, SYSTEM_11, SYSTEM_12 and VERDANA_B_14 for layout 2, the COMIC fonts for layout
	 * 3 and the CALIBRI fonts for layout 4; SMALL is used for the credit line in every style.
	 */
	private final static Font SYSTEM_BOLD_15 = new Font("System", Font.BOLD, 15);
	private final static Font SYSTEM_BOLD_14 = new Font("System", Font.BOLD, 14);
	private final static Font CALIBRI_BOLD_14 = new Font("Calibri", Font.BOLD, 14);
	private final static Font CALIBRI_PLAIN_13 = new Font("Calibri", Font.PLAIN, 13);
	private final static Font CALIBRI_PLAIN_11 = new Font("Calibri", Font.PLAIN, 11);
	private final static Font COMIC_B_10 = new Font("Comic Sans MS", Font.BOLD, 10);
	private final static Font COMIC_B_13 = new Font("Comic Sans MS", Font.BOLD, 13);
	private final static Font COMIC_B_15 = new Font("Comic Sans MS", Font.BOLD, 15);
	private final static Font SYSTEM_BI_10 = new Font("System", Font.BOLD | Font.ITALIC, 10);
	private final static Font SYSTEM_11 = new Font("System", Font.PLAIN, 11);
	private final static Font SYSTEM_12 = new Font("System", Font.PLAIN, 12);
	private final static Font VERDANA_B_14 = new Font("Verdana", Font.BOLD, 14);
	private final static Font SMALL = new Font("Verdana", Font.ITALIC, 9);

	/**
	 * These custom shades sit beside the java.awt.Color constants of similar names, and the
	 * drawing code uses both, so check which one a line uses before changing a colour.
	 */
	private final static Color GRAY = new Color(165, 165, 165);
	private final static Color DARK_GRAY = new Color(85, 85, 85);
	private final static Color VERY_LIGHT_GRAY = new Color(210, 210, 210);

	/**
	 * Credit text drawn near the lower right of the picture while includeFireCaptureAd is true.
	 */
	private final static String CREATED_BY = "Created by FireCapture";

	/**
	 * The picture being decorated; replaced by Load image, and a blank 640x480 image when the
	 * dialog starts without a file.
	 */
	private BufferedImage image;
	/**
	 * Session metadata that fills caption rows 1 and 2; replaced when another session is picked in
	 * the session combo.
	 */
	private CaptureInfo info;
	/**
	 * Assigned inside the ImageMagicPreview constructor; it is both the visible preview and the
	 * source that Save captures.
	 */
	private PresentationPanel panel;
	/**
	 * Caption rows 1 and 2 come from CaptureInfo and are reset by initCaptureInfo; the row 3
	 * fields come from SystemSettings and a session change leaves them alone.
	 */
	private JTextField left1;
	private JTextField middle1;
	private JTextField right1;
	private JTextField left2;
	private JTextField middle2;
	private JTextField right2;
	/**
	 * Stays null until a file is read successfully; Save refuses to run while it is null and
	 * builds the output name from it.
	 */
	private String filename;
	/**
	 * Pixels of black canvas between the canvas edge and the frame on every side; the slider keeps
	 * it within 10 to 100.
	 */
	private int border = 20;
	/**
	 * Padding between the frame and the image on each side, so the frame is drawn image size plus
	 * twice this value; the slider keeps it within 0 to 100.
	 */
	private int imageOffset = 0;
	private int panelHeight = 200;
	private JPanel controlPanel;
	/**
	 * Only the checkbox handler changes this flag, and it does not call updateLayout because the
	 * credit line never changes the canvas size.
	 */
	private boolean includeFireCaptureAd = true;
	private ImageMagicPreview preview;
	private JTextField right3;
	private JTextField middle3;
	/**
	 * Sits at the same place as middle3 and is 18 pixels wider; middle3 is added to the panel
	 * first, so under Swing's z-order it paints on top and only the combo's arrow shows, making
	 * the pair act as an editable drop-down.
	 */
	private JComboBox middle3Combo;
	private JTextField left3;
	/**
	 * Chosen caption style; read by computeBottomSize for the canvas height and by drawInfo to
	 * pick the painter.
	 */
	private Layout layout = Layout.LAYOUT1;
	private JComboBox<Object> layoutCombo;
	private JLabel lblLayout;
	private JComboBox right3Combo;
	private JComboBox<Object> sessionComboBox;
	private JLabel lblSession;
	private JButton btnLoadImage;
	/**
	 * Path of the last file chosen in the Load image dialog; getDir returns it as the chooser's
	 * starting point.
	 */
	private String dir;
	private List<CaptureInfo> sessions;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		/** select a session to initialize the image meta data */
		try {
			// Sessions must be loaded before the emptiness check; with none there is nothing to
			// fill the captions, so the program exits after the warning.
			SessionInfo.loadSession();
			SessionInfo.getSessions();

			if (SessionInfo.getSessions().isEmpty()) {
				JOptionPane.showMessageDialog(null, "Sorry no sessions available yet",
					"Info",
					JOptionPane.WARNING_MESSAGE);

				System.exit(0);
			}

			// Enable the new "Look and Feel" decorations
			JFrame.setDefaultLookAndFeelDecorated(true);

			// The window is built on the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						GuiUtil.useNightMode(false);
					} catch (Exception e) {
						System.out.println(e);
					}

					// The first session becomes the initial caption source, and no file is passed,
					// so the dialog starts with a blank image. Because the dialog disposes on
					// close, windowClosed fires and ends the JVM when it runs standalone.
					new ImageMagic(null,
						SessionInfo.getSessions().isEmpty() ? null : SessionInfo.getSessions().iterator().next(),
						SessionInfo
							.getSessions()).addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(WindowEvent e) {
									// started on its own, closing the dialog ends the program
									System.exit(0);
								}
							});
				}
			});
		} catch (Throwable t) {
			// Any failure during startup is logged rather than rethrown.
			Log.logError(SessionBrowser.class.getName() + ": init gui failed", t);
		}
	}

	/**
	 * Create the dialog.
	 */
	public ImageMagic(String pFile, CaptureInfo pInfo, List<CaptureInfo> sessions) {
		// pInfo must be non-null, because the caption fields below read its members directly;
		// pFile may be null.
		this.info = pInfo;
		this.sessions = sessions;
		this.filename = pFile;

		if (this.filename != null) {
			try {
				// An IOException is swallowed, and ImageIO.read returns null for a format it
				// cannot decode, so both failures reach the null check below.
				image = ImageIO.read(new File(this.filename));
			} catch (IOException e) {
			}

			if (image == null) {
				JOptionPane.showMessageDialog(null,
					"Could not read image");
				// Returns before any window is built, so no dialog or preview is shown.
				return;
			}
		} else {
			this.image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		}

		this.setTitle("FireCapture ImageMagic");
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
			ImageMagic.class.getResource("/de/lanlenix/firecapture/gui/FireCapture.png")));
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		// Null layout: every component below is placed with absolute bounds.
		this.getContentPane().setLayout(null);
		this.setResizable(true);
		this.setBounds(100, 100, 700, 230);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Closing by the title bar goes through the overridden dispose, so the preview frame
		// closes too.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ImageMagic.this.dispose();
			}
		});

		// The three text columns start at x 10, 231 and 452, that is textWidth 211 plus a 10-pixel
		// gap between columns.
		int panleWidth = 680;
		int textWidth = 211;
		int textHeight = 18;

		this.controlPanel = new JPanel();
		this.controlPanel.setLayout(null);
		this.controlPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
			"Adjust",
			TitledBorder.LEADING,
			TitledBorder.TOP,
			GuiUtil.FONT_TITLE,
			new Color(0, 0, 0)));
		this.controlPanel.setBounds(new Rectangle(0, 39, panleWidth, 153));

		/** middle 3 */
		this.middle3 = new JTextField(SystemSettings.getCurrent().getScope1());
		this.middle3.setHorizontalAlignment(SwingConstants.CENTER);
		// Narrowed by 18 pixels so the arrow of middle3Combo, which lies underneath, stays visible
		// and clickable.
		this.middle3.setBounds(new Rectangle(231, 70, textWidth - 18, 20));
		// Only the row 3 fields get key listeners: whether row 3 is empty decides use3rdLine,
		// which changes the bottom strip height in layouts 3 and 4, so the preview must be
		// resized.
		this.middle3.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				preview.updateLayout();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		this.controlPanel.add(middle3);

		/** left 1 */
		this.left1 = new JTextField(info.profile);
		this.left1.setBounds(new Rectangle(10, 20, textWidth, 20));
		this.left1.setHorizontalAlignment(SwingConstants.LEFT);
		this.controlPanel.add(left1);

		/** middle 1 */
		this.middle1 = new JTextField(info.getDateTimeString());
		this.middle1.setHorizontalAlignment(SwingConstants.CENTER);
		this.middle1.setBounds(new Rectangle(231, 20, textWidth, 20));
		this.controlPanel.add(middle1);

		/** right 1 */
		this.right1 = new JTextField(info.filter);
		// Narrowed like middle3 so right3Combo's arrow shows from underneath.
		this.right1.setBounds(new Rectangle(452, 20, textWidth - 18, 20));
		this.right1.setHorizontalAlignment(SwingConstants.RIGHT);
		this.controlPanel.add(right1);

		/** left 2 */
		this.left2 = new JTextField(info.cm);
		this.left2.setBounds(new Rectangle(10, 45, textWidth, 20));
		this.left2.setHorizontalAlignment(SwingConstants.LEFT);
		this.controlPanel.add(left2);

		/** middle 2 */
		this.middle2 = new JTextField(info.getDiaFLResString());
		this.middle2.setHorizontalAlignment(SwingConstants.CENTER);
		this.middle2.setBounds(new Rectangle(231, 45, textWidth, 20));
		this.controlPanel.add(middle2);

		/** right 2 */
		this.right2 = new JTextField(info.cam);
		this.right2.setBounds(new Rectangle(452, 45, textWidth, 20));
		this.right2.setHorizontalAlignment(SwingConstants.RIGHT);
		this.controlPanel.add(right2);

		/** left 3 */
		this.left3 = new JTextField(SystemSettings.getCurrent().getObserver());
		this.left3.setBounds(new Rectangle(10, 70, textWidth, 20));
		this.left3.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				preview.updateLayout();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		this.left3.setHorizontalAlignment(SwingConstants.LEFT);
		this.controlPanel.add(left3);

		/** right 3 */
		this.right3 = new JTextField(SystemSettings.getCurrent().getLocation());
		this.right3.setBounds(new Rectangle(452, 70, textWidth, 20));
		this.right3.setHorizontalAlignment(SwingConstants.RIGHT);
		this.right3.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				preview.updateLayout();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		this.controlPanel.add(right3);

		JLabel borderLabel = new JLabel("Image border:");
		borderLabel.setBounds(11, 98, 80, 20);
		controlPanel.add(borderLabel);
		// Each move stores the value and resizes the preview. Example: a 640x480 image, border 20,
		// offset 0 and layout 1 give a 680x560 panel.
		JSlider borderSlider = new JSlider(10, 100, border);
		borderSlider.setBounds(91, 98, 131, 20);
		borderSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				border = borderSlider.getValue();
				preview.updateLayout();
			}
		});

		controlPanel.add(borderSlider);

		JLabel offsetLabel = new JLabel("Image size:");
		offsetLabel.setBounds(232, 98, 80, 20);
		controlPanel.add(offsetLabel);
		JSlider offsetSlider = new JSlider(0, 100, imageOffset);
		offsetSlider.setBounds(312, 98, 131, 20);
		offsetSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				imageOffset = offsetSlider.getValue();
				preview.updateLayout();
			}
		});

		controlPanel.add(offsetSlider);

		// The checkbox starts in the state of includeFireCaptureAd, so the two stay in step.
		final JCheckBox checkBoxAd = new JCheckBox("Show FireCapture ad", includeFireCaptureAd);
		checkBoxAd.setBounds(512, 124, 149, 20);
		checkBoxAd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				includeFireCaptureAd = checkBoxAd.isSelected();
			}
		});
		controlPanel.add(checkBoxAd);

		JButton save = new JButton("Save");
		save.setBounds(250, 124, 100, 20);
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The output path is derived from the loaded file, so saving is blocked while only
				// the blank image is shown.
				if (filename == null) {
					JOptionPane.showMessageDialog(ImageMagic.this, "Please load an image first");
					return;
				}

				// Captures what the preview panel paints, at the panel's current size, rather than
				// composing a separate image.
				BufferedImage img = ScreenImage.createImage(panel);

				try {
					File file = new File(filename);
					// The new name is the source path with "_web" inserted before its extension,
					// as split by FileUtil, so the source file is not overwritten.
					String newFile = FileUtil.getPathWithoutExtension(file) + "_web" + FileUtil.getExtension(file);
					ScreenImage.writeJPEGImage(img, newFile, 1.0f);

					JOptionPane.showMessageDialog(ImageMagic.this, "Image has been saved to: " + newFile);
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(ImageMagic.this, "Could not save image: " + e1.getMessage(),
						"Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		this.controlPanel.add(save);

		JButton done = new JButton("Close");
		done.setBounds(380, 124, 100, 20);
		done.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ImageMagic.this.dispose();
			}
		});

		this.controlPanel.add(done);

		this.getContentPane().add(this.controlPanel);

		/** add combo box for scope 1 */
		this.middle3Combo = new JComboBox(new String[] { SystemSettings.getCurrent().getScope1(),
				SystemSettings.getCurrent().getScope2() });
		this.middle3Combo.setBounds(new Rectangle(231, 70, textWidth, 20));
		this.middle3Combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (middle3Combo.getSelectedItem() != null
						&& !((String) middle3Combo.getSelectedItem()).isEmpty()) {
					middle3.setText((String) middle3Combo.getSelectedItem());
					preview.updateLayout();
				}
			}
		});

		this.controlPanel.add(middle3Combo);

		/** layout combo box */
		this.layoutCombo = new JComboBox<Object>(Layout.values());
		this.layoutCombo.setLocation(515, 99);
		this.layoutCombo.setSize(149, textHeight);
		this.layoutCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				layout = (Layout) layoutCombo.getSelectedItem();
				preview.updateLayout();
			}
		});

		this.controlPanel.add(this.layoutCombo);
		this.lblLayout = new JLabel("Layout:");
		this.lblLayout.setBounds(456, 98, 61, 18);
		this.controlPanel.add(this.lblLayout);

		/** add combo box for filter; add L-RGB, R-RGB and RG-RGB on top of known filters */
		List<String> filters = new ArrayList<String>();
		filters.add("L-RGB");
		filters.add("R-RGB");
		filters.add("RG-RGB");
		for (Filter f : SystemSettings.getCurrent().getFilters()) {
			filters.add(f.getName());
		}

		this.right3Combo = new JComboBox(filters.toArray());
		this.right3Combo.setBounds(new Rectangle(452, 20, textWidth, textHeight));
		this.right3Combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (right3Combo.getSelectedItem() != null
						&& !((String) right3Combo.getSelectedItem()).isEmpty()) {
					right1.setText((String) right3Combo.getSelectedItem());
					preview.updateLayout();
				}
			}
		});

		this.controlPanel.add(right3Combo);

		btnLoadImage = new JButton("Load image");
		btnLoadImage.setBounds(120, 124, 100, 20);
		btnLoadImage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser d = new JFileChooser(getDir());
				// Directories can be selected too; reading one fails inside the catch below and
				// ends at the "Could not read image" message.
				d.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				// The match is case-sensitive, so files ending in ".JPG" are hidden under this
				// filter; the chooser's default accept-all filter is still offered.
				d.addChoosableFileFilter(new FileFilter() {
					@Override
					public boolean accept(File f) {
						if (f.isDirectory()) {
							return true;
						}

						if ((f.getName().endsWith(".jpg") || f.getName().endsWith(".jpeg"))) {
							return true;
						}
						return false;
					}

					@Override
					public String getDescription() {
						return "JPG-Files (*.jpg, *.jpeg)";
					}

				});

				if (d.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				
				if (d.getSelectedFile() != null) {
					// Stored before the read, so the next chooser opens at this location even when
					// loading fails; JFileChooser uses the parent when the path is a file.
					dir = d.getSelectedFile().getAbsolutePath();
					BufferedImage newImage = null;
					
					try {
						newImage = ImageIO.read(d.getSelectedFile());
					} catch (Throwable t) {
					}

					if (newImage == null) {
						JOptionPane.showMessageDialog(null,
							"Could not read image");
						return;
					}

					/** image ok */
					filename = d.getSelectedFile().toString();
					image = newImage;

					preview.updateLayout();
					ImageMagic.this.repaint();
				}
			}
		});
		this.controlPanel.add(btnLoadImage);

		// The session list is shown with info preselected; a new choice replaces info and rewrites
		// caption rows 1 and 2.
		this.sessionComboBox = new JComboBox(sessions.toArray());
		this.sessionComboBox.setSelectedItem(info);
		this.sessionComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				info = (CaptureInfo) sessionComboBox.getSelectedItem();
				initCaptureInfo(info);
			}
		});

		this.sessionComboBox.setBounds(77, 11, 600, 20);
		this.sessionComboBox.setMaximumRowCount(20);

		this.getContentPane().add(this.sessionComboBox);

		this.lblSession = new JLabel("Session:");
		this.lblSession.setBounds(10, 11, 63, 18);
		this.getContentPane().add(this.lblSession);

		// Created last because its constructor sizes the frame from image and border, and builds
		// panel. The key, slider and combo listeners above dereference preview, which is set here
		// before the window is shown.
		this.preview = new ImageMagicPreview();
		this.initCaptureInfo(this.info);

		this.setVisible(true);
		this.preview.setVisible(true);
	}

	/** start dir for loading pictures */
	private String getDir() {
		// Falls back to the configured capture root until a file has been chosen once.
		return dir == null ? SystemSettings.getCurrent().getCaptureRootDir() : dir;
	}

	/** init fields with capture info */
	private void initCaptureInfo(CaptureInfo i) {
		// Overwrites any edits to rows 1 and 2 with the session's values; row 3 is untouched.
		this.left1.setText(i.profile);
		this.middle1.setText(i.getDateTimeString());
		this.right1.setText(i.filter);

		this.left2.setText(i.cm);
		this.middle2.setText(i.getDiaFLResString());
		this.right2.setText(i.cam);
	}

	/** return true if third line is not empty */
	private boolean use3rdLine() {
		// True as soon as any one of the three row 3 fields holds text.
		return left3.getText().isEmpty() && middle3.getText().isEmpty() && right3.getText().isEmpty() ? false : true;
	}

	private int computeBottomSize() {
		// Extra canvas height below the framed image. Layout 1 reserves a fixed 40 for its rows
		// below the frame, and layout 2 draws over the image and needs 0. Layout 3 adds 10 when
		// row 3 has text. Layout 4 uses 50 with row 3 and 40 without.
		switch (this.layout) {
			case LAYOUT1:
				return 2 * 15 + 10;
			case LAYOUT2:
				return 0;
			case LAYOUT3:
				return (this.use3rdLine() ? 10 : 0);
			case LAYOUT4:
				return this.use3rdLine() ? 50 : 2 * 15 + 10;
			default:
				return 0;
		}
	}

	/** close frame, clean up */
	@Override
	public void dispose() {
		// The preview frame is disposed first, so closing the dialog by any route also removes the
		// preview.
		this.preview.setVisible(false);
		this.preview.dispose();

		super.dispose();
	}

	/**
	 * A separate resizable frame; closing it disposes only the preview, and the dialog stays open.
	 */
	private class ImageMagicPreview extends JFrame {
		public ImageMagicPreview() {
			this.setTitle("Preview");
			this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				ImageMagic.class.getResource("/de/lanlenix/firecapture/gui/FireCapture.png")));
			this.setResizable(true);
			this.setAlwaysOnTop(true);
			this.getContentPane().setLayout(null);
			this.getContentPane().setBackground(Color.GRAY);
			this.setBounds(100, 330, computeWidth() + 6, computeHeight() + 28);
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			panel = new PresentationPanel();
			panel.setBounds(new Rectangle(0, 0, computeWidth(), computeHeight()));
			this.getContentPane().add(panel);
		}

		private int computeHeight() {
			// Example: a 640x480 image with border 20, offset 10 and layout 4 with row 3 gives 480
			// + 40 + 20 + 50 = 590.
			return image.getHeight() + 2 * border + imageOffset * 2 + computeBottomSize();
		}

		private int computeWidth() {
			// Example: the same 640-pixel-wide image gives 640 + 40 + 20 = 700.
			return image.getWidth() + 2 * border + imageOffset * 2;
		}

		protected void updateLayout() {
			// Keeps the frame's current position and changes only its size, then matches the panel
			// to the new canvas.
			this.setBounds(this.getX(), this.getY(), computeWidth() + 6, computeHeight() + 28);
			panel.setBounds(new Rectangle(0, 0, computeWidth(), computeHeight()));
		}
	}

	/**
	 * The constant names are what the layout combo displays.
	 */
	private enum Layout {
		LAYOUT1, LAYOUT2, LAYOUT3, LAYOUT4
	}

	/**
	 * Holds no state of its own; every paint reads the outer dialog's fields and text fields.
	 */
	private class PresentationPanel extends JPanel {
		public PresentationPanel() {
		}

		@Override
		public void paintComponent(Graphics g) {
			if (image != null) {
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				this.setVisible(true);

				g.setColor(Color.BLACK);
				this.drawInfo(g);
				this.repaint();
			} else {
				g.drawString("No image laoded !", 10, 10);
			}
		}

		private AttributedCharacterIterator getString(JTextField t, Font f, Color c) {
			// An empty field is replaced by a single space so the attributed string always has one
			// character to draw.
			return GuiUtil.getGraphicsString(t.getText().isEmpty() ? " " : t.getText(), f, c);
		}

		/**
		 * Joins the non-empty texts with ", " in argument order. Example: "C14", "" and "ASI" give
		 * "C14, ASI". A null text counts as empty.
		 */
		private String getString(JTextField... textFields) {
			StringBuffer sb = new StringBuffer();

			for (JTextField t : textFields) {
				String s = t.getText() == null ? "" : t.getText();

				if (!s.isEmpty()) {
					sb.append(sb.toString().isEmpty() ? s : ", " + s);
				}
			}

			return sb.toString();
		}

		private void drawInfo(Graphics g) {
			// A layout outside the four cases paints nothing.
			switch (layout) {
				case LAYOUT1:
					drawLayout1(g);
					break;
				case LAYOUT2:
					drawLayout2(g);
					break;
				case LAYOUT3:
					drawLayout3(g);
					break;
				case LAYOUT4:
					drawLayout4(g);
					break;
			}
		}

		private void drawLayout1(Graphics g) {
			// The fill uses the black set by paintComponent and covers the full canvas, including
			// the bottom strip.
			g.fillRect(0, 0, image.getWidth() + 2 * border + imageOffset * 2, image.getHeight() + 2 * border + imageOffset * 2
					+ computeBottomSize());

			/** paint image */
			g.drawImage(image, border + imageOffset, border + imageOffset, null);

			/** paint frame */
			g.setColor(Color.GRAY);
			// Three nested outlines, each 1 pixel further in and 2 pixels smaller, form the frame
			// around the image and its padding.
			g.drawRect(border,
				border,
				image.getWidth() + imageOffset * 2,
				image.getHeight() + imageOffset * 2);
			g.setColor(Color.GRAY);
			g.drawRect(border + 1,
				border + 1,
				image.getWidth() + imageOffset * 2 - 2,
				image.getHeight() + imageOffset * 2 - 2);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(border + 2,
				border + 2,
				image.getWidth() + imageOffset * 2 - 4,
				image.getHeight() + imageOffset * 2 - 4);

			// Horizontal centre of the canvas. Example: width 640, border 20, offset 0 gives (40 +
			// 640) / 2 = 340; middle texts start half their measured width to the left of this.
			int wMiddle = (2 * border + 2 * imageOffset + image.getWidth()) / 2;
			// Baselines start 18 pixels below the frame's bottom edge (border + height + 2 ×
			// offset) and are spaced 15 apart inside the bottom strip.
			int hLine1 = image.getHeight() + border + 2 * imageOffset + 18;
			int hLine2 = hLine1 + 15;
			int hLine3 = hLine2 + 15;

			/** paint fist line of text */
			g.drawString(getString(left1, SYSTEM_BOLD_15, Color.LIGHT_GRAY), border, hLine1);
			g.drawString(getString(middle1, SYSTEM_BOLD_14, Color.gray), wMiddle - g.getFontMetrics(SYSTEM_BOLD_14).stringWidth(middle1.getText()) / 2, hLine1);
			// Right-aligned so the text ends at the frame's right edge, x = border + 2 × offset +
			// width.
			g.drawString(getString(right1, SYSTEM_BOLD_14, Color.gray), border + 2 * imageOffset + image.getWidth()
					- g.getFontMetrics(SYSTEM_BOLD_14).stringWidth(right1.getText()), hLine1);

			/** paint second line of text */
			g.drawString(getString(left2, SYSTEM_BI_10, GRAY), border, hLine2);
			g.drawString(getString(middle2, SYSTEM_BI_10, GRAY), wMiddle - g.getFontMetrics(SYSTEM_BI_10).stringWidth(middle2.getText()) / 2, hLine2);
			g.drawString(getString(right2, SYSTEM_BI_10, GRAY), border + 2 * imageOffset + image.getWidth()
					- g.getFontMetrics(SYSTEM_BI_10).stringWidth(right2.getText()), hLine2);

			/**** paint third line of text?? */
			if (use3rdLine()) {
				g.drawString(getString(left3, SYSTEM_BI_10, GRAY), border, hLine3);
				g.drawString(getString(middle3, SYSTEM_BI_10, GRAY), wMiddle - g.getFontMetrics(SYSTEM_BI_10).stringWidth(middle3.getText()) / 2, hLine3);
				g.drawString(getString(right3, SYSTEM_BI_10, GRAY), border + 2 * imageOffset + image.getWidth()
						- g.getFontMetrics(SYSTEM_BI_10).stringWidth(right3.getText()), hLine3);
			}

			/***** ad text */
			if (includeFireCaptureAd) {
				// The credit is drawn inside the picture, 8 pixels in from the frame's lower right
				// corner.
				g.drawString(GuiUtil.getGraphicsString(CREATED_BY, SMALL, DARK_GRAY),
					border + 2 * imageOffset + image.getWidth() - 8 - g.getFontMetrics(SMALL).stringWidth(CREATED_BY),
					image.getHeight() + border + 2 * imageOffset - 8);
			}
		}

		private void drawLayout2(Graphics g) {
			/** init some parameters */
			Font f = SYSTEM_11;
			Font f2 = SYSTEM_12;
			Font f2_bold = VERDANA_B_14;

			// Only the border is filled here, because this layout adds no bottom strip.
			g.fillRect(0, 0, image.getWidth() + 2 * border + imageOffset * 2, image.getHeight() + 2 * border + imageOffset * 2);

			/** paint image */
			g.drawImage(image, border + imageOffset, border + imageOffset, null);

			/** paint frame */
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(border,
				border,
				image.getWidth() + imageOffset * 2,
				image.getHeight() + imageOffset * 2);

			int wMiddle = (2 * border + 5 + 2 * imageOffset + image.getWidth()) / 2;

			// Row 1 sits 15 pixels below the frame's top, over the image. Row 2 moves up 14 more
			// when row 3 is present. Example: border 20, offset 0, height 480 gives row 2 at 496,
			// or at 482 with row 3 at 495, while the frame bottom is at 500.
			int hLine1 = border + 15;
			int hLine2 = hLine1 + imageOffset * 2 + image.getHeight() - (use3rdLine() ? 33 : 19);
			int hLine3 = hLine2 + 13;

			/** paint fist line of text */
			g.drawString(getString(middle1, f2, VERY_LIGHT_GRAY), border + 5, hLine1);
			g.drawString(getString(left1, f2_bold, Color.LIGHT_GRAY), wMiddle - g.getFontMetrics(f2_bold).stringWidth(left1.getText()) / 2, hLine1);
			// Right texts end 5 pixels inside the frame's right edge, mirroring the 5-pixel inset
			// of the left texts.
			g.drawString(getString(right1, f2, VERY_LIGHT_GRAY), border - 5 + 2 * imageOffset + image.getWidth()
					- g.getFontMetrics(f2).stringWidth(right1.getText()), hLine1);

			/** paint second line of text */
			g.drawString(getString(left2, f, GRAY), border + 5, hLine2);
			g.drawString(getString(middle2, f, GRAY), wMiddle - g.getFontMetrics(f).stringWidth(middle2.getText()) / 2, hLine2);
			g.drawString(getString(right2, f, GRAY), border - 5 + 2 * imageOffset + image.getWidth()
					- g.getFontMetrics(f).stringWidth(right2.getText()), hLine2);

			/**** paint third line of text?? */
			if (use3rdLine()) {
				g.drawString(getString(left3, f, GRAY), border + 5, hLine3);
				g.drawString(getString(middle3, f, GRAY), wMiddle - g.getFontMetrics(f).stringWidth(middle3.getText()) / 2, hLine3);
				g.drawString(getString(right3, f, GRAY), border - 5 + 2 * imageOffset + image.getWidth()
						- g.getFontMetrics(f).stringWidth(right3.getText()), hLine3);
			}

			/***** ad text */
			if (includeFireCaptureAd) {
				// The credit goes in the bottom border, 11 pixels below the frame's bottom edge.
				g.drawString(GuiUtil.getGraphicsString(CREATED_BY, SMALL, DARK_GRAY),
					border + 2 * imageOffset + image.getWidth() - 5 - g.getFontMetrics(SMALL).stringWidth(CREATED_BY),
					image.getHeight() + border + 2 * imageOffset + 11);
			}
		}

		private void drawLayout3(Graphics g) {
			/** init some parameters */
			Font f = COMIC_B_10;
			Font f2 = COMIC_B_13;
			Font f2_bold = COMIC_B_15;

			// The fill includes the 10-pixel strip that computeBottomSize adds when row 3 has
			// text.
			g.fillRect(0, 0, image.getWidth() + 2 * border + imageOffset * 2, image.getHeight() + 2 * border + imageOffset * 2
					+ computeBottomSize());

			/** paint image */
			g.drawImage(image, border + imageOffset, border + imageOffset, null);

			/** paint frame */
			g.setColor(Color.LIGHT_GRAY);
			// The frame's height is reduced by computeBottomSize, so it does not grow when the
			// extra strip is added.
			g.drawRect(border,
				border,
				image.getWidth() + imageOffset * 2,
				image.getHeight() + imageOffset * 2 - computeBottomSize());

			// The title row sits in the top border, 5 pixels above the frame: the profile on the
			// left and the date right-aligned.
			int hLine1 = border - 5;
			// Example: height 480, border 20, offset 0 with row 3 gives a bottom size of 10 and a
			// baseline of 505 on a 530-high canvas; without row 3 it is 515 on 520.
			int hLine2 = border + image.getHeight() + 2 * imageOffset - computeBottomSize() + 15;

			// Collapses the remaining captions into one comma-joined line split left and right, so
			// empty fields leave no gaps or stray commas.
			String lowerLeft = this.getString(middle3, middle2, left2, right1, right2);
			String lowerRight = this.getString(left3, right3);

			/** paint fist line of text */
			g.drawString(getString(middle1, f2, VERY_LIGHT_GRAY), border + 2 * imageOffset + image.getWidth()
					- g.getFontMetrics(f2).stringWidth(middle1.getText()), hLine1);
			g.drawString(getString(left1, f2_bold, Color.LIGHT_GRAY), border, hLine1);

			/** paint left part of second line of text */
			if (!lowerLeft.isEmpty()) {
				g.drawString(GuiUtil.getGraphicsString(lowerLeft, f, GRAY), border, hLine2);
			}

			/** paint right part of second line of text */
			if (!lowerRight.isEmpty()) {
				g.drawString(GuiUtil.getGraphicsString(lowerRight, f, GRAY), border + 2 * imageOffset + image.getWidth()
						- g.getFontMetrics(f).stringWidth(lowerRight), hLine2);
			}

			/***** ad text */
			if (includeFireCaptureAd) {
				// The credit sits 20 pixels above the lower text line, inside the picture.
				g.drawString(GuiUtil.getGraphicsString(CREATED_BY, SMALL, DARK_GRAY),
					border + 2 * imageOffset + image.getWidth() - 5 - g.getFontMetrics(SMALL).stringWidth(CREATED_BY),
					hLine2 - 20);
			}
		}

		private void drawLayout4(Graphics g) {
			// Unlike the other layouts, this one measures its margins from the canvas edges (left
			// 5, right width minus 5), not from the frame.
			int fullWidth = image.getWidth() + 2 * border + imageOffset * 2;
			int fullHeight = image.getHeight() + 2 * border + imageOffset * 2 + computeBottomSize();
			int left = 5;
			int right = fullWidth - 5;

			g.fillRect(0, 0, fullWidth, fullHeight);

			/** paint image */
			g.drawImage(image, border + imageOffset, border + imageOffset, null);

			/** paint info area below the image */
			g.setColor(VERY_LIGHT_GRAY);
			// A fixed 100-pixel light strip starts right below the border under the image; the
			// panel's bounds clip whatever extends past fullHeight.
			g.fillRect(0,
				image.getHeight() + 2 * border + imageOffset * 2,
				fullWidth,
				100);

			g.setColor(Color.WHITE);

			int wMiddle = (2 * border + 2 * imageOffset + image.getWidth()) / 2;

			// The first baseline is 14 pixels into the strip, with rows 13 apart. Example: height
			// 480, border 20, offset 0 with row 3 gives a strip starting at 520, rows at 534, 547
			// and 560, and fullHeight 570.
			int hLine1 = fullHeight - computeBottomSize() + 14;
			int hLine2 = hLine1 + 13;
			int hLine3 = hLine2 + 13;

			/** paint fist line of text */
			g.drawString(getString(left1, CALIBRI_BOLD_14, Color.DARK_GRAY), left, hLine1);
			g.drawString(getString(middle1, CALIBRI_PLAIN_13, Color.DARK_GRAY), wMiddle
					- g.getFontMetrics(CALIBRI_PLAIN_13).stringWidth(middle1.getText()) / 2, hLine1);
			g.drawString(getString(right1, CALIBRI_PLAIN_13, Color.DARK_GRAY), right
					- g.getFontMetrics(CALIBRI_PLAIN_13).stringWidth(right1.getText()), hLine1);

			/** paint second line of text */
			g.drawString(getString(left2, CALIBRI_PLAIN_11, Color.DARK_GRAY), left, hLine2);
			g.drawString(getString(middle2, CALIBRI_PLAIN_11, Color.DARK_GRAY), wMiddle - g.getFontMetrics(CALIBRI_PLAIN_11).stringWidth(middle2.getText()) / 2, hLine2);
			g.drawString(getString(right2, CALIBRI_PLAIN_11, Color.DARK_GRAY), right
					- g.getFontMetrics(CALIBRI_PLAIN_11).stringWidth(right2.getText()), hLine2);

			/**** paint third line of text?? */
			if (use3rdLine()) {
				g.drawString(getString(left3, CALIBRI_PLAIN_11, Color.DARK_GRAY), left, hLine3);
				g.drawString(getString(middle3, CALIBRI_PLAIN_11, Color.DARK_GRAY), wMiddle
						- g.getFontMetrics(CALIBRI_PLAIN_11).stringWidth(middle3.getText()) / 2, hLine3);
				g.drawString(getString(right3, CALIBRI_PLAIN_11, Color.DARK_GRAY), right
						- g.getFontMetrics(CALIBRI_PLAIN_11).stringWidth(right3.getText()), hLine3);
			}

			/***** ad text */
			if (includeFireCaptureAd) {
				// The credit is drawn just above the strip, 5 pixels up and 2 pixels left of the
				// right margin.
				g.drawString(GuiUtil.getGraphicsString(CREATED_BY, SMALL, DARK_GRAY),
					right - 2 - g.getFontMetrics(SMALL).stringWidth(CREATED_BY),
					fullHeight - computeBottomSize() - 5);
			}
		}
	}
}
