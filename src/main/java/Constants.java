/**
 * Shared constants.
 */
public final class Constants
{
	/** SaveDialog mode that downloads a save with a GET request (any other mode POSTs a form). */
	public static final int LOADORSAVE = 1;
}
