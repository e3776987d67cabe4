/*
 * Builds the three camera task panes (image format and ROI, camera controls, capture) and ties
 * their widgets to the camera, the capture engine and the shared settings. User actions go from
 * buttons and popups into the settings, the current Filter and the camera worker. The worker
 * answers through commandDone, and the capture engine through captureStarted, captureStoped and
 * capturePaused; there the panel refreshes sliders, buffers and file naming. Per-filter camera
 * values are copied from the widgets by storeFilterValues and pushed back by adjustCameraValues,
 * so a filter or profile switch stores the outgoing values before the new ones are applied. Swing
 * timers drive RGB sequences, the long exposure countdown, the record animation and timed auto
 * capture.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecam.ASICam;
import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.FireCamException;
import de.lanlenix.firecam.FireDummyCam;
import de.lanlenix.firecam.ICaptureListener;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecam.IFireCam.Control;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.BufferedWorker;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.capture.DataConverter;
import de.lanlenix.firecapture.capture.Limit;
import de.lanlenix.firecapture.capture.RingBuffer;
import de.lanlenix.firecapture.capture.SessionInfo;
import de.lanlenix.firecapture.common.Action;
import de.lanlenix.firecapture.common.CameraValue;
import de.lanlenix.firecapture.common.FileProperties;
import de.lanlenix.firecapture.common.FileType;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.common.Settings;
import de.lanlenix.firecapture.common.Timebase;
import de.lanlenix.firecapture.filterwheel.FilterWheelHelper;
import de.lanlenix.firecapture.gui.autorun.AutorunUI;
import de.lanlenix.firecapture.gui.script.ScriptUI;
import de.lanlenix.firecapture.gui.timelapse.TimeLapseUI;
import de.lanlenix.firecapture.gui.widgets.CheckListListener;
import de.lanlenix.firecapture.gui.widgets.JProgessBarUI;
import de.lanlenix.firecapture.gui.widgets.JSplitButton;
import de.lanlenix.firecapture.gui.widgets.JSplitCheckBoxMenuItem;
import de.lanlenix.firecapture.gui.widgets.JXCheckList;
import de.lanlenix.firecapture.gui.widgets.PopupCallback;
import de.lanlenix.firecapture.gui.widgets.PopupGroup;
import de.lanlenix.firecapture.gui.widgets.SliderPanel;
import de.lanlenix.firecapture.gui.widgets.TaskPane;
import de.lanlenix.firecapture.gui.widgets.TextField;
import de.lanlenix.firecapture.hpc.HPC;
import de.lanlenix.firecapture.image.AbstractDarkFlat;
import de.lanlenix.firecapture.image.Blob;
import de.lanlenix.firecapture.image.DarkFrame;
import de.lanlenix.firecapture.image.FlatField;
import de.lanlenix.firecapture.image.ImageData;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.plugin.IFilter;
import de.lanlenix.firecapture.preprocessing.ColorSaturationHelper;
import de.lanlenix.firecapture.profile.AutoAlign;
import de.lanlenix.firecapture.profile.CameraSettings;
import de.lanlenix.firecapture.profile.CaptureProfile;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.profile.SystemSettings.MODE;
import de.lanlenix.firecapture.util.AutoCaptureTimer;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.FitsReader;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;
import de.lanlenix.firecapture.util.Timestamp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings({"serial","unused"})
public class CameraPanel extends FirePanel implements ICaptureListener, ICamListener, ILimitListener {
	// Camera given at construction. Widgets read and write it directly, while ROI, binning,
	// timebase, FPS and video mode changes are sent through getCamWorker().
	private IFireCam cam;
	private SliderPanel panelShutter;
	private SliderPanel panelGain;
	private JTextField clipX;
	private JTextField clipY;
	private JTextField fileField;
	private JProgressBar limitProgressBar;
	private JButton startCapture;
	private JButton stopCapture;
	private JButton pauseCapture;
	private JButton emergencyCapture;
	private FireCapture owner;
	private JSplitButton clipButton;
	private SliderPanel panelGamma;
	// Frame rate shown on fpsButton. It is only set for cameras with fixed FPS: from the camera at
	// start, from the popup, from the filter's stored value, or from a sync after a camera
	// command.
	private int currentFPS;
	private SettingsPanel settingsPanel;
	private JPanel roiPanel;
	private JRadioButton rdbtnMaxSize;
	private JRadioButton rdbtnSize;
	private JCheckBox chckbxVideoMode;
	// Repeating timer of the RGB sequence. startTimer starts it after a capture stops, and
	// captureStarted or privStopCapture stop it. Each tick clicks the start button.
	private Timer timer;
	// Ticks once a second while the long exposure timebase is active, to show the seconds left
	// until the next frame.
	private Timer longExposureTimer;
	private JCheckBox chckbxBinning;
	private DataPanel dataPanel;
	private TaskPane imageTaskPane;
	private TaskPane controlTaskPane;
	private JPopupMenu controlMenu;
	private JSplitButton profilesButton;
	private JSplitButton timebaseButton;
	private OptionsPanel optionsPanel;
	// Where the mouse was last pressed on the additional controls button. The press comes before
	// the click's action fires on release, so the control menu can open at this point.
	protected Point lastClickLocation;
	private TaskPane captureTaskPane;
	private JSplitButton formatsButton;
	private JSplitButton limitButton;
	private JSplitButton filterButton;
	private JSplitButton captureOptionsButton;
	private PreProcessingPanel preProcessingPanel;
	private FocuserPanel focuserPanel;
	private HistogramPanel histogramPanel;
	private TemperaturePanel temperaturePanel;
	// Timebase the panel treats as active, or null when the camera has no timebases. It is written
	// by the timebase popup, timebaseChanged and doneTimebase, and read by storeFilterValues and
	// moveSlider.
	Timebase currentTimeBase;
	private JButton autorunButton;
	private JSplitButton fpsButton;
	private JPanel profilePanel;
	// Created lazily by getAnimateTimer. It runs once a second during a capture when the visual
	// gimmick is on.
	private Timer animateTimer;
	// Ticks the RGB timer spent waiting for a moving filter wheel; startTimer and stopTimer reset
	// it.
	private int wheelWaitRuns;
	// Camera offset saved by setMaxImageSize before the size changes, so doneROI can scroll the
	// live view back to it after a switch to full size.
	private Point lastROIOffset;
	// Set by centerROIPlanet so that the next doneROI also updates the ROI coordinates in the live
	// view; doneROI clears it again.
	private boolean showROIInPreview;
	// Cleared by the first frame that fits the view to screen, so this fit happens once unless
	// alwaysFitToScreen is set.
	private boolean firstStart = true;
	// The script chosen as autostart script runs once, in the script window opened after the first frame.
	private boolean runAutostartScript = true;
	// Plugin filters that were selected before RGB centre calculation was switched on; they are
	// restored when it is switched off.
	private List<IFilter> previousFilters = new ArrayList<IFilter>();
	// Sliders of the controls the user chose to show in the control pane (eye checkbox).
	private List<SliderPanel> additionalControlPanels = new ArrayList<SliderPanel>();
	// Visible plugin filter, saved together with previousFilters.
	private IFilter previousVisibleFilter;
	private JPanel binPanel;
	private JLabel bin2xLabel;
	// Offers the factors from Bin 2x up to the camera's maximum. It is only filled when the camera
	// bins higher than 2.
	private JComboBox<String> binComboBox;
	
	// Order matters. The panes and sub-panels must exist before setFilter and setFileType touch
	// their buttons, and the camera listener is added last, so commandDone is not called before
	// all widgets exist.
	public CameraPanel(FireCapture frame, IFireCam camera) {
		this.owner = frame;
		this.cam = camera;
		// capture and settings are inherited fields. Registering here routes captureStarted,
		// captureStoped and capturePaused to this panel.
		this.capture.addCaptureListener(this);

		initImageTaskPane();
		initControlTaskPane();
		initCaptureTaskPane();

		dataPanel = new DataPanel(frame);
		histogramPanel = new HistogramPanel(frame);
		optionsPanel = new OptionsPanel(owner);
		focuserPanel = new FocuserPanel(owner);
		focuserPanel.setVisible(false);
		temperaturePanel = new TemperaturePanel(frame);
		// Temperature polling starts at once; dispose later writes the temperature file.
		temperaturePanel.startUpdate();
		
		settingsPanel = new SettingsPanel(owner);
		preProcessingPanel = new PreProcessingPanel(owner);
		
		initWidgets();
		initCaptureTimer();

		// Applies the current filter to the new widgets. storeValues is false because the widgets
		// hold no user values yet.
		setFilter(settings.currentFilter, settings.currentFilter, false);
		
		// Sends the camera's present shutter to the current filter and to the capture statistics.
		shutterChanged(cam.getShutter());
		setFileType(settings.currentFileType);
		
		getCamWorker().addCamListener(this);
	}

	// Builds the capture pane: the name field or limit progress on row 1, the profile and filter
	// buttons on row 3, the limit, format and snapshot buttons on row 5, and start, pause and stop
	// on row 7. Each drop-down button fills its popup in a callback, so the lists are built from
	// the settings at that moment.
	private void initCaptureTaskPane() {
		captureTaskPane = new TaskPane(TaskPane.PaneType.Capture, this);
		// The button row height scales with the icon size. A factor of 1.5 gives 24 dlu; the cast
		// truncates, so 1.3 gives 20.8 and then 20.
		int height = (int) ((16.0 * settings.iconSizeFactor));
		captureTaskPane.setLayout(new FormLayout(new ColumnSpec[] {	ColumnSpec.decode("fill:default:grow(1.0)"),
																	FormFactory.RELATED_GAP_COLSPEC,
																	ColumnSpec.decode("30dlu"),
																	FormFactory.RELATED_GAP_COLSPEC,
																	ColumnSpec.decode("30dlu"),
																	FormFactory.RELATED_GAP_COLSPEC,
																	FormFactory.DEFAULT_COLSPEC,	},
									new RowSpec[] {	FormFactory.DEFAULT_ROWSPEC,
													FormFactory.NARROW_LINE_GAP_ROWSPEC,
													FormFactory.DEFAULT_ROWSPEC,
													FormFactory.NARROW_LINE_GAP_ROWSPEC,
													FormFactory.DEFAULT_ROWSPEC,
													FormFactory.NARROW_LINE_GAP_ROWSPEC,
													RowSpec.decode("fill:"+height+"dlu"),
													FormFactory.NARROW_LINE_GAP_ROWSPEC,	}));
		// The snapshot button appears only when ring buffer snapshots are on and the button is
		// wanted. Otherwise the format button also takes its column.
		boolean useSnapshot = settings.useEmergencySnapshot && settings.showSnapshotButton;
		
		profilePanel = new JPanel();
		profilePanel.setLayout(new FormLayout(new ColumnSpec[] {
											ColumnSpec.decode("fill:default:grow(1.0)"),
											FormFactory.RELATED_GAP_COLSPEC,
											ColumnSpec.decode("fill:default:grow(1.0)")},
								new RowSpec[] {
											FormFactory.DEFAULT_ROWSPEC}));

		// Picking a profile runs setProfile, which returns at once if the same profile is picked
		// again.
		profilesButton = new JSplitButton(settings.getCurrentProfile().getName(), settings.getCurrentProfile().getIcon());
		profilesButton.setToolTipText(Resource.getString("CameraPanel.selectNewProfile"));
		profilesButton.setAlwaysDropDown(true);
		profilesButton.setPopupCallback(new PopupCallback() {
				public void createPopup(JPopupMenu menu) {
					PopupGroup panelProfiles = new PopupGroup(Resource.getString("CameraPanel.avProfiles"), menu);
					for (final CaptureProfile profile : settings.getCaptureProfiles()) {
						JButton b = new JButton(profile.getName(), profile.getBigIcon());
						b.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									CameraPanel.this.setProfile(profile);
								}
							});
						panelProfiles.addButton(b);
					}
					panelProfiles.addToMenu(menu);
					
					JMenuItem editProfileButton = new JMenuItem(Resource.getString("CameraPanel.editProfiles"), Images.EDIT_PROFILE);
					editProfileButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								OptionsDialog.open(Settings.Profiles);
							}
						});
					menu.add(editProfileButton);
				}
			});
		
		// The popup lists every available filter. A pick goes through filterChanged, so the
		// outgoing filter's values are stored.
		filterButton = new JSplitButton(settings.currentFilter.getName(), settings.currentFilter.getIcon());
		filterButton.setToolTipText(Resource.getString("CameraPanel.selectNewFilter"));
		filterButton.setAlwaysDropDown(true);
		filterButton.setPopupCallback(new PopupCallback() {
			public void createPopup(JPopupMenu menu) {
				PopupGroup panelFilter = new PopupGroup(Resource.getString("CameraPanel.filters"), menu);
				for (final Filter f : Filter.getAvailableFilters()) {
					JButton b = new JButton(f.getName(), f.getBigIcon());
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							CameraPanel.this.filterChanged(f);
						}
					});
					panelFilter.addButton(b);
				}
				panelFilter.addToMenu(menu);
				
				JMenuItem editFiltersItem = new JMenuItem(Resource.getString("CameraPanel.editFilters"), Images.EDIT_PROFILE);
				editFiltersItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						OptionsDialog.open(Settings.Filters);
					}
				});
				menu.add(editFiltersItem);
				
				// The filter wheel entry is offered only while no filter wheel is in use.
				if (!settings.useFilterWheel) {
					JMenuItem editWheelButton = new JMenuItem(Resource.getString("CameraPanel.editWheel"), Images.WHEEL);
					editWheelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							OptionsDialog.open(Settings.FilterWheel);
						}
					});
					menu.add(editWheelButton);
				}
			}
		});
		
		profilePanel.add(profilesButton, new CellConstraints(1, 1));
		profilePanel.add(filterButton, new CellConstraints(3, 1));
		
		captureTaskPane.add(profilePanel, new CellConstraints(1, 3,7, 1));
		
		
		formatsButton = new JSplitButton(settings.currentFileType.toString(), null);
		formatsButton.setToolTipText(Resource.getString("CameraPanel.selectFiletype"));
		formatsButton.setAlwaysDropDown(true);
		formatsButton.setPopupCallback(new PopupCallback() {
				public void createPopup(JPopupMenu menu) {

					// Sorts the types allowed for the current bit depth into three groups.
					// SER_GZIP is checked first, so it lands in the experimental group whatever
					// isStream returns.
					List<FileType> videoTypes = new ArrayList<FileType>();
					List<FileType> imageTypes = new ArrayList<FileType>();
					List<FileType> experimentalTypes = new ArrayList<FileType>();
					for (FileType t : getFileTypes()) {
						if (t == FileType.SER_GZIP) { experimentalTypes.add(t); }
						else if (t.isStream()) { videoTypes.add(t); } 
						else { imageTypes.add(t); }
					}
					
					//video file types
					if (!videoTypes.isEmpty()) {
						PopupGroup videoPanel = new PopupGroup(Resource.getString("CameraPanel.videoFileTypes"), menu);
						for (final FileType t : videoTypes) {
							JButton b = new JButton(t.toString(), t.getBigIcon());
							b.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									setFileType(t);
								}
							});
							videoPanel.addButton(b);
						}
						videoPanel.addToMenu(menu);
					}
					
					//image file types
					if (!imageTypes.isEmpty()) {
						// A separator is needed only when the video group is shown above.
						if (!videoTypes.isEmpty()) {
							menu.addSeparator();
						}
						PopupGroup imagePanel = new PopupGroup(Resource.getString("CameraPanel.imageFileTypes"), menu);
						for (final FileType t : imageTypes) {
							JButton b = new JButton(t.toString(), t.getBigIcon());
							b.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									setFileType(t);
								}
							});
							imagePanel.addButton(b);
						}
						imagePanel.addToMenu(menu);
						
						// The zip option is shown only when image types are listed, and it writes
						// settings.zipData directly.
						final JCheckBoxMenuItem chckbxZip = new JSplitCheckBoxMenuItem(Resource.getString("OptionsDialog.zipFiles"));
						chckbxZip.setSelected(settings.zipData);
						chckbxZip.addActionListener(new ActionListener() {
							
							public void actionPerformed(ActionEvent e) {
								settings.zipData = chckbxZip.isSelected();
								
							}
						});
						menu.add(chckbxZip);
					}
					
					//experimental file types
					if (!experimentalTypes.isEmpty()) {
						menu.addSeparator();
						PopupGroup expPanel = new PopupGroup(Resource.getString("CameraPanel.experimentalFileTypes")+" ", menu);
						for (final FileType t : experimentalTypes) {
							JButton b = new JButton(t.toString(), t.getBigIcon());
							b.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									setFileType(t);
									// Picking SER_GZIP also shows the SER_GZIP info of SkipDialog.
									if (t == FileType.SER_GZIP) {
										SkipDialog.show(GuiUtil.getRoot(), SkipDialog.SER_GZIP_INFO);
									}
								}
							});
							expPanel.addButton(b);
						}
						expPanel.addToMenu(menu);
					}
				}
			});
		
		// Spans one column next to the snapshot button, or three columns (5 to 7) when that button
		// is hidden. emergencySnapshotChanged switches this later.
		captureTaskPane.add(formatsButton, new CellConstraints(5, 5, useSnapshot? 1 : 3, 1));
		
		limitButton = new JSplitButton(getFilter().getLimitString(), null);
		limitButton.setToolTipText(Resource.getString("CameraPanel.setLimit"));
		limitButton.setAlwaysDropDown(true);
		limitButton.setPopupCallback(new PopupCallback() {
			public void createPopup(JPopupMenu menu) {

				PopupGroup panelNoLimit = new PopupGroup(Resource.getString("CameraPanel.none"), menu);
				
				JButton noLimitButton = new JButton(Resource.getString("CameraPanel.noLimit"), Images.LIMIT_NONE);
				noLimitButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A null limit removes the current filter's limit, and the button text is
						// read back through getLimitString.
						getFilter().setLimit(null);
						limitButton.setText(getFilter().getLimitString());
					}
				});
				
				panelNoLimit.addButton(noLimitButton);
				panelNoLimit.addToMenu(menu);
				
				menu.addSeparator();
				
				// The custom limit panel is built before the preset buttons because their actions
				// read its RGB checkbox when clicked.
				final CreateLimitPanel limitPanel = new CreateLimitPanel(CameraPanel.this, menu, true);
				
				PopupGroup panelDefaultLimit = new PopupGroup(Resource.getString("CameraPanel.defaultLimits"), menu, 10);
				for (Limit limit : Limit.DEFAULT_LIMITS) {
					JButton b = new JButton(limit.getDisplayString(), limit.getBigIcon());
					final Limit l = limit;
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							setNewLimit(l, limitPanel.isRGBSelected(), false);
						}
					});
					panelDefaultLimit.addButton(b);
				}
				panelDefaultLimit.addToMenu(menu);
				
				
				menu.addSeparator();
				
				if (!settings.getCustomLimits().isEmpty()) {
					PopupGroup panelCustomLimit = new PopupGroup(Resource.getString("CameraPanel.customLimits"), menu, 10);
					for (Limit limit : settings.getCustomLimits()) {
						JButton b = new JButton(limit.getDisplayString(), limit.getBigIcon());
						final Limit l = limit;
						b.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								setNewLimit(l, limitPanel.isRGBSelected(), false);
							}
						});
						panelCustomLimit.addButton(b);
					}
					panelCustomLimit.addToMenu(menu);
					
					JMenuItem item = new JMenuItem(Resource.getString("CameraPanel.clearCustomLimits"));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Clears every custom limit, using a copy of the list from
							// SystemSettings.getCurrent().
							settings.getCustomLimits().removeAll(new ArrayList<Limit>(SystemSettings.getCurrent().getCustomLimits()));
						}
					});
					menu.add(item);
					
					menu.addSeparator();
				}
				menu.add(limitPanel);
				
				// Shown only for RGB sequences on an RGB filter. It clears the current filter's
				// limit and the limit of every RGB filter.
				if (settings.useRgbSequence && getFilter().isRGB()) {
					menu.addSeparator();
					JMenuItem rgbPresets = new JMenuItem(Resource.getString("CameraPanel.removeRGBLimits"));
					rgbPresets.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							getFilter().setLimit(null);
							limitButton.setText(getFilter().getLimitString());
							for (Filter filter : Filter.getRGBFilters()) {
								filter.setLimit(null);
							}
						}
					});
					menu.add(rgbPresets);
				}
				
				JPanel p = new JPanel();
				menu.add(p);
			}			
		});
		
		captureTaskPane.add(limitButton, new CellConstraints(1, 5, 3, 1));
		
		// Covers rows 3 to 7 across all columns. setRunMode shows it in place of the capture
		// buttons while autorun, time lapse or a script runs. It stays disabled, so its disabled
		// icon is what setRecordIcon animates.
		autorunButton = new JButton(Resource.getString("CameraPanel.autorunInProgress"), Images.AUTORUN);
		autorunButton.setVisible(false);
		autorunButton.setEnabled(false);
		autorunButton.setIconTextGap(10);
		autorunButton.setFont(autorunButton.getFont().deriveFont(Font.BOLD));
		captureTaskPane.add(autorunButton, new CellConstraints(1, 3, 7, 5, CellConstraints.FILL, CellConstraints.FILL));
		
		emergencyCapture = new JButton("", Images.SNAPSHOT);
		emergencyCapture.setVisible(useSnapshot);
		emergencyCapture.setToolTipText(Resource.getString("CameraPanel.ringBufferSnapshot"));
		emergencyCapture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				forceSnapshot();
			}
		});
		captureTaskPane.add(emergencyCapture, new CellConstraints(7, 5));
		
		startCapture = new JButton("", Images.START_CAPTURE);
		startCapture.setToolTipText(Resource.getString("CameraPanel.startCapture"));
		startCapture.setVerticalTextPosition(SwingConstants.CENTER);
		startCapture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// privStartCapture also resumes a paused capture.
				privStartCapture();
			}
		});
		captureTaskPane.add(startCapture, new CellConstraints(1, 7, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
		
		pauseCapture = new JButton("", Images.PAUSE_CAPTURE);
		pauseCapture.setToolTipText(Resource.getString("CameraPanel.pauseCapture"));
		pauseCapture.setEnabled(false);
		pauseCapture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pauseCapture();
			}
		});
		captureTaskPane.add(pauseCapture, new CellConstraints(3, 7));
		
		stopCapture = new JButton("", Images.STOP_CAPTURE);
		stopCapture.setToolTipText(Resource.getString("CameraPanel.stopCapture"));
		stopCapture.setEnabled(false);
		stopCapture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				privStopCapture();
			}
		});
		captureTaskPane.add(stopCapture, new CellConstraints(5, 7, 3, 1));
		
		fileField = new TextField();
		fileField.setHorizontalAlignment(SwingConstants.LEFT);
		// Typed characters that FileUtil rejects are consumed, so they never reach the name.
		fileField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (FileUtil.isUglyChar(e.getKeyChar())) {
					e.consume();
				}
			}
		});
		captureTaskPane.add(fileField, new CellConstraints(1, 1, 5, 1));
		// Fills the field with the name prefix.
		updateFileField();
		
		limitProgressBar = new JProgressBar();
		limitProgressBar.setUI(new JProgessBarUI());
		limitProgressBar.setBorderPainted(false);
		limitProgressBar.setStringPainted(true);
		limitProgressBar.setVisible(false);
		// Shares the name field's cell; toggleLimitProgress shows one of the two and hides the
		// other.
		captureTaskPane.add(limitProgressBar, new CellConstraints(1, 1, 5, 1));
		
		captureOptionsButton = new JSplitButton("", Images.CAPTURE_SETTINGS);
		captureOptionsButton.setToolTipText(Resource.getString("CameraPanel.toolsAndSettings"));
		captureOptionsButton.setAlwaysDropDown(true);
		captureOptionsButton.setPopupCallback(new PopupCallback() {
			public void createPopup(JPopupMenu menu) {
				PopupGroup folderPanel = new PopupGroup(Resource.getString("CameraPanel.captureOptions"), menu);
				JButton newFolderButton = new JButton(Resource.getString("CameraPanel.setFolder"), Images.NEW_FOLDER);
				newFolderButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setCaptureDir();
					}
				});
				folderPanel.addButton(newFolderButton);
				
				JButton openExplorerButton = new JButton(Resource.getString("CameraPanel.openFolder"), Images.OPEN_FOLDER);
				openExplorerButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openCaptureFolder();
					}
				});
				folderPanel.addButton(openExplorerButton);
				folderPanel.addToMenu(menu);
				
				
				PopupGroup filePanel = new PopupGroup(Resource.getString("CameraPanel.fileOptions"), menu);
				// Delete is offered only once capture reports a latest file name.
				if (capture.getLatestFilename() != null) {
					JButton deleteButton = new JButton(Resource.getString("CameraPanel.deleteLast"), Images.DELETE_CAPTURE);
					deleteButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							deleteLastCaptured();
						}			
					});
					filePanel.addButton(deleteButton);
					filePanel.addToMenu(menu);
				}
				
				
				PopupGroup toolsPanel = new PopupGroup(Resource.getString("CameraPanel.toolsOptions"), menu);
				JButton autorunButton = new JButton(Resource.getString("CameraPanel.startAutorun"), Images.AUTORUN_BIG);
				// Autorun and time lapse can only start while no capture is running or pending and
				// no other run mode is open.
				autorunButton.setEnabled(!capture.isCaptureStartedOrPending() && settings.autorunTimelapse == MODE.NORMAL);
				autorunButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openAutorunTimelapse(MODE.AUTORUN);
					}
				});
				
				final JButton timelapseButton = new JButton(Resource.getString("CameraPanel.startTimelapse"), Images.TIMELAPSE_BIG);
				timelapseButton.setEnabled(!capture.isCaptureStartedOrPending() && settings.autorunTimelapse == MODE.NORMAL);
				timelapseButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openAutorunTimelapse(MODE.TIMELAPSE);
					}
				});
				
				final JButton openSessionBrowser = new JButton(Resource.getString("CameraPanel.openSessionBrowser") , Images.SESSION_BROWSER_BIG);
				openSessionBrowser.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SessionBrowser inst = new SessionBrowser(false);
						inst.setVisible(true);
					}
				});
				// Label and icon show whether a timer is armed; a click toggles it through
				// initAutoCaptureTimer.
				final JButton autoCapture = new JButton(
						Resource.getString(settings.autoCaptureTimer == null ? "CameraPanel.autoCapture" : "HPC.cancel"), 
						settings.autoCaptureTimer == null ? Images.AUTOCAPTURE_BIG : Images.AUTOCAPTURE_OFF_BIG);
				
				autoCapture.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						initAutoCaptureTimer();
					}
				});
				
				toolsPanel.addButton(autorunButton);
				// The time lapse entry is shown only on a master instance.
				if (settings.isMaster()) {
					toolsPanel.addButton(timelapseButton);
				}
				toolsPanel.addButton(openSessionBrowser);
				toolsPanel.addButton(autoCapture);
				toolsPanel.addToMenu(menu);
			}
		});
		captureTaskPane.add(captureOptionsButton, new CellConstraints(7, 1));
		
		owner.registerTaskPane(captureTaskPane);
	}
	
	// Puts the settings back into normal mode and shows the capture buttons again, so
	// openAutorunTimelapse accepts another run.
	public void closeAutorunTimelapse() {
		settings.autorunTimelapse = MODE.NORMAL;
		setRunMode(false);
	}
	
	// true hides the profile, filter, limit and format buttons and start, pause and stop, and
	// shows the autorun button in their place; false reverses this. The snapshot button and the
	// file field are left as they are.
	private void setRunMode(boolean b) {
		autorunButton.setVisible(b);
		startCapture.setVisible(!b);
		stopCapture.setVisible(!b);
		filterButton.setVisible(!b);
		profilesButton.setVisible(!b);
		pauseCapture.setVisible(!b);
		limitButton.setVisible(!b);
		formatsButton.setVisible(!b);
	}

	// Builds the control pane. Gain, shutter and one user-chosen control slider fill rows 1 to 5.
	// Row 7 holds the More button, the timebase button and, for cameras with fixed FPS, the FPS
	// button. Rows from 9 on are filled by initAdditionalControls.
	private void initControlTaskPane() {
		controlTaskPane = new TaskPane(TaskPane.PaneType.Control, this);
		controlTaskPane.setLayout(new FormLayout(new ColumnSpec[] {	ColumnSpec.decode("50dlu"),
																	FormFactory.RELATED_GAP_COLSPEC,
																	ColumnSpec.decode("fill:default:grow(1.0)"),
																	FormFactory.RELATED_GAP_COLSPEC,
																	FormFactory.DEFAULT_COLSPEC,	},
											new RowSpec[] {			FormFactory.DEFAULT_ROWSPEC,
																	FormFactory.NARROW_LINE_GAP_ROWSPEC,
																	FormFactory.DEFAULT_ROWSPEC,
																	FormFactory.NARROW_LINE_GAP_ROWSPEC,
																	FormFactory.DEFAULT_ROWSPEC,
																	FormFactory.NARROW_LINE_GAP_ROWSPEC,
																	FormFactory.DEFAULT_ROWSPEC,
																	FormFactory.NARROW_LINE_GAP_ROWSPEC,}));
		boolean supportsFPS = cam.supportsFixedFPS();
		

		panelGain = new SliderPanel(this, cam, Control.Gain, false);
		panelShutter = new SliderPanel(this, cam, Control.Shutter, false);
		// The third slider shows the control that the settings pick for this camera;
		// changeAdditionalControlSlider swaps it later.
		panelGamma = new SliderPanel(this, cam, settings.getAdditionalControl(cam), false, true);



		// null when the camera has no timebases. The button is then hidden, and storeFilterValues
		// leaves the filter's timebase alone.
		currentTimeBase = cam.supportsTimebase() ? (cam).getTimebase() : null;
		timebaseButton = new JSplitButton((currentTimeBase != null ? currentTimeBase.toString(cam) : null), null);
		timebaseButton.setToolTipText(Resource.getString("CameraPanel.changeExposureRange"));
		timebaseButton.setVisible(cam.supportsTimebase());
		timebaseButton.setAlwaysDropDown(true);
		timebaseButton.setPopupCallback(new PopupCallback() {

			public void createPopup(JPopupMenu menu) {
				PopupGroup panelRanges = new PopupGroup(Resource.getString("CameraPanel.exposureRanges"), menu);
				for (Timebase t : cam.supportedTimebases()) {
					JButton b = new JButton(t.toString(cam), t.getIcon());
					final Timebase timebase = t;
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							(CameraPanel.this).currentTimeBase = timebase;
							// The field is set before the call, and timebaseChanged sets it again
							// and sends the change to the camera worker.
							timebaseChanged(timebase);
						}
					});
					panelRanges.addButton(b);
				}
				panelRanges.addToMenu(menu);
			}
		});



		JSplitButton additionalControlsButton = new JSplitButton(Resource.getString("CameraPanel.more"), Images.SETTINGS);
		additionalControlsButton.setToolTipText(Resource.getString("CameraPanel.openAditional"));
		// Webcams open their own settings dialog on click. Other cameras show the generated
		// control menu at the point of the last press.
		additionalControlsButton.setAlwaysDropDown(cam.isWebcam());
		additionalControlsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cam.isWebcam()) {
					cam.showSettingsDialog();
				} else {
					CameraPanel.this.createDropDownMenu().show((Component) CameraPanel.this.controlTaskPane, lastClickLocation.x, lastClickLocation.y);
				}
			}
		});
		// Records the press point before the click's action fires; the menu uses it as its
		// position.
		additionalControlsButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastClickLocation = e.getPoint();
			}
		});

		// The settings file popup is offered only for cameras that are not webcams. Backup and
		// save call storeFilterValues first, so the written files hold the current widget state.
		// Load and restore reapply the current filter to the camera and the widgets afterwards.
		if (cam.isWebcam() == false) {
			additionalControlsButton.setPopupCallback(new PopupCallback() {
				
				public void createPopup(JPopupMenu menu) {
					PopupGroup panelSettings = new PopupGroup(Resource.getString("CameraPanel.loadSettings"), menu);
					for (File file : CameraSettings.getSettingFiles()) {
						final File f = file;
						JButton b = new JButton(file.getName(), Images.SETTINGS_FILE_BIG);
						b.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								CameraSettings.loadSettings(f);
								adjustCameraValues(SystemSettings.getCurrent().currentFilter);
							}
						});
						panelSettings.addButton(b);
					}
					panelSettings.addToMenu(menu);
					
					JMenuItem backupButton = new JMenuItem(Resource.getString("CameraPanel.backupSettings"), Images.BACKUP);
					backupButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							storeFilterValues();
							CameraSettings.backupSettings();
						}
					});
					menu.add(backupButton);

					JMenuItem restoreButton = new JMenuItem(Resource.getString("CameraPanel.restoreSettings"), Images.RESTORE);
					restoreButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							CameraSettings.restoreSettings();
							adjustCameraValues(SystemSettings.getCurrent().currentFilter);
						}
					});
					menu.add(restoreButton);

					menu.addSeparator();

					JMenuItem saveAsButton = new JMenuItem(Resource.getString("CameraPanel.saveSettingsAs"), Images.SAVE);
					saveAsButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							storeFilterValues();
							CameraSettings.saveSettings();
						}
					});
					menu.add(saveAsButton);

					JMenuItem loadButton = new JMenuItem(Resource.getString("CameraPanel.loadSettinsDot"), Images.LOAD);
					loadButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							CameraSettings.loadSettings();
							adjustCameraValues(settings.currentFilter);
						}
					});
					menu.add(loadButton);
				}
			});
		}

		// The timebase button spans columns 3 to 5 when there is no FPS button, or only column 3
		// when the FPS button takes column 5.
		int gridWidth = 3;
		if (supportsFPS) {
			gridWidth = 1;
			currentFPS = cam.getFPS();
			fpsButton = new JSplitButton(Resource.getString("CameraPanel.fps", currentFPS), null);
			fpsButton.setToolTipText(Resource.getString("CameraPanel.changeFPS"));
			fpsButton.setAlwaysDropDown(true);
			fpsButton.setPopupCallback(new PopupCallback() {
				
				public void createPopup(JPopupMenu menu) {
					PopupGroup panelFPS = new PopupGroup(Resource.getString("CameraPanel.framerate"), menu);
					for (final int fps : cam.getAvailableFPS()) {
						JButton b = new JButton(Resource.getString("CameraPanel.fps", fps), Images.FPS);
						b.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// The pick updates currentFPS and the label at once; fpsChanged
								// then stores the value on the filter and sends it to the camera.
								currentFPS = fps;
								fpsButton.setText(Resource.getString("CameraPanel.fps", fps));
								fpsChanged(fps);
							}
						});
						panelFPS.addButton(b);
					}
					panelFPS.addToMenu(menu);
				}
			});
			controlTaskPane.add(fpsButton, new CellConstraints(5, 7));
		}

		controlTaskPane.add(panelGain, new CellConstraints(1, 1, 5, 1));
		controlTaskPane.add(panelShutter, new CellConstraints(1, 3, 5, 1));
		controlTaskPane.add(panelGamma, new CellConstraints(1, 5, 5, 1));
		if (cam.supportsTimebase()) {
			controlTaskPane.add(timebaseButton, new CellConstraints(3, 7, gridWidth, 1));
		}
		controlTaskPane.add(additionalControlsButton, new CellConstraints(1, 7));
		// Called after the base rows exist, because the extra sliders start at row 9.
		initAdditionalControls();
		owner.registerTaskPane(controlTaskPane);

	}

	// Builds the image pane: 16-bit, binning and max size on row 1, and the ROI radio, the width
	// and height fields and the apply button on row 3. Changing bit depth or binning stops a
	// running capture first.
	private void initImageTaskPane() {
		imageTaskPane = new TaskPane(TaskPane.PaneType.Image, this);
		imageTaskPane.setLayout(new FormLayout(new ColumnSpec[] {	FormFactory.DEFAULT_COLSPEC,
																	FormFactory.RELATED_GAP_COLSPEC,
																	FormFactory.DEFAULT_COLSPEC,
																	FormFactory.RELATED_GAP_COLSPEC,
																	ColumnSpec.decode("fill:default:grow(1.0)"),			},
														new RowSpec[] {	FormFactory.DEFAULT_ROWSPEC,
																FormFactory.NARROW_LINE_GAP_ROWSPEC, 
																FormFactory.DEFAULT_ROWSPEC,
																FormFactory.NARROW_LINE_GAP_ROWSPEC,
																FormFactory.DEFAULT_ROWSPEC,}));

		chckbxVideoMode = new JCheckBox(Resource.getString("CameraPanel.16Bit"));
		chckbxVideoMode.setEnabled(cam.supports16Bit());
		chckbxVideoMode.setSelected(cam.supports16Bit() && settings.isMono16());
		chckbxVideoMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (capture.isCaptureStarted()) { capture.stopCapture(cam, false); }
				toggleVideoMode(chckbxVideoMode.isSelected());
			}
		});
		
		// With a maximum above 2, the combo lists every factor from 2 up: maxBin 4 gives Bin 2x,
		// Bin 3x and Bin 4x. binMap turns a label back into its number. Otherwise the checkbox
		// alone toggles 2x binning.
		int maxBin = cam.getMaxBinning();
		binComboBox = new JComboBox<String>();
		
		final HashMap<String, Integer> binMap = new HashMap<String, Integer>();
		
		if (maxBin > 2) {
			for (int i = 2; i <= maxBin; i++) {
				String label = String.format("Bin %dx", i);
				binMap.put(label, i);
				binComboBox.addItem(label);
			}
		}
		
		chckbxBinning = new JCheckBox(maxBin > 2 ? "Bin" : "Bin 2x");
		chckbxBinning.setEnabled(cam.supportsBinning());
		// Hidden at start because the checkbox is not selected yet; adjustCameraValues clicks the
		// checkbox later if the filter uses binning.
		binComboBox.setVisible(maxBin > 2 && chckbxBinning.isSelected());
		
		binPanel = new JPanel();
		binPanel.setLayout(new FormLayout(new ColumnSpec[] {
											FormFactory.DEFAULT_COLSPEC,
											FormFactory.DEFAULT_COLSPEC,},
								new RowSpec[] {
											RowSpec.decode("fill:default:grow(1.0)"),}));
		
		chckbxBinning.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (capture.isCaptureStarted()) { capture.stopCapture(cam, false); }
				// When binning is selected and higher factors exist, the label empties and the
				// combo names the factor.
				chckbxBinning.setText(maxBin > 2 ? (chckbxBinning.isSelected() ? "" : "Bin") : "Bin 2x");
				binComboBox.setVisible(maxBin > 2 && chckbxBinning.isSelected());
				if (maxBin > 2 && chckbxBinning.isSelected()) {
					Integer bin = binMap.get((String) binComboBox.getSelectedItem());
					// Only a mapped factor between 1 and maxBin is sent. Unchecking, or a camera
					// that bins at most 2x, goes through enableBinning, which picks 2 or 1.
					if (bin != null && bin > 0 && bin <= maxBin) {
						setBinning(bin);
					}
				} else {
					enableBinning(chckbxBinning.isSelected());
				}
			}
		});
		// JComboBox reports both the deselected and the selected item. getSelectedItem gives the
		// new item both times, so setBinning can run twice with the same factor.
		binComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (capture.isCaptureStarted()) { capture.stopCapture(cam, false); }
				Integer bin = binMap.get((String) binComboBox.getSelectedItem());
				if (bin != null && bin > 0 && bin <= maxBin) {
					setBinning(bin);	
				}
			}
		});
		
		binPanel.add(chckbxBinning, new CellConstraints(1, 1));
		binPanel.add(binComboBox, new CellConstraints(2, 1));
		
		rdbtnMaxSize = new JRadioButton(Resource.getString("CameraPanel.max"));
		rdbtnMaxSize.setSelected(settings.startWithMaxImageSize);
		rdbtnMaxSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMaxImageSize(rdbtnMaxSize.isSelected());
			}		
		});

		// Max size and ROI share a button group, so selecting one clears the other.
		final ButtonGroup group = new ButtonGroup();
		group.add(rdbtnMaxSize);
		
		roiPanel = new JPanel();
		roiPanel.setLayout(new FormLayout(	new ColumnSpec[] {	FormFactory.DEFAULT_COLSPEC,
																FormFactory.RELATED_GAP_COLSPEC,
																ColumnSpec.decode("fill:default:grow(1.0)"),
																ColumnSpec.decode("10dlu"),
																ColumnSpec.decode("fill:default:grow(1.0)"),
																FormFactory.RELATED_GAP_COLSPEC,
																ColumnSpec.decode("30dlu"),},
											new RowSpec[] { 	RowSpec.decode("fill:default:grow(1.0)"),}));
	
		// Fetched once; the default ROI popup reuses this list.
		final List<Rectangle> defaultROIs = cam.getDefaultROIs();
		
		rdbtnSize = new JRadioButton(Resource.getString("CameraPanel.roi"));
		rdbtnSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMaxImageSize(!rdbtnSize.isSelected());
			}
		});
		
		
		
		rdbtnSize.setSelected(!settings.startWithMaxImageSize);
		group.add(rdbtnSize);
		
		// The width and height fields start from the current profile's size.
		clipX = new JTextField(""+getCurrentProfile().getSize().width);
		clipX.setHorizontalAlignment(SwingConstants.CENTER);
		clipX.setToolTipText(Resource.getString("CameraPanel.width"));
		clipX.setColumns(4);

		clipY = new JTextField(""+getCurrentProfile().getSize().height);
		clipY.setHorizontalAlignment(SwingConstants.CENTER);
		clipY.setToolTipText(Resource.getString("CameraPanel.height"));
		clipY.setColumns(4);
		
		JLabel lblX = new JLabel("x");
		lblX.setHorizontalAlignment(SwingConstants.CENTER);
		lblX.setFont(lblX.getFont().deriveFont(Font.BOLD));
		
		clipButton = new JSplitButton("", Images.createImage("ok_12.png"));
		clipButton.setToolTipText(Resource.getString("CameraPanel.setROI"));
		
		
		// Applies the typed size: parse it (falling back to the current size), send it to the
		// camera worker, then remember the size the camera accepts as a custom ROI.
		clipButton.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent e) {
				updateROIWidgets(true);
				Rectangle newImageSize = getNewImageSize();
				setNewImageSize(newImageSize);
				settings.rememberCustomROI(CamWorker.getCam().getValidROI(newImageSize));
				
			}
		});
		clipButton.setPopupCallback(new PopupCallback() {
			
			public void createPopup(JPopupMenu menu) {
				PopupGroup panelROI = new PopupGroup(Resource.getString("CameraPanel.defaultROI"), menu, 10);
				for (Rectangle roi : defaultROIs) {
					final Rectangle r = roi;
					JButton b = new JButton(""+r.width+"x"+r.height, Images.ROI_BIG);
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							updateROIWidgets(true);
							setNewImageSize(r);
						}
					});
					panelROI.addButton(b);
				}
				panelROI.addToMenu(menu);
				
				// Custom ROIs are looked up for the camera's maximum size each time this popup is
				// built.
				final List<Rectangle> customROIs = CamHelper.getCustomROIs(cam.getMaxSize());
				
				if (!customROIs.isEmpty()) {
					PopupGroup panelCustomROI = new PopupGroup(Resource.getString("CameraPanel.customROI"), menu, 10);
					for (Rectangle roi : customROIs) {
						final Rectangle r = roi;
						JButton b = new JButton(""+r.width+"x"+r.height, Images.ROI_BIG);
						b.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								updateROIWidgets(true);
								setNewImageSize(r);
							}
						});
						panelCustomROI.addButton(b);
					}
					panelCustomROI.addToMenu(menu);
					
					menu.addSeparator();
					
					JMenuItem item = new JMenuItem(Resource.getString("CameraPanel.userSelectedROI"));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							final List<String> allROI = new ArrayList<String>();
							for (Rectangle roi : customROIs) {
								allROI.add(String.format("%dx%d", roi.width, roi.height));
							}
							final JXCheckList roiList = new JXCheckList(allROI.toArray());
							JScrollPane scrollPane = new JScrollPane(roiList);
							
							// Pre-checks the ROIs already in the selected set; saved entries whose
							// size is not listed are skipped.
							for (String roi : settings.getCustomSelectedROI()) {
								int index = allROI.indexOf(roi);
								if (index != -1) {
									roiList.setChecked(index, true);
								}
							}
							
							roiList.addCheckListListener(new CheckListListener() {
								
								// Only the start index is read. Each check change is added to or
								// removed from the selected set at once, without waiting for OK.
								public void checkListChanged(JXCheckList list, int start, int end) {
									String roi = allROI.get(start);
									boolean selected = list.isChecked(start);
									if (selected) {
										settings.addCustomSelectedROI(roi);
									} else {
										settings.removeCustomSelectedROI(roi);
									}
									
								}
							});
							
							JPanel p = new JPanel(GuiUtil.createFormLayout(1, 2));
							p.add(new JLabel(Resource.getString("CameraPanel.infoUserSelectedROI")), new CellConstraints(1, 1));
							p.add(scrollPane, new CellConstraints(1, 3));
							JOptionPane.showMessageDialog(GuiUtil.getRoot(),  p, Resource.getString("CameraPanel.userSelectedROI"), JOptionPane.PLAIN_MESSAGE);
							
						}
					});
					menu.add(item);
					
					JMenuItem item2 = new JMenuItem(Resource.getString("CameraPanel.clearCustomROI"));
					item2.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Iterates a copy so that removing from the live list is allowed; only
							// ROIs the user has not checked are removed.
							ArrayList<String> userROIs = new ArrayList<String>(SystemSettings.getCurrent().getCustomROI());
							for (String roi : userROIs) {
								if (!SystemSettings.getCurrent().getCustomSelectedROI().contains(roi)) {
									SystemSettings.getCurrent().getCustomROI().remove(roi);
								}
							}
						}
					});
					menu.add(item2);
					
					
					GuiUtil.addPopupInfo(menu, Resource.getString("CameraPanel.roiInfo"));
				}
			}
		});
	
		roiPanel.add(rdbtnSize, new CellConstraints(1, 1));
		roiPanel.add(clipX, new CellConstraints(3, 1));
		roiPanel.add(lblX, new CellConstraints(4, 1));
		roiPanel.add(clipY, new CellConstraints(5, 1));
		roiPanel.add(clipButton, new CellConstraints(7, 1));
		
		imageTaskPane.add(chckbxVideoMode, new CellConstraints(1, 1));
		imageTaskPane.add(binPanel, new CellConstraints(3, 1));
		imageTaskPane.add(rdbtnMaxSize, new CellConstraints(5, 1));
		imageTaskPane.add(roiPanel, new CellConstraints(1, 3, 5, 1));
		owner.registerTaskPane(imageTaskPane);
		// Applies the ROI at start when the settings say not to begin at full size.
		if (settings.startWithMaxImageSize == false) {
			setMaxImageSize(false);
		}
	}

	// Replaces any running countdown. Each second it takes the shutter in whole seconds and
	// subtracts the whole seconds elapsed since the capture statistics' millisNow. A 10,000 ms
	// shutter with 3.5 s elapsed shows 10 − 3 = 7. Exposures under 2 s, or a countdown that has
	// reached 0, show nothing.
	private void startLongExposureTimer() {
		if (longExposureTimer != null) {
			stopLongExposureTimer();
		}

		longExposureTimer = new Timer(0, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int shutter = (int) (getCam().getShutterInMs() / 1000.0F);
				int diff = (int) (shutter - ((System.currentTimeMillis() - Capture.getInstance().getStatistics().millisNow) / 1000));
				owner.getPanelLiveView().setLongExposureInfo(shutter >= 2 && diff > 0 ? Resource.getString("CameraPanel.nextFrameIn") + diff + Resource.getString("CameraPanel.sec") : null);
			}
		});
		// The timer was built with delay 0, which also set its initial delay, so the first update
		// comes at once and later ones come every second.
		longExposureTimer.setDelay(1000);
		longExposureTimer.start();
	}

	// Clears the info text (if the live view exists yet) and drops the timer.
	private void stopLongExposureTimer() {
		if (owner.getPanelLiveView() != null) { owner.getPanelLiveView().setLongExposureInfo(null); }
		if (longExposureTimer != null) {
			longExposureTimer.stop();
			longExposureTimer = null;
		}
	}

	// Tick of the RGB sequence timer. A cancelled sequence clears the flag and stops the timer.
	// While the filter wheel moves, the tick returns early. With waitForFilter the delay is 1 s,
	// so more than 30 waiting ticks (about 31 s) stop the timer without capturing.
	private void initCaptureTimer() {
		timer = new Timer(0, new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
				if (capture.captureCancelled) {
					capture.captureCancelled = false;
					stopTimer();
					return;
				} 
				if (settings.waitForFilter() && FilterWheelHelper.getWheel().isMoving()) {
					Log.logInfo("FW still moving...");
					wheelWaitRuns++;
					if (wheelWaitRuns > 30) {	//30sec not moved?
						Log.logInfo("Check wheel moving timed out...");
						stopTimer();
					}
					return;
				}
				Log.logInfo("Capture intiated by timer");
				// doClick does nothing on a disabled button, so the start button is enabled just
				// for the click. privStartCapture runs inside the click.
				startCapture.setEnabled(true);
				startCapture.doClick();
				startCapture.setEnabled(false);
			}
		});
	}
	
	// Creates the timer on first use and resets its delay to one second on every call.
	private Timer getAnimateTimer() {
		if (animateTimer == null) {
			animateTimer = new Timer(0, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					animateStartButton();
				}
			});
		}
		animateTimer.setDelay(1000);
		return animateTimer;
	}
	
	// Stops the record animation, clears the start button's disabled icon and text, and puts the
	// file field back in place of the progress bar.
	private void stopAnimation() {
		if (settings.showVisualGimmick || getAnimateTimer().isRunning()) {
			getAnimateTimer().stop();
		
			startCapture.setDisabledIcon(null);
			startCapture.setText(null);
			toggleLimitProgress(false);
		}
	}
	
	
	// Entry point for shortcuts. It acts only when the start button is enabled and none of the
	// name, ROI or slider fields has focus, so typing in those fields does not start a capture.
	// Focus moves to the panel first.
	public void forceStartCapture() {
		if (startCapture.isEnabled() && !hasInputFocus()) {
			requestFocus();
			privStartCapture();
		}
	}

	public void forceStopCapture() {
		if (stopCapture.isEnabled() && !hasInputFocus()) {
			requestFocus();
			privStopCapture();
		}
	}
	
	
	// Does nothing unless ring buffer snapshots are on. The camera worker takes the snapshot, and
	// a capture can start right after it.
	public void forceSnapshot() {
		if (settings.useEmergencySnapshot) {
			getCamWorker().snapshot();
			
			if (settings.ringBufferAutoStartCapture) {
				privStartCapture();
			}
		}
	}

	// Labels the max size radio with the camera's current maximum; doneBinning calls this again
	// after binning changes.
	private void initWidgets() {
		Rectangle size = cam.getMaxSize();
		rdbtnMaxSize.setText(Resource.getString("CameraPanel.maxWidthHeight", String.valueOf(size.width), String.valueOf(size.height)));
	}

	// Writes a size into the ROI fields and switches to ROI mode if needed. With activate it
	// clicks the apply button, so the size takes the same path as a user click.
	public void updateROI(Rectangle roi, boolean activate) {
		if (!rdbtnSize.isSelected()) {
			rdbtnSize.setSelected(true);
			clipX.setEditable(true);
			clipY.setEditable(true);
		}
		clipX.setText(""+roi.width);
		clipY.setText(""+roi.height);
		if (activate) {
			clipX.setEditable(true);
			clipY.setEditable(true);
			clipButton.doClick();
		}
	}

	// Stores the outgoing filter's values.
	protected void filterChanged(Filter filter) {
		filterChanged(filter, true);
	}

	// setFilter runs first so the outgoing filter's values are stored and the new filter is
	// current before the script, the wheel, the focuser and the rotator act on it.
	public void filterChanged(Filter filter, boolean store) {
		setFilter(settings.currentFilter, filter, store);
		
		if (settings.useFilterWheelScript()) {
			executeFilterWheelScript();
		}

		// The wheel moves to the filter's position only when a wheel is available, and the
		// settings panel is told afterwards.
		if (FilterWheelHelper.isAvailable()) {
			FilterWheelHelper.setPosition(Filter.getWheelPosition(filter));
			owner.getSettingsPanel().filterWheelChanged();
		}
		
		updateFocuser(filter);

		// The rotator moves only for filters in its list.
		if (settings.getRotator() != null && settings.getRotatorFilters().contains(filter)) {
			settings.getRotator().moveAbsolute(filter.getRotatorPos());
		}
 
		owner.requestFocus();
	}

	// Moves the focuser to the filter's saved position only for filters listed for focusing, then
	// refreshes both focuser views.
	private void updateFocuser(Filter filter) {
		if (settings.getFocuser() != null && settings.getFocusFilters().contains(filter)) {
			settings.getFocuser().move(filter.getFocusPos());
			
			focuserChanged();
		}
	}
	
	
	// Reapplies the current filter's focus position and refreshes the focuser widgets of the
	// options dialog.
	public void updateFocuserSettings() {
		updateFocuser(settings.currentFilter);
		OptionsDialog.getInstance().updateFocuserWidgets();
	}
	
	// Looks for the script at the path as given, then relative to the working directory, and
	// starts it without waiting. It receives the filter's index in the filter list (−1 if the
	// filter is absent) and its name. Its output goes to this process's console through inheritIO.
	private void executeFilterWheelScript() {
		File script = new File(settings.getFilterWheelScript());
		if (!script.exists()) {
			script = new File(new File("").getAbsolutePath(), settings.getFilterWheelScript());
		}
		if (script.exists()) {
			Filter filter = getFilter();
			try {
				// This string is only logged. The process gets separate arguments, so a filter name with
				// spaces stays a single argument.
				String cmd = script.getPath()+" "+settings.getFilters().indexOf(filter)+" "+filter.getName();
				String filterIndex = ""+settings.getFilters().indexOf(filter);
				Log.logInfo("Executing filter wheel script: "+cmd);
				new ProcessBuilder(script.getAbsolutePath(), filterIndex, filter.getName()).inheritIO().start();
			} catch (IOException e) {
				Log.logError("Could not execute filter wheel script", e);
			}
		} else {
			Log.logError("Filter wheel script: "+script.getPath()+" does not exists");
		}
	}

	// Steps run in order. Update the buttons. Store the outgoing filter's widget values (getFilter
	// still returns the old filter). Save the focuser position onto the old filter. Then make the
	// new filter current, notify capture, refresh the name, apply camera values when autoControl
	// is on, and give each selected plugin filter the old and new names. Any exception is logged,
	// not thrown.
	private void setFilter(Filter oldFilter, Filter newfilter, boolean storeValues) {
		try {
			// Read before currentFilter changes; when there is no filter the name is empty.
			String oldName = settings.currentFilter != null ? settings.currentFilter.getName() : "";
			updateFilterButton(newfilter);
			
			if (storeValues) {
				storeFilterValues();
			}
			if (settings.getFocuser() != null && settings.autoSaveFocusPos) {
				settings.currentFilter.setFocusPos(settings.getFocuser().getPosToSave());
			}
			if (newfilter != null) {
				// Lets the new filter fill its unset controls for this camera before it becomes
				// current.
				newfilter.initUnsetControls(cam);
				settings.currentFilter = newfilter;
				capture.filterChanged();
				updateFileField();
				if (settings.autoControl) { adjustCameraValues(newfilter);}
				for (IFilter filter : capture.getSelectedFilters()) {
					filter.filterChanged(oldName, newfilter.getName());
				}
			}
		} catch(Exception ex) {
			Log.logError("CapturePanel.setFilter", ex);
		}
	}

	public void updateFilterButton(Filter filter) {
		filterButton.setText(filter.getName());
		filterButton.setIcon(filter.getIcon());
		limitButton.setText(filter.getLimitString());
	}

	// Pushes a filter's stored values into the camera and the widgets. The shutter is set directly
	// and through the worker only for a stored value above 0; then cam.init applies the rest, and
	// the gain and shutter sliders re-read the camera. Timebase, file type, binning and 16-bit
	// change only when they differ. Binning and 16-bit use doClick, so their listeners also stop a
	// running capture.
	public void adjustCameraValues(Filter filter) {
		CameraValue c = filter.getCameraValue(Control.Shutter);
		if (c.value != null && c.value > 0) {
			Integer shutter = c.value;
			cam.setShutter(shutter);
			getCamWorker().setShutter(shutter, false);
		}
		cam.init(filter);
		
		panelGain.initSliderValues();
		panelShutter.initSliderValues();
		
		if (filter.getTimebase() != null && timebaseButton.isVisible() && filter.getTimebase() != currentTimeBase) {
			timebaseChanged(filter.getTimebase());
		}
		
		if (settings.currentFileType != filter.getFileType()) {
			setFileType(filter.getFileType());
		}
		
		limitButton.setText(filter.getLimitString());
		
		if (cam.supportsFixedFPS()) {
			if (filter.getValue(Control.FPS) != null) {
				try {
					currentFPS = filter.getValue(Control.FPS);
					fpsButton.setText(Resource.getString("CameraPanel.fps", currentFPS));
					getCamWorker().setFPS(filter.getValue(Control.FPS));
				} catch(Exception ex) { Log.logError("Could not set FPS in UI"); }
			}
		}
		
		if (chckbxBinning.isEnabled() && filter.useBinning() != chckbxBinning.isSelected()) {
			chckbxBinning.doClick();
		}
		
		// On PGR cameras, a new packet size or a differing Mode7/Mode8 state reapplies binning,
		// and doneBinning then re-reads the third slider. Otherwise that slider is re-read here.
		if (cam.isPGR() && (filter.getPacketSize() != cam.getPacketSize() || needsToToggleMode(filter))) {
			cam.setPacketSize(filter.getPacketSize());
			enableBinning(chckbxBinning.isSelected());
		} else {
			panelGamma.initSliderValues();
		}
		
		if (chckbxVideoMode.isEnabled() && chckbxVideoMode.isSelected() != filter.use16Bit()) {
			chckbxVideoMode.doClick();
		}
	}
	
	// True when Mode7 or Mode8 is supported, has a value stored on the filter, and its enabled
	// state on the camera differs from the filter's. Always false while binning is selected.
	private boolean needsToToggleMode(Filter filter) {
		if (chckbxBinning.isSelected()) { return false; }
		
		for (Control mode : new Control[] {Control.Mode7, Control.Mode8 }) {
			if (cam.supportsControl(mode) && filter.getCameraValue(mode) != null && 
					CamHelper.isEnabled(cam, mode) != filter.getEnabled(mode)) {
				return true;
			}
		}
		return false;
	}

	private Filter getFilter() {
		return settings.currentFilter;
	}

	// Deletes the last captured file after confirmation, together with the .txt and .jpg files
	// that share its base name: /cap/a.ser also removes /cap/a.txt and /cap/a.jpg. The size shown
	// is in whole MB, so 5,000,000 bytes shows 4 MB. The session entry is removed as well.
	public void deleteLastCaptured() {
		String last = capture.getLatestFilename();
		if (last == null) { return; }
		String ext = last.substring(last.lastIndexOf('.')+1, last.length());
		File latest = new File(last);
		File latestTxt = new File(last.substring(0, last.length() - ext.length()) + "txt");
		File latestJpg = new File(last.substring(0, last.length() - ext.length()) + "jpg");
		if (latest.exists() && latest.isFile()) {
			if (JOptionPane.showConfirmDialog(GuiUtil.getRoot(),	Resource.getString("CameraPanel.confirmDeleteLastCaptured") + "   File: " + latest.getName() + "\n" + 
					"   Size: " + (latest.length() / 1024 / 1024) +" MB", 
					Resource.getString("CameraPanel.pleaseConfirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				SessionInfo.CURRENT_SESSIONS.remove(capture.getLatestCapture());
				latest.delete();
				if (latestTxt.exists()) { latestTxt.delete(); }
				if (latestJpg.exists()) { latestJpg.delete(); }
			}
			// The name field and the disk figures refresh whether or not the user confirmed.
			updateFileField();
			updateDiscAndRAM();
		}
	}

	// Debayering is switched off before a change to 16 bit; the worker performs the mode change.
	public void toggleVideoMode(boolean use16Bit) {
		if (settings.isDebayer() && use16Bit) { optionsPanel.toggleDebayer(); }
		getCamWorker().setVideoMode(use16Bit);
	}
	
	// Updates the button and the field, starts or stops the countdown, and sends the change to the
	// camera worker and to capture. When leaving long exposure in long exposure mode, a waiting
	// message stays until doneTimebase clears it. Returns true in every case.
	protected boolean timebaseChanged(Timebase timebase) {
		currentTimeBase = timebase;
		timebaseButton.setText(timebase.toString(cam));
		if (timebase == Timebase.LONG_EXPOSURE) {
			startLongExposureTimer();
		} else {
			stopLongExposureTimer();
			if (settings.longExposureMode) { owner.getPanelLiveView().setLongExposureInfo(Resource.getString("CameraPanel.waitForCamToStop")); }
		}
		getCamWorker().setTimebase(timebase);
		capture.timebaseChanged(timebase);
		return true;
	}

	// The filter always gets the value; the global default changes only for a positive value.
	protected void fpsChanged(int newFPS) {
		getFilter().updateValue(cam, Control.FPS, newFPS);
		if (newFPS > 0){
			settings.fps = newFPS;			
		}
		getCamWorker().setFPS(newFPS);
	}

	// The chosen directory becomes the capture root, and the name tooltip and the disk figures
	// follow it.
	public void setCaptureDir() {
		JFileChooser d = new JFileChooser(settings.getCaptureRootDir());
		d.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		d.setCurrentDirectory(new File(settings.getCaptureRootDir()));
		d.setDialogTitle(Resource.getString("CameraPanel.selectCaptureRootFolder"));
		if (d.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION && d.getSelectedFile() != null) {
			String dir = d.getSelectedFile().getAbsolutePath();
			settings.setCaptureRootDir(dir);
			updateFileField();
			updateDiscAndRAM();
		}
	}

	
	// AWT variant. It takes the dialog's directory whenever one is returned and does not refresh
	// the file field.
	protected void setCaptureDirAWT() {
		FileDialog d = new FileDialog(owner, Resource.getString("CameraPanel.selectDirectory"));
		d.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return dir.isDirectory();
			}
		});
		d.setDirectory(settings.getCaptureRootDir());
		d.setVisible(true);
		if (d.getDirectory() != null) {
			String dir = d.getDirectory(); 
			settings.setCaptureRootDir(dir);
		}
	}

	// Stops a running capture and saves the current camera offset for doneROI. Then it requests
	// full size or the typed ROI and sets the radios to match.
	protected void setMaxImageSize(boolean maxButtonSelected) {
		if (capture.isCaptureStarted()) { capture.stopCapture(cam, false); }
		lastROIOffset = new Point(cam.getX(), cam.getY());
		setNewImageSize(maxButtonSelected ? cam.getMaxSize() : getNewImageSize());
		updateROIWidgets(!maxButtonSelected);
	}

	private void updateROIWidgets(boolean useROI) {
		rdbtnMaxSize.setSelected(!useROI);
		rdbtnSize.setSelected(useROI);
		clipX.setEditable(useROI);
		clipY.setEditable(useROI);
	}

	// Skipped in full size mode, so the profile keeps its ROI size. Otherwise the fields show the
	// size the camera ended up with, and the profile stores it.
	private void updateROIFields() {
		if (rdbtnMaxSize.isSelected()) { return; }
		Rectangle size = settings.getCurrentSize();
		updateROIFields(size);
		settings.getCurrentProfile().setSize(size);
	}

	public void updateROIFields(Rectangle size) {
		clipX.setText(""+size.width);
		clipY.setText(""+size.height);
	}

	private CaptureProfile getCurrentProfile() {
		return settings.getCurrentProfile();
	}
	
	// The list depends on bit depth. FITS and FITS cubes are dropped for color capture unless raw
	// capture is forced. SER_GZIP is dropped on machines with fewer than 4 processors.
	public List<FileType> getFileTypes() {
		List<FileType> availableTypes = new ArrayList<FileType>();
		FileType[] types = settings.isMono16() ? FileType.TYPES_16BIT : FileType.TYPES_8BIT;
		for (FileType type : types) {
			if (!settings.useColor() || settings.alwaysCaptureRaw || !type.isFITS()) {
				availableTypes.add(type);
			}
		}
		if (Runtime.getRuntime().availableProcessors() < 4) {
			availableTypes.remove(FileType.SER_GZIP);
		}
		return availableTypes;
	}

	// Falls back to the first allowed type when the selected one is no longer allowed, such as a
	// FITS type once color capture is on without forced raw.
	public void initFormats() {
		List<FileType> supportedTypes = getFileTypes();
		if (!supportedTypes.contains(settings.currentFileType)) {
			formatsButton.setText(supportedTypes.get(0).toString());
			settings.currentFileType = supportedTypes.get(0);
		}
	}

	// Switches to another capture profile and reapplies its filter, size and options.
	public void setProfile(CaptureProfile profile) {
		try {
			if (profile == getCurrentProfile()) { return; } // nothing to change
			profilesButton.setText(profile.getName());
			profilesButton.setIcon(profile.getIcon());
			// Debayer, focus help and autoguiding are handled before the switch.
			if (settings.isDebayer()) {
				optionsPanel.toggleDebayer();
			}
			if (SystemSettings.SHOW_FOCUSHELP && optionsPanel.chckbxFocushelp != null) {
				optionsPanel.chckbxFocushelp.doClick();
			}
			if (optionsPanel.chckbxAutoguide.isSelected()) {
				optionsPanel.chckbxAutoguide.doClick();
			}
			Filter oldFilter = settings.currentFilter;
			// The outgoing profile remembers its filter, and the filter its values.
			// storeFilterValues must run before setCurrentProfile because it saves into
			// getCurrentProfile().
			settings.getCurrentProfile().setLastFilter(settings.currentFilter);
			storeFilterValues();
			settings.setCurrentProfile(profile);
			
			Filter.resetHistoInfo();
			
			profile.initFilterValues(cam);


			// storeValues is false because the old values were stored above; the new profile's
			// last filter becomes current.
			setFilter(oldFilter, profile.getLastFilter(), false);

			Rectangle profileSize = profile.getSize();
			// A profile with a positive size switches to ROI mode with that size, but the dummy
			// camera reports its own ROI instead.
			if (profileSize != null && profileSize.width > 0 && profileSize.height > 0) {
				Rectangle size = profileSize;
				try {
					size = cam instanceof FireDummyCam ? ((FireDummyCam)cam).getROI() : profileSize;
				} catch(FireCamException e) {
					Log.logError(getClass().getName()+" ->changing profile failed", e);
				}
				// The dummy camera's test file of the new profile sets the bit depth, as a dropped file does.
				if (cam instanceof FireDummyCam && chckbxVideoMode.isSelected() != cam.supports16Bit()) { chckbxVideoMode.setSelected(cam.supports16Bit()); toggleVideoMode(cam.supports16Bit()); }
				clipX.setText(""+size.width);
				clipY.setText(""+size.height);
				if (rdbtnMaxSize.isSelected()) {
					rdbtnMaxSize.setSelected(false);
					rdbtnSize.setSelected(true);
				}
				setMaxImageSize(false);
			}
			optionsPanel.profileChanged();

			owner.getLiveView().profileChanged();
			owner.requestFocus();
			
			updateFileField();
		} catch(Exception ex) {
			Log.logError("CapturePanel.profileChanged", ex);
		}
	}

	// If the new type cannot use the buffered worker while the RAM buffer is on, the user is told,
	// the buffer is freed and the RAM buffer is turned off.
	public void setFileType(FileType format) {
		formatsButton.setText(format.toString());
		settings.currentFileType = format;
		owner.requestFocus();
	
		if (format != null && !format.supportsBufferedWorker() && settings.useRAMBuffer()) {
			JOptionPane.showMessageDialog(GuiUtil.getRoot(), Resource.getString("CameraPanel.ramBufferSupported"));
			BufferedWorker.freeBuffer();
			System.gc();
			settings.setUseRAMBuffer(false);
			dataPanel.updateRAM();
			updateLabel();
		}
		// the buffered frames are laid out for the file type
		if (settings.useBufferedWorker() && BufferedWorker.needsNewBuffer()) { initRAMBuffer(); }
	
	}

	// Switches the radios to ROI mode before requesting the size.
	public void setImageSize(Rectangle r) {
		updateROIWidgets(true);
		setNewImageSize(r);
	}

	// Rejects sizes under 10 pixels or over the maximum and returns false without contacting the
	// camera. An offset left at 0 takes the profile's last offset if the ROI still fits: with max
	// width 1920, width 640 and profile x 1000, 1640 < 1920, so x becomes 1000; profile x 1300
	// gives 1940, and x stays 0. The rectangle passed in is changed in place.
	protected boolean setNewImageSize(Rectangle r) {
		Rectangle maxSize = cam.getMaxSize();
		if (r.width >= 10 && r.height >= 10 && r.width <= maxSize.width && r.height <= maxSize.height) {
			//no offset yet? Use the profile's last offset if it still fits
			if (r.x == 0 && settings.getCurrentProfile().getX() + r.width < maxSize.width) {
				r.x = settings.getCurrentProfile().getX();
			}
			if (r.y == 0 && settings.getCurrentProfile().getY() + r.height < maxSize.height) {
				r.y = settings.getCurrentProfile().getY();
			}
			getCamWorker().setROI(r);
			return true;
		} 
		return false;
	}

	// Parses the fields against the maximum size. When parsing fails, the current size is kept
	// unchanged; otherwise the profile's offset is attached.
	private Rectangle getNewImageSize() {
		Rectangle newSize = CamHelper.parseROI(cam.getMaxSize(), clipX.getText(), clipY.getText());
		if (newSize == null) { return settings.getCurrentSize(); }
		newSize.x = getCurrentProfile().getX();
		newSize.y = getCurrentProfile().getY();
		return newSize;
	}

	public void setShutterInMS(float ms) {
		panelShutter.setShutterInMS(ms);
	}

	// Routes a shutter value through controlChanged so that the filters store it.
	private void shutterChanged(int value) {
		controlChanged(Control.Shutter, value);		
		capture.getStatistics().shutterChanged(cam, value);
	}

	public SliderPanel getPanelShutter() {
		return panelShutter;
	}

	public SliderPanel getPanelGain() {
		return panelGain;
	}

	// Handles a control switched on or off. Auto exposure locks the shutter and the timebase, auto
	// gain locks gain, and AutoHisto marks the gain label red as !Gain!. The state is saved on the
	// current filter, and on every other filter when the control is the same for all.
	public void controlEnabled(Control control, boolean selected) {
		if (control == Control.AutoExposure && cam.supportsAutoExposure()) {
			if (cam.supportsTimebase()) {
				timebaseButton.setEnabled(!selected);
			}
			panelShutter.setEnabled(!selected);
		} 
		if (control == Control.AutoGain && cam.supportsAutoGain()) {
			panelGain.setEnabled(!selected);
		}
		if (control == Control.AutoHisto) {
			if (selected) {
				// selected is already known here, so this branch always sets red and the other
				// branch always copies the shutter label's colour.
				panelGain.getSliderLabel().setForeground(selected ? Color.RED : panelShutter.getSliderLabel().getForeground());
				panelGain.getSliderLabel().setText("!Gain!");
				panelGain.getSliderLabel().setFont(panelGain.getSliderLabel().getFont().deriveFont(Font.BOLD));
			} else {
				panelGain.getSliderLabel().setForeground(selected ? Color.RED : panelShutter.getSliderLabel().getForeground());
				panelGain.getSliderLabel().setText("Gain");
				panelGain.getSliderLabel().setFont(panelGain.getSliderLabel().getFont().deriveFont(Font.PLAIN));
			}
		}
		if (control == Control.SoftwareGain) {
			recomputeTresholdIfNeeded(true);
		}
		getFilter().updateValue(cam, control, selected);
		if (control.isSameForAllFilter(cam)) {
			for (Filter f : settings.getFilters()) {
				if (getFilter() != f) {
					f.updateValue(cam, control, selected);
				}
			}
		}
	}

	// Shutter updates the statistics and the thresholds. FPS makes the shutter slider re-read when
	// the camera syncs the shutter on FPS change. Mode7 and Mode8 reapply binning. For Gain, the
	// autoguider threshold is recomputed only while AutoHisto is off; for SoftwareGain it always
	// is.
	public void controlChanged(Control control, int value) {
		if (control == Control.Shutter) {
			capture.getStatistics().shutterChanged(cam, value);
			recomputeTresholdIfNeeded(true);
		}
		if (control == Control.FPS && cam.syncShutterOnFPSChange()) {
			panelShutter.initSliderValues();
		}
		if (control == Control.Mode7 || control == Control.Mode8) {
			enableBinning(chckbxBinning.isSelected());
		}
		if (control == Control.Gain || control == Control.SoftwareGain) {
			recomputeTresholdIfNeeded(control == Control.SoftwareGain || !CamHelper.isEnabled(cam, Control.AutoHisto));
		}
		getFilter().updateValue(cam, control, value);
		if (control.isSameForAllFilter(cam)) {
			for (Filter f : settings.getFilters()) {
				if (getFilter() != f) {
					f.updateValue(cam, control, value);
				}
			}
		}
	}

	// The processor threshold is recomputed whenever auto threshold is on. The autoguider
	// threshold is recomputed only when the caller asks and autoguiding is active.
	private void recomputeTresholdIfNeeded(boolean recomputeAutoguiderThreshold) {
		if (settings.autoComputeThreshold && settings.getProcessor() != null) {
			settings.getProcessor().recomputeThreshold();
		}
		if (settings.autoguide() && settings.autoguider != null  && recomputeAutoguiderThreshold) {
			settings.autoguider.recomputeThreshold();
		}
	}

	protected void enableLUT(boolean selected) {
		cam.enableLUT(selected);
	}

	// Factor 2 for on, 1 for off.
	protected void enableBinning(boolean selected) {
		setBinning(selected ? 2 : 1);
	}

	// Sends the factor together with whether full size is selected. settings.binning is true for
	// any factor above 1, and resizeROI checks it.
	protected void setBinning(int bin) {
		getCamWorker().setBinning(bin, rdbtnMaxSize.isSelected());
		settings.binning = bin > 1;
	}

	protected void enableAutoExposure(boolean selected) {
		panelShutter.setEnabled(!selected);
		timebaseButton.setEnabled(!selected);
		cam.enableAutoExposure(selected);
	}

	// Ends by resetting the unity gain marker for the camera's gain maximum.
	public void updateBackgroundColor(Color bg) {
		dataPanel.updateBackgroundColor(bg);
		panelGain.updateBackgroundColor(bg);
		if (panelGamma != null) {
			panelGamma.updateBackgroundColor(bg);
		}
		panelShutter.updateBackgroundColor(bg);
		binPanel.setBackground(bg);
		roiPanel.setBackground(bg);
		profilePanel.setBackground(bg);
		preProcessingPanel.updateBackgroundColor(bg);
		roiPanel.updateUI();
		if (focuserPanel != null) {
			focuserPanel.updateBackgroundColor(bg);
		}
		
		updateUnityGainMarker(cam.getGainMax());
	}

	// Capture listener; all widget work is posted to the Swing thread. A normal stop moves an RGB
	// sequence on, and a failed one stops the sequence timer. The histogram returns if it was
	// hidden for capture, and forced raw capture turns debayer back on for 8-bit color when
	// binning allows it.
	public void captureStoped(final IFireCam cam, final boolean failed) {
		SwingUtilities.invokeLater(new Runnable() {
		
			public void run() {
				stopAnimation();
				pauseCapture.setEnabled(false);
				stopCapture.setEnabled(false);
				startCapture.setEnabled(true);	
				imageTaskPane.setEnabled(true);
				updateFileField();
				if (!failed) {
					doRGBAfterStop();
				} else {
					stopTimer();
				}
				if (!settings.showHistogram && settings.showHistoInPreview && settings.turnOnHisto) {
					optionsPanel.toggleHistogramm();
				}
				if (!isAutorunOrTimelapseOpen() && settings.alwaysCaptureRaw && !settings.isDebayer() && !settings.isMono16() 
							&& (!chckbxBinning.isSelected() || cam.supportsColorBinning())) {
					optionsPanel.toggleDebayer();	
				}
				updateDiscAndRAM();
			}
		});
	}

	// Both refreshes are skipped while the data panel is hidden.
	protected void updateDiscAndRAM() {
		if (dataPanel != null && dataPanel.isVisible()) {
			dataPanel.updateRAM();
			dataPanel.updateDisc();
		}
	}
	
	protected void updateRAM() {
		if (dataPanel != null && dataPanel.isVisible()) {
			dataPanel.updateRAM();
		}
	}

	// Resets the name to the prefix unless the text still contains it; with DEBAYER among the file
	// name properties it always resets. The tooltip joins the capture directory for the
	// mid-capture time with the text read on entry.
	protected void updateFileField() {
		String text = fileField.getText();
		String file = DataConverter.getDir(Timestamp.midCapture(cam), false) + File.separator + text;
		String prefix = DataConverter.getPrefix(null);
		if (text.indexOf(prefix) == -1 || settings.getFilenameProperties().contains(FileProperties.DEBAYER)) {
			text = prefix;
			fileField.setText(text);
		} else {
			fileField.setText(text);
		}
		fileField.setToolTipText(file);
	}

	// True while any text or slider input of this panel has focus; shortcut entry points check
	// this.
	public boolean hasInputFocus() {
		if (fileField.hasFocus() ||
			clipX.hasFocus() ||
			clipY.hasFocus() ||
			panelGain.hasInputFocus() ||
			panelShutter.hasInputFocus() ||
			panelGamma != null && panelGamma.hasInputFocus()) {
			return true;
		}
		return false;
	}

	// Stores the current filter's values and writes the temperature file.
	public void dispose() {
		storeFilterValues();
		temperaturePanel.writeTemperatureFile();
	}
	
	// Copies file type, binning, 16-bit and timebase from the widgets into the current filter,
	// then has the profile save the filter's camera values. Does nothing without a current filter
	// or profile.
	public void storeFilterValues() {
		if (getFilter() != null && getCurrentProfile() != null) {
			getFilter().setFileType(settings.currentFileType);
			getFilter().setBinning(chckbxBinning.isSelected());
			getFilter().set16Bit(chckbxVideoMode.isSelected());
			if (timebaseButton.isVisible()) {	//no timebase from camera? Don't touch!
				getFilter().setTimebase(currentTimeBase);
			}
			getCurrentProfile().saveFilterValue(cam, getFilter());
		}
	}
	
	// Stops the RGB sequence timer so a timer-driven start does not fire again. It also hides the
	// histogram if wanted, locks the image pane and unpauses the autoguider.
	public void captureStarted(IFireCam cam) {
		stopTimer();
		if (settings.showHistogram && settings.showHistoInPreview && settings.hideHisto) {
			optionsPanel.toggleHistogramm();
		}
		doRGBAfterStart();
		imageTaskPane.setEnabled(false);
		if (settings.autoguider != null) {
			settings.autoguider.capturePaused(false);
		}
	}

	public IFireCam getCam() {
		return cam;
	}

	// The profile leaves the list only when its delete succeeds; otherwise the user is told.
	public boolean removeProfile(CaptureProfile profile) {
		if (profile.delete()) {
			settings.getCaptureProfiles().remove(profile);
			return true;
		} else {
			JOptionPane.showMessageDialog(GuiUtil.getRoot(), Resource.getString("CameraPanel.couldNotDelete"));
			return false;
		}
	}

	public void addNewProfile(CaptureProfile profile) {
		settings.getCaptureProfiles().add(profile);
	}
	
	// Returns false and does nothing for null or for the filter that is already current.
	public boolean selectFilter(Filter f, boolean store) {
		if (f != null && !f.equals(settings.currentFilter)) {
			filterChanged(f, store);
			return true;
		}
		return false;
	}
	
	/**
	 *  Prepares the filename field for the next capture and returns the date prefix used.
	 *  WinJUPOS and PVOL naming use the UT date.
	 */
	private String initFileFieldText() {
		// Plain naming uses the current time; WinJUPOS and PVOL naming use the UT date and their
		// own prefix formats.
		Date start = !settings.winJUPOSNaming && !settings.pvolNaming ? Timestamp.now() : Timestamp.getDateUT();
		String datePrefix = "";
		if (settings.winJUPOSNaming) {	//use date set
			datePrefix = DataConverter.getWinJUPOSDatePrefix(start);
		} else if (settings.pvolNaming) {
			datePrefix = DataConverter.getPVOLDatePrefix(start);
		} else {
			datePrefix = settings.getTimeFormatter().format(start);
		}
		
		if (settings.winJUPOSNaming) {	//use date set
			fileField.setText(DataConverter.getWinJUPOSPrefix(null));
		} else if (settings.pvolNaming) {
			fileField.setText(DataConverter.getPVOLPrefix(null));
		} else {	//use normal pattern
			// An empty name, or one still holding TIME, is refreshed from the prefix first. Then
			// every TIME is replaced with the date prefix, which capture also receives.
			if (StringUtil.isEmpty(fileField.getText()) || fileField.getText().indexOf("TIME") != -1) {
				updateFileField();
			}
			fileField.setText(fileField.getText().replaceAll("TIME", datePrefix));
		}
		return datePrefix;
	}
	
	
	// Starts or resumes a capture. The overwrite check is skipped while paused, so resuming writes
	// to the same name. The buttons switch at once. If the camera worker is still running a
	// command, a background thread polls it every 100 ms and then starts the capture on the Swing
	// thread.
	public void privStartCapture() {
		if (settings.alwaysCaptureRaw && settings.isDebayer()) { optionsPanel.toggleDebayer(); }
		if (settings.adcTuning) {
			OptionsDialog.getInstance().getChckbxCalculateRGBCentres().doClick();
			owner.optionsChanged();
		}
		String datePrefix = initFileFieldText();
		if (!capture.capturePaused && !checkFilename(fileField.getText())) { return; }	//filename exists and overwriting was declined
		if (settings.showVisualGimmick) {
			getAnimateTimer().start();
		}
		if (settings.autoguider != null) {
			settings.autoguider.capturePaused(false);
		}
		capture.captureCancelled = false;
		pauseCapture.setEnabled(true);
		stopCapture.setEnabled(true);
		startCapture.setEnabled(false);
		// Limit, name and date prefix are handed to capture before it starts.
		capture.setLimit(settings.currentFilter.getLimit());
		capture.setFilename(fileField.getText());
		capture.datePrefix = datePrefix;
		
		if (getCamWorker().isCommandRunning()) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					while (getCamWorker().isCommandRunning()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							owner.getPanelLiveView().saveHistogramm();
							toggleLimitProgress(true);
							capture.startCapture(cam);
						}
					});
				}
			});
			t.start();
		} else {
			owner.getPanelLiveView().saveHistogramm();
			toggleLimitProgress(true);
			capture.startCapture(cam);
		}
	}
	
	// Builds the full path from the directory for now, the name and the type's extension. An
	// existing file is deleted when the user accepts overwriting; cancelling refreshes the name
	// and returns false.
	private boolean checkFilename(String file) {
		File f = new File(DataConverter.getDir(Timestamp.now(), false) + File.separator + file + "." +settings.currentFileType.getExtension());
		if (f.exists()) {
			if (JOptionPane.showConfirmDialog(GuiUtil.getRoot(),	Resource.getString("CameraPanel.overwriteExisting") + f.toString() + " ?",
					Resource.getString("CameraPanel.info"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				updateFileField();
				return false;
			} else {
				f.delete();
			}
		}
		return true;
	}

	// Stopping during an automatic RGB series cancels the series and tells the user, so the next
	// filter does not start.
	public void privStopCapture() {
		if (settings.showVisualGimmick || getAnimateTimer().isRunning()) {
			getAnimateTimer().stop();
		}
		if (settings.isInAutoRGBSequence()) { 
			capture.captureCancelled = true;
			stopTimer();
			JOptionPane.showMessageDialog(GuiUtil.getRoot(), Resource.getString("CameraPanel.rgbSeriesCancelled"));
		}
		stopTimer();
		pauseCapture.setEnabled(false);
		stopCapture.setEnabled(false);
		startCapture.setEnabled(true);
		
		toggleLimitProgress(false);
		
		capture.stopCapture(getCam(), false);
	}

	// Moves an RGB sequence on after a stop. For R, G, B: after R, the next filter is G and the
	// timer starts with the delay (1 s when waiting for the wheel). After B, the timer stops, the
	// next filter R counts a new round and the sequence is marked cancelled; R is selected only
	// with resetRGBSequence, and no timer starts.
	private void doRGBAfterStop() {
		if (settings.isInRGBSequence() && capture.captureCancelled) { return; }

		boolean waitForFilter = settings.waitForFilter();
		int delay = waitForFilter ? 1 : settings.computeCurrentDelayInSeconds();
		
		boolean startTimer = settings.isInRGBSequence() && !settings.currentFilter.isLastRGB() && 
												 (waitForFilter || settings.rgbDelay >= 0);
		if (!startTimer) {
			stopTimer();
		}
		if (settings.isInRGBSequence()) {
			Filter next = getFilter().getNextRGB();
			if (next == null) { return; }
			// Wrapping to the first filter counts one more full sequence.
			if (next.isFirstRGB()) {
				capture.rgbSequenceCounter++;
			}
			if (getFilter().isLastRGB()) { capture.captureCancelled = true; }
			
			if (next.isFirstRGB() && !settings.resetRGBSequence) { 
				return; 
			}
			
			owner.setFilter(next);
			if (startTimer) {
				startTimer(delay);
			}
		}
	}

	// Delay in seconds: 5 gives 5000 ms before the first tick and between ticks.
	private void startTimer(int delay) {
		wheelWaitRuns = 0;
		timer.setInitialDelay(delay * 1000);
		timer.setDelay(delay * 1000);
		settings.watchTime();
		timer.start();
	}

	private void stopTimer() {
		wheelWaitRuns = 0;
		settings.watchTime();
		timer.stop();
	}

	private void doRGBAfterStart() {
		if (!settings.useRgbSequence) {
			return;
		}
		
	}
	
	// doClick runs the radios' listeners, so the size is applied, not just shown.
	public void toggleROI() {
		if (!rdbtnMaxSize.isSelected()) {
			rdbtnMaxSize.doClick();
		} else {
			rdbtnSize.doClick();
		}
	}

	// uEye cameras re-read the shutter slider when grabbing starts, and the wait cursor shown by
	// grabStoped ends here.
	public void grabStarted(ImageData imgData) {
		if (cam.isUEye()) {
			panelShutter.initSliderValues();
		}
		GuiUtil.stopWaitCursor(owner);
	}

	public void grabStoped() {
		GuiUtil.startWaitCursor(owner);
	}

	// Dispatches each command completed by the camera worker to the matching refresh. optionsPanel
	// then gets the command as well.
	public void commandDone(CamWorker.Command command) {
		switch (command) {
		case ROI:
			doneROI();
			break;
		case ROI_MOVE:
			owner.getPanelLiveView().updateROICoord(cam);
			break;
		case TIMEBASE:
			doneTimebase();
			break;
		case BINNING:
			doneBinning();
			break;
		case MODE:
			doneMode();
			break;
		case PACKET:
			if (cam.isLongExposure()) {
				panelShutter.initSliderValues();
			}
			timebaseButton.setText(cam.getTimebase().toString(cam));
			break;
		case FPS:
			updateFPS();
			break;
		case FIRST_FRAME:
			// After the first frame in full size, the view scrolls to the current blob when a
			// planet is selected and scrolling on max size is on.
			if (rdbtnMaxSize.isSelected() && settings.getEphemerides().isPlanet() && settings.scrollToPlanetOnMaxSize) {
				owner.getLiveView().scrollToView(capture.computeCurrentBlob());
			}
			if ((firstStart && settings.startWithMaxImageSize) || settings.alwaysFitToScreen) {
				firstStart = false;
				owner.getLiveView().getZoomPanel().fitToScreen();
			}
			updateUnityGainMarker(cam.getGainMax());
			// The autostart script opens later, on the Swing thread. If another run mode is open,
			// openAutorunTimelapse returns early and the flag stays set, so a later first frame
			// tries again. An empty script name clears the flag.
			if (runAutostartScript && StringUtil.notEmpty(settings.autostartScript)) {
				SwingUtilities.invokeLater(() -> openAutorunTimelapse(MODE.SCRIPT));
			} else {
				runAutostartScript = false;
			}
			//fall through
		case PREPARE_DARK:
		case DARK:
		case PREPARE_FLAT:
		case FLAT:
			owner.optionsChanged();
			break;
		case EXPOSURE:
			getPanelShutter().updateShutter();
			break;
		case LONGRUN:
			updateRAM();
			// The title is updated only for a nonzero temperature reading.
			if (cam.getTemperature() != 0) {
				owner.updateCamTitle();
			}
			break;
		case VERYLONGRUN:
			// Disk and RAM checks are skipped while a capture is running or pending.
			if (!capture.isCaptureStartedOrPending()) {
				updateDiscAndRAM();
			}
			break;
		case CENTER_ROI:
			centerROIPlanet();
			break;
		default:
			break;
		}		
		optionsPanel.commandDone(command);
	}

	// Takes the camera's FPS into the button and the current filter, only when syncing is on.
	private void updateFPS() {
		if (settings.syncFPS && cam.supportsFixedFPS()) {
			currentFPS = cam.getFPS();
			fpsButton.setText(Resource.getString("CameraPanel.fps", currentFPS));
			getFilter().updateValue(cam, Control.FPS, currentFPS);
		}
	}
	
	// A shutter outside the new timebase's range is reset to one above the minimum: min 32, max
	// 1000 and shutter 5000 give 33. Then the slider, capture, the statistics and the button
	// follow the camera's timebase.
	public void doneTimebase() {
		if (currentTimeBase != cam.getTimebase()) {
			currentTimeBase = cam.getTimebase();
		}
		if (cam.getShutter() < cam.getShutterMin() || cam.getShutter() > cam.getShutterMax()) {
			cam.setShutter(cam.getShutterMin()+1);
		}
		panelShutter.initSliderValues();
		panelShutter.timebaseChanged(cam.getTimebase());
		capture.timebaseChanged(cam.getTimebase());
		if (!settings.longExposureMode) { owner.getPanelLiveView().setLongExposureInfo(null); }
		shutterChanged(cam.getShutter());
		if (cam.isPGR() && CamHelper.isEnabled(cam, Control.FPS)) {
			SkipDialog.show(this, SkipDialog.PGR_FPS_LONG_EXPOSURE_INFO);
		}
		timebaseButton.setText(cam.getTimebase().toString(cam));
	}
	
	// After an ROI change: the fields and the profile take the new size, the edge detector and the
	// buffers are rebuilt, and the view scrolls back to the saved offset when now at full size.
	public void doneROI() {
		updateROIFields();
		capture.initEdgeDetector();
		if (settings.useBufferedWorker()) { initRAMBuffer(); }
		resetRingBuffer(false);
		if (rdbtnMaxSize.isSelected()) {
			owner.getLiveView().scrollToView(lastROIOffset);
		}
		if (showROIInPreview) {
			owner.getPanelLiveView().updateROICoord(cam);
		}
		updateFPS();
		resetAutoguiderTargetSpot();
		showROIInPreview = false;
		HPC.imageSizeChanged();
	}
	
	// The gain slider maximum follows the camera, and the value is clamped: 600 with a new maximum
	// of 510 becomes 510.
	public void doneMode() {
		int maxGain = cam.getGainMax();
		panelGain.getSlider().setMaximum(maxGain);
		panelGain.getSlider().setValue(Math.min(panelGain.getSlider().getValue(), maxGain));
		updateUnityGainMarker(maxGain);
		initFormats();
		capture.initEdgeDetector();
		if (settings.useBufferedWorker()) { initRAMBuffer(); }
		resetRingBuffer(false);
		
		chckbxBinning.setEnabled(cam.supportsBinning());
		updateFPS();
		HPC.imageSizeChanged();
	}
	
	// After binning, the size label, the edge detector and the buffers are rebuilt. On ASI cameras
	// in ROI mode with binning off, the apply button is clicked so the typed ROI is set again.
	public void doneBinning() {
		initWidgets();
		capture.initEdgeDetector();
		if (settings.useBufferedWorker()) { initRAMBuffer(); }
		resetRingBuffer(false);
		
		chckbxVideoMode.setEnabled(cam.supports16Bit());
		resetAutoguiderTargetSpot();
		if (timebaseButton.isVisible()) {
			timebaseButton.setText(cam.getTimebase().toString(cam));
		}
		if (cam.isPGR() && cam.isLongExposure()) {
			panelShutter.initSliderValues();
		}
		panelGamma.initSliderValues();
		
		if (rdbtnSize.isSelected() && !cam.isBinning() && cam.isASI()) {
			clipButton.doClick();
		}
		
		HPC.imageSizeChanged();
	}
	
	// The reset runs on the camera worker, and only when snapshots are on.
	private void resetRingBuffer(boolean newBuffer) {
		if (settings.useEmergencySnapshot) {
			getCamWorker().run(new Runnable() {
				public void run() {
					RingBuffer.resetAndNew();
				}	
			});
		}
	}

	// Autoguiding is cancelled when no target spot can be found in the new image.
	private void resetAutoguiderTargetSpot() {
		if (settings.autoguide() && settings.autoguider != null) {
			if (!settings.autoguider.computeTargetSpot()) {
				cancelAutoguiding();
			}
		}
	}

	// The warning appears only when unclickIfSelected reports true; its text depends on planet or
	// surface alignment.
	public void cancelAutoguiding() {
		if (GuiUtil.unclickIfSelected(getOptionsPanel().chckbxAutoguide)) {
			GuiUtil.showInformation(Resource.getString(settings.getAlignment() == AutoAlign.Planet ? 
														"Autoguider.disabledWarningPlanet" : 
														"Autoguider.disabledWarningSurface"));
		}
	}

	// Allocates the buffer through a wait dialog and then tells the data panel.
	public void initRAMBuffer() {
		if (!settings.useBufferedWorker()) { return; }
		WaitDialog.allocateRAMBuffer(GuiUtil.getRoot(), dataPanel, false);
		if (dataPanel != null) {
			dataPanel.ramBufferChanged();
		}
	}

	public void updateLabel() {
		dataPanel.updateLabel();
	}

	// Refreshes naming, formats and checkbox states after debayer changes, then rebuilds the
	// buffers.
	public void debayerChanged() {
		updateFileField();
		updateDiscAndRAM();
		initFormats();
		chckbxVideoMode.setEnabled(cam.supports16Bit());
		chckbxBinning.setEnabled(cam.supportsBinning());
		if (settings.useBufferedWorker() && !settings.alwaysCaptureRaw) { initRAMBuffer(); }
		resetRingBuffer(true);
		owner.getOptionsPanel().debayerChanged();
	}

	public void captureError(Throwable e) {
		GuiUtil.stopWaitCursor(owner);
	}
	
	public SettingsPanel getSettingsPanel() {
		return settingsPanel;
	}

	public JCheckBox getChckbxBinning() {
		return chckbxBinning;
	}

	// The start button becomes the resume button.
	public void pauseCapture() {
		stopAnimation();
		pauseCapture.setEnabled(false);
		startCapture.setEnabled(true);
		capture.pauseCapture(cam);
	}

	// Pauses when running; otherwise starts, which resumes a paused capture without the overwrite
	// check.
	public void togglePauseCapture() {
		if (pauseCapture.isEnabled()) {
			pauseCapture();
		} else {
			privStartCapture();
		}
	}

	// Opens the folder of the last captured file, or the capture root before any capture.
	public void openCaptureFolder() {
		try {
			File path = capture.getLatestFilename() != null ? new File(capture.getLatestFilename()).getParentFile() : new File(settings.getCaptureRootDir());
			if (path.exists()) {
				Desktop.getDesktop().open(path);
			}
		} catch(Exception ex) {
			Log.logError("open capture folder", ex);
		}
	}

	// Centres the ROI in the area where it can move: max 1936×1096 and ROI 640×480 give x 648 and
	// y 308. The profile keeps this offset.
	public void centerROI() {
		Rectangle max = cam.getMaxSize4ROIMoving();
		Rectangle roi = settings.getCurrentSize();
		int x = (max.width - roi.width) / 2;
		int y = (max.height - roi.height) / 2;
		getCamWorker().setROI(new Rectangle(x, y, roi.width, roi.height));
		getCurrentProfile().updateXY(x, y);
	}
	
	// Needs a detected blob. At full width on a real camera it sets a new ROI from the typed size,
	// centred and shifted by the blob's offset: width 1920, typed 640 and deltaX 25 give x = 640 +
	// 25 = 665. Otherwise the ROI is moved by that offset. doneROI then updates the preview
	// coordinates.
	public void centerROIPlanet() {
		Blob b = capture.computeCurrentBlob();
		if (b == null) { return; }
		Rectangle roi = settings.getCurrentSize();
		Rectangle maxSize = cam.getMaxSize();
		Rectangle newSize = null;
		if (roi.width >= maxSize.width && !cam.isDummyCam()) {
			newSize = getNewImageSize();
			newSize.x = (roi.width -  newSize.width) / 2 + b.getDeltaX();
			newSize.y = (roi.height - newSize.height) / 2 + b.getDeltaY();
			updateROIWidgets(true);
			getCamWorker().setROI(newSize);
		} else {
			getCamWorker().moveBy(b.getDeltaX(), b.getDeltaY());
		}
		showROIInPreview = true;
		HPC.imageSizeChanged();
	}
	
	// Works only at full size with a scrolled view. The typed ROI is placed at the scroll offset,
	// and the profile keeps that offset.
	public void centerROIOnCurrenLocation() {
		Rectangle roi = settings.getCurrentSize();
		if (roi.width == cam.getMaxSize().width && roi.height == cam.getMaxSize().height) {
			Point offset = owner.getLiveView().getScrollOffset();
			if (offset.x > 0 || offset.y > 0) {
				final Rectangle newImageSize = getNewImageSize();
				newImageSize.x = offset.x;
				newImageSize.y = offset.y;
				getCamWorker().setROI(newImageSize);
				updateROIWidgets(true);
				getCurrentProfile().updateXY(offset.x, offset.y);
			}
		}
	}
	
	// Arrow keys grow or shrink the ROI on key release, unless binning is on. Steps under 10 are
	// scaled past 10: 4 becomes 4 × (2 + 1) = 12, 1 becomes 11, −2 becomes −12. The new size must
	// stay above 10 and within the maximum, and it is applied through updateROI.
	public boolean resizeROI(KeyEvent ev) {
		if (ev.getID() == KeyEvent.KEY_RELEASED && !settings.binning) {
			Rectangle max =  cam.getMaxSize4ROIMoving();
			int x = 0;
			int y = 0;
			switch (ev.getKeyCode()) {
			case KeyEvent.VK_DOWN:
				y = cam.getImageVStep();
				break;
			case KeyEvent.VK_UP:
				y = -1 * cam.getImageVStep();
				break;
			case KeyEvent.VK_LEFT:
				x = -1 * cam.getImageHStep();
				break;
			case KeyEvent.VK_RIGHT:
				x = cam.getImageHStep();
				break;
			default:
				return false;
			}
			Rectangle roi = settings.getCurrentSize();
			x = Math.abs(x) > 0 && Math.abs(x) < 10 ? x * (10 / Math.abs(x) + 1) : x;
			y = Math.abs(y) > 0 && Math.abs(y) < 10 ? y * (10 / Math.abs(y) + 1) : y;
			Log.logInfo("Resize ROI by: "+x+" "+y);
			if (roi.width + x > 10 && roi.height + y > 10 && roi.width + x <= max.width && roi.height + y <= max.height) {
				// The new rectangle has offset 0, so setNewImageSize gives it the profile's
				// offset.
				Rectangle newROI = new Rectangle(roi.width + x, roi.height + y);
				updateROI(newROI, true);
				owner.getPanelLiveView().updateROICoord(cam);
				return true;
			}
		}
		return false;
	}

	// Shows or hides the snapshot button and sets the format button's span to match.
	public void emergencySnapshotChanged() {
		boolean useSnapshot = settings.useEmergencySnapshot && settings.showSnapshotButton;
		emergencyCapture.setVisible(useSnapshot);
		((FormLayout) captureTaskPane.getContentPane().getLayout()).setConstraints(formatsButton, new CellConstraints(5, 5, useSnapshot ? 1 : 3, 1));
		captureTaskPane.repaint();
	}
	
	// Builds a new menu on every call, with one slider for each additional control except the one
	// on the third slider. Cancelling the menu calls controlsDone.
	protected JPopupMenu createDropDownMenu() {
		controlMenu = new JPopupMenu();
		controlMenu.addPopupMenuListener(new PopupMenuListener() {
		
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			
			public void popupMenuCanceled(PopupMenuEvent e) {
				controlsDone();
			}
			

		});
		for (Control c : cam.getAdditionalControls()) {
			if (panelGamma.control == c) { continue; }
			SliderPanel control = new SliderPanel(this, cam, c, true);
			control.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
			control.updateVisibility();
			controlMenu.add(control);
		}
		
		if (cam.isASI() && cam.isColorCam()) {
			controlMenu.add(new JSeparator());
			JMenuItem restoreColor = new JMenuItem(Resource.getString("CameraPanel.resetColorValues"), Images.RGB);
			restoreColor.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					if (JOptionPane.showConfirmDialog(GuiUtil.getRoot(), 
							Resource.getString("CameraPanel.restoreDefaultColor"),
							Resource.getString("CameraPanel.confirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
						((ASICam) cam).resetColorValues();
						// The reset values go through controlChanged, so the current filter, and
						// the other filters when the control is shared, store them.
						controlChanged(Control.WRed, cam.getValue(Control.WRed));
						controlChanged(Control.WBlue, cam.getValue(Control.WBlue));
					}
				}
			});
			controlMenu.add(restoreColor);
		}
		
		if (cam.suportsSettingsDialog()) {
			JMenuItem button = new JMenuItem(Resource.getString("CameraPanel.openNativeSetings"), Images.SETTINGS);
			button.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					cam.showSettingsDialog();
				}
			});
			controlMenu.add(button);
		}
		
		controlMenu.add(new JSeparator());
		
		JMenuItem openControlsOverview = new JMenuItem(Resource.getString("CameraPanel.showAllValues"), Images.SETTINGS);
		openControlsOverview.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				CamControlsOverviewUI dialog = new CamControlsOverviewUI(cam);
				dialog.setVisible(true);
			}
		});
		controlMenu.add(openControlsOverview);
		

		JMenuItem closeButton = new JMenuItem(Resource.getString("SessionInfoDialog.close"), Images.CANCEL_12);
		closeButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				controlMenu.setVisible(false);
			}
		});
		
		controlMenu.add(new JSeparator());
		controlMenu.add(closeButton);
		return controlMenu;
	}

	public void ramBufferChanged() {
		dataPanel.ramBufferChanged();
	}

	public OptionsPanel getOptionsPanel() {
		return optionsPanel;
	}

	public DataPanel getDataPanel() {
		return dataPanel;
	}

	public FocuserPanel getFocuserPanel() {
		return focuserPanel;
	}

	public void focuserChanged() {
		settingsPanel.focuserChanged();
		focuserPanel.focuserChanged();
	}

	public PreProcessingPanel getPreProcessingPanel() {
		return preProcessingPanel;
	}

	public void updateHistogram() {
		if (histogramPanel.isVisible()) {
			histogramPanel.repaint();
		}
	}
	
	// Places the unity marker as a fraction of the maximum: unity 139 with maximum 510 gives about
	// 0.273. A camera reporting 0 puts the marker at 0.
	private void updateUnityGainMarker(int maxGain) {
		int unityGain = cam.getUnityGain();
		if (unityGain != 0) {
			this.panelGain.getSlider().setMarkerPosition((double) unityGain / (double) maxGain);
		} else {
			this.panelGain.getSlider().setMarkerPosition(0);
		}
		this.panelGain.fireChangeEvent();
	}

	public void controlsDone() { }


	public TemperaturePanel getTemperaturePanel() {
		return temperaturePanel;
	}

	// Pauses the autoguider together with the capture.
	public void capturePaused(final IFireCam cam) {
		if (settings.autoguider != null) {
			settings.autoguider.capturePaused(true);
		}
	}

	// Replaces the third slider in row 5 and saves the choice.
	public void changeAdditionalControlSlider(Control newControl) {
		if (panelGamma != null) {
			controlTaskPane.remove(panelGamma);
		}
		panelGamma = new SliderPanel(this, cam, newControl, false, true);
		controlTaskPane.add(panelGamma, new CellConstraints(1, 5, 5, 1));
		panelGamma.updateBackgroundColor(GuiUtil.getBackgroundColor());
	
		settings.setAdditionalControl(newControl);
	}	
	
	/**
	 * Shows one slider below the control buttons for each control the user marked as visible,
	 * leaving out those already shown above. Called again whenever that choice changes.
	 */
	public void initAdditionalControls() {
		for (SliderPanel p : additionalControlPanels) {
			controlTaskPane.remove(p);
		}
		additionalControlPanels.clear();

		// Extra rows start at 9, after the pane's 8 base rows. Each slider takes one row and
		// leaves the next as a gap, so two controls land on rows 9 and 11, with rows appended
		// until the layout has 10 and then 12.
		FormLayout layout = (FormLayout) controlTaskPane.getContentPane().getLayout();
		int row = 9;
		for (Control c : settings.getAdditionalControls()) {
			if (c == Control.Gain || c == Control.Shutter || (panelGamma != null && panelGamma.control == c)
					|| !cam.getAdditionalControls().contains(c)) {
				continue;
			}
			while (layout.getRowCount() < row + 1) {
				layout.appendRow(FormFactory.NARROW_LINE_GAP_ROWSPEC);
			}
			layout.setRowSpec(row, FormFactory.DEFAULT_ROWSPEC);
			SliderPanel panel = new SliderPanel(this, cam, c, false, true);
			panel.updateBackgroundColor(GuiUtil.getBackgroundColor());
			controlTaskPane.add(panel, new CellConstraints(1, row, 5, 1));
			additionalControlPanels.add(panel);
			row += 2;
		}
		controlTaskPane.revalidate();
		controlTaskPane.repaint();
	}

	public void postUpdateBackground() {
		if (panelGamma != null) {
			panelGamma.postUpdateBackground();
		}
	}

	// Opens only from normal mode, so one run window at a time. The mode is set and the capture
	// buttons are hidden before the window opens. The script window starts the autostart script
	// once.
	public void openAutorunTimelapse(MODE mode) {
		if (settings.autorunTimelapse != MODE.NORMAL) { return; }
		settings.autorunTimelapse = mode;
		setRunMode(true);
		
		switch (mode) {
		case AUTORUN:
			autorunButton.setText(Resource.getString("CameraPanel.autorunInProgress"));
			autorunButton.setIcon(Images.AUTORUN);
			AutorunUI ui = new AutorunUI(this);
			
			ui.setVisible(true);
			break;
		case TIMELAPSE:
			autorunButton.setText(Resource.getString("CameraPanel.timelapseInProgress"));
			autorunButton.setIcon(Images.TIMELAPSE);
			TimeLapseUI timelapseUI = new TimeLapseUI(this);
			timelapseUI.setVisible(true);
			break;
		case SCRIPT:
			autorunButton.setText(Resource.getString("CameraPanel.scriptInProgress"));
			autorunButton.setIcon(Images.SCRIPT);
			ScriptUI scriptUI = new ScriptUI(this);
			scriptUI.setVisible(true);
			if (runAutostartScript) {
				runAutostartScript = false;
				scriptUI.autoStartScript();
			}
		break;
		default:
			break;
		}
	}
	
	
	// Each timer tick shows the record icon for half a second and then clears it. The limit
	// progress is updated on both steps. The clearing is scheduled first, so it also runs when
	// showing the icon fails.
	private void animateStartButton() {
		Timer clear = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setRecordIcon(null);
			}
		});
		clear.setRepeats(false);
		clear.start();
		setRecordIcon(Images.RECORD);
	}

	// Puts icon (null clears it) on the autorun button while autorun or time lapse is open, else
	// on the start button, and on the live view's capture button.
	private void setRecordIcon(ImageIcon icon) {
		if (isAutorunOrTimelapseOpen()) {
			autorunButton.setDisabledIcon(icon);
		} else {
			startCapture.setDisabledIcon(icon);
			updateLimitProgress();
		}
		owner.getLiveView().animateCaptureButton(icon);
	}

	// True for every mode other than normal, a script included.
	public boolean isAutorunOrTimelapseOpen() {
		if (settings.autorunTimelapse != MODE.NORMAL) {
			return true;
		} else {
			return false;
		}
	}

	// Gives the shutter slider focus and moves it one step through its own up or down.
	public void slideExp(boolean up) {
		if (!getPanelShutter().hasFocus()) {
			getPanelShutter().requestFocus();
		}
		if (up) {
			getPanelShutter().sliderUp();
		} else {
			getPanelShutter().sliderDown();			
		}
	}
	
	// At the end of the shutter slider the timebase steps: up at the maximum picks the next
	// timebase in the camera's list, down at the minimum the previous one, but never
	// LONG_EXPOSURE. The slider then moves by the scroll speed (3 gives three steps), stopping
	// early while the worker runs a command.
	public void moveSlider(SliderPanel p, boolean up) {
		if (p == panelShutter && getCamWorker().isCommandRunning()) { return; }	//skip while a command is still running
		if (p == panelShutter && 
				(p.getSlider().getValue() == p.getSlider().getMaximum() ||
				p.getSlider().getValue() == p.getSlider().getMinimum())) {
			int offset = 0;
			if (p.getSlider().getValue() == p.getSlider().getMaximum() && up) {
				offset = 1;
			} else if (p.getSlider().getValue() == p.getSlider().getMinimum() && !up) {
				offset = -1; 
			}
			if (offset != 0) {
				int index = cam.supportedTimebases().indexOf(currentTimeBase) + offset;
				if (index >= 0 && index < cam.supportedTimebases().size()) {
					final Timebase timebase = cam.supportedTimebases().get(index);
					if (timebase != Timebase.LONG_EXPOSURE) {
						timebaseChanged(timebase);
					}
				}
			}
		}
		for (int i = 0; i < settings.getGainAndExposureScrollSpeed(); i++) {
			if (p == panelShutter && getCamWorker().isCommandRunning()) { return; }	//skip while a command is still running
			if (up) {
				p.sliderUp();
			} else {
				p.sliderDown();			
			}
		}
	}

	public JCheckBox getChckbxVideoMode() {
		return chckbxVideoMode;
	}

	public JRadioButton getRdbtnMaxSize() {
		return rdbtnMaxSize;
	}

	
	// Sets the limit on the current filter only.
	public void setLimit(Limit l) {
		getFilter().setLimit(l);
		limitButton.setText(getFilter().getLimitString());
	}

	// A null limit is ignored. The current filter always takes the limit, all RGB filters when
	// asked, and the user list when it should be remembered.
	public void setNewLimit(final Limit limit, boolean allRGBFilters, boolean rememberUserLimit) {
		if (limit == null) { return; }
		limitButton.setText(limit.getLimitString());
		if (allRGBFilters) {
			for (Filter filter : Filter.getRGBFilters()) {
				filter.setLimit(limit);
			};
		}
		settings.currentFilter.setLimit(limit);
		if (rememberUserLimit) {
			settings.rememberUserLimit(limit);
		}
	}
	
	// Posts the remaining value and text to the Swing thread while the bar is visible and a limit
	// exists.
	private void updateLimitProgress() {
		if (limitProgressBar.isVisible() && capture.getLimit() != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					limitProgressBar.setValue(capture.getLimit().getRemaining(capture.getStatistics()));
					limitProgressBar.setString(capture.getLimit().getRemainingString(capture.getStatistics()));
				}
			});
		}
	}

	// Only with the visual gimmick, outside run modes, and for a timed or framed limit. A limit of
	// type MINUTES with value 5 gives a maximum of 300; other types use the value as it is, so 500
	// gives 500. The bar starts full, in the filter's colour, and replaces the name field.
	private void toggleLimitProgress(boolean enable) {
		if (!settings.showVisualGimmick) { return; }
		if (!isAutorunOrTimelapseOpen()) {
			if (capture.getLimit() != null && capture.getLimit().isTimedOrFramed()) {
				if (enable) {
					int maxValue = (capture.getLimit().getType() == Limit.Type.MINUTES ? 60 : 1) * capture.getLimit().getValue();
					limitProgressBar.setUI(new JProgessBarUI());
					limitProgressBar.setMaximum(maxValue);
					limitProgressBar.setValue(maxValue);
					limitProgressBar.setBackground(settings.currentFilter.getColor());
					limitProgressBar.setForeground(Color.WHITE);
					limitProgressBar.setOpaque(false);
				}
				limitProgressBar.setVisible(enable);
				fileField.setVisible(!enable);
			}
		}
	}
	
	// Turning RGB centre calculation on saves the selected plugin filters and the visible one,
	// adds the color saturation filter, shows it and sets usage to 75. If that filter was already
	// selected, it is dropped from the saved list. Turning it off restores the saved selection.
	// This runs only when preprocessing is visible and debayer is on.
	public void toggleCalculateRGBCentres(boolean selected) {
		settings.adcTuning = selected;
		owner.getPanelLiveView().toggleCalculateRGBCentres(selected);
		if (getPreProcessingPanel().getTaskPane().isVisible() && settings.debayer) {
			IFilter colorFilter = null;
			for (IFilter f : capture.getAllFilters()) {
				if (f instanceof ColorSaturationHelper) {
					colorFilter = f;
					break;
				}
			}
			if (colorFilter == null) { return; }
			if (!selected) {
				capture.resetSelectedFilters();
				for (IFilter filter : previousFilters) {
					capture.addSelectedFilter(filter);
				}
				capture.setVisibleFilter(previousVisibleFilter);
				previousFilters.clear();
			} else {
				previousFilters.clear();
				previousFilters.addAll(capture.getSelectedFilters());
				previousVisibleFilter = capture.getVisibleFilter();
				if (!previousFilters.contains(colorFilter)) {
					capture.addSelectedFilter(colorFilter);
				} else {
					previousFilters.remove(colorFilter);
					if (previousVisibleFilter == colorFilter) {
						previousVisibleFilter = null;
					}
				}
				capture.setVisibleFilter(colorFilter);
				if (getPreProcessingPanel().getTaskPane().isCollapsed()) {
					getPreProcessingPanel().getTaskPane().setCollapsed(false);
				}
				getPreProcessingPanel().getUsageSlider().setValue(75);
			}
			getPreProcessingPanel().filterChanged();
		}
	}

	// Without a timer, asks for a start time between now and 24 hours ahead (86,400,000 ms); the
	// spinner clamps values outside that range. With a timer armed, the call cancels it.
	private void initAutoCaptureTimer() {
		if (settings.autoCaptureTimer == null) {
			JPanel p = new JPanel(GuiUtil.createFormLayout(2, 2));
			final Date now = new Date();
			final long maxTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
			final SpinnerDateModel dateModel = new SpinnerDateModel(now, null, null, Calendar.MINUTE);
			JSpinner spinner = new JSpinner(dateModel);
			JSpinner.DateEditor dateEditor = new JSpinner.DateEditor( spinner, "yyyy/dd/MM    hh:mm:ss a" );
			spinner.setEditor(dateEditor);
			dateModel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					long time = ((Date)dateModel.getValue()).getTime();
					if (time < System.currentTimeMillis()) {
						dateModel.setValue(new Date()); 
					} else if (time > maxTime) {
						dateModel.setValue(new Date(maxTime)); 
					}
				}
			});
			p.add(new JLabel("Start capture:  "), new CellConstraints(1, 1));
			p.add(spinner, new CellConstraints(3, 1));
			p.add(new JLabel("Time valid up to 24hrs ahead in current session"), new CellConstraints(1, 3, 3, 1));
			// A time no longer in the future when OK is pressed arms nothing.
			if (JOptionPane.showConfirmDialog(this, p, "AutoCapture", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
				if (((Date)dateModel.getValue()).getTime() > System.currentTimeMillis()) {
					settings.autoCaptureTimer = new AutoCaptureTimer(((Date)dateModel.getValue()).getTime(), 1000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Ticks every second. Capture starts once the time is reached and no
							// capture is running or pending, whatever has the focus (a click, not
							// forceStartCapture). The timer then clears itself.
							if (settings.autoCaptureTimer.getTimeDiff() <= 0 && !capture.isCaptureStartedOrPending()) {
								startCapture.doClick();
								settings.autoCaptureTimer.stop();
								settings.autoCaptureTimer = null;
							}
							owner.optionsChanged();
						}
					});
					settings.autoCaptureTimer.setInitialDelay(0);
					settings.autoCaptureTimer.start();
				}
			}
		} else {
			settings.autoCaptureTimer.stop();
			settings.autoCaptureTimer = null;
			owner.optionsChanged();
		}
	}

	// Reinitialises the hardware after confirmation.
	public void initHardware() {
		if (GuiUtil.confirmDialog(owner, Resource.getString("Action.InitHardware")+"?")) {
			owner.initHardware();
		}
	}

	// Rejects files that cannot be loaded or do not fit the current settings. Otherwise it
	// installs the dark or flat in the processor, ticks its checkbox and refreshes the options.
	public void loadDarkFlat(File file, boolean dark) {
		AbstractDarkFlat o = AbstractDarkFlat.loadFile(file);
		JCheckBox cb = null;
		if (o == null) {
			GuiUtil.showWarning("Sorry, file could not be loaded");
			return;
		} else if (!o.isValid()) {
			GuiUtil.showWarning("This file isn't valid for the current settings and can't be used");
			return;
		} else {
			if (dark) {
				SystemSettings.getCurrent().getProcessor().setDarkFrame((DarkFrame) o);
				cb = getOptionsPanel().chckbxDarkframe;
			} else {
				SystemSettings.getCurrent().getProcessor().setFlatField((FlatField) o);
				cb = getOptionsPanel().chckbxFlatField;
			}
		}
		if (cb != null && !cb.isSelected()) {
			cb.setSelected(true);
		}
		owner.optionsChanged();
	}

	// The FITS size must equal the current image size. showOptionDialog returns 0, 1 or 2 for the
	// buttons and −1 when closed, so after the +1, 1 means dark, 2 means flat, and 3 or 0 return
	// without change. Loaded frames are also stored beside the file with _dragged when storing is
	// on.
	public void loadDarkFlatFromFITS(File file) {
		try {
			FitsReader fits = FitsReader.openFITS(file);
			
			if (fits.getHeight() != settings.getCurrentSize().height || fits.getWidth() != settings.getCurrentSize().width) {
				GuiUtil.showWarning("Sorry width/height doesn't match");		
				return;
			} 
			
			int choice = JOptionPane.showOptionDialog(GuiUtil.getRoot(), 
					"Loading FITS as dark or flat ?", 
					"Load FITS", 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					new Object[] {	Resource.getString("OptionsPanel.loadAsDarkMessage"),
									Resource.getString("OptionsPanel.loadAsFlatMessage"), 
									"Cancel" }, 
					null)+1;
			
			JCheckBox cb = null;
			if (choice == 1) {
				DarkFrame dark = new DarkFrame(fits, settings.isMono16());
				SystemSettings.getCurrent().getProcessor().setDarkFrame(dark);
				cb = getOptionsPanel().chckbxDarkframe;
				if (settings.storeDarks) {
					dark.store(FileUtil.getFilenameWithoutExtension(file)+"_dragged"+dark.getExtension());
				}
			} else 	if (choice == 2) {
				FlatField flat = new FlatField(fits, settings.isMono16()); 
				SystemSettings.getCurrent().getProcessor().setFlatField(flat);
				cb = getOptionsPanel().chckbxFlatField;
				if (settings.storeFlats) {
					flat.store(FileUtil.getFilenameWithoutExtension(file)+"_dragged"+flat.getExtension());
				}
			} else {
				return;
			}
			if (cb != null && !cb.isSelected()) {
				cb.setSelected(true);
			}
			owner.optionsChanged();
		} catch (Exception e) {
		}
	}

	// After confirmation the counter restarts at 1, and the name field and the live view's button
	// follow.
	public void resetCaptureCounter() {
		if (JOptionPane.showConfirmDialog(GuiUtil.getRoot(), Resource.getString("Action.ResetCaptureCounter")+" ?") == JOptionPane.YES_OPTION) {
			Capture.getInstance().captureCounter = 1;
			updateFileField();
			owner.getLiveView().updateButtonTextAndIcon(Action.Command.RESET_CAPTURE_COUNTER);			
		}
	}
}
