/*
 * Draws a scrollbar whose thumb length and position come from percentVisible and percentScrolled,
 * which setScroll updates. Its look is set through string properties in set and get: arrows, end
 * caps, spacing, and a bar body that loadBarBody turns into either per-pixel colors or a tiled
 * image. calcDesiredSize takes its width from that body. drawSelf lays the track along the longer
 * side of the padded area and records the thumb's area in bodyRect, which setDirty swaps in for
 * rect. activate hands the scrollbar to a parent Rect that has none, and deactivate gives bodyRect
 * back through UiFactory.
 */
package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

import java.util.Hashtable;

public class Scrollbar extends Rect
{

	
	/**
	 * Flag indices for setFlag and getFlag. The constructor turns all three on, so a new scrollbar
	 * reports "outside" for the attach property and "true" for fill-parent.
	 */
	public static final int FILL_PARENT = 28;
	public static final int ATTACH_OUTSIDE = 29;
	public static final int ATTACH_TO_PARENT = 30;

	/**
	 * Bar thickness and length when the body is a single color or an image; loadBarBody replaces
	 * both with the loaded image's size.
	 */
	public int barWidth = 5;
	public int barHeight = 5;
	/**
	 * Thumb length as a percentage of the track. Zero hides the scrollbar and makes drawSelf draw
	 * nothing; 100 makes isScrollable false.
	 */
	public int percentVisible = 100;
	/**
	 * Thumb position within the track space the thumb does not cover: 0 puts it at the start, 100
	 * at the end.
	 */
	public int percentScrolled = 0;
	public int spacing = 1;
	/**
	 * Pixels the track loses at each end that has a background cap.
	 */
	public int endCapOffset = 0;

	/**
	 * Thumb area from the last drawSelf. It is taken lazily from UiFactory.getRct and released in
	 * deactivate.
	 */
	public Rct bodyRect = null;

	/**
	 * One color per pixel across the bar. With more than one entry, the count sets the bar
	 * thickness; a single entry means a plain fill.
	 */
	public int[] barBodyColors = null;
	public String topBarEndcapImage = null;
	public String bottomBarEndcapImage = null;
	public String topBgEndcapImage = null;
	public String bottomBgEndcapImage = null;
	public String upArrowImage = null;
	public String downArrowImage = null;
	public String barBody = null;
	/**
	 * Set only when barBody names an image taller than one pixel; drawSelf then tiles that image
	 * along the thumb.
	 */
	public String barBodyImage = null;
	public boolean hide = false;
	/**
	 * Visibility as last requested through setVisible; actual visibility also needs percentVisible
	 * above zero.
	 */
	public boolean realVisible = true;

	public Scrollbar()
	{
		useProps = false;
		this.setFlag(ATTACH_TO_PARENT, true);
		this.setFlag(ATTACH_OUTSIDE, true);
		this.setFlag(FILL_PARENT, true);
	}
	
	public Scrollbar(Scrollbar other)
	{
		this();
		copy(other);
	}

	/**
	 * Copies scroll state and appearance after the base copy. The color array reference is shared,
	 * so later edits to its elements show in both scrollbars.
	 */
	public void copy(Node other)
	{
		super.copy(other);
		if (other instanceof Scrollbar)
		{
			Scrollbar os = (Scrollbar) other;
			this.percentVisible = os.percentVisible;
			this.percentScrolled = os.percentScrolled;

			this.topBarEndcapImage = os.topBarEndcapImage;
			this.bottomBarEndcapImage = os.bottomBarEndcapImage;
			this.topBgEndcapImage = os.topBgEndcapImage;
			this.bottomBgEndcapImage = os.bottomBgEndcapImage;
			this.upArrowImage = os.upArrowImage;
			this.downArrowImage = os.downArrowImage;
			this.barWidth = os.barWidth;
			this.barHeight = os.barHeight;
			this.barBody = os.barBody;
			this.barBodyColors = os.barBodyColors;
			this.spacing = os.spacing;
			this.hide = os.hide;
			// A scrollbar that no longer attaches to its parent but still sits in the parent's
			// scrollbar slot is taken out of that slot and added as an ordinary child.
			if (!(this.getFlag(ATTACH_TO_PARENT))
					&& this.parent != null
					&& this.parent instanceof Rect
					&& ((Rect) this.parent).scrollbar == this)
			{
				((Rect) this.parent).scrollbar = null;
				this.parent.addChild(this);
			}
			this.realVisible = os.realVisible;
		}
	}

