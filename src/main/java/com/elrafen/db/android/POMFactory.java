/*
 * Holds one process-wide factory, set through setFactory, from which callers get the current POM
 * and team alias.
 */
package com.elrafen.db.android;

import com.elrafen.db.POM;

public abstract class POMFactory {
	private static POMFactory factory;
	
	public static void setFactory(POMFactory f) {
		POMFactory.factory = f;
	}
	
	/**
	 * Returns null until setFactory has run.
	 */
	public static POMFactory getFactory() { return POMFactory.factory; }
	
	public abstract POM getPOM();
	public abstract String getTeam();
}
