/*
 * Asks for the name of a new group in a small dialog with one empty multi-line text field. On OK
 * the typed text is kept for getGroupName, which the meta-analysis dialog's Add Group button reads
 * once open returns OK. The font made here is disposed with the widget.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.widgets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GroupCreationDialog extends Dialog {

  private StyledText widget;
  private int beg = Integer.MAX_VALUE;
  private int end = -1;

  private Button buttonMarkAll;

  private String groupName;
  
  public GroupCreationDialog(Shell parentShell) {
    super(parentShell);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {

    
    parent.getShell().setText("Enter the name of a new group");
    GridLayout layout = new GridLayout();
    layout.marginBottom = 10;
    layout.marginTop = 10;
    layout.marginLeft = 15;
    layout.marginRight = 15;
    parent.setLayout(layout);
    
    widget = new StyledText(parent, SWT.MULTI);
    widget.setAlignment(SWT.CENTER);
    widget.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    
    Font font = new Font(parent.getDisplay(),"Segoe UI", 10, SWT.NORMAL);
    widget.setFont(font);
    widget.addDisposeListener(e -> font.dispose());

    return parent;
  }
  
  @Override
  protected void okPressed() {
    setReturnCode(OK);
    // Read before close, since closing disposes the widget; a cancelled dialog leaves the name
    // null.
    this.groupName=widget.getText();
    close();
  }

  public String getGroupName() {
		return groupName;
	}

}