	public void releaseResources()
	{
		super.releaseResources();
	}

	/**
	 * barBody holds either a ';'-separated list of hex colors, such as "ff0000;00ff00", which
	 * gives {0xff0000, 0x00ff00}, or an image path. Failed image loads leave all fields unchanged.
	 */
	public void loadBarBody()
	{
		if (barBody != null)
		{
			// no '.' or '/' means a list of hex colors rather than an image path
			if (barBody.indexOf('.') == -1 && barBody.indexOf('/') == -1)
			{
				String[] colors = Utils.tokenize(barBody, ';');
				barBodyColors = new int[colors.length];

				for (int i = 0; i < colors.length; i++)
				{
					try
					{
						// An entry that is not valid hex leaves 0 in its slot, so the array length
						// still equals the token count.
						barBodyColors[i] = Integer.parseInt(colors[i], 16);
					}
					catch (NumberFormatException e)
					{
						
					}
				}
			}
			else
			{
				GImage colorsImg = null;
				try
				{
					colorsImg = UiFactory.loadImage(barBody);
				}
				catch (Exception e)
				{
					
				}

				if (colorsImg != null)
				{
					int srcW = colorsImg.getWidth();
					int srcH = colorsImg.getHeight();
					// A one-pixel-high image is read as a row of colors, one per column. A taller
					// image is kept by name and tiled when drawn.
					if (srcH == 1)
					{
						barBodyColors = new int[srcW];
						colorsImg.getRGB(barBodyColors, 0, srcW, 0, 0, srcW, 1);
					}
					else
						barBodyImage = barBody;
					// In both image cases the image's size becomes the bar's width and height.
					barWidth = srcW;
					barHeight = srcH;
				}
			}
		}
	}

	public int getW()
	{
		// Uses the laid-out width when it is positive or when layout flag 4 is set; otherwise it
		// uses the measured desiredW. getH does the same with flag 5 and height.
		return w > 0 || getLayoutFlag(4) ? w : desiredW;
	}

	public int getH()
	{
		return h > 0 || getLayoutFlag(5) ? h : desiredH;
	}

	/**
	 * Calculates the desired size in absolute pixels
	 */
	protected void calcDesiredSize(int maxW, int maxH)
	{
		// The body is loaded lazily here if neither colors nor an image have been set up yet.
		if (barBodyColors == null && barBodyImage == null)
			loadBarBody();

		// With zero or one color, the width is barWidth plus padding. With several colors, each
		// color adds one pixel: three colors and padding 1+1 give 5.
		if (barBodyColors == null || barBodyColors.length <= 1)
			desiredW = barWidth + (paddingL + paddingR);
		else
			desiredW = barBodyColors.length + (paddingL + paddingR);

		// Until a height is assigned, the scrollbar asks for all of maxH.
		if (h < 1)
			desiredH = maxH;
	}

	/**
	 * Acts only when either percentage changes. It calls super.setVisible directly, so realVisible
	 * keeps the caller's request. For example, going from 0 to 30 percent visible shows the bar
	 * again only if realVisible is true.
	 */
	protected void setScroll(int pctVisible, int pctScrolled, Rect scrollParent)
	{
		if (this.percentVisible != pctVisible
				|| this.percentScrolled != pctScrolled)
		{
			this.percentVisible = pctVisible;
			this.percentScrolled = pctScrolled;
			boolean oldVisible = this.getFlag(2);
			boolean newVisible = (this.percentVisible > 0 && realVisible) ? true
					: false;
			if (oldVisible != newVisible)
			{
				super.setVisible(newVisible);
			}
		}
	}

