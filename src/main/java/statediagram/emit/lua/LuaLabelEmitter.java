package statediagram.emit.lua;

import statediagram.emit.swift.SwiftLabelEmitter;

/**
 * Sets and tests the evConsumed result of a Lua event handler as the Swift emitter does; the test
 * is closed by end.
 */
public class LuaLabelEmitter extends SwiftLabelEmitter {

	@Override
	public String zeroText() {
		return "if evConsumed == 0 then";
	}

	/**
	 * Closes the block opened by zeroText().
	 */
	@Override
	public String defaultValue() {
		return "end";
	}
}
