/*
 * Shows the social network of a text's characters in a Swing frame and rebuilds it whenever a
 * range or count control changes. The constructor first checks the editor's CAS for chapter and
 * paragraph annotations, then builds the viewer with initGraphpanel, then adds controls, some only
 * when those annotations exist. Each slider, spinner or checkbox change runs update(). update()
 * asks the generator for a new graph and swaps in a newly built viewer and scroll pane, so vv,
 * gzsp and graph track what is on screen. Node icons are cached across rebuilds, and picking marks
 * a node's icon with a checkmark.
 */
package de.daltalia.mk.kall.athen.socialnetworks;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.LayeredIcon;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.decorators.DefaultVertexIconTransformer;
import edu.uci.ics.jung.visualization.decorators.EllipseVertexShapeTransformer;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.decorators.VertexIconShapeTransformer;
import edu.uci.ics.jung.visualization.picking.PickedState;
import edu.uci.ics.jung.visualization.renderers.Checkmark;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections15.Transformer;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;

/**
 * Acts as a Printable through print(), which paints the current viewer on one page.
 */
public class GraphVisualizer<V, E> implements Printable {

	/**
	 * Sentence range passed to the generator; both sliders span 0 to the generator's sentence
	 * count.
	 */
	private JSlider minSlider;
	private JSlider maxSlider;
	private SocialNetWorkJungGenerator generator;

	
	private Graph<NovelNode, NovelEdge> graph;

	private Container content;

	private Layout<NovelNode, NovelEdge> layout;
	/**
	 * The scroll pane now in content; update() must remove this one before replacing it, or the
	 * old viewer would stay in the frame.
	 */
	private GraphZoomScrollPane gzsp;
	private JFrame frame;
	private  JSpinner spinnerWindow;
	private JSpinner spinnerTopMostPerson;
	/**
	 * The viewer on screen; mouse, print and image code read this field when they run, so after a
	 * rebuild they act on the new viewer.
	 */
	private VisualizationViewer<NovelNode, NovelEdge> vv;
	private int scale = 1;
	private ScalingControl scaler;

	private EditingModalGraphMouseSelf<NovelNode, NovelEdge> editingModalGraphMouse2;
	private Type chapterType;
	private Type paragraphType;
	/**
	 * Set by initTypes before any control is built; they decide whether the paragraph checkbox and
	 * the chapter fields are created.
	 */
	private boolean docHasChapter =false;
	private boolean docHasPragaraphs =false;
	private JLabel sentWindow;
	/**
	 * Stays null when the document has no paragraphs; update() then treats paragraphs as off.
	 */
	private JCheckBox checkbox;
	/**
	 * Icon cache keyed by node that outlives viewer rebuilds, so each node's image file is read
	 * and scaled once.
	 */
	private HashMap<NovelNode, Icon> resourceImageHash;
	private JTextField textToChap;
	public GraphVisualizer(Graph<NovelNode,NovelEdge> g, SocialNetWorkJungGenerator generator) {
		this.graph = g;
		this.generator = generator;
		resourceImageHash = new HashMap<NovelNode, Icon>();
		// Must run before the docHas flags are read below; initGraphpanel needs the generator
		// stored just above.
		initTypes();
		vv = initGraphpanel(g);

		frame = new JFrame("Soziales Netzwerk");
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);


		Dimension space = new Dimension(20, 20);

		Box controls = Box.createVerticalBox();
		controls.add(Box.createRigidArea(space));

		// Three columns side by side: sentence window and node count, chapter bounds, then the
		// sentence sliders.
		JPanel zoomControls = new JPanel(new GridLayout(1, 3));
		zoomControls.setBorder(BorderFactory.createTitledBorder("Settings"));

		JPanel panelSentenceWindow = new JPanel(new GridLayout(1, 4));
		JPanel panelChapterBoundaries = new JPanel(new GridLayout(2, 3));
		JPanel panelSlider = new JPanel(new GridLayout(2, 2));
		zoomControls.add(panelSentenceWindow);
		zoomControls.add(panelChapterBoundaries);
		zoomControls.add(panelSlider);
		JPanel subSentenceWindow1 = new JPanel(new GridLayout(3, 1));
		JPanel subSentenceWindow2 = new JPanel(new GridLayout(3, 1));