	public void setVisible(boolean vis)
	{
		realVisible = vis;
		// Showing is refused while percentVisible is 0. setScroll re-shows the bar later if the
		// percentage rises.
		super.setVisible(vis && this.percentVisible > 0);
	}
		
	public boolean isScrollable()
	{
		// True only for partial visibility; for example, 50 gives true, while 0 and 100 give
		// false.
		return realVisible && percentVisible > 0 && percentVisible < 100;
	}

	protected void setDirty(boolean forceDirtyRect, boolean layoutChanged,
			boolean positionChanged, boolean offsetChanged,
			boolean borderChanged)
	{
		// During the base call, rect is replaced by the thumb area so the dirty region covers only
		// the thumb; the full rect is restored right after.
		Rct fullRect = rect;
		if (bodyRect != null)
			rect = bodyRect;
		super.setDirty(forceDirtyRect, layoutChanged, positionChanged,
				offsetChanged, borderChanged);
		if (bodyRect != null)
			rect = fullRect;
	}

	/**
	 * Returns the value of the property identified by <code>aName</code>
	 * 
	 * @param aName
	 *            the name of the property to get
	 * @return String the value of the property
	 */
	public String get(String aName)
	{
		if (aName == null)
			return null;

		final String empty = "";
		String value = empty;

		// Base-class properties take precedence over the names handled here.
		String superProp = super.get(aName);
		if (superProp != null)
			value = superProp;
		else if (aName.equals("caps") || aName.equals("barcaps")
				|| aName.equals("endcaps"))
			value = topBarEndcapImage + ";" + bottomBarEndcapImage;
		else if (aName.equals("bgcaps"))
			value = topBgEndcapImage + ";" + bottomBgEndcapImage;
		else if (aName.equals("arrows"))
			value = upArrowImage + ";" + downArrowImage;
		else if (aName.equals("atp") || aName.equals("attachtoparent"))
			return (getFlag(ATTACH_TO_PARENT)) ? (getFlag(ATTACH_OUTSIDE)) ? "outside"
					: "inside"
					: "false";
		else if (aName.equals("fillsparent") || aName.equals("fp"))
			value = getFlag(FILL_PARENT) ? "true" : "false";
		else if (aName.equals("bb") || aName.equals("body")
				|| aName.equals("barbody"))
			value = value + barBody;
		else if (aName.equals("sp") || aName.equals("spacing"))
			value = value + spacing;
		else if (aName.equals("hide"))
			value = hide ? "true" : "false";
		else
			value = null;

		return value;
	}

