/*
 * Checks passage output against the test data. It covers the reference forms Show accepts,
 * switching between colon and comma references by checkbox or by the RiferimentiTipo option, and
 * the display options passed as properties. It also covers book names in other languages, and the
 * Testo and File classes used directly on the data found at the code-source location. The expected
 * strings are built from the shared verse constants. The default locale is changed in one test and
 * restored in a finally block.
 */
import static org.junit.Assert.*;

import java.net.URL;
import java.util.Locale;
import org.junit.Test;

/** Forme dei riferimenti, tipo di riferimento, opzioni di visualizzazione, lingue e libri dati. */
public class BranoTest {
  /**
   * Verses of the test data reused in expected outputs; V14 holds a line break, which
   * ACapoFineRiga=0 turns into a space.
   */
  static final String V11 = "In principio Dio fece il cielo e la terra.";
  static final String V12 = "La terra era vuota e scura, e il vento di Dio soffiava sopra le acque.";
  static final String V14 = "Dio vide che la luce era buona,\ne la separò dalle tenebre.";
  static final String V21 = "Il SIGNORE Dio piantò un giardino e vi pose l'uomo.";
  static final String V23 = "Dio benedisse il settimo giorno e lo rese santo.";

  /**
   * Location the bibbia class was loaded from, used as the base URL where Testo and File find the
   * data files.
   */
  static URL base() throws Exception {
    return bibbia.class.getProtectionDomain().getCodeSource().getLocation();
  }

  @Test
  public void formeDelRiferimento() {
    bibbia b = BibbiaTest.avviare("Locale=it");
    // Each pair is a reference and its expected output. The title "La creazione" appears only when
    // the passage starts at Gn 1:1. A range across chapters puts a line break before 2:1 and drops
    // the book name. Separate parts joined by "," or ";" each repeat the book, and ",," counts as
    // ",". Book names match in any case, in full or abbreviated. "Gn 5", past the last chapter in
    // the test data, shows Gn 2:3, its last verse.
    String[][] casi = {
      {"Gn 1:4-5", "Gn 1:4 " + V14 + " 5 Venne la sera e venne il mattino: il primo giorno."},
      {"Gn 2", "Gn 2:1 " + V21 + " 2 Nel giardino crescevano alberi belli e buoni. 3 " + V23},
      {"Gn 1:5-2:1", "Gn 1:5 Venne la sera e venne il mattino: il primo giorno.\n2:1 " + V21},
      {"Gn 1:1,2", "La creazione\nGn 1:1 " + V11 + " Gn 1:2 " + V12},
      {"Gn 1:1,,2", "La creazione\nGn 1:1 " + V11 + " Gn 1:2 " + V12},
      {"gn 1:2; 2:3", "Gn 1:2 " + V12 + " Gn 2:3 " + V23},
      {"Gd 1", "Saluto\nGd 1 Giuda, servo di Gesù Cristo, a quelli che Dio chiama e custodisce."},
      {"Gd 3-Ap 1:1", "Gd 3 Carissimi, restate nella fede e custodite l'amore di Dio.\n"
        + "Ap 1:1 Rivelazione di Gesù Cristo, che Dio diede perché la mostrasse ai suoi servi."},
      {"APOCALISSE 1:2", "Ap 1:2 Beato chi legge e chi ascolta queste parole, perché il tempo è vicino."},
      {"gen 2:3", "Gn 2:3 " + V23},
      {"Gn 5", "Gn 2:3 " + V23},
    };
    // The reference doubles as the assertion message, so a failure names the case.
    for (String[] c : casi)
      assertEquals(c[0], c[1], BibbiaTest.visualizzare(b, c[0]));
  }

  @Test
  public void caselleCambianoTipoDiRiferimento() {
    bibbia b = BibbiaTest.avviare("Locale=it");
    // AWT setState fires no item event, so the listener is called by hand.
    b.cbRifTipo2.setState(true);
    b.cbRifTipo_itemStateChanged(null);
    // With type 2, a comma separates chapter from verse and a dot separates verses; the section
    // title is stripped before comparing.
    assertEquals("Gn 1,1 " + V11 + " Gn 1,2 " + V12 + " Gn 2,1 " + V21,
      BibbiaTest.visualizzare(b, "Gn 1,1.2; 2,1").replace("La creazione\n", ""));
    b.cbRifTipo1.setState(true);
    b.cbRifTipo_itemStateChanged(null);
    assertEquals("Gn 1:1 " + V11 + " Gn 1:2 " + V12,
      BibbiaTest.visualizzare(b, "Gn 1:1,2").replace("La creazione\n", ""));
    // RiferimentiTipo=2 given at start leaves the second checkbox ticked and comma references
    // working with no manual switch.
    bibbia b2 = BibbiaTest.avviare("Locale=it", "RiferimentiTipo=2");
    assertTrue(b2.cbRifTipo2.getState());
    assertEquals("Gn 2,1 " + V21, BibbiaTest.visualizzare(b2, "Gn 2,1"));
  }

