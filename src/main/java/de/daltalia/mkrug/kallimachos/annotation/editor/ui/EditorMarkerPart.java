/*
 * Provides an Eclipse 4 part that fills its injected parent with a read-only StyledText in a bold
 * 10-point font. The text holds 200 short lines, and each mouse release prints the current caret
 * offset to standard output. The font is created in initLayout and disposed in save.
 */
package de.daltalia.mkrug.kallimachos.annotation.editor.ui;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class EditorMarkerPart {

	private StyledText widget;
	
	private IEventBroker broker;
	private Composite parent;
	private Font font;
	
	@Inject
	public EditorMarkerPart() {

	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new FillLayout());
		this.parent = parent;
		this.initLayout();
	}

	private void initLayout() {
		widget = new StyledText(parent, SWT.NONE);
		widget.setEditable(false);
		
		FontData[] fD = new FontData[1];
		fD[0] = new FontData("Segoe UI", 10, SWT.BOLD);
		
		// Font is an operating-system resource bound to the current display, so it must be
		// disposed explicitly; save is the only place that does so.
		font = new Font(Display.getCurrent(),fD[0]);
		widget.setFont(font);
		
		String test = "";
		for(int i = 0; i < 200; i++)
			test += "a\n";
				
		widget.setText(test);
		widget.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Read on release, so the offset already reflects the caret position the click
				// produced.
				int caretOffset = widget.getCaretOffset();
				System.out.println(caretOffset);
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		
	}

	@PreDestroy
	public void preDestroy() {

	}

	@Focus
	public void onFocus() {

	}

	@Persist
	public void save() {
		font.dispose();
	}
}