		if (docHasPragaraphs) {
			checkbox = new JCheckBox();
			checkbox.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// With paragraphs chosen the sentence window no longer applies, so its spinner
					// and label are hidden; either way the graph is rebuilt.
					if (checkbox.isSelected()) {
						spinnerWindow.setVisible(false);
						sentWindow.setVisible(false);
						update();
					} else {
						spinnerWindow.setVisible(true);
						sentWindow.setVisible(true);
						update();
					}
				}
			});
			JLabel labelCheckBox = new JLabel("Use Paragraphs");
			subSentenceWindow1.add(checkbox);
			subSentenceWindow2.add(labelCheckBox);
		}
		
		spinnerWindow = new JSpinner();
		// Start values are set before listeners are attached, so they do not trigger update(). At
		// this point update() would fail, because the sliders and content are not yet built.
		spinnerWindow.setValue(1);
		spinnerTopMostPerson = new JSpinner();
		spinnerTopMostPerson.setValue(10);
		spinnerTopMostPerson.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});
		
		final JLabel labelTopMostPersonCnt = new JLabel("Show most frequent:");
		
		
		
		sentWindow = new JLabel("Sentence Window");
		// The two three-row grids pair each control with its label on the same row: checkbox if
		// present, sentence window, then node count.
		subSentenceWindow1.add(spinnerWindow);
		subSentenceWindow2.add(sentWindow);
		subSentenceWindow1.add(spinnerTopMostPerson);
		subSentenceWindow2.add(labelTopMostPersonCnt);
		panelSentenceWindow.add(subSentenceWindow1);
		panelSentenceWindow.add(subSentenceWindow2);
		panelSentenceWindow.add(new JPanel());
		panelSentenceWindow.add(new JPanel());
		
		
		
		spinnerWindow.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});

		if (docHasChapter) {
			final JLabel labelFromChap = new JLabel("From Chapter:");

			final JTextField textFromChap = new JTextField("   ");
			final JButton nextChapter = new JButton(">>");
			nextChapter.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
				}
			});
			panelChapterBoundaries.add(labelFromChap);
			panelChapterBoundaries.add(textFromChap);
			panelChapterBoundaries.add(nextChapter);

			final JLabel labelToChap = new JLabel("To Chapter:");
			textToChap = new JTextField("   ");
			final JButton prevChapter = new JButton("<<");
			prevChapter.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// the field starts blank and names no chapter then
					int number;
					try {
						// Surrounding spaces are trimmed, so " 3 " parses as 3; text that is still
						// not a number ends the handler.
						number = Integer.parseInt(textToChap.getText().trim());
					} catch (NumberFormatException ex) {
						return;
					}
					
				}
			});
			panelChapterBoundaries.add(labelToChap);
			panelChapterBoundaries.add(textToChap);
			panelChapterBoundaries.add(prevChapter);

		}

		final JLabel labelMinSlider = new JLabel("From Sentence:");
		final JLabel labelMaxSlider = new JLabel("To Sentence:");
		
		// Both sliders span every sentence; min starts at 0 and max at the last, so the first
		// graph covers the whole text.
		minSlider = new JSlider(0, generator.getMaxAmountOfSentences());
		maxSlider = new JSlider(0, generator.getMaxAmountOfSentences());
		panelSlider.add(labelMinSlider);
		panelSlider.add(minSlider);
		panelSlider.add(labelMaxSlider);
		panelSlider.add(maxSlider);
	
		minSlider.setValue(0);
		minSlider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});
		maxSlider.setValue(generator.getMaxAmountOfSentences());
		maxSlider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});
		JPanel controlsEAST = new JPanel(new GridLayout(5, 1));
		scaler = new CrossoverScalingControl();

		JButton plus = new JButton("+");
		plus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click scales about the viewer's center by 1.1 or 1/1.1, so one + followed
				// by one - returns to the previous zoom.
				scaler.scale(vv, 1.1f, vv.getCenter());
				scale = scale+1;
			}
		});


		JButton minus = new JButton("-");
		minus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scaler.scale(vv, 1/(1.1f), vv.getCenter());
				scale = scale-1;
			}
		});


		controlsEAST.add(minus);
		controlsEAST.add(plus);


		content = frame.getContentPane();
		controls.add(zoomControls);
		controls.add(Box.createRigidArea(space));


		gzsp = new GraphZoomScrollPane(vv);
		// Added without a constraint, the scroll pane takes the center of the content pane's
		// BorderLayout.
		content.add(gzsp);


		content.add(controls, BorderLayout.SOUTH);
		content.add(controlsEAST, BorderLayout.EAST);

		JMenu menu = new JMenu("File");

		menu.add(new AbstractAction("Make Image") {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				int option = chooser.showSaveDialog(frame);
				if (option == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					writeJPEGImage(file);
				}
			}});

		menu.add(getPrintFunction(vv));
		// A static Swing setting: popup menus created from now on use heavyweight windows.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		frame.setJMenuBar(menuBar);

		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Bestimmt ob das Dokument Kapitel oder Paragraphen enthält
	 * 
	 */
	
	private void initTypes() {
		CAS cas = generator.getEditor().getCas();
		
		chapterType = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Chapter");
		paragraphType = cas.getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Paragraph");

		// A single Chapter or Paragraph annotation in the CAS is enough to turn on the matching
		// controls.
		if (cas.getAnnotationIndex(chapterType).size() > 0) {
			docHasChapter = true;
		}


		if (cas.getAnnotationIndex(paragraphType).size() > 0) {
			docHasPragaraphs = true;
		}
	}
	private AbstractAction getPrintFunction(final VisualizationViewer<NovelNode,NovelEdge> vv) {
		return new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				PrinterJob printJob = PrinterJob.getPrinterJob();
				printJob.setPrintable(new Printable() { 
					public int print(Graphics graphics, PageFormat pageFormat, 
							int pageIndex) throws PrinterException { 
						// Only page 0 exists, so the job stops after one page.
						if (pageIndex > 0) { 
							return(NO_SUCH_PAGE); 
						} else {
							// prints the viewer currently shown, which update() may have replaced
							Graphics2D g2d = (Graphics2D)graphics; 
							// Double buffering is off while painting into the printer graphics and
							// on again afterwards; the translation moves the drawing inside the
							// printable margins.
							GraphVisualizer.this.vv.setDoubleBuffered(false); 
							g2d.translate(pageFormat.getImageableX(),pageFormat.getImageableY()); 
							GraphVisualizer.this.vv.paint(g2d); 
							GraphVisualizer.this.vv.setDoubleBuffered(true); 
							return(PAGE_EXISTS); 
						} 
					} 
				});
				// printDialog returns false when the user cancels, and then nothing is printed;
				// print errors only go to standard error.
				if (printJob.printDialog()) {
					try { 
						printJob.print(); 
					} catch(Exception ex) { 
						ex.printStackTrace(); 
					}

				}    
			}           
		};
	}

	/**
	 * Initialisiert die Klickraktionen auf ein Icon mit der rechten und Linken Maustaste
	 */
	private VisualizationViewer<NovelNode,NovelEdge> initGraphpanel(Graph<NovelNode, NovelEdge> g) {

		// Sets the layout and vv fields as well as returning the viewer; nodes are placed on a
		// circle within a 1000 by 1000 area.
		layout = new CircleLayout(g);
		layout.setSize(new Dimension(1000,1000));
		vv = new VisualizationViewer<NovelNode,NovelEdge>(layout);
		vv.setPreferredSize(new Dimension(900,900));

		vv.setBackground(Color.white);

		vv.setVertexToolTipTransformer(new Transformer<NovelNode, String>() {

			@Override
			public String transform(NovelNode n) {
				// Joins the node's synonyms with a separator after each, in set order: Anna and
				// Ann give "Anna ; Ann ; ", and no synonyms give an empty string.
				HashSet<String> syns = generator.getAllSynonyms(n);
				String text = "";
				for (String s : syns) {
					text+=s+" ; ";
				}
				return text;
			}
		});
		
		Transformer<NovelEdge,Stroke> setEdgeTransformer = new Transformer<NovelEdge, Stroke>() {

			@Override
			public Stroke transform(NovelEdge edge) {
				if ((edge instanceof NovelEdge)) {
					final NovelEdge e = edge;
					// Width is w*200/(200+w) with w = weight/30, close to w for light edges and
					// never reaching 200. Weight 30 gives about 0.995, and weight 300 gives
					// 2000/210, about 9.52.
					return new BasicStroke((float) ((e.getWeight() / 30d) * 200d
							/ (200d + (e.getWeight() / 30d))));
				} else {
					return null;
				}
			}
		};
		vv.getRenderContext().setEdgeStrokeTransformer(setEdgeTransformer);

		vv.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());

		// Shapes come from the icons in the map, so picking matches what is drawn; nodes without
		// an icon fall back to an ellipse.
		VertexIconShapeTransformer<NovelNode> vertexImageShapeFunction = new VertexIconShapeTransformer<NovelNode>(new EllipseVertexShapeTransformer());

		DefaultVertexIconTransformer<NovelNode> vertexIconFunction = new DefaultVertexIconTransformer<NovelNode>();

		PickedState<NovelNode> ps = vv.getPickedVertexState();
		// The listener adds or removes a checkmark layer on the icon that vertexIconFunction
		// returns for the node.
		ps.addItemListener(new PickWithIconListener(vertexIconFunction));

		Map<NovelNode, Icon> iconMap = new HashMap<NovelNode, Icon>();
		// A node whose image cannot be read is left out of the map, and the error is only printed.
		for (NovelNode n : g.getVertices()) {
			try {
				iconMap.put(n, getIcon(n));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		
		// Both transformers share one map, so each node is drawn and hit-tested with the same icon
		// instance that the pick listener marks.
		vertexImageShapeFunction.setIconMap(iconMap);

		vertexIconFunction.setIconMap(iconMap);
		vv.getRenderContext().setVertexShapeTransformer(vertexImageShapeFunction);
		vv.getRenderContext().setVertexIconTransformer(vertexIconFunction);


		vv.getRenderContext().setEdgeLabelTransformer(new ToStringLabeller());


		vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.AUTO);

		editingModalGraphMouse2 = new EditingModalGraphMouseSelf<NovelNode, NovelEdge>(vv.getRenderContext());
		vv.setGraphMouse(editingModalGraphMouse2);

		vv.addKeyListener(editingModalGraphMouse2.getModeKeyListener());
		// The mouse starts in picking mode; the right-click and double-click handlers below read
		// the picked state.
		editingModalGraphMouse2.setMode(ModalGraphMouse.Mode.PICKING);


		vv.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == e.BUTTON3) {
					PickedState<NovelNode> pickedState = vv.getPickedVertexState();
					// The rename dialog appears only on a right-button release with exactly one
					// node picked; only cancelling, which returns null, leaves the name unchanged.
					if (pickedState.getPicked().size() == 1) {
						String eingabe = JOptionPane.showInputDialog(null, "Geben Sie einen gew\ufffdnschten Namen ein",
								"Namens\ufffdnderungsdialog", JOptionPane.DEFAULT_OPTION);
						if (eingabe != null) {
							for (NovelNode n : pickedState.getPicked()) {
								n.setName(eingabe);
							}
							frame.getContentPane().validate();
							frame.getContentPane().repaint();
						}
					}
				}

			}
			@Override
			public void mousePressed(MouseEvent e) {

			}

			@Override
			public void mouseExited(MouseEvent e) {

			}

			@Override
			public void mouseEntered(MouseEvent e) {

			}
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click with exactly one node picked opens that node's attribute dialog.
				// asyncExec moves the work from the Swing event thread to the SWT display thread,
				// where SWT widgets must be created.
				if (e.getClickCount() == 2) {
					PickedState<NovelNode> pickedState = vv.getPickedVertexState();
					Set<NovelNode> picked = pickedState.getPicked();
					if (picked.size() == 1) {
						for (NovelNode node : picked) {
							Runnable r = new AttributeVisualisationNodeRunnable(generator, node);
							generator.getShell().getDisplay().asyncExec(r );
						}
					}
				}
			}
		});
		return vv;
	}

	/**
	 * Chooses the woman image only for gender "f"; null or any other value gets the man image.
	 */
	private Icon getIcon(NovelNode n) throws IOException {
		String gender = n.getGender();
		File ressource = null;
		if (gender == null) {
			ressource = ApplicationUtil.getBundleRessource("icons/Man-Icon.png");
		} else if (gender.equals("f")){
			ressource = ApplicationUtil.getBundleRessource("icons/testWoman.png");
		} else {
			ressource = ApplicationUtil.getBundleRessource("icons/Man-Icon.png");
		}
		if (resourceImageHash.containsKey(n)) {
			// A rebuilt viewer starts with nothing picked, so it gets the image without earlier checkmark layers.
			return new LayeredIcon(((LayeredIcon) resourceImageHash.get(n)).getImage());
		}
		// On first use for a node, the image is read, scaled to 50 by 50 and wrapped in a
		// LayeredIcon so checkmarks can be layered on it, then cached.
		BufferedImage bimg = resizeImage(ImageIO.read(ressource),50,50);
		Icon icon = new LayeredIcon(new ImageIcon(bimg).getImage());
		resourceImageHash.put(n, icon);
		return icon;
	}

	/**
	 * Draws the whole image into a new one of exactly width by height without keeping aspect
	 * ratio, so a 100 by 60 image becomes 50 by 50. TYPE_CUSTOM cannot be passed to the
	 * BufferedImage constructor, so such images are copied as ARGB.
	 */
	public BufferedImage resizeImage(BufferedImage image, int width, int height) {
		int type = 0;
		type = image.getType() == BufferedImage.TYPE_CUSTOM? BufferedImage.TYPE_INT_ARGB : image.getType();
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();

		return resizedImage;
	}

	private void update() {
		boolean useParagraphs = false;
		if (checkbox != null) {
			useParagraphs = checkbox.isSelected();
		}
		// Reads all four controls at call time; the spinners hold Integer values, and a missing
		// checkbox means no paragraphs.
		Graph<NovelNode, NovelEdge> updateGraph = generator.updateGraph(minSlider.getValue(), maxSlider.getValue(), (Integer)spinnerWindow.getValue(), (Integer)spinnerTopMostPerson.getValue(), useParagraphs);
		// The old pane is removed before gzsp is reassigned. A new viewer is built rather than
		// updated, so picks and checkmark layers start fresh.
		content.remove(gzsp);
		graph = updateGraph;
		vv = initGraphpanel(graph);
		gzsp = new GraphZoomScrollPane(vv);
		content.add(gzsp);
		frame.getContentPane().validate();
		frame.getContentPane().repaint();

	}

	/**
	 * Prints the current graph view on a single page.
	 */
	@SuppressWarnings("deprecation")
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if (pageIndex > 0) { 
			return(NO_SUCH_PAGE); 
		} else {
			Graphics2D g2d = (Graphics2D)g; 
			vv.setDoubleBuffered(false); 
			g2d.translate(pf.getImageableX(),pf.getImageableY()); 
			vv.paint(g2d); 
			vv.setDoubleBuffered(true); 
			return(PAGE_EXISTS); 
		}
	}


	public void writeJPEGImage(File file) {
		int width = vv.getWidth();
		int height = vv.getHeight();

		// RGB without alpha, since the image is written as JPEG; the size is the viewer's current
		// on-screen size.
		BufferedImage bi = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = bi.createGraphics();
		vv.paint(graphics);
		graphics.dispose();

		try {
			ImageIO.write(bi,"jpeg",file);
		} catch (Exception e) {
			e.printStackTrace();
			// Write failures are printed and also reported to the user in a dialog.
			JOptionPane.showMessageDialog(frame, "Image could not be saved: " + e.getMessage(),
					"Make Image", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Marks picked nodes: selecting adds the shared checkmark layer to the node's LayeredIcon, and
	 * deselecting removes it. Nodes with no icon or another icon type are ignored.
	 */
	@SuppressWarnings("serial")
	public static class PickWithIconListener implements ItemListener
	{
		DefaultVertexIconTransformer<NovelNode> imager;
		Icon checked;

		public PickWithIconListener(DefaultVertexIconTransformer<NovelNode> imager) {
			this.imager = imager;
			// One Checkmark instance per listener, so remove() takes off exactly the layer that
			// add() put on.
			checked = new Checkmark(Color.green);
		}

		public void itemStateChanged(ItemEvent e) {
			Icon icon = imager.transform((NovelNode) e.getItem());
			if(icon != null && icon instanceof LayeredIcon) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					((LayeredIcon)icon).add(checked);
				} else {
					((LayeredIcon)icon).remove(checked);
				}
			}
		}
	}
}
