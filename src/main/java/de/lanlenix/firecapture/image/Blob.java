/*
 * Tracked object region kept in fractions of the image, 0 to 1, and turned into pixels on request
 * by scaling with the stored image size. init centres a box of ±0.2 on a point given in cut-out
 * coordinates. update and moveBy shift only the minimum corner, and the pixel getters are derived
 * from that corner and the stored width and height fractions.
 */
package de.lanlenix.firecapture.image;

import de.lanlenix.firecapture.util.GuiUtil;

import java.awt.Point;
import java.awt.Rectangle;

public class Blob {
    
    /**
     * Static, shared by all blobs: the latest offset rectangle recorded by update(int, int).
     */
    public static Rectangle LATEST_RECT;
            
	private int imgWidth;
	private int imgHeight;
	
	public int id;
        public int count;
	public float x;
	public float y;
	public float w;
	public float h;
	public float xMin;
	public float xMax;
	public float yMin;
	public float yMax;
        public float avgOffset;
        public int xOffset;
        public int yOffset;
        public int sumOffset;
	public float xOld;
	public float yOld;
	/**
	 * Surface-alignment offset, set by AbstractImageProcessor rather than by this class.
	 */
	public Point offset;
	public boolean valid;
        
	public Blob(int imgWidth, int imgHeight) {
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;
	}
        
        public Blob(Blob b) {
            x = b.x;
            y = b.y;
            w = b.w;
            h = b.h;
            xMin = b.xMin;
            xMax = b.xMax;
            yMin = b.yMin;
            yMax = b.yMax;
            valid = b.valid;
            xOld = b.xOld;
            yOld = b.yOld;
            xOffset = b.xOffset;
            yOffset = b.yOffset;
        }
        
        /**
         * Example: p (320, 240) in a 640×480 cut-out gives x 0.5, so xMin 0.3 and xMax 0.7. In a
         * 640-wide image that is minX 192, width 256 and deltaX 0. The previous minimum corner is
         * kept in xOld and yOld first.
         */
        public void init(Point p, Rectangle cutOut) {
            final float ratio = 0.2f;
            
            xOld = xMin;
            yOld = yMin;
            
            float x = p.x / (float)cutOut.width;
            float y = p.y / (float)cutOut.height;
            
            xMin = x - ratio;
            xMax = x + ratio;
            yMin = y - ratio;
            yMax = y + ratio;
            
            update();
        }
        
        private void update() {
            w = xMax - xMin;				
            h = yMax - yMin;				
            x = 0.5f * (xMax + xMin);
            y = 0.5f * (yMax + yMin);
            
            // Pixel offset of the box centre from the image centre, the same value that getDeltaX
            // and getDeltaY compute.
            int newXOffset = (int) (x * getImgWidth()) - (getImgWidth() / 2);
            int newYOffset = (int) (y * getImgHeight()) - (getImgHeight() / 2);
            xOffset = newXOffset;
            yOffset = newYOffset;
            valid = true;            
        }

	public int getImgWidth() {
            return imgWidth;
	}

	public int getImgHeight() {
            return imgHeight;
	}

	public int getMinX() {
            return (int) (xMin * getImgWidth());
	}

	public int getMaxX() {
            return getMinX() + getWidth();
	}
        
        public int getOldX() {
            return (int) (xOld * getImgWidth());
	}
        
        public int getOldY() {
            return (int) (yOld * getImgHeight());
	}
        
	public int getMinY() {
            return (int) (yMin * getImgHeight());
	}

	public int getMaxY() {
            return getMinY() + getHeight();
	}

	public int getWidth() {
            return (int) (w * getImgWidth());			
	}    

	public int getHeight() {
            return (int) (h * getImgHeight());
	}

	public int getDeltaX() {
            return (int) (x * getImgWidth()) - (getImgWidth() / 2);
	}

	public int getDeltaY() {
            return (int) (y * getImgHeight()) - (getImgHeight() / 2);
	}
        
	public int getCentreX() {			
            return (getMinX() + getMaxX()) / 2;
	}
        
	public int getCentreY() {			
            return (getMinY() + getMaxY()) / 2;
	}
        
	/**
	 * Moves the box against the given delta and records the delta as the offset. w, h, x and y are
	 * not recomputed, so the width stays the same but getDeltaX still reflects the last init.
	 */
	public void update(int deltaX, int deltaY) {
            xOffset = deltaX;
            yOffset = deltaY;
            xMin -= deltaX / (float) imgWidth;
            yMin -= deltaY / (float) imgHeight;    
            
            LATEST_RECT = toRectangleOld();
	}
        
        public void moveBy(int deltaX, int deltaY) {
            xMin += deltaX / (float) imgWidth;
            yMin += deltaY / (float) imgHeight;         	
        }
	
        /**
         * Used by the processor to decide whether a cached blob can be reused after the camera
         * resolution changed.
         */
        public boolean isValidImageSize() {
            if (GuiUtil.width() == imgWidth && GuiUtil.height() == imgHeight) return true;			
            return false;
	}

        @Override
	public String toString() {
            return "ID: " + hashCode() + " (" + toRectangle().
                    toString() + ") DeltaY: " + getDeltaY();
	}
        
	public Rectangle toRectangle() {
            return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
	}  
        
        public Rectangle toRectangleOld() {
            return new Rectangle(getMinX() + xOffset, getMinY() + yOffset, getWidth(), getHeight());
	}  
}
