/**
 * Checked exception with no fields, no methods and only the default constructor.
 */
public class BibbiaExceptionLibri extends java.lang.Exception
{
}
