/*
 * Builds the numeric values assigned to events with indexes 0 through maxIndex. They are either
 * Hamming codes with the configured distance or consecutive integers starting at the
 * EventFirstValue user property. Callers read a value by index, or in sequence through
 * getFirstValue and then getNextValue, which share the nextIndex cursor.
 */
package statediagram.codegen.output;

import java.util.ArrayList;

import codegen.CodegenConfig;
import statediagram.hamming.HammingCode;

public class EventValues{
    ArrayList<Integer> values;
    CodegenConfig config;
    HammingCode numbering;
    int nextIndex=0;
    
    /**
     * Constructor initializing the event values
     * @param maxIndex Maximum index of events
     */
    public EventValues(int maxIndex)
    {
        values= new ArrayList<Integer>();
        config= CodegenConfig.getInstance();
        if (config.isUseHammingCodesForEvents()) {
            // maxIndex+1 codes are requested because indexes run from 0 to maxIndex inclusive.
            numbering= new HammingCode(maxIndex+1, config.getHammingDistance());
            for (int i=0; i<=maxIndex; ++i)
            {
                try {
                    values.add(numbering.getCode(i));
                } catch (Exception e) {
                    System.out.println("Internal error in creating event values in C2Gen. Issue a bug report.");
                    e.printStackTrace();
                }
            }
        } else {
            // Example: EventFirstValue "10" and maxIndex 2 give 10, 11, 12. A property that is
            // missing or not numeric makes Integer.valueOf throw.
            int firstValue = Integer.valueOf(config.getUserProperties().getProperty("EventFirstValue"));
            for (int i=0; i<=maxIndex; ++i)
            {
                values.add(firstValue+i);
            }
        }        
    }
    
    int valueAt(int index)
    {
        return values.get(index);
    }
    
    int getFirstValue()
    {
        // Moves the cursor past index 0, so the next getNextValue returns the value at index 1.
        // Without this call, getNextValue starts at index 0.
        nextIndex++;
        return values.get(0);
    }
    
    int getNextValue()
    {
        return values.get(nextIndex++);
    }
}
