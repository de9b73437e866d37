package de.daltalia.mk.kall.editorPainting.util;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import org.eclipse.swt.graphics.Image;

/**
 * Resources (icons) for the drawing strategies.
 */
public class EditorPaintingResourcesUtil {

	/**
	 * An image from the bundle, path relative to the bundle root (e.g. "icons/male.png"); the
	 * caller disposes it.
	 */
	public static Image createImage(String bundleRelativePath) {
		return ApplicationUtil.createImage(bundleRelativePath);
	}
}
