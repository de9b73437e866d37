/*
 * Builds the tooltip body from fields that the setters fill: setText stores the text together with
 * its StyleRange array, and the other setters store colours, font, images and the StyledText
 * style. createToolTipContentArea reads this state through protected getters, so a subclass can
 * vary any of it per event. The StyledText it creates is kept in the widget field and returned as
 * the content area.
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Tooltip that shows its text in a StyledText. The appearance fields are set through setters
 * before the tooltip is shown.
 */
public class CorefExplainTooltip extends DefaultToolTip {
	
	private String text;
	private Color backgroundColor;
	private Font font;
	private Image backgroundImage;
	private Color foregroundColor;
	private StyledText widget;
	private Image image;
	private int style = 32;
	/**
	 * Offsets in these ranges index into text, so they are always stored together with it through
	 * setText.
	 */
	private StyleRange[] styles;

	public CorefExplainTooltip(Control control) {
		super(control);
	}	
	
	/**
	 * Here style goes to DefaultToolTip and is separate from the style field, which this
	 * constructor leaves unchanged.
	 */
	public CorefExplainTooltip(Control control, int style, boolean manualActivation) {
		super(control, style, manualActivation);
		
}
	
	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		getImage(event);
		getBackgroundImage(event);
		getForegroundColor(event);
		getBackgroundColor(event);
		getFont(event);
		
		// Without text, no StyledText is created and the empty parent is returned.
		if (text == null) {
			return parent;
		}
		// The style comes from getStyle, so a subclass can override it.
		widget = new StyledText(parent, getStyle(event));
		widget.setText(text);
		// The colour getters run when the content is built, so the system colour fallback comes
		// from the display of the widget that raised the event.
		widget.setForeground(getForegroundColor(event));
		widget.setBackground(getBackgroundColor(event));
		widget.setBackgroundImage(getBackgroundImage(event));
		widget.setFont(getFont(event));
		// Null leaves the text unstyled, and a non-null array is applied as given, so each range
		// must lie within the text.
		if (styles != null) {
			widget.setStyleRanges(styles);
		}
		
		return widget;
	}

	protected int getStyle(Event event) {
		return style;
	}
	
	protected Image getImage(Event event) {
		return image;
	}

	/**
	 * Falls back to the system tooltip colours when no colour was set.
	 */
	protected Color getForegroundColor(Event event) {
		return foregroundColor == null ? event.widget.getDisplay()
				.getSystemColor(SWT.COLOR_INFO_FOREGROUND) : foregroundColor;
	}

	protected Color getBackgroundColor(Event event) {
		return backgroundColor == null ? event.widget.getDisplay()
				.getSystemColor(SWT.COLOR_INFO_BACKGROUND) : backgroundColor;
	}
	protected Image getBackgroundImage(Event event) {
		return backgroundImage;
	}
	
	protected Font getFont(Event event) {
		return font;
	}
	
	protected String getText(Event event) {
		return text;
	}
	
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	public void setFont(Font font) {
		this.font = font;
	}
	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	public void setImage(Image image) {
		this.image = image;
	}
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Both fields are replaced, so ranges from an earlier call never carry over to new text.
	 */
	public void setText(String text, StyleRange[] styles) {
		this.text = text;
		this.styles = styles;
	}
}