	/**
	 * Sets the value of a named property.
	 * 
	 * @param aName
	 *            the name of the property to set
	 * @param aValue
	 *            the value of the property
	 * @return boolean whether the property was set.
	 */
	public boolean set(String aName, String aValue)
	{
		if (aName == null || aValue == null)
			return false;

		// check if 'aValue' is a property name
		if (aValue.length() > 0 && aValue.charAt(0) == '$')
		{
			String propVal = UiManager.getProperty(aValue);
			if (propVal != null)
				aValue = propVal;
		}

		// The first ';' entry sets the up image. A value with only one entry leaves the down image
		// as it was; the cap branches below follow the same rule. These branches then fall through
		// to super.set, whose result is returned.
		if (aName.equals("arrows"))
		{
			String[] strs = Utils.tokenize(aValue, ';');
			upArrowImage = strs[0];
			if (strs.length > 1)
				downArrowImage = strs[1];
			setDirty();
		}
		else if (aName.equals("caps") || aName.equals("barcaps")
				|| aName.equals("endcaps"))
		{
			String[] strs = Utils.tokenize(aValue, ';');
			topBarEndcapImage = strs[0];
			if (strs.length > 1)
				bottomBarEndcapImage = strs[1];
			setDirty();
		}
		else if (aName.equals("bgcaps"))
		{
			String[] strs = Utils.tokenize(aValue, ';');
			topBgEndcapImage = strs[0];
			if (strs.length > 1)
				bottomBgEndcapImage = strs[1];
			setDirty();
		}
		else if (aName.equals("atp") || aName.startsWith("attach"))
		{
			boolean attach = (aValue.toLowerCase().equals("false")) ? false
					: true;
			this.setFlag(ATTACH_TO_PARENT, attach);
			if (attach)
				this.setFlag(ATTACH_OUTSIDE,
						(aValue.toLowerCase().equals("inside")) ? false : true);
			else if (this.parent != null
					&& this.parent instanceof Rect
					&& ((Rect) this.parent).scrollbar == this)
			{
				((Rect) this.parent).scrollbar = null;
				this.parent.addChild(this);
			}
			setDirty();
			return true;
		}
		else if (aName.equals("fillsparent") || aName.equals("fp"))
		{
			boolean fillParent = (aValue.toLowerCase().equals("true")) ? true
					: false;
			this.setFlag(FILL_PARENT, fillParent);
			setDirty();
			return true;
		}
		else if (aName.equals("sp") || aName.equals("spacing"))
		{
			// True is returned even when the number does not parse; spacing then keeps its old
			// value. The endcapoffset branch below does the same.
			try
			{
				spacing = Integer.parseInt(aValue);
				setDirty();
			}
			catch (NumberFormatException e)
			{
				
			}
			return true;
		}
		else if (aName.equals("eco") || aName.equals("endcapoffset"))
		{
			try
			{
				endCapOffset = Integer.parseInt(aValue);
				setDirty();
			}
			catch (NumberFormatException e)
			{
				
			}
			return true;
		}
		else if (aName.equals("barw") || aName.equals("barwidth"))
		{
			// Only a successful parse returns true here. A bad number falls through to super.set.
			try
			{
				barWidth = Integer.parseInt(aValue);
				setDirty(32);
				return true;
			}
			catch (Exception e)
			{
				
			}
		}
		else if (aName.equals("bb") || aName.equals("body")
				|| aName.equals("barbody"))
		{
			// The old colors and image are cleared before reloading, so loadBarBody rebuilds both
			// from the new text.
			barBody = aValue;
			barBodyImage = null;
			barBodyColors = null;
			loadBarBody();
			setDirty(32);
			return true;
		}
		else if (aName.equals("hide"))
			hide = aValue.equals("true") ? true : false;

		return super.set(aName, aValue);
	}

	public void activate(Hashtable args)
	{
		// The scrollbar attaches itself only when its flag asks for it and the parent Rect has no
		// scrollbar yet.
		if (this.getFlag(ATTACH_TO_PARENT)
				&& this.parent != null
				&& this.parent instanceof Rect
				&& ((Rect) this.parent).scrollbar == null)
			((Rect) this.parent).attachScrollbar(this);
		super.activate();
	}

	public void deactivate()
	{
		// Returning bodyRect here makes the next drawSelf take a new one.
		if (bodyRect != null)
		{
			UiFactory.releaseRct(bodyRect);
			bodyRect = null;
		}
	}

