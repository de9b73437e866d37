/*
 * Holds true-positive, false-positive and false-negative counts and derives precision, recall and
 * F1 from them; for tp=8, fp=2, fn=0, precision is 0.8, recall 1.0 and F1 is 2*0.8*1.0/1.8 ≈
 * 0.889.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct;

public class EvaluationStruct {
	public double tp;
	public double fp;
	public double fn;

	public EvaluationStruct(double tp, double fp, double fn) {
		this.tp = tp;
		this.fp = fp;
		this.fn = fn;
	}

	public double getRecall()
	{
		return tp / (tp + fn);
	}

	public double getPrecision()
	{
		return tp / (tp + fp);
	}

	public double getF1()
	{
		return 2 * getPrecision() * getRecall() / (getPrecision() + getRecall());
	}
}
