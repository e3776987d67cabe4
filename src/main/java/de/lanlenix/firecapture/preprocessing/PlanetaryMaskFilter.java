/*
 * Applies a user-shaped or threshold mask to each mono frame, overwriting the chosen pixels with
 * zero, an average border brightness, or a bright value used to preview the mask. computeMono
 * picks between the two paths from the shared static settings, which the Swing listeners in the
 * settings panel write and the per-frame code reads. The shaped path asks the capture singleton
 * for the current blob, rebuilds the mask Area around its centre through updateBars, and fills
 * every pixel inside it. While the inverse preview is on, capture() reports false, and
 * captureStarted switches the preview off through the checkbox so its state and the field stay in
 * step.
 */
package de.lanlenix.firecapture.preprocessing;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.FireCapture;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.plugin.CamInfo;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.plugin.IFilterListener;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlanetaryMaskFilter extends AbstractFilter implements IFilter {

	/**
	 * Static settings shared by every instance of this filter; the GUI listeners write them and
	 * the frame-processing methods read them. SIZE, DIST and THICK are pixel lengths, ROTATE is in
	 * degrees, and THRESHOLD is compared with raw pixel values.
	 */
	private static int SIZE = 100;
	private static int DIST = 40;
	private static int THICK = 15;
	private static int ROTATE = 0;
	private static int THRESHOLD = 50;
	private static ShapeType TYPE = ShapeType.BAR;
	private static PixelType VALUE = PixelType.ZERO;

	private IFilterListener listener;
	private JButton button;
	private JPanel settingsPanel;
	/**
	 * When true, masked pixels are painted bright so the mask can be positioned, and capture()
	 * tells the caller not to record frames.
	 */
	protected boolean inverse=true;
	/**
	 * Replaced on every shaped frame by updateBars; it stays null until a shape has been built.
	 */
	Area mask;
	private JFrame frame;
	private JCheckBox inverseBox;
	private JSlider thresholdSlider;
	private SpinnerNumberModel thresholdSpinnerModel;
	private JSpinner thresholdSpinner;
	
	@Override
	public String getName() {
		return "Planetary mask";
	}

	public String getDescription() {
		return "Apply different sort of masks and zero out all pixels values behind";
	}

	public String getMaxValueLabel() {
		return null;
	}

	public String getCurrentValueLabel() {
		return null;
	}

	public String getStringUsage(int percent) {
		return "";
	}

	public boolean useValueFields() {
		return false;
	}

	public boolean useSlider() {
		return false;
	}

	public String getMaxValue() {
		return null;
	}

	public String getCurrentValue() {
		return null;
	}

	public void sliderValueChanged(int newValue) {
		// not used in this filter
	}

	public int getInitialSliderValue() {
		return 0;
	}

	public void imageSizeChanged() {
		// not used in this filter
	}

	public void filterChanged(String previousFilter, String newFilter) {
		// not used in this filter
	}

	public void activated() {
		// not used in this filter
	}		
	
	public void release() {
		getSettingsFrame().setVisible(false);
	}

	/**
	 * Frames are recorded only while the inverse preview is off.
	 */
	public boolean capture() {
		return (!inverse);
	}

	/**
	 * registerFilterListener must have been called before frames arrive, because filterDone is
	 * invoked unconditionally after masking.
	 */
	public void computeMono(byte[] monoPixels, Rectangle size, CamInfo camInfo) {
		if (TYPE==ShapeType.THRESHOLD) {
			maskDataThreshold(monoPixels, size, camInfo);	
		}
		else {
			maskDataShaped(monoPixels, size, camInfo);	
		}
		listener.filterDone(this);
	}

	/**
	 * Without a detected blob there is no centre to place the mask on, so the frame passes through
	 * unchanged.
	 */
	public void maskDataShaped(byte[] monoPixels, Rectangle size, CamInfo camInfo) {
		Blob blob = Capture.getInstance().computeCurrentBlob();
		if (blob == null) {
			return;
		}
		
		updateBars(blob.getCentreX(), blob.getCentreY());
		
		if (mask == null){
			return;
		}
		
		// Rows are size.width pixels wide, so pixel (x, y) sits at index width*y+x, and at twice
		// that byte offset in 16-bit data.
		int roiSize = size.width;
		byte fill[];
		if (camInfo.is16Bit) {
			// The fill value is computed once before the loop, so the background average comes
			// from the frame before any masking. 0xFFF0 gives a near-white preview in 16-bit data.
			fill = ImageUtil.intToByte(inverse ? 0xFFF0 : VALUE==PixelType.ZERO ? 0 : computeThreshold(monoPixels, size, camInfo));
			
			for (int x = 0; x < size.width; x++) {
				for (int y = 0; y < size.height; y++) {
					// Area.contains tests the integer point at each pixel's top-left corner, so
					// pixels on the shape's edge are included or left out depending on where that
					// corner falls.
					if (mask.contains(x, y)) {
						// only zero out masked pixels behind the bars
						monoPixels[(roiSize*y+x)*2]=fill[0];
						monoPixels[(roiSize*y+x)*2+1]=fill[1];
					}
				}
			}
		}
		else {
			// trivial 8bit
			byte fill8 = (byte) (inverse ? 0xFF : VALUE==PixelType.ZERO ? 0 : computeThreshold(monoPixels, size, camInfo));
			for (int x = 0; x < size.width; x++) {
				for (int y = 0; y < size.height; y++) {
					if (mask.contains(x, y)) {
						// only zero out masked pixels behind the bars
						monoPixels[roiSize*y+x]=fill8;
					}
				}
			}
		}
	}

	/**
	 * Unlike the shaped path, this needs no blob: every pixel above THRESHOLD is replaced, and the
	 * inverse preview does not apply.
	 */
	public void maskDataThreshold(byte[] monoPixels, Rectangle size, CamInfo camInfo) {
		byte fill[];
		// pos walks the buffer linearly, and each pixel's test is independent, so the x/y loop
		// order only sets how many pixels are visited, not which index each test uses.
		int pos = 0;
		if (camInfo.is16Bit) {
			// simple thresholding
			fill = ImageUtil.intToByte(VALUE==PixelType.ZERO ? 0 : computeThreshold(monoPixels, size, camInfo));
			for (int x = 0; x < size.width; x++) {
				for (int y = 0; y < size.height; y++) {
					int v16 = ImageUtil.byteToInt(monoPixels, pos);
					// The 16-bit comparison scales the setting by 16; for example, THRESHOLD 50
					// replaces pixels whose 16-bit value exceeds 800.
					if (v16 > THRESHOLD*16) {
						monoPixels[pos]=fill[0];
						monoPixels[pos+1]=fill[1];
					}
					pos+=2;
				}
			}
		}
		else {
			// trivial 8bit
			byte fill8 = (byte) (VALUE==PixelType.ZERO ? 0 : computeThreshold(monoPixels, size, camInfo));
			
			for (int x = 0; x < size.width; x++) {
				for (int y = 0; y < size.height; y++) {
					// Masking with 255 reads the signed byte as 0..255 before comparing.
					if ((monoPixels[pos] & 255) > THRESHOLD) {
						monoPixels[pos]=fill8;
					}
					pos++;
				}
			}
		}
	}

	/**
	 * Returns the mean brightness of border pixels, used as the average-background fill. Buffers
	 * no longer than two 10-row bands return 0.
	 */
	private int computeThreshold(byte[] monoPixels, Rectangle size, CamInfo camInfo) {
		int borderLineLength=size.width * 10;	// 10 rows from top

		if (monoPixels.length <= borderLineLength*2) {
			return 0;
		}
		// we don't check for outliers
		long sum = 0;
		int cnt = 0;
		if (camInfo.is16Bit) {
			// In 16-bit data only the first 10 rows are averaged, reading two bytes per pixel.
			for (int i = 0; i < borderLineLength*2; i+=2) {
				sum += ImageUtil.byteToInt(monoPixels, i);
				cnt++;
			}
		}
		else {
			for (int i = 0; i < borderLineLength; i++) {
				sum += (0xFF&monoPixels[i]);
				cnt++;
			}
			// last 10 rows
			for (int i = monoPixels.length-1; i > monoPixels.length - borderLineLength; i--) {
				sum += (0xFF&monoPixels[i]);
				cnt++;
			}
		}
		return (int) (sum / cnt);
	}

	public void computeColor(int[] colorPixels, Rectangle size, CamInfo camInfo) {
		// not implemented
	}

	public void captureStoped() {
		// not used in this filter
	}

	public void captureStarted() {
		// uninvert on capture
		if (inverse) {
			// doClick fires the checkbox's action listener, which clears the inverse flag and
			// keeps the box's checkmark in step with it.
			getInverseCheckBox().doClick();
		}
	}

	public boolean isNullFilter() {
		return false;
	}

	public boolean processEarly() {
		return false;
	}

	public boolean supportsColor() {
		return true;
	}

	public boolean supportsMono() {
		return true;
	}

	public void registerFilterListener(IFilterListener listener) {
		this.listener = listener;
	}

	public JButton getButton() {
		if (button == null) {
			button = new JButton("Setup");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The frame must be built first: getSettingsPanel is what creates
					// thresholdSlider and thresholdSpinnerModel, which the next lines use.
					getSettingsFrame().setVisible(true);
					// switch threshold slider resolution according to camera bit-depth
					thresholdSlider.setMaximum(ImageUtil.getRawMaxValue());
					thresholdSpinnerModel.setMaximum(ImageUtil.getRawMaxValue());
					// after a camera switch the current value may exceed the new maximum
					if (thresholdSlider.getValue() > thresholdSlider.getMaximum()) {
						thresholdSlider.setValue(50);
					}
				}
			});
		}
		return button;
	}

	/**
	 * Returns a non modal "settings frame" for editing mask specific setup options
	 * 
	 * @return JFrame
	 */
	private JFrame getSettingsFrame() {
		if (frame == null) {
			frame = new JFrame("Planetary mask");
			frame.getContentPane().add(getSettingsPanel());
			frame.pack();
		}
		return frame;
	}

	/**
	 * Handles the [ENTER] key event on a JSpinner
	 * 
	 * @param spinner
	 */
	private void initKeyListener(final JSpinner spinner) {
		// The cast assumes the spinner keeps its default editor, which holds a text field.
		final JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();

		editor.getTextField().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					try {
						SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
						int value = Integer.parseInt(editor.getTextField().getText());
						// A typed number outside the model's range is ignored, and text that is
						// not a number is dropped by the empty catch, so the model keeps its
						// previous value in both cases.
						if (value >= ((Integer) model.getMinimum()).intValue() && value <= ((Integer) model.getMaximum()).intValue()) {
							model.setValue(value);
						}
					} catch (NumberFormatException e1) {
					}
				}
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}
		});

	}

	/**
	 * Builds the specific UI setup components
	 * 
	 * @return JPanel editor for the mask specific settings
	 */
	private JPanel getSettingsPanel() {
		
		if (settingsPanel == null) {
			settingsPanel = new JPanel();
			settingsPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
			// The loop and the following calls replace chosen columns and rows of the grid from
			// GuiUtil with fixed widths and grow weights.
			FormLayout formLayout = GuiUtil.createFormLayout(8, 4);
			int widths[]={4,8,12};
			for (int i=0;i<widths.length;i++) {
				formLayout.setColumnSpec(widths[i], ColumnSpec.decode("20dlu"));
			}
			formLayout.setRowSpec(2, RowSpec.decode("10dlu"));
			formLayout.setRowSpec(4, RowSpec.decode("10dlu"));
			formLayout.setRowSpec(6, RowSpec.decode("20dlu"));
			formLayout.setColumnSpec(3, ColumnSpec.decode("fill:default:grow(0.5)"));
			formLayout.setColumnSpec(13, ColumnSpec.decode("fill:default:grow(0.5)"));
			formLayout.setColumnSpec(15,ColumnSpec.decode("10dlu"));
			settingsPanel.setLayout(formLayout);


			// model for the settings spinners
			final SpinnerNumberModel sizeModel = new SpinnerNumberModel(SIZE, 10, 400, 1);
			sizeModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SIZE = sizeModel.getNumber().intValue();					
				}
			});
			final SpinnerNumberModel DistModel = new SpinnerNumberModel(DIST, 10, 300, 1);
			DistModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					DIST = DistModel.getNumber().intValue();					
				}
			});
			final SpinnerNumberModel ThickModel = new SpinnerNumberModel(THICK, 1, 400, 1);
			ThickModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					THICK = ThickModel.getNumber().intValue();					
				}
			});
			final SpinnerNumberModel RotateModel = new SpinnerNumberModel(ROTATE, 0, 360, 1);
			RotateModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					ROTATE = RotateModel.getNumber().intValue();					
				}
			});
			
			// create the spinners and init the key listener
			final JSpinner sizeSpinner = new JSpinner(sizeModel);
			initKeyListener(sizeSpinner);
			final JSpinner DistSpinner = new JSpinner(DistModel);
			initKeyListener(DistSpinner);
			final JSpinner ThickSpinner = new JSpinner(ThickModel);
			initKeyListener(ThickSpinner);
			final JSpinner RotateSpinner = new JSpinner(RotateModel);
			initKeyListener(RotateSpinner);
			
			// we need some label instances, outside the shapechange for visibility handling
			final JLabel heightLabel = new JLabel("Heigth: ");
			final JLabel widthLabel = new JLabel("Width: ");
			final JLabel spaceLabel = new JLabel("Spacing: ");
			final JLabel angleLabel = new JLabel("Rotate: ");
			final JLabel thresholdLabel = new JLabel(String.format("Threshold (%d)",THRESHOLD));
			thresholdLabel.setVisible(false);			

			// slider and spinner for threshold based modes 
			thresholdSlider = new JSlider(0, ImageUtil.getRawMaxValue(), THRESHOLD);
			thresholdSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					THRESHOLD = thresholdSlider.getValue();					
					thresholdLabel.setText(String.format("Threshold (%d)",THRESHOLD));
					// The slider and the spinner update each other; the exchange ends because both
					// models fire change events only when the value actually changes.
					thresholdSpinner.setValue(thresholdSlider.getValue());
				}
			});
			thresholdSlider.setVisible(false);
			
			thresholdSpinnerModel = new SpinnerNumberModel(THRESHOLD, 0, ImageUtil.getRawMaxValue(), 1);
			thresholdSpinner = new JSpinner(thresholdSpinnerModel);
			thresholdSpinner.setVisible(false);
			thresholdSpinnerModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					thresholdSlider.setValue((Integer)thresholdSpinner.getValue());		
				}
			});

			// a button for instructions
			
			JButton instructionsButton=new JButton("Just Read the Instructions");
			instructionsButton.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    showInstructions();
                }
            });

			// build the "components"
			// comboboxes
			final JComboBox<ShapeType> typeCombo = new JComboBox<ShapeType>(ShapeType.values());
			// itemStateChanged fires for both the deselected and the selected item; both calls
			// read the current selection, so the second one just repeats the first.
			typeCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					TYPE = (ShapeType) typeCombo.getSelectedItem();
					// handle different layout cases
					if (TYPE==ShapeType.CRESCENT_GAP) {
						// set Dist to crescent width default
						DistModel.setValue(10);
					}
					
					// The labels are reused per shape; for the crescents, THICK is the crescent
					// width and DIST is the gap.
					widthLabel.setText(TYPE==ShapeType.BAR ? "Width: " : TYPE==ShapeType.CRESCENT_GAP || TYPE==ShapeType.CRESCENT ? "Crescent: " : "Gap: ");					 
					heightLabel.setText(TYPE.isDisc() ? "Diameter: " : "Heigth: ");
					spaceLabel.setText(TYPE==ShapeType.CRESCENT_GAP ? "Gap: " : "Spacing: ");
					boolean shaped=TYPE.isShaped();
					// visibility
					sizeSpinner.setVisible(shaped); //total size of the shape
					DistSpinner.setVisible(shaped && (TYPE==ShapeType.BAR || TYPE==ShapeType.CRESCENT_GAP)); // space between the two bars
					spaceLabel.setVisible(shaped && (TYPE==ShapeType.BAR || TYPE==ShapeType.CRESCENT_GAP)); // space between the two bars
					ThickSpinner.setVisible(shaped && TYPE!=ShapeType.DISC);
					RotateSpinner.setVisible(shaped && TYPE!=ShapeType.DISC && TYPE!=ShapeType.PUNCHED_DISC);
					heightLabel.setVisible(shaped);
					widthLabel.setVisible(shaped && TYPE!=ShapeType.DISC);
					angleLabel.setVisible(shaped && TYPE!=ShapeType.DISC && TYPE!=ShapeType.PUNCHED_DISC);
					
					// The threshold controls and the shape controls share the cells of row 3, and
					// exactly one group is visible at a time.
					thresholdLabel.setVisible(!shaped);
					thresholdSlider.setVisible(!shaped);
					thresholdSpinner.setVisible(!shaped);
					
					// the inverse checkbox only applies to shaped masks
					getInverseCheckBox().setVisible(shaped);
				}

			});
			final JComboBox<PixelType> valueCombo = new JComboBox<PixelType>(PixelType.values());
			valueCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					VALUE = (PixelType) valueCombo.getSelectedItem();
				}
			});

			// place the components
			settingsPanel.add(new JLabel("Mask type: "), new CellConstraints(1, 1));
			settingsPanel.add(typeCombo, new CellConstraints(3, 1, 5, 1));

			settingsPanel.add(new JLabel("Pixel value: "), new CellConstraints(9, 1));
			settingsPanel.add(valueCombo, new CellConstraints(11, 1, 5, 1));

			// second row
			settingsPanel.add(thresholdLabel, new CellConstraints(1, 3));
			settingsPanel.add(thresholdSlider, new CellConstraints(3, 3,12,1));
			settingsPanel.add(thresholdSpinner, new CellConstraints(15, 3, 1, 1));
			
			settingsPanel.add(heightLabel, new CellConstraints(1, 3));
			settingsPanel.add(sizeSpinner, new CellConstraints(3, 3));

			settingsPanel.add(widthLabel, new CellConstraints(5, 3));
			settingsPanel.add(ThickSpinner, new CellConstraints(7, 3));

			settingsPanel.add(angleLabel, new CellConstraints(9, 3));
			settingsPanel.add(RotateSpinner, new CellConstraints(11, 3));
			
			settingsPanel.add(spaceLabel, new CellConstraints(13, 3));
			settingsPanel.add(DistSpinner, new CellConstraints(15, 3));
			
			settingsPanel.add(getInverseCheckBox(), new CellConstraints(1, 5,16, 1));
			settingsPanel.add(instructionsButton, new CellConstraints(1, 7,16, 1));
		}
		return settingsPanel;
	}

	/**
	 * JCheckBox for the inverse option
	 * 
	 * @return
	 */
	private JCheckBox getInverseCheckBox(){
		if (inverseBox==null) {
			// Clicking the box updates the field; captureStarted relies on this listener when it
			// calls doClick.
			inverseBox = new JCheckBox("Inverse display (for setup only, uncheck during capture !)",inverse);
			inverseBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					inverse=inverseBox.isSelected();
				}
			});
		}
		return inverseBox;		
	}
	
	protected void showInstructions() {
		StringBuffer sb=new StringBuffer();
		sb.append("#1 Enable AutoAlign from the toolbar\n\n");
		sb.append("#2 If the planet is still jumping around open settings ('Image->AutoAlign') and manual adjust the background threshold \n");
		sb.append("until it stays centered all time. If this doesn't work you're done: delete the plugin and wait for the next beta ;-)\n\n");
		sb.append("#3 Enable the 'Inverse' checkbox and adjust the mask as needed\n\n");
		sb.append("#4 Don't forget to disable the checkbox before starting capture\n\n");
		sb.append("#5 While recording you may enable the checkbox for visual control, no frame will be captured then\n\n");
		JOptionPane.showMessageDialog(null, sb.toString(), "Instructions", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Rebuilds the mask around the centre (x, y) from the current static settings; integer
	 * division truncates odd SIZE, DIST and THICK values.
	 */
	protected void updateBars(int x, int y) {
		Area bars=null;
		Shape rect;
		
		switch (TYPE) {
		case BAR:
			// a pair of bars, centered on x,y
			rect=new Rectangle(x-THICK-DIST/2, y-SIZE/2, THICK, SIZE);
			bars=new Area(rect);
			rect=new Rectangle(x+DIST/2, y-SIZE/2, THICK, SIZE);
			bars.add(new Area(rect));
			mask=rotateArea(bars, Math.toRadians(ROTATE), x, y);
			
			break;
		case CURVED_BAR:
			// a disc cut by a vertical gap, leaving two curved bars
			//area based
			Ellipse2D.Double ellipse = new Ellipse2D.Double(x-SIZE/2,y-SIZE/2,SIZE,SIZE);
			bars=new Area(ellipse);
			rect=new Rectangle(x-THICK/2, y-SIZE/2, THICK, SIZE);
			bars.subtract(new Area(rect));
			
			mask=rotateArea(bars, Math.toRadians(ROTATE), x, y);


			break;
		case DISC:
			// pure circle (+/- 0.5 pixel)
			Ellipse2D.Double disc = new Ellipse2D.Double(x-SIZE/2,y-SIZE/2,SIZE,SIZE);
			bars=new Area(disc);
			// Rotating a circle about its own centre leaves it unchanged; the call only keeps the
			// cases alike.
			mask=rotateArea(bars, Math.toRadians(ROTATE), x, y);
			
			break;
		case CROSSED_DISC:
			// pure circle (+/- 0.5 pixel)
			disc = new Ellipse2D.Double(x-SIZE/2,y-SIZE/2,SIZE,SIZE);
			bars=new Area(disc);
			// cut a horizontal and a vertical line
			rect=new Rectangle(x-SIZE, y-THICK/2, SIZE*2, THICK);
			bars.subtract(new Area(rect));
			rect=new Rectangle(x-THICK/2, y-SIZE/2, THICK, SIZE);
			bars.subtract(new Area(rect));
			mask=rotateArea(bars, Math.toRadians(ROTATE), x, y);
			
			break;
		case PUNCHED_DISC:
			// pure circle (+/- 0.5 pixel)
			disc = new Ellipse2D.Double(x-SIZE/2,y-SIZE/2,SIZE,SIZE);
			bars=new Area(disc);
			// we wipe out a small point at position x, y
			disc = new Ellipse2D.Double(x-THICK/2,y-THICK/2,THICK, THICK);
			bars.subtract(new Area(disc));
			// Not rotated, since a disc with a central hole is symmetric.
			mask=bars;
			break;
		case CRESCENT:
			//area based
			ellipse = new Ellipse2D.Double(x-SIZE/2,y-SIZE/2,SIZE,SIZE);
			bars=new Area(ellipse);
			// Subtracting the same disc shifted left by THICK leaves a crescent at most THICK wide
			// along the right edge.
			ellipse = new Ellipse2D.Double(x-SIZE/2-THICK,y-SIZE/2,SIZE,SIZE);
			bars.subtract(new Area(ellipse));
			mask=rotateArea(bars, Math.toRadians(ROTATE), x, y);
			
			break;
		case CRESCENT_GAP:
			//area based
			ellipse = new Ellipse2D.Double(x-SIZE/2,y-SIZE/2,SIZE,SIZE);
			bars=new Area(ellipse);
			ellipse = new Ellipse2D.Double(x-SIZE/2-THICK,y-SIZE/2,SIZE,SIZE);
			bars.subtract(new Area(ellipse));
			// The strip DIST wide ends one pixel past the disc's right edge; with x=0, SIZE 100
			// and DIST 10 it spans x 41 to 51, cutting through the thickest part of the crescent.
			rect=new Rectangle(x+SIZE/2-DIST+1, y-SIZE/2, DIST, SIZE);
			bars.subtract(new Area(rect));
			mask=rotateArea(bars, Math.toRadians(ROTATE), x, y);
			
			break;
		case THRESHOLD:
			// Threshold mode has no shape, so the previous mask is left as it was.
			return;
		}
	}

	/* (non-Javadoc)
	 * 
	 * returns area rotated around x,y
	 */
	private Area rotateArea(Area area, double angle, double x, double y) {
		// Rotates about (x, y); with Java2D's downward y axis a positive angle turns the shape
		// clockwise on screen.
		AffineTransform transform=AffineTransform.getRotateInstance(angle, x, y);
		return area.createTransformedArea(transform);
	}
	
	protected void openSettings() {
		// Shows the same lazily built panel as the Setup frame, inside a modal message dialog.
		JOptionPane.showMessageDialog(FireCapture.INSTANCE, getSettingsPanel());
	}

	public String getInterfaceVersion() {
		return "1.1";
	}

	public String getFilenameAppendix() {
		return null;
	}

	public void appendToLogfile(Properties properties) {
		// not used
	}

	public int getMax() {
		return 0;
	}

	public int getActualValue() {
		return 0;
	}

	public void reset() {
		// not used
	}

	/**
	 * Enum for the available mask types
	 */
	private enum ShapeType {
		BAR, CURVED_BAR, DISC, CROSSED_DISC, PUNCHED_DISC, CRESCENT, CRESCENT_GAP, THRESHOLD;

		public String toString() {
			switch (this) {
			case BAR:
				return "Bars (rectangular)";
			case CURVED_BAR:
				return "Bars (curved)";
			case DISC:
				return "Disc";
			case CROSSED_DISC:
				return "Disc (crossed)";
			case PUNCHED_DISC:
				return "Disc (punched)";
			case CRESCENT:
				return "Crescent";
			case CRESCENT_GAP:
				return "Crescent (gap)";
			case THRESHOLD:
				return "Pixel threshold";
			}
			return "";
		}
		
		/**
		 * Every type except THRESHOLD builds a geometric mask through updateBars.
		 */
		protected boolean isShaped() {
			return this!=THRESHOLD;
		}
		
		/**
		 * Decides whether the size setting is labelled as a diameter; every shape except the two
		 * bar types is built on a disc.
		 */
		protected boolean isDisc() {
			return this!=THRESHOLD && this!=BAR && this!=CURVED_BAR;
			
		}
	}

	/**
	 * Enum for the value written into masked pixels
	 */
	private enum PixelType {
		/**
		 * ZERO writes 0; AVG_BACKGROUND writes the border average from computeThreshold.
		 */
		ZERO, AVG_BACKGROUND;

		public String toString() {
			switch (this) {
			case ZERO:
				return "0";
			case AVG_BACKGROUND:
				return "Avg. background";
			}
			return "";
		}
	}
}
