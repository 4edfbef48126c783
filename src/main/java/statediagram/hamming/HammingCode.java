/*
 * Builds a list of integers in which every pair differs in at least a given number of bits, picked
 * greedily: 0 first, then each smallest larger integer far enough from all codes kept so far. For
 * distance 3 the list starts 0, 7, 25. The list can be iterated or read by index.
 */
package statediagram.hamming;

import java.util.ArrayList;
import java.util.Iterator;

public class HammingCode implements Iterable<Integer> {
	  private ArrayList<Integer> codes = new ArrayList<Integer>();
	
	  public HammingCode(int maxCodes, int distance) {
	    generateCodes(distance, maxCodes);
	  }

	  public int hammingDistance(int i, int j) {
	    int distance = 0;
	    // The XOR keeps only the bits that differ, and the loop counts them. For 5 and 3, xor is 6
	    // (binary 110), so the distance is 2.
	    int xor = i ^ j;
	    while (xor > 0) {
	      distance += xor & 1;
	      xor >>= 1;
	    }
	    return distance;
	  }

	  private boolean isFarEnough(int aCode, int distance) {
	    for (int i = 0; i < codes.size(); ++i) {
	      if (hammingDistance(aCode, codes.get(i)) < distance) {
	        return false;
	      }
	    }
	    return true;
	  }

	  private void generateCodes(int distance, int maxCodes) {
	    int aCode = 0;
	    codes.add(aCode);
	    for (int i = 1; i < maxCodes; ++i) {
	      // aCode is already in the list, so the loop moves past it before searching for the next
	      // code.
	      while (!isFarEnough(aCode, distance)) {
	        ++aCode;
	      }
	      codes.add(aCode);
	    }
	  }

	  @Override
	  public Iterator<Integer> iterator() {
	    return codes.iterator();
	  }
	  
	  public int getCode(int index) throws Exception{
		   // An index beyond the last code raises a checked Exception instead of the list's own
		   // error.
		   if(index <= codes.size() - 1){
			   return codes.get(index);
		   }else{
			  throw new Exception("Request hamming code with index out of bounds");
		   }
	  }
	  
	  public int getSize(){
		  return codes.size();
	  }

}
