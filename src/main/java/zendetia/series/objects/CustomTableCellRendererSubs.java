package zendetia.series.objects;

/**
 * Renderer of a subtitle list: rows already in the series' history table (&lt;name&gt;SUBS) are
 * greyed in italics.
 */
public class CustomTableCellRendererSubs extends CustomTableCellRendererSerial
{

	private static final long serialVersionUID = 1L;

	public CustomTableCellRendererSubs(String serialName)
	{
		super(serialName, "SUBS", "sub");
	}

}
