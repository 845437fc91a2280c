package solnotra.vws;

/**
 * Data handed between a page run and the web server that serves it. Only the response header pair
 * is used in this tree (ZENWebParser.getHeaders).
 */
public class VelocityHandlerData
{

	/**
	 * One response header: a name and its value.
	 */
	public static class Header
	{

		/**
		 * Both fields are fixed at construction, and the constructor stores what it is given
		 * without checks.
		 */
		public final String name;
		public final String value;

		public Header(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}
}
