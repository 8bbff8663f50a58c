/*
 * Holds a column name with an optional splitter string and position; both constructors are
 * package-private, so only this package builds instances.
 */
package com.talrazo.framework.cassandra;

public class CheckColumn
	{
	private String columnName;
	String idSplitter;
	int idPosition;

	public String getColumnName()
	{
		return columnName;
	} 
	public String getIdSplitter()
	{
		return idSplitter;
	}
	public int getIdPosition()
	{
		return idPosition;
	}
	/**
	 * False only for the one-argument constructor, or when a null splitter was passed.
	 */
	public Boolean hasIdSplitter()
	{
		return (idSplitter!=null);
	}

	CheckColumn(String columnName)
	{
		this.columnName = columnName;
		this.idSplitter=null;
		// With no splitter, the position is -1.
		this.idPosition =-1;
	}

	CheckColumn(String columnName, String idSplitter, int idPosition)
	{
		this.columnName = columnName;
		this.idSplitter = idSplitter;
		this.idPosition = idPosition;
	}
}
