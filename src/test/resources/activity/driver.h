/* Declarations the activities' actions and guards use */
void step(int n);
extern int mode;
int more(void);
