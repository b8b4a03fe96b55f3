/*
 * Loads an indexed text from files read relative to a base URL and serves two requests: brano
 * rebuilds the passages named by a natural-language reference, and ricerca evaluates a word-search
 * expression and lists the matching verses. Verses pass between methods as two-char big-endian
 * absolute verse numbers, ranges as four-char start-end pairs, and book/chapter/verse as
 * three-char strings, converted through the running totals in libriFine and capitoliFine. Passage
 * text is rebuilt from bibbia.bin records, each a word number into the word list plus an index
 * into the punctuation list, whose control chars drive capitalization, titles and verse ends.
 * Searches expand wildcard and root operators into alternations, merge per-word verse lists from
 * posti.bin, and rescan bracketed phrases word by word. The open File fields, book tables and
 * libriHash are shared state: aprireFile must run before book names are set, and trovareVersetto
 * positions fBibB before any record is read.
 */
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/** Classe Testo per gestire i testi.
@see Formato */

public class Testo {

  // numero di parole totali
  private int nParole;

  // numero di radici totali
  private int nRadici;

  // numero di sequenze di punteggiatura totali
  private int nPunt;

  // numero di libri
  private int nLibri;

  // lingua del testo
  private String lingua;

  // nome della corrente versione del testo
  private String nome;

  // lista di parole
  private String paroleStringa;
  // inizio di ogni parola in paroleStringa (3 byte per parola)
  private byte wind[][];      

  // nomi dei libri
  private String[] libri;
  // abbreviazione dei libri
  private String[] libriAbb;
  // abbreviazioni riconosciute
  private String[] libriAbbRiconosciute;

  // tabella dei singoli libri
  private Hashtable libriHash=new Hashtable();

  // sequenze di punteggiatura
  private String[] punt;

  // file da leggere
  private File fBibI, fBibB, fPos, fNVP, fRP, fRadI, fRadL, fNVR, fPR, fTit;

  // capitoli cumulati alla fine di ogni libro e versetti cumulati alla fine di ogni capitolo
  private int[] libriFine;
  /**
   * Example: books with 2 and 3 chapters give libriFine {0,2,5}; chapters of 10 and 5 verses give
   * capitoliFine {0,10,15,...}, so book 1, chapter 2, verse 2 is absolute verse capitoliFine[1]+2
   * = 12.
   */
  private int[] capitoliFine;

  // formato da utilizzare
  private Formato formato;

  // lingua della risorsa localizzata 
  private String locale;

  // base URL
  private URL codeBase;

  // dimensione del buffer di lettura usato in brano
  final static int MAX_FILELEGGERE=6000;

  // risorsa localizzata 
  ResourceBundle restesto;

  // codici per eccezioni di ricerca
  public static final int E_PARENTESI=1;
  public static final int E_PARENTESIQUADRATE=2;
  public static final int E_ESPRESSIONEVUOTA=3;
  public static final int E_SINTASSI=4;

  /** Costruttore della classe con i libri predefiniti; possibile SecurityException e BibbiaException
  @param base URL base (di solito getCodeBase()) */
  public Testo(URL base) throws SecurityException, BibbiaExceptionFileCorrotto,
                                BibbiaExceptionFileNonEsiste {
    // Stored first because aprireFile opens every file relative to codeBase.
    codeBase = base;
    // aprireFile loads nLibri and the resource bundle, and settaLibriPredefiniti then reads nLibri
    // names from that bundle, so these calls cannot be swapped.
    aprireFile();
    settaFormatoPredefinito();
    settaLibriPredefiniti();
  }

  /** Costruttore della classe con i libri indicati; possibile SecurityException e BibbiaException
  @param libriNomi nomi dei libri
  @param libriAbbNomi abbreviazioni dei libri
  @param libriAbbRiconosciuteNomi abbreviazioni dei libri con varianti
  @param base URL base (di solito getCodeBase()) */
  public Testo(String[] libriNomi, String[] libriAbbNomi, String[] libriAbbRiconosciuteNomi, URL base) 
               throws SecurityException, BibbiaExceptionLibri,
                      BibbiaExceptionFileCorrotto, BibbiaExceptionFileNonEsiste {
    codeBase = base;
    aprireFile();
    settaFormatoPredefinito();
    // Only the lengths are checked: each array needs at least nLibri entries, and any extra
    // entries are ignored by the copy below.
    if (libriNomi.length<nLibri || libriAbbNomi.length<nLibri
      || libriAbbRiconosciuteNomi.length<nLibri) {
      settaLibriPredefiniti();
      throw new BibbiaExceptionLibri();
    } else {
      // Entries are copied into new arrays, so later changes to the caller's arrays do not reach
      // this object.
      libri=new String[nLibri];
      libriAbb=new String[nLibri];
      libriAbbRiconosciute=new String[nLibri];
      for (int i=0; i<nLibri; i++) {
        libri[i]=libriNomi[i];
        libriAbb[i]=libriAbbNomi[i];
        libriAbbRiconosciute[i]=libriAbbRiconosciuteNomi[i];
      }
      // With 73 books creareHash permutes these copies before indexing their variants, so book
      // numbers then differ from the caller's order.
      creareHash();
    }
  }

  // costruttore con formato dato; possibile SecurityException e BibbiaException
  public Testo(Formato f, URL base) throws SecurityException, BibbiaExceptionFileCorrotto,
                                    BibbiaExceptionFileNonEsiste {
    codeBase = base;
    aprireFile();
    // The given Formato is stored as is, so later changes made to it through the caller's
    // reference affect this object.
    formato = f;
    settaLibriPredefiniti();
  }

  // costruttore con formato e libri dati; possibile SecurityException e BibbiaException
  public Testo(Formato f, String[] libriNomi, String[] libriAbbNomi, String[] libriAbbRiconosciuteNomi, URL base)
  throws SecurityException, BibbiaExceptionLibri, BibbiaExceptionFileCorrotto, BibbiaExceptionFileNonEsiste {
    codeBase = base;
    aprireFile();
    formato = f;
    // Same length rule and element copy as in the constructor without a Formato.
    if (libriNomi.length<nLibri || libriAbbNomi.length<nLibri
      || libriAbbRiconosciuteNomi.length<nLibri) {
      settaLibriPredefiniti();
      throw new BibbiaExceptionLibri();
    } else {
      libri=new String[nLibri];
      libriAbb=new String[nLibri];
      libriAbbRiconosciute=new String[nLibri];
      for (int i=0; i<nLibri; i++) {
        libri[i]=libriNomi[i];
        libriAbb[i]=libriAbbNomi[i];
        libriAbbRiconosciute[i]=libriAbbRiconosciuteNomi[i];
      }
      creareHash();
    }
  }

  // imposta i libri nella lingua scelta
  private void settaLibriPredefiniti() {
    // Rebuilt from scratch on each call, so names set earlier by a constructor or setLibri are
    // replaced.
    libri=new String[nLibri];
    libriAbb=new String[nLibri];
    libriAbbRiconosciute=new String[nLibri];
    String temp;
    // Bundle keys run from Libro1 to LibroN, and each value must read name,abbreviation;variants
    // with the comma before the semicolon. Example: "Name,Nm;nm,nam" gives libri "Name", libriAbb
    // "Nm" and variants "nm,nam". A value lacking either separator makes substring throw.
    for (int i=1; i<=nLibri; i++) {
      temp=restesto.getString("Libro"+i);
      libri[i-1]=temp.substring(0,temp.indexOf(","));
      libriAbb[i-1]=temp.substring(temp.indexOf(",")+1,temp.indexOf(";"));
      libriAbbRiconosciute[i-1]=temp.substring(temp.indexOf(";")+1);
    }
    creareHash();
  }

  // procedura per creare tabella libri
  private void creareHash() {
    String chiavi;
    // With exactly 73 books, entries 67 to 73 move into slots 17, 18, 20, 21, 27, 28 and 32, and
    // the remaining entries keep their relative order in the other slots.
    if (nLibri == 73) {
      // con 73 libri alcuni libri vengono spostati nell'ordine
      int Pos = 1;
      String[] libriTemp = new String[nLibri];
      String[] libriAbbTemp = new String[nLibri];
      String[] libriAbbRiconosciuteTemp = new String[nLibri];
      for (int i=1; i<=nLibri; i++) {
        int PosSucc = Pos;
        // Pos walks through the entries that are not moved, and in the seven listed cases PosSucc
        // leaves Pos unchanged. Trace: i=16 takes entry 16, i=17 takes 67, i=18 takes 68, i=19
        // takes 17, i=20 takes 69, i=21 takes 70 and i=22 takes 18.
        switch (i) {
          case 17: Pos = 67; break;
          case 18: Pos = 68; break;
          case 20: Pos = 69; break;
          case 21: Pos = 70; break;
          case 27: Pos = 71; break;
          case 28: Pos = 72; break;
          case 32: Pos = 73; break;
          default: PosSucc++;
        }
        libriTemp[i-1]=libri[Pos-1];
        libriAbbTemp[i-1]=libriAbb[Pos-1];
        libriAbbRiconosciuteTemp[i-1]=libriAbbRiconosciute[Pos-1];
        Pos = PosSucc;
      }
      // Copied back element by element, so libri, libriAbb and libriAbbRiconosciute keep referring
      // to the same arrays.
      for (int i=1; i<=nLibri; i++) {
        libri[i-1]=libriTemp[i-1];
        libriAbb[i-1]=libriAbbTemp[i-1];
        libriAbbRiconosciute[i-1]=libriAbbRiconosciuteTemp[i-1];
      }
    }
    // Each variant list is lowercased and split at commas, and every trimmed piece becomes a key
    // for the zero-based book index. Example: "Nm, Nam," gives keys "nm" and "nam". A key already
    // present is overwritten by the later book, and libriHash is not cleared here, so keys from
    // earlier calls remain.
    for (int i=0; i<nLibri; i++) {
      chiavi=libriAbbRiconosciute[i].toLowerCase();
      // An empty variant string makes charAt throw here, so every book needs at least one variant.
      if (chiavi.charAt(chiavi.length()-1)==',') chiavi = chiavi.substring(0,chiavi.length()-1);
      int Pos=chiavi.indexOf(",");
      while (Pos>-1) {
        libriHash.put(chiavi.substring(0,Pos).trim(),new Integer(i));
        chiavi = chiavi.substring(Pos+1);
        Pos=chiavi.indexOf(",");
      }
      libriHash.put(chiavi.trim(),new Integer(i));
    }
  }

  // imposta formato predefinito
  private void settaFormatoPredefinito() {
    formato=new Formato();
  }

  // carica la risorsa localizzata nella lingua scelta
  private void caricareRisorse(String lang) {
    // "en_US" becomes "en". Any code other than it, en, es, fr or ro becomes "", which loads the
    // bundle for the default locale; "it" loads the base bundle on any machine. locale then holds
    // this normalized code, not the value given to setLocale.
    if (lang.length() > 2) lang = lang.substring(0,2);
    if (!lang.equals("it") && !lang.equals("en") && !lang.equals("es") &&
      !lang.equals("fr") && !lang.equals("ro")) lang = "";
    if (lang.equals("")) restesto = ResourceBundle.getBundle("restesto");
    if (lang.equals("it")) restesto = ResourceBundle.getBundle("restesto", Locale.ROOT);
    if (lang.equals("en")) restesto = ResourceBundle.getBundle("restesto",
      new Locale("en",""));
    if (lang.equals("es")) restesto = ResourceBundle.getBundle("restesto",
      new Locale("es","ES"));
    if (lang.equals("fr")) restesto = ResourceBundle.getBundle("restesto",
      new Locale("fr","FR"));
    if (lang.equals("ro")) restesto = ResourceBundle.getBundle("restesto",
      new Locale("ro","RO"));
    locale = lang;
    // Reloads the book names from the new bundle, so any custom names set before are lost.
    settaLibriPredefiniti();
  }

