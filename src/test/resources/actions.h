/* Actions of the lamp models */
extern int count;
void log_action(const char *text);
