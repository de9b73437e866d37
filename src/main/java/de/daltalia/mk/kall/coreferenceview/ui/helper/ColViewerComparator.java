/*
 * Orders table rows by the column last clicked, reading names, IDs, frequencies and types from the
 * CorefView page. setColumn records the column and direction, getDirection turns the direction
 * into the SWT header arrow, and compare applies both.
 */
package de.daltalia.mk.kall.coreferenceview.ui.helper;

import de.daltalia.mk.kall.coreferenceview.part.CorefView;

import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class ColViewerComparator extends ViewerComparator {
	  private int propertyIndex;
	  
	  private static final int DESCENDING = 1;
	  /**
	   * direction is 1 for descending and 0 for ascending, so 1 - direction in setColumn toggles
	   * between them.
	   */
	  private int direction = DESCENDING;
	
	  private CorefView page;
	  
	  public ColViewerComparator(CorefView p){
		    this.propertyIndex = 0;
		    page = p;
		    direction = DESCENDING;
	  }
	  
	  public int getDirection() {
		    return direction == DESCENDING ? SWT.DOWN : SWT.UP;
	      }
	
	  public void setColumn(int column) {
		    if (column == this.propertyIndex) {
		      direction = 1 - direction;
		    } else {
		      this.propertyIndex = column;
		      direction = DESCENDING;
		    }
		  }
	  
	  @Override
	  public int compare(Viewer viewer, Object e1, Object e2) {
		  AnnotationFS p1 = (AnnotationFS)e1;
		  AnnotationFS p2 = (AnnotationFS)e2;
		  int rc = 0;
		  switch (propertyIndex) {
		  case 0: // SORT BY NAME
		    rc = page.determineName(p1).compareTo(page.determineName(p2));
		    break;
		  case 1: // SORT BY FREQUENCY
			int freq1=0;
			int freq2=0;
			
			// IDs missing from freqMap count as frequency 0. For example, frequencies 4 and 0 give
			// rc 4, which descending order negates to -4, so the more frequent row comes first.
			if(page.freqMap.containsKey(page.determineID(p1))) 
				freq1 = page.freqMap.get(page.determineID(p1)).intValue();
			if(page.freqMap.containsKey(page.determineID(p2))) 
				freq2 = page.freqMap.get(page.determineID(p2)).intValue();
		    rc = freq1-freq2;
		    break;
		  case 2: // SORT BY CHAIN ID
			// Requires IDs to be decimal integer strings; otherwise parseInt throws
			// NumberFormatException.
			int id1 = Integer.parseInt(page.determineID(p1));
			int id2 = Integer.parseInt(page.determineID(p2));
		    rc = id1-id2;
		    break;		  
		  case 3: // SORT BY SYNONYME
		    rc = p1.getCoveredText().compareTo(p2.getCoveredText());
		    break;		    
		  case 4: // SORT BY TYPE
			rc = page.determineNEType(p1).compareTo(page.determineNEType(p2));
		    break;		    
		  // Columns 5 to 8 (Uncertain?, Numerus, Gender, Pseudo) have no case of their own and
		  // sort by name.
		  default:
		    rc = page.determineName(p1).compareTo(page.determineName(p2));
		  }
		  // If descending order, flip the direction
		  if (direction == DESCENDING) {
		    rc = -rc;
		  }
		  return rc;
	  }
}
