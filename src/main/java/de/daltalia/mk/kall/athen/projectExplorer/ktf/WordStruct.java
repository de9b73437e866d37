/*
 * Holds one token's text with its position data, all as strings: sentence, paragraph and chapter
 * identifiers and begin and end character offsets.
 */
package de.daltalia.mk.kall.athen.projectExplorer.ktf;

public class WordStruct {
	
	private String word;
	private String sentId;
	private String beg;
	private String end;
	private String paragraphId;
	private String chapterId;
	
	
	/**
	 * Values arrive as MKDataFormat.getWords builds them, where paragraph and chapter may be the
	 * text "null" and a chapter may end in "_FOOTNOTE".
	 */
	public WordStruct(String word, String sentId, String beg, String end, String paragraphId, String chapterId)
	{
		this.word= word;
		this.sentId= sentId;
		this.beg= beg;
		this.end= end;
		this.paragraphId= paragraphId;
		this.chapterId= chapterId;
	}


	public String getWord()
	{
		return word;
	}


	public void setWord( String word )
	{
		this.word = word;
	}


	public String getSentId()
	{
		return sentId;
	}


	public void setSentId( String sentId )
	{
		this.sentId = sentId;
	}


	public String getBeg()
	{
		return beg;
	}


	public void setBeg( String beg )
	{
		this.beg = beg;
	}


	public String getEnd()
	{
		return end;
	}


	public void setEnd( String end )
	{
		this.end = end;
	}


	public String getParagraphId()
	{
		return paragraphId;
	}


	public void setParagraphId( String paragraphId )
	{
		this.paragraphId = paragraphId;
	}


	/**
	 * Unlike the other fields, the chapter id has no setter and stays as set in the constructor.
	 */
	public String getChapterId()
	{
		return chapterId;
	}
	
	

}
