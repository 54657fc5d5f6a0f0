package app.util;

public class PhoneUtils {

	/** A mainland mobile number: 11 digits starting 13 to 19. */
	public static boolean isValidPhone(String phone) {
		// matches() needs the whole string, so spaces or a "+86" prefix fail. Null gives false.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}
}
