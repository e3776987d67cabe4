/*
 * Shows the live camera frame at a zoom factor and paints overlays on top of it: an options line,
 * histograms, cutout, ROI and anchor boxes, the alignment blob, ephemerides, a focus curve, a
 * reticle, autoguider marks and timers. The mouse handlers turn view points into image coordinates
 * through scale. Modifier keys choose whether a drag builds a ROI, a cutout box, a star tracker
 * box or a surface anchor. That box lives in a field while the drag lasts and goes to the
 * settings, the profile or the camera panel on release. init must receive a frame first: until
 * then imgData is null, and most handlers and the painting of the frame itself do nothing.
 * paintFrame keeps a text cursor Y that each helper advances before it draws a line, and resets Y
 * at the end so the next paint starts at the top again.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.autoguider.IAutoguider;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.adc.ADCTuningPanel;
import de.lanlenix.firecapture.gui.adc.ADCTuningUI;
import de.lanlenix.firecapture.gui.focushelp.FocusHelpUI;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.image.DarkFrame;
import de.lanlenix.firecapture.image.FlatField;
import de.lanlenix.firecapture.image.Histogram;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.preprocessing.AbstractFocusHelper;
import de.lanlenix.firecapture.preprocessing.CombindedFocusEstimator;
import de.lanlenix.firecapture.preprocessing.ExtentFocusEstimator;
import de.lanlenix.firecapture.preprocessing.FocalLengthFocusEstimator;
import de.lanlenix.firecapture.preprocessing.IFocusHelper;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.Ephemerides;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.ScreenGamma;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Draws through FirePanel's settings and capture state, and reaches the camera through the static
 * CamWorker.
 */
public class PanelLiveView extends FirePanel {

	/**
	 * Indexed by histogram channel, so both histogram painters can colour at most three channels.
	 */
	public static final Color[] HISTO_COLORS = { new Color(100, 140, 255), Color.GREEN, Color.RED };

	public static String ROTATE_SIGN = ">";

	private static final int BLOB_CORNER_SIZE = 4;
	private static final Color INFO_COLOR = new Color(255, 240, 210);
	private static final Color[] MOON_COLORS = { Color.YELLOW, Color.CYAN, Color.magenta, Color.RED };
	private static final Color HISTO_BAR_BG = new Color(230, 230, 230);

	private FireCapture parent;
	private CamImageSource imgSrc;
	private ImageData imgData;
	/**
	 * Equals zoom percent divided by 100, set in updateLayout. Every image-to-view mapping
	 * (scaled) and view-to-image mapping (getSaveClickPoint, mouseMoved) uses it.
	 */
	private float scale = 1;

	private IFocusHelper estimator;
	private FocusHelpUI fwhmWindow;
	/**
	 * A value of -1 means no baseline yet; the first ready focus value becomes the 100% reference.
	 */
	private double focusStart = -1;
	/**
	 * History of focus values, half the image width long; the newest value is at the end and zero
	 * entries are not plotted.
	 */
	private int[] focusDots;

	private Image img;
	/**
	 * Vertical text cursor for the stacked overlay lines; helpers pre-increment it (Y += 15)
	 * before drawing.
	 */
	private int Y = 0;

	/**
	 * The cutout box being dragged; null when no cutout drag is in progress.
	 */
	private Rectangle cutoutBox = null;
	/**
	 * The ROI being dragged with the mouse; it is shown by drawRoiBox and offered for confirmation
	 * on release.
	 */
	private Rectangle roiFromMouseBox = null;
	/**
	 * A ROI chosen from the popup menu; it follows the pointer until a left click applies it or a
	 * right click cancels it.
	 */
	private Rectangle roiFromPopupBox = null;
	/**
	 * The surface anchor while an Alt-drag is in progress; it goes to the processor only after
	 * validateSurfaceAnchorBox accepts it.
	 */
	private Rectangle tmpSurfaceAnchor;
	private boolean isSelectingSurfaceAnchor;
	/**
	 * Reused on each paint by computeVisibleRect, then read by every overlay that anchors to the
	 * visible area.
	 */
	private Rectangle visibleRect = new Rectangle();

	private PreviewWindow liveView;
	private AutoguiderPanel guiderPanel;
	protected String longExposureInfo;
	private String optionsString = "";
	/**
	 * Set by updateROICoord and cleared by drawRoiCoord after 1200 ms.
	 */
	private Rectangle roiCoordRectangle;
	private long lastROIUpdateTime;
	/**
	 * Value under the pointer, shown in the first histogram line. It is null when the pointer is
	 * past the pixel data or has left the panel.
	 */
	private Short currentPixel;
	private Point currentPos;

	/**
	 * Where the last right press or click happened; used for drag panning and as the placement
	 * point for popup ROIs.
	 */
	private Point rightClickPoint;
	/**
	 * Reused as the clip shape by setNoiseMask, so no new shape is made on each paint.
	 */
	private Ellipse2D.Float noiseMask = new Ellipse2D.Float(0, 0, 0, 0);

	private ADCTuningUI adcFrame;

	/**
	 * The popup menu reads the camera's ROI lists, so a camera must be available through CamWorker
	 * here. optionsChanged runs last because it needs the parent's camera panel.
	 */
	public PanelLiveView(PreviewWindow pLiveView, FireCapture p) {
		super(null);
		liveView = pLiveView;
		parent = p;

		initMouseListener();
		setComponentPopupMenu(createPopupMenu());
		createGuiderPanel();

		System.setProperty("sun.java2d.accthreshold", "0");
		System.setProperty("sun.java2d.allowrastersteal", "true");

		optionsChanged();

		// If ADC tuning was left on in its own window, that window is reopened at startup.
		if (settings.adcTuning && settings.adcSeparateWindow)
			toggleCalculateRGBCentres(true);

	}

	private void initMouseListener() {
		// Ctrl plus wheel resizes the stored cutout box by 4 px in width and 2 px in height per
		// notch. For example, one notch of -1 turns 100x50 into 96x48. A step that would bring
		// either side to zero or below is ignored.
		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!e.isControlDown())
					return;

