-- Drives a generated machine: lua5.4 driver.lua <module> <event>...
-- Prints a line per event: the event, what processEvent returned, the active states and, in
-- brackets, the actions the machine ran (log calls); first a line for the initialization.
local M = require(arg[1])
count = 0
local done = {}
function log(text) done[#done + 1] = text end
local states = {}
for name in pairs(M.States) do states[#states + 1] = name end
table.sort(states, function(a, b) return M.States[a] < M.States[b] end)
local m = M.new()
m:initialize()
print("init [" .. table.concat(done, ";") .. "]")
for i = 2, #arg do
	done = {}
	local r = m:processEvent(M.Events[arg[i]])
	local active = {}
	for _, s in ipairs(states) do
		if m["isIn" .. s](m) then active[#active + 1] = s end
	end
	print(arg[i] .. " " .. r .. " " .. table.concat(active, ",") .. " [" .. table.concat(done, ";") .. "]")
end
