/*
 * Holds a default builder function and an optional override; vend hands out the override when one
 * is set and the default otherwise, and subclasses build through it. doWith and doWithExceptions
 * install an override only while their body runs.
 */
package com.elrafen.factory;

import com.elrafen.util.Function;
import com.elrafen.util.Function0;
import com.elrafen.util.Function0ThatThrows;

public abstract class Factory<FT extends Function> { 

	private FT filterOverride= null; 
	
	private final FT defaultBuilder; 
	
	public Factory(FT builder) { 
		defaultBuilder= builder; 
	}
		
	protected FT vend() { return filterOverride != null ? filterOverride : defaultBuilder ; }
	
	public void set(FT altBuilder) {
		filterOverride= altBuilder;
	}  
		
	public void resetToDefault() { 
		filterOverride= null; 
	}

	public <S> S doWith(FT builderToUse, Function0<S> body) { 
		S rv; 
		try 
		{ 
			set(builderToUse); 
			rv= body.apply(); 
		}
		finally
		{ 
			// Runs in finally, so the default comes back even if the body throws; it sets null
			// rather than restoring an earlier override, so a nested doWith also clears an outer
			// override.
			resetToDefault(); 
		}
		
		return rv;  
	}

	public <S, E extends Exception> S doWithExceptions(FT builderToUse, Function0ThatThrows<S, E> body) throws E {  
		S rv; 
		try 
		{ 
			set(builderToUse); 
			rv= body.apply(); 
		}
		finally
		{ 
			resetToDefault(); 
		}
		
		return rv;  
	}
		
}
