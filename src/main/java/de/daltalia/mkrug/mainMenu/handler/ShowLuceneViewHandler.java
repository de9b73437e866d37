package de.daltalia.mkrug.mainMenu.handler;

import de.daltalia.mk.kall.athen.luceneView.LuceneView;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

/**
 *	Handler	to open the Lucene View in its own shell, or to activate that shell if it is already open
 * @see LuceneView
 * */
public class ShowLuceneViewHandler {
	/**
	 * Static, so all executions share a single Lucene window.
	 */
	private static Shell shell;
	
	@Execute
	public void execute(Shell pshell, IEventBroker broker) {
		if (shell == null) {
			shell = new Shell(SWT.SHELL_TRIM);
			shell.setText("Lucene View");
			shell.setLayout(new GridLayout());
			new LuceneView(shell, SWT.BORDER, broker);
			// Resetting on dispose makes the next execution build a new window rather than
			// activate a disposed one.
			shell.addDisposeListener((DisposeEvent e) -> { shell = null; });
			shell.pack();
			shell.open();
		} else {
		    shell.setActive();
		}
	}
}
