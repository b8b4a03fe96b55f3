/**
 * Checked exception with no data, raised when reading, seeking or sizing an open data file fails.
 */
public class BibbiaExceptionFileCorrotto extends java.lang.Exception
{
}
