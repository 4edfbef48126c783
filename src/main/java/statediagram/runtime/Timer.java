/*
 * Counts a timeout down in ticks and yields its event when it expires. Starting converts timeoutMs
 * to ticks by TICK_DIVISOR, and each tick while on lowers the count; a single-shot timer then
 * switches off, and a cyclic one restarts from timeoutMs.
 */
package statediagram.runtime;

public class Timer {
	public static int TICK_DIVISOR = 10;

	private boolean cyclic = false;

	public enum TimerState {
		TimerOn, TimerOff, TimerPause
	};

	private TimerState state = TimerState.TimerOff;
	private int timeoutMs;
	private String event = null;
	private long ticksLeft = 0;

	Timer(int timeout, String event) {
		timeoutMs = timeout;
		this.event = event;
	};

	public void startCyclic() {
		cyclic = true;
		restart();
	}

	public void startOnce() {
		cyclic = false;
		restart();
	}

	public void setTimeout(int timeout) {
		timeoutMs = timeout;
	};

	public int getTimeout() {
		return timeoutMs;
	}

	public void increment(int value) {
		timeoutMs += value;
		// Integer division drops the remainder, so 15 ms adds 1 tick; setTimeout changes no ticks
		// until the next start.
		ticksLeft += (value / TICK_DIVISOR);
	}

	public void decrement(int value) {
		timeoutMs -= value;
		if (timeoutMs <= 0) {
			timeoutMs = 0;
		}
		ticksLeft -= (value / TICK_DIVISOR);
		if (ticksLeft < 0) {
			ticksLeft = 0;
		}
	}

	public void stop() {
		state = TimerState.TimerOff;
	}

	public boolean pause() {
		if (state == TimerState.TimerOn) {
			state = TimerState.TimerPause;
			return true;
		}
		return false;
	}

	public boolean resume() {
		if (state == TimerState.TimerPause) {
			state = TimerState.TimerOn;
			return true;
		}
		return false;
	}

	private void restart() {
		state = TimerState.TimerOn;
		// E.g. 250 ms gives 25 ticks; 5 ms gives 0 ticks, which expires on the first tick.
		ticksLeft = timeoutMs / TICK_DIVISOR;
	}

	public String tick() {
		// returns the event to be sent to the state machine
		// or an empty string if not timeout happened this tick

		String r = "";
		if (state == TimerState.TimerOn) {
			ticksLeft -= 1;
			if (ticksLeft <= 0) {
				// timer timed out
				if (cyclic == false) {
					state = TimerState.TimerOff;
				} else {
					restart();
				}
				r = event;
			}
		}
		return r;
	}

}
