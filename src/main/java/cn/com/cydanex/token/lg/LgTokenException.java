/*
 * Unchecked exception for the token library, so driver methods can throw it without declaring it;
 * each constructor passes its message and cause to RuntimeException.
 */
package cn.com.cydanex.token.lg;

/**
 * 令牌库异常
 */
public class LgTokenException extends RuntimeException {

	public LgTokenException(String message) {
		super(message);
	}

	public LgTokenException(Throwable cause) {
		super(cause);
	}

	public LgTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
