import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 * Read-only wrapper over RandomAccessFile that turns I/O failures into the Bibbia exceptions. All
 * reads share one file pointer.
 */
final class File
{
	RandomAccessFile fis;

	// Apre un file in lettura.
	public File(URL u, String percorso) throws SecurityException, BibbiaExceptionFileNonEsiste
	{
		try {
			// The URL is resolved against u. Only its path part, still percent-encoded, is then
			// opened as a local file path.
			fis = new RandomAccessFile(new URL(u, percorso).getFile(), "r");
		}
		catch(SecurityException se) {
			// SecurityException passes through unchanged so init can report it separately. Any
			// other failure, including a malformed URL, becomes FileNonEsiste.
			throw se;
		}
		catch(Exception e) {
			throw new BibbiaExceptionFileNonEsiste();
		}
	}
	
	// Chiude un file.
	public void chiudereFile() throws IOException
	{
		fis.close();
	}
	
	// Restituisce la lunghezza del file.
	public int lunghezza() throws BibbiaExceptionFileCorrotto
	{
		try {
			// The length is cut to int, so it is only meaningful below 2 GiB.
			return (int)fis.length();
		}
		catch(Exception e) {
			throw new BibbiaExceptionFileCorrotto();
		}
	}
	
	// Legge un carattere.
	public int leggereChar() throws Exception
	{
		return fis.read();
	}

	// Legge un numero.
	public int leggereNumero() throws Exception
	{
		// Throws NumberFormatException on a non-numeric line and NullPointerException at end of
		// file.
		return Integer.valueOf(leggereStringa()).intValue();
	}

	// Restituisce un numero come prossima riga di testo.
	public int leggereNumero(int d)
	{
		try {
			// Any failure, whether end of file or a non-numeric line, returns d instead.
			return Integer.valueOf(leggereStringa()).intValue();
		}
		catch(Exception e) {
			return d;
		}
	}

	// Legge una stringa, scartando spazi all'inizio e alla fine.
	public String leggereStringa() throws Exception
	{
		int i;
		String r;

		// readLine maps each byte to one char with no charset decoding. At end of file it returns
		// null.
		r = fis.readLine().trim();
		if(r.equals(""))
			return "";
		for(i = r.length() - 1; i > 0; i--)
			if(r.charAt(i) != '\r' && r.charAt(i) != '\n')
				break;
		return r.substring(0, i + 1);
	}

	public void leggereArray(byte[] buffer) throws BibbiaExceptionFileCorrotto
	{
		try {
			fis.read(buffer);
		}
		catch(IOException e) {
			throw new BibbiaExceptionFileCorrotto();
		}
	}

	// Legge tutto il file in memoria.
	public byte[] leggereTutto() throws BibbiaExceptionFileCorrotto, BibbiaExceptionFileNonEsiste
	{
		long l;

		try {
			l = fis.length();
		}
		catch(Exception e) {
			throw new BibbiaExceptionFileNonEsiste();
		}

		byte[] dati = new byte[(int)l];
		try {
			// Reads from the current pointer, so call it before any other read or seek. Otherwise
			// the file ends early and FileCorrotto is thrown.
			fis.readFully(dati);
		}
		catch(Exception e) {
			throw new BibbiaExceptionFileCorrotto();
		}
		return dati;
	}
	
	// Sposta la lettura di un certo numero di byte nel file.
	public void spostare(int numeroByte) throws EOFException, BibbiaExceptionFileCorrotto
	{
		try {
			fis.seek(fis.getFilePointer() + numeroByte);
		}
		catch(IOException e) {
			throw new BibbiaExceptionFileCorrotto();
		}
	}

	// Sposta la lettura su una posizione in byte nel file.
	public void spostareAssoluto(long pos) throws BibbiaExceptionFileCorrotto
	{
		try {
			// Seeking past the end is allowed; the next read then returns -1.
			fis.seek(pos);
		}
		catch(IOException e) {
			throw new BibbiaExceptionFileCorrotto();
		}
	}

	// Restituisce la posizione in byte nel file corrente.
	public long posizione() throws BibbiaExceptionFileCorrotto
	{
		try {
			return fis.getFilePointer();
		}
		catch(IOException e) {
			throw new BibbiaExceptionFileCorrotto();
		}
	}
}
