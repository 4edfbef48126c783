package main

import "fmt"

var n int

func log_action(s string) { fmt.Print(s, ";") }
func count_up()           { n++ }
func count() int          { return n }

// the type that embeds the machine, named by the setting BaseClassMachine
type base struct{ Statemachine *fan }

func (b *base) TraceEvent(id int) { log_action("trace " + b.Statemachine.TraceLookup(id)) }

func (b *base) ValidationHandler(from fanState, to fanState) { log_action("valid") }

func main() {
	b := &base{&fan{}}
	b.ProcessEvent(switch_on)
	b.ProcessEvent(toggle)
	fmt.Println(b.Statemachine.IsInFast())
}
