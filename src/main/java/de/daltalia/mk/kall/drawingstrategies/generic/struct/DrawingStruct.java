/*
 * Holds one drawing style: base colors, a drawing type, a rendering position and a name-keyed data
 * map, and can vary its colors per annotation. setFancyDrawingType reads the alternating color
 * lists from the data map only once, so setData must come first. In ALTERNATING mode each color
 * getter returns the next list entry and advances a cursor, which annotationDrawingComplete sets
 * back to zero. In the ALL_SAME_DIFFER modes getSameValueAllDifferColor gives each new value
 * string a color stepped from the last one, so the colors depend on the order in which values are
 * first seen.
 */
package de.daltalia.mk.kall.drawingstrategies.generic.struct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.RGBA;

public class DrawingStruct
{
	
	/**
	 * Keys that getSameValueAllDifferColor accepts to pick a side; any other string makes it
	 * throw.
	 */
	public static final String FOREGROUND = "FOREGROUND";
	public static final String BACKGROUND = "BACKGROUND";

	// Colorstep for the ALL_SAME_DIFFER colors
	private static final int COLORSTEP = 30;

	/**
	 * Base colors. An ALTERNATING list takes their place when read, and the ALL_SAME_DIFFER path
	 * overwrites them through the setters for each annotation.
	 */
	private RGBA foreGroundColor;
	private RGBA backGroundColor;

	private ERenderingPosition renderingPosition;
	private EDrawingType drawingType;
	private EFancyDrawingType fancyDrawingType;

	private List<RGBA> alternatingBG;
	/**
	 * Cursor into alternatingBG, moved on modulo the list size by each getBackGroundColor call.
	 */
	int alternatingBGIndex = 0;

	private List<RGBA> alternatingFG;
	int alteratingFGIndex = 0;


	/**
	 * Maps a value to its color. It stays null unless ALL_SAME_DIFFER_BG was set, and lastValueBG
	 * seeds the color for the next unseen value.
	 */
	private Map<String, RGBA> sameValueAllDifferMapBG;
	private RGBA lastValueBG;

	private Map<String, RGBA> sameValueAllDifferMapFG;
	private RGBA lastValueFG;



	private Map<String, Object> additionalData;



	public DrawingStruct(RGBA fgColor, RGBA bgColor, ERenderingPosition pos,
			EDrawingType drawingType)
	{
		this.foreGroundColor = fgColor;
		this.backGroundColor = bgColor;
		this.renderingPosition = pos;
		this.drawingType = drawingType;

		additionalData = new HashMap<>();
	}

	public void setData(String name, Object data)
	{
		additionalData.put(name, data);
	}

	public ERenderingPosition getRenderingPosition()
	{
		return renderingPosition;
	}

	public Object getData(String name)
	{
		return additionalData.get(name);
	}

	public EDrawingType getDrawingType()
	{
		return drawingType;
	}



	public void setFancyDrawingType(EFancyDrawingType fType)
	{
		this.fancyDrawingType = fType;

		// An entry that is absent or not a List leaves the field as it was, and data stored later
		// under these keys has no effect until this is called again.
		if (fType == EFancyDrawingType.ALTERNATING)
		{
			// Take the alternating colors if they were provided

			Object table = getData(EFancyDrawingType.FANCY_ALTERNATING_BG_COLORS);

			if (table != null && table instanceof List<?>)
			{
				alternatingBG = (List<RGBA>) table;
			}

			table = getData(EFancyDrawingType.FANCY_ALTERNATING_FG_COLORS);

			if (table != null && table instanceof List<?>)
			{
				alternatingFG = (List<RGBA>) table;
			}

		} else if (fType == EFancyDrawingType.ALL_SAME_DIFFER_BG)
		{
			// A fresh map and seed on each call, so setting the mode again drops the colors
			// assigned so far.
			sameValueAllDifferMapBG = new HashMap<>();
			lastValueBG = backGroundColor;
		} else if (fType == EFancyDrawingType.ALL_SAME_DIFFER_FG)
		{
			sameValueAllDifferMapFG = new HashMap<>();
			lastValueFG = foreGroundColor;
		}
	}

