/**
 * Checked exception with no data, raised when a data file cannot be opened or sized.
 */
public class BibbiaExceptionFileNonEsiste extends java.lang.Exception
{
}
