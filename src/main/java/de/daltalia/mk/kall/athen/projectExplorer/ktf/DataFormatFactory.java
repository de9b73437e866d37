/*
 * Maps an EDataFormat to a concrete format object, which is loaded from a file, wrapped around an
 * existing CAS, or left empty as a conversion target; any format not handled here yields null.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ktf;

import java.io.File;

import org.apache.uima.cas.CAS;

public class DataFormatFactory {

	public static ADataFormat create(File in, EDataFormat format)
    {
        if (format == EDataFormat.MKFORMAT)
        {
            return new MKDataFormat(in);
        }
        return null;
    }
	
	  public static ADataFormat createEmpty(EDataFormat targetFormat)
	    {
		  if(targetFormat == EDataFormat.JANNIDIS_FORMAT) {
			  return new KallimachosDataFormat(); 
		  }
		  else if (targetFormat == EDataFormat.MKFORMAT)
	        {
	            return new MKDataFormat();
	        }
	        return null;
	    }

	/**
	 * For MKFORMAT the source must be a CAS, otherwise the cast throws ClassCastException.
	 */
	public static ADataFormat create(Object source, EDataFormat sourceFormat) {
		 if (sourceFormat == EDataFormat.MKFORMAT)
	        {
	            return new MKDataFormat((CAS) source);
	        }
	        return null;
	}
}
