// Maps a device key code to the game's key index; -100 for unknown keys.
public final class KeyMapper {
	/**
	 * Returns the game's index for a device code, or -100 for any code not listed. Codes 48 to 57
	 * map in order to 10 to 19, so 53 gives 10 + (53 - 48) = 15.
	 */
	public static int mapKey(int code) {
		switch(code) {
			case -20			:
			case 20				:
				// For codes 20 and -20 the result depends on the previous code kept in
				// GameCanvas.lastKeyCode: 5 if that was -5, else 7.
				if(GameCanvas.lastKeyCode == -5) return 5;
				return 7;
			case -8				:	return 22;
			case -7				:
			case 22				:	return 3;
			case -6				:
			case 21				:	return 7;
			case -5				:	return 5;
			case -4				:	return 6;
			case -3				:	return 4;
			case -2				:	return 8;
			case -1				:	return 2;
			case 35				:	return 21;
			case 42				:	return 20;
			case 48				:
			case 49				:
			case 50				:
			case 51				:
			case 52				:
			case 53				:
			case 54				:
			case 55				:
			case 56				:
			case 57				:
				return 10 + (code - 48);
			default	:	return -100;
		}
	}
}
