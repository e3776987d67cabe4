/*
 * Declares the contract that autoguider backends implement, covering setup, connection, guide
 * pulses, axis moves, autoguiding start and stop, parking, target-spot tracking, status and
 * listeners. Direction names the four guide directions and maps them onto telescope axes.
 * SurfaceTarget locates a target as an anchor rectangle's center plus an offset, and GuideCommand
 * pairs a direction with a slew time.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.ascom.telescope.TelescopeAxes;

import java.awt.Point;
import java.awt.Rectangle;

public interface IAutoguider {

	boolean needsCOMPort();

	void setCOMPort(String comPort);

	void connect();

	void disconnect();

	void pulseGuide(Direction d, long slewTime);
	
	void moveAxis(Direction d, double rate);

	void pulseGuide(GuideCommand command);

	void slew(Direction d, long slewTime, boolean preferMoveAxis);

	boolean initAutoguider();

	void startAutoguiding();

	void stopAutoguiding();

	/**
	 * Adds a listener
	 * @param listener
	 */
	public void addListener(IAutoguiderListener listener);

	public void setStatus(AbstractAutoguider.GuiderStatus status);

	public AbstractAutoguider.GuiderStatus getStatus();

	public void updateTimer();

	void stopSlewing(Direction d);

	public void terminate();

	public boolean isASCOM();

	public boolean isINDI();
	
	public long getAutoguiderSlewTime(Direction d);

	public double getAutoguiderSlewRate(Direction d);
	
	public long getSlewTime(Direction d, boolean restore);

	public double getSlewRate(Direction d, boolean restore);
	
	void park();

	boolean parkSupported();

	Point getTargetSpot();

	void setTargetSpot(Point point);

	void initAxisCorrection();

	boolean computeTargetSpot();

	SurfaceTarget getSurfaceTarget();

	Point getError();

	void recomputeThreshold();

	void forceRecomputeTargetSpot();

	void capturePaused(boolean paused);

	void informCorrectionStarted(Direction d);

	void informCorrectionEnded(Direction d);

	boolean supportsMoveAxis();

	public enum Direction {
		NORTH, SOUTH, EAST, WEST;

		/**
		 * Enum constants are single shared instances, so values set through the setters below are
		 * seen by every user of that direction.
		 */
		long slewTime;
		double guidingRate;
		
		public boolean isDEC(){
			if (this.equals(NORTH) || this.equals(SOUTH)){
				return true;
			}
			
			return false;
		}
		
		public TelescopeAxes getAxis() {
			// NORTH and SOUTH map to the secondary axis, EAST and WEST to the primary.
			return isDEC() ? TelescopeAxes.axisSecondary : TelescopeAxes.axisPrimary;
		}
		
		public void setSlewTime(long newSlewTime){
			slewTime = newSlewTime;
		}
		
		public void setGuidingRate(double guidingRate){
			this.guidingRate = guidingRate;
		}
		
		// return the swapped direction (North <-> South, East <-> West)
		public Direction swap(){
			return isDEC() ? (this == Direction.NORTH ? Direction.SOUTH : Direction.NORTH) : (this == Direction.EAST ? Direction.WEST : Direction.EAST);
		}
	}

	/*
	 * A SurfaceTarget consists of an anchor
	 * Rectangle and an offset-Point that is
	 * added to the anchor's center.
	 */
	public class SurfaceTarget {

		/**
		 * Declared inside an interface, this class is implicitly public and static, so it is
		 * created without any IAutoguider instance.
		 */
		public Rectangle surfaceAnchor;
		public Point offset;
		public int errorCount;

		public Point getAnchorPoint(){
			if (surfaceAnchor == null){
				return null;
			}
			// convert from Rectangle to Point
			return new Point((int) surfaceAnchor.getCenterX(), (int) surfaceAnchor.getCenterY());
		}

		public Point getAnchorOffsetPoint(){
			Point ap = getAnchorPoint();
			if (ap == null || offset == null){
				return null;
			}

			// translate changes only the fresh Point from getAnchorPoint, not surfaceAnchor; with
			// center (12,12) and offset (3,-2) the result is (15,10).
			ap.translate(offset.x, offset.y);
			return ap;
		}
	}
	
	public class GuideCommand {
		
		public Direction direction;
		public long slewTime;

		public GuideCommand(Direction direction, long slewTime){
			this.direction = direction;
			this.slewTime = slewTime;
		}
	}
}