	public RGBA getForeGroundColor()
	{
		if (fancyDrawingType == EFancyDrawingType.ALTERNATING
				&& alternatingFG != null)
		{
			// The index wraps: with three colors, successive calls give entries 0, 1, 2, 0. The
			// foreground and background cursors move independently.
			RGBA current = alternatingFG.get(alteratingFGIndex);
			alteratingFGIndex = (alteratingFGIndex + 1) % alternatingFG.size();

			return current;
		}

		return foreGroundColor;
	}



	public RGBA getBackGroundColor()
	{
		if (fancyDrawingType == EFancyDrawingType.ALTERNATING
				&& alternatingBG != null)
		{
			RGBA current = alternatingBG.get(alternatingBGIndex);
			alternatingBGIndex = (alternatingBGIndex + 1) % alternatingBG.size();
			return current;
		}

		return backGroundColor;
	}



	public EFancyDrawingType getFancyDrawingType()
	{
		return fancyDrawingType;
	}

	/**
	 * Lets the next annotation start again at the first alternating color; the ALL_SAME_DIFFER
	 * maps are kept.
	 */
	public void annotationDrawingComplete()
	{
		// Case alternating : Reset index

		if (alternatingBG != null)
		{
			alternatingBGIndex = 0;
		}

		if (alternatingFG != null)
		{
			alteratingFGIndex = 0;
		}
	}

	/**
	 * Returns a different background/foreground color to draw each time the value changes. The
	 * update logic is happening now but depends on the order the annotations are drawn!!
	 */
	public RGBA getSameValueAllDifferColor(String value, String backOrFore)
	{


		// Both maps are updated when present, whichever side is asked for, so a value gets a color
		// on every side in use.
		if (sameValueAllDifferMapBG != null)
		{
			if (!sameValueAllDifferMapBG.containsKey(value))
			{

				// Get new color and assign new color for the next check!!

				RGBA update = updateColor(lastValueBG);

				sameValueAllDifferMapBG.put(value, update);
				lastValueBG = update;
			}
		}

		if (sameValueAllDifferMapFG != null)
		{
			if (!sameValueAllDifferMapFG.containsKey(value))
			{
				// Get new color and assign new color for the next check!!

				RGBA update = updateColor(lastValueFG);

				sameValueAllDifferMapFG.put(value, update);
				lastValueFG = update;
			}
		}

		// Simple to return it now again

		if (backOrFore.equals(BACKGROUND))
		{
			return sameValueAllDifferMapBG.get(value);
		} else if (backOrFore.equals(FOREGROUND))
		{
			return sameValueAllDifferMapFG.get(value);
		} else
		{
			throw new IllegalArgumentException(
					"Please provide either " + BACKGROUND + " or " + FOREGROUND + "!");
		}

	}

	public void setForeGroundColor(RGBA foreGroundColor)
	{
		this.foreGroundColor = foreGroundColor;
	}

	public void setBackGroundColor(RGBA backGroundColor)
	{
		this.backGroundColor = backGroundColor;
	}

	/**
	 * Steps red up by 30, green down by 30 and blue down by 15, each wrapped into 0..255. Example:
	 * (250, 10, 5) gives red 280 % 256 = 24, green -20 + 256 = 236, blue -10 + 256 = 246.
	 */
	private RGBA updateColor(RGBA initialColor)
	{
		// Simple change to the next RBGA values

		int r = (initialColor.rgb.red + COLORSTEP) % 256;
		int g = (initialColor.rgb.green - COLORSTEP) % 256;
		int b = (initialColor.rgb.blue - COLORSTEP / 2) % 256;

		// Java's % keeps the sign of the dividend, so a negative green or blue needs 256 added.
		// Red only grows, so it needs no such step.
		if (g < 0)
		{
			g += 256;
		}

		if (b < 0)
		{
			b += 256;
		}

		// The seed's alpha is not carried over; each stepped color has alpha 0.
		return new RGBA(r, g, b, 0);
	}


}
