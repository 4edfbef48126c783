/*
 * Stand-in for the astah* Java API, not the real one: only the types and members the program's
 * readers call, over a plain XML file that stands for a project (see stubs/astah-api/README.md).
 */
package com.change_vision.jude.api.inf.model;

/** A state */
public interface IState extends IVertex {
	String getEntry();
	String getExit();
	String getDoActivity();
	int getRegionSize();
	IVertex[] getSubvertexes(int index);
	ITransition[] getInternalTransitions();
}
