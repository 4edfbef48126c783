/*
 * Stand-in for the astah* Java API, not the real one: only the types and members the program's
 * readers call, over a plain XML file that stands for a project (see stubs/astah-api/README.md).
 */
package com.change_vision.jude.api.inf.project;

import java.io.IOException;

import com.change_vision.jude.api.inf.model.IModel;

/** Opens a project file and gives its model */
public interface ProjectAccessor {
	void open(String path) throws IOException;
	IModel getProject();
	void close();
}
