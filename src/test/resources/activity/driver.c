/* Runs toast() with the mode of the first argument; each step prints its number */
#include <stdio.h>
#include <stdlib.h>
#include "driver.h"
#include "act_toast.h"

int mode;
static int rounds = 0;

void step(int n) {
	printf("%d ", n);
}

int more(void) {
	return ++rounds < 3;
}

int main(int argc, char **argv) {
	mode = atoi(argv[1]);
	toast();
	printf("\n");
	return 0;
}
