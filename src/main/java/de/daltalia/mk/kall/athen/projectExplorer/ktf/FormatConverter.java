/*
 * Converts between formats by loading or wrapping the source, creating an empty target, copying
 * the source's lists into it and writing the target to a file.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ktf;

import java.io.File;

public class FormatConverter
{

	public FormatConverter()
	{
	}
	
	public static void convertDataFormat(File source, EDataFormat sourceFormat, File targetFile, EDataFormat targetFormat)
	{
		ADataFormat df = DataFormatFactory.create(source, sourceFormat);
		// A null from the factory for either format makes the following calls throw
		// NullPointerException.
		ADataFormat targetDF = DataFormatFactory.createEmpty(targetFormat);
		targetDF.convertValues(df);
		targetDF.serialize(targetFile);
	}
	
	public static void convertDataFormat(Object source, EDataFormat sourceFormat, File targetFile, EDataFormat targetFormat)
	{
		ADataFormat df = DataFormatFactory.create(source, sourceFormat);
		ADataFormat targetDF = DataFormatFactory.createEmpty(targetFormat);
		targetDF.convertValues(df);
		targetDF.serialize(targetFile);
	}

}
