package de.daltalia.mk.kall.athen.socialnetworks;

import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.control.AbstractModalGraphMouse;
import edu.uci.ics.jung.visualization.control.AnimatedPickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.RotatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ShearingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;

import java.awt.event.InputEvent;

/**
 * The graph mouse of the social network window: picking (select and drag persons) and
 * transforming (pan, rotate, shear) modes, zoom with the mouse wheel; the keys 'p' and 't' switch
 * the mode. Unlike JUNG's EditingModalGraphMouse it creates no vertices or edges.
 */
public class EditingModalGraphMouseSelf<V, E> extends AbstractModalGraphMouse {

	protected RenderContext<V, E> rc;

	public EditingModalGraphMouseSelf(RenderContext<V, E> rc) {
		super(1.1f, 1 / 1.1f);
		this.rc = rc;
		loadPlugins();
		setModeKeyListener(new DefaultModalGraphMouse.ModeKeyAdapter(this));
	}

	@Override
	protected void loadPlugins() {
		pickingPlugin = new PickingGraphMousePlugin<V, E>();
		animatedPickingPlugin = new AnimatedPickingGraphMousePlugin<V, E>();
		translatingPlugin = new TranslatingGraphMousePlugin(InputEvent.BUTTON1_MASK);
		scalingPlugin = new ScalingGraphMousePlugin(new CrossoverScalingControl(), 0, in, out);
		rotatingPlugin = new RotatingGraphMousePlugin();
		shearingPlugin = new ShearingGraphMousePlugin();
		add(scalingPlugin);
		setMode(Mode.TRANSFORMING);
	}
}
