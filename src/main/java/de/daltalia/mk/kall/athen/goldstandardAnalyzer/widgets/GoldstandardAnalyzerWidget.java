/*
 * Top-level view that stacks the mapping controls, the score row and the comparison tree in one
 * column and forwards the controller's updates to each of them. setInput creates the three
 * children and gives each the controller, so it must run before refresh, mappingAvailable or
 * updateScores.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.GoldstandardAnalyzer;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.EvaluationStruct;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.NAryTupel;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The main view of the GoldStandard Analyzer
 *
 */
public class GoldstandardAnalyzerWidget extends Composite {
	
	private GoldstandardAnalyzer controller;
	
	private GoldStandardMappingSelectionComposite mappingSelectionComposite;
	private GoldStandardEvaluationComposite evalComposite;
	private GoldStandardTreeTableComposite treeTableComposite;
	
	public GoldstandardAnalyzerWidget(Composite parent, int style) {
		super(parent, style);
	}
	
	public void setInput(final GoldstandardAnalyzer controller) {
		this.controller = controller;
		
		initLayout();
	}
	
	private void initLayout() {
		// The order of creation sets the vertical order: mapping selection at the top, scores in
		// the middle, tree table at the bottom.
		this.setLayout(new GridLayout(1, false));

		mappingSelectionComposite = new GoldStandardMappingSelectionComposite(this, SWT.BORDER);
		// The controller field is set before initLayout runs, so each child receives the same
		// controller here.
		mappingSelectionComposite.setInput(controller);
		mappingSelectionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		evalComposite = new GoldStandardEvaluationComposite(this, SWT.BORDER);
		evalComposite.setInput(controller);
		
		treeTableComposite = new GoldStandardTreeTableComposite(this, SWT.NONE);
		treeTableComposite.setInput(controller);
	}
	
	/**
	 * If content is null, the tree table returns at once and the current tree stays as it is.
	 */
	public void refresh(final List<NAryTupel> content) {
		treeTableComposite.refresh(content);
	}
	
	public void mappingAvailable(final List<GoldMappingConfig> mappings) {
		mappingSelectionComposite.mappingAvailable(mappings);
	}
	
	public void updateScores(final EvaluationStruct evalStruct) {
		evalComposite.updateScores(evalStruct);
	}
}
