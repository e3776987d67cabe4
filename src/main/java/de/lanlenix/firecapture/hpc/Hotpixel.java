/*
 * Holds one hot pixel's sensor coordinates and turns them into an index into the current frame, a
 * visibility test, and a list of neighbor indexes around that pixel. Index and visibility follow
 * the camera's offset and binning. Neighbor lists are cached per index until resetNeighborMap
 * clears them. The ordering and the "x/y" text match what HPC sorts, writes and parses.
 */
package de.lanlenix.firecapture.hpc;

import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Hotpixel implements Comparable<Hotpixel>
{
  public int x = 0;
  public int y = 0;
  
  /**
   * Keyed by frame index, so a new offset gives a new entry, while a new width would reuse old
   * entries unless resetNeighborMap runs.
   */
  HashMap<Integer, List<Integer>> neighborMap = new HashMap<Integer, List<Integer>>();
  
  public Hotpixel(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  public boolean isVisible(IFireCam cam)
  {
    Rectangle currentSize = SystemSettings.getCurrent().getCurrentSize();
    
    int xOffset = cam.getX();
    int yOffset = cam.getY();
    
    int theX = x;
    int theY = y;
    
    // With binning the stored coordinates are halved, so 101/51 becomes 50/25.
    if (cam.isBinning())
    {
      theX /= 2;
      theY /= 2;
    }
    
    // Both comparisons are strict, so a pixel exactly on the offset row or column counts as not
    // visible.
    if ((theX > xOffset) && (theX < (xOffset+currentSize.width)))
    {
      if ((theY > yOffset) && (theY < (yOffset+currentSize.height)))
      {
        int index = getIndex(cam);
        if ((index >= 0) && (index < (currentSize.width*currentSize.height)))
          return true;
        else
          return false;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }
  
  public int getIndex(IFireCam cam)
  {
    if (cam.isBinning())
    {
      // With x=100, y=50, offset 10/20 and width 640, the index is (50-20)*640+100-10 = 19290;
      // with binning it is (25-20)*640+50-10 = 3240.
      return (y/2 - cam.getY())*GuiUtil.width() + x/2 - cam.getX();
    }
    else
    {
      return (y - cam.getY())*GuiUtil.width() + x - cam.getX();
    }
  }
  
  public List<Integer> getNeighborIndexes(IFireCam cam)
  {
    int i = getIndex(cam);
    List<Integer> l = neighborMap.get(i);
    
    if (l == null)
      l = initNeighborIndexes(i, cam);
    
    return l;
  }
  
  public List<Integer> initNeighborIndexes(int i, IFireCam cam)
  {
    final int w = GuiUtil.width();
    List<Integer> neighbors = new ArrayList<Integer>();
    
    // In raw Bayer data a step of 2 stays on the same color channel, so every offset is doubled.
    int fac = ((SystemSettings.getCurrent().isRawBayer)) ? 2 : 1;
    neighbors.add(i-fac*1);
    neighbors.add(i+fac*1);
    neighbors.add(i-fac*2);
    neighbors.add(i+fac*2);
    neighbors.add(i-fac*w);
    neighbors.add(i+fac*w);

    // per other hotpixel, drop the first neighbor that is negative or lies on that hotpixel
    List<Hotpixel> otherHotpixels = new ArrayList<Hotpixel>(HPC.getHotpixels());
    // remove uses equals, which Hotpixel does not override, so only this object itself is dropped.
    otherHotpixels.remove(this);
    
    for (Hotpixel hp:otherHotpixels)
    {
      int hpIndex = hp.getIndex(cam);

      for (Integer index:new ArrayList<Integer>(neighbors))
      {
        if ((index >= 0) && (index != hpIndex))
          continue;
        
        // index is an Integer, so remove(Object) drops that value rather than the element at that
        // position.
        neighbors.remove(index);
        break;
      }
    }
    
    neighborMap.put(i, neighbors);
    return neighbors;
  }
  
  
  public String toString()
  {
    // Gives the "x/y" form that HPC.createHotPixels parses back.
    return x + "/" + y;
  }

  @Override
  public int compareTo(Hotpixel o)
  {
    // Orders by x, then y, the order HPC.getHotpixelString sorts into.
    if (x != o.x)
      return Integer.compare(x, o.x);
    else
      return Integer.compare(y, o.y);
  }

  public void resetNeighborMap()
  {
    neighborMap = new HashMap<Integer, List<Integer>>();
  }

}