  // apre tutti i file da leggere; possibile SecurityException e BibbiaException          
  private void aprireFile() throws SecurityException, BibbiaExceptionFileCorrotto,
                                   BibbiaExceptionFileNonEsiste {
    // Loads the default-locale bundle first. nLibri is still 0 at this point, so the book arrays
    // built through setLocale stay empty until the constructor fills them.
    setLocale("");

    try {

      // nocc.ind gives, in this order, the word count, root count, punctuation count, language and
      // version name, then the book count read with argument 66. The read order must match the
      // file layout.
      File fNOCC = new File(codeBase, "nocc.ind");
      nParole=fNOCC.leggereNumero();
      nRadici=fNOCC.leggereNumero();
      nPunt=fNOCC.leggereNumero();
      lingua=fNOCC.leggereStringa();
      nome=fNOCC.leggereStringa();
      nLibri=fNOCC.leggereNumero(66);
      fNOCC.chiudereFile();

      File fLS = new File(codeBase, "parole.lst");
      paroleStringa=fLS.leggereStringa();
      fLS.chiudereFile();
      // Column 0 stays zero, so word 1 starts at offset 0 of paroleStringa. Column n receives the
      // three bytes of entry n, which trovaParola reads as the end of word n and the start of word
      // n+1.
      wind = new byte[3][nParole+1];

      File fWIND = new File(codeBase, "parole.ind");
      int windL = fWIND.lunghezza();
      byte[] windT = fWIND.leggereTutto();
      fWIND.chiudereFile();
      // windL/3 entries are copied. A longer file runs past the array and ends as
      // BibbiaExceptionFileCorrotto.
      for (int i=0; i<windL/3; i++) {
        for (int j=0; j<=2; j++)
          wind[j][i+1]=windT[3*i+j];
      }

      // Index 0 is the empty string. Entries 1..nPunt come from puntegg.lst, each ended by a zero
      // byte and decoded as ISO-8859-1. Bytes after the last zero are not stored, and more entries
      // than nPunt overflow the array and become BibbiaExceptionFileCorrotto.
      punt = new String[nPunt+1];
      punt[0] = "";
      File fPUNT = new File(codeBase, "puntegg.lst");
      int puntL = fPUNT.lunghezza();
      byte[] puntT = fPUNT.leggereTutto();
      fPUNT.chiudereFile();
      int inizio = 0, k = 1;
      for (int i=0; i<puntL; i++) {
        if (puntT[i]==0) {
          punt[k] = new String(puntT,inizio,i-inizio,"ISO-8859-1");
          inizio = i+1;
          k++;
        }
      }
      
      // vincinl.bin holds one chapter count per book, followed by one verse count per chapter,
      // each read as one char. Both arrays store running totals that start with 0.
      libriFine = new int[nLibri+1];
      libriFine[0] = 0;
      File fVin = new File(codeBase, "vincinl.bin");
      for (int i=1; i<=nLibri; i++)
        libriFine[i]=libriFine[i-1]+fVin.leggereChar();
      capitoliFine = new int[libriFine[nLibri]+1];
      capitoliFine[0] = 0;
      for (int i=1; i<=libriFine[nLibri]; i++)
        capitoliFine[i]=capitoliFine[i-1]+fVin.leggereChar();
      fVin.chiudereFile();

      // These files stay open for the object's lifetime and are read on demand; finalize closes
      // them.
      fBibI = new File(codeBase, "bibbia.ind");
      fBibB = new File(codeBase, "bibbia.bin");
      fPos = new File(codeBase, "posti.bin");
      fNVP = new File(codeBase, "nvoltep.bin");
      // The root files are opened only when the text has roots, and stay null otherwise. Only the
      // root operators in analizzaEspressione read them.
      if (nRadici>0) {
        fRP = new File(codeBase, "radapar.bin");
        fRadI = new File(codeBase, "radici.ind");
        fRadL = new File(codeBase, "radici.lst");
        fNVR = new File(codeBase, "nvolter.bin");
        fPR = new File(codeBase, "pararad.bin");
      }

    } catch (BibbiaExceptionFileNonEsiste e) {
      // Missing files and SecurityException pass through unchanged. Any other failure, including
      // counts that overflow an array, becomes BibbiaExceptionFileCorrotto.
      throw e;
    } catch (SecurityException e) {
      throw e;
    } catch (Exception e) {
      throw new BibbiaExceptionFileCorrotto();
    }

    // titoli.bin is optional: any failure other than SecurityException leaves fTit null, and brano
    // then skips section titles.
    try {
      fTit = new File(codeBase, "titoli.bin");
    } catch (SecurityException e) {
      throw e;
    } catch (Exception e) {
    }
  }

  // chiude files
  protected void finalize() {
    // Drops the book table, then closes each file. Any exception raised while closing is
    // swallowed.
    libriHash=null;
    try {
      fBibI.chiudereFile();
      fBibB.chiudereFile();
      fPos.chiudereFile();
      fNVP.chiudereFile();
      if (nRadici>0) {
        fRP.chiudereFile();
        fRadI.chiudereFile();
        fRadL.chiudereFile();
        fNVR.chiudereFile();
        fPR.chiudereFile();
      }
      if (fTit!=null) fTit.chiudereFile();
    } catch (Exception e) {
    }
  }

  /** Legge una parte del testo della Bibbia. Eccezioni seguenti possibili:
  - il riferimento non e giusto;
  - possibile errore dovuto ad un file corrotto.
  @param rifer riferimento
  @return parte del testo */

