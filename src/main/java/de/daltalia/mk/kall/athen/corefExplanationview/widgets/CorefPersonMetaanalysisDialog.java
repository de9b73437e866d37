/*
 * Builds a non-blocking dialog that tables which named-entity IDs of the editor's CAS occur in
 * which sentences. fillMappings first collects each sentence's covered entity annotations, each
 * ID's distinct mention texts and a display name per ID. createModelObjects then counts mentions
 * per ID, sorts the IDs and makes one row per ID followed by one row per sentence. createColumns
 * adds a text column and one narrow column per ID in that same sorted order. The user can mark
 * cells by double-click, add group rows, jump the editor to a sentence and export the table as
 * tab-separated text.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.widgets;

import de.daltalia.mk.kall.athen.appDelegation.util.ApplicationUtil;
import de.daltalia.mk.kall.athen.corefExplanationview.ui.AnnotationContainerModel;
import de.daltalia.mk.kall.athen.corefExplanationview.ui.ModelObjectsComparator;
import de.daltalia.mk.kall.athen.widget.editor.AnnotationEditorWidget;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CorefPersonMetaanalysisDialog extends Dialog {

  /**
   * Kept so the double-click and Add Group listeners can lay out the dialog again after changing
   * rows.
   */
  private Composite parent;  
  private AnnotationEditorWidget editor;
  private Type neType;
  

  private Type sentenceType;
  private Feature neId;
  private Type posType;
  private Feature posTagFeature;
  
  private TableViewer viewer;
  private Button buttonaddGroup;
  private Button buttonExportToExcel;
  


  /**
   * Each sentence annotation mapped to the entity annotations inside its span, in index order;
   * read for the sentence rows and their highlights.
   */
  HashMap<AnnotationFS, List<AnnotationFS>> sentNEMapping;
  HashMap<AnnotationFS, String> sentIndexMapping;
  HashMap<String, String> idNameMapping;
  /**
   * Each entity ID mapped to the distinct covered texts of its mentions; shown in ID tooltips and
   * written in the export.
   */
  HashMap<String, Set<String>> idSynonymMap;
  List<AnnotationContainerModel> modelObjects;
  /**
   * Each distinct ID paired with its mention count, sorted; this one order fixes both the ID rows
   * and the ID columns.
   */
  private List<Pair<String, Integer>> neMapping;
  /**
   * Counter behind group row IDs, so successive groups become Group0, Group1 and so on.
   */
  private int groupindex=0;
  /**
   * Point of the latest mouse release; the double-click handler finds the clicked cell from it,
   * because the selection gives only the row.
   */
  private Point lastClick;
  
  
  public CorefPersonMetaanalysisDialog(Shell parentShell, AnnotationEditorWidget editor) {
    super(parentShell);
    // the Dialog constructor sets blocking after setShellStyle, so it is turned off here
    setBlockOnOpen(false);
    this.editor=editor;
    // The type and feature names come from the coreference view's settings, else from its built-in
    // configuration. They must name an existing type and an existing feature of that type.
    this.neType=editor.getCas().getTypeSystem().getType(ApplicationUtil.getFromPreferences("Enter Named-Entity-Type","de.daltalia.kalimachos.coref.type.NamedEntity"));
    this.neId=neType.getFeatureByBaseName(ApplicationUtil.getFromPreferences("Enter Named-Entity ID Feature","ID"));
    // The CAS type system must define these types, since the POS type is dereferenced at once.
    this.sentenceType=editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.Sentence");
    this.posType = editor.getCas().getTypeSystem().getType("de.daltalia.kalimachos.coref.type.POS");
    this.posTagFeature = posType.getFeatureByBaseName("POSTag");
  };
  
  @Override
  protected Control createDialogArea(Composite parent) {
    this.parent=parent;
    parent.getShell().setText("Meta-analysis of the underlying document");
    GridLayout layout = new GridLayout();
    parent.setLayout(layout);
    viewer = new TableViewer(parent,SWT.MULTI|SWT.SINGLE|SWT.H_SCROLL | SWT.V_SCROLL|SWT.FULL_SELECTION|SWT.BORDER);

    
    // fillMappings must run before createModelObjects and createColumns, which read its maps, and
    // createModelObjects fills neMapping, which createColumns needs.
    fillMappings();
    
    
    
    AnnotationContainerModel[] modelObejects = createModelObjects();

    createColumns(viewer);    
    final Table table = viewer.getTable();
    viewer.setContentProvider(new ArrayContentProvider());
    GridData gridData = new GridData(GridData.FILL_VERTICAL);
    gridData.horizontalSpan = 2;
    gridData.grabExcessHorizontalSpace =true;
    gridData.grabExcessVerticalSpace=true;
    gridData.horizontalAlignment=SWT.FILL;
    viewer.getControl().setLayoutData(gridData);
    viewer.setInput(modelObejects);
    
    // Sets the text column to half the shell's width before the table is packed.
    viewer.getTable().getColumn(0).setWidth((int) (0.0+parent.getShell().getBounds().width)/2);
    viewer.getTable().pack();   
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
  
    Menu menu = new Menu(viewer.getControl());
    viewer.getControl().setMenu(menu);
    MenuItem jumpToSentence = new MenuItem(menu, SWT.NONE);
    jumpToSentence.setText("Jump to Sentence");

    jumpToSentence.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
        AnnotationContainerModel firstElement = (AnnotationContainerModel)sel.getFirstElement();
        // Only the first selected row counts; only sentence rows are given an annotation here, so
        // only they move the editor, which highlights from the sentence begin over the sentence
        // length.
        AnnotationFS anno = firstElement.getAnno();
        if (anno==null){
          return;
        }
        editor.highlightRange(anno.getBegin(), anno.getEnd()-anno.getBegin(),true);
      }
    });
    
    viewer.getControl().addMouseListener(new MouseListener() {
      
      @Override
      public void mouseUp(MouseEvent e) {
        lastClick= new Point(e.x,e.y);
      }
      
      @Override
      public void mouseDown(MouseEvent e) {
      }
      
      @Override
      public void mouseDoubleClick(MouseEvent e) {
       // Sentence rows stay unchanged. On an ID or group row, the ID of the double-clicked column
       // is added to the row, so that column shows an X after the refresh. Example:
       // double-clicking Group0 under the column of ID P3 marks Group0 with P3.
       ISelection selection = viewer.getSelection();
       AnnotationContainerModel element = (AnnotationContainerModel)((IStructuredSelection)selection).getFirstElement();
       if (element==null || element.getId().startsWith("Sent")){
         return;
       }
       ViewerCell cell = viewer.getCell(lastClick);
       if (cell==null){
         return;
       }
       int columnIndex = cell.getColumnIndex();
       TableColumn column = viewer.getTable().getColumn(columnIndex);
       String colId = (String) column.getData("coloumnID");
      element.addAdditionalId(colId);
      viewer.refresh();
      parent.layout();
      }
    });
    
    buttonaddGroup = new Button(parent, SWT.PUSH);
    buttonaddGroup.setText("Add Group");
    buttonaddGroup.addSelectionListener(new SelectionListener() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        GroupCreationDialog dialog = new GroupCreationDialog(getShell());
        int open = dialog.open();
        if (open==Dialog.OK){
          String groupName = dialog.getGroupName();
          AnnotationContainerModel[] model= (AnnotationContainerModel[]) viewer.getInput();
          // Copies the rows into an array one longer, putting the new group before the first
          // sentence row so groups stay among the ID rows; with no sentence rows it goes last.
          // Example: [P1, P2, Sent, Sent] becomes [P1, P2, Group0, Sent, Sent], and a later group
          // lands after Group0.
          AnnotationContainerModel[] modelUpdate = new AnnotationContainerModel[model.length+1];
          int index=0;
          boolean inserted=false;
          for (AnnotationContainerModel m: model){
            if (m.getId().startsWith("Sent")&& !inserted){
              // The group's own ID is its only marked ID, and no column carries it, so the row
              // starts with no X.
              modelUpdate[index]=new AnnotationContainerModel(groupName, "Group"+groupindex,"Group"+groupindex);
              groupindex++;
              index++;
              inserted=true;
            }
            modelUpdate[index]=m;
            index++;
          }
          if (!inserted){
            modelUpdate[index]=new AnnotationContainerModel(groupName, "Group"+groupindex,"Group"+groupindex);
            groupindex++;
          }
          viewer.setInput(modelUpdate);
          viewer.refresh();
          parent.layout();
        }
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
    });
    
    buttonExportToExcel = new Button(parent, SWT.PUSH);
    buttonExportToExcel.setText("Export as TSV");
    buttonExportToExcel.addSelectionListener(new SelectionListener() {
      
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
        fd.setText("Export as TSV");

        String selected = fd.open();
        if (selected==null){
          return;
        }

        try {
          File file = new File(selected);
   
          // try-with-resources closes the writer even when a write fails; the IOException is then
          // shown to the user.
          try (FileWriter fw = new FileWriter(file)) {
          // The header holds "ID" and then each ID column's display name, taken by column index,
          // which follows creation order and not any order the columns were dragged into.
          fw.append("ID\t");
          for (int i=1;i<viewer.getTable().getColumns().length;i++){
            TableColumn col = viewer.getTable().getColumn(i);
            fw.append(idNameMapping.get(col.getData("coloumnID"))).append("\t");
          }
          fw.append("\n");

          
          // One line per row: the text with tabs made spaces, then for ID rows each mention text
          // followed by "; ", then X or a blank per ID column. Example: an ID row Anna with
          // mentions Anna and sie gives "Anna; Anna; sie; \tX\t \t" for two ID columns; synonym
          // order is whatever the hash set yields.
          for (AnnotationContainerModel model:(AnnotationContainerModel[]) viewer.getInput()){
            fw.append(model.getTextToDisplay().replaceAll("\\t", " "));
            if (!model.getId().startsWith("Sent") && !model.getId().startsWith("Group")){              
              fw.append("; ");
              for (String s: idSynonymMap.get(model.getId())){
                fw.append(s+"; ");
              }
            }  

            fw.append("\t");
          for (int j=1;j<viewer.getTable().getColumns().length;j++){
            String data = (String)viewer.getTable().getColumn(j).getData("coloumnID");
            if (model.hasIdWith(data)){
              fw.append("X\t");
            }else{
              fw.append(" \t");
            }
          }
          fw.append("\n");
          }  
          fw.flush();
          }
        } catch (IOException e1) {
          e1.printStackTrace();
          MessageDialog.openError(getShell(), "Export as TSV", "The file could not be written: " + e1.getMessage());
        }
      }
      
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
      }
    });
    
    
    // RECREATE makes a new tooltip on each hover, so the per-row getToolTipText results of the
    // label providers appear.
    ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.RECREATE);
    return parent;
  }


  /**
   * Each ID row shows the ID's display name and marks its own ID, so an X sits where an ID row
   * meets its own column. Each sentence row marks the IDs of the entities it covers, repeated when
   * an ID occurs more than once.
   */
  private AnnotationContainerModel[] createModelObjects() {
    
    // CREATE Header Column
    neMapping = new ArrayList<>();
    {
      // Counts mentions per ID: mentions with IDs P1, P2, P1 give P1→2 and P2→1.
      HashMap<String, Integer> neMap = new HashMap<>();
      for (AnnotationFS ne: editor.getCas().getAnnotationIndex(neType)){
        String id = ne.getFeatureValueAsString(neId);
        if (neMap.containsKey(id)){
          Integer integer = neMap.get(id);
          integer++;
          neMap.put(id,integer);
        }else{
          neMap.put(id, 1);
        }
      }
      
      for (String id: neMap.keySet()){
        Pair<String, Integer> p = new Pair<>(id, neMap.get(id));
        neMapping.add(p);
      }
    }    
    // The comparator sorts pairs of ID and count; rows and columns both follow the resulting
    // order.
    Collections.sort(neMapping, new ModelObjectsComparator());
    
    
    // Create Model Objects
    List<AnnotationContainerModel> models = new ArrayList<>();
    AnnotationContainerModel modelHeader = new AnnotationContainerModel("null","Header");
    for (Pair<String, Integer> p:neMapping){
      AnnotationContainerModel model = new AnnotationContainerModel(idNameMapping.get(p.getKey()),p.getKey(),p.getKey());
      models.add(model);
    }
    
    int index=1;
    for ( AnnotationFS sent :editor.getCas().getAnnotationIndex(sentenceType)){
      List<AnnotationFS> list = sentNEMapping.get(sent);
      List<String> names = new ArrayList<>();
      for (AnnotationFS annotation: list){
        names.add(annotation.getFeatureValueAsString(neId));
      }
      // The "Sent" prefix is what the listeners, tooltip and export test for; the row keeps the
      // sentence annotation for highlighting and jumping.
      AnnotationContainerModel model = new AnnotationContainerModel(sent.getCoveredText(),"Sent"+index,names.toArray(new String[0]));
      model.setAnno(sent);
      models.add(model);
      
    }
    return models.toArray(new AnnotationContainerModel[0]);
  }




  /**
   * Sentences are walked in index order and numbered from 1; entity mentions are grouped by ID
   * value, each ID gathering the set of its distinct covered texts.
   */
  private void fillMappings() {
    sentNEMapping = new HashMap<>();
    sentIndexMapping = new HashMap<>();
    idNameMapping = new HashMap<>();
    Integer index=1;
    for ( AnnotationFS sent :editor.getCas().getAnnotationIndex(sentenceType)){
      List<AnnotationFS> covered = getCovered(sent,neType);
      sentNEMapping.put(sent,covered);
      sentIndexMapping.put(sent, index.toString());
      index++;
    }
    
    idSynonymMap = new HashMap<>();
    HashMap<String,HashSet<String>> tempMapping= new HashMap<>();
    for (AnnotationFS ne:editor.getCas().getAnnotationIndex(neType)){
      String id = ne.getFeatureValueAsString(neId);
      if (tempMapping.containsKey(id)){
        HashSet<String> hashSet = tempMapping.get(id);
        hashSet.add(ne.getCoveredText());
      }else{
        HashSet<String> name= new HashSet<>();
        name.add(ne.getCoveredText());
        tempMapping.put(id, name);
      }
      
      if (idSynonymMap.containsKey(id)){
        Set<String> set = idSynonymMap.get(id);
        set.add(ne.getCoveredText());
      }else {
        Set<String> set = new HashSet<>();
        set.add(ne.getCoveredText());
        idSynonymMap.put(id, set);
      }
    }
    
    determineNamesForID(tempMapping);
    
  }


  /**
   * Picks one display name per ID in three tiers: the longest text starting with an upper-case
   * letter; failing that, "ich" or "wir" if present in any case; failing that, the longest text of
   * all. Example: {er, Hans, Hans Meier} gives Hans Meier, {ich, mir} gives ich and {er, ihm}
   * gives ihm. Ties keep whichever the hash set yields first.
   */
  private void determineNamesForID(HashMap<String, HashSet<String>> tempMapping) {
    
    
    for (String id: tempMapping.keySet()){
      HashSet<String> hashSet = tempMapping.get(id);
      String longest ="";
      for (String s:hashSet ){
        // The length test comes first, so an empty mention text never reaches charAt.
        if (s.length()>longest.length() && Character.isUpperCase(s.charAt(0))){
          longest=s;
        }
      }

      // The labelled block lets the first matching pronoun end the search; the name is stored in
      // lower case whatever the mention's case.
      FOUND: if (longest.isEmpty()){
        for (String s:hashSet){
          if (s.toLowerCase().equals("ich")){
            longest="ich";
            break FOUND;
          }
          
          if (s.toLowerCase().equals("wir")){
            longest="wir";
            break FOUND;
          }
        }
      }
      
      if (longest.isEmpty()){
        for (String s:hashSet ){
          if (s.length()>longest.length()){
            longest=s;
          }
        }  
      }
      idNameMapping.put(id,longest);

    }
    
  }

  private void createColumns( TableViewer viewer) {
    
    // Column 0 shows each row's text; in sentence rows each covered entity is given a yellow
    // background.
    TableViewerColumn colSent = createTableViewerColumn("ID",100,0);
    colSent.setLabelProvider(new StyledCellLabelProvider(){
      @Override
      public void update(ViewerCell cell) {
          AnnotationContainerModel element = (AnnotationContainerModel) cell.getElement();
          cell.setText(element.getTextToDisplay());
          

          // set the marked NE positions in the sentence cells
          if (element.getAnno()!=null && element.getAnno().getType().equals(sentenceType)){
           List<AnnotationFS> list = sentNEMapping.get(element.getAnno());
           StyleRange[] range = new StyleRange[list.size()];
           int index=0;
           for (AnnotationFS annotation :list){
           // Offsets are relative to the cell text: a sentence starting at 100 with an entity from
           // 104 to 109 gets a range starting at 4 with length 5.
           StyleRange myStyledRange = new StyleRange(
               annotation.getBegin() - element.getAnno().getBegin(),
               annotation.getEnd() - annotation.getBegin(),
               null, Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW));
             range[index]=myStyledRange;
             index++;
           }
           cell.setStyleRanges(range);
          }
    
          super.update(cell);
      }
      
      
      // Sentence and group rows get their full text as tooltip; ID rows list their mention texts,
      // as in "Synonyme Anna ; sie ; ".
      public String getToolTipText(Object element) {
          AnnotationContainerModel model=(AnnotationContainerModel) element;
          String id =model.getId();
          if (id.startsWith("Sent") || id.startsWith("Group")){
            return model.getTextToDisplay();
          }
          Set<String> set = idSynonymMap.get(id);
          String syn="Synonyme " ;
          for (String ss :set){
            syn+=ss+" ; ";
          }
          return syn;
      }
      // The tooltip shows 5 pixels right of and below the pointer, after 100 ms, for 5000 ms; the
      // ID columns use the same values.
      public Point getToolTipShift(Object object) {
          return new Point(5, 5);
       }
      public int getToolTipDisplayDelayTime(Object object) {
          return 100;
       }
      public int getToolTipTimeDisplayed(Object object) {
          return 5000;
       }
    });
    
    // Columns are numbered from 1 in neMapping order. The header is the first character of the
    // display name, so that name must not be empty. The ID is stored under "coloumnID", the key
    // the double-click handler and the export read back.
    int nr=1;
    for (Pair<String, Integer> pair : neMapping) {
      String s = pair.getKey();
      TableViewerColumn colName = createTableViewerColumn(idNameMapping.get(s).substring(0, 1), 30,nr);
      nr++;
      colName.getColumn().setData("coloumnID",s);
      
      colName.setLabelProvider(new ColumnLabelProvider() {
        
        @Override
        public String getText(Object element) {
          
          String id  = (String) colName.getColumn().getData("coloumnID");
           AnnotationContainerModel p= (AnnotationContainerModel) element;
           // A row with ID "Header" gets no text; otherwise the cell shows X when the row's marked
           // IDs include this column's ID.
           if (p.getId().equals("Header")){
             return null;
           }
           
           if (p.getIdsWithX().contains(id)){
             return "X";
           }
           return "";
        }
        
        public String getToolTipText(Object element) {          
          String id  = (String) colName.getColumn().getData("coloumnID");
          return idNameMapping.get(id);
      }
      public Point getToolTipShift(Object object) {
          return new Point(5, 5);
       }
      public int getToolTipDisplayDelayTime(Object object) {
          return 100;
       }
      public int getToolTipTimeDisplayed(Object object) {
          return 5000;
       }
        
   });
    }
  }

  private List<String> getDistinctPersonIds() {
    HashSet<String> uniques = new HashSet<>();
    for (AnnotationFS ne: editor.getCas().getAnnotationIndex(neType)){
      uniques.add(ne.getFeatureValueAsString(neId));
    }
    List<String> list = new ArrayList<>();
    list.addAll(uniques);
    return list;
  }

  /**
   * The column is resizable and movable; pack then fits it to its content, so bound is only a
   * starting width.
   */
  private TableViewerColumn createTableViewerColumn(String title, int bound,int colNumber) {
    TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
    final TableColumn column = viewerColumn.getColumn();
    int headerHeight = viewer.getTable().getHeaderHeight();
    column.setText(title);
    column.setWidth(bound);
    column.setResizable(true);
    column.setMoveable(true);
    column.addSelectionListener(getSelectionAdapter(column, colNumber));
    column.pack();
    return viewerColumn;
  }

  /**
   * A header click marks that column as the table's sort column and refreshes the viewer.
   */
  private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index) {
    SelectionAdapter selectionAdapter = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
          viewer.getTable().setSortColumn(column);
          viewer.refresh();
      }
    };    
    return selectionAdapter;
  }

  
  /**
   * Any requested style is replaced by plain dialog trim, and the dialog stays non-blocking so the
   * editor remains usable while it is open.
   */
  @Override
  protected void setShellStyle(int newShellStyle) {
    super.setShellStyle(SWT.DIALOG_TRIM);
    setBlockOnOpen(false);
}

  /**
   * Returns the annotations of type t that lie within cover's span, in index order. A temporary
   * annotation of type t with cover's bounds acts as the subiterator's bounding annotation;
   * createAnnotation does not add it to the indexes.
   */
  public List<AnnotationFS> getCovered(AnnotationFS cover, Type t) {
    List<AnnotationFS> covered = new ArrayList<>();
    int beg = cover.getBegin() - 1 > 0 ? cover.getBegin() : cover.getBegin();
    int end = cover.getEnd() + 1 > editor.getCas().getDocumentText().length() ? cover.getEnd()
        : cover.getEnd();
    AnnotationFS dummyAnno = editor.getCas().createAnnotation(t, beg, end);
    FSIterator<AnnotationFS> subiterator = editor.getCas().getAnnotationIndex(t).subiterator(dummyAnno);
    while (subiterator.hasNext()) {
      covered.add(subiterator.next());
    }
    return covered;
  }
  
  
}
