package statediagram.golang;

import statediagram.emit.LabelEmitter;
import statediagram.model.Transition2;

public class GoEventGuard implements LabelEmitter {
	
	public static final String EVENT_CONSUMED_VAR = "eventConsumed";


	@Override
	public String notConsumedStart() {
		// Opens a block that runs only while no transition has consumed the event; notConsumedEnd
		// closes it.
		return "if " + EVENT_CONSUMED_VAR + " == 0 {";
	}
	
	@Override
	public String setConsumed(Transition2 evt) {
		// Inner transitions record 16, others 1.
		if (!evt.isInner()) {
			return EVENT_CONSUMED_VAR + "=1";
		} else {
			return EVENT_CONSUMED_VAR + "=16";
		}
	}
	
	@Override
	public String notConsumedEnd() {
		return "}";
	}
	
	@Override
	public String initialValue() {
		return "0";
	}

}
