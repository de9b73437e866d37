/*
 * Shows the covered text of one annotation and lets the user click words to toggle them as core,
 * then reports the span those words cover. The constructor splits the covered text on single
 * spaces into word spans in document offsets. A mouse-up converts the caret position back to a
 * document offset, finds the word under it, and toggles both its highlight and its entry in
 * markedSpans. After the dialog closes, getCoreSpan returns the smallest begin and largest end
 * among the marked words as "begin:end".
 */
package de.daltalia.mk.kall.coreferenceview.ui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CoreMarkingDialog extends Dialog {

	private StyledText widget;

	private Button buttonMarkAll;

	/**
	 * Sentinel start value so the first marked span always lowers it; with nothing marked,
	 * getCoreSpan returns Integer.MAX_VALUE and -1 joined by a colon.
	 */
	private int beg = Integer.MAX_VALUE;

	private int end = -1;

	private String coreSpan;

	/**
	 * One entry per space-separated word in document offsets, in text order, so the first
	 * containing span wins a lookup.
	 */
	private List<Point> spans;
	/**
	 * Words the user has toggled on, in click order; an entry is removed again on a second click.
	 */
	private List<Point> markedSpans;

	private Shell shell;
	private AnnotationFS selection;
	
	public CoreMarkingDialog(Shell parentShell, AnnotationFS selection) {
		super(parentShell);
		this.selection = selection;
		this.shell = parentShell;
		this.spans = new ArrayList<>();
		this.markedSpans = new ArrayList<>();

		// one span per space-separated word, in document offsets
		String[] split = this.selection.getCoveredText().split(" ");

		// Each word starts one past the previous word's end to skip its single space; for "Anna
		// Maria" at begin 100 this gives (100,104) and (105,110). Double spaces yield zero-length
		// spans.
		int b = this.selection.getBegin();
		for (String s : split) {
			Point p = new Point(b, b + s.length());
			b = b + s.length() + 1;
			this.spans.add(p);

		}
	}

	public String getCoreSpan() {
		for (Point p : this.markedSpans) {
			// The fields are not reset here, so a second call also takes into account the range
			// found by earlier calls.
			if (this.beg == Integer.MAX_VALUE)
				this.beg = p.x;
			if (this.end == -1)
				this.end = p.y;
			if (p.x < this.beg)
				this.beg = p.x;
			if (p.y > this.end)
				this.end = p.y;
		}
		return this.beg + ":" + this.end;
	}

	public void setCoreSpan(String coreSpan) {
		this.coreSpan = coreSpan;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		parent.getShell().setText("Mark all required words as core");

		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginTop = 10;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		parent.setLayout(layout);

		this.widget = new StyledText(parent, SWT.MULTI);
		this.widget.setAlignment(SWT.CENTER);
		this.widget.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.widget.setText(this.selection.getCoveredText());

		// The font is created per dialog and freed by the dispose listener below when the text
		// widget goes away.
		final Font font = new Font(parent.getDisplay(), "Segoe UI", 10, SWT.NORMAL);
		this.widget.setFont(font);
		this.widget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});

		this.widget.addMouseListener(new MouseListener() {

			public void mouseUp(MouseEvent e) {

				// The caret offset is relative to the widget text, so the annotation begin is
				// added to compare it with the document-offset spans.
				int caretOffset = CoreMarkingDialog.this.widget.getCaretOffset();
				Point p = getSelectedWord(caretOffset + CoreMarkingDialog.this.selection.getBegin());


				if (p != null) {

					if (CoreMarkingDialog.this.markedSpans.contains(p)) {
						// Document offsets are shifted back to widget offsets; a white background
						// clears the earlier cyan highlight.
						StyleRange range = new StyleRange(p.x - CoreMarkingDialog.this.selection.getBegin(), p.y - p.x, shell.getDisplay().getSystemColor(SWT.COLOR_BLACK), shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
						CoreMarkingDialog.this.widget.setStyleRange(range);
						CoreMarkingDialog.this.markedSpans.remove(p);
					} else {

						StyleRange range = new StyleRange(p.x - CoreMarkingDialog.this.selection.getBegin(), p.y - p.x, shell.getDisplay().getSystemColor(SWT.COLOR_BLACK), shell.getDisplay().getSystemColor(SWT.COLOR_CYAN));
						CoreMarkingDialog.this.widget.setStyleRange(range);
						CoreMarkingDialog.this.markedSpans.add(p);
					}
				}
			}

			private Point getSelectedWord(int caretOffset) {
				for (Point p : CoreMarkingDialog.this.spans) {
					// Both ends are inclusive, so a caret right after "Anna" at 104 still picks
					// (100,104), and 105 picks (105,110).
					if (p.x <= caretOffset && p.y >= caretOffset) {
						return p;
					}
				}
				return null;
			}

			public void mouseDoubleClick(MouseEvent e) {

			}

			public void mouseDown(MouseEvent e) {
			}
		});		
		return parent;
	}
	
	@Override
	protected void okPressed() {
		setReturnCode(OK);
		close();
	}
}
