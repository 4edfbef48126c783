/* Checks machineValidate for every pair of states of machine.puml: it gives 1 (found) for the
   pairs the machine has a transition for, and only for them. */
#include <stdio.h>
#include "machine_validate.h"

void machineValidationHandler(MACHINE_STATES_T from, MACHINE_STATES_T to, unsigned char machineId) {
}

int main(void) {
	int s[] = {Init0, Idle, Run, Init1, Slow, Fast};
	int valid[][2] = {{Init0, Idle}, {Idle, Run}, {Idle, Idle}, {Init1, Slow}, {Slow, Fast}, {Fast, Slow},
			{Run, Idle}, {Fast, Idle}, {Run, Run}};
	int wrong = 0;
	for (int i = 0; i < 6; i++) {
		for (int j = 0; j < 6; j++) {
			int expected = 0;
			for (int k = 0; k < 9; k++) {
				expected |= valid[k][0] == s[i] && valid[k][1] == s[j];
			}
			if (machineValidate(s[i], s[j]) != expected) {
				printf("wrong: %d -> %d\n", s[i], s[j]);
				wrong = 1;
			}
		}
	}
	return wrong;
}
