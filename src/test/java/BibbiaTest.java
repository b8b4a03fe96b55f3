/*
 * Drives the bibbia applet as a standalone program through its fields and action handlers. avviare
 * clears every known option property, sets the given ones as system properties, marks the applet
 * standalone and calls init. visualizzare types a reference into the input field, fires the Show
 * handler and returns the output text. The tests check the labels for each language, the error and
 * disabled controls when the data files cannot be opened, and the output for good and bad
 * references.
 */
import static org.junit.Assert.*;

import java.net.URL;
import java.nio.file.Files;
import org.junit.Test;

/** Avvio standalone dell'applet e visualizzazione di un brano dal pulsante. */
public class BibbiaTest {
  /**
   * Every option avviare clears before a start, so properties set by one test never reach the
   * next, since system properties are shared by the whole JVM.
   */
  static final String[] OPZIONI = {"Locale", "Testo", "RiferimentiFormato", "RiferimentiPosto",
    "RiferimentiTipo", "TitoliSezioni", "ACapoFineRiga", "MostraMultipleVolte", "NomeAzione"};

  // avvia l'applet come main, con le opzioni date come proprietà di sistema
  static bibbia avviare(String... opzioni) {
    return avviare(new bibbia(), opzioni);
  }

  static bibbia avviare(bibbia b, String... opzioni) {
    for (String o : OPZIONI) System.clearProperty(o);
    // Each option must be written as name=value; any text after a second = is dropped.
    for (String o : opzioni) System.setProperty(o.split("=")[0], o.split("=")[1]);
    // Set before init so that init starts in standalone mode, the mode that reads the options set
    // above as system properties.
    b.isStandalone = true;
    b.init();
    return b;
  }

  static String visualizzare(bibbia b, String rif) {
    b.edInput.setText(rif);
    // The handler is called directly with a null event, as a button press would call it.
    b.pulVisual_actionPerformed(null);
    return b.edOutput.getText();
  }

  @Test
  public void avvioMostraEtichetteDellaLingua() {
    bibbia it = avviare("Locale=it");
    assertTrue(it.pulVisual.isEnabled() && it.pulRicerca.isEnabled() && it.edInput.isEnabled());
    assertEquals("", it.edOutput.getText());
    assertEquals("Visualizza", it.pulVisual.getLabel());
    assertEquals("Cerca", it.pulRicerca.getLabel());
    assertEquals("Tipo di riferimento:", it.etiRifTipo.getText());
    assertTrue(it.getAppletInfo().startsWith("bibbia: lettura"));
    // The mixed-case "EN_us" still selects the English labels.
    bibbia en = avviare("Locale=EN_us");
    assertEquals("Show", en.pulVisual.getLabel());
    assertEquals("Search", en.pulRicerca.getLabel());
    assertTrue(en.etiIstruz.getText().startsWith("A reference"));
    assertTrue(en.getAppletInfo().startsWith("bibbia: reading"));
    assertEquals("Locale", en.getParameterInfo()[8][0]);
  }

  @Test
  public void senzaFileDatiMostraErroreFile() throws Exception {
    // An empty temporary directory used as code base, so no data file can be found there.
    URL vuota = Files.createTempDirectory("vuota").toUri().toURL();
    bibbia b = avviare(new bibbia() {
      public URL getCodeBase() {
        return vuota;
      }
    }, "Locale=it");
    assertTrue(b.edOutput.getText().startsWith("Errore: i file del testo non si possono aprire."));
    // Once the data cannot be opened, both buttons and the input field are left disabled.
    assertFalse(b.pulVisual.isEnabled() || b.pulRicerca.isEnabled() || b.edInput.isEnabled());
  }

  @Test
  public void pulsanteVisualizzaMostraIlBrano() {
    bibbia b = avviare("Locale=it");
    assertEquals("La creazione\nGn 1:1 In principio Dio fece il cielo e la terra. "
      + "2 La terra era vuota e scura, e il vento di Dio soffiava sopra le acque. "
      + "3 E Dio disse: \u00abSia la luce!\u00bb, e la luce fu.", visualizzare(b, "Gn 1:1-3"));
  }

  @Test
  public void campoVuotoMostraErroreRiferimento() {
    bibbia b = avviare("Locale=it");
    // An empty field, an unknown book and a range with no end all give the same message.
    assertEquals("Riferimento sbagliato.", visualizzare(b, ""));
    assertEquals("Riferimento sbagliato.", visualizzare(b, "Xyz 1:1"));
    assertEquals("Riferimento sbagliato.", visualizzare(b, "Gn 1-"));
  }
}
