/*
 * Checked exception that carries only a message, handed to Exception.
 */
package tv.quavetra.player.common;

public class AkamaiTokenException extends Exception {

	/**
	 * Constructor with message
	 */
	public AkamaiTokenException(String msg) {
		super(msg);
	}
}
