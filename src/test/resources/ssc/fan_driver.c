/* Sends the events named on the command line to the generated fan machine and prints, per
   event, the active state of both regions and the actions run. */
#include <stdio.h>
#include <string.h>
#include "fan_ext.h"
#include "fan.h"

int count = 0;
static char done[1024];

void log_action(const char *text) { strcat(done, text); strcat(done, ";"); }

int main(int argc, char **argv) {
	struct FAN_INSTANCEDATA d = FAN_INSTANCEDATA_INIT;
	fanInitMachine(&d, 0);
	for (int i = 1; i < argc; i++) {
		FAN_EVENT_T ev = strcmp(argv[i], "switch_on") == 0 ? switch_on : strcmp(argv[i], "switch_off") == 0 ? switch_off
			: strcmp(argv[i], "toggle") == 0 ? toggle : strcmp(argv[i], "darker") == 0 ? darker
			: strcmp(argv[i], "slower") == 0 ? slower : strcmp(argv[i], "hot") == 0 ? hot : FAN_NO_MSG;
		done[0] = 0;
		fan(&d, ev);
		printf("%s %s %s %s\n", argv[i], fanIsInDim(&d) ? "Dim" : fanIsInBright(&d) ? "Bright" : "-",
			fanIsInSlow(&d) ? "Slow" : fanIsInFast(&d) ? "Fast" : "-", done);
	}
	return 0;
}
