package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.widgets.ComboBoxRenderer;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class OptionsDialog extends JDialog {
	
	private final static SystemSettings SETTINGS = SystemSettings.getCurrent();

	private JComboBox comboFilterTypes;
	
	private JPanel processingPanel;
	private JPanel scopePanel;
	private JPanel errorPanel;

	private JTextArea commentText;

	private JTextPane errorLogPane;

	private final static Border EMPTY_BORDER = BorderFactory.createEmptyBorder(20,
			20, 20, 20);
	
	/**
	 * Built once on first call; later calls return the same panel with the listeners bound to its
	 * fields.
	 */
	private JPanel getScopePanel() {
		if (scopePanel == null) {
			scopePanel = new JPanel();
			scopePanel.setBorder(EMPTY_BORDER);
			FormLayout formLayout = GuiUtil.createFormLayout(6, 7);
			formLayout.setRowSpec(6, RowSpec.decode("20dlu"));
			formLayout.setRowSpec(9, RowSpec.decode("fill:80dlu"));
			formLayout.setRowSpec(12, RowSpec.decode("10dlu"));
			// Only column 3 grows, so the text fields there take up any extra width.
			formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
			scopePanel.setLayout(formLayout);
			
						
			JLabel lblScope = new JLabel(Resource.getString("OptionsDialog.scope1"));
			scopePanel.add(lblScope, new CellConstraints(1, 3));

			
			final TextField scope1TextField = new TextField();
			scope1TextField.setText(getSettings().scope1);
			// Settings are copied on key release, so each keystroke is stored as soon as it is
			// typed.
			scope1TextField.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) { }
				public void keyReleased(KeyEvent e) {
					getSettings().scope1 = scope1TextField.getText();
				}
				public void keyPressed(KeyEvent e) { }
			});
			scopePanel.add(scope1TextField, new CellConstraints(3, 3, 5, 1));
			
			
			// Aperture is limited to 0..1200 in steps of 1; the listener casts the model value to
			// Integer.
			final SpinnerNumberModel scopeDiameterModel = GuiUtil.createSpinnerModel(SETTINGS.scopeDiameter, 0, 1200, 1);
			JSpinner scopeDiameterSpinner = new JSpinner(scopeDiameterModel);			
			scopeDiameterModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					SETTINGS.scopeDiameter = (Integer)scopeDiameterModel.getValue();
				}
			});
			
			scopePanel.add(scopeDiameterSpinner, new CellConstraints(11, 3));
			
			JLabel lblScope_1 = new JLabel(Resource
					.getString("OptionsDialog.scopeAperture"));
			scopePanel.add(lblScope_1, new CellConstraints(9, 3));

			JLabel lblObserver = new JLabel(Resource
					.getString("OptionsDialog.observer"));
			scopePanel.add(lblObserver, new CellConstraints(1, 1));

			final TextField observerTextField = new TextField();
			observerTextField.setText(getSettings().observer);
			observerTextField.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) { }
				public void keyReleased(KeyEvent e) {
					getSettings().observer = observerTextField.getText();
				}
				public void keyPressed(KeyEvent e) { }
			});
			scopePanel.add(observerTextField, new CellConstraints(3, 1, 9, 1));

			JLabel lblLocation = new JLabel(Resource
					.getString("OptionsDialog.location"));
			scopePanel.add(lblLocation, new CellConstraints(1, 5));

			final TextField locationTextField = new TextField();
			locationTextField.setText(getSettings().location);
			locationTextField.addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent e) { }
				public void keyReleased(KeyEvent e) {
					getSettings().location = locationTextField.getText();
				}
				public void keyPressed(KeyEvent e) { }
			});
			scopePanel.add(locationTextField, new CellConstraints(3, 5));
			
			
			Double longVal = new Double(SETTINGS.locationLongitude);
			// Longitude is limited to -180..180; the 0.00001 step matches the five decimals of the
			// "0.00000" editor format.
			final JSpinner longitudeSpinner = new JSpinner(GuiUtil.createSpinnerModel(longVal, new Double(- 180d), new Double(180d), new Double(0.00001)));
			longitudeSpinner.setEditor( new JSpinner.NumberEditor(longitudeSpinner, "0.00000") );	
			longitudeSpinner.getModel().addChangeListener( new ChangeListener() {
				public void stateChanged(ChangeEvent e) {	
					Double val = (Double)longitudeSpinner.getValue();
					// A null spinner value is stored as 0 rather than left unchanged.
					SETTINGS.locationLongitude = val == null ? 0d : val;
				}
			});
			scopePanel.add(new JLabel("Longitude:"), new CellConstraints(5, 5));
			scopePanel.add(longitudeSpinner,new CellConstraints(7, 5));
			
			Double latVal = new Double(SETTINGS.locationLatitude);
			// Latitude uses the same step and format as longitude but is limited to -90..90.
			final JSpinner latitudeSpinner = new JSpinner(GuiUtil.createSpinnerModel(latVal, new Double(- 90d), new Double(90d), new Double(0.00001)));
			latitudeSpinner.setEditor( new JSpinner.NumberEditor(latitudeSpinner, "0.00000") );
			latitudeSpinner.getModel().addChangeListener( new ChangeListener() {
				public void stateChanged(ChangeEvent e) {		
					Double val = (Double)latitudeSpinner.getValue();
					SETTINGS.locationLatitude = val == null ? 0d : val;
				}
			});			
			scopePanel.add(new JLabel("Latitude:"), new CellConstraints(9, 5, 1, 1, CellConstraints.RIGHT, CellConstraints.DEFAULT));
			scopePanel.add(latitudeSpinner,new CellConstraints(11, 5));

			
			JLabel lblCaptureComment = new JLabel(Resource
					.getString("OptionsDialog.captureComment"));
			scopePanel.add(lblCaptureComment, new CellConstraints(1, 7, 12, 1));

			commentText = new JTextArea();
			commentText.setBorder(BorderFactory.createLineBorder(Color.black));
			commentText.setText(getSettings().captureComment);
			commentText.setLineWrap(true);
			commentText.setWrapStyleWord(true);
			commentText.addKeyListener(new KeyListener() {
				
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
					getSettings().captureComment= commentText.getText();
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
				}
			});

			JScrollPane scrollPane = new JScrollPane(commentText);
			scopePanel.add(scrollPane, new CellConstraints(1, 9, 12, 1));

			JButton btnClearComment = new JButton(Resource
					.getString("OptionsDialog.clearComment"));
			btnClearComment.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					commentText.setText(null);
				}
			});
			scopePanel.add(btnClearComment, new CellConstraints(1, 11, 12, 1));
			
			JLabel seeingLabel = new JLabel("Seeing:");
			scopePanel.add(seeingLabel, new CellConstraints(1, 13));
			final JLabel seeingIcon = new JLabel("0/5");
			// Only 0 to 5 have an icon; any other stored rating shows the 0 icon, but
			// SETTINGS.seeing keeps its value until the pointer moves over the label.
			if (SETTINGS.seeing >= 0 && SETTINGS.seeing <= 5) {
				seeingIcon.setIcon(new ImageIcon(Images.class.getResource("/resources/seeing" + SETTINGS.seeing + ".png")));
			} else {
				seeingIcon.setIcon(new ImageIcon(Images.class.getResource("/resources/seeing0.png")));
			}			
			// hovering over the icon picks a seeing rating from 0 to 5
			seeingIcon.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// Offset of the pointer from the label's left edge, taken from screen
					// coordinates of both.
					int x = e.getLocationOnScreen().x - seeingIcon.getLocationOnScreen().x;
					if (x >= 0 && x <= 120) {
						// Maps the pointer offset to a rating: under 10 px gives 0, otherwise 24
						// px per step, so x=10..23 gives 1, x=24 gives 2, x=96..119 gives 5, and
						// x=120 gives 6.
						int level = x < 10 ? 0 : x / 24 + 1;
						// Drops the level 6 produced at exactly x=120, so only seeing0.png to
						// seeing5.png are ever loaded.
						if (level >= 0 && level <= 5) {
							seeingIcon.setIcon(new ImageIcon(Images.class.getResource("/resources/seeing" + level + ".png")));
							seeingIcon.setText(level + "/5");
							// The rating is stored on hover alone, with no click, so the value
							// kept is the last one the pointer passed over.
							SETTINGS.seeing = level;							
						}
					}
				}
				@Override
				public void mouseDragged(MouseEvent e) {
				}
			});
			scopePanel.add(seeingIcon,new CellConstraints(3, 13, 6, 1));
			
		}
		return scopePanel;
	}
	
	private JPanel getErrorPanel() {
		if (errorPanel == null) {
			errorPanel = new JPanel();
			errorPanel.setBorder(EMPTY_BORDER);
			
			FormLayout formLayout = GuiUtil.createFormLayout(4, 2);
			formLayout.setRowSpec(2, RowSpec.decode("10px"));
			formLayout.setRowSpec(3, RowSpec.decode("fill:default:grow(1.0)"));
			formLayout.setColumnSpec(5, ColumnSpec.decode("fill:default:grow(1.0)"));
			errorPanel.setLayout(formLayout);

			JScrollPane scrollPane = new JScrollPane();
			errorPanel.add(scrollPane, new CellConstraints(1, 3, 7, 1));

			errorLogPane = new JTextPane();
			scrollPane.setViewportView(errorLogPane);

			JLabel lblCopyContentAnd = new JLabel(Resource
					.getString("OptionsDialog.copyContentAndSend"));
			errorPanel.add(lblCopyContentAnd, new CellConstraints(5, 1, CellConstraints.RIGHT, CellConstraints.CENTER));

			final JLabel lblSend = new JLabel("errorlog" + "@" + "astro-imaging.example");
			lblSend.setForeground(Color.BLUE.darker());
			lblSend.addMouseListener(new MouseListener() {
				public void mouseReleased(MouseEvent e) {}
				public void mousePressed(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				public void mouseClicked(MouseEvent e) {
					if (e.getSource().equals(lblSend)) {						
						try {
							// rundll32 with url.dll hands the mailto link to the default mail
							// client; that command exists only on Windows, and any failure is just
							// printed.
							Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", "mailto:errorlog" + "@" + "astro-imaging.example?subject=FireCapture error log&body="}, null);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			});
			errorPanel.add(lblSend, new CellConstraints(7, 1));
			JLabel lblLoglevel = new JLabel(Resource.getString("OptionsDialog.logLevel")); //$NON-NLS-1$
			errorPanel.add(lblLoglevel, new CellConstraints(1, 1));
						
			// Only INFO and FINE can be picked; if the stored level is neither, the first entry
			// stays selected without being written back.
			final JComboBox comboBox = new JComboBox(new Object[]{Level.INFO, Level.FINE});
			comboBox.setSelectedItem(getSettings().getLogLevel());
			comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getSettings().setLogLevel((Level)comboBox.getSelectedItem());
				}
			});
			errorPanel.add(comboBox, new CellConstraints(3, 1));
		}
		return errorPanel;

	}	
	
		
	private JPanel getProcessingPanel() {
		if (processingPanel == null) {
			processingPanel = new JPanel();
			processingPanel.setBorder(EMPTY_BORDER);

			FormLayout formLayout = GuiUtil.createFormLayout(2, 3);
			formLayout.setRowSpec(5, RowSpec.decode("fill:default:grow(1.0)"));
			formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(1.0)"));
			processingPanel.setLayout(formLayout);
			/*
			 * Beschreibungstext
			 */
			final JTextArea textArea = new JTextArea();
			
			// Shows the description of the currently visible filter, if there is one, before the
			// user picks another.
			if (Capture.getInstance().getVisibleFilter() != null) {
				textArea.setText(Capture.getInstance().getVisibleFilter().getDescription());
			}
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			processingPanel.add(textArea, new CellConstraints(1, 5, 3, 1));
			JLabel lblNewLabel_6 = new JLabel(Resource
					.getString("OptionsDialog.preProcessing"));
			processingPanel.add(lblNewLabel_6, new CellConstraints(1, 1));
			JLabel lblDescription = new JLabel(Resource
					.getString("OptionsDialog.description"));
			processingPanel.add(lblDescription, new CellConstraints(1, 3));

			// Every filter is listed; up to 15 rows show before the popup scrolls.
			comboFilterTypes = new JComboBox(Capture.getInstance().getAllFilters().toArray(new IFilter[0]));
			comboFilterTypes.setMaximumRowCount(15);
			// The renderer shows each filter's name instead of its toString text.
			comboFilterTypes.setRenderer(new ComboBoxRenderer(comboFilterTypes) {
				public Component getListCellRendererComponent(JList list, 
						Object value, int index, boolean isSelected, boolean cellHasFocus) {
					
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof IFilter) {
						setText(((IFilter)value).getName());
					}
					return this;
				}
			});
			comboFilterTypes.addItemListener(new ItemListener() {
				// Item events fire for both deselect and select; reading the current selection
				// makes both set the same description.
				public void itemStateChanged(ItemEvent e) {
					IFilter filter = (IFilter) comboFilterTypes.getSelectedItem();
					// With no selection the previous description stays shown.
					if (filter != null) {
						textArea.setText(filter.getDescription());
					}
				}
			});
			processingPanel.add(comboFilterTypes, new CellConstraints(3, 1));
		}

		return processingPanel;
	}

}
