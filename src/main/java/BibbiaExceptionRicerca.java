/**
 * Checked exception carrying one integer code, read through val(), which the search handler
 * decodes into a message.
 */
public class BibbiaExceptionRicerca extends java.lang.Exception
{
	public BibbiaExceptionRicerca(int v)
	{
		valore = v;
	}
	public int val()
	{
		return valore;
	}
	private int valore = 0;
}
