/**
 * Checks Alae_Tracker.fillIntegerArray against four cases: counting up from zero, a start and step
 * of five, a negative length, and a negative step. The check throws an Exception with the failing
 * position, expected and found values, which main catches and prints before stopping.
 */
public class TestHelpingMethods {
	
	public static void main(String[] args){
		boolean firstTest = false;
		try {
			firstTest = test_fillIntegerArray();
		} catch (Exception e) {
			System.err.println("Test failed: " + e.getMessage());
			return;
		}
		if(!firstTest){	System.err.println("Test failed due to unknown reason!"); return; }
		else{	System.out.println("Test 'HelpingMethods' successfull"); }
	}
	
	/**
	 * Test the method call for fillIntegerArray(...) in class Alae_Tracker
	 */
	private static boolean test_fillIntegerArray() throws Exception{
		int length = 100;
		
		int[] result = Alae_Tracker.fillIntegerArray(length, 0, 1);
		
		if(result.length != length){ throw new Exception("Wrong number of elements in array 1."); }
		for(int i = 0; i < length; ++i){
			if(result[i] != i){ 
				throw new Exception("Wrong element in array at position " + i + ": Expected: " + i + " - Found: " + result[i] + ".");
			}
		}
		
		length = 25;
		result = Alae_Tracker.fillIntegerArray(length, 5, 5);
		if(result.length != length){ throw new Exception("Wrong number of elements in array 2."); }
		for(int i = 0; i < length; ++i){
			// For length 25 with start 5 and step 5, element i must be 5 + 5i, so the last one, at
			// i = 24, is 125.
			if(result[i] != 5 + i*5){ 
				int value = 5 + i * 5;
				throw new Exception("Wrong element in array at position " + i + ": Expected: " + value + " - Found: " + result[i] + ".");
			}
		}
		
		// A negative length must give null; an exception thrown here instead would reach main's
		// catch and be reported as a failure.
		int[] nullResult = Alae_Tracker.fillIntegerArray(-1, 0, 1);
		if(nullResult != null){ throw new Exception("Method call fillIntegerArray(...) with a negative length is supposed to return null!"); }
		
		length = 10;
		result = Alae_Tracker.fillIntegerArray(length, 0, -1);
		if(result.length != length){ throw new Exception("Wrong number of elements in array 4."); }
		for(int i = 0; i < length; ++i){
			// With step -1 the values count down from the start, 0, -1, ..., -9 for length 10.
			if(result[i] != i * -1){ 
				int value = i * -1;
				throw new Exception("Wrong element in array at position " + i + ": Expected: " + value + " - Found: " + result[i] + ".");
			}
		}
		
		return true;
	}
	
}
