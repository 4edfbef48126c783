// Sends the events named on the command line to the generated fan machine, found through its
// name table, and prints the actions of its initialisation, then per event the innermost active
// state and the actions run. -DSTD: the standard library's list of active states; -DFIRST=n:
// the events start at n; -DTRACE: the trace table; -DTEMPLATE_MSG: the template event handler
// reads the event from its parameter.
#include <cstdio>
#include <string>
#include "fan_ext.h"
#include "fan.h"
#ifdef STD
#define INNERMOST m.getInnermostActiveStates().front()
#else
#define INNERMOST m.getInnermostActiveState()
#endif
#ifndef FIRST
#define FIRST 0
#endif

int count = 0;
static std::string done;

void log_action(const char *text) { done += text; done += ";"; }

#ifdef TRACE
#include "fan_trace.h"
void TraceEvent(unsigned short evt) { done += "trace "; done += fan_trace_events[evt]; done += ";"; }
#endif

int main(int argc, char **argv) {
	fan m;
	m.initialize();
	std::printf("init %s\n", done.c_str());
	for (int i = 1; i < argc; i++) {
		int v = FIRST;
		while (v < static_cast<int>(FAN_EVENT_T::FAN_NO_MSG) && std::string(m.getNameByEvent(static_cast<FAN_EVENT_T>(v))) != argv[i]) {
			v++;
		}
		done.clear();
		FAN_EVENT_T ev = static_cast<FAN_EVENT_T>(v);
#ifdef TEMPLATE_MSG
		struct { FAN_EVENT_T msg; } e{ev};
		m.processEvent(e);
#else
		m.processEvent(ev);
#endif
		std::printf("%s %s %s\n", argv[i], std::string(m.getNameByState(INNERMOST)).c_str(), done.c_str());
	}
	return 0;
}
