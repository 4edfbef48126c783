use std::cell::{Cell, RefCell};

thread_local! {
    static LOG: RefCell<String> = RefCell::new(String::new());
    static N: Cell<i32> = Cell::new(0);
}

fn log_action(s: &str) { LOG.with(|l| l.borrow_mut().push_str(&format!("{};", s))); }
fn count_up() { N.with(|n| n.set(n.get() + 1)); }
fn count() -> i32 { N.with(|n| n.get()) }

struct Data;
impl Data {
    fn log(&self, from: String, to: String, ev: String) { log_action(&format!("{} {}>{}", ev, from, to)); }
}

include!("fan.rs");
// events.rs, which the test writes, lists the events: const EVENTS: &[FanEvents]
include!("events.rs");
def_fsm!(&Data, ());

/// sends the events named on the command line; prints each, the state variables and the actions run
fn main() {
    let mut sm = Fan::default();
    for arg in std::env::args().skip(1) {
        let ev = *EVENTS.iter().find(|e| e.to_string() == arg).unwrap();
        sm.handle_event(ev, &Data, ());
        let fields = format!("{:?}", sm);
        let states: Vec<&str> = fields.trim_end_matches(" }").split(", ").skip(1).map(|f| &f[f.find(": ").unwrap() + 2..]).collect();
        println!("{} {} | {}", arg, states.join(" "), LOG.with(|l| l.replace(String::new())));
    }
}
