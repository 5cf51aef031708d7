// Stand-in for the platform's error code: a code and its message text.
package kd.bos.exception;

public class ErrorCode {
	private final String message;

	/** The code is not kept: nothing reads it. */
	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
