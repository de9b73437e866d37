package de.daltalia.mk.kall.athen.part.editor.subordinate;

/**
 * One column of an ARightViewTablePart: title, width and the feature base name shown in it
 * (or ARightViewTablePart.FEAT_COVERED_TEXT for the covered text).
 */
public class TableColumnStruct {

	private final String colName;
	private final int colSize;
	private final String feat;

	public TableColumnStruct(String colName, int colSize, String feat) {
		this.colName = colName;
		this.colSize = colSize;
		this.feat = feat;
	}

	public String getColName() {
		return colName;
	}

	public int getColSize() {
		return colSize;
	}

	public String getFeat() {
		return feat;
	}
}
