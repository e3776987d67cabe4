/*
 * An undecorated, non-modal startup splash window that shows a randomly picked intro image, a
 * version line and status text while cameras are probed. Callers open it, call intro, setStatus
 * and checkCam as the work goes on, then call done. checkCam shows the camera's search name, runs
 * its initialisation, and stores a localised found or none text that paint draws in green or red.
 * Each setter forces an immediate repaint, and paint also turns two boxes into hover-triggered
 * Cancel and Exit buttons.
 */
package de.lanlenix.firecapture.gui;

import de.lanlenix.firecam.CamHelper;
import de.lanlenix.firecam.CamInterface;
import de.lanlenix.firecam.IFireCam;
import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class BusyDialog extends JDialog {
	
	private static final Font VERSION_FONT=new Font("Arial",Font.BOLD|Font.ITALIC,20);
	private static final Font VERSION_FONT_SMALL=new Font("Arial",Font.BOLD|Font.ITALIC,16);
	private static final Font COPYRIGHT_FONT=new Font("Verdana",Font.BOLD|Font.ITALIC,13);
	private static final Color VERSION_COLOR=new Color(210,30,30);
	private static final Color STATUS_COLOR=new Color(230,230,230);
	
	/**
	 * Background drawn at the origin; the dialog is sized to match it.
	 */
	private Image image2;
	private String message;
	private String status;
	/**
	 * Result text for the last camera check; null hides it, and setStatus resets it.
	 */
	private String found;
	private static ImageIcon INTRO_2;
	/**
	 * Cleared by paint whenever the pointer lies over the Cancel box; nothing in this class sets
	 * it back to true.
	 */
	public boolean waitForCamera=true;
	
	static {
		try {
			// nextInt(18) yields 0 to 17, so one of Intro0.jpg to Intro17.jpg is chosen; if
			// loading throws, Intro.jpg is used instead.
			int i = new Random().nextInt(18);
			INTRO_2 = Images.createImage("Intro"+i+".jpg");			
		} catch (Exception e) {			
			INTRO_2=Images.createImage("Intro.jpg");
		}
	}

	public BusyDialog(Frame owner) {		
		super((Frame) null, "", true);		
		image2=INTRO_2.getImage();				
		Dimension size = new Dimension(INTRO_2.getIconWidth(), INTRO_2.getIconHeight());
		setSize(size);
		setResizable(false);
		// Switching modality off after the modal super call keeps setVisible in open from blocking
		// the caller.
		setModal(false);
		setUndecorated(true);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	public void open() {
		setVisible(true);
		repaint();
		// update with the dialog's own Graphics paints at once instead of waiting for the queued
		// repaint.
		update(getGraphics());
	}
	
	public boolean checkCam(IFireCam c) {
		found=null;		
		CamInterface camInterface=CamHelper.findInterface(c.getClass());		
		setMessage(camInterface.getSearchName());
		// The pause keeps the search name readable before initialisation starts; it is skipped
		// under fast startup.
		sleep(250);
		repaint();
		if(camInterface!=null&&camInterface.isASCOM()) {			
			// hide dialog while an ASCOM camera is initialized
			setVisible(false);
		}		
		// The result of initCam picks the found or none text and is also what this method returns.
		boolean ok=CamHelper.initCam(c);		
		if(camInterface!=null&&camInterface.isASCOM()) {				
			setVisible(true);
		}
		found=(ok ? Resource.getString("BusyDialog.found") : Resource.getString("BusyDialog.none"));
		setMessage(camInterface.getSearchName());
		sleep(250);
		return ok;
	}
		
	public void setMessage(String m) {
		message=m;
		repaint();
		update(getGraphics());
	}
	
	public void intro() {				
		setStatus(Resource.getString("BusyDialog.welcome"));
		sleep(500);		
	}
	
	public void setStatus(String m) {
		// Clears the previous camera's result so it is not drawn next to the new status.
		found=null;
		status=m;
		repaint();
		update(getGraphics());		
	}
		
	public void done() {
		setVisible(false);				
	}

	/**
	 * Returns at once when fastStartup is set; an interruption ends the wait early and is only
	 * printed.
	 */
	public void sleep(int ms){
		if(SystemSettings.getCurrent().fastStartup) {
			return;
		}
		try {			
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void paint(Graphics g) {		
		super.paint(g);	
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.drawImage(image2,0, 0, null);	
		drawVersion(g2d);
        drawCopyright(g2d);
		// Status sits at y 325 and the message at y 340; the found text shares the message row at
		// x 290.
		if(status!=null) {					
			drawHiglighted2(g2d,status,30,325,GuiUtil.FONT_10_PLAIN,STATUS_COLOR);					
		}
		if(message!=null) {					
			drawHiglighted2(g2d,message,30,340,GuiUtil.FONT_10_PLAIN,STATUS_COLOR);					
		}	
		if(found!=null) {
			drawHiglighted(g2d,found,290,340,GuiUtil.FONT_10_PLAIN,(found!=null&&found.equals(Resource.getString("BusyDialog.found")) ? Color.green : Color.red));
		}
		// Both boxes are built in screen coordinates and shifted back to dialog coordinates for
		// drawing. For example, a dialog at x 100 that is 500 wide puts Cancel at screen x 280,
		// which is drawn at local x 180. Each box is 60 by 18 and sits 20 pixels above the bottom
		// edge. The pointer is checked on every paint, so simply hovering triggers an action, and
		// hovering over Exit ends the process.
		if(SystemSettings.getCurrent().waitForCamera>10) {			
			Rectangle r1=new Rectangle(getBounds().x+getWidth()/2-70,getBounds().y+(getHeight()-20),60,18);
			g2d.setColor(Color.white);
			g2d.drawRect(r1.x-getBounds().x,r1.y-getBounds().y,r1.width,r1.height);
			g.drawString(GuiUtil.getGraphicsString("Cancel",GuiUtil.FONT_10_BOLD,Color.WHITE), r1.x-getBounds().x+10, r1.y-getBounds().y+13);
			if(r1.contains(MouseInfo.getPointerInfo().getLocation())) {										
				waitForCamera=false;				
			}
			
			
			Rectangle r2=new Rectangle(getBounds().x+getWidth()/2+10,getBounds().y+(getHeight()-20),60,18);
			g2d.setColor(Color.white);
			g2d.drawRect(r2.x-getBounds().x,r2.y-getBounds().y,r2.width,r2.height);
			g.drawString(GuiUtil.getGraphicsString("Exit",GuiUtil.FONT_10_BOLD,Color.RED), r2.x-getBounds().x+20, r2.y-getBounds().y+13);
			if(r2.contains(MouseInfo.getPointerInfo().getLocation())) {							
				System.exit(0);		
			}	
		}		
	}
		
		
	private void drawVersion(Graphics g) {
        boolean beta=StringUtil.notEmpty("");
        String version="Release v2.6.08";
        // When beta holds, a suffix and a smaller BETA label are added.
        if(beta) {
            version+=("."+"08");
        }
        drawHiglighted(g,version,185,185,VERSION_FONT,VERSION_COLOR);
        if(beta) {
            drawHiglighted(g,"BETA",285,205,VERSION_FONT_SMALL,VERSION_COLOR);
        }
    }
	
	private void drawCopyright(Graphics g) {
	    int y=240;
        drawHiglighted(g,"Copyright (C) Jane Doe 2009-2018",25,y,COPYRIGHT_FONT,Color.WHITE);
        drawHiglighted(g,"http://www.app-site.example",25,y+15,COPYRIGHT_FONT,Color.WHITE);        
    }
	
	/**
	 * Draws a black copy offset by 2 pixels first, so the coloured text appears to cast a shadow;
	 * drawHiglighted2 does the same with a dark grey copy offset by 1 pixel.
	 */
	private void drawHiglighted(Graphics g, String s, int x, int y, Font f, Color c) {		
		g.drawString(GuiUtil.getGraphicsString(s,f,Color.BLACK),x+2,y+2);
		g.drawString(GuiUtil.getGraphicsString(s,f,c),x,y);		
	}
	
	private void drawHiglighted2(Graphics g, String s, int x, int y, Font f, Color c) {		
		g.drawString(GuiUtil.getGraphicsString(s,f,Color.DARK_GRAY),x+1,y+1);
		g.drawString(GuiUtil.getGraphicsString(s,f,c),x,y);		
	}	
	
	/**
	 * Always returning true overrides the inherited handler, so loading image data never triggers
	 * a repaint on its own.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,int w, int h) {
		return true;
	}
	
}