  @Test
  public void opzioniDiVisualizzazione() {
    // Each option is applied alone to Gn 1:1-2. Testo=3 keeps only the references.
    // RiferimentiFormato=1 writes full book names and 3 writes no references. RiferimentiPosto=2
    // puts each reference on its own line, and 3 puts it after the verse following " - ".
    String[][] casi = {
      {"Testo=1", "La creazione\nGn 1:1 " + V11 + "\n2 " + V12},
      {"Testo=3", "Gn 1:1 2"},
      {"RiferimentiFormato=1", "La creazione\nGenesi 1:1 " + V11 + " Genesi 1:2 " + V12},
      {"RiferimentiFormato=3", "La creazione\n" + V11 + " " + V12},
      {"RiferimentiPosto=2", "La creazione\nGn 1:1\n" + V11 + " 2\n" + V12},
      {"RiferimentiPosto=3", "La creazione\n" + V11 + " - Gn 1:1 " + V12 + " - 2"},
      {"TitoliSezioni=0", "Gn 1:1 " + V11 + " 2 " + V12},
    };
    for (String[] c : casi)
      assertEquals(c[0], c[1], BibbiaTest.visualizzare(BibbiaTest.avviare("Locale=it", c[0]), "Gn 1:1-2"));
    assertEquals("Gn 1:4 " + V14.replace('\n', ' '),
      BibbiaTest.visualizzare(BibbiaTest.avviare("Locale=it", "ACapoFineRiga=0"), "Gn 1:4"));
  }

  @Test
  public void lingueDeiLibri() {
    // setDefault changes the locale for the whole JVM, so the previous one is restored in finally
    // even when an assertion fails.
    Locale prima = Locale.getDefault();
    try {
      Locale.setDefault(Locale.ENGLISH);
      bibbia en = BibbiaTest.avviare("Locale=en", "RiferimentiFormato=1");
      // With Locale=en the English abbreviation "Gen" is parsed and the full English name is
      // printed.
      assertEquals("Genesis 2:1 " + V21, BibbiaTest.visualizzare(en, "Gen 2:1"));
      bibbia it = BibbiaTest.avviare("Locale=it");
      assertEquals("Visualizza", it.pulVisual.getLabel());
      // The Locale option, not the English default locale, decides the labels and the book names
      // that are recognised.
      assertEquals("Gn 2:1 " + V21, BibbiaTest.visualizzare(it, "Genesi 2:1"));
    } finally {
      Locale.setDefault(prima);
    }
  }

  @Test
  public void testoConLibriDati() throws Exception {
    // Built from the base URL alone: 66 books, the last with 2 chapters, and its chapter 2 with 3
    // verses.
    Testo t = new Testo(base());
    assertEquals(66, t.getNLibri());
    assertEquals(2, t.getNCapitoli(66));
    assertEquals(3, t.getNVersetti(66, 2));
    assertEquals("Testo di prova", t.getNome());
    // The renames are made on clones, not on the arrays the getters return.
    String[] nomi = t.getLibri().clone(), abb = t.getLibriAbb().clone(), var = t.getLibriAbbRiconosciute().clone();
    nomi[0] = "Creazione";
    abb[0] = "Cr";
    // The recognised forms of a book are one lowercase, comma-separated string.
    var[0] = "cre,creazione";
    Formato f = new Formato();
    f.setRiferimentiFormato(Formato.RIFFORMATO_INTERO);
    // With a Formato set to full names, output shows the replaced name; the constructor without
    // Formato shows the replaced abbreviation.
    assertEquals("Creazione 2:3 " + V23, new Testo(f, nomi, abb, var, base()).brano("cre 2:3"));
    assertEquals("Cr 2:3 " + V23, new Testo(nomi, abb, var, base()).brano("creazione 2:3"));
    try {
      // A variants array of 65 null entries for 66 books must throw BibbiaExceptionLibri.
      new Testo(nomi, abb, new String[65], base());
      fail();
    } catch (BibbiaExceptionLibri e) {
    }
  }

  @Test
  public void spostareTornaIndietro() throws Exception {
    // File is the project's own class, not java.io.File, opened on the data file nocc.ind under
    // the base URL.
    File f = new File(base(), "nocc.ind");
    assertEquals(103, f.leggereNumero());
    // The position is 4 after reading one number, so moving back 4 returns to 0. From the position
    // 4 left by the second read, moving 6 reaches offset 10, where the string is read.
    f.spostare(-4);
    assertEquals(0, f.posizione());
    assertEquals(103, f.leggereNumero());
    f.spostare(6);
    assertEquals("italiano", f.leggereStringa());
  }
}
