/*
 * Builds a small annotated CAS, opens it in an annotation editor widget in a new shell and checks
 * the co-occurrence network the generator derives from it. setUp, run before each test, adds three
 * sentences, two paragraphs and six named-entity mentions of persons 1, 2 and 3. The tests cover
 * edge weights for different windows and ranges, the attribute dialog of one node, and the chapter
 * buttons of the Swing graph window.
 */
package de.daltalia.mk.kall.athen.socialnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.daltalia.mk.athen.textwidget.struct.CASEditorInput;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;
import de.daltalia.mkrug.kall.typesystemutil.Util_impl;

import edu.uci.ics.jung.graph.Graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The co-occurrence network of a three-sentence document in two paragraphs. */
public class SocialNetWorkJungGeneratorTest {

	private Shell shell;
	private SocialNetWorkJungGenerator generator;
	private CAS cas;

	@Before
	public void setUp() {
		// sentences: 0 "Anna sah Peter." 1 "Peter lachte." 2 "Anna und Peter und Max gingen."
		// paragraphs: sentences 0-1, sentence 2
		cas = Util_impl.createCas();
		cas.setDocumentText("Anna sah Peter. Peter lachte. Anna und Peter und Max gingen.");
		Util_impl util = new Util_impl(cas);
		for (int[] s : new int[][] { { 0, 15 }, { 16, 29 }, { 30, 60 } })
			cas.addFsToIndexes(cas.createAnnotation(util.getSentenceType(), s[0], s[1]));
		Type paragraph = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Paragraph");
		cas.addFsToIndexes(cas.createAnnotation(paragraph, 0, 29));
		cas.addFsToIndexes(cas.createAnnotation(paragraph, 30, 60));
		Type ne = util.getNamedEntityType();
		// Each mention is begin, end, entity id: 1 is Anna at 0 and 30, 2 is Peter at 9, 16 and
		// 39, 3 is Max at 49.
		Object[][] mentions = { { 0, 4, "1" }, { 9, 14, "2" }, { 16, 21, "2" }, { 30, 34, "1" }, { 39, 44, "2" },
				{ 49, 52, "3" } };
		for (Object[] m : mentions) {
			AnnotationFS a = cas.createAnnotation(ne, (Integer) m[0], (Integer) m[1]);
			a.setFeatureValueFromString(util.getNEId(), (String) m[2]);
			cas.addFsToIndexes(a);
		}
		// The index sorts by begin, so this is Anna's mention at 0; only it carries a gender.
		AnnotationFS anna = cas.getAnnotationIndex(ne).iterator().next();
		anna.setFeatureValueFromString(ne.getFeatureByBaseName("Gender"), "f");

		shell = new Shell(Display.getDefault());
		AnnotationEditorWidget editor = new AnnotationEditorWidget(shell, SWT.NONE);
		editor.setInput(new CASEditorInput(cas, null));
		generator = new SocialNetWorkJungGenerator(editor, shell);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/** "id-id:weight" of every edge, sorted */
	private static Set<String> edges(Graph<NovelNode, NovelEdge> g) {
		// TreeSets make endpoint order and edge order independent of the graph's iteration order,
		// e.g. "1-2:2".
		Set<String> edges = new TreeSet<>();
		for (NovelEdge e : g.getEdges()) {
			Set<String> ids = new TreeSet<>();
			for (NovelNode n : g.getIncidentVertices(e))
				ids.add(n.getId());
			edges.add(String.join("-", ids) + ":" + e.getWeight());
		}
		return edges;
	}

	@Test
	public void weightsCountCoOccurringMentions() {
		// Three sentence annotations.
		assertEquals(3, generator.getMaxAmountOfSentences());
		// One sentence per window: sentence 0 adds 1-2 once, sentence 1 holds only Peter, sentence
		// 2 adds each of its three pairs once, giving 1-2:2, 1-3:1, 2-3:1.
		Graph<NovelNode, NovelEdge> g = generator.updateGraph(0, 3, 1, 10, false);
		assertEquals(3, g.getVertexCount());
		assertEquals(Set.of("1-2:2", "1-3:1", "2-3:1"), edges(g));
		for (NovelNode n : g.getVertices()) {
			// named by their first mention, gender from the mentions
			if (n.getId().equals("1")) {
				assertEquals("Anna", n.toString());
				assertEquals("f", n.getGender());
			} else if (n.getId().equals("3")) {
				assertNull(n.getGender());
			}
		}
		// A set of mention texts: all three of Peter's mentions read "Peter".
		assertEquals(Set.of("Peter"), generator.getAllSynonyms(new NovelNode("2", "", null)));

		// a window of two sentences, paragraphs, a sentence range, the most frequent persons only
		assertEquals(Set.of("1-2:4", "1-3:1", "2-3:2"), edges(generator.updateGraph(0, 3, 2, 10, false)));
		// By paragraph: Anna 1 × Peter 2 = 2 in the first plus 1 in the second makes 1-2:3.
		assertEquals(Set.of("1-2:3", "1-3:1", "2-3:1"), edges(generator.updateGraph(0, 3, 1, 10, true)));
		// Starting at sentence 1 skips the first sentence's Anna-Peter pair.
		assertEquals(Set.of("1-2:1", "1-3:1", "2-3:1"), edges(generator.updateGraph(1, 3, 1, 10, false)));
		// The two most mentioned persons are Peter with 3 and Anna with 2, so Max and his edges
		// drop out.
		Graph<NovelNode, NovelEdge> top = generator.updateGraph(0, 3, 1, 2, false);
		assertEquals(2, top.getVertexCount());
		assertEquals(Set.of("1-2:2"), edges(top));
	}

	/** a double-clicked node's dialog lists the attribute relations of that person only */
	@Test
	public void nodeDialogListsThePersonsAttributes() {
		Util_impl util = new Util_impl(cas);
		Type relation = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Relation");
		for (AnnotationFS ne : cas.getAnnotationIndex(util.getNamedEntityType())) {
			// Each relation has the mention as both agents and the three characters after it as
			// attribute; for Anna at 0 to 4 the attribute is 5 to 8, "sah".
			AnnotationFS rel = cas.createAnnotation(relation, ne.getBegin(), ne.getEnd() + 4);
			rel.setFeatureValue(util.getRelationAgensFeature(), ne);
			rel.setFeatureValue(util.getRelationAgens2Feature(), ne);
			rel.setStringValue(util.getRelationTypeFeature(), "Handlung");
			AnnotationFS att = cas.createAnnotation(util.getAttSpanType(), ne.getEnd() + 1, ne.getEnd() + 4);
			rel.setFeatureValue(util.getRelationAttributeFeature(), att);
			cas.addFsToIndexes(rel);
			if (ne.getBegin() == 0) // only Anna's first mention
				break;
		}
		// The dialog is looked up by its title right after run returns.
		new AttributeVisualisationNodeRunnable(generator, new NovelNode("1", "Anna", "f")).run();
		Shell dialog = null;
		for (Shell s : Display.getDefault().getShells())
			if (s.getText().equals("Shows all attributes for NE with ID 1"))
				dialog = s;
		Table table = null;
		for (Control c : ((Composite) dialog.getChildren()[0]).getChildren())
			if (c instanceof Table)
				table = (Table) c;
		assertEquals(1, table.getItemCount());
		// The columns read relation type, attribute text and agent text.
		assertEquals("Handlung sah Anna", table.getItem(0).getText(0) + " " + table.getItem(0).getText(1) + " "
				+ table.getItem(0).getText(2));
		dialog.dispose();
	}

	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			// Depth-first through nested Swing containers; the first matching button, or null.
			JButton inside = child instanceof Container ? button((Container) child, text) : null;
			if (inside != null)
				return inside;
		}
		return null;
	}

	/** the chapter buttons of a document with chapters, clicked with the to-chapter field still blank */
	@Test
	public void chapterButtonsWithBlankFields() throws Exception {
		// One chapter over the whole text.
		cas.addFsToIndexes(cas.createAnnotation(cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Chapter"), 0, 60));
		Graph<NovelNode, NovelEdge> g = generator.updateGraph(0, 3, 1, 10, false);
		// The Swing window is built on the AWT event thread; invokeAndWait returns only after
		// that, so the frame can then be found by its title.
		EventQueue.invokeAndWait(() -> new GraphVisualizer<NovelNode, NovelEdge>(g, generator));
		Frame shown = null;
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && frame.getTitle().equals("Soziales Netzwerk"))
				shown = frame;
		JButton next = button(shown, ">>");
		JButton prev = button(shown, "<<");
		try {
			// An exception from either click fails the test through invokeAndWait; afterwards <<
			// must still have exactly one listener.
			EventQueue.invokeAndWait(() -> {
				next.doClick();
				prev.doClick();
			});
			assertEquals(1, prev.getActionListeners().length);
		} finally {
			// Disposed in finally so the window does not outlive a failed assertion.
			shown.dispose();
		}
	}
}
