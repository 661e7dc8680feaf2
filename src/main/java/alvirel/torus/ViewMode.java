/*
 * Lists three view layouts; each holds a fixed integer and, through toSize, a size of 1, 2 or 3.
 */
package alvirel.torus;

public enum ViewMode {

	ONE_BY_ONE(11), 
	TWO_BY_TWO(12), 
	THREE_BY_THREE(13);

	private final int value;

	public int getValue() {
		return value;
	}
	
	public int toSize() {
		switch (this) {
		case ONE_BY_ONE:
			return 1;
		case TWO_BY_TWO:
			return 2;
		case THREE_BY_THREE:
			return 3;
		}
		
		return 1;
	}

	private ViewMode(int value) {
		this.value = value;
	}
}
