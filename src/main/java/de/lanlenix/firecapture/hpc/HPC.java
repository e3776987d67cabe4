/*
 * Keeps a hot-pixel list for each camera, both in memory and in text files in the working
 * directory, and runs an interactive threshold search that finds hot pixels in the current frame.
 * initHotpixels loads each matching file into a static map keyed by file name. getKeyForCamera
 * builds the same kind of name from a camera, so a loaded list is found again by its camera. The
 * detection prompt puts each trial result into that map without writing it, and only OK writes the
 * file.
 */
package de.lanlenix.firecapture.hpc;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.capture.Capture;
import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.gui.OptionsDialog;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.FileUtil;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.ImageUtil;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HPC
{
  /**
   * Maps a file name such as "hotPixels_MyCam.txt" to its list; a camera with no entry gets null
   * from the map, which the public getHotpixels turns into an empty list.
   */
  private static HashMap<String, List<Hotpixel>> hotpixelMap = new HashMap<String, List<Hotpixel>>();
  private final static String KEY_HOTPIXELS = "hotPixels";
  
  public static void initHotpixels()
  {
    // Only the current working directory is scanned, and each file's name becomes its map key
    // unchanged.
    File[] files = new File(new File("").getAbsolutePath()).listFiles(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String name)
      {
        if (name.endsWith(".txt") && name.startsWith(KEY_HOTPIXELS))
          return true;
        else
          return false; 
      }
    });

    for (File f : files)
    {
      List<Hotpixel> hotPixels = createHotPixels(FileUtil.getTextContent(f));
      hotpixelMap.put(f.getName(), hotPixels);
    }
  }
  
  
  private static void saveHPCFile(String key)
  {
    // A missing list is never written, so an existing file keeps its content.
    if (hotpixelMap.get(key) == null)
            return;
    
    // The key itself is the file name, so the file lands in the working directory where
    // initHotpixels looks for it.
    FileUtil.write(new File(key), getHotpixelString(hotpixelMap.get(key)), false);
  }
  
  private static List<Hotpixel> getHotpixels(IFireCam cam)
  {
    // A null camera gets a fresh empty list that is never put into the map, so changes to it are
    // not kept.
    return ((cam != null) ? hotpixelMap.get(getKeyForCamera(cam)) : new ArrayList<Hotpixel>());
  }
  
  public static List<Hotpixel> getHotpixels()
  {
    List<Hotpixel> hotpixels = getHotpixels(CamWorker.getCam());
    return ((hotpixels == null) ? new ArrayList<Hotpixel>() : hotpixels);
  }
  
  public static HashSet<Hotpixel> getVisibleHotpixels(IFireCam cam)
  {
    HashSet<Hotpixel> visibleHotpixels = new HashSet<Hotpixel>();

    // Candidates come from the list of CamWorker's current camera, while visibility is tested
    // against the camera passed in.
    for (Hotpixel hotPixel:getHotpixels())
    {
      if (hotPixel.isVisible(cam))
        visibleHotpixels.add(hotPixel);
    }

    return visibleHotpixels;
  }
  
  public static String getHotpixelString()
  {
      List<Hotpixel> hotpixels = getHotpixels();
      if (hotpixels == null)
              return null;
      
      // Sorting works in place on the list held in the map, so that stored list stays ordered by
      // x, then y.
      Collections.sort(hotpixels);
      return StringUtil.toString(hotpixels, ",");
  }
  
  private static void saveHotpixels(IFireCam cam, List<Hotpixel> list, boolean storeFile)
  {
    String key = getKeyForCamera(cam);
    hotpixelMap.put(key, list);

    if (storeFile)
      saveHPCFile(key);
  }
  
  private static String getHotpixelString(List<Hotpixel> list)
  {
    return ((list == null) ? null : StringUtil.toString(list, ","));
  }
  
  private static List<Hotpixel> createHotPixels(String hotPixelsString)
  {
    List<Hotpixel> hotPixels = new ArrayList<Hotpixel>();

    if ((hotPixelsString == null) || (hotPixelsString.isEmpty()))
      return hotPixels;

    // Each comma-separated part must be "x/y", and Integer.decode also accepts forms such as
    // "0x1F". A part without "/" gets index -1, so substring throws and the part is skipped, as
    // are non-numbers and negative coordinates; "12/34,bad,5/-1" yields only 12/34.
    for (String part : hotPixelsString.split("\\,"))
    {
      try
      {
        int index = part.indexOf("/");
        int x = Integer.decode(part.substring(0, index));
        int y = Integer.decode(part.substring(index+1, part.length()));

        if ((x >= 0) && (y >= 0))
          hotPixels.add(new Hotpixel(x, y));
      }
      catch (NumberFormatException e)
      {
      }
      catch (StringIndexOutOfBoundsException e)
      {
      }
    }

    return hotPixels;
  }
  
  private static String getKeyForCamera(IFireCam cam)
  {
    // Spaces are dropped before replaceUglyChars runs, so a camera named "My Cam" gives
    // "hotPixels_" plus the cleaned "MyCam" plus ".txt".
    String key = FileUtil.replaceUglyChars(cam.getName().replaceAll(" ", ""));
    return KEY_HOTPIXELS + "_" + key + ".txt";
  }
  
  
  private static List<Hotpixel> startDetection(int[] data, int treshold)
  {
    List<Hotpixel> hotpixels = new ArrayList<Hotpixel>();
    
    int count = 0;
    // data is read in row-major order, one entry per pixel of the GuiUtil.width() by
    // GuiUtil.height() frame, and only a value strictly above the threshold marks a hot pixel.
    for (int y=0; y<GuiUtil.height(); y++)
    {
      for (int x=0; x<GuiUtil.width(); x++)
      {
        if (data[count] > treshold)
        {
          hotpixels.add(new Hotpixel(x,y));
        }
        count++;
      }
    }
    
    // more than 1% of all pixels is treated as an unusable result
    if (((float) hotpixels.size()) / data.length > 0.01)
            return null;
    
    // A 640x480 frame has 307200 entries, so 3072 hits are kept but 3073 return null above. A kept
    // list replaces the camera's entry in memory only, and the file stays unchanged.
    saveHotpixels(CamWorker.getCam(), hotpixels, false);
    return hotpixels;
  }

  
  public static void startDetectDialog(final OptionsDialog dialog, final JTextArea hpField)
  {
	dialog.setVisible(false);
    // The frame, the old flag and the old list are captured once, so each slider move reruns
    // detection on the same frame and the previous state can be put back if the prompt is not
    // accepted.
    final int[] data = ImageUtil.convertToShort(Capture.getInstance().currentData, false);
    final boolean wasHPC = SystemSettings.getCurrent().useHPC;
    final List<Hotpixel> oldHotpixels = getHotpixels();
    // A one-element array lets the OK listener set the flag that is read after the prompt closes.
    final boolean[] accepted = new boolean[1];
    final List<Hotpixel> hotpixels = new ArrayList<Hotpixel>();
        
    
    JPanel pan = new JPanel(null);
    final JButton ok = new JButton(Resource.getString("HPC.ok"));
    
    
    final JLabel info = new JLabel(Resource.getString("HPC.adjustHistoInfo"));
    info.setBounds(10, 0, 500, 25);
    
    final JLabel txt = new JLabel(Resource.getString("HPC.hotpixelsFound"));
    txt.setFont(txt.getFont().deriveFont(Font.BOLD));
    txt.setBounds(50, 70, 300, 25);
    
    final JSlider slider = new JSlider(20, 255, 130);
    // The label shows the threshold as a truncated percent of 255: the start value 130 gives
    // 130/255*100 = 50.98, shown as 50.
    final JLabel treshold = new JLabel(Resource.getString("HPC.histoValue", (int) ((slider.getValue() / 255f) * 100)));
    treshold.setBounds(50, 40, 80, 25);
    
    slider.setBounds(140, 42, 200, 25);
    slider.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        treshold.setText(Resource.getString("HPC.histoValue", (int) ((slider.getValue() / 255f) * 100)));
        // The contents of the shared list are replaced rather than the list itself, because the OK
        // listener holds that same list.
        hotpixels.clear();
        List<Hotpixel> currentHotpixels = startDetection(data, slider.getValue());
        if (currentHotpixels != null)
          hotpixels.addAll(currentHotpixels);
        
        ok.setEnabled(currentHotpixels != null);
        txt.setText((currentHotpixels != null) ? Resource.getString("HPC.hotpixelsValue",currentHotpixels.size()) : Resource.getString("HPC.tooManyHotpixels"));
        txt.setForeground((currentHotpixels == null) ? Color.red : GuiUtil.getTextForegroundColor());
        txt.setFont(txt.getFont().deriveFont(Font.BOLD));
        // Correction stays on only while the result is usable, so a rejected threshold also turns
        // it off during the preview.
        SystemSettings.getCurrent().useHPC = (currentHotpixels != null);
      }
    });
    
    JButton cancel = new JButton(Resource.getString("HPC.cancel"));
    cancel.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The restore after the prompt runs for Cancel as for a closed prompt.
        Window w = SwingUtilities.getWindowAncestor(ok);
        if (w != null)
          w.setVisible(false);
      }
    });
        
    ok.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        accepted[0] = true;
        Window w = SwingUtilities.getWindowAncestor(ok);
        if (w != null)
          w.setVisible(false);

        SystemSettings.getCurrent().useHPC = true;
        // Only here is the file written, with the shared list becoming the camera's stored list.
        saveHotpixels(CamWorker.getCam(), hotpixels, true);
        hpField.setText(getHotpixelString());
        // The options dialog hidden at the start is shown again.
        dialog.setVisible(true);
      }
    });
    // OK starts disabled, and only the slider listener enables it, when a threshold gives a usable
    // result.
    ok.setEnabled(false);
    

    pan.add(info);
    pan.add(treshold);
    pan.add(slider);
    pan.add(txt);
    pan.setPreferredSize(new Dimension(500,100));

    
    // Moving the slider from 130 to 125 fires the change listener once, so a first detection runs
    // and sets OK and the label before the prompt appears.
    slider.setValue(125);
    // This turns correction on even when that first detection found too many pixels.
    SystemSettings.getCurrent().useHPC = true;

    // The call blocks until the prompt closes, and both buttons only hide its window, so the code
    // below runs once the user is done.
    JOptionPane.showOptionDialog(null,
      pan,
      Resource.getString("HPC.hotpixelFinder"),
      JOptionPane.YES_NO_CANCEL_OPTION,
      JOptionPane.PLAIN_MESSAGE,
      null,
      new JButton[]{ok, cancel},
      ok);

    // Without OK, the flag and the camera's previous list are put back in memory only; a list that
    // did not exist before comes back as an empty list.
    if (!accepted[0])
    {
      SystemSettings.getCurrent().useHPC = wasHPC;
      saveHotpixels(CamWorker.getCam(), oldHotpixels, false);
      dialog.setVisible(true);
    }
  }


  /**
   * Cached neighbor indexes depend on the frame width, so they are dropped when the image size
   * changes.
   */
  public static void imageSizeChanged()
  {
    for (Hotpixel hp:getHotpixels())
      hp.resetNeighborMap();
  }

}
