package de.daltalia.mk.kall.athen.sceneannotationview.ui;

/**
 * A class encapsulating mandatory information to be managed by a scene annotation view
 *
 */

public class SceneStump {

	/**
	 * the lineIndex of an annotation
	 */
	private int lineIndex;
	/**
	 * The index of the annotation relative to its line
	 */
	private int annoStart;
	/**
	 * the name of the annotation
	 */
	private String name;
	/**
	 * the type of the annotation
	 */
	private String type;

	/**
	 * a constructor, defining class attributes
	 * @param lineIndex
	 * @param annoStart
	 * @param name
	 * @param type
	 */
	public SceneStump(int lineIndex, int annoStart, String name, String type) {
		// Values are stored without checks; annoStart counts from the start of the line given by
		// lineIndex, not from the document start, so moving an annotation to another line needs
		// both updated.
		this.lineIndex = lineIndex;
		this.annoStart = annoStart;
		this.name = name;
		this.type = type;
	}

	/**
	 * a getter implementation for retrieving a line index
	 * @return a line index
	 */
	public int getLineIndex() {
		return this.lineIndex;
	}

	/**
	 * a setter implementation for settinig a line index
	 * @param lineIndex
	 */
	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}

	/**
	 * a getter implementation for retrieving an annotation staring index relative to its line
	 * @return annoStart
	 */
	public int getAnnoStart() {
		return this.annoStart;
	}

	/**
	 * a setter implementation for setting an annotation staring index relative to its line
	 * @param annoStart
	 */
	public void setAnnoStart(int annoStart) {
		this.annoStart = annoStart;
	}

	/**
	 * a getter implementation for retrieving an annotation name
	 * @return name
	 */
	public String getName() {
		// May be null, since neither the constructor nor the setter checks it.
		return this.name;
	}

	/**
	 * a setter implementation for setting an annotation name
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * a getter implementation for retrieving an annotation type
	 * @return type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * a setter implementation for setting an annotation type
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}
}
