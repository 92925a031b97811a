/*
 * Base for analysis sets: subclasses create plots in setup, add each record in fill, clear state
 * in eventReset and reset, and report in finished.
 */
package org.quasafen.kpix.oregon;

import hep.aida.ITree;

import org.quasafen.io.kpixreader.KpixDataRecord;

public abstract class KpixAnalysisSet{

	public static String setName; // Not used yet
	
	public KpixAnalysisSet( String name ){
		System.out.println("Loading analysis set: "+name);
		// Runs inside the constructor, so the handler receives the set before subclass fields are
		// initialized and before setup is called.
		register(); 
	}

	abstract void setup( ITree tree );

	// Registers this set with the histogram handler, if one exists
	void register(){
		UOHistogramHandler handler = UOHistogramHandler.getHandler();
		if(handler == null) System.out.println("handler was null"); 
		else handler.register( this );
	}

	abstract void fill( KpixDataRecord data );

	abstract void eventReset();
	
	abstract void reset();
	
	abstract void finished();

}
