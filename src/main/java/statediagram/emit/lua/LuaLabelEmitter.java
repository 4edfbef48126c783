package statediagram.emit.lua;

import statediagram.emit.swift.SwiftLabelEmitter;

/**
 * Sets and tests the evConsumed result of a Lua event handler as the Swift emitter does; the test
 * is closed by end.
 */
public class LuaLabelEmitter extends SwiftLabelEmitter {

	@Override
	public String notConsumedStart() {
		// Zero means no transition took the event; the block must be closed by notConsumedEnd().
		return "if evConsumed == 0 then";
	}

	/**
	 * Closes the block opened by notConsumedStart().
	 */
	@Override
	public String notConsumedEnd() {
		return "end";
	}
}
