/* Sends the events named on the command line to the generated lamp machine and prints, per
   event, the innermost active state and the actions run. */
#include <stdio.h>
#include <string.h>
#include "lamp_ext.h"
#include "lamp.h"

int count = 0;
static char done[1024];

void log_action(const char *text) { strcat(done, text); strcat(done, ";"); }

static const char *name(LAMP_STATES_T s) {
	return s == Off ? "Off" : s == Dim ? "Dim" : s == Bright ? "Bright" : "?";
}

/* the states only some lamp models have */
#ifdef LAMP_IS_IN_WARM
#define NESTED(s) (s == Warm ? "Warm" : s == Cold ? "Cold" : name(s))
#else
#define NESTED(s) name(s)
#endif

static const char *nested(LAMP_STATES_T s) {
	return NESTED(s);
}

int main(int argc, char **argv) {
	struct LAMP_INSTANCEDATA lamp_data = LAMP_INSTANCEDATA_INIT;
	lampInitMachine(&lamp_data, 0);
	for (int i = 1; i < argc; i++) {
		LAMP_EVENT_T ev = strcmp(argv[i], "switch_on") == 0 ? switch_on : strcmp(argv[i], "switch_off") == 0 ? switch_off
			: strcmp(argv[i], "brighter") == 0 ? brighter : strcmp(argv[i], "darker") == 0 ? darker
			: strcmp(argv[i], "check") == 0 ? check : strcmp(argv[i], "tick") == 0 ? tick
#ifdef LAMP_IS_IN_WARM
			: strcmp(argv[i], "cooler") == 0 ? cooler
#endif
			: LAMP_NO_MSG;
		done[0] = 0;
		lamp(&lamp_data, ev);
		printf("%s %s %s\n", argv[i], nested(lampGetInnermostActiveState(&lamp_data)), done);
	}
	return 0;
}
