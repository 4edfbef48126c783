/*
 * Stand-in for the astah* Java API, not the real one: only the types and members the program's
 * readers call, over a plain XML file that stands for a project (see stubs/astah-api/README.md).
 */
package com.change_vision.jude.api.inf.model;

/** The activity of a diagram */
public interface IActivity extends INamedElement {
	IActivityNode[] getActivityNodes();
	IFlow[] getFlows();
}
