/*
 * Opens a dialog for creating a relation annotation over the text currently selected in an
 * annotation editor. When the dialog area is built, a relation annotation of the gold relation
 * type is created in the editor's CAS over the selection. That annotation goes to a
 * relation-creation composite, together with the gold entities, system entities and part-of-speech
 * annotations found in the selected span. getCreatedRelation returns it afterwards.
 */
package de.daltalia.mk.athen.medie.owl.viewdialog;

import de.daltalia.mk.athen.medie.owl.view.widget.AttributeStruct;
import de.daltalia.mk.athen.medie.owl.view.widget.RelationCreationComposite;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import java.util.List;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RelationCreationDialog extends Dialog {
	private AnnotationEditorWidget editor;
	private AnnotationFS createdRelation;
	private Util_impl util;

	public RelationCreationDialog(Shell parentShell, AnnotationEditorWidget editor) {
		super(parentShell);
		this.editor = editor;
		// The type-system helper is bound to the editor's CAS once, when the dialog is
		// constructed.
		this.util = new Util_impl(editor.getCas());
		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		RelationCreationComposite compRel = new RelationCreationComposite(parent, SWT.NONE, util.getIERelationGoldEntityFromFeature(), util.getIERelationGoldEntityToFeature(), util.getIERelationGoldLabelFeature());
		AttributeStruct struct = getCurrentAttributeStruct();
		compRel.setInput(struct);
		
		return parent;
		
	}

	private AttributeStruct getCurrentAttributeStruct() {
		Point actualSelectedText = editor.getSelectedRange();
		// No selection, or an empty range where start equals end, yields a null struct and leaves
		// createdRelation null.
		if(actualSelectedText == null || actualSelectedText.y == actualSelectedText.x){
			return null;
		}
		// create generic relation annotation
		createdRelation = editor.getCas().createAnnotation(util.getIERelationGoldType(), actualSelectedText.x, actualSelectedText.y);

		// Coverage lookups use end y+1, so for a selection 10..15 they search 10..16 while the
		// relation spans 10..15. System entities are appended after the gold ones in one list.
		List<AnnotationFS> goldEntities = util.getCovered(actualSelectedText.x, actualSelectedText.y + 1, util.getIEEntityGoldType());
		goldEntities.addAll(util.getCovered(actualSelectedText.x, actualSelectedText.y + 1, util.getIEEntitySystemType()));
		AttributeStruct struct = new AttributeStruct(createdRelation,
													 goldEntities, 
													 util.getCovered(actualSelectedText.x, 
														   			 actualSelectedText.y + 1,
														   			 util.getPOSType()),
													 editor.getCas());
		return struct;
	}
	
	
	public AnnotationFS getCreatedRelation(){
		return createdRelation;
	}
	
}
