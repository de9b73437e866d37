/*
 * First wizard page: shows the type system in a checkable tree and mirrors the user's checked
 * types and features into a map that the rest of the wizard shares. Each check or uncheck in the
 * tree replaces the map's contents with the widget's current selection. It then recomputes whether
 * the page may be finished, which needs at least one selected type.
 */
package de.daltalia.mk.kall.athen.luceneView.wizard;

import de.daltalia.mk.kall.athen.luceneView.widget.TypeBrowserWidget;

import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class IndexCreationPageOne extends WizardPage
{
	/**
	 * Shared with the wizard and the second page; this page only clears and refills it and never
	 * replaces the reference, so the others see each update.
	 */
	private Map<Type, List<Feature>> types;
	private TypeBrowserWidget widget;
	private TypeSystem typeSystem;
	

	protected IndexCreationPageOne(TypeSystem typeSystem, Map<Type, List<Feature>> types)
	{
		super("Types and Features");
			
		// Ausgewählte Typen und deren Features werden hier ausgetragen
		this.typeSystem = typeSystem;
		this.types = types;	
		this.setMessage("Select the Annotation Types and Features that you want to have indexed (at least one)", WizardPage.INFORMATION);
	}

	@Override
	public void createControl(Composite parent)
	{
		// Widget zur Darstellung des Typsystems mit Auswahlmöglichkeit
		widget = new TypeBrowserWidget(parent, true);
		widget.setTypeSystem(typeSystem);
		
		this.setControl(widget);
		// Starts incomplete because nothing is checked yet; only the tree listener below can
		// enable it.
		this.setPageComplete(false);
		
		widget.getViewer().getTree().addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Only check-box toggles on tree items change the selection; plain row clicks are
				// ignored.
				if (e.item instanceof TreeItem && e.detail == SWT.CHECK)
				{
					// Daten löschen und aktuellen Stand der Auswahl übernehmen
					types.clear();
					types.putAll(widget.getSelectedElements());
					
					// Seite nur fertig, wenn ein Type ausgewählt wurde, Feature-Auswahl optional
					if (e.item.getData() instanceof Type && ((TreeItem) e.item).getChecked())
						setPageComplete(true);
					else
						setPageComplete(checkPageCompletion());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});	
	}
	
	private boolean checkPageCompletion()
	{
		if (widget.getSelectedElements().keySet().size() > 0)
		{
			return true;
		}
		else
			return false;
	}
	
	public Map<Type, List<Feature>> getSelectedTypesAndFeatures()
	{
		// Reads straight from the widget rather than from the shared map, so it reflects the tree
		// even if no check event has fired.
		return widget.getSelectedElements();
	}
}
