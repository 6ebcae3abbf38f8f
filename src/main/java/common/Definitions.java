package common;

/*
 * File :		Definitions.java 
 * Description:	This class contains all necessary constants and
 *   some additional parameters.  
 * 
 */

public class Definitions {

	/**
	 * Compile-time constant, visible only inside package common; classes using it must be
	 * recompiled when it changes.
	 */
	final static boolean DEBUG = true;


}
