/*
 * Plain data holder for one file entry and its selection flag, with no methods.
 */
package com.selvodex.atr;

public class FileStruct {
	String name;
	int size;
	int time;
	long date;
	int type;
	boolean select;
}