				if (settings.getCutoutBox() != null) {
					Rectangle box = settings.getCutoutBox();
					if (box.width + e.getWheelRotation() * 4 <= 0 || box.height + e.getWheelRotation() * 2 <= 0)
						return;
					box.width += e.getWheelRotation() * 4;
					box.height += e.getWheelRotation() * 2;
					// The resized box goes back to the profile, then the RAM buffer is rebuilt
					// because its size depends on the cutout.
					settings.getCurrentProfile().setCutoutBox(box);

					parent.getCamPanel().initRAMBuffer();
				}

			}
		});

		addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent e) {
				if (imgData == null)
					return;

				// The view point is mapped to image pixels and then to a linear index. For
				// example, at scale 0.5 the point (100,40) becomes (200,80), and with width 640
				// the index is 200+80*640=51400.
				currentPos = new Point((int) (e.getX() / scale), (int) (e.getY() / scale));
				int i = currentPos.x + currentPos.y * imgData.box.width;

				// Colour frames report the red channel. Mono16 reads two bytes per pixel at i*2
				// and divides by SCALE_12BIT. 8-bit mono reads the byte as unsigned.
				if (i >= imgData.box.width * imgData.box.height)
					currentPixel = null;
				else if (GuiUtil.useColor())
					currentPixel = ImageUtil.rgbToShortR(imgData.rgbPixels[i]);
				else
					currentPixel = settings.isMono16() ? (short) (ImageUtil.byteToInt(imgData.bytePixels, i * 2) / SystemSettings.SCALE_12BIT)
							: (short) (imgData.bytePixels[i] & 0xff);

				// A pending popup ROI tracks the pointer, with its top-left corner snapped to even
				// coordinates.
				if (roiFromPopupBox != null) {
					Point p = getSaveClickPoint(e);
					roiFromPopupBox.x = p.x;
					roiFromPopupBox.y = p.y;
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// A right drag pans the scroll pane by the pointer delta plus one extra step in
				// the direction of motion. For example, value 300 with press x 500 and current x
				// 480 gives x=320, which is set as 321. A bar is moved only when the new value is
				// strictly between 0 and its maximum and the delta is nonzero.
				if (SwingUtilities.isRightMouseButton(e) && rightClickPoint != null) {
					int x = liveView.scrollPane.getHorizontalScrollBar().getValue() + rightClickPoint.x - e.getPoint().x;
					int y = liveView.scrollPane.getVerticalScrollBar().getValue() + rightClickPoint.y - e.getPoint().y;

					if (x > 0 && x < liveView.scrollPane.getHorizontalScrollBar().getMaximum() && rightClickPoint.x - e.getPoint().x != 0)
						liveView.scrollPane.getHorizontalScrollBar().setValue(x + (rightClickPoint.x - e.getPoint().x < 0 ? -1 : 1));

					if (y > 0 && y < liveView.scrollPane.getVerticalScrollBar().getMaximum() && rightClickPoint.y - e.getPoint().y != 0)
						liveView.scrollPane.getVerticalScrollBar().setValue(y + (rightClickPoint.y - e.getPoint().y < 0 ? -1 : 1));

					// Moving the reference point after each event makes the next drag event apply
					// only the new movement.
					rightClickPoint = e.getPoint();
					return;
				}

				if (e.isControlDown() && SystemSettings.SHOW_RETICLE) {
					// The Rectangle(width, height) constructor is used here: the vertical offset
					// from the visible centre goes into width and the horizontal offset into
					// height. drawReticle reads the values back the same way.
					Rectangle rectangle = new Rectangle(e.getY() - getVisibleRect().height / 2, e.getX() - getVisibleRect().width / 2);
					settings.crosshairOffset = rectangle;
					return;
				}

				Point p = getSaveClickPoint(e);

				// Every branch below needs the point to lie inside the image box.
				if (imgData == null || !imgData.box.contains(p))
					return;

				Rectangle box = settings.getCutoutBox();
				// Ctrl-drag moves the cutout box so it is centred on the pointer, with even
				// coordinates. For example, pointer (300,200) with a 100x50 box gives x=250 and
				// y=175, which rounds up to 176. The move happens only if the whole box stays
				// strictly inside the image.
				if (box != null && e.isControlDown()) {
					int x = p.x - box.width / 2;
					int y = p.y - box.height / 2;

					if (x % 2 != 0)
						x++;
					if (y % 2 != 0)
						y++;

					if (x > 0 && y > 0 && x + box.width < imgData.box.width && y + box.height < imgData.box.height) {
						box.x = x;
						box.y = y;
					}
				} else if (e.isShiftDown() && settings.getProcessor().getStarTrackerBox() != null) {
					Rectangle starTrackerBox = settings.getProcessor().getStarTrackerBox();
					starTrackerBox.setSize(Math.max(0, p.x - starTrackerBox.x), Math.max(0, p.y - starTrackerBox.y));
				} else if (e.isAltDown() && settings.getCurrentProfile().getAlignment() == AutoAlign.Surface && tmpSurfaceAnchor != null) {
					// Alt-drag in surface alignment resizes the anchor and rounds both sides up to
					// multiples of 16, so a width of 37 becomes 48.
					isSelectingSurfaceAnchor = true;
					tmpSurfaceAnchor.setSize(Math.max(0, p.x - tmpSurfaceAnchor.x), Math.max(0, p.y - tmpSurfaceAnchor.y));

					while (tmpSurfaceAnchor.width % 16 != 0)
						tmpSurfaceAnchor.width++;
					while (tmpSurfaceAnchor.height % 16 != 0)
						tmpSurfaceAnchor.height++;

				} else if (cutoutBox != null)
					cutoutBox.setSize(Math.max(0, p.x - cutoutBox.x), Math.max(0, p.y - cutoutBox.y));
				else if (roiFromMouseBox != null) {
					// A plain ROI drag is at least 100x100 and is passed through the camera's
					// getValidROI, so the displayed size is one the camera accepts.
					Rectangle r = CamWorker.getCam().getValidROI(new Rectangle(Math.max(100, p.x - roiFromMouseBox.x), Math.max(100, p.y - roiFromMouseBox.y)));
					roiFromMouseBox.setSize(r.width, r.height);
				}
			}
		});

		addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A right click records the point and cancels a pending popup ROI. A left click
				// applies the pending ROI as the image size and stores its position in the
				// profile.
				if (SwingUtilities.isRightMouseButton(e)) {
					rightClickPoint = e.getPoint();
					roiFromPopupBox = null;
				} else if (roiFromPopupBox != null) {
					parent.getCamPanel().setImageSize(roiFromPopupBox);
					settings.getCurrentProfile().updateXY(roiFromPopupBox.x, roiFromPopupBox.y);
					roiFromPopupBox = null;
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Clearing the value makes the histogram text fall back to the summary line.
				currentPixel = null;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A right press only records the start point for panning.
				if (SwingUtilities.isRightMouseButton(e)) {
					rightClickPoint = e.getPoint();
					return;
				}

				// Presses are ignored while capturing. Ctrl-drags move the cutout box or the
				// reticle instead of starting a new box.
				if (capture.isCaptureStarted() || e.isControlDown())
					return;

				Point p = getSaveClickPoint(e);

				// The modifiers and settings choose which box the coming drag builds. Shift with
				// star alignment builds the star tracker box, Alt with surface alignment builds a
				// 16x16 anchor, an active cutout builds a cutout box, and any other press builds a
				// ROI.
				if (e.isShiftDown() && settings.getCurrentProfile().getAlignment() == AutoAlign.Star)
					settings.getProcessor().setStarTrackerBox(new Rectangle(p.x, p.y, 0, 0));
				else if (e.isAltDown() && settings.getCurrentProfile().getAlignment() == AutoAlign.Surface)
					tmpSurfaceAnchor = new Rectangle(p.x, p.y, 16, 16);
				else if (settings.cutoutImage())
					cutoutBox = new Rectangle(p.x, p.y, 0, 0);
				else
					roiFromMouseBox = new Rectangle(p.x, p.y, 0, 0);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (imgData == null)
					return;

				// The anchor is validated only if a drag actually happened; a plain Alt-click
				// leaves the processor's anchor unchanged.
				if (isSelectingSurfaceAnchor) {
					isSelectingSurfaceAnchor = false;
					validateSurfaceAnchorBox();
					tmpSurfaceAnchor = null;
					return;
				}

				isSelectingSurfaceAnchor = false;
				tmpSurfaceAnchor = null;

				if (cutoutBox != null) {
					// A cutout 10 px wide or less counts as a slip and is discarded.
					if (cutoutBox.width > 10) {
						settings.getCurrentProfile().setCutoutBox(cutoutBox);
						parent.getCamPanel().initRAMBuffer();
					}
					cutoutBox = null;
				} else if (roiFromMouseBox != null) {
					if (roiFromMouseBox.width > 10) {
						// The ROI is applied only after the user confirms it.
						if (JOptionPane.showConfirmDialog(liveView,
								String.format(Resource.getString("PanelLiveView.setNewImageSize", String.valueOf(roiFromMouseBox.width), String.valueOf(roiFromMouseBox.height))),
								Resource.getString("PanelLiveView.info"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

							// The box is mirrored back into unflipped orientation. For example,
							// with width 640, x 100 and box width 200, flipX gives x = 640-300 =
							// 340.
							if (settings.flipX)
								roiFromMouseBox.x = imgData.box.width - (roiFromMouseBox.width + roiFromMouseBox.x);

							if (settings.flipY)
								roiFromMouseBox.y = imgData.box.height - (roiFromMouseBox.height + roiFromMouseBox.y);

							// The box is in frame coordinates; adding the camera's current offset
							// converts it to sensor coordinates.
							Rectangle newROI = new Rectangle(roiFromMouseBox);
							newROI.x += CamWorker.getCam().getX();
							newROI.y += CamWorker.getCam().getY();

							parent.getCamPanel().setNewImageSize(newROI);
							parent.getCamPanel().updateROI(newROI, false);
							settings.getCurrentProfile().updateXY(newROI.x, newROI.y);

							// The validated ROI is remembered as a custom ROI, which can then
							// appear in the popup menu's custom group.
							settings.rememberCustomROI(CamWorker.getCam().getValidROI(newROI));
						}

						roiFromMouseBox = null;
					} else
						roiFromMouseBox = null;
				} else
					roiFromMouseBox = null;

			}
		});

	}

	/**
	 * Accepts an anchor only if it lies at least 32 px from every edge and each side is between 16
	 * and 512 px. A rejected anchor clears the processor's anchor and shows a warning. An accepted
	 * one is set on the processor and recomputes the autoguider target while guiding. For example,
	 * in a 1280 px wide image, x 1200 with width 64 ends at 1264, which leaves 16 px on the right,
	 * so it is rejected.
	 */
	protected void validateSurfaceAnchorBox() {
		int minBorder = 32;
		int minSize = 16;
		int maxSize = 512;

		if (tmpSurfaceAnchor == null)
			return;

		// imgData must be set; mouseReleased returns before calling this when it is null.
		Rectangle img = imgData.box;

		while (tmpSurfaceAnchor.width % 16 != 0)
			tmpSurfaceAnchor.width++;
		if (tmpSurfaceAnchor.height % 16 != 0)
			tmpSurfaceAnchor.height++;

		if (tmpSurfaceAnchor.x < minBorder || tmpSurfaceAnchor.y < minBorder || (img.width - tmpSurfaceAnchor.getMaxX() < minBorder)
				|| (img.height - tmpSurfaceAnchor.getMaxY() < minBorder)) {
			settings.getProcessor().setSurfaceAnchorBox(null);
			GuiUtil.showWarning("Surface anchor box is too close to image border !\nMinimum surface anchor distance from all edges needs to be > " + minBorder + " pixels");
		} else if (tmpSurfaceAnchor.width > maxSize || tmpSurfaceAnchor.height > maxSize) {
			settings.getProcessor().setSurfaceAnchorBox(null);
			GuiUtil.showWarning("Surface anchor box is too large !\nMaximum width/height is " + maxSize + " pixels");
		} else if (tmpSurfaceAnchor.width < minSize || tmpSurfaceAnchor.height < minSize) {
			settings.getProcessor().setSurfaceAnchorBox(null);
			GuiUtil.showWarning("Surface anchor box is too small !\nMinimum width/height must be at least " + minSize + " pixels");
		} else {
			settings.getProcessor().setSurfaceAnchorBox(tmpSurfaceAnchor);
			if (settings.autoguide && settings.autoguider != null)
				settings.autoguider.computeTargetSpot();
		}
	}

	/**
	 * Uses the event's position in the panel.
	 */
	private Point getSaveClickPoint(MouseEvent e) {
		return getSaveClickPoint(e.getPoint());
	}

	// Maps a view point to image coordinates, rounded up to even values
	private Point getSaveClickPoint(Point p) {
		// For example, at scale 2 the point (101,51) maps to (50,25) and then to (50,26).
		int x = (int) (p.x / scale);
		int y = (int) (p.y / scale);

		if (x % 2 != 0)
			x++;
		if (y % 2 != 0)
			y++;
		return new Point(x, y);
	}

	/**
	 * Wraps the frame in an animated image source that sends full-buffer updates and registers it
	 * with CamWorker, so each new frame refreshes img. The preferred size starts unscaled;
	 * updateLayout later applies the zoom.
	 */
	public void init(ImageData imgData) {
		this.imgData = imgData;
		imgSrc = CamImageSource.create(imgData);
		imgSrc.setAnimated(true);
		imgSrc.setFullBufferUpdates(true);

		img = createImage(imgSrc);
		CamWorker.INSTANCE.setImageSource(imgSrc);

		setPreferredSize(new Dimension(imgData.box.width, imgData.box.height));
		setVisible(true);

		// The last command decides what the new frame invalidates. A binning or mode change resets
		// dark and flat. A ROI change clears the surface anchor and resets dark and flat unless
		// they are master frames.
		if (parent.getCamPanel() != null && liveView.lastCommand != null) {

			DarkFrame dark = settings.getProcessor().getDarkFrame();
			FlatField flat = settings.getProcessor().getFlatField();

			switch (liveView.lastCommand) {
			case BINNING:
			case MODE:
				parent.getCamPanel().getOptionsPanel().resetDark();
				parent.getCamPanel().getOptionsPanel().resetFlatField();
				break;
			case ROI:
				settings.getProcessor().setSurfaceAnchorBox(null);
				if (dark == null || !dark.isMaster())
					parent.getCamPanel().getOptionsPanel().resetDark();

				if (flat == null || !flat.isMaster())
					parent.getCamPanel().getOptionsPanel().resetFlatField();

			default:
				break;
			}
		}

		getADCFrame().setImageData(imgData);

	}

	private void createGuiderPanel() {
		guiderPanel = new AutoguiderPanel(parent);

		updateGuiderPanelLocation();

		add(guiderPanel);
		autoguiderChanged();
	}

	/**
	 * Pins the guider panel to the top-right corner of the visible area, 5 px below its top.
	 * Scroll and layout changes call this so the panel stays in view.
	 */
	private void updateGuiderPanelLocation() {
		if (guiderPanel == null || imgData == null)
			return;

		guiderPanel.setLocation(getVisibleRect().x + getVisibleRect().width - guiderPanel.getWidth(), getVisibleRect().y + 5);
	}

	/**
	 * zoom is a percentage. For example, zoom 50 gives scale 0.5, and a 1280x960 frame gets a
	 * preferred size of 640x480. The options line is rebuilt because it shows the zoom, and the
	 * popup menu is rebuilt on request.
	 */
	protected void updateLayout(int zoom, boolean resize, boolean updateZoom) {
		if (imgData == null)
			return;

		scale = (float) zoom / 100f;

		Dimension dimension = new Dimension(scaled(imgData.box.width), scaled(imgData.box.height));
		setPreferredSize(dimension);
		liveView.scrollPane.setSize(new Dimension(dimension.width, dimension.height));

		if (resize)
			liveView.updateSize(dimension);

		updateGuiderPanelLocation();

		optionsChanged();

		if (updateZoom)
			setComponentPopupMenu(createPopupMenu());
	}

	@Override
	public void paintComponent(Graphics gc) {
		super.paintComponent(gc);
		paintFrame((Graphics2D) gc);
	}

	/**
	 * Clips the visible area to the scaled image. When the viewport is larger than the image, the
	 * histogram, the guider panel and the reticle centre then stay on the image.
	 */
	@Override
	public void computeVisibleRect(Rectangle visibleRect) {
		super.computeVisibleRect(visibleRect);
		if (imgData == null)
			return;

		visibleRect.width = Math.min(visibleRect.width, scaled(imgData.box.width));
		visibleRect.height = Math.min(visibleRect.height, scaled(imgData.box.height));
	}

	private void paintFrame(Graphics2D g) {
		if (img != null) {
			computeVisibleRect(visibleRect);

			if (settings.useRemoteMask)
				setNoiseMask(g);

			// When gamma correction is needed, the corrected frame is drawn at full scaled size
			// and the raw image only into a single pixel.
			if (ScreenGamma.needsCorrection) {
				g.drawImage(img, 0, 0, 1, 1, this);
				g.drawImage(ScreenGamma.correctImage(imgData), 0, 0, scaled(imgData.box.width), scaled(imgData.box.height), this);
			} else
				g.drawImage(img, 0, 0, scaled(imgData.box.width), scaled(imgData.box.height), this);

			if (settings.displayOptions && !optionsString.isEmpty()) {
				g.setColor(Color.RED);
				g.drawString(GuiUtil.getGraphicsString(optionsString, GuiUtil.FONT_11, Color.RED), visibleRect.x + 10, Y += 13);
			}

			if (capture.shouldAlignImage())
				drawShiftingCorners(g);

			if (settings.cutoutImage())
				drawCutoutBox(g);

			if (roiFromMouseBox != null || roiFromPopupBox != null)
				drawRoiBox(g);

			if (settings.getCurrentProfile().isDeepsky() && settings.getProcessor().getStarTrackerBox() != null) {
				Rectangle box = settings.getProcessor().getStarTrackerBox();
				g.setColor(Color.RED.darker());
				g.drawRect(scaled(box.x), scaled(box.y), scaled(box.width), scaled(box.height));
			}

			if (isSelectingSurfaceAnchor || settings.getProcessor().getSurfaceAnchorBox() != null) {

				Rectangle box = tmpSurfaceAnchor != null ? tmpSurfaceAnchor : settings.getProcessor().getSurfaceAnchorBox();
				g.setColor(Color.RED.darker());
				g.drawRect(scaled(box.x), scaled(box.y), scaled(box.width), scaled(box.height));
				if (tmpSurfaceAnchor == null) {
					g.drawString(GuiUtil.getGraphicsString("Manual Anchor", GuiUtil.FONT_11, g.getColor()), scaled(box.x), scaled(box.y - 5));
				} else {
					g.drawString(
							GuiUtil.getGraphicsString(String.format("Drag to select anchor (%dx%d)", tmpSurfaceAnchor.width, tmpSurfaceAnchor.height), GuiUtil.FONT_11_BOLD, g.getColor()),
							scaled(box.x), scaled(box.y - 5));
				}
			}

			if (roiCoordRectangle != null)
				drawRoiCoord(g);

			if (capture.showAlignmentBox())
				drawBlobs(g);

			if (settings.showHistogram) {
				// The camera panel's histogram is refreshed only when a new frame flagged it;
				// clearing the flag keeps later repaints from repeating the update.
				if (imgData.updateHistogram) {
					parent.getCamPanel().updateHistogram();
					imgData.updateHistogram = false;
				}

				if (settings.showHistoInPreview) {
					if (settings.showFullHistogram)
						drawHistogram(g);
					else
						drawHistogramBar(g);
				}

				// RGB centres are drawn only in colour modes, because mono16 skips them.
				if (!settings.isMono16() && settings.adcTuning)
					drawRGBCentres(g);
			}
		}

		if (settings.showObjectInfo)
			drawEphems(g);

		if (showFocusHelp() && estimator != null)
			drawFocusHelp(g);

		if (SystemSettings.SHOW_RETICLE)
			drawReticle(g);

		if (settings.autoguide())
			drawAutoguide(g);

		if (CamWorker.ERROR_COUNT > settings.maxCamErrors)
			g.drawString(GuiUtil.getGraphicsString(Resource.getString("PanelLiveView.captureFailed"), Color.RED), visibleRect.x + 10, Y += 15);

		if (longExposureInfo != null)
			g.drawString(GuiUtil.getGraphicsString(longExposureInfo, Color.RED), visibleRect.x + 10, Y += 15);

		if (settings.displayTime && !capture.captureCancelled)
			drawTimer(g);

		// The cursor resets for the next paint and starts 25 px down when timestamps are on.
		Y = visibleRect.y + (settings.timestamp ? 25 : 0);
	}

	private boolean showFocusHelp() {
		return SystemSettings.SHOW_FOCUSHELP;
	}

	private void drawTimer(Graphics g) {
		if (settings.getCountdown() < 0)
			return;

		String info = settings.getDisplayInfo();
		if (info.isEmpty())
			return;

		Y += 15;
		g.drawString(capture.isCaptureStarted() ? GuiUtil.getGraphicsString(info, GuiUtil.FONT_HUGE, settings.currentFilter.getColor()) : GuiUtil.getGraphicsString(
				Resource.getString("PanelLiveView.captureStartsIn") + info, GuiUtil.FONT_LARGE, Color.GREEN), visibleRect.x + 10, Y += 15);
	}

	/**
	 * A scale within 5% of 1 counts as unzoomed, so the options line leaves out the zoom label.
	 */
	private boolean zoom() {
		if (scale < 0.95 || scale > 1.05)
			return true;
		else
			return false;
	}

	private void drawBlobs(Graphics g) {
		Blob blob = settings.getProcessor().getBlob();

		if (settings.getProcessor().getBlob() == null)
			return;

		Rectangle r = blob.toRectangle();
		g.setColor(Color.RED);
		g.drawRect(scaled(r.x), scaled(r.y), scaled(r.width), scaled(r.height));
	}

	/**
	 * When the ADC view has its own window, that window is only repainted. Otherwise a 160x160
	 * panel is drawn into this graphics.
	 */
	private void drawRGBCentres(Graphics2D g) {

		if (settings.adcSeparateWindow)
			getADCFrame().repaint();
		else
			ADCTuningPanel.draw(g, imgData, 160, 160, settings, settings.getADCMode());
	}

	/**
	 * Draws up to three channels as log-scaled columns in the bottom quarter of the visible area.
	 * A colour camera without full RGB shows only the first channel.
	 */
	private void drawHistogram(Graphics g) {
		try {

			int height = visibleRect.height + visibleRect.y;
			int f = (int) (visibleRect.height * 0.25);

			int length = settings.isColorCam && !settings.showHistoFullRGB ? 1 : imgData.histograms.length;

			for (int histo = 0; histo < length; histo++) {
				Histogram h = imgData.histograms[histo];

				Color color = HISTO_COLORS[histo];

				g.setColor(color);
				if (currentPixel != null && histo == 0 && currentPos != null)
					g.drawString(GuiUtil.getGraphicsString(h.getLongValueString(currentPixel, currentPos), color), visibleRect.x + 10, Y += 15);
				else
					g.drawString(GuiUtil.getGraphicsString(h.getValueString(imgData.histograms.length == 1), color), visibleRect.x + 10, Y += 15);

				for (int x = 0; x < visibleRect.width; x++) {
					// Each screen column samples one bin. For example, with a visible width of 800
					// and 256 bins, x=400 reads bin 128.
					int i = (int) (((float) x / visibleRect.width) * h.values.length);
					if (h.values[i] == 0)
						continue;

					int width = visibleRect.x + x;
					// The height is log10(count)/histoMax times a quarter of the view. For
					// example, a count of 1000 with histoMax 4 and f 150 gives 3/4*150 = 112 px.
					int heightItem = (int) (Math.log10(h.values[i]) / h.histoMax * f);
					g.drawLine(width, height, width, height - heightItem);
				}
			}

			// A signal-to-noise value below 2 is shown in red.
			if (settings.useHistoNoise && imgData.histograms[0].dev != 0) {
				double dev = imgData.histograms[0].dev;
				g.drawString(GuiUtil.getGraphicsString("S/N: " + String.format("%.2f", dev), dev < 2 ? Color.RED : Color.WHITE), visibleRect.x + 10, Y += 15);
			}

			// Filter markers are placed at each filter's saved histogram ratio, with labels
			// stacked 10 px apart upward. The current filter and filters without a colour or ratio
			// are skipped.
			height -= f;
			int i = 0;
			for (Filter filter : settings.getFilters()) {
				Color c = filter.getColor();
				if (c == null || filter.getHistoRatio() == 0 || filter == settings.currentFilter)
					continue;

				int x = (int) (filter.getHistoRatio() * visibleRect.width);
				g.setColor(c);
				g.drawString(GuiUtil.getGraphicsString(filter.getNameAndHisto(), GuiUtil.FONT_11, c), x - 5, height - 5 - i);
				g.drawLine(x, height + f, x, height);
				i += 10;
			}

		} catch (ArrayIndexOutOfBoundsException aex) {
			Y += 30;
		} catch (Exception e) {
			Y += 30;

			Log.logError("draw histogramm", e);
		}
	}

	/**
	 * Draws a 15 px strip at the bottom of the view: one 15 px bar, or three 5 px bars in colour,
	 * each as long as its channel's ratio percent. For example, ratio 40 over 800 px gives 320 px.
	 */
	private void drawHistogramBar(Graphics g) {

		try {

			int height2 = visibleRect.height + visibleRect.y;

			g.setColor(HISTO_BAR_BG);
			g.fillRect(visibleRect.x, height2 - 15, visibleRect.width, 15);

			int length = settings.showColorHistogram() ? 3 : 1;

			// The background strip is already painted when this returns, so a colour mode that has
			// fewer than three histograms shows an empty bar.
			if (imgData.histograms.length < length)
				return;

			int barHeight = length == 1 ? 15 : 5;
			int barHeightStart = height2 - 15;

			for (int histo = 0; histo < length; histo++) {
				Histogram h = imgData.histograms[histo];
				Color color = HISTO_COLORS[histo];

				if (currentPixel != null && histo == 0 && currentPos != null)
					g.drawString(GuiUtil.getGraphicsString(h.getLongValueString(currentPixel, currentPos), color), visibleRect.x + 10, Y += 15);
				else
					g.drawString(GuiUtil.getGraphicsString(h.getValueString(imgData.histograms.length == 1), color), visibleRect.x + 10, Y += 15);

				g.setColor(color);
				g.fillRect(visibleRect.x, barHeightStart, (int) ((h.ratio / 100f) * visibleRect.width), barHeight);
				barHeightStart += barHeight;
			}

			if (settings.useHistoNoise && imgData.histograms[0].dev != 0) {
				double dev = imgData.histograms[0].dev;
				g.drawString(GuiUtil.getGraphicsString("S/N: " + String.format("%.2f", dev), dev < 2 ? Color.RED : Color.WHITE), visibleRect.x + 10, Y += 15);
			}

			g.setColor(Color.BLACK);
			// Ticks and labels are drawn at 10% to 90% of the visible width.
			for (int i = 1; i < 10; i++) {
				int pos = visibleRect.x + (visibleRect.width / 10) * i;
				g.drawLine(pos, height2 - 15, pos, height2 - 13);
				g.drawString(GuiUtil.getGraphicsString(i * 10 + "", GuiUtil.FONT_10, Color.BLACK), pos - 4, height2 - 4);
				g.drawLine(pos, height2 - 2, pos, height2);
			}

			// Filter markers are drawn as small triangles just above the strip, at each filter's
			// saved histogram ratio.
			for (Filter filter : settings.getFilters()) {
				Color c = filter.getColor();
				if (c == null || filter.getHistoRatio() == 0 || filter == settings.currentFilter)
					continue;

				int x = (int) (filter.getHistoRatio() * visibleRect.width) + visibleRect.x;
				g.setColor(c);
				int[] xpoints = { x, x + 5, x + 10 };
				int[] ypoints = { height2 - 21, height2 - 16, height2 - 21 };
				g.fillPolygon(xpoints, ypoints, 3);
			}

		} catch (ArrayIndexOutOfBoundsException aex) {
			Y += 30;
		} catch (Exception e) {
			Y += 30;
			Log.logError("draw histogramm", e);
		}
	}

	public void drawCutoutBox(Graphics g) {
		// An in-progress drag takes precedence over the profile's stored cutout.
		Rectangle box = cutoutBox != null ? cutoutBox : settings.getCurrentProfile().getCutoutBox();
		if (box == null)
			return;

		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(scaled(box.x), scaled(box.y), scaled(box.width), scaled(box.height));
		g.drawString(GuiUtil.getGraphicsString(String.format(Resource.getString("PanelLiveView.cutOutValue", String.valueOf(box.width), String.valueOf(box.height))), GuiUtil.FONT_10,
				Color.LIGHT_GRAY), scaled(box.x + 5), scaled(box.y + 12));
	}

	public void drawRoiBox(Graphics g) {
		// A mouse-dragged ROI takes precedence over a pending popup ROI.
		Rectangle box = roiFromMouseBox != null ? roiFromMouseBox : roiFromPopupBox;
		if (box == null)
			return;

		g.setColor(Color.RED);
		g.drawRect(scaled(box.x), scaled(box.y), scaled(box.width), scaled(box.height));
		g.drawString(GuiUtil.getGraphicsString(String.format(Resource.getString("PanelLiveView.roiValue", String.valueOf(box.width), String.valueOf(box.height))), GuiUtil.FONT_10,
				Color.LIGHT_GRAY), scaled(box.x + 5), scaled(box.y + 12));
	}

	/**
	 * Shows the camera's offset and frame size. The rectangle is cleared on the first paint more
	 * than 1200 ms after updateROICoord, so it can stay visible longer if no repaint occurs.
	 */
	public void drawRoiCoord(Graphics g) {
		String offset = String.format(Resource.getString("PanelLiveView.offsetValue", CamWorker.INSTANCE.cam.getX(), CamWorker.INSTANCE.cam.getY()));
		String size = String.format(Resource.getString("PanelLiveView.sizeValue", String.valueOf(GuiUtil.width()), String.valueOf(GuiUtil.height())));

		g.setColor(Color.RED);
		g.drawRect(scaled(roiCoordRectangle.x), scaled(roiCoordRectangle.y), scaled(roiCoordRectangle.width), scaled(roiCoordRectangle.height));
		g.drawString(GuiUtil.getGraphicsString(offset, GuiUtil.FONT_10, Color.RED), scaled(roiCoordRectangle.x + 5), scaled(roiCoordRectangle.y + 12));
		g.drawString(GuiUtil.getGraphicsString(size, GuiUtil.FONT_10, Color.RED), scaled(roiCoordRectangle.x + 5), scaled(roiCoordRectangle.y + 22));

		if (System.currentTimeMillis() - lastROIUpdateTime > 1200)
			roiCoordRectangle = null;
	}

	/**
	 * The target cross is drawn only when no manual surface anchor is set. With a surface target,
	 * a null offset means the anchor was lost; otherwise the anchor box is drawn shifted by the
	 * offset, together with the current RA and DEC errors.
	 */
	private void drawAutoguide(Graphics g) {
		g.setColor(Color.RED);

		if (settings.autoguider != null) {

			Point target = settings.autoguider.getTargetSpot();
			int x = scaled(target.x);
			int y = scaled(target.y);
			if (settings.autoguiderShowTargetSpot && settings.getProcessor().getSurfaceAnchorBox() == null) {
				g.drawLine(x - 5, y, x + 5, y);
				g.drawLine(x, y - 5, x, y + 5);
			}

			IAutoguider.SurfaceTarget surfaceTarget = settings.autoguider.getSurfaceTarget();
			if (surfaceTarget == null)
				return;

			if (surfaceTarget.offset == null) {
				g.drawString(GuiUtil.getGraphicsString("ERROR", GuiUtil.FONT_11_BOLD, Color.RED), x - 20, y - 15);
				g.drawString(GuiUtil.getGraphicsString("Surface anchor lost", GuiUtil.FONT_11, Color.RED), x - 40, y + 20);
			} else {

				Rectangle box = new Rectangle(surfaceTarget.surfaceAnchor);
				box.setLocation(box.x + surfaceTarget.offset.x, box.y + surfaceTarget.offset.y);

				g.drawRect(scaled(box.x), scaled(box.y), scaled(box.width), scaled(box.height));

				g.drawString(GuiUtil.getGraphicsString(new StringBuilder("RA:   ").append(settings.autoguider.getError().x).toString(), GuiUtil.FONT_11, Color.RED),
						scaled(box.x + 10), scaled(box.y + 25));
				g.drawString(GuiUtil.getGraphicsString(new StringBuilder("DEC: ").append(settings.autoguider.getError().y).toString(), GuiUtil.FONT_11, Color.RED),
						scaled(box.x + 10), scaled(box.y + 40));
			}
		}
	}

	/**
	 * Marks the four corners of the blob's previous rectangle with 4 px squares, each placed at
	 * its corner point.
	 */
	public void drawShiftingCorners(Graphics g) {
		Blob b = settings.getProcessor().getBlob();
		if (b == null)
			return;

		Rectangle r = b.toRectangleOld();
		int x = scaled(r.x);
		int y = scaled(r.y);
		int w = scaled(r.width);
		int h = scaled(r.height);

		g.setColor(Color.RED);
		g.fillRect(x, y, BLOB_CORNER_SIZE, BLOB_CORNER_SIZE);
		g.fillRect(x + w, y, BLOB_CORNER_SIZE, BLOB_CORNER_SIZE);
		g.fillRect(x, y + h, BLOB_CORNER_SIZE, BLOB_CORNER_SIZE);
		g.fillRect(x + w, y + h, BLOB_CORNER_SIZE, BLOB_CORNER_SIZE);
	}

	/**
	 * Does nothing unless the target is a planet. The ephemerides are computed for the visible
	 * width, and the moon diagram is drawn only when orbits are present.
	 */
	public void drawEphems(Graphics g) {
		Ephemerides ephem = settings.getEphemerides();

		if (ephem == null || !ephem.isPlanet())
			return;

		ephem.calculate(imgData, visibleRect.width);

		if (ephem.getEphemString().isEmpty())
			return;

		g.drawString(GuiUtil.getGraphicsString(ephem.getEphemString(), INFO_COLOR), visibleRect.x + 10, Y += 15);
		g.drawString(GuiUtil.getGraphicsString(ephem.getResolutionString(), INFO_COLOR), visibleRect.x + 10, Y += 15);

		if (ephem.getOrbits() != null)
			drawJupiterMoons(ephem, g);
	}

	/**
	 * The planet is a 15 px disc centred in the visible width. Moons are placed at the orbit X
	 * offsets from the left edge of the visible area. The loop reads exactly four entries,
	 * matching the four MOON_COLORS.
	 */
	public void drawJupiterMoons(Ephemerides e, Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int w = visibleRect.width;
		int offset = visibleRect.x;
		int y = Y + 10;
		int jupDia = 15;
		int moonDia = 4;

		g.setColor(Color.LIGHT_GRAY);
		g.fillOval(offset + (w / 2 - jupDia / 2), y - jupDia / 2, jupDia, jupDia);

		for (int i = 0; i < 4; i++) {
			g.setColor(MOON_COLORS[i]);
			int x = (int) e.getOrbits().X[i];
			g.fillOval(offset + x, y - moonDia / 2, 3, 3);
			g.drawString(GuiUtil.getGraphicsString(e.getOrbits().Names[i], MOON_COLORS[i]), offset + x, y + 20);
		}
	}

	/**
	 * The estimator runs on every paint; only when it reports ready is its averaged value pushed
	 * into the history. The first such value becomes the baseline. focusDots exists only after
	 * toggleFocusHelp, which is also the only place estimator is set.
	 */
	public void drawFocusHelp(Graphics g) {
		if (estimator == null)
			return;

		estimator.computeFocus(imgData);
		if (fwhmWindow != null && fwhmWindow.isVisible()) fwhmWindow.repaint();

		double scale = 1;
		int v = focusDots.length == 0 ? 0 : focusDots[focusDots.length - 1];

		if (estimator.isReady()) {
			v = ((AbstractFocusHelper) estimator).getAvgValueAndReset();
			addFocusDot(v);

			if (focusStart == -1)
				focusStart = v;
		}

		// Sharpness is relative to the baseline: baseline 200 and value 250 give 125%.
		int t = (int) (((float) v / (float) focusStart) * 100);
		g.setColor(Color.RED);
		g.drawString(GuiUtil.getGraphicsString(Resource.getString("PanelLiveView.sharpnessValue", t), Color.WHITE), visibleRect.x + 10, Y += 15);

		Point lastDot = null;
		Point maxDot = new Point(0, 0);

		for (int i = 0; i < focusDots.length; i++) {
			int value = focusDots[i];
			if (value != 0) {
				int x = scaled(i);
				// Each value is plotted at x = scaled(index), offset from mid-height by its
				// relative change times the image height. For example, value 250 with baseline 200
				// and height 960 gives 480 - 0.25*960 = 240.
				int y = scaled(imgData.box.height / 2 - (int) (((value - focusStart) / (float) focusStart) * imgData.box.height * scale));

				if (lastDot == null)
					g.drawLine(x, y, x, y);
				else
					g.drawLine(lastDot.x, lastDot.y, x, y);

				lastDot = new Point(x, y);

				// The highest value is labelled with its percentage above its point.
				if (value > maxDot.y)
					maxDot = new Point(x, value);
			}
		}

		if (maxDot != null) {
			t = (int) (((float) maxDot.y / (float) focusStart) * 100);
			int y = scaled(imgData.box.height / 2 - (int) (((maxDot.y - focusStart) / (float) focusStart) * imgData.box.height * scale)) - 5;
			g.drawString(GuiUtil.getGraphicsString(t + "%", Color.RED), maxDot.x, y);
		}

	}

	public void drawReticle(Graphics g) {
		// The centre is the middle of the visible area shifted by the stored offset, with height
		// used for x and width for y, mirroring how mouseDragged stores them.
		int x = visibleRect.x + visibleRect.width / 2 + settings.getCrosshairOffset().height;
		int y = visibleRect.y + visibleRect.height / 2 + settings.getCrosshairOffset().width;
		int width = visibleRect.width;
		int height = visibleRect.height;

		g.setColor(Color.RED);

		int minDiam = -1;
		for (int i = 0; i < settings.reticles.length; i++) {
			int diam = settings.reticles[i];

			if (diam == 0)
				continue;

			// The cross lines stop at the radius of the first nonzero reticle diameter, leaving a
			// gap. With no diameters, minDiam stays -1 and the lines meet at the centre.
			if (minDiam == -1)
				minDiam = diam / 2;

			g.drawOval(x - diam / 2, y - diam / 2, diam, diam);
		}
		g.drawLine(visibleRect.x, y, x - minDiam, y);
		g.drawLine(x + minDiam, y, width + visibleRect.x, y);
		g.drawLine(x, visibleRect.y, x, y - minDiam);
		g.drawLine(x, y + minDiam, x, height + visibleRect.y);
	}

	/**
	 * Truncates toward zero; for example, scale 0.75 turns 101 into 75.
	 */
	private int scaled(int i) {
		return (int) (scale * i);
	}

	/**
	 * Stores the first channel's min, max and deviation in the current filter. It also stores max
	 * divided by the raw maximum, so 2048 of 4096 gives 0.5. That ratio places the filter markers
	 * in both histogram views.
	 */
	public void saveHistogramm() {
		settings.getProcessor().computeHistogram(imgData);
		Filter filter = settings.currentFilter;

		if (filter != null && imgData.histograms.length > 0) {
			filter.setCamName(settings.getCamName());
			filter.setHistoMin(imgData.histograms[0].min);
			filter.setHistoMax(imgData.histograms[0].max);
			filter.setSNRatio(imgData.histograms[0].dev);
			filter.setHistoRatio((float) imgData.histograms[0].max / ImageUtil.getRawMaxValue());
		}

	}

	/**
	 * The FWHM case opens its window and then continues into default, so the on-panel estimator is
	 * the focal-length one in that case too. The history is resized to half the image width and
	 * the baseline is cleared, so imgData must be set before this is called.
	 */
	public void toggleFocusHelp() {
		if (fwhmWindow != null) fwhmWindow.setVisible(false);
		switch (settings.focusEstimatorType) {
		case DIAMETER:
			estimator = new FocalLengthFocusEstimator();
			break;
		case EXTENT:
			estimator = new ExtentFocusEstimator();
			break;
		case COMBINED:
			estimator = new CombindedFocusEstimator();
			break;
		case FWHM:
			// The FWHM history is plotted in its own window, beside the diameter curve.
			if (fwhmWindow == null) fwhmWindow = new FocusHelpUI();
			fwhmWindow.setImageData(imgData);
			fwhmWindow.setVisible(SystemSettings.SHOW_FOCUSHELP);
		default:
			estimator = new FocalLengthFocusEstimator();
			break;
		}

		focusDots = new int[imgData.box.width / 2];
		focusStart = -1;
	}

	/**
	 * Shifts every value one place left and puts the new value last; the oldest value is dropped.
	 */
	private void addFocusDot(int v) {
		for (int i = 1; i < focusDots.length; i++)
			focusDots[i - 1] = focusDots[i];

		focusDots[focusDots.length - 1] = v;
	}

	public float getScale() {
		return scale;
	}

	public void verticalScroll() {
		updateGuiderPanelLocation();
	}

	public void horizontalScroll() {
		updateGuiderPanelLocation();
	}

	/**
	 * The panel is visible only when autoguiding is enabled and an autoguider exists. The panel is
	 * added as a listener on the current autoguider each time this runs.
	 */
	public void autoguiderChanged() {
		if (guiderPanel != null) {
			guiderPanel.setVisible(settings.useAutoguider && settings.autoguider != null);
			guiderPanel.deselectButtons();

			if (settings.autoguider != null)
				settings.autoguider.addListener(guiderPanel);
		}
	}

	public Rectangle getImgBox() {
		return imgData == null ? null : imgData.box;
	}

	/**
	 * Only a non-null message triggers a repaint; a cleared message disappears on the next
	 * repaint.
	 */
	public void setLongExposureInfo(String string) {
		longExposureInfo = string;
		if (string != null)
			repaint();
	}

	/**
	 * Builds the line of active options, separated by four spaces, that paintFrame draws when
	 * displayOptions is on. The camera panel's histogram is then refreshed.
	 */
	public void optionsChanged() {
		StringBuffer sb = new StringBuffer();

		String sep = "    ";

		if (zoom())
			sb.append(Resource.getString("PanelLiveView.zoomValue", (int) (scale * 100))).append(sep);

		if (settings.autoguide() && settings.autoguider != null)
			sb.append(Resource.getString("PanelLiveView.autoguide")).append(sep);

		if (capture.autoAlign())
			sb.append(Resource.getString("PanelLiveView.align")).append(sep);

		if (settings.cutoutImage())
			sb.append(Resource.getString("PanelLiveView.cutout")).append(sep);

		if (settings.getProcessor().useDarkFrame())
			sb.append(settings.getProcessor().getDarkFrame() != null ? settings.getProcessor().getDarkFrame().getOptionsString() : Resource.getString("PanelLiveView.dark")).append(sep);

		if (settings.getProcessor().useFlatField())
			sb.append(settings.getProcessor().getFlatField() != null ? settings.getProcessor().getFlatField().getOptionsString() : Resource.getString("PanelLiveView.flat")).append(sep);

		if (settings.isDebayer())
			sb.append(Resource.getString("PanelLiveView.debayer")).append(sep);

		if (showFocusHelp())
			sb.append(Resource.getString("PanelLiveView.focusHelp")).append(sep);

		if (settings.flipX)
			sb.append(Resource.getString("PanelLiveView.flipX")).append(sep);

		if (settings.flipY)
			sb.append(Resource.getString("PanelLiveView.flipY")).append(sep);

		if (settings.autoCaptureTimer != null)
			sb.append(String.format("AutoCapture: %s", settings.autoCaptureTimer.getTimeDiffString())).append(sep);

		optionsString = sb.toString();
		parent.getCamPanel().updateHistogram();
	}

	/**
	 * Maps the current ROI into the frame relative to the largest area the ROI can move over. For
	 * example, width 640 over a maximum of 1280 gives factor 0.5, so w is 320 and an x offset of
	 * 200 becomes 100.
	 */
	public void updateROICoord(IFireCam cam) {
		Rectangle max = cam.getMaxSize4ROIMoving();

		double factorX = ((double) GuiUtil.width()) / max.width;
		double factorY = ((double) GuiUtil.height()) / max.height;

		int w = (int) (GuiUtil.width() * factorX);
		int h = (int) (GuiUtil.height() * factorY);

		int x = (int) (cam.getX() * factorX);
		int y = (int) (cam.getY() * factorY);

		roiCoordRectangle = new Rectangle(x, y, w, h);
		lastROIUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing without a blob or with a zero diameter. Otherwise it blackens the whole scaled
	 * image and clips to a circle of the profile's diameter around the blob centre. The clip stays
	 * set for the rest of this paint.
	 */
	private void setNoiseMask(Graphics2D g) {

		Blob b = settings.getProcessor().getBlob();
		if (b == null || settings.getCurrentProfile().getNoiseMaskDiam() == 0)
			return;

		g.setColor(Color.black);
		g.fillRect(0, 0, scaled(imgData.box.width), scaled(imgData.box.height));

		int diam = scaled(settings.getCurrentProfile().getNoiseMaskDiam());

		noiseMask.height = diam;
		noiseMask.width = diam;

		noiseMask.x = scaled(b.getCentreX()) - diam / 2;
		noiseMask.y = scaled(b.getCentreY()) - diam / 2;

		g.setClip(noiseMask);

	}

	public void updateSlewDirection() {
		if (guiderPanel != null)
			guiderPanel.updateSlewDirection();
	}

	/**
	 * Lists the camera's default ROIs and, if any exist, the custom ROIs that fit its maximum
	 * size. A size that fits inside the current frame starts popup placement at the right-click
	 * point, which a left click confirms. Any other size is applied directly.
	 */
	private JPopupMenu createPopupMenu() {
		final JPopupMenu menu = new JPopupMenu();

		PopupGroup panelROI = new PopupGroup(Resource.getString("CameraPanel.defaultROI"), menu, 10);
		for (Rectangle roi : CamWorker.getCam().getDefaultROIs()) {
			final Rectangle r = roi;
			JButton b = new JButton(r.width + "x" + r.height, Images.ROI_BIG);
			b.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (settings.getCurrentSize().contains(r)) {
						// The default ROI is copied, so placing it does not change the camera's
						// list.
						Rectangle box = new Rectangle(r);
						if (rightClickPoint != null) {
							Point p = getSaveClickPoint(rightClickPoint);
							box.x = p.x;
							box.y = p.y;
						}

						roiFromPopupBox = box;
					} else
						parent.getCamPanel().setImageSize(r);

					menu.setVisible(false);
				}
			});

			panelROI.addButton(b);
		}
		panelROI.addToMenu(menu);

		List<Rectangle> customROIs = CamHelper.getCustomROIs(CamWorker.getCam().getMaxSize());
		if (!customROIs.isEmpty()) {
			PopupGroup panelCustomROI = new PopupGroup(Resource.getString("CameraPanel.customROI"), menu, 10);
			for (Rectangle roi : customROIs) {
				final Rectangle r = roi;
				JButton b = new JButton(r.width + "x" + r.height, Images.ROI_BIG);
				b.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (settings.getCurrentSize().contains(r)) {
							// The custom ROI rectangle itself is moved, so its new position stays
							// in this menu's rectangle until the menu is rebuilt.
							if (rightClickPoint != null) {
								Point p = getSaveClickPoint(rightClickPoint);
								r.x = p.x;
								r.y = p.y;
							}

							roiFromPopupBox = r;
						} else
							parent.getCamPanel().setImageSize(r);

						menu.setVisible(false);
					}
				});

				panelCustomROI.addButton(b);
			}

			panelCustomROI.addToMenu(menu);
		}

		JMenuItem closeButton = new JMenuItem(Resource.getString("SessionInfoDialog.close"), Images.CANCEL_12);
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Closing the menu also cancels a pending popup ROI.
				roiFromPopupBox = null;
				menu.setVisible(false);
			}
		});
		menu.add(new JSeparator());
		menu.add(closeButton);

		return menu;
	}

	/**
	 * The window is shown or hidden only when ADC tuning uses a separate window; otherwise it is
	 * always hidden because paintFrame draws the panel inline.
	 */
	public void toggleCalculateRGBCentres(boolean selected) {
		if (settings.adcSeparateWindow) {
			getADCFrame().storeBounds();
			getADCFrame().setVisible(selected);
		} else
			getADCFrame().setVisible(false);
	}

	/**
	 * Created on first use. Closing the window does not dispose it; it calls
	 * liveView.triggerButton for the ADC command with false.
	 */
	private ADCTuningUI getADCFrame() {
		if (adcFrame == null) {
			adcFrame = new ADCTuningUI();
			adcFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			adcFrame.addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					liveView.triggerButton(Action.Command.ADC, false);
				}
			});
		}

		return adcFrame;
	}
}
