/*
 * One transition of an event table. It holds source and target ids, event, guard, action, inner
 * and condition flags, parameters, a label, an owner name, port hints and a disabled flag. A
 * transition built from an id requires that id to be non-null and non-empty. The copy constructor
 * instead draws a random UUID and copies source, target, event, guard, action and the two flags,
 * then adds the given string as its only parameter. Trigger, label, owner name, ports, disabled
 * state and the old parameters are not copied. toString and getEventAndGuard build text of the
 * form event[guard] / action and leave out the empty parts.
 */
package statediagram.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Transition2 implements Serializable
{
    private static final long serialVersionUID = 143332L;

    private String sourceId;
    private String targetId;
    private String event = null;
    /**
     * The guard and action start as null, so their has-checks test for null as well as for empty
     * text.
     */
    private String guard;
    private String action = null;
    private boolean condition = false;
    private boolean inner = false;
    private String id;
    private ArrayList<String> parameters = new ArrayList<String>();
    /**
     * The trigger starts empty, but setTrigger accepts null, which hasTrigger also treats as
     * absent.
     */
    private String trigger = "";
    private String label = ""; // optional name

    private String ownerName = "";
    /** compass points where the transition leaves its source and enters its target, or null */
    private String startPort = null;
    private String endPort = null;
    private boolean disabled = false;

	public void printDebug() {
		System.out.println("Transition:");
		System.out.println("Event: " + event);
		System.out.println("Guard: " + guard);
		System.out.println("Action: " + action);
		System.out.println("IsInner: " + inner);
		System.out.println("IsCondition: " + condition);
	}

	/**
	 * A null name is still added: the parameter count is then 1, while getFirstParameter returns
	 * null.
	 */
	public Transition2(Transition2 oldTransition, String name) {
		setId(UUID.randomUUID().toString());
    	setAction(oldTransition.getAction());
    	setEvent(oldTransition.getEvent());
    	setSourceId(oldTransition.getSourceId());
    	setTargetId(oldTransition.getTargetId());
    	setGuard(oldTransition.getGuard());
    	setInner(oldTransition.isInner());
    	setCondition(oldTransition.isCondition());
    	addParameter(name);
	}

	public boolean hasStartPort() { return startPort != null; }
	public String getStartPort() { return startPort; }
	public boolean hasEndPort() { return endPort != null; }
	public String getEndPort() { return endPort; }

	public void disable() {	disabled = true; }
	public void enable() { disabled = false; }
	public boolean isDisabled() { return disabled; }

	public Transition2(String transitionId) {
		// Null and empty ids are rejected with different exception types, so callers can tell the
		// two cases apart.
		if(transitionId == null) throw new NullPointerException("Transition Id must not be null");
		if(transitionId.isEmpty()) throw new IllegalArgumentException("Transition Id must not be empty");
		id = transitionId;
	}

	public void setLabel(String l) { label = l; }
	public String getLabel() { return label; }
	public boolean hasLabelText() {	return !(label.length() == 0); }

	public void setOwnerName(String name) {
		ownerName = name;
	}

	public String getOwnerName() {
		return ownerName;
	}
	public boolean hasOwnerName() {
		return !(ownerName.length() == 0);
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public String getEvent()
	{
		return event;
	}

    public void setGuard(String guardExpression) {
		guard = guardExpression;
	}

	public String getGuard() {
		return guard;
	}

	/**
	 * Null leaves the current action unchanged; an empty string sets it to empty.
	 */
	public void setAction(String actionCode) {
		if(actionCode == null) return;
		if(actionCode.isEmpty()) action = ""; else action = actionCode;
	}

    /**
     * Null or empty input is ignored. Otherwise the platform line separator joins the texts:
     * appending "b()" to "a()" gives "a()", a line break, and "b()"; appending to a null or empty
     * action stores the new text alone.
     */
    public void appendAction(String actionCode) {
		if(actionCode == null || actionCode.isEmpty()) return;
		action = (action == null || action.isEmpty()) ? actionCode : action + System.lineSeparator() + actionCode;
	}
	
    public String getAction() {
		return action;
	}

    /**
     * These are aliases for the source and target ids.
     */
    @Deprecated public String getFromNode() { return getSourceId(); }
    @Deprecated public void setFromNode( String id ) { setSourceId( id ); }
    @Deprecated public String getToNode() { return getTargetId(); }
    @Deprecated public void setToNode( String id ) { setTargetId( id ); }
    
	public void setCondition(boolean isCondition)
	{
		condition = isCondition;
	}

	public void markCondition()
	{
		condition = true;
	}

	public void clearCondition()
	{
		condition = false;
	}

	public boolean isCondition()
	{
		return condition;
	}

	public boolean isInner()
	{
		return inner;
	}

	public void setInner(boolean isInner)
	{
		inner = isInner;
	}
	
	public String getFirstParameter()
	{
		if(parameters.size() != 0)
			return parameters.get(0);
		else 
			return null;
	}
	
    /**
     * An index at or past the count gives null; a negative index reaches List.get and throws.
     */
    public String getParameter(int index) {
		if (parameters.size() > index) {
			return parameters.get(index);
		} else {
			return null;
		}
	}
    
    public int getParameterCount() {
    	return parameters.size();
    }
    
    public void addParameter(String param) {
    	parameters.add(param);
	}

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String fromNode) {
        this.sourceId = fromNode;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String toNode) {
        this.targetId = toNode;
    }

    public boolean hasEvent() {
		if (event != null && event.length() > 0)
			return true;
		else
			return false;
	}

    public boolean hasAction() {
		if(action != null && action.length() > 0)
			return true;
		else
			return false;
    }

	public boolean hasTrigger() {
		if(trigger != null && trigger.length() > 0)
			return true;
		else
			return false;
	}

	public boolean hasGuard() {
		if (guard != null && guard.length() > 0)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		// Event "go", guard "x>0" and action "f()" give "go[x>0] / f()". An action alone gives " /
		// f()", with a leading space.
		String result = "";
		
		if (event != null && event.length() != 0)
			result += event;
	    
		if (guard != null && guard.length() != 0)
			result += "[" + guard + "]";
	    
		if (action != null && action.length() != 0)
			result += " / " + action;
	    
	    if (result.length() > 0)
	    	return result;
	    else
	    	return "";
	}

	public String getEventAndGuard() {
		String s = "";
		if (event != null && event.length() != 0)
			s += event;
		if (guard != null && guard.length() != 0)
			s += "[" + guard + "]";
		if (s.length() > 0)
			return s;
		else
			return "";
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;	
	}

	public String getTrigger() {
		return trigger;
	}

	/**
	 * The argument is compared with the event-and-guard text, not with the label field: "go[x>0]"
	 * matches event "go" with guard "x>0".
	 */
	public boolean hasLabel(String label) {
		return getEventAndGuard().equals(label);
	}

	private void checkNotBlank(String value, String data) {
		if(value == null) throw new IllegalArgumentException(data + " must not be null");
		if(value.trim().isEmpty()) throw new IllegalArgumentException(data + " must not be empty");
	}
}
