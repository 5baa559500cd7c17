/*
 * Builds 8-digit seeds and checks a candidate unlock code against the code computed from the
 * wrapper's current seed, so a code matches only until that seed changes.
 */
import java.util.Random;

public final class UnlockCodeGenerator {


    private DemoWrapper wrapper;


    public UnlockCodeGenerator( DemoWrapper wrapper ) {
        this.wrapper = wrapper;
    }
    
	public final boolean checkCode(String candidate) {
		if(candidate == null) return false;
		
		boolean validCode = false;
		if (candidate != null) {
			final String unlockSeed = wrapper.getSeed();

			validCode = computeUnlockCode(unlockSeed).equals(candidate);
		}
		
		return validCode;
	}
    
    static public String generateSeed() {
		Random r = new Random(System.currentTimeMillis());
		// The absolute value of nextInt modulo 90000000 lies in 0 to 89999999, so adding 10000000
		// always yields 8 digits.
		String seed = String.valueOf( Math.abs( r.nextInt() % 90000000 ) + 10000000 ); // 8 digits
        
        return seed;
    }
	
	static private String computeUnlockCode(String seed) {
		char[] oldSs = seed.toCharArray();
		char[] buffer = copyArray(oldSs);
		// Runs last digit plus 1 rounds; each rotates the digits right by the value of digit 1,
		// swaps pairs 0-1, 2-3, 4-5 and 6-7, then adds digit 3 modulo 10 to every digit. One
		// rotation and swap turn 12345678 into 81234567 and then 18325476.
		int loopCount = digitValue(oldSs[oldSs.length - 1]) + 1;
		for (int j= 0; j < loopCount; j++) {
			int i=0, nrPermutari = digitValue(oldSs[1]);
			for(i=0; i<nrPermutari; i++) {
				for(int k=0; k< oldSs.length; k++)
					buffer[(k+1) % oldSs.length] = oldSs[k];
				oldSs = copyArray(buffer);
			}
			buffer = copyArray(oldSs);
			
			buffer[0] = oldSs[1];
			buffer[1] = oldSs[0];
			buffer[2] = oldSs[3];
			buffer[3] = oldSs[2];
			buffer[4] = oldSs[5];
			buffer[5] = oldSs[4];
			buffer[6] = oldSs[7];
			buffer[7] = oldSs[6];

			oldSs = copyArray(buffer);

			int constant = digitValue(oldSs[3]);
			for(int k=0; k< oldSs.length; k++)
				buffer[k] = String.valueOf((digitValue(oldSs[k]) + constant ) % 10).charAt(0);

			oldSs = copyArray(buffer);
		}
			
		final String unlockCode = new String(oldSs);
		
		return unlockCode;
	}

    static private int digitValue(char c) {
        // Throws NumberFormatException for a non-digit character.
        return Integer.valueOf(String.valueOf(c));
    }
	
    static private char[] copyArray(char[] original) {
        char[] copy = new char[ original.length ];
        for( int i = 0; i<original.length; i++ )
            copy[i] = original[i];
        return copy;
    }
}