  public String brano(String rifer) throws BibbiaExceptionRiferimentoSbagliato, BibbiaExceptionFileCorrotto {
    // The reference becomes a sequence of four-char ranges, each a start and end absolute verse of
    // two chars. An unparsable reference yields "", which raises the exception below.
    String rifers = convNaturale2Versetti(rifer);
    if (rifers.equals("")) throw new BibbiaExceptionRiferimentoSbagliato();
    String rifA,rifB,lcvA,lcvB,temp;
    String parola = "", parolaPunt = "", titolo = "", parolaPrec = "";
    int libA, capA, verA, libB, capB, verB, bytePunt, numPar;
    int rifTipo;
    boolean dopoTit = false;
    String r = "";
    try {
      // One pass per range. Each pass repositions fBibB and refills the buffer, so ranges share
      // only the output r.
      for (int j=1; j<=rifers.length()/4; j++) {
        rifA=rifers.substring(j*4-4,j*4-2);
        rifB=rifers.substring(j*4-2,j*4);
        lcvA=convVersetti2LCV(rifA);
        lcvB=convVersetti2LCV(rifB);
        // Book, chapter and verse are the char codes of the three-char string, so the loop
        // condition compares them as numbers.
        libA=lcvA.charAt(0);
        capA=lcvA.charAt(1);
        verA=lcvA.charAt(2);
        libB=lcvB.charAt(0);
        capB=lcvB.charAt(1);
        verB=lcvB.charAt(2);
        parolaPrec = "";
        titolo = "";
        parolaPunt = "";
        dopoTit = false;
        // trovareVersetto returns 1, 0 or -1. This gives rifTipo 0 (read words normally), 1 (one
        // verse shown as "...") or 2 (two such verses).
        rifTipo = 1-trovareVersetto(rifA);
        byte[] bibbia = new byte[MAX_FILELEGGERE];
        int bibbiaL = 0; // posizione corrente nell'array bibbia
        // The buffer is filled from the position in fBibB that trovareVersetto left.
        fBibB.leggereArray(bibbia);
        if (fTit!=null) fTit.lunghezza();
        // Lexicographic comparison of (book, chapter, verse) against the end of the range.
        while (libA<libB || (libA==libB && (capA<capB || (capA==capB && verA<=verB)))) {
          if (rifTipo>0) {
            // Such a verse gets its reference with "..." as its text, and verA advances without
            // reading any record.
            r = aggRifer(rifA, rifB, libA, capA, verA, r, parolaPrec+"..."+parolaPrec, "");
            parolaPrec = "";
            verA++;
            if (rifTipo==2 && verA<=verB) {
              r = aggRifer(rifA, rifB, libA, capA, verA, r, parolaPrec+"..."+parolaPrec, "");
              parolaPrec = "";
              verA++;
            }
            rifTipo = 0;
          }
          else {
            // A record is a two-byte word number followed by a punctuation byte. Each 0 byte adds
            // 255 and pulls one more byte. Example: punctuation bytes 0 then 7 give index 255+7 =
            // 262 into punt.
            numPar = val2("" + (char)bibbia[bibbiaL] + (char)bibbia[bibbiaL+1]);
            int offsetPunt = 0;
            bytePunt = a256((char)bibbia[bibbiaL+2]);
            bibbiaL=bibbiaL+3;
            // indice della punteggiatura: ogni zero aggiunge 255
            while (bytePunt==0) {
              offsetPunt += 255;
              bytePunt = a256((char)bibbia[bibbiaL]);
              bibbiaL++;
            }
            // ricarica il buffer quando sta per finire
            if (MAX_FILELEGGERE-bibbiaL<5) {
              // bibbiaL-MAX_FILELEGGERE is minus the number of buffered bytes not yet consumed.
              // The file moves back by that much and is reread, and reading restarts at index 0.
              // The check runs after every record, so short of the file end each record starts
              // with at least five buffered bytes.
              fBibB.spostare(-MAX_FILELEGGERE+bibbiaL);
              fBibB.leggereArray(bibbia);
              bibbiaL = 0;
            }
            // The punctuation string mixes control chars and literal text. The steps below strip
            // the control chars in a fixed order, and each removal shortens parolaPunt, so later
            // indexOf calls see the edited string.
            parolaPunt = punt[bytePunt+offsetPunt];
            parola = trovaParola(0,numPar);
            // Char 14 marks a section title for the current verse. The marker is always removed,
            // but the title is read only when titles are enabled and titoli.bin is open.
            if (parolaPunt.indexOf(14)>-1) {
              if (formato.isTitoliSezioni() && fTit!=null) {
                // titoli.bin holds a three-byte entry per absolute verse v at offset 3v-3, giving
                // a 1-based offset of the title text. That text is cut at the first NUL, has char
                // 16 turned into newlines, and loses every '$' and '%'.
                temp = convLCV2Versetti(""+(char)libA+(char)capA+(char)verA);
                fTit.spostareAssoluto(3*val2(temp)-3);
                byte[] voceTit = new byte[3];
                fTit.leggereArray(voceTit);
                int posTit = val3(""+(char)voceTit[0]+(char)voceTit[1]+(char)voceTit[2]);
                fTit.spostareAssoluto(posTit-1);
                String testoTit = fTit.leggereStringa();
                if (testoTit.indexOf(0)>-1) testoTit=testoTit.substring(0,testoTit.indexOf(0));
                testoTit=testoTit.replace((char)16,'\n');
                while (testoTit.indexOf("$")>-1)
                  testoTit=testoTit.substring(0,testoTit.indexOf("$"))+
                    testoTit.substring(testoTit.indexOf("$")+1);
                while (testoTit.indexOf("%")>-1)
                  testoTit=testoTit.substring(0,testoTit.indexOf("%"))+
                    testoTit.substring(testoTit.indexOf("%")+1);
                // One leading newline, or two when lines are not broken at line end, plus a
                // trailing newline. If the title arrives mid-verse, dopoTit makes it follow the
                // current word instead of preceding the reference.
                testoTit="\n"+testoTit;
                if (!formato.isACapoFineRiga())
                  testoTit="\n"+testoTit;
                titolo=testoTit+"\n";
                if (!parolaPrec.equals("")) dopoTit=true;
              }
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(14))+
                         parolaPunt.substring(parolaPunt.indexOf(14)+1);
            }
            // Chars 36 ('$') and 37 ('%') are removed from the punctuation, one occurrence of
            // each.
            if (parolaPunt.indexOf(36)>-1)
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(36))+
                         parolaPunt.substring(parolaPunt.indexOf(36)+1);
            if (parolaPunt.indexOf(37)>-1)
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(37))+
                  parolaPunt.substring(parolaPunt.indexOf(37)+1);
            // Char 5 opens a prefix: the text up to the next char 5 joins parolaPrec before the
            // word, and the rest stays as punctuation. Example: chars 5 '(' 5 ',' give prefix "("
            // and punctuation ",".
            if (!parolaPunt.equals("") && parolaPunt.charAt(0)==5) {
              temp = parolaPunt.substring(1);
              parolaPrec = parolaPrec+temp.substring(0,temp.indexOf(5));
              parolaPunt = temp.substring(temp.indexOf(5)+1);
            }
            // A leading char 1 or 4 capitalizes the first letter, and 2 uppercases the word up to
            // its first hyphen (or the whole word if it has none). Char 3 capitalizes the first
            // letter and each letter after a hyphen, and 6 uppercases through the letter after the
            // first hyphen. Each code is then dropped.
            if (!parolaPunt.equals(""))
              switch (parolaPunt.charAt(0)) {
                case 1: parola = parola.substring(0,1).toUpperCase()+parola.substring(1);
                        parolaPunt=parolaPunt.substring(1);
                        break;
                case 2: if (parola.indexOf('-')==-1) parola = parola.toUpperCase();
                        else
                          parola = parola.substring(0,parola.indexOf('-')).toUpperCase()
                                  +parola.substring(parola.indexOf('-'));
                        parolaPunt=parolaPunt.substring(1);
                        break;
                case 3: parola = parola.substring(0,1).toUpperCase()+parola.substring(1);
                        for (int k=1; k<parola.length()-1; k++) {
                          if (parola.charAt(k)=='-')
                            parola=parola.substring(0,k+1)+
                                   parola.substring(k+1,k+2).toUpperCase()+
                                   parola.substring(k+2);
                        }
                        parolaPunt=parolaPunt.substring(1);
                        break;
                case 4: parola = parola.substring(0,1).toUpperCase()+parola.substring(1);
                        parolaPunt=parolaPunt.substring(1);
                        break;
                // Without a hyphen ind6 is -1, so substring(0,1) uppercases only the first letter.
                case 6: int ind6=parola.indexOf('-');
                        parola = parola.substring(0,ind6+2).toUpperCase()+parola.substring(ind6+2);
                        parolaPunt=parolaPunt.substring(1);
                        break;
                default: break;
              }
            // Chars 8 and 7 insert ']' into the word at the offset given by the next char minus
            // 32, then both chars are removed. Example: a following char of value 35 puts ']'
            // after the third letter.
            if (!parolaPunt.equals("") && parolaPunt.indexOf(8)>-1) {
              int ind8=parolaPunt.charAt(parolaPunt.indexOf(8)+1)-32;
              parola = parola.substring(0,ind8)+']'+parola.substring(ind8);
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(8))+
                         parolaPunt.substring(parolaPunt.indexOf(8)+2);
            }
            if (!parolaPunt.equals("") && parolaPunt.indexOf(7)>-1) {
              int ind7=parolaPunt.charAt(parolaPunt.indexOf(7)+1)-32;
              parola = parola.substring(0,ind7)+']'+parola.substring(ind7);
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(7))+
                         parolaPunt.substring(parolaPunt.indexOf(7)+2);
            }
            // Char 9 and the char after it are removed. When they are followed by char 10 and that
            // same char again, the second pair is removed as well.
            if (!parolaPunt.equals("") && parolaPunt.indexOf(9)>-1) {
              int ind9=parolaPunt.charAt(parolaPunt.indexOf(9)+1)-32;
              if (parolaPunt.charAt(parolaPunt.indexOf(9)+2)==10 &&
                  parolaPunt.charAt(parolaPunt.indexOf(9)+1)==parolaPunt.charAt(parolaPunt.indexOf(9)+3))
                parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(9)+2)+
                          parolaPunt.substring(parolaPunt.indexOf(9)+4);
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(9))+
                         parolaPunt.substring(parolaPunt.indexOf(9)+2);
            }
            // Char 10 is removed together with the char that follows it.
            if (!parolaPunt.equals("") && parolaPunt.indexOf(10)>-1) {
              parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(10))+
                         parolaPunt.substring(parolaPunt.indexOf(10)+2);
            }
            // Char 16 becomes a newline when lines break at line end, otherwise a space. Only its
            // first occurrence is replaced.
            if (parolaPunt.indexOf(16)>-1) {
              int ind16=parolaPunt.indexOf(16);
              parolaPunt = parolaPunt.substring(0,ind16)+
                         (formato.isACapoFineRiga() ? "\n" : " ")+
                         parolaPunt.substring(ind16+1);
            }
            temp = parolaPrec+parola;
            // Char 13 ends the verse. Char 11 sets rifTipo 2 and char 12 sets rifTipo 1, so the
            // next loop turns the following one or two verses into "..." placeholders.
            if (parolaPunt.indexOf(13)>-1) {
              if (parolaPunt.indexOf(11)>-1) {
                rifTipo = 2;
                parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(11))+
                           parolaPunt.substring(parolaPunt.indexOf(11)+1);
              }
              if (parolaPunt.indexOf(12)>-1) {
                rifTipo = 1;
                parolaPunt=parolaPunt.substring(0,parolaPunt.indexOf(12))+
                           parolaPunt.substring(parolaPunt.indexOf(12)+1);
              }
              boolean daCapo = false;
              // Two consecutive 13s end the chapter: the last two chars are dropped and up to two
              // newlines are added, depending on the reference format and place. daCapo then moves
              // to verse 1 of the next chapter or, past the last chapter, to chapter 1 of the next
              // book.
              if (parolaPunt.indexOf(13)<parolaPunt.length()-1 &&
                 parolaPunt.charAt(parolaPunt.indexOf(13)+1)==13) {
                String tempPunt = parolaPunt.substring(0,parolaPunt.length()-2);
                if (formato.getRiferimentiPosto()==Formato.RIFPOSTO_DOPO &&
                    formato.getRiferimentiFormato()!=Formato.RIFFORMATO_NESSUNO)
                  tempPunt=tempPunt+"\n";
                if (formato.getRiferimentiFormato()!=Formato.RIFFORMATO_NESSUNO) tempPunt=tempPunt+"\n";
                parolaPunt=tempPunt+"\n";
                daCapo = true;
              }
              // The last char of parolaPunt is cut off before the verse text and any pending title
              // reach aggRifer.
              r = aggRifer(rifA, rifB, libA, capA, verA, r, temp+parolaPunt.substring(0,
                          parolaPunt.length()-1), titolo);
              parolaPrec = "";
              titolo = "";
              if (daCapo) {
                capA++;
                verA = 1;
                if (capA>getNCapitoli(libA)) {
                  capA=1;
                  libA++;
                }
              }
              else verA++;
            }
            else
              if (dopoTit) {
                parolaPrec = temp+parolaPunt+titolo;
                dopoTit=false;
                titolo = "";
              }
              else parolaPrec = temp+parolaPunt;
          }
        }
      }
      // Trimmed and stripped of leading newlines, so the result begins with the first reference or
      // text char.
      r = r.trim();
      while (r.charAt(0)=='\n') r = r.substring(1);
      return r.trim();
    } catch (Exception e) {
    // Any runtime failure while decoding, including index errors from malformed records, surfaces
    // as BibbiaExceptionFileCorrotto.
    throw new BibbiaExceptionFileCorrotto();
    }
  }

  /**
   * Appends one verse to r and returns the new r. parolaPrec is the verse text, titolo any section
   * title, (libA, capA, verA) the verse, and rA and rB the start and end of the printed range.
   * getTesto decides how the text ends, and the reference format decides its text and whether it
   * goes before or after.
   */
  private String aggRifer(String rA, String rB, int libA, int capA, int verA,
                          String r, String parolaPrec, String titolo) {

    String tempRef = convLCV2Versetti(""+(char)libA+(char)capA+(char)verA);
    String partNumero = formato.getRiferimentiTipo()==Formato.RIFTIPO_DUEPUNTI ? ":" : ",";
    switch (formato.getTesto()) {
      // a capo alla fine
      case Formato.TESTO_VERSETTI: parolaPrec = parolaPrec+'\n'; break;
      // spazio alla fine
      case Formato.TESTO_PARAGRAFI: if (parolaPrec.charAt(parolaPrec.length()-1) != '\n')
                parolaPrec = parolaPrec+" "; break;
      case Formato.TESTO_NESSUNO: parolaPrec = ""; break;
      default: break;
    }
    // scrivi riferimento
    String tempNum = "x";
    // tempNum stays "x" when libA is past the last book or has no chapters. With
    // RIFFORMATO_NESSUNO convVersetti2Naturale returns "", which suppresses the separators below.
    if (libA<getNLibri()+1 && getNCapitoli(libA)>0) tempNum = convVersetti2Naturale(
      tempRef, tempRef, formato.getRiferimentiFormato());
    // In abbreviated form only the first verse of the range gets a full reference. Later verses
    // show just the verse number, or chapter plus 1 at a chapter start. Example: a range from Nm
    // 3:5 prints "Nm 3:5", then "6", then "4:1" ("4,1" in comma style). Verse 1:1 of another book
    // keeps the full form.
    if (!rA.equals(tempRef) && formato.getRiferimentiFormato()==Formato.RIFFORMATO_ABBREVIAZIONE) {
      if (verA!=1) tempNum = verA + "";
      else if (capA!=1) tempNum = capA+partNumero+"1";
    }
    // A title is written only when the verse has text, so with TESTO_NESSUNO titles are dropped
    // too.
    if (!titolo.equals("") && !parolaPrec.equals(""))
      r = r+titolo;

    if (formato.getRiferimentiPosto()!=Formato.RIFPOSTO_DOPO) {
      // The reference is written only while the verse does not pass the range end rB. Before that,
      // a double space at the end of r is reduced to one.
      if (val2(tempRef)<=val2(rB)) {
        if (r.length()>1 &&
            r.substring(r.length()-2,r.length()).equals("  "))
          r = r.substring(0,r.length()-1);
        r = r+tempNum;
        if (!tempNum.equals(""))
          if (formato.getRiferimentiPosto()==Formato.RIFPOSTO_PRIMASTESSARIGA)
            r = r+" ";
          else
            r = r+'\n';
      }
      r = r+parolaPrec;
      parolaPrec = "";
    }
    else { // riferimenti dopo riga
      // With references after the text, a trailing newline is cut and " - " plus the reference is
      // added, then a space, or a newline for TESTO_VERSETTI. Example: "text\n" with "Nm 3:5"
      // gives "text - Nm 3:5\n".
      if (!parolaPrec.equals("")) {
        if (parolaPrec.charAt(parolaPrec.length()-1) == '\n')
          parolaPrec = parolaPrec.substring(0, parolaPrec.length()-1);
        r = r+parolaPrec;
        if (!tempNum.equals("")) {
          if (r.charAt(r.length()-1) != ' ')
            r = r+" ";
          r = r+"- "+tempNum;
        }
        if (formato.getTesto()!=Formato.TESTO_VERSETTI) {
          if (r.charAt(r.length()-1) != ' ')
            r = r+" ";
        }
        else r = r+'\n';
        parolaPrec = "";
      }
      else {
        // Without text only the reference is appended, separated from earlier output by a space.
        if (!r.equals("") && r.charAt(r.length()-1)!=' ')
          r = r+" ";
        r = r+tempNum;
      }
    }
    return r;

  }

  /**
   * Formats the range riferA..riferB as text. The book name or abbreviation depends on rifFormato,
   * chapter and verse are joined by ':' or ',', and after the dash only the changing parts appear.
   * Examples: "Nm 2:3-5", "Nm 2:3-4:1", "Nm 2:3 - Bk 1:1". A one-chapter book shows only the
   * verse, and RIFFORMATO_NESSUNO returns "".
   */
  private String convVersetti2Naturale(String riferA, String riferB, int rifFormato) {

    String sRef = "";
    String sRefA=convVersetti2LCV(riferA);
    String sRefB=convVersetti2LCV(riferB);

    int libA=sRefA.charAt(0);
    int capA=sRefA.charAt(1);
    int verA=sRefA.charAt(2);
    int libB=sRefB.charAt(0);
    int capB=sRefB.charAt(1);
    int verB=sRefB.charAt(2);

    if (rifFormato == Formato.RIFFORMATO_INTERO) sRef = libri[libA-1]+" ";
    if (rifFormato == Formato.RIFFORMATO_ABBREVIAZIONE) sRef = libriAbb[libA-1]+" ";
    String partNumero = formato.getRiferimentiTipo()==Formato.RIFTIPO_DUEPUNTI ? ":" : ",";

    if (getNCapitoli(libA)==1) sRef = sRef+verA;
    else sRef=sRef+capA+partNumero+verA;

    if (libA==libB) {
      if (capA==capB) {
        if (verA!=verB) sRef = sRef+"-"+verB;
      }
      else sRef = sRef+"-"+capB+partNumero+verB;
    }
    else {
      sRef = sRef+" - ";
      if (rifFormato == Formato.RIFFORMATO_INTERO) sRef = sRef+libri[libB-1]+" ";
      if (rifFormato == Formato.RIFFORMATO_ABBREVIAZIONE) sRef = sRef+libriAbb[libB-1]+" ";
      if (getNCapitoli(libB)==1) sRef = sRef+verB;
      else sRef=sRef+capB+partNumero+verB;
    }

    if (rifFormato==Formato.RIFFORMATO_NESSUNO) sRef="";
    return sRef;

  }

  /**
   * Formats a list of four-char ranges for the search header. Each range goes through
   * convVersetti2Naturale and is appended after "; " or partBrano. libPrec and capPrec hold the
   * book char, and the book-plus-chapter chars, of the previous range when its start and end share
   * them.
   */
  private String convVersetti2NaturaleBrano (String rifers, int rifFormato) {

    String sRef = "";
    String partNumero = formato.getRiferimentiTipo()==Formato.RIFTIPO_DUEPUNTI ? ":" : ",";
    String partBrano = formato.getRiferimentiTipo()==Formato.RIFTIPO_DUEPUNTI ? ", " : ".";
    String libPrec = "";
    String capPrec = "";
    String tempA, tempB, tempC, tempD;

    for (int j=0; j<rifers.length(); j=j+4) {
      tempA=rifers.substring(j,2);
      tempB=rifers.substring(j+2,j+4);
      tempC=convVersetti2LCV(tempA);
      tempD=convVersetti2LCV(tempB);
      tempA=convVersetti2Naturale(tempA,tempB,rifFormato);

      if (sRef.length()>0)
        if (tempC.substring(0,2) == capPrec &&
            tempC.substring(0,2) == tempD.substring(0,2)) {
          tempA = tempA.substring(tempA.indexOf(" ")+1);
          tempA = tempA.substring(tempA.indexOf(partNumero));
          sRef = sRef+partBrano;
        }
        else {
          sRef = sRef+"; ";
          if (tempC.substring(0,1) == libPrec &&
              tempC.substring(0,1) == tempD.substring(0,1))
            tempA = tempA.substring(tempA.indexOf(" ")+1);
        }
      sRef = sRef+tempA;

      libPrec = "";
      if (tempC.charAt(0)==tempD.charAt(0))
        libPrec = tempD.substring(0,1);
      capPrec = "";
      if (tempC.substring(0,2) == tempD.substring(0,2))
        capPrec = tempD.substring(0,2);
    }

    return sRef;

  }

  // posiziona fBibB all'inizio del versetto e restituisce 1, 0 oppure -1 secondo la punteggiatura
  // della prima parola
  private int trovareVersetto(String rifer) throws BibbiaExceptionFileCorrotto {
    int risultato = 1;
    try {
      String lcv=convVersetti2LCV(rifer);
      // Posizione is the zero-based absolute verse number, e.g. 11 for book 1 chapter 2 verse 2
      // with capitoliFine {0,10,...}. The first verse of the text gives 0, which rewinds fBibB to
      // the start.
      int Pos, Posizione = capitoliFine[libriFine[lcv.charAt(0)-1]+lcv.charAt(1)-1]+lcv.charAt(2)-1;
      if (Posizione>0) {
        byte[] b = new byte[6];
        // The six bytes are entries Posizione and Posizione+1 of bibbia.ind, three bytes each. The
        // first is a 1-based offset into bibbia.bin, and the tests below check whether the two
        // entries are equal.
        fBibI.spostareAssoluto(Posizione*3-3);
        fBibI.leggereArray(b);
        Pos = val3(""+(char)b[0]+(char)b[1]+(char)b[2]);
        fBibB.spostareAssoluto(Pos-1);
        // The punctuation index at that offset is read with the same zero-run rule as in brano,
        // leaving fBibB just after it.
        int bytePunt = a256((char)fBibB.leggereChar());
        int offsetPunt = 0;
        while (bytePunt==0) {
          offsetPunt=offsetPunt+255;
          bytePunt = a256((char)fBibB.leggereChar());
        }
        // Char 12 (past index 0) with equal entries gives 0. Char 11 gives -1 with equal entries
        // and 0 otherwise. brano turns these results into one or two "..." verses.
        if (punt[offsetPunt+bytePunt].indexOf(12)>0 &&
            b[0]==b[3] && b[1]==b[4] && b[2]==b[5])
          risultato = 0;
        if (punt[offsetPunt+bytePunt].indexOf(11)>0)
          if (b[0]==b[3] && b[1]==b[4] && b[2]==b[5])
            risultato = -1;
          else
            risultato = 0;
      }
      else {
        fBibB.spostareAssoluto(0);
      }
      return risultato;
    } catch (Exception e) {
      throw new BibbiaExceptionFileCorrotto();
    }
  }

  /** Esegue una ricerca nel testo della Bibbia. Nell'espressione si possono usare | (oppure !)
      per le alternative, () per raggruppare e [] per cercare una frase; un numero fra due parole
      indica la distanza massima in versetti, : si usa solo dentro [].
      Simboli speciali (senza spazio fra essi e la parola):
      - * tutte le parole che iniziano con la parola
      - # tutte le parole che contengono la parola
      - / tutte le parole della radice indicata
      - \ tutte le parole con la stessa radice della parola
      - ~ (oppure ^) esclude le occorrenze vicine alla parola seguente
    @param espressione espressione della ricerca
    @return stringa che contiene i versetti trovati

    Eccezioni:
    Errore con parentesi
    Errore con parentesi quadre
    Errore sintassi
    File corrotto */

  public String ricerca(String espressione) throws BibbiaExceptionRicerca, BibbiaExceptionFileCorrotto {

    String espr = analizzaEspressione(espressione);
    try {
      // The search runs from verse 1:1 of the first abbreviation to chapter 200 verse 200 of the
      // last; convRifVersetto2Versetto clamps this to the last verse when the book has fewer
      // chapters. Errors from analizzaEspressione propagate as BibbiaExceptionRicerca, and any
      // failure after it becomes BibbiaExceptionFileCorrotto.
      return eseguiRicerca(espr, convNaturale2Versetti(libriAbb[0]+"1:1-"+
                        libriAbb[libriAbb.length-1]+"200:200"),espressione, formato.isMostraMultipleVolte());
    } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
  }

  /**
   * Validates a search expression and rewrites it into the form trovaOccorrenze reads. The result
   * is lowercase with no spaces, has an explicit distance digit (0 by default) between adjacent
   * operands, wraps alternatives inside [] in parentheses, and replaces /, \, * and # terms with
   * explicit alternations of words. Root lookups can also raise BibbiaExceptionFileCorrotto.
   */
  private String analizzaEspressione(String espressione) throws BibbiaExceptionFileCorrotto,
                                                                BibbiaExceptionRicerca {

    espressione = espressione.trim();
    // Positional errors are reported as E_SINTASSI*(i+1), so index 2 gives 12.
    if (espressione.equals("")) throw new BibbiaExceptionRicerca(E_ESPRESSIONEVUOTA);
    int parA=0, parC=0, parQA=0, Pos=0, Pos2=0;
    char lastChar = ' ';
    espressione = espressione.toLowerCase();
    if (lingua.equals("italiano")) {
      // separa con uno spazio la parola che segue un apostrofo
      int Pos3 = -1;
      while (espressione.substring(Pos3+1).indexOf('\'')>-1) {
        Pos3 = Pos3+1+espressione.substring(Pos3+1).indexOf('\'');
        if (Pos3+1<espressione.length() && ((espressione.charAt(Pos3+1)>='a' && espressione.charAt(Pos3+1)<='z') ||
            espressione.charAt(Pos3+1)>=(char)224)) {
          espressione = espressione.substring(0,Pos3+1)+" "+espressione.substring(Pos3+1);
        }
      }
    }
    // From here on, '~' and '|' are the only negation and alternative chars the checks accept.
    espressione = espressione.replace('^','~').replace('!','|');

    // prima parte di analisi
    for (int i=0; i<espressione.length(); i++) {
      // Removes each space next to an operator or non-word char. A space survives only between
      // word-like tokens: a letter, apostrophe, hyphen, ')' or ']' before it and a letter,
      // apostrophe, hyphen, '(' or '[' after it. Example: "a | b" becomes "a|b", while "a b" keeps
      // its space.
      if (espressione.charAt(i)==' ' && i>0) {
        lastChar=espressione.charAt(i-1);
        char nextChar=espressione.charAt(i+1);
        if ((lastChar<'a' && lastChar!='\'' && lastChar!='-' && lastChar!=')' && lastChar!=']')
                || lastChar=='~' || lastChar=='|' || lastChar==':'
                || (nextChar<'a' && nextChar!='\'' && nextChar!='-' && nextChar!='(' && nextChar!='[')
                || nextChar=='~' || nextChar=='|' || nextChar==':') {
          espressione=espressione.substring(0,i)+espressione.substring(i+1);
          i--;
        }
      }
    }

    // The second pass validates char by char and inserts operators. Each insertion at i shifts the
    // string, so i is advanced to stay on the current char.
    for (int i=0; i<espressione.length(); i++) {
      lastChar=' ';
      char nextChar;
      char c = espressione.charAt(i);
      if (i==0) {
        if (c=='(') parA++;
        if (c=='[') parQA++;
        if (c!='(' && c!='[' && (c<'a' || c>'z') && (c<(char)224 || c>(char)254)
               && c!='\'' && c!=(char)145 && c!=(char)146
               && c!='/' && c!='\\' && c!='*' && c!='#')
          throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
      }
      else {
        lastChar=espressione.charAt(i-1);
        // A remaining space separates two words and becomes the distance operator 0. Example: "a
        // b" becomes "a0b".
        if (c==' ') espressione = espressione.substring(0,i)+"0"+espressione.substring(i+1);
        if (c=='-' || c=='\'') {
          if ((lastChar<'a' || lastChar>'z') && lastChar<(char)224)
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
        }
        // / \ * #
        if (c=='/' || c=='\\' || c=='*' || c=='#') {
          if (lastChar=='/' || lastChar=='\\' || lastChar=='*' || lastChar=='#')
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
          // An implicit 0 goes before /, \, * and # unless an operator, digit, '(' or '['
          // precedes. Example: "a*b" becomes "a0*b".
          if (lastChar!='|' && lastChar!=':' && lastChar!='~' &&
              (lastChar<'0' || lastChar>'9') && lastChar!='(' && lastChar!='[') {
            espressione = espressione.substring(0,i)+"0"+espressione.substring(i);
            i++;
          }
        }
        // (
        if (c=='(') {
          // parA counts every '(' seen so far, not the nesting depth, so a second '(' anywhere in
          // the expression is rejected while a '[' is open.
          parA++;
          if (parQA>0 && parA>1)
            throw new BibbiaExceptionRicerca(E_PARENTESIQUADRATE);
          if (lastChar=='/' || lastChar=='\\' || lastChar=='*' || lastChar=='#' || lastChar==':')
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
          // A '(' gets an implicit 0 before it unless '|', '~', '[' or a digit precedes.
          if (lastChar!='|' && lastChar!='~' && lastChar!='[' &&
              (lastChar<'0' || lastChar>'9')) {
            espressione = espressione.substring(0,i)+"0"+espressione.substring(i);
            i++;
          }
        }
        // )
        if (c==')') {
          parC++;
          if (parC>parA) throw new BibbiaExceptionRicerca(E_PARENTESI);
        }
        // [
        if (c=='[') {
          parQA++;
          if (parQA>1)
            throw new BibbiaExceptionRicerca(E_PARENTESIQUADRATE);
          if (lastChar=='/' || lastChar=='\\' || lastChar=='*' || lastChar=='#' || lastChar==':')
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
          if (lastChar!='|' && lastChar!='~' && (lastChar<'0' || lastChar>'9')) {
            espressione = espressione.substring(0,i)+"0"+espressione.substring(i);
            i++;
          }
        }
        // ]
        if (c==']') {
          // Only one '[' may be open at a time. A ']' also fails while some '(' is still open, or
          // when it follows an operator, digit or ':'.
          parQA--;
          if (parQA<0)
            throw new BibbiaExceptionRicerca(E_PARENTESIQUADRATE);
          if (parC-parA<0)
            throw new BibbiaExceptionRicerca(E_PARENTESI);
          if ((lastChar>='/' && lastChar<=':') || lastChar=='|' ||
              lastChar=='#' || lastChar=='~' || lastChar=='\\' || lastChar=='*')
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
        }
        // | e numeri
        if (c=='|' || (c>='0' && c<='9')) {
          // '|' and distance digits must follow a word, ')', ']' or a char above 128.
          if ((lastChar!=')' && (lastChar<'a' || lastChar>'z') && !(lastChar==']') && lastChar<=128))
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
          // Inside [] the alternative around '|' is wrapped in parentheses. The forward scan stops
          // at ']', a digit or ':', and the backward scan at '[', a digit or ':'. Example:
          // "[a0b|c0d]" becomes "[a0(b|c)0d]". i then points at '|' again, and parA counts the
          // added '('.
          if (parQA==1 && c=='|') {
            // racchiude fra parentesi tonde le alternative dentro []
            nextChar='a';
            for (Pos=i+1; nextChar!=']' && (nextChar<'0' || nextChar>'9') && nextChar!=':' && Pos<espressione.length(); Pos++)
              nextChar=espressione.charAt(Pos);
            espressione = espressione.substring(0,Pos-1)+
                          ")"+
                          espressione.substring(Pos-1);
            nextChar='a';
            for (Pos2=i-1; nextChar!='[' && (nextChar<'0' || nextChar>'9') && nextChar!=':' && Pos2>=0; Pos2--)
              nextChar=espressione.charAt(Pos2);
            espressione = espressione.substring(0,Pos2+2)+
                          "("+
                          espressione.substring(Pos2+2);
            i=i+1; parA++;
          }
        }
        // ':' is accepted only inside [] and after a word, ')' or a char above 128.
        if (c==':' && ((lastChar!=')' && (lastChar<'a' || lastChar>'z') && lastChar<=128)
                         || parQA==0))
          throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
        // '~' may not follow an opening bracket or another operator, nor appear inside [] once any
        // '(' has been counted. It gets an implicit 0 unless a digit or ':' precedes.
        if (c=='~') {
          if (lastChar=='(' || lastChar=='[' || lastChar==':' ||
              lastChar=='/' || lastChar=='|' || lastChar=='~' ||
              lastChar=='\\' || lastChar=='*' || lastChar=='#' ||
              (parQA==1 && parA>0))
            throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
          else {
            if (lastChar<'0' || lastChar>':') {
              espressione = espressione.substring(0,i)+"0"+espressione.substring(i);
              i++;
            }
            // Inside [] the word after '~' is wrapped in parentheses up to the next ']', digit or
            // ':'. Example: "[a~b0c]" becomes "[a0~(b)0c]".
            if (parQA==1 && ((espressione.charAt(i+1)>='a' && espressione.charAt(i+1)<='z')
              || espressione.charAt(i+1)<'*'
              || espressione.charAt(i+1)=='#'
              || espressione.charAt(i+1)=='/'
              || espressione.charAt(i+1)=='\\')) {
              espressione = espressione.substring(0,i+1)+
                            "("+
                            espressione.substring(i+1);
              Pos=i+2;
              nextChar='a';
              while (nextChar!=']' && (nextChar<'0' || nextChar>'9') &&
                     nextChar!=':' && Pos<espressione.length()) {
                nextChar=espressione.charAt(Pos);
                Pos++;
              }
              espressione = espressione.substring(0,Pos-1)+
                            ")"+
                            espressione.substring(Pos-1);
            }
          }
        }
        // A word directly after ')' or ']' gets an implicit 0, so "(a)b" becomes "(a)0b".
        if (((c>='a' && c<='z') || (c>=(char)224 && c<=(char)254)
                || c==(char)145 || c==(char)146) && (lastChar==')' || lastChar==']')) {
          espressione = espressione.substring(0,i)+"0"+espressione.substring(i);
          i++;
        }
        // Any char outside the accepted letters, brackets, operators, digits, ':' and '~' is
        // rejected here.
        if ((c<'a' || c>'z') && (c<(char)224 || c>(char)254)
               && c!=(char)145 && c!=(char)146
               && c!=' ' && c!='-' && c!='\'' && c!='/' && c!='\\'
               && c!='*' && c!='#'
               && c!='(' && c!=')' && c!='[' && c!=']'
               && c!='|' && (c<'0' || c>'9') && c!=':' && c!='~')
          throw new BibbiaExceptionRicerca(E_SINTASSI*(i+1));
      } // end else i==0
    } // end primo for

    // seconda parte di analisi
    for (int i=0; i<espressione.length(); i++) {
      // This pass expands /, \, * and # terms into parenthesized word alternatives, so
      // trovaOccorrenze sees only plain words. lastChar is set to ')' after each expansion for the
      // final check.
      lastChar = espressione.charAt(i);
      // A '\' term maps the word to its root through getPR, then lists every word of that root
      // through getPdiR and getRP. Each word is followed by '|' and the list is closed by ')'. A
      // word not in the list gives "()".
      if (lastChar=='\\' && i<espressione.length()-1) {
        // tutte le parole con la stessa radice della parola
        String par1 = prossimaParola(espressione,i+1);
        int Pos3 = par1.length();
        int numPar = trovaParRad(par1,1);
        String temp = espressione.substring(i+Pos3+1);
        if (numPar>0) {
          int radice = getPR(numPar);
          String par2 = espressione.substring(0,i) + "(";
          int Pdir = getPdiR(radice);
          // getPdiR packs a root's first position and its extra-entry count as
          // start*2*nParole+count; nbl and Pos4 unpack them, and positions Pos4 to Pos4+nbl are
          // listed. Example: nParole 1000 and Pdir 8003 list positions 4 to 7.
          int nbl = Pdir%(2*getNParole()), Pos4 = Pdir/(2*getNParole()), Pos5;
          for (Pos5=Pos4; Pos5<=Pos4+nbl; Pos5++) {
            par2=par2+trovaParola(0,getRP(Pos5))+"|";
          }
          // i is set to the index of the ')' just added, so scanning resumes after the inserted
          // words.
          i=par2.length();
          espressione=par2+")"+temp;
        }
        else {
          espressione = espressione.substring(0,i)+"()"+temp;
          i++;
        }
        lastChar=')';
      }

      // A '/' term names a root directly: trovaParRad with t 0 looks it up in the root list, and
      // it is expanded the same way as '\'.
      if (lastChar=='/' && i<espressione.length()-1) {
        // tutte le parole della radice indicata
        String tempPar = prossimaParola(espressione,i+1);
        String temp = espressione.substring(i+tempPar.length()+1); // resto
        int radice = trovaParRad(tempPar,0);
        if (radice>0) {
          String par = espressione.substring(0,i) + "(";
          int Pdir = getPdiR(radice);
          int nbl = Pdir%(2*getNParole()), Pos3 = Pdir/(2*getNParole()), Pos4;
          for (Pos4=Pos3; Pos4<=Pos3+nbl; Pos4++) {
            par=par+trovaParola(0,getRP(Pos4))+"|";
          }
          i=par.length();
          espressione=par+")"+temp;
        }
        else {
          espressione = espressione.substring(0,i) + "()" + temp;
          i++;
        }
        lastChar=')';
      }

      // A '*' term collects all words that start with the prefix. Words are cut to the prefix
      // length before comparing, so binary search over the sorted list finds the first word whose
      // start is not below the prefix. max -1 means even the last word sorts below it.
      if (lastChar=='*' && i<espressione.length()-1) {
        // parole inizianti con parola
        String tempPar=prossimaParola(espressione,i+1);
        int Pos3=tempPar.length();
        int max = getNParole();
        int min = 1;
        String par = trovaParola(0,min);
        if (par.length()>tempPar.length()+1)
           par = par.substring(0,tempPar.length()+1);
        if (par.length()>tempPar.length())
           par = par.substring(0,par.length()-1);
        if (par.equals(tempPar)) {
          // trovato primo elemento
          max = 1;
        }
        else {
          par = trovaParola(0,max);
          if (par.length()>tempPar.length()+1)
            par = par.substring(0,tempPar.length()+1);
          if (par.length()>tempPar.length())
            par = par.substring(0,par.length()-1);
          if (par.compareTo(tempPar)<0) max = -1;
          else {
            // ricerca binaria del primo elemento
            int Centro;
            // Moves max down to words at or above the prefix and min up to words below it,
            // stopping when they are adjacent, so max ends as the first candidate.
            do {
              Centro=(min+max)/2;
              par=trovaParola(0,Centro);
              if (par.length()>tempPar.length()+1)
                par = par.substring(0,tempPar.length()+1);
              if (par.length()>tempPar.length())
                par = par.substring(0,par.length()-1);
              if (par.compareTo(tempPar)>=0) max = Centro;
              else min = Centro;
            } while (max-min>1);
          }
        }
        String temp = espressione.substring(i+Pos3+1); // resto
        String par2 = espressione.substring(0,i)+"(";
        if (max>-1) par=trovaParola(0,max);
        while (par.startsWith(tempPar)) {
          par2=par2+par+"|";
          if (max<getNParole()) {
            max++;
            par=trovaParola(0,max);
          }
          else par="\u00FF";
        }
        // With no match only "(" was written, and it becomes "()". Otherwise the final '|' becomes
        // ')'. Example: prefix "ab" over words "abc", "abd" gives "(abc|abd)".
        if (i==par2.length()-1) {
          i=i+1;
          par2=par2+")";
        }
        else {
          i=par2.length()-1;
          par2=par2.substring(0,par2.length()-1)+")";
        }
        espressione=par2+temp;
        lastChar=')';
      }

      // A '#' term scans the whole word list for words containing the text and builds the same
      // form as '*'.
      if (lastChar=='#' && i<espressione.length()-1) {
        // tutte le parole contenenti la parola
        String tempPar=prossimaParola(espressione,i+1);
        String temp = espressione.substring(i+tempPar.length()+1); // resto
        String par2 = espressione.substring(0,i)+"(";
        for (int Pos1=1; Pos1<=getNParole(); Pos1++) {
          String par = trovaParola(0,Pos1);
          if (par.indexOf(tempPar)>-1)
            par2=par2+par+"|";
        }
        if (i==par2.length()-1) {
          i=i+1;
          par2=par2+")";
        }
        else {
          i=par2.length();
          par2=par2.substring(0,par2.length()-1)+")";
        }
        espressione=par2+temp;
        lastChar=')';
      }
    } // seconda parte di analisi

    // The last char examined must close an operand: ')', ']', a word char or a char above 128.
    // Otherwise the error points at the end of the expression.
    if (lastChar!=')' && lastChar!=']' && lastChar!='-' && lastChar!='\'' && (lastChar<'a' || lastChar>'z') && lastChar<=128)
       throw new BibbiaExceptionRicerca(E_SINTASSI*espressione.length());
    // Bracket balance is checked only now because the passes above insert brackets.
    if (parA!=parC)
      throw new BibbiaExceptionRicerca(E_PARENTESI);
    if (parQA==1)
      throw new BibbiaExceptionRicerca(E_PARENTESIQUADRATE);
    return espressione;

  }

  /**
   * Returns the word that starts at iniziaIn: the run of a-z, '-', apostrophe and chars above 128,
   * or "" when the first char is none of these. The digit strings "666", "120" and "12000" are
   * also returned as words, the longer one taking precedence, so "12000x" gives "12000".
   */
  private final String prossimaParola(String e,int iniziaIn) {
    String tempPar = "";
    char c2 = ' ';
    int ContaP = -1;
    do {
      ContaP++;
      if (ContaP!=0) tempPar=tempPar+c2;
      if (iniziaIn+ContaP<e.length())
        c2=e.charAt(iniziaIn+ContaP);
      else c2=(char)0;
    } while ((c2>='a' && c2<='z') || c2=='-' || c2=='\'' || c2>128);
    if (e.length()-iniziaIn>=3) {
      if (e.substring(iniziaIn,iniziaIn+3).equals("666")) {
        tempPar="666";
      }
      if (e.substring(iniziaIn,iniziaIn+3).equals("120")) {
        tempPar="120";
      }
      if (e.length()-iniziaIn>=5 && e.substring(iniziaIn,iniziaIn+5).equals("12000")) {
        tempPar="12000";
      }
    }
    return tempPar;
  }

  /**
   * Binary search for par in the sorted word list (t 1) or root list (t 0), comparing entries in
   * lowercase. Returns the 1-based index when found. Otherwise it returns a negative value: -1
   * when par sorts before the entry at min, else -max. Callers count only positive results as
   * hits.
   */
  private final int trovaParRad(String par,int t) {
    String parModificato, parMax;
    int max, min, Centro;
    if (t==1)
      max = getNParole();
    else
      max = getNRadici();
    min=1;
    int offset = 1-t;
    parMax = "";
    do {
      Centro=(min+max)/2;
      parModificato=trovaParola(offset,Centro).toLowerCase();
      if (par.compareTo(parModificato)<0) max = Centro;
      else min = Centro;
    } while (!par.equals(parModificato) && max-min!=1);

    // The loop can stop with min and max adjacent before Centro lands on the match. So Centro's
    // neighbours, then max and min, are tested before giving up.
    if (!par.equals(parModificato)) {
      if (Centro>1) parMax=trovaParola(offset,Centro-1).toLowerCase();
      if (parMax.equals(par)) {
        parModificato = parMax;
        Centro--;
      }
      else
        if (Centro<(t==1 ? getNParole() : getNRadici())) {
          parMax=trovaParola(offset,Centro+1).toLowerCase();
          if (parMax.equals(par)) {
            parModificato = parMax;
            Centro++;
          }
        }
    }
    if (!par.equals(parModificato))
      if (par.equals(trovaParola(offset,max).toLowerCase()))
        Centro=max;
      else {
        parMax=trovaParola(offset,min).toLowerCase();
        if (par.equals(parMax))
          Centro=min;
        else {
          Centro=-max;
          if (par.compareTo(parMax)<0)
            Centro=-1;
        }
      }
    return Centro;
  }

  // occorrenze è insieme di COPPIE DI CIFRE
  private String eseguiRicerca(String espressione, String ricerca,
                               String parola,boolean Multiple) throws BibbiaExceptionFileCorrotto {

    // trovaOccorrenze returns "count;pairs", and only the pairs of two-char verse codes are used
    // here. totalOcc counts matches, including repeats of the same verse.
    String occorrenze;
    String allOcc;
    occorrenze = trovaOccorrenze(espressione,ricerca,0,0);
    allOcc = occorrenze.substring(occorrenze.indexOf(';')+1);
    int totalOcc = (allOcc.length()/2);
    String r = "";
    String tempref=convVersetti2NaturaleBrano(ricerca,Formato.RIFFORMATO_INTERO);
    if (formato.isNomeAzione()) {
      // The header uses the bundle strings "appare" and "volta" or "volte", singular only for
      // exactly one match. It ends with ":\n\n" when matches exist and something will be printed,
      // and with "." otherwise.
      r = '"'+parola+'"'+" "+restesto.getString("appare")+" "+tempref+" "+totalOcc+" ";
      if (totalOcc==1) r=r+restesto.getString("volta");
      else r=r+restesto.getString("volte");
      if (totalOcc>0) {
        if (formato.getTesto() == Formato.TESTO_NESSUNO &&
            formato.getRiferimentiFormato() == Formato.RIFFORMATO_NESSUNO)
          r=r+".";
        else r=r+":\n\n";
      }
      else r=r+".";
    }

    int k;
    String reference = "";
    for (k=1; k<=totalOcc; k++) {
      // Unless repeats are wanted, k skips pairs equal to the one before. This removes repeats
      // because the lists are kept in ascending verse order, so equal verses sit next to each
      // other.
      if (!Multiple && k>1) {
        while (k<=totalOcc &&
               allOcc.substring(2*k-2,2*k).equals(allOcc.substring(2*k-4,2*k-2)))
          k++;
      }
      if (k<=totalOcc) {
        reference = "";
        try {
          // brano prints each match from a one-verse abbreviated reference. A failure leaves that
          // verse empty instead of stopping the listing.
          reference = brano(convVersetti2Naturale(
                             (allOcc.substring(2*k-2,2*k)),
                             (allOcc.substring(2*k-2,2*k)),Formato.RIFFORMATO_ABBREVIAZIONE));
        } catch (Exception e) {}
        // No separator after the last verse. Otherwise one newline is added if the text already
        // ends with one, else two.
        reference=reference+(k==totalOcc?"":(reference.length()>0 &&
              reference.charAt(reference.length()-1)=='\n'?"\n":"\n\n"));
        r = r+reference;
      }
    }
    return r;

  }

  /**
   * Evaluates a rewritten expression left to right over the ranges in ricerca and returns
   * "n;pairs", where n is the running word count (seeded by maxOcc) and pairs are ascending verse
   * codes. Each step reads an operator (distance digit or ':' with optional '~', '|', or none),
   * then an operand (group, bracketed phrase or word), and combines the operand's list with the
   * list so far. With frase 1 the verses are then rechecked word by word by trovaOccorrenzeFrase.
   */
  private String trovaOccorrenze(String espressione, String ricerca, int frase, int maxOcc)
            throws BibbiaExceptionFileCorrotto {

    String occ1;
    String occ2 = "";
    String occTemp = "";
    String tipoOccRic1;
    int parQuad = 0, parPari = 0;
    int occNum = maxOcc;
    String espr = espressione+'\177'; // carattere di fine espressione
    char e;
    int Pos1 = 0, Pos2 = 0;

    // cerca un'espressione
    do {
      occTemp = "";
      // An expression holding only the terminator stops at once with an empty list.
      if (espr.equals("\177")) break;
      e = espr.charAt(0);
      // A leading '~' means a negated distance 0, so "~b" is read as "0~b".
      if (e=='~') {
        e='0';
        espr = '0'+espr;
      }
      if (e>='0' && e<='9' || e==':') {
        // A digit followed by another digit is not taken as an operator, so this step acts as
        // "first" and replaces the list so far.
        if (espr.charAt(1)>='0' && espr.charAt(1)<='9') {
           tipoOccRic1 = "first";
        }
        else {
          tipoOccRic1 = espr.substring(0,1);
          // ':' counts as distance 0 here. The phrase check later reads it as "p", meaning the
          // rest of the verse.
          if (tipoOccRic1.equals(":")) tipoOccRic1="0";
          espr = espr.substring(1);
          if (espr.charAt(0)=='~') {
            tipoOccRic1 = tipoOccRic1+"n";
            espr = espr.substring(1);
          }
        }
      }
      else
        if (e=='|') {
          tipoOccRic1="or";
          espr = espr.substring(1);
        }
        else {
          tipoOccRic1="first";
        }
      e=espr.charAt(0);
      // Finds the ')' that matches the '(' at index 0 by counting nesting, then evaluates the
      // group recursively, carrying the word count through.
      if (e=='(') {
        parQuad=0;
        parPari=0;
        do {
          parQuad++;
          if (espr.charAt(parQuad)==')') parPari--;
          if (espr.charAt(parQuad)=='(') parPari++;
        } while (parPari!=-1);
        String temp = trovaOccorrenze(espr.substring(1,parQuad),ricerca,0,occNum);
        occNum = stringa2Int(temp.substring(0,temp.indexOf(';')),0);
        occTemp = temp.substring(temp.indexOf(';')+1);
        espr = espr.substring(parQuad+1);
      }
      else if (e=='[') {
          // A phrase runs to the first ']', since analizzaEspressione allows no nested '['. It is
          // evaluated with frase 1 and a fresh word count.
          parQuad = espr.indexOf(']');
          String temp = trovaOccorrenze(espr.substring(1,parQuad),ricerca,1,0);
          occNum = stringa2Int(temp.substring(0,temp.indexOf(';')),0);
          occTemp = temp.substring(temp.indexOf(';')+1);
          espr = espr.substring(parQuad+1);
        }
        else {
          String tempPar = prossimaParola(espr, 0);
          int Pos3 = tempPar.length();
          int numPar = trovaParRad(tempPar,1);
          occTemp = "";
          // A word not found contributes an empty list but still adds to the word count.
          if (numPar>0) occTemp = elencaOccorrenze(numPar,ricerca);
          espr = espr.substring(Pos3);
          occNum++;
        }
      // "first" replaces the list so far with the operand's list.
      if (tipoOccRic1.charAt(0)=='f') {
        occ2 = occTemp;
        continue;
      }
      // Distance n keeps each verse a of the list so far that has some operand verse b with a-n <=
      // b <= a+n. With the "n" suffix it keeps the verses that have none. Both lists are
      // ascending, so one two-pointer pass suffices. Example with n 2: list 10, 20 and operand 12
      // give 10, or 20 when negated.
      if (tipoOccRic1.charAt(0)>='0' && tipoOccRic1.charAt(0)<='9') {
        // Inside a phrase, negated terms are skipped here and left to prossimaParolaFrase.
        if (frase!=0 && tipoOccRic1.length()!=1) continue;
        Pos1=1;
        Pos2=1;
        occ1="";
        while (Pos2<=occ2.length()/2 && Pos1<=occTemp.length()/2) {
          long a = val2(occ2.substring(2*Pos2-2,2*Pos2));
          long b = val2(occTemp.substring(2*Pos1-2,2*Pos1));
          // Only the first char is read as the distance, so distances run from 0 to 9.
          if (b<a-stringa2Int(tipoOccRic1.substring(0,1),0)) {
            Pos1++; // prossimo occ
          }
          else if (b>a+stringa2Int(tipoOccRic1.substring(0,1),0)) {
            if (tipoOccRic1.length()>1 && frase==0)
              occ1 = occ1+occ2.substring(2*Pos2-2,2*Pos2);
            Pos2++;
          }
          else {
            if (tipoOccRic1.length()==1)
              occ1 = occ1+occ2.substring(2*Pos2-2,2*Pos2);
            Pos2++;
          }
        }
        if (tipoOccRic1.length()>1 && Pos2<=occ2.length()/2)
          occ1=occ1+occ2.substring(2*Pos2-2);
        occ2=occ1;
        continue;
      }
      // '|' merges the two ascending lists and keeps equal verses from both, the operand's first.
      if (tipoOccRic1.charAt(0)=='o') {
        Pos1=1;
        Pos2=1;
        occ1="";
        while (Pos2<=occ2.length()/2 && Pos1<=occTemp.length()/2) {
          if (val2(occTemp.substring(2*Pos1-2,2*Pos1))<=
              val2(occ2.substring(2*Pos2-2,2*Pos2))) {
            occ1=occ1+occTemp.substring(2*Pos1-2,2*Pos1);
            Pos1++; // prossimo occorrenza
          }
          else {
            occ1=occ1+occ2.substring(2*Pos2-2,2*Pos2);
            Pos2++;
          }
        }
        if (Pos1<=occTemp.length()/2)
          occ1=occ1+occTemp.substring(2*Pos1-2);
        if (Pos2<=occ2.length()/2)
          occ1=occ1+occ2.substring(2*Pos2-2);
        occ2=occ1;
        continue;
      }
    } while (!espr.equals("\177")); // fine ciclo con espressione
    // cerca una serie di parole
    if (frase==1) {
      // For a phrase, operators and words are read again from the expression text, skipping
      // parentheses. Each word gets one slot: a digit, or "p" for ':', either with "n" for '~';
      // "or" for '|'; or "first".
      if (occ2.length()>0) {
        String[] tipoOccRic = new String[occNum];
        String[] sPar = new String[occNum];

        for (int i = 1; i<=occNum; i++) {
          tipoOccRic[i-1]="";
          do {
            if (espressione.charAt(0)=='(' || espressione.charAt(0)==')')
              espressione = espressione.substring(1);
            else
              break;
          } while (true);
          switch (espressione.charAt(0)) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case ':':
              tipoOccRic[i-1] = espressione.substring(0,1);
              if (espressione.charAt(0)==':') tipoOccRic[i-1]="p";
              espressione = espressione.substring(1);
              if (espressione.charAt(0)=='~') {
                tipoOccRic[i-1] = tipoOccRic[i-1]+"n";
                espressione = espressione.substring(1);
              }
              break;
            case '|':
              tipoOccRic[i-1] = "or";
              espressione = espressione.substring(1);
              break;
            default:
              tipoOccRic[i-1] = "first";
          }
          do {
            if (espressione.length()>0 &&
              (espressione.charAt(0)=='(' || espressione.charAt(0)==')'))
              espressione = espressione.substring(1);
            else
              break;
          } while (true);
          sPar[i-1] = prossimaParola(espressione,0);
          espressione = espressione.substring(sPar[i-1].length());
        } // fine ciclo for
        // Only verses already in occ2 are rescanned, so the phrase check can filter verses but
        // never adds any.
        occ2 = trovaOccorrenzeFrase(occ2, occNum, tipoOccRic, sPar);
      } // fine cerca una serie di parole
    }

    return ""+occNum+";"+occ2;

  }

  /**
   * Keeps each verse of occ where the phrase's word slots occur in order within their distances.
   * Words are read from bibbia.bin after trovareVersetto positions fBibB. The first group is slot
   * 0 plus any "or" slots after it, and its first match anchors the check of the remaining groups
   * by prossimaParolaFrase.
   */
  private String trovaOccorrenzeFrase(String occ, int OccNum, String[] tipoOccRic, String[] sPar) throws BibbiaExceptionFileCorrotto {

    int bytePunt, eq, numPar, offsetPunt;
    String occTemp, r = "";
    String occCorr = ""; // versetto dell'occorrenza precedente
    int Pos2 = 0; // parole già lette nel versetto corrente
    for (int k=1; k<=occ.length()/2; k++) {
      trovareVersetto(occ.substring(2*k-2,2*k));

      int i;
      // i becomes the size of the first group: 1 plus the "or" slots right after slot 0, or OccNum
      // when every slot is an alternative.
      if (OccNum!=1) {
        i=0;
        do {
          i++;
        } while (tipoOccRic[i].equals("or") && i!=OccNum-1); // fine ricerca di or
        if (i==OccNum-1 && tipoOccRic[OccNum-1].equals("or"))
          i=OccNum;
      }
      else i=1;

      // A verse listed again resumes after the Pos2 words already read in it, so the next anchor
      // in that verse is tried.
      if (occCorr.equals(occ.substring(2*k-2,2*k))) {
        // salta le parole già esaminate nello stesso versetto
        for (int Pos1 = 1; Pos1<=Pos2; Pos1++) {
          try {
            bytePunt=fBibB.leggereChar();
            bytePunt=fBibB.leggereChar();
            bytePunt=fBibB.leggereChar();
            while (bytePunt==0) bytePunt=fBibB.leggereChar();
          } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
        }
      }
      else Pos2 = 0;
      eq = 0;
      // Reads word records until one matches a word of the first group. Pos2 counts the words read
      // in this verse.
      do {
        try {
          numPar=fBibB.leggereChar();
          numPar=256*numPar+fBibB.leggereChar();
          bytePunt=fBibB.leggereChar();
          for (offsetPunt=0; bytePunt==0; offsetPunt+=255) bytePunt=fBibB.leggereChar();
        } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
        occTemp = trovaParola(0,numPar);
        Pos2++;
        for (int Pos1=1; Pos1<=i; Pos1++) {
          if (sPar[Pos1-1].equals(occTemp)) eq=1;
        }
      } while (eq!=1);
      // With more groups the match must still be confirmed after the anchor. offsetPunt+bytePunt
      // is the anchor's punctuation, which is checked for a verse end.
      if (i<OccNum) eq=prossimaParolaFrase(i,OccNum,tipoOccRic,sPar,offsetPunt+bytePunt);
      if (eq==1)
        r = r+occ.substring(2*k-2,2*k);
      occCorr = occ.substring(2*k-2,2*k);
    }

    return r;

  }

  /**
   * Checks the alternative group starting at i among the following words of the verse. A digit n
   * allows up to n+1 words ("0" is the next word only), while "p" allows the rest of the verse.
   * Char 13 in the punctuation stops the check at the end of the verse, starting from ultimaPunt,
   * the punctuation of the word just matched.
   */
  private int prossimaParolaFrase(int i, int OccNum, String[] tipoOccRic, String[] sPar, int ultimaPunt) throws BibbiaExceptionFileCorrotto {

    int nPar;
    // nPar is the size of the group at i: slot i plus the "or" slots that follow it.
    if (OccNum!=i+1) {
      nPar=0;
      do {
        nPar++;
      } while (tipoOccRic[i+nPar].equals("or") && nPar+i!=OccNum-1); // fine ricerca di or
      if (nPar+i==OccNum-1 && tipoOccRic[OccNum-1].equals("or"))
        nPar=OccNum-i;
    }
    else nPar=1;

    int r = 0, Pos2 = 0;
    // r holds the state: 0 searching, 3 searching for a negated slot, 1 matched, 2 a negated slot
    // matched. The final r%2 turns 1 and 3 into success, so a negated slot succeeds only when its
    // word is absent from the window.
    if (tipoOccRic[i].length()==2) r=3;
    while (punt[ultimaPunt].indexOf(13)==-1 && r!=1 && r!=2 &&
           (tipoOccRic[i].equals("p") || Pos2!=stringa2Int(tipoOccRic[i].substring(0,1),0)+1)) {
      int numPar, bytePunt, offsetPunt;
      try {
        numPar = 256*fBibB.leggereChar()+fBibB.leggereChar();
        bytePunt = fBibB.leggereChar();
        offsetPunt = 0;
        while (bytePunt==0) {
          bytePunt = fBibB.leggereChar();
          offsetPunt += 255;
        }
      } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
      ultimaPunt = bytePunt+offsetPunt;
      String temp = trovaParola(0,numPar);
      Pos2++;
      for (int Pos1=1; Pos1<=nPar; Pos1++) {
        if (sPar[Pos1+i-1].equals(temp)) {
          r=1;
          if (tipoOccRic[i].length()==2) r=2;
          if (r==1 && i+nPar<OccNum) {
            // After a match the rest of the phrase is checked recursively, and fBibB is moved
            // back. If the continuation fails, this group keeps searching the later words.
            long pos = fBibB.posizione();
            r=prossimaParolaFrase(i+nPar,OccNum,tipoOccRic,sPar,ultimaPunt);
            fBibB.spostareAssoluto(pos);
          }
          Pos1=nPar;
        }
      }
    }
    return r%2;

  }


  private final String elencaOccorrenze(int numPar, String occOld) throws BibbiaExceptionFileCorrotto {

    String occ = "";
    // Concatenates the matches for each four-char range of occOld, in the order of the ranges.
    for (int Pos1 = 0; Pos1<occOld.length(); Pos1=Pos1+4) {
      occ = occ+elencaOccorrenze4(numPar, occOld.substring(Pos1,Pos1+4));
    }
    return occ;

  }
  // trova occorrenze di una parola fra due versetti; par è indice della parola,
  // rifers contiene il versetto iniziale e quello finale
  private final String elencaOccorrenze4(int par, String rifers) throws BibbiaExceptionFileCorrotto {

    String rifA = rifers.substring(0,2);
    String rifB = rifers.substring(rifers.length()-2);
    String trovato = "";
    // nvoltep.bin holds running totals of occurrences per word, so the word's entries in posti.bin
    // are par1+1 to par2. Example: totals 4 and 9 for words n-1 and n give entries 5 to 9.
    int par2 = getIndiceParola(par);
    int par1 = getIndiceParola(par-1);
    par = par2;
    String tabOcc = "";
    // The all-space template only sets the length, two bytes per entry, so getOccorrenze reads the
    // word's whole table in one call.
    for (int k=1; k<=2*(par-par1); k++) tabOcc=tabOcc+" ";
    tabOcc = getOccorrenze(par1+1,0,tabOcc,"");
    // A single entry is returned only when it lies inside rifA..rifB.
    if (par-par1==1) {
       if (val2(tabOcc)>=val2(rifA) && val2(tabOcc)<=val2(rifB))
         trovato=tabOcc;
       return trovato;
    }
    String tabOccTemp = "  ";
    int min = par1+1, max = par;
    // If even the last entry comes before rifA, nothing matches.
    tabOccTemp = getOccorrenze(max,par1+1,tabOccTemp,tabOcc);
    // controlla se occorrenza è prima o dopo
    if (val2(tabOccTemp)<val2(rifA)) return trovato;
    tabOccTemp = getOccorrenze(min,par1+1,tabOccTemp,tabOcc);
    // controlla se occorrenza è prima o dopo
    if (val2(tabOccTemp)<val2(rifA)) {
      // ricerca binaria rifA
      int Centro;
      // Binary search that keeps max at an entry not before rifA. It ends with min and max
      // adjacent, so max is the first entry at or after rifA.
      do {
        Centro=(min+max)/2;
        tabOccTemp = getOccorrenze(Centro,par1+1,tabOccTemp,tabOcc);
        if (val2(tabOccTemp)>=val2(rifA)) max = Centro;
        else min = Centro;
      } while (max-min>1);
      min = max;
    }
    int max2 = par;
    int min2 = min;
    // If the first kept entry is already past rifB, nothing matches. Otherwise a second search
    // finds the last entry not past rifB.
    tabOccTemp = getOccorrenze(min,par1+1,tabOccTemp,tabOcc);
    // controlla se occorrenza è dopo o prima
    if (val2(tabOccTemp)>val2(rifB)) return trovato;
    tabOccTemp = getOccorrenze(max2,par1+1,tabOccTemp,tabOcc);
    // controlla se occorrenza è dopo o prima
    if (val2(tabOccTemp)>val2(rifB)) {
      // ricerca binaria rifB
      int Centro;
      // Keeps max2 at an entry past rifB and min at one not past it. Afterwards max2 takes the
      // last entry in range and min returns to the first.
      do {
        Centro=(min+max2)/2;
        tabOccTemp = getOccorrenze(Centro,par1+1,tabOccTemp,tabOcc);
        if (val2(tabOccTemp)>val2(rifB)) max2 = Centro;
        else min = Centro;
      } while (max2-min>1);
      max2 = min;
      min = min2;
    }
    // Entry e of the cached table occupies chars 2*(e-par1)-2 and 2*(e-par1)-1, so this substring
    // covers entries min to max2.
    return tabOcc.substring(2*(min-par1)-2,2*(max2-par1));

  }

  private final int getIndiceParola(int numPar) throws BibbiaExceptionFileCorrotto {
    // Word 0 has a running total of 0, and word n's total is entry n of nvoltep.bin, three bytes
    // long.
    if (numPar==0) return 0;
    byte[] temp = new byte[3];
    fNVP.spostareAssoluto(numPar*3-3);
    fNVP.leggereArray(temp);
    return val3(""+(char)temp[0]+(char)temp[1]+(char)temp[2]);
  }

  // con tabC vuota legge da file tanti byte quanto è lunga modello
  private final String getOccorrenze(int Posz, int base, String modello, String tabC)
     throws BibbiaExceptionFileCorrotto {

    byte[] b;
    String tabOccVersi;
    int len;
    // With a cached table, the pair at Posz relative to base is taken from it. Otherwise len bytes
    // are read from entry Posz, or 2 when modello is empty.
    if (!tabC.equals(""))
      tabOccVersi = tabC.substring(2*(Posz-base),2*(Posz-base)+2);
    else {
      fPos.spostareAssoluto(2*Posz-2);
      len = modello.length();
      if (len==0) len=2;
      b = new byte[len];
      fPos.leggereArray(b);
      tabOccVersi = "";
      for (int xj=0; xj<len; xj++) {
        // Other bytes are cast to char, so negative bytes become chars above 65407, which a256
        // maps back. Example: byte -56 becomes char 65480, which a256 reads as 200.
        if (b[xj]==0) tabOccVersi = tabOccVersi+'\0';
        else tabOccVersi = tabOccVersi+(char)b[xj];
      }
    }

    return tabOccVersi;

  }


  /**
   * Parses a natural reference such as "nm 3:4-6, 8; bk 2" into concatenated four-char ranges,
   * each a start and end absolute verse. Pieces that fail to parse or run backwards are dropped,
   * and "" means nothing was parsed.
   */
  private final String convNaturale2Versetti(String rifNaturale) {

    String ultimoLibro = "", temp = "", rifers = "", librino = "";
    int posSep;

    rifNaturale = rifNaturale.trim().toLowerCase();
    if (rifNaturale.equals("")) return "";
    // A '.' with no digit 1-9 between index 1 and itself counts as an abbreviation point and is
    // removed. So "nm.3:4" becomes "nm3:4", while in "nm 3.4" the '.' stays as a separator.
    if (rifNaturale.indexOf(".")>0) {
      boolean sostituire = true;
      for (int xj=1; xj<rifNaturale.indexOf("."); xj++)
        if (rifNaturale.charAt(xj)>='1' && rifNaturale.charAt(xj)<='9') {
          sostituire = false;
          break;
        }
      if (sostituire)
        rifNaturale = rifNaturale.substring(0,rifNaturale.indexOf("."))+
                      rifNaturale.substring(rifNaturale.indexOf(".")+1);
    }

    // In comma style without ':', ',' becomes the chapter separator ':' and '.' the list separator
    // ','. Each ';' part that is a bare chapter number gets ":1-200", and the ';' becomes ','.
    // Example: "nm 3,4.6; 5" becomes "nm 3:4,6, 5:1-200".
    if (formato.getRiferimentiTipo()==Formato.RIFTIPO_VIRGOLA && rifNaturale.indexOf(":")==-1) {
    // con tipo 2 capitolo e versetto sono separati dalla virgola
    rifNaturale=rifNaturale.replace(',',':').replace('.',',');
    int Pos=rifNaturale.indexOf(";")+1;
    while (Pos>0) {
      while (Pos<rifNaturale.length() && (rifNaturale.charAt(Pos)>='0' &&
           rifNaturale.charAt(Pos)<='9' || rifNaturale.charAt(Pos)==' '))
        Pos++;
      if (!(Pos<rifNaturale.length() && (rifNaturale.charAt(Pos)==':' ||
            rifNaturale.charAt(Pos)=='.' || rifNaturale.charAt(Pos)>='a' &&
            rifNaturale.charAt(Pos)<='z' || rifNaturale.charAt(Pos)>=128))) {
              rifNaturale = rifNaturale.substring(0,Pos) + ":1-200" + rifNaturale.substring(Pos);
            }
      rifNaturale=rifNaturale.substring(0,rifNaturale.indexOf(";"))+","+rifNaturale.substring(rifNaturale.indexOf(";")+1);
      Pos=rifNaturale.indexOf(";")+1;
    }
    }
    int ultimoCap = 0;
    int inRange = 0; // -1 dopo la prima parte di un intervallo
    int rangeTrovato = 0;
    boolean numeroCapVers = false;
    String rifersPrec = "";
    do {
      // Each piece ends at the first ',', ';' or '-', and a '-' marks the piece as the start of a
      // range.
      posSep=rifNaturale.indexOf(",");
      if (posSep==-1 || rifNaturale.indexOf(";")<posSep && rifNaturale.indexOf(";")>-1) posSep=rifNaturale.indexOf(";");
      if (posSep==-1 || rifNaturale.indexOf("-")<posSep && rifNaturale.indexOf("-")>-1) {
        posSep=rifNaturale.indexOf("-");
        if (posSep>-1) rangeTrovato=1;
      }
      if (posSep==-1) {
        librino = rifNaturale;
        rifNaturale = "";
      }
      else {
        librino = rifNaturale.substring(0, posSep);
        rifNaturale = rifNaturale.substring(posSep+1);
      }
      rifNaturale = rifNaturale.trim();
      // prima check
      rifers=convRifVersetto2Versetto(librino, 1-inRange);

      // A range end (inRange -1) is parsed with remember 2, so a missing chapter or verse means
      // the last one; other pieces use remember 1, the first. A piece not starting with a letter
      // takes the last book and, unless it has ':' or '.' or follows a bare chapter, the last
      // chapter. Example: in "nm 3:4,6" the piece "6" becomes the book's abbreviation plus "3:6".
      if (rifers.equals("") && (!librino.equals("") && ((librino.charAt(0)<'a' ||
                                 librino.charAt(0)>'z')))) {
        if (librino.indexOf(":")==-1 && librino.indexOf(".")==-1 && !numeroCapVers)
          librino = "" + ultimoCap + ":" + librino;
        librino = ultimoLibro+librino;
        rifers=convRifVersetto2Versetto(librino,1-inRange);
      }
      numeroCapVers = false;

      if (!rifers.equals("")) {
        String lcv = convVersetti2LCV(rifers);
        // A piece without ':' or '.' names a whole chapter or book. Before '-' and a bare number,
        // that number gets this book's abbreviation, so "nm 3-5" spans chapters 3 to 5. On its
        // own, the piece is queued again after ';', so it becomes a range from its first verse to
        // its last.
        if (librino.indexOf(":")==-1 && librino.indexOf(".")==-1) {
          numeroCapVers = true;
          if (rangeTrovato!=0) {
            if (!rifNaturale.equals("") && (rifNaturale.charAt(0)<'a' || rifNaturale.charAt(0)>'z') &&
                (rifNaturale.length()==1 || rifNaturale.charAt(1)<'a' ||
                 rifNaturale.charAt(1)>'z')) rifNaturale=libriAbb[lcv.charAt(0)-1]+rifNaturale;
          }
          else if (inRange==0) {
            rangeTrovato=1;
            rifNaturale = librino+";"+rifNaturale;
          }
        }
        ultimoLibro = libriAbb[lcv.charAt(0)-1];
        ultimoCap = lcv.charAt(1);
      }

      // The second half of a range is joined to the saved first half. A range start is saved, and
      // a single verse is doubled, so each result is a four-char start-end pair.
      if (inRange==-1) {
        rifers=rifersPrec+rifers;
        inRange=0;
      }
      else if (rangeTrovato!=0) {
        inRange=-1;
        rifersPrec=rifers;
        rangeTrovato=0;
      }
      else rifers = rifers+rifers;

      // Only complete pairs whose start is not after their end are kept, so a failed or reversed
      // piece is skipped without error.
      if (rifers.length()==4 && val2(rifers.substring(0,2))<=val2(rifers.substring(rifers.length()-2)))
        temp = temp + rifers;

    } while (!rifNaturale.equals(""));
    return temp;

  }

  /**
   * Parses one piece "[1-3]book[chapter[:verse]]" into a two-char absolute verse code, or returns
   * "" when no book matches. remember decides missing parts: 1 gives chapter 1 and verse 1, 2
   * gives the last chapter and its last verse.
   */
  private final String convRifVersetto2Versetto(String riferimento, int remember) {

    String numLibro = "", libro, resto = "";
    int cap = 0, vers = 0;

    riferimento = riferimento.toLowerCase().trim();
    // numero davanti al nome del libro
    if (riferimento.length()>0 && riferimento.charAt(0)>='1' && riferimento.charAt(0)<='3') {
      // A leading 1, 2 or 3 is split off and then prefixed to the book text, so "1 nm 2" and "1nm
      // 2" both look up "1nm".
      numLibro = riferimento.substring(0,1);
      riferimento = riferimento.substring(1).trim();
    }
    if (riferimento.equals("")) return "";

    // Chars at or above 'a', '+' and '*' form the book part. If the scan reaches the last char and
    // that char is a letter, the whole piece is a book name.
    int Pos=-1;
    do {
      Pos=Pos+1;
    } while ((riferimento.charAt(Pos)>='a' || riferimento.charAt(Pos)=='+'
              || riferimento.charAt(Pos)=='*') && Pos<riferimento.length()-1);
    if (Pos==riferimento.length()-1 && (riferimento.charAt(riferimento.length()-1)>='a' &&
              riferimento.charAt(riferimento.length()-1)<='z' ||
              riferimento.charAt(riferimento.length()-1)>=224))
      libro = numLibro+riferimento;
    else {
      libro = numLibro+riferimento.substring(0,Pos);
      resto = riferimento.substring(Pos).trim();
      String c2 = "";
      for (int Pos1=0; Pos1<resto.length() && resto.charAt(Pos1)>='0' && resto.charAt(Pos1)<='9'; Pos1++)
        c2=c2+resto.charAt(Pos1);
      if (!c2.equals("")) cap = stringa2Int(c2,0);
    }

    if (!resto.equals("")) {
      int Pos2 = resto.indexOf(':');
      // The verse follows the first ':' or '.', or in comma style an earlier ','. Only its leading
      // digits count.
      if (Pos2==-1 || resto.indexOf('.')<Pos2 && resto.indexOf('.')>-1) Pos2=resto.indexOf('.');
      if (formato.getRiferimentiTipo()==Formato.RIFTIPO_VIRGOLA && (Pos2==-1 ||
          resto.indexOf(',')<Pos2 && resto.indexOf(',')>-1)) Pos2=resto.indexOf(',');
      String temp1;
      if (Pos2==-1) temp1="";
      else temp1 = resto.substring(Pos2+1);
      String c2 = "";
      for (int Pos1=0; Pos1<temp1.length() && temp1.charAt(Pos1)>='0' && temp1.charAt(Pos1)<='9'; Pos1++)
        c2=c2+temp1.charAt(Pos1);
      vers = 0;
      if (!c2.equals("")) vers = stringa2Int(c2,0);
    }

    String lcv = "";
    int lib = -1;
    int PosLib;
    // The longest prefix of libro found in libriHash picks the book, so "nmx" still matches a key
    // "nm". Hash values are zero-based, while lib is one-based.
    for (PosLib = libro.length()-1; PosLib>=0; PosLib--)
      if (libriHash.containsKey(libro.substring(0,PosLib+1))) {
        lib = ((Integer)libriHash.get(libro.substring(0,PosLib+1))).intValue()+1;
        break;
      }
    if (PosLib>-1) {
      lcv = ""+((char)lib);
      if (lib>nLibri) lcv=""; 
      else if (getNCapitoli(lib)==1 && vers==0) {
        // In a one-chapter book a lone number is the verse, so "xy 5" becomes chapter 1, verse 5.
        vers=cap;
        cap=1;
      }
    } // fine controllo libro

    if (!lcv.equals("")) {
      if (lib<=nLibri && getNCapitoli(lib)!=0) {
        // A chapter past the end clamps to the last chapter with verse 999, which the verse clamp
        // below turns into that chapter's last verse. Example: chapter 200 of a 50-chapter book
        // gives chapter 50, last verse.
        if (cap>getNCapitoli(lib)) {
          cap=getNCapitoli(lib);
          vers=999;
        }
        if (cap==0) {
          // A book alone gives 1:1 with remember 1, or its last verse with remember 2. With any
          // other value lcv keeps only the book char, which convLCV2Versetti turns into "".
          if (remember==1) lcv=lcv+(char)(1)+(char)(1);
          else if (remember==2) {
            int nCap = getNCapitoli(lib);
            lcv=lcv+(char)(nCap)+(char)(getNVersetti(lib,nCap));
          }
        }
        else {
          String temp = lcv+(char)cap;
          int nVers = getNVersetti(lib,cap);
          if (vers>nVers) vers=nVers;
          if (vers==0) {
            if (remember==1) vers=1;
            else if (remember==2) vers=nVers;
          }
          lcv=temp+(char)(vers);
        }
      }
      else lcv = "";
    }
    return convLCV2Versetti(lcv);

  }

  /**
   * Decodes each two-char absolute verse number into three chars: book, chapter within the book,
   * and verse within the chapter. Example with libriFine {0,2,5} and capitoliFine {0,10,15}: verse
   * 12 reaches chapter Pos 2 (the first total of at least 12) and book 1, giving chapter 2, verse
   * 12-10 = 2.
   */
  private final String convVersetti2LCV(String versi) {

    int nVers, k, cap = 0, lib = 0;
    int Pos=0;
    String s = "";
    for (k=1; k<=versi.length()/2; k++) {
      nVers = val2(versi.substring(2*k-2,2*k));
      do {
        Pos++;
      } while (capitoliFine[Pos]<nVers);
      do {
        lib++;
      } while (libriFine[lib]<Pos);
      s = s + (char)(lib) + (char)(Pos-libriFine[lib-1]) +
                (char)(nVers-capitoliFine[Pos-1]);
    }
    return s;

  }

  /**
   * Reverses convVersetti2LCV for each three-char group: absolute verse = verse + verses before
   * the chapter, split into a high and a low char. Example: book 1, chapter 2, verse 2 with
   * capitoliFine {0,10,...} gives 12, chars 0 and 12. A trailing group shorter than three chars is
   * ignored.
   */
  private final String convLCV2Versetti(String s) {

    int k, nVers, lib, cap, vers;
    String r = "";
    for (k=3; k<=s.length(); k+=3) {
      lib = s.charAt(k-3);
      cap = s.charAt(k-2);
      vers = s.charAt(k-1);
      nVers = vers+capitoliFine[libriFine[lib-1]+cap-1];
      r = r + (char)(nVers/256) + (char)(nVers%256);
    }
    return r;

  }

  private final int val2(String s) {

    // Big-endian: two chars give 256*high+low after a256, e.g. chars 1 and 44 give 300. Shorter
    // strings give 0.
    if (s.length()>1) return 256*a256(s.charAt(0))+a256(s.charAt(1));
    return 0;

  }

  private final int val3(String s) {

    // Three chars give 65536*a+256*b+c after a256, e.g. 1, 0, 2 gives 65538. Shorter strings give
    // 0.
    if (s.length()>2)
      return 65536*a256(s.charAt(0))+256*a256(s.charAt(1))+a256(s.charAt(2));
    return 0;

  }

  private final char a256(char c) {
    // riporta i byte con segno nell'intervallo 0-255
    if (c<0 && c>-128) c+= 256;
    // A negative byte cast straight to char lands at 65408 or above; subtracting 65536 and adding
    // 256 restores 128-255, e.g. 65535 becomes 255.
    if (c>30000) c = (char)(c-65536+256);
    return c;
  }

  private final int stringa2Int(String s, int predefinito) {
    try {
      // Any text that is not a valid integer yields predefinito.
      return Integer.valueOf(s).intValue();
    } catch (Exception e) {
      return predefinito;
    }
  }

  /**
   * Returns word numero (tipo 0) from paroleStringa using wind, or root numero (tipo 1) from
   * radici.lst using radici.ind. Any failure, such as a number out of range, returns "".
   */
  private final String trovaParola(int tipo, int numero) {

    String r = "";
    try {
      if (tipo==1) {
        int k=0;
        int k2=0;
        // radici.ind holds two-byte end offsets: root n spans from entry n-1 to entry n, and root
        // 1 starts at 0.
        if (numero>1) {
          fRadI.spostareAssoluto(numero*2-4);
          k=256*fRadI.leggereChar()+fRadI.leggereChar();
          k2=256*fRadI.leggereChar()+fRadI.leggereChar();
          // Two bytes hold at most 65535, so 65536 is added for later roots: always past root
          // 10000, and past root 8000 when the stored value is below 32000.
          if ((numero>8000 && k<32000) || numero>10000) k+=65536;
          if ((numero>8000 && k2<32000) || numero>10000) k2+=65536;
        }
        else {
          fRadI.spostareAssoluto(0);
          k2=256*fRadI.leggereChar()+fRadI.leggereChar();
        }
        byte[] b = new byte[k2-k];
        fRadL.spostareAssoluto(k);
        fRadL.leggereArray(b);
        r = new String(b,"ISO-8859-1");
      }
      else {
        // Entry numero-1 is where the word starts and entry numero where it ends, e.g. word 1 runs
        // from offset 0 to the first stored offset.
        int k=val3(""+(char)wind[0][numero-1]+(char)wind[1][numero-1]+
                     (char)wind[2][numero-1]);
        int k3=val3(""+(char)wind[0][numero]+(char)wind[1][numero]+
                     (char)wind[2][numero]);
        r = paroleStringa.substring(k,k3);
      }
    } catch (Exception e) { }
    return r;

  }

  private int getPR(int Posz) throws BibbiaExceptionFileCorrotto {
    int k = 0;
    try {
      // pararad.bin holds a two-byte root number per word, at offset 2*Posz-2.
      fPR.spostareAssoluto(2*Posz-2);
      k=fPR.leggereChar();
      k=256*k+fPR.leggereChar();
    } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
    return k;
  }

  private int getRP(int Posz) throws BibbiaExceptionFileCorrotto {
    int k = 0;
    try {
      // radapar.bin holds a two-byte word number per position, with the words of each root in one
      // contiguous run as read by getPdiR.
      fRP.spostareAssoluto(2*Posz-2);
      k=fRP.leggereChar();
      k=256*k+fRP.leggereChar();
    } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
    return k;
  }

  private int getPdiR(int Posz) throws BibbiaExceptionFileCorrotto {
    int k2=0, k=0;
    try {
      // nvolter.bin holds two-byte running ends per root, so root Posz covers positions k
      // (previous end plus 1, or 1 for the first root) up to its own end. Both are packed as
      // k*2*nParole + (end-k). Example: ends 3 and 7 with nParole 1000 give 8003 for root 2.
      if (Posz>1) {
        fNVR.spostareAssoluto(Posz*2-4);
        k=256*fNVR.leggereChar()+fNVR.leggereChar()+1;
      }
      else {
        k=1;
        fNVR.spostareAssoluto(0);
      }
      k2=256*fNVR.leggereChar()+fNVR.leggereChar()-k;
    } catch (Exception e) { throw new BibbiaExceptionFileCorrotto(); }
    return k*getNParole()*2+k2;
  }

  /** Restituisce il numero di parole nel testo */
  public int getNParole() { return nParole; }
  /** Restituisce il numero di radici nel testo */
  public int getNRadici() { return nRadici; }
  /** Restituisce il numero di libri */
  public int getNLibri() { return nLibri; }
  /** Restituisce il numero di capitoli di un certo libro */
  public int getNCapitoli(int lib) {
    // Difference of running totals, or 0 for books outside 1..nLibri. With libriFine {0,2,5}, book
    // 2 has 3 chapters.
    if (lib>0 && lib<=nLibri)
      return libriFine[lib]-libriFine[lib-1];
    return 0;
  }
  /** Restituisce il numero di versetti di un certo capitolo */
  public int getNVersetti(int lib, int cap) {
    // Chapter cap of book lib is global chapter libriFine[lib-1]+cap. Example: capitoliFine
    // {0,10,15} gives book 1, chapter 2 as 15-10 = 5 verses.
    if (lib>0 && lib<=nLibri && cap>0 && cap<=getNCapitoli(lib))
      return capitoliFine[libriFine[lib-1]+cap]-capitoliFine[libriFine[lib-1]+cap-1];
    else return 0;
  }

  /** Imposta il formato */
  public void setFormato(Formato f) {
    formato = f;
  }

  /** Restituisce il formato usato per il brano letto */
  public Formato getFormato() {
    return formato;
  }

  /** Imposta la lingua della risorsa localizzata e ricarica i nomi dei libri */
  public void setLocale(String lang) {
    locale = lang;
    caricareRisorse(locale);
  }

  /** Restituisce lingua della risorsa localizzata */
  public String getLocale() {
    return locale;
  }

  /** Restituisce la lingua del corrente testo */
  public String getLingua() {
    return lingua;
  }

  /** Restituisce il nome della versione corrente */
  public String getNome() {
    return nome;
  }

  /** Imposta i nomi dei libri */
  public void setLibri(String[] libriNomi) throws BibbiaExceptionLibri {
    // Only the length is checked, and the array itself is stored, not copied. libriHash is built
    // from the variant abbreviations, so reference lookups are unchanged.
    if (libriNomi.length<nLibri) throw new BibbiaExceptionLibri();
    libri=libriNomi;
  }

  /** Restituisce i nomi dei libri */
  public String[] getLibri() {
    // Returns the internal array, so changes made by the caller alter the names used in output.
    return libri;
  }

  /** Imposta abbreviazioni per i libri */
  public void setLibriAbb(String[] libriAbbNomi) throws BibbiaExceptionLibri {
    // Stored without copying. convNaturale2Versetti and eseguiRicerca feed these abbreviations
    // back into reference parsing, which looks them up in libriHash.
    if (libriAbbNomi.length<nLibri) throw new BibbiaExceptionLibri();
    libriAbb=libriAbbNomi;
  }

  /** Restituisce abbreviazioni per i libri */
  public String[] getLibriAbb() {
    return libriAbb;
  }

  /** Imposta abbreviazioni riconosciute per i libri (con varianti) */
  public void setLibriAbbRiconosciute(String[] libriAbbRiconosciuteNomi)
    throws BibbiaExceptionLibri {
    // libriHash is not rebuilt here, so the new variants are recognized only after creareHash runs
    // again, which only the constructors and setLocale trigger.
    if (libriAbbRiconosciuteNomi.length<nLibri) throw new BibbiaExceptionLibri();
    libriAbbRiconosciute=libriAbbRiconosciuteNomi;
  }

  /** Restituisce abbreviazioni riconosciute per i libri (con varianti) */
  public String[] getLibriAbbRiconosciute() {
    return libriAbbRiconosciute;
  }

}
