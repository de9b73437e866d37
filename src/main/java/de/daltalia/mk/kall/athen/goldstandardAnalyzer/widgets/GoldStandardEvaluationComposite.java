/*
 * Shows the counts and scores of one evaluation as a two-row grid of caption and value labels.
 * setInput builds the labels, and updateScores later overwrites the value labels from an
 * EvaluationStruct, so setInput has to run first because the value label fields are null until
 * then.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.GoldstandardAnalyzer;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.EvaluationStruct;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The view for the score values after an evaluation (update of the matching table)
 *
 */
public class GoldStandardEvaluationComposite extends Composite {
	
	private GoldstandardAnalyzer controller;

	/**
	 * Each value label starts as "-" and changes only when updateScores writes to it; the caption
	 * labels next to them are not kept in fields.
	 */
	private Label lbTpValue;
	private Label lbFpValue;
	private Label lbFnValue;
	
	private Label lbPrecValue;
	private Label lbRecValue;
	
	private Label lbF1Value;
	
	public GoldStandardEvaluationComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	/**
	 * This call only builds the labels, and each further call adds another set of twelve labels to
	 * this composite.
	 */
	public void setInput(final GoldstandardAnalyzer controller) {
		initLayout();
	}
	
	private void initLayout() {
		
		// Six equal-width columns hold three caption/value pairs per row, so the TP, FP and FN
		// pairs fill the first row and Precision, Recall and F1 fill the second.
		this.setLayout(new GridLayout(6, true));
		// The composite fills the parent's width but does not take extra vertical space.
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		Label lbTpDesc = new Label(this, SWT.NONE);
		lbTpDesc.setText("TP:");
		lbTpDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lbTpValue = new Label(this, SWT.NONE);
		lbTpValue.setText("-");
		lbTpValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lbFpDesc = new Label(this, SWT.NONE);
		lbFpDesc.setText("FP:");
		lbFpDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lbFpValue = new Label(this, SWT.NONE);
		lbFpValue.setText("-");
		lbFpValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lbFnDesc = new Label(this, SWT.NONE);
		lbFnDesc.setText("FN:");
		lbFnDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lbFnValue = new Label(this, SWT.NONE);
		lbFnValue.setText("-");
		lbFnValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lbPrecDesc = new Label(this, SWT.NONE);
		lbPrecDesc.setText("Precision:");
		lbPrecDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lbPrecValue = new Label(this, SWT.NONE);
		lbPrecValue.setText("-");
		lbPrecValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lbRecDesc = new Label(this, SWT.NONE);
		lbRecDesc.setText("Recall:");
		lbRecDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lbRecValue = new Label(this, SWT.NONE);
		lbRecValue.setText("-");
		lbRecValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lbF1Desc = new Label(this, SWT.NONE);
		lbF1Desc.setText("F1:");
		lbF1Desc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		lbF1Value = new Label(this, SWT.NONE);
		lbF1Value.setText("-");
		lbF1Value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	}
	
	public void updateScores(final EvaluationStruct evalStruct) {
		
		// The three counts are shown as plain numbers; only the three ratios below go through the
		// decimal format.
		lbTpValue.setText(String.valueOf(evalStruct.tp));
		lbFpValue.setText(String.valueOf(evalStruct.fp));
		lbFnValue.setText(String.valueOf(evalStruct.fn));
		
		// "#.###" keeps at most three digits after the point and drops trailing zeros, so 1.0 is
		// shown as "1" and 0.12345 is rounded to three fraction digits.
		DecimalFormat df = new DecimalFormat("#.###");
		
		lbRecValue.setText(String.valueOf(df.format(evalStruct.getRecall())));
		lbPrecValue.setText(String.valueOf(df.format(evalStruct.getPrecision())));
		
		lbF1Value.setText(String.valueOf(df.format(evalStruct.getF1())));
	}
}
