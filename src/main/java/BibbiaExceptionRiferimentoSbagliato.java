/**
 * Checked exception with no data; the display handler answers it with the reference-error message.
 */
public class BibbiaExceptionRiferimentoSbagliato extends java.lang.Exception
{
}
