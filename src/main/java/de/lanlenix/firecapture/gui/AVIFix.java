/*
 * Provides a small Swing window that rewrites an AVI file whose frame size is recorded wrongly. A
 * dropped AVI is opened with AVI_Reader. The width and height spinners then overwrite the reader's
 * header dimensions and per-frame sizes, and the first frame is redrawn as a preview so the right
 * size can be found by eye. Fix copies every frame, flipped vertically, into a new file with a
 * _fixed suffix. The internalUpdate flag keeps the spinner listeners quiet while openAvi loads
 * values, and main runs the tool as a standalone application.
 */
package de.lanlenix.firecapture.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import de.lanlenix.firecapture.data.avi.AVI_Reader;
import de.lanlenix.firecapture.data.avi.AviWriterStandard;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.BufferedRandomAccessOutputStream;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.pushingpixels.substance.api.skin.SubstanceBusinessBlueSteelLookAndFeel;

public class AVIFix extends JFrame {
  private static final int POS_WIDTH = 64;

  private javax.swing.JLabel imgLabel;
  private AVI_Reader reader;
  private SpinnerNumberModel widthSpinnerModel;
  private File file;
  /**
   * Starts true so spinner changes before any file is loaded do nothing; openAvi clears it once
   * the file's size has been applied.
   */
  private boolean internalUpdate = true;
  
  private JButton fixButton;

  private SpinnerNumberModel heightSpinnerModel;

