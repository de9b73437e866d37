/*
 * Draws and edits a pipeline of engine widgets and connector lines on an SWT canvas, and serves as
 * both the toolbar's listener and the elements' listener. Each paint and each mouse move measures
 * and draws every engine on its own child composite. It then computes each connector as the
 * shortest segment between its engines' connector points, draws the connectors into an off-screen
 * image, and copies that image onto the canvas outside the child boxes. In connector mode, a first
 * engine click starts a connector that follows the cursor, and a second click sets its target.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import de.daltalia.mk.athen.nappi.ui.communication.EConnectorState;
import de.daltalia.mk.athen.nappi.ui.communication.INappiToolbarListener;
import de.daltalia.mk.athen.nappi.ui.communication.INappiUIElementListener;
import de.daltalia.mk.athen.nappi.ui.drawingstrategy.INappiUIDrawingStrategy;
import de.daltalia.mk.athen.nappi.ui.model.ANappiConnector;
import de.daltalia.mk.athen.nappi.ui.model.ANappiEngineElement;
import de.daltalia.mk.athen.nappi.ui.model.INappiPipelineElement;
import de.daltalia.mk.athen.nappi.ui.model.NappiStandardConnector;
import de.daltalia.mk.athen.nappi.ui.model.NappiUIAnalysisEngine;
import de.daltalia.mk.athen.nappi.ui.model.NappiUIDocumentReader;
import de.daltalia.mk.athen.nappi.ui.model.NappiUIDocumentWriter;
import de.daltalia.mk.athen.nappi.ui.model.NappiUIPipeline;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.nappi.core.ServiceIntegrationUtil;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class NappiDrawingComposite extends Canvas implements INappiToolbarListener, INappiUIElementListener {

	/**
	 * Holds every engine and connector; painting, saving, loading and deleting all go through it.
	 */
	private NappiUIPipeline pipeline;
	/**
	 * Captured before the cursor is changed, so leaving connector mode restores the canvas's
	 * original cursor.
	 */
	private Cursor cursorDefault;
	private Cursor cursorCreateConnector;
	private boolean inConnectorMode;
	/**
	 * Moves from FRESH to FIRST_CREATED on the first engine click and back to FRESH on the second;
	 * entering connector mode also resets it.
	 */
	private EConnectorState connectorState = EConnectorState.FRESH;
	/**
	 * The connector created by the first click, kept so the second click can set its target.
	 */
	private ANappiConnector tempConnector;
	private String[] localRepos;
	private String[] onlineRepos;
	/**
	 * Engine services mapped to the string the repository scan returned for them. setLocalRepos
	 * fills it and accessOnlineRepository extends it, and it is handed to the parameter dialog; it
	 * stays null until setLocalRepos runs.
	 */
	private Map<IAnalysisEngineService, String> analysisEngines;

	public NappiDrawingComposite(Composite parent, int style) {
		super(parent, SWT.NO_BACKGROUND);
		FillLayout layout = new FillLayout();
		this.setLayout(layout);
		cursorDefault = this.getCursor();
		cursorCreateConnector = new Cursor(Display.getCurrent(), SWT.CURSOR_CROSS);
		pipeline = new NappiUIPipeline(this);
		
		// Repainting on every mouse move is what keeps a connector without a target attached to
		// the cursor.
		this.addMouseMoveListener(e -> {
			paintPipeline();
		});

		this.addPaintListener(e -> {
							paintPipeline();
				});	
		
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Only the first connector whose hit box contains the click takes the focus, and
				// the others then lose it. A click that hits no connector returns early, which
				// keeps the current focus and skips the repaint.
				List<INappiPipelineElement> connectors = pipeline.getConnector();
				INappiPipelineElement focusElement = null;
				for(INappiPipelineElement conn : connectors) {
					ANappiConnector connector = (ANappiConnector)conn;
					if(mouseHovered(connector.getShape(), new Point(e.x, e.y))) {
						connector.setFocus();
						focusElement = connector;
						break;
					}
				}
				if(focusElement == null) {
					return;
				}
				for(INappiPipelineElement conn : connectors) {
					if(!conn.equals(focusElement)) {
						conn.setFocus(false);
					}
				}
				paintPipeline();
			}

			// Tests the polygon's bounding box, widened to at least 5 pixels per side so that flat
			// lines can be hit. Example: a line from (10,20) to (60,20) has bounds of 50 by 0; the
			// height becomes 5, so clicks with x 10..59 and y 20..24 hit. For a diagonal line the
			// whole box counts as a hit.
			private boolean mouseHovered(Polygon shape, Point point) {
				Rectangle bounds = shape.getBounds();
				if(bounds.height < 5) {
					bounds.height = 5;
				}
				if(bounds.width < 5) {
					bounds.width = 5;
				}
				if(bounds.contains(point.x, point.y)) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Rebuilds the whole picture on each call: engines draw themselves on their own composites,
	 * connectors are drawn into an image the size of the canvas, and that image is copied onto the
	 * canvas.
	 */
	private void paintPipeline() {
		Image image = new Image(Display.getCurrent(), this.getBounds());
		GC gcImage = new GC(image);
		Color colorWhite = new Color(Display.getCurrent(), new RGB(255, 255, 255));
		gcImage.setBackground(colorWhite);
		if(pipeline == null) {
			return;
		}
		pipeline.getPipelineElements().forEach(element -> {	
					INappiUIDrawingStrategy drawingStrategy = element.getDrawingStrategy();
					if(drawingStrategy != null) {
						// Only engine elements are drawn in this loop. Measure sets the
						// composite's bounds before draw, so each engine is placed and painted in
						// one step; disposed composites are skipped.
						if(element instanceof ANappiEngineElement) {
							if(!element.getComposite().isDisposed()) {
								GC gc1 = new GC(element.getComposite());
								org.eclipse.swt.graphics.Rectangle measure = drawingStrategy.measure(element, gc1);
								element.getComposite().setBounds(measure);
								drawingStrategy.draw(element, gc1);
								gc1.dispose();
							}
						} 
					}
				});
		// Connector shapes are computed only after every engine has been measured and placed in
		// this pass.
		List<INappiPipelineElement> connectors = pipeline.getPipelineElements().stream().filter(element -> element instanceof ANappiConnector).collect(Collectors.toList());
		calculatePolygons(connectors);
		
		for(INappiPipelineElement connector : connectors) {
			connector.getDrawingStrategy().draw(connector, gcImage);
		}
		
		GC gc = new GC(this);
		// the image leaves out the boxes: a GC of the canvas draws over its children
		Region outsideBoxes = new Region();
		outsideBoxes.add(getClientArea());
		for (Control child : getChildren()) {
			// Child bounds are in the canvas's client coordinates, the same space as the image
			// drawn at (0,0), so subtracting them masks exactly the engine boxes.
			outsideBoxes.subtract(child.getBounds());
		}
		gc.setClipping(outsideBoxes);
		gc.drawImage(image, 0,  0);
		// Every paint creates a new image, two GCs and a region, so all of them are disposed here
		// to release their native handles.
		gc.dispose();
		outsideBoxes.dispose();
		image.dispose();
		gcImage.dispose();
	}

	private void calculatePolygons(List<INappiPipelineElement> connectors) {
		for(INappiPipelineElement conn : connectors) {
			ANappiConnector connector = (ANappiConnector)conn;
			ANappiEngineElement engineTo = connector.getEngineTo();
			ANappiEngineElement engineFrom = connector.getEngineFrom();
			// A connector without a source is skipped and keeps whatever shape it had.
			if(engineFrom == null) {
				continue;
			}

			// A connector without target follows the mouse cursor
			if(connector.getEngineTo() == null) {
				Point relativeCursorLocation = getRelativeCursorPosition();
				Polygon minimumDistanceConnection = getMinimumDistanceConnection(engineFrom.getConnectorPoints(), Collections.singletonList(relativeCursorLocation));
				connector.setPolygonShape(minimumDistanceConnection);
				continue;
			}

			Polygon minimumDistanceConnection = getMinimumDistanceConnection(engineFrom.getConnectorPoints(), engineTo.getConnectorPoints());
			connector.setPolygonShape(minimumDistanceConnection);
		}
	}

	/**
	 * The display reports the cursor in screen coordinates; toControl converts it to coordinates
	 * relative to this canvas.
	 */
	private Point getRelativeCursorPosition() {
		return toControl(Display.getCurrent().getCursorLocation());
	}

	/**
	 * Tries every from/to pair and returns a two-point polygon for the closest pair; the strict <
	 * keeps the first pair on ties. Both lists must be non-empty. Example: from (0,0) and (10,0)
	 * to (13,4) the distances are 13.6 and 5, so the segment runs from (10,0) to (13,4).
	 */
	private Polygon getMinimumDistanceConnection(List<Point> connectorPointsFrom, List<Point> connectorPointsTo) {
		double minDist = Double.MAX_VALUE;
		Point minFrom = null;
		Point minTo = null;
		for(Point pF : connectorPointsFrom) {
			for(Point pT : connectorPointsTo) {
				double euclidianDistance = getEuclidianDistance(pF, pT);
				if(euclidianDistance < minDist) {
					minDist = euclidianDistance;
					minFrom = pF;
					minTo = pT;
				}
			}
		}
		return new Polygon(new int[] {minFrom.x, minTo.x}, new int[] {minFrom.y, minTo.y}, 2);
	}

	/**
	 * Straight-line distance; for example, (0,0) to (3,4) gives sqrt(9+16) = 5.
	 */
	private double getEuclidianDistance(Point pF, Point pT) {
		double sumSq = 0;
		sumSq += (Math.pow(pF.x - pT.x, 2) + Math.pow(pF.y - pT.y, 2));
		return Math.sqrt(sumSq);
	}
	
	@Override
	public void addDocumentReader() {
		NappiUIDocumentReader element = new NappiUIDocumentReader(this, SWT.NONE);
		element.addUIElementListener(this);
		pipeline.addUIComponent(element);
		paintPipeline();
		connectorModeChanged(false);
	}
	
	@Override
	public void addAnalysisEngine() {
		// Same steps as addDocumentReader, using an analysis engine widget.
		NappiUIAnalysisEngine element = new NappiUIAnalysisEngine(this, SWT.NONE);
		element.addUIElementListener(this);
		pipeline.addUIComponent(element);
		paintPipeline();
		connectorModeChanged(false);
	}

	@Override
	public void addDocumentWriter() {
		// Same steps as addDocumentReader, using a document writer widget.
		NappiUIDocumentWriter element = new NappiUIDocumentWriter(this, SWT.NONE);
		element.addUIElementListener(this);
		pipeline.addUIComponent(element);
		paintPipeline();
		connectorModeChanged(false);
	}

	@Override
	public Composite getDrawingArea() {
		return this;
	}

	@Override
	public void connectorModeChanged(boolean inConnectorMode) {
		this.inConnectorMode = inConnectorMode;
		if(inConnectorMode) {
			this.setCursor(cursorCreateConnector);
			connectorState = EConnectorState.FRESH;
		} else {
			this.setCursor(cursorDefault);
		}
	}

	@Override
	public void elementClicked(INappiPipelineElement element) {
		if(inConnectorMode) {
			if(element instanceof ANappiEngineElement) {
				ANappiEngineElement engineClicked = (ANappiEngineElement) element;
				if(connectorState == EConnectorState.FRESH) {
					tempConnector = new NappiStandardConnector(this, SWT.NONE);
					tempConnector.addUIElementListener(this);
					tempConnector.setEngineFrom(engineClicked);
					pipeline.addUIComponent(tempConnector);
					connectorState = EConnectorState.FIRST_CREATED;
				} else if (connectorState == EConnectorState.FIRST_CREATED){
					tempConnector.setEngineTo(engineClicked);
					// The state returns to FRESH rather than SECOND_CREATED, so the next click in
					// the same mode starts a new connector.
					connectorState = EConnectorState.FRESH;
				}
			}
		}
	}

	@Override
	public void elementDoubleClicked(INappiPipelineElement element) {
		if(element instanceof ANappiEngineElement) {
			ANappiEngineElement engine = (ANappiEngineElement) element;
			NappiUIEngineParameterDialog nappiUIEngineParameterDialog = new NappiUIEngineParameterDialog(this.getShell(), engine, analysisEngines);
			nappiUIEngineParameterDialog.open();
		}
	}

	/**
	 * Setting the paths triggers an immediate rescan that replaces the catalog, so engines added
	 * earlier from online repositories are dropped.
	 */
	public void setLocalRepos(String[] localRepos) {
		this.localRepos = localRepos;
		updateNappiEngines();
	}

	/**
	 * When an engine service is found in several local paths, the entry from the earliest path is
	 * kept.
	 */
	private void updateNappiEngines() {
		
		analysisEngines = new HashMap<IAnalysisEngineService, String>();
		if(localRepos != null) {
			for(String localPath : localRepos) {
				Map<IAnalysisEngineService, String> enginesInPath = ServiceIntegrationUtil.getAllAnalysisEnginesRecursively(localPath);
				for(IAnalysisEngineService service : enginesInPath.keySet()) {
					if(!analysisEngines.containsKey(service)) {
						analysisEngines.put(service, enginesInPath.get(service));
					}
				}
			}
		}
	}
	
	/**
	 * The paths are only stored here; they are read when the online repository or download actions
	 * run.
	 */
	public void setOnlineRepos(String[] onlineRepos) {
		this.onlineRepos = onlineRepos;
	}
	
	private void testExternalPipeline() {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(NappiDrawingComposite.class.getClassLoader());
			TestNappiPipelineConfiguration.main(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteElement(INappiPipelineElement element) {
		pipeline.removeUIComponent(element);
		paintPipeline();
	}

	/**
	 * Triggered when the user clicks on "Access online repository"
	 */
	@Override
	public void accessOnlineRepository() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// The canonical names of the engines known before the run are collected once. An
				// online engine is added only if its name is not among them, and it is stored
				// keyed by its service object.
				Set<String> presentEngines = new HashSet<String>();
				for(IAnalysisEngineService en : analysisEngines.keySet()) {
					presentEngines.add(en.getCanonicalEngineName());
				}
				
				try {
					List<URL> urLsOfRemoteJars = new ArrayList<URL>();
					for(String onlinePath : onlineRepos) {
						urLsOfRemoteJars.addAll(ServiceIntegrationUtil.getURLsOfRemoteJars(onlinePath));
					}
					// Total work equals the number of remote JAR URLs, with one unit per URL.
					monitor.beginTask("Acessing online repository...", urLsOfRemoteJars.size());
					for(URL url : urLsOfRemoteJars) {
						monitor.subTask("Access " + url.toString());
						Map<IAnalysisEngineService, String> enginesInURL = ServiceIntegrationUtil.deriveAnalysisEnginesFromOnlineRepo(url.toString());
						for(IAnalysisEngineService service : enginesInURL.keySet()) {
							monitor.subTask("Found service: " + service.getCanonicalEngineName());
							if(!presentEngines.contains(service.getCanonicalEngineName())) {
								analysisEngines.put(service, enginesInURL.get(service));
							}
						}
						monitor.worked(1);
					}
					monitor.done();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		ProgressMonitorDialog pmDia = new ProgressMonitorDialog(this.getShell());
		try {
			// With fork set to true the task runs outside the UI thread while the dialog shows
			// progress, and cancelable set to false offers no cancel. Only exceptions thrown out
			// of run reach the error dialog.
			pmDia.run(true, false, runnable);
		} catch (InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(this.getShell(), "Processing aborted", "An exception occured during processing:\n" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void downloadRemoteJars() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					List<URL> urLsOfRemoteJars = new ArrayList<URL>();
					for(String onlinePath : onlineRepos) {
						urLsOfRemoteJars.addAll(ServiceIntegrationUtil.getURLsOfRemoteJars(onlinePath));
					}
					monitor.beginTask("Download online repository Jars...", urLsOfRemoteJars.size());
					for(URL url : urLsOfRemoteJars) {
						monitor.subTask("Download: " + url.toString());
						// Without a local repository nothing is downloaded, but the progress still
						// advances.
						File localNappiRepository = ApplicationUtil.getLocalNappiRepository();
						if(localNappiRepository != null) {
							// The file name is the last part of the URL path, so
							// .../libs/engine.jar is saved as engine.jar in the local repository,
							// replacing any file of that name.
							String file = url.getFile();
							String[] split = file.split("\\/");
							String filename = split[split.length - 1];
							FileUtils.copyURLToFile(url, new File(localNappiRepository.getAbsolutePath() + "/" + filename));
						}
						monitor.worked(1);
					}
					monitor.done();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		ProgressMonitorDialog pmDia = new ProgressMonitorDialog(this.getShell());
		try {
			pmDia.run(true, false, runnable);
		} catch (InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(this.getShell(), "Processing aborted", "An exception occured during processing:\n" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void savePipeline(String destination) {
		// Nothing is written if the pipeline yields no configuration.
		NappiPipelineConfiguration nappiPipelineConfiguration = pipeline.getNappiPipelineConfiguration();
		if(nappiPipelineConfiguration != null) {
			nappiPipelineConfiguration.marshal(destination);
		}
	}

	@Override
	public void loadPipeline(String pathToConfiguration) {
		// Replaces the pipeline's content with the loaded configuration and repaints.
		NappiPipelineConfiguration configuration = NappiPipelineConfiguration.unmarshal(pathToConfiguration);
		pipeline.setNappiPipelineConfiguration(configuration);
		paintPipeline();
	}

}
