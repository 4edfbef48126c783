package main

import (
	"fmt"
	"os"
	"reflect"
	"strings"
)

var log strings.Builder
var n int

func log_action(s string) { log.WriteString(s + ";") }
func count_up()           { n++ }
func count() int          { return n }

func (sm *fan) TraceEvent(id int) { log_action("trace " + sm.TraceLookup(id)) }

func (sm *fan) ValidationHandler(from fanState, to fanState) {
	f, _ := sm.StateToString(from)
	t, _ := sm.StateToString(to)
	log_action(f + ">" + t)
}

// sends the events named on the command line; prints each, the state variables and the actions run
func main() {
	events := map[string]fanEvent{}
	for e, name := range eventLookup {
		events[name] = e
	}
	sm := &fan{}
	for _, arg := range os.Args[1:] {
		sm.ProcessEvent(events[arg])
		fmt.Print(arg)
		v := reflect.ValueOf(sm).Elem()
		for i := 0; i < v.NumField(); i++ {
			if strings.HasPrefix(v.Type().Field(i).Name, "stateVar") {
				fmt.Print(" ", stateLookup[fanState(v.Field(i).Int())])
			}
		}
		fmt.Println(" |", log.String())
		log.Reset()
	}
}
