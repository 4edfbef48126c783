# Sends the events named on the command line to the machine of a generated module and prints,
# per event, the return value, the active states and the actions run: python3 driver.py module
# event[+guard] ...; "+guard" makes that guard function return True from this event on.
import sys
import importlib

sys.path.insert(0, '.')
model = importlib.import_module(sys.argv[1])
out = []
guards = set()
model.log = out.append
model.TraceEvent = lambda text: out.append('trace ' + text)
model.allowed = lambda: 'allowed' in guards
model.locked = lambda: 'locked' in guards
machine = getattr(model, sys.argv[1])()
print('init', ';'.join(out))
for arg in sys.argv[2:]:
    out.clear()
    event, _, guard = arg.partition('+')
    guards.add(guard)
    r = machine.processEvent(getattr(model.Events, event) if hasattr(model, 'Events') else event)
    active = sorted(name[4:] for name in dir(machine) if name.startswith('isIn') and getattr(machine, name)())
    print(event, int(r), ','.join(active), ';'.join(out))
