package de.daltalia.mk.athen.medie.owl.evaluation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * POJO holding data about an evaluation from an XMI file
 */
public class EvaluationResult {

	private File file;
	private int tp, fp, fn;
	private String[] errors;
	private String errorsAsString;
	
	/**
	 * Constructor for non-loaded results.
	 * Sets all int fields to -1 and errors to an empty array.
	 * Use {@link #EvaluationResult(File, int, int, int, String[])} for already loaded results,
	 * or use {@link #EvaluationResult(File)} to initially
	 * read the file name without loading the results.
	 * @param file The File corresponding to this entry.
	 */
	public EvaluationResult(File file){
		this.file = file;
		// -1 marks "not loaded". The table shows it as "unknown" and the totals count it as 0.
		this.tp = -1;
		this.fp = -1;
		this.fn = -1;
		this.errors = new String[0];
	}
	
	/**
	 * Constructor for already loaded results without error list.
	 * @param file The file from which the results were loaded.
	 * @param tp True Positives, number of correctly mapped
	 * @param fp False Positives, number of wrongly(!) mapped
	 * @param fn False Negatives, number of unmapped
	 */
	public EvaluationResult(File file, int tp, int fp, int fn){
		this.file = file;
		this.tp = tp;
		this.fp = fp;
		this.fn = fn;
		this.errors = new String[0];
	}
	
	/**
	 * Constructor for already loaded results with the errors list.
	 * @param file The file from which the results were loaded.
	 * @param tp True Positives, number of correctly mapped
	 * @param fp False Positives, number of wrongly(!) mapped
	 * @param fn False Negatives, number of unmapped
	 * @param errors Array of errors, e.g. the terms which should be mapped but aren't
	 */
	public EvaluationResult(File file, int tp, int fp, int fn, String[] errors){
		this.file = file;
		this.tp = tp;
		this.fp = fp;
		this.fn = fn;
		// The array is kept as passed, so later changes by the caller show through.
		this.errors = errors;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * The number of True Positives, also called TP.
	 * @return Number of TP or -1, if not set/loaded.
	 */
	public int getTP() {
		return tp;
	}

	/**
	 * The number of False Positives, also called FP
	 * @return Number of FP or -1, if not set/loaded.
	 */
	public int getFP() {
		return fp;
	}

	/**
	 * The number of False Negatives, also called FN
	 * @return Number of FN or -1, if not set/loaded.
	 */
	public int getFN() {
		return fn;
	}

	/**
	 * The errors of this result.
	 * If not set, the array will contain no elements.
	 * Use {@link #getErrorsAsString()} to retrieve a pretty format
	 * of the errors.
	 * @return Array of errors, can be an empty array.
	 */
	public String[] getErrors() {
		return errors;
	}

	/**
	 * Returns a pretty-format string:
	 * Counts all the entries and presents them sorted as:
	 * LAB (1), SPT (3)
	 * @return A String for easier human-reading
	 */
	public String getErrorsAsString(){
		// Built lazily and cached. loadResults resets the cache.
		if (errorsAsString == null){
			convertErrorsToString();
		}
		return errorsAsString;
	}

	/**
	 * Example: errors ["SPT", "LAB", "SPT"] give "LAB (1), SPT (2)". An empty array gives an empty
	 * string.
	 */
	private void convertErrorsToString() {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (String currentError: errors){
			Integer errorCount = counts.getOrDefault(currentError, 0);
			counts.put(currentError, errorCount + 1);
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String currentError: counts.keySet()){
			list.add(currentError + " (" + counts.get(currentError) + ")");
		}
		// Sorting the whole entries makes the order independent of HashMap iteration.
		Collections.sort(list);
		
		errorsAsString = String.join(", ", list);
	}

	/**
	 * Loads the evaluation results from the {@link #file}
	 * using {@link EvaluationUtil#loadEvaluationResult(File)}
	 */
	public void loadResults(){
		// Values are copied onto this object rather than replacing it, so references held
		// elsewhere, such as map keys, stay valid.
		EvaluationResult res = EvaluationUtil.loadEvaluationResult(this.file);
		this.tp = res.getTP();
		this.fp = res.getFP();
		this.fn = res.getFN();
		this.errors = res.getErrors();
		// the cached string belongs to the former errors
		this.errorsAsString = null;
	}
	
	/**
	 * Loads the evaluation results from the given file
	 * using {@link EvaluationUtil#loadEvaluationResult(File)}
	 */
	public static EvaluationResult loadFromFile(File file){
		return EvaluationUtil.loadEvaluationResult(file);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only file, matching equals.
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EvaluationResult))
			return false;
		EvaluationResult other = (EvaluationResult) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}
}
