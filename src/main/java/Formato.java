/**
 * Output options for Testo. Each int setter ignores a value outside its constants' range, so the
 * field keeps its previous value, which starts as the default below.
 */
public class Formato
{
	// Costanti per il formato del testo
	public static final int TESTO_VERSETTI = 1, TESTO_PARAGRAFI = 2, TESTO_NESSUNO = 3;
	/**
	 * Each group starts at 1 and has no gaps, because the setters check only the first and last
	 * constant. A new constant must keep that and widen the check.
	 */
	public static final int RIFFORMATO_INTERO = 1, RIFFORMATO_ABBREVIAZIONE = 2, RIFFORMATO_NESSUNO = 3;
	public static final int RIFPOSTO_PRIMASTESSARIGA = 1, RIFPOSTO_PRIMARIGADIVERSA = 2, RIFPOSTO_DOPO = 3;
	public static final int RIFTIPO_DUEPUNTI = 1, RIFTIPO_VIRGOLA = 2;

	// Costruttore: imposta le impostazioni a valori predefiniti.
	public Formato()
	{
	}
	/**
	 * Invalid ints leave the defaults in place: Formato(7, ...) keeps testo at TESTO_PARAGRAFI.
	 */
	public Formato(int testo, int riferimentiFormato, int riferimentiPosto, int riferimentiTipo, boolean nomeAzione, boolean titoliSezioni, boolean aCapoFineRiga, boolean mostraMultipleVolte)
	{
		setTesto(testo);
		setRiferimentiFormato(riferimentiFormato);
		setRiferimentiPosto(riferimentiPosto);
		setRiferimentiTipo(riferimentiTipo);
		setNomeAzione(nomeAzione);
		setTitoliSezioni(titoliSezioni);
		setACapoFineRiga(aCapoFineRiga);
		setMostraMultipleVolte(mostraMultipleVolte);
	}
		
	// Imposta il formato dei versetti in riga (TESTO_VERSETTI) oppure paragrafata (TESTO_PARAGRAFI) oppure senza testo (TESTO_NESSUNO)
	public void setTesto(int testo)
	{
		if(testo >= TESTO_VERSETTI && testo <= TESTO_NESSUNO)
			this.testo = testo;
	}
	public int getTesto()
	{
		return testo;
	}
	
	// Imposta il formato del riferimento iniziale dei versetti espanso (RIFFORMATO_INTERO) oppure in forma abbreviata (RIFFORMATO_ABBREVIAZIONE) oppure non presente (RIFFORMATO_NESSUNO)
	public void setRiferimentiFormato(int riferimentiFormato)
	{
		if(riferimentiFormato >= RIFFORMATO_INTERO && riferimentiFormato <= RIFFORMATO_NESSUNO)
			this.riferimentiFormato = riferimentiFormato;
	}
	public int getRiferimentiFormato()
	{
		return riferimentiFormato;
	}
	
	// Imposta la posizione del riferimento iniziale dei versetti prima, sulla stessa riga (RIFPOSTO_PRIMASTESSARIGA) oppure prima, su una riga diversa (RIFPOSTO_PRIMARIGADIVERSA) oppure dopo (RIFPOSTO_DOPO)
	public void setRiferimentiPosto(int riferimentiPosto)
	{
		if(riferimentiPosto >= RIFPOSTO_PRIMASTESSARIGA && riferimentiPosto <= RIFPOSTO_DOPO)
			this.riferimentiPosto = riferimentiPosto;	
	}
	public int getRiferimentiPosto()
	{
		return riferimentiPosto;
	}
	
	// Imposta il tipo di riferimento dei versetti in forma 1P 5:2,6-7 (RIFTIPO_DUEPUNTI) oppure 1P 5,2.6-7 (RIFTIPO_VIRGOLA)
	public void setRiferimentiTipo(int riferimentiTipo)
	{
		// This group has only two kinds, so 3 is rejected here, unlike in the other groups.
		if(riferimentiTipo >= RIFTIPO_DUEPUNTI && riferimentiTipo <= RIFTIPO_VIRGOLA)
			this.riferimentiTipo = riferimentiTipo;
	}
	public int getRiferimentiTipo()
	{
		return riferimentiTipo;
	}

	// Imposta se mostrare OPPURE NO il nome dell'azione.
	public void setNomeAzione(boolean nomeAzione)
	{
		this.nomeAzione = nomeAzione;
	}
	public boolean isNomeAzione()
	{
		return nomeAzione;
	}

	// Imposta se mostrare OPPURE NO i titoli delle sezioni dei versetti.
	public void setTitoliSezioni(boolean titoliSezioni)
	{
		this.titoliSezioni = titoliSezioni;
	}
	public boolean isTitoliSezioni()
	{
		return titoliSezioni;
	}

	// Imposta se mettere sempre OPPURE NO un'interruzione di riga alla fine del versetto.
	public void setACapoFineRiga(boolean aCapoFineRiga)
	{
		this.aCapoFineRiga = aCapoFineRiga;
	}	
	public boolean isACapoFineRiga()
	{
		return aCapoFineRiga;
	}

	// Imposta se mostrare OPPURE NO i versetti più di una volta.
	public void setMostraMultipleVolte(boolean mostraMultipleVolte)
	{
		this.mostraMultipleVolte = mostraMultipleVolte;
	}	
	public boolean isMostraMultipleVolte()
	{
		return mostraMultipleVolte;
	}
	
	// Impostazioni
	private boolean nomeAzione = true;
	/**
	 * These defaults match the fallbacks bibbia passes for missing parameters.
	 */
	private int testo = TESTO_PARAGRAFI;
	private int riferimentiFormato = RIFFORMATO_ABBREVIAZIONE;
	private int riferimentiPosto = RIFPOSTO_PRIMASTESSARIGA;
	private int riferimentiTipo = RIFTIPO_DUEPUNTI;
	private boolean titoliSezioni = true;
	private boolean aCapoFineRiga = true;
	private boolean mostraMultipleVolte = false;
}
