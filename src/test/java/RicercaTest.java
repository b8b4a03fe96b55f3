/*
 * Runs searches through the Search handler and checks the output. It covers the heading with the
 * quoted expression, the range and the occurrence count, and the verses each operator finds. It
 * also covers the MostraMultipleVolte and NomeAzione options and the error messages for bad
 * expressions. cercare works like visualizzare but presses Search, and trovati reduces an output
 * to the list of verse references it shows.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Ricerca dal pulsante Cerca: intestazione, operatori, opzioni ed errori. */
public class RicercaTest {
  static String cercare(bibbia b, String espr) {
    b.edInput.setText(espr);
    b.pulRicerca_actionPerformed(null);
    return b.edOutput.getText();
  }

  // riferimenti dei versetti mostrati, nell'ordine
  static String trovati(String r) {
    List<String> l = new ArrayList<String>();
    // Multiline mode lets ^ match at each line start, so only references opening a line are taken.
    // Only the books of the test data are matched, and with no match the result is "".
    Matcher m = Pattern.compile("(?m)^(Gn|Gd|Ap) [0-9:]+").matcher(r);
    while (m.find()) l.add(m.group());
    return String.join(", ", l);
  }

  @Test
  public void intestazioneConIntervalloENumero() {
    String r = cercare(BibbiaTest.avviare("Locale=it"), "luce");
    // The count is occurrences, not verses: Gn 1:3 holds "luce" twice, so 4 occurrences appear in
    // only 3 listed verses.
    assertTrue(r, r.startsWith("\"luce\" appare in Genesi 1:1 - Apocalisse 2:3 4 volte:\n\nGn 1:3 E Dio disse:"));
    assertEquals("Gn 1:3, Gn 1:4, Ap 2:2", trovati(r));
    r = cercare(BibbiaTest.avviare("Locale=en"), "CITTÀ");
    // The expression is quoted as typed, and upper case with an accent still finds "città" in Ap
    // 2:2.
    assertTrue(r, r.startsWith("\"CITTÀ\" appears in Genesis 1:1 - Revelation 2:3 1 time:\n\nRev 2:2 "));
  }

  @Test
  public void operatori() {
    bibbia b = BibbiaTest.avviare("Locale=it");
    // Pairs of expression and expected verse list; an empty list means nothing is found. The last
    // two show the apostrophe kept as part of a word, matching in any case.
    String[][] casi = {
      {"luce|terra", "Gn 1:1, Gn 1:2, Gn 1:3, Gn 1:4, Ap 2:1, Ap 2:2"},
      {"(luce!terra) dio", "Gn 1:1, Gn 1:2, Gn 1:3, Gn 1:4"},
      {"luce cielo", "Ap 2:2"},
      {"tenebre 2 terra", "Gn 1:4"},
      {"tenebre 1 terra", ""},
      {"luce 1~terra", "Gn 1:4"},
      {"[la luce]", "Gn 1:3, Gn 1:4"},
      {"[dio:luce]", "Gn 1:3, Gn 1:4"},
      {"*vu", "Gn 1:2"},
      {"#uov", "Ap 2:1"},
      {"/vedere", "Gn 1:4, Ap 2:1, Ap 2:2"},
      {"/città", "Ap 2:2"},
      {"\\servo", "Gd 1, Ap 1:1"},
      {"dio ^luce", "Gn 1:1, Gn 1:2, Gn 2:1, Gn 2:3, Gd 1, Gd 3, Ap 1:1"},
      {"[la ~luce]", "Gn 1:1, Gn 1:2, Gn 1:4, Gn 1:5, Ap 1:1, Ap 2:2, Ap 2:3"},
      {"[che 2~luce]", "Gd 1, Ap 1:1"},
      {"[acque e]", ""},
      {"[amen grazia]", ""},
      {"L'amore", "Gd 3"},
      {"l'", "Gn 2:1, Gd 3"},
    };
    for (String[] c : casi)
      assertEquals(c[0], c[1], trovati(cercare(b, c[0])));
  }

  @Test
  public void mostraMultipleVolteENomeAzione() {
    // MostraMultipleVolte=1 lists Gn 1:3 once for each occurrence, and NomeAzione=0 drops the
    // heading, so the output starts at the first verse.
    String r = cercare(BibbiaTest.avviare("Locale=it", "MostraMultipleVolte=1", "NomeAzione=0"), "luce");
    assertTrue(r, r.startsWith("Gn 1:3 "));
    assertEquals("Gn 1:3, Gn 1:3, Gn 1:4, Ap 2:2", trovati(r));
  }

  @Test
  public void erroriDellEspressione() {
    bibbia b = BibbiaTest.avviare("Locale=it");
    // A blank expression, unbalanced brackets of either kind and an operator with nothing after it
    // each give their own message instead of results.
    assertEquals("Scrivi un'espressione da cercare.", cercare(b, " "));
    assertEquals("Le parentesi tonde non sono bilanciate.", cercare(b, "(luce|terra"));
    assertEquals("Le parentesi quadre non sono bilanciate.", cercare(b, "[la luce"));
    assertEquals("Errore di sintassi alla posizione 5.", cercare(b, "luce |"));
  }
}
