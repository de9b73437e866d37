/*
 * Shows a small dialog with one multi-line text field, prefilled with "Enter a new Category", and
 * keeps the typed text as the error category when OK is pressed. The font made here is disposed
 * together with the text widget.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.widgets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ErrorCategoryDialog extends Dialog {

  private StyledText widget;

  private String errorCategory;
  
  public ErrorCategoryDialog(Shell parentShell) {
    super(parentShell);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {

    
    parent.getShell().setText("Create a new Error Category");
    GridLayout layout = new GridLayout();
    layout.marginBottom = 10;
    layout.marginTop = 10;
    layout.marginLeft = 15;
    layout.marginRight = 15;
    parent.setLayout(layout);
    
    widget = new StyledText(parent, SWT.MULTI);
    widget.setAlignment(SWT.CENTER);
    widget.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    
    widget.setText("Enter a new Category");
    Font font = new Font(parent.getDisplay(),"Segoe UI", 10, SWT.NORMAL);
    widget.setFont(font);
    widget.addDisposeListener(e -> font.dispose());

    return parent;
  }

  /**
   * Holds the text from the last OK press; it stays null after a cancel unless set through the
   * setter.
   */
  public String getErrorCategory() {
    return errorCategory;
  }

  public void setErrorCategory(String errorCategory) {
    this.errorCategory = errorCategory;
  }
  
  
  
  @Override
  protected void okPressed() {
    // The text must be read before close, which disposes the widget.
    this.errorCategory = widget.getText();
    setReturnCode(OK);
    close();
  }

}
