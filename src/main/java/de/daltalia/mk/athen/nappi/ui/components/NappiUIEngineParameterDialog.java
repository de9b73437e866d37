/*
 * Builds an engine chooser and a parameter table for one pipeline element. The services from the
 * given map are sorted by canonical engine name and listed in a combo beside their mapped string.
 * Choosing one fills the table with the configuration parameters uimaFIT reads from that engine.
 * The values map is shared: the table displays it, the editing support writes to it, and okPressed
 * copies it into the element along with a new engine built from the selected service. On opening,
 * the element's current engine is preselected, and its stored parameter values override the
 * defaults.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import de.daltalia.mk.athen.nappi.ui.model.ANappiEngineElement;
import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.fit.factory.ConfigurationParameterFactory;
import org.apache.uima.fit.factory.ConfigurationParameterFactory.ConfigurationData;
import org.apache.uima.resource.metadata.ConfigurationParameter;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Picks the analysis engine of a pipeline element and edits the values of the configuration
 * parameters that the engine's class declares. OK hands both to the element.
 */
public class NappiUIEngineParameterDialog extends TitleAreaDialog {

	private final ANappiEngineElement element;
	private final List<IAnalysisEngineService> services = new ArrayList<IAnalysisEngineService>();
	private final Map<IAnalysisEngineService, String> analysisEngines;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private Combo engineCombo;
	private TableViewer viewer;

	public NappiUIEngineParameterDialog(Shell parentShell, ANappiEngineElement element,
			Map<IAnalysisEngineService, String> analysisEngines) {
		super(parentShell);
		this.element = element;
		// A null map becomes an empty one, so the combo simply has no entries.
		this.analysisEngines = analysisEngines == null ? new LinkedHashMap<IAnalysisEngineService, String>() : analysisEngines;
		services.addAll(this.analysisEngines.keySet());
		// Sorted once here. Combo index i is position i in this list, which showParameters and
		// okPressed rely on.
		services.sort(Comparator.comparing(IAnalysisEngineService::getCanonicalEngineName));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Analysis Engine");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Analysis Engine");
		setMessage("Choose the analysis engine and set its parameters.");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NONE).setText("Engine:");
		engineCombo = new Combo(container, SWT.READ_ONLY);
		engineCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (IAnalysisEngineService service : services) {
			// Entries are added in services order, each as the canonical name followed by the
			// mapped string in parentheses.
			engineCombo.add(service.getCanonicalEngineName() + "  (" + analysisEngines.get(service) + ")");
		}

		viewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableData.heightHint = 200;
		viewer.getTable().setLayoutData(tableData);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Mandatory parameters get a trailing asterisk and multi-valued types a [] suffix. For
		// example, a mandatory multi-valued String named Name shows as "Name *" and "String[]".
		addColumn("Parameter", 260, p -> p.getName() + (p.isMandatory() ? " *" : ""));
		addColumn("Type", 80, p -> p.getType() + (p.isMultiValued() ? "[]" : ""));
		// Values are looked up by parameter name, and a missing entry shows as blank.
		TableViewerColumn valueColumn = addColumn("Value", 300, p -> {
			Object value = values.get(p.getName());
			return value == null ? "" : String.valueOf(value);
		});
		// The editing support receives the same map, so edits in the Value column land in values.
		valueColumn.setEditingSupport(new NappiUIEngineEditingSupport(viewer, values));

		// A choice made by the user rebuilds values from the new engine's defaults. Earlier edits
		// and the element's stored values are dropped.
		engineCombo.addListener(SWT.Selection, e -> showParameters(engineCombo.getSelectionIndex(), false));
		NappiAnalysisEngine engine = element.getEngine();
		if (engine != null) {
			// The stored engine is matched by comparing its engine class with each canonical name.
			// With no match, nothing is selected and the table stays without input.
			for (int i = 0; i < services.size(); i++) {
				if (services.get(i).getCanonicalEngineName().equals(engine.getEngineClass())) {
					engineCombo.select(i);
					showParameters(i, true);
					break;
				}
			}
		}
		return area;
	}

	private TableViewerColumn addColumn(String title, int width, java.util.function.Function<ConfigurationParameter, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((ConfigurationParameter) element);
			}
		});
		return column;
	}

	/**
	 * Shows the parameters of the selected engine, with the element's values (for the engine it
	 * already has) or the declared defaults.
	 */
	private void showParameters(int index, boolean keepElementValues) {
		// Cleared first so that values from a previously shown engine never carry over.
		values.clear();
		// A negative index, meaning no selection, shows an empty table.
		if (index < 0) {
			viewer.setInput(new ConfigurationParameter[0]);
			return;
		}
		ConfigurationData data = ConfigurationParameterFactory.createConfigurationData(services.get(index).getAnalysisEngine());
		for (int i = 0; i < data.configurationParameters.length; i++) {
			Object value = data.configurationValues[i];
			// Array defaults are joined into one comma-separated string, e.g. {a, b} becomes
			// "a,b".
			if (value instanceof Object[]) {
				value = String.join(",", java.util.Arrays.stream((Object[]) value).map(String::valueOf).toArray(String[]::new));
			}
			// Every default is stored as a string, and a null default becomes an empty string.
			values.put(data.configurationParameters[i].getName(), value == null ? "" : String.valueOf(value));
		}
		// Stored values are put after the defaults and overwrite them by name. Keys the engine
		// does not declare are kept as well, though the table does not show them.
		if (keepElementValues && element.getParamsEngineConfigurationParams() != null) {
			values.putAll(element.getParamsEngineConfigurationParams());
		}
		viewer.setInput(data.configurationParameters);
	}

	@Override
	protected void okPressed() {
		int index = engineCombo.getSelectionIndex();
		// With no selection, the element is left unchanged, yet the dialog still closes with OK.
		if (index >= 0) {
			IAnalysisEngineService service = services.get(index);
			element.setEngine(new NappiAnalysisEngine(service.getCanonicalEngineName(), analysisEngines.get(service)));
			// A copy is handed over, so later changes to values do not reach the element.
			element.setParamsEngineConfigurationParams(new LinkedHashMap<String, Object>(values));
		}
		super.okPressed();
	}
}
