package de.daltalia.mk.kall.athen.goldstandardAnalyzer.widgets;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.GoldstandardAnalyzer;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.AnnotationList;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.NAryTupel;

import java.util.List;

import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The view for the tree table with the assigned annotations and the differences
 *
 */
public class GoldStandardTreeTableComposite extends Composite {

	private static final String COLUMN_ASSIGNED_TYPE = "COLUMN_ASSIGNED_TYPE";
	private GoldstandardAnalyzer controller;
	
	private TreeViewer viewer;
	
	public GoldStandardTreeTableComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	public void setInput(final GoldstandardAnalyzer controller) {
		this.controller = controller;
		
		initLayout();
	}

	private void initLayout() {
		this.setLayout(new GridLayout(1, true));
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	private void createTreeTable(final List<NAryTupel> content) {
		
		// For empty content the previous viewer and its columns are kept.
		if (content.isEmpty())
			return;
		
		// The old tree is disposed so that the columns are rebuilt for the new tupel dimension and
		// no stale tree stays in the grid.
		if (viewer != null)
			this.viewer.getTree().dispose();
		
		viewer = new TreeViewer(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true);

		GridData layoutData = new GridData(GridData.FILL_BOTH);
		viewer.getTree().setLayoutData(layoutData);
		
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		
		viewer.setContentProvider(new ComparisonTreeContentProvider());
		viewer.setLabelProvider(new ComparisonTreeLabelProvider());
		
		// Attached once per viewer, because the listener belongs to the viewer created above.
		addTreeTableSelectionListener();
		
		//add tree columns for every dimension of the tupels
		//but the first one is the gold and so it should not be moved
		final TreeColumn columnGold = new TreeColumn(viewer.getTree(), SWT.LEFT);
		columnGold.setText("Gold Annotation");
		columnGold.setWidth(150);
		
		// The columns come from the first tupel only. Column i shows dimension i, and the gold
		// column (dimension 0) is not moveable.
		for (int i = 1; i < content.get(0).getTupelDimension(); i++) {
			TreeColumn columnNormal = new TreeColumn(viewer.getTree(), SWT.LEFT);
			columnNormal.setText(content.get(0).getTypeAt(i).getShortName());
			columnNormal.setWidth(150);
			columnNormal.setMoveable(true);
			//set the corresponding type which is shown in this column
			columnNormal.setData(COLUMN_ASSIGNED_TYPE, content.get(0).getTypeAt(i));
			columnNormal.addListener(SWT.Move, e -> {
				int[] columnOrder = viewer.getTree().getColumnOrder();
				
				for (int k = 0; k < columnOrder.length; k++) {
					if (columnOrder[k] == 1) {
						//we should get the new assigned type only from the column at the position '1' in the tree table
						Type assignedType = (Type) viewer.getTree().getColumn(columnOrder[1]).getData(COLUMN_ASSIGNED_TYPE);
						controller.columnsMoved(assignedType);
						
						break;
					}
				}
			});
		}
	}

	private void addTreeTableSelectionListener() {
		
		viewer.addSelectionChangedListener(l -> {
			Object firstElement = viewer.getStructuredSelection().getFirstElement();
			if (firstElement instanceof AnnotationList) {
				AnnotationList annoList = (AnnotationList) firstElement;
				for (AnnotationFS entry : annoList.getAnnos()) {
					if (entry != null) {
						controller.highlightAnno(entry);
						// Only the first non-null annotation of the row is highlighted.
						break;
					}
				}
			}
		});
	}
	
	public void refresh(List<NAryTupel> content) {
		if (content == null) {
			return;
		}
		
		createTreeTable(content);
		
		// No viewer exists yet when only empty content has been given so far.
		if (viewer == null) {
			return;
		}
		
		viewer.setInput(content);
		// Without a new layout the new tree is not sized into the grid.
		layout();
	}
}