  public AVIFix(boolean exitOnClose) {
    super();
    // With exitOnClose the JVM ends when the window closes; otherwise the window listener only
    // disposes the frame.
    if (exitOnClose)
      setDefaultCloseOperation(EXIT_ON_CLOSE);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });
    setSize(640, 480);
    setTitle("FireCapture AVIFix v0.01");
    setIconImage(Images.AVI.getImage());
    FormLayout layout = GuiUtil.createFormLayout(
        4,
        3);
    layout.setColumnSpec(7, ColumnSpec.decode("fill:default:grow(1.0)"));
    layout.setRowSpec(5, RowSpec.decode("fill:default:grow(1.0)"));
    getContentPane().setLayout(layout);

    {
      getContentPane().add(
          new JLabel("  Width: "),
          new CellConstraints(1, 1));
      widthSpinnerModel = new SpinnerNumberModel(1, 1, 10000, 1);
      JSpinner widthSpinner = new JSpinner(
          widthSpinnerModel);
      widthSpinner.setEditor(new JSpinner.NumberEditor(
          widthSpinner));
      ((JSpinner.NumberEditor) widthSpinner.getEditor())
          .getTextField().setEditable(false);
      widthSpinnerModel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (!internalUpdate) {
            updateSize();
          }
        }
      });
      getContentPane().add(
          widthSpinner,
          new CellConstraints(3, 1));
    }

    {
      getContentPane().add(
          new JLabel("  Height: "),
          new CellConstraints(1, 3));
      // Height moves in steps of 2 from its current value, e.g. 480 to 482 or 478, while width
      // moves by 1.
      heightSpinnerModel = new SpinnerNumberModel(1, 1, 10000, 2);
      JSpinner heightSpinner = new JSpinner(
          heightSpinnerModel);
      heightSpinner.setEditor(new JSpinner.NumberEditor(
          heightSpinner));
      ((JSpinner.NumberEditor) heightSpinner.getEditor())
          .getTextField().setEditable(false);
      heightSpinnerModel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (!internalUpdate) {
            updateSize();
          }
        }
      });
      getContentPane().add(
          heightSpinner,
          new CellConstraints(3, 3));
    }

    {
      fixButton = new JButton("Fix");
      // Stays disabled until updateSize has applied a size without error.
      fixButton.setEnabled(false);
      fixButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          fixAvi();
        }
      });
      getContentPane().add(
          fixButton,
          new CellConstraints(5, 1));
    }

    {
      imgLabel = new JLabel("Drag & drop AVI file here");
      getContentPane().add(
          imgLabel,
          new CellConstraints(
              1, 5,
              7, 1,
              CellConstraints.CENTER, CellConstraints.CENTER));
    }
    setDropTarget(new DropTarget() {
      public synchronized void drop(DropTargetDropEvent evt) {
        try {
          evt.acceptDrop(DnDConstants.ACTION_COPY);
          @SuppressWarnings("unchecked")
          List<File> droppedFiles = (List<File>) evt
              .getTransferable().getTransferData(
                  DataFlavor.javaFileListFlavor);
          // Only a drop of exactly one regular file whose name ends in .avi, in any case, is
          // accepted; anything else is ignored silently.
          if (droppedFiles.size() != 1
              || !droppedFiles.get(0).isFile()
              || !droppedFiles.get(0).getName().toLowerCase()
                  .endsWith(".avi")) {
            return;
          }
          file = droppedFiles.get(0);
          openAvi();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  protected void fixAvi() {
    BufferedRandomAccessOutputStream out = null;
    try {
      out = new BufferedRandomAccessOutputStream(file
          .toString().replaceAll("(?i)\\.avi$", "_fixed.avi"));        
      
      // More than 8 bits per pixel is written as color; anything else is written as 8-bit.
      boolean colors = reader.getBitCount() > 8;

      AviWriterStandard writer = new AviWriterStandard(
          out,
          reader.getTotalFrames(),
          reader.biWidth,
          reader.biHeight,
          reader.getStreamRate(),
          colors);
      // Frame indices run from 1 to the total frame count inclusive.
      for (int i = 1; i <= reader.getTotalFrames(); i++) {        
        // The reader gives the top row first, the writer takes the bottom row first.
        byte[] data = reader.getBytes(i);
        byte[] rows = new byte[data.length];
        // Row size is the frame's byte length divided by the height, e.g. 921600 bytes over 480
        // rows gives 1920; row y is copied to row height-1-y.
        int rowSize = data.length / reader.biHeight;
        for (int y = 0; y < reader.biHeight; y++) {
          System.arraycopy(data, y * rowSize, rows, data.length - (y + 1) * rowSize, rowSize);
        }
        writer.saveFrame(rows);        
      }
      writer.finish();
    } catch (Exception ex) {
      Log.logError("Could not write width information", ex);
    } finally {
      // The stream is closed even if writing fails partway, leaving whatever was written so far.
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    

  }

  protected void openAvi() {
    try {
      // A fresh reader is built for each drop, so nothing from the previous file's header edits
      // carries over.
      reader = new AVI_Reader();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      reader.openAVI(file.toString());
      // With no frames, only the label changes; the spinners and the Fix button keep their earlier
      // state.
      if (reader.getTotalFrames() <= 0) {
        imgLabel.setText("Invalif frames count");
      } else {
        // Raising the flag stops each setValue from calling updateSize with only one of the two
        // new values; updateSize then runs once with both.
        internalUpdate = true;
        widthSpinnerModel.setValue(reader.getWidth());
        heightSpinnerModel.setValue(reader.getHeight());
        updateSize();
        internalUpdate = false;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      imgLabel.setText("Import failed - inavlid AVI file");
      fixButton.setEnabled(false);
    } finally {
      setCursor(Cursor.getDefaultCursor());
    }
  }

  private void updateImage() {
    imgLabel.setText("");
    // The preview always shows frame 1 read with the current dimensions.
    BufferedImage image = reader.getImage(1);
    if (image == null) {
      imgLabel.setText("Import failed - invalid AVI file");
    } else {
      imgLabel.setIcon(new ImageIcon(image));
    }
  }

  protected void updateSize() {
    try {
      
      // The spinner values replace the reader's header width and height directly.
      reader.biWidth = (Integer) widthSpinnerModel.getValue();
      reader.dwWidth = (Integer) widthSpinnerModel.getValue();
      reader.biHeight = (Integer) heightSpinnerModel.getValue();
      
      for (Object info : reader.frameInfos) {
        long[] frameInfo = (long[])info;        
        // Element 1 of each frame entry becomes width times height, times 3 for more than 8 bits
        // per pixel or 1 otherwise, e.g. 640x480 color gives 921600.
        frameInfo[1] = reader.biWidth * reader.biHeight * (reader.getBitCount() > 8 ? 3 : 1);        
      }      
      // scanLineSize is set to the width itself, not multiplied by bytes per pixel.
      reader.scanLineSize = reader.biWidth;
      updateImage();
      fixButton.setEnabled(true);
    } catch (Exception ex) {
      ex.printStackTrace();
      fixButton.setEnabled(false);
      imgLabel.setText("Import failed - invalid AVI file");
      return;
    }    
  }

  public static void main(String[] args) {
    try {
      // Window decorations are enabled before the look and feel is installed on the event thread
      // and the frame is built.
      JFrame.setDefaultLookAndFeelDecorated(true);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          LookAndFeel lf = new SubstanceBusinessBlueSteelLookAndFeel();
          try {
            UIManager.setLookAndFeel(lf);
          } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
          }
          AVIFix inst = new AVIFix(true);
          inst.setVisible(true);
        }
      });
    } catch (Throwable t) {
      Log.logError(AVIFix.class.getName() + ": init gui failed", t);
    }
  }
}
