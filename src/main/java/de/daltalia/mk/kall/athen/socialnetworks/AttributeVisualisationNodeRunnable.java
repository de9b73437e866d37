/*
 * Opens the attribute dialog for one graph node; GraphVisualizer hands it to the SWT display with
 * asyncExec, so run() executes on the SWT thread.
 */
package de.daltalia.mk.kall.athen.socialnetworks;

public class AttributeVisualisationNodeRunnable implements Runnable {
	private NovelNode node;
	private SocialNetWorkJungGenerator generator;
	public AttributeVisualisationNodeRunnable(SocialNetWorkJungGenerator gen, NovelNode node) {
		this.generator = gen;
		this.node = node;
	}
	@Override
	public void run() {
		AttributeVisualisationDialog dialog = new AttributeVisualisationDialog(generator.getShell(), generator.getEditor(), node.getId());
		dialog.open();
		
	}

}
