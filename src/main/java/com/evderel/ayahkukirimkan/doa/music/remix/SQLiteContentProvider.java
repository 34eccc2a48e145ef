/*
 * Abstract content provider holding only a per-thread Boolean transaction flag.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider 
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
