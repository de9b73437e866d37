/*
 * Drives the pipeline editor part as a user would. openPart puts NappiPipelinePart into a
 * fixed-size shell and returns its drawing canvas, on which boxes are added, moved, connected,
 * deleted, saved and loaded. Boxes and connectors are direct children of the canvas, so children()
 * lists them by type in child order; find() searches the whole widget tree. The parameter dialog
 * is worked from a runnable queued on the display before the dialog opens.
 */
package de.daltalia.mk.athen.nappi.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.athen.nappi.ui.model.ANappiConnector;
import de.daltalia.mk.athen.nappi.ui.model.NappiUIAnalysisEngine;
import de.daltalia.mk.athen.nappi.ui.model.NappiUIDocumentReader;
import de.daltalia.mk.athen.nappi.ui.parts.NappiPipelinePart;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationPreferences;
import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.nappi.opennlp.sentenceSplitter.OpenNLPSentenceSplitter;
import de.daltalia.mk.nappi.opennlp.sentenceSplitter.OpenNLPSentenceSplitterService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;

import java.awt.Polygon;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The pipeline part as a user works it: boxes added, connected, an engine set in the parameter
 * dialog (engines from the local repository named in the settings), a box deleted, the pipeline
 * saved and loaded back.
 */
public class NappiPipelineEditorTest {

