// Stand-in for the platform's business exception (unchecked); its message is the text.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage());
	}

	public KDBizException(String message) {
		super(message);
	}
}
