// Sends the events named on the command line to the machine of a generated module and prints,
// per event, the return value, the active states and the actions run:
// node driver.mjs module.js event[+guard] ...; "+guard" makes that guard true from then on.
import { pathToFileURL } from 'node:url';

const out = [];
const guards = new Set();
globalThis.log = (text) => out.push(text);
globalThis.allowed = () => guards.has('allowed');
globalThis.locked = () => guards.has('locked');
const mod = await import(pathToFileURL(process.argv[2]).href);
const machine = new (Object.values(mod)[0])();
globalThis.TraceEvent = (id, n) => out.push('trace ' + machine.traceEventStrings[n]);
machine.initialize();
console.log('init', out.join(';'));
for (const arg of process.argv.slice(3)) {
  out.length = 0;
  const [event, guard] = arg.split('+');
  guards.add(guard);
  const r = machine.processEvent(machine.events[event]);
  const active = Object.keys(machine).filter((name) => name.startsWith('isIn') && machine[name]());
  console.log(event, r, active.map((name) => name.slice(4)).sort().join(','), out.join(';'));
}