	public void drawSelf(int myX, int myY, int myW, int myH, GGraphics g)
	{
		if (percentVisible == 0)
			return;
		// With several colors, the body is as thick as the color count in both directions.
		int barW = (barBodyColors == null || barBodyColors.length == 1) ? barWidth
				: barBodyColors.length;
		int barH = (barBodyColors == null || barBodyColors.length == 1) ? barHeight
				: barBodyColors.length;
		GImage upArrowImg = UiFactory.loadImage(upArrowImage);
		GImage downArrowImg = UiFactory.loadImage(downArrowImage);
		GImage topCapImg = UiFactory.loadImage(topBarEndcapImage);
		GImage botCapImg = UiFactory.loadImage(bottomBarEndcapImage);
		GImage topBgCapImg = UiFactory.loadImage(topBgEndcapImage);
		GImage botBgCapImg = UiFactory.loadImage(bottomBgEndcapImage);
		GImage barBodyImg = UiFactory.loadImage(barBodyImage);

		// bodyRect starts as the padded area. Only the left, top and horizontal padding are
		// removed before the thumb part is cut from it below.
		if (bodyRect == null)
			bodyRect = UiFactory.getRct();
		bodyRect.set(rect);
		bodyRect.x += paddingL;
		bodyRect.y += paddingT;
		bodyRect.w -= paddingL + paddingR;

		// The bar is vertical when its padded area is narrower than it is tall.
		boolean vertical = (bodyRect.w < bodyRect.h) ? true : false;

		int fillMinimum;
		int barFillStart = 0;
		int barStart = 0;
		int barEnd;
		barEnd = vertical ? myH : myW;
		// The arrows sit at the top and bottom of the drawing area, centered across it. The track
		// runs from after the up arrow plus spacing to before the down arrow plus spacing.
		if (upArrowImg != null)
		{
			g.drawImage(upArrowImg,
					((myW - upArrowImg.getWidth()) / 2) + myX, myY);
			barStart += upArrowImg.getHeight() + spacing;
		}
		if (downArrowImg != null)
		{
			g.drawImage(downArrowImg,
					((myW - downArrowImg.getWidth()) / 2) + myX, myY
							+ myH - downArrowImg.getHeight());
			barEnd -= vertical ? (downArrowImg.getHeight() + spacing)
					: (downArrowImg.getWidth() + spacing);
		}

		// Each background cap is drawn at its end of the track, and the track is then shortened by
		// endCapOffset at that end.
		if (topBgCapImg != null)
		{
			g.drawImage(topBgCapImg,
					((myW - topBgCapImg.getWidth()) / 2) + myX, myY
							+ barStart);
			barStart += endCapOffset;
		}
		if (botBgCapImg != null)
		{
			g.drawImage(botBgCapImg,
					((myW - botBgCapImg.getWidth()) / 2) + myX, myY + barEnd
							- botBgCapImg.getHeight());
			barEnd -= endCapOffset;
		}

		// the bar is never shorter than its two end caps together
		fillMinimum = 0;
		// The minimum is the length of the two thumb caps along the bar.
		if (topCapImg != null)
			fillMinimum += vertical ? topCapImg.getHeight() : topCapImg
					.getWidth();
		if (botCapImg != null)
			fillMinimum += vertical ? botCapImg.getHeight() : botCapImg
					.getWidth();

		if (vertical)
		{

			// vertical
			int barHeight = barEnd - barStart;
			// Example: track from 10 to 110 is 100 px; 25 percent visible gives a 25 px thumb. The
			// 75 px left over at 40 percent scrolled puts the thumb at 10 + 30 = 40.
			int fillHeight = barHeight * percentVisible / 100;
			if (fillHeight < fillMinimum)
				fillHeight = fillMinimum;
			int remainder = barHeight - fillHeight;
			barFillStart = barStart + ((remainder * percentScrolled) / 100);
			bodyRect.y += barFillStart;
			bodyRect.h = fillHeight;

			// The top cap takes the start of the thumb and the bottom cap its end; the body fills
			// what lies between.
			if (topCapImg != null)
			{
				g.drawImage(topCapImg,
						((myW - topCapImg.getWidth()) / 2) + myX,
						myY + barFillStart);
				barFillStart += topCapImg.getHeight();
				fillHeight -= topCapImg.getHeight();
			}
			if (botCapImg != null)
			{
				fillHeight -= botCapImg.getHeight();
				g.drawImage(botCapImg,
						((myW - botCapImg.getWidth()) / 2) + myX, myY
								+ barFillStart + fillHeight);
			}

			if (barBodyImg != null)
			{
				// The clip cuts off the last tile, which may run past the thumb end.
				g.clipRect(myX, myY + barFillStart, myW, fillHeight);
				int fillStep = barBodyImg.getHeight();
				int fillEnd = barFillStart + fillHeight;
				while (barFillStart < fillEnd)
				{
					g.drawImage(barBodyImg, ((myW - barW) / 2) + myX, myY
							+ barFillStart);
					barFillStart += fillStep;
				}
			}
			else if ((barBodyColors == null || barBodyColors.length == 1)
					&& barW > 0)
			{
				// With no colors loaded, the fill uses the border color.
				g.setColor((barBodyColors == null) ? getBorderColor()
						: barBodyColors[0]);
				g.fillRect(((myW - barW) / 2) + myX, myY + barFillStart,
						barW, fillHeight);
			}
			else
			{
				// draw runs of equal colors as single columns
				int i = 0, j;
				while (i < barBodyColors.length)
				{
					for (j = 1; i + j < barBodyColors.length
							&& barBodyColors[i + j] == barBodyColors[i]; j++)
						;
					g.setColor(barBodyColors[i]);
					g.fillRect(((myW - barBodyColors.length) / 2) + myX
							+ i, myY + barFillStart, j, fillHeight);
					i += j;
				}
			}
		}
		else
		{
			// horizontal
			int barWidth = barEnd - barStart;
			int fillWidth = barWidth * percentVisible / 100;
			if (fillWidth < fillMinimum)
				fillWidth = fillMinimum;
			int remainder = barWidth - fillWidth;
			// Uses the same arithmetic as the vertical case, applied along x: a 200 px track at 50
			// percent visible and 100 percent scrolled puts a 100 px thumb at barStart + 100.
			barFillStart = barStart + ((remainder * percentScrolled) / 100);
			bodyRect.x += barFillStart;
			bodyRect.w = fillWidth;

			if (topCapImg != null)
			{
				g.drawImage(topCapImg, myX + barFillStart,
						((myH - topCapImg.getHeight()) / 2) + myY);
				barFillStart += topCapImg.getWidth();
				fillWidth -= topCapImg.getWidth();
			}
			if (botCapImg != null)
			{
				fillWidth -= botCapImg.getWidth();
				g.drawImage(botCapImg, myX + barFillStart + fillWidth,
						((myH - botCapImg.getHeight()) / 2) + myY);
			}

			if (barBodyImg != null)
			{
				g.clipRect(myX + barFillStart, myY, fillWidth, myH);
				int fillStep = barBodyImg.getWidth();
				int fillEnd = barFillStart + fillWidth;
				while (barFillStart < fillEnd)
				{
					g.drawImage(barBodyImg, myX + barFillStart,
							((myH - barH) / 2) + myY);
					barFillStart += fillStep;
				}
			}
			else if ((barBodyColors == null || barBodyColors.length == 1)
					&& barHeight > 0)
			{
				g.setColor((barBodyColors == null) ? getBorderColor()
						: barBodyColors[0]);
				g.fillRect(myX + barFillStart, ((myH - barHeight) / 2)
						+ myY, fillWidth, barHeight);
			}
			else
			{
				// draw runs of equal colors as single rows
				int i = 0, j;
				while (i < barBodyColors.length)
				{
					for (j = 1; i + j < barBodyColors.length
							&& barBodyColors[i + j] == barBodyColors[i]; j++)
						;
					g.setColor(barBodyColors[i]);
					g.fillRect(myX + barFillStart,
							((myH - barBodyColors.length) / 2) + myY + i,
							fillWidth, j);
					i += j;
				}
			}
		}
	}
}