	private static <T> List<T> children(Composite parent, Class<T> type) {
		return Arrays.stream(parent.getChildren()).filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private static <T> T find(Composite parent, Class<T> type) {
		// Depth-first; a nested match is searched twice, once to test and once to return it.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite && find((Composite) child, type) != null) {
				return find((Composite) child, type);
			}
		}
		return null;
	}

	private static NappiDrawingComposite openPart(Shell shell) {
		shell.setLayout(new FillLayout());
		shell.setSize(900, 500);
		new NappiPipelinePart().postConstruct(shell);
		shell.open();
		return find(shell, NappiDrawingComposite.class);
	}

	@Test
	public void deletingABoxLeavesTheOthersDrawn() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		NappiDrawingComposite canvas = openPart(shell);
		canvas.addAnalysisEngine();
		canvas.addAnalysisEngine();
		canvas.addAnalysisEngine();
		List<NappiUIAnalysisEngine> boxes = children(canvas, NappiUIAnalysisEngine.class);
		// The first box stays where it was added; the other two are moved to distinct spots.
		boxes.get(1).setLocation(150, 150);
		boxes.get(2).setLocation(300, 300);
		while (display.readAndDispatch()) {
		}
		canvas.deleteElement(boxes.get(1));
		while (display.readAndDispatch()) {
		}
		// a pixel of the fill of the third box as shown on the screen
		Image shot = new Image(display, 1, 1);
		GC gc = new GC(canvas);
		gc.copyArea(shot, 340, 340);
		gc.dispose();
		ImageData pixel = shot.getImageData();
		shot.dispose();
		// Image and shell are disposed before asserting, so a failing assertion leaves nothing
		// open.
		shell.dispose();
		assertEquals(new RGB(249, 194, 84), pixel.palette.getRGB(pixel.getPixel(0, 0)));
	}

	@Test
	public void connectorFollowsTheCursorAndAVerticalOneTakesTheFocus() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		NappiDrawingComposite canvas = openPart(shell);
		canvas.addAnalysisEngine();
		canvas.addAnalysisEngine();
		List<NappiUIAnalysisEngine> boxes = children(canvas, NappiUIAnalysisEngine.class);
		// Both boxes share x and the second is below the first, so the finished connector is
		// vertical.
		boxes.get(0).setLocation(100, 20);
		boxes.get(1).setLocation(100, 250);
		canvas.connectorModeChanged(true);
		canvas.elementClicked(boxes.get(0));
		// the connector not yet ended follows the mouse
		display.setCursorLocation(canvas.toDisplay(400, 300));
		canvas.notifyListeners(SWT.MouseMove, new Event());
		ANappiConnector connector = children(canvas, ANappiConnector.class).get(0);
		Polygon shape = connector.getShape();
		// Point 1 of the shape is the loose end that follows the cursor.
		assertEquals(400, shape.xpoints[1]);
		assertEquals(300, shape.ypoints[1]);

		// ended on the box below the first, it runs straight down; a click on it focuses it
		canvas.elementClicked(boxes.get(1));
		canvas.connectorModeChanged(false);
		canvas.notifyListeners(SWT.MouseMove, new Event());
		shape = connector.getShape();
		assertEquals(shape.xpoints[0], shape.xpoints[1]);
		Event up = new Event();
		up.x = shape.xpoints[0];
		// The midpoint of the two end y values, on the vertical line at x of point 0.
		up.y = (shape.ypoints[0] + shape.ypoints[1]) / 2;
		canvas.notifyListeners(SWT.MouseUp, up);
		while (display.readAndDispatch()) {
		}
		assertTrue(connector.isFocused());
		shell.dispose();
	}

	@Test
	public void buildSaveAndLoadPipeline() throws Exception {
		File repo = Files.createTempDirectory("nappi-local").toFile();
		// The jar holds a ServiceLoader-style service file naming OpenNLPSentenceSplitterService
		// as an IAnalysisEngineService, the one engine the dialog should list.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(repo, "splitter.jar")))) {
			out.putNextEntry(new JarEntry("META-INF/services/" + IAnalysisEngineService.class.getName()));
			out.write(OpenNLPSentenceSplitterService.class.getName().getBytes(StandardCharsets.UTF_8));
		}
		// The part takes its local repositories from this preference, so it is set before
		// openPart.
		ApplicationUtil.saveToPreferences(ApplicationPreferences.LOCAL_REPOSITORY_LOCATIONS, repo.getPath());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		NappiDrawingComposite canvas = openPart(shell);

		canvas.addDocumentReader();
		canvas.addAnalysisEngine();
		NappiUIDocumentReader reader = children(canvas, NappiUIDocumentReader.class).get(0);
		NappiUIAnalysisEngine engine = children(canvas, NappiUIAnalysisEngine.class).get(0);
		engine.setLocation(300, 150);
		canvas.connectorModeChanged(true);
		canvas.elementClicked(reader);
		canvas.elementClicked(engine);

		// An array, because the anonymous runnable can only write through an effectively final
		// local. Slot 0 gets the engine count, slot 1 the parameter row count.
		int[] shown = new int[2];
		Runnable pickEngine = new Runnable() {
			@Override
			public void run() {
				// Looks for a visible parameter dialog, recognised by its shell's data, and
				// re-queues itself until one appears.
				for (Shell open : display.getShells()) {
					if (open.getData() instanceof NappiUIEngineParameterDialog && open.isVisible()) {
						Combo engines = find(open, Combo.class);
						shown[0] = engines.getItemCount();
						engines.select(0);
						engines.notifyListeners(SWT.Selection, null);
						Table table = find(open, Table.class);
						shown[1] = table.getItemCount();
						// the model location typed into the value cell
						try {
							// The dialog's viewer is private, so reflection is needed to open the
							// editor on column 2 of the first row.
							Field viewer = NappiUIEngineParameterDialog.class.getDeclaredField("viewer");
							viewer.setAccessible(true);
							((TableViewer) viewer.get(open.getData())).editElement(table.getItem(0).getData(), 2);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
						Text cell = find(table, Text.class);
						cell.setText("/models/de-sent.bin");
						// DefaultSelection commits the typed value to the cell.
						cell.notifyListeners(SWT.DefaultSelection, new Event());
						((NappiUIEngineParameterDialog) open.getData()).okPressed();
						return;
					}
				}
				display.asyncExec(this);
			}
		};
		// Queued before the double-click; the assertions right after it expect the runnable to
		// have run and closed the dialog by the time elementDoubleClicked returns.
		display.asyncExec(pickEngine);
		canvas.elementDoubleClicked(engine);
		assertEquals(1, shown[0]);
		assertEquals(2, shown[1]);
		assertEquals(OpenNLPSentenceSplitter.class.getName(), engine.getElementName());
		// The sentence type parameter holds a value the test never typed.
		assertEquals("de.daltalia.kalimachos.coref.type.Sentence",
				engine.getParamsEngineConfigurationParams().get(OpenNLPSentenceSplitter.PARAM_SENTENCE_TYPE));
		assertEquals("/models/de-sent.bin", engine.getParamsEngineConfigurationParams().get(OpenNLPSentenceSplitter.PARAM_MODEL_LOCATION));

		File file = File.createTempFile("pipeline", ".xml");
		canvas.savePipeline(file.getPath());
		// Deleting the engine also removes its connector but keeps the reader.
		canvas.deleteElement(engine);
		assertEquals(0, children(canvas, ANappiConnector.class).size());
		assertEquals(1, children(canvas, NappiUIDocumentReader.class).size());

		// After loading there is still a single reader, and the engine comes back with its name,
		// position, parameters and connector.
		canvas.loadPipeline(file.getPath());
		assertEquals(1, children(canvas, NappiUIDocumentReader.class).size());
		NappiUIAnalysisEngine loaded = children(canvas, NappiUIAnalysisEngine.class).get(0);
		assertEquals(OpenNLPSentenceSplitter.class.getName(), loaded.getElementName());
		assertEquals(300, loaded.getLocation().x);
		assertEquals("/models/de-sent.bin", loaded.getParamsEngineConfigurationParams().get(OpenNLPSentenceSplitter.PARAM_MODEL_LOCATION));
		ANappiConnector connector = children(canvas, ANappiConnector.class).get(0);
		// assertSame requires the connector to point at the loaded widgets themselves.
		assertSame(children(canvas, NappiUIDocumentReader.class).get(0), connector.getEngineFrom());
		assertSame(loaded, connector.getEngineTo());
		shell.dispose();
	}
}
