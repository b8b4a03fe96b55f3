/*
 * Builds an AWT applet, which main can also run inside a window, that takes a reference or a
 * search expression and shows the resulting text. init picks the resource bundle from the Locale
 * parameter and lays out the controls. It then builds a Formato from the parameters and hands it,
 * with the code base, to a Testo. The two buttons pass the input field to Testo.brano or
 * Testo.ricerca and show the capped result. The radio pair rewrites the reference style in the
 * shared Formato and pushes it back to Testo.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

public class bibbia extends Applet {
	/**
	 * Any result longer than this many characters is cut to its first 58500 before display.
	 */
	static final int MAX_DIMOUTPUT = 58500;
	/**
	 * main sets this before init, so parameters come from system properties and the code base
	 * comes from the class location.
	 */
	boolean isStandalone = false;
	ResourceBundle res;
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	Panel panel1 = new Panel();
	Panel panel2 = new Panel();
	Panel panel3 = new Panel();
	Panel panel4 = new Panel();
	Label etiIstruz = new Label();
	TextField edInput = new TextField();
	Button pulVisual = new Button();
	Button pulRicerca = new Button();
	TextArea edOutput = new TextArea("", 10, 10, TextArea.SCROLLBARS_VERTICAL_ONLY);
	Label etiRifTipo = new Label();
	Checkbox cbRifTipo1 = new Checkbox();
	Checkbox cbRifTipo2 = new Checkbox();
	CheckboxGroup checkboxGroupRifTipo = new CheckboxGroup();
	Testo testo;
	Formato formato;

	//Get a parameter value
	public String getParameter(String key, String def) {
		// Standalone reads JVM system properties; as an applet it reads the page parameter and
		// falls back to def when the parameter is absent.
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}
	//Get an int parameter
	public int getParameterInt(String key, int def) {
		int ris = def;
		try {
			// The default is passed as text, so a missing key parses back to def; a non-numeric
			// value such as "x" throws, and ris keeps def.
			ris = Integer.parseInt(getParameter(key, def + ""));
		}
		catch(Exception ex) {}
		return ris;
	}
		
	//Get the code base: standalone, the folder of the classes, which holds the data files
	public URL getCodeBase() {
		// Standalone uses the location the bibbia class was loaded from instead of the applet's
		// page-relative base.
		return isStandalone ? bibbia.class.getProtectionDomain().getCodeSource().getLocation() : super.getCodeBase();
	}

	//Construct the applet
	public bibbia() {
	}
	//Initialize the applet
	public void init() {
		try {
			jbInit();
			edOutput.setText("");
		}
		catch(SecurityException e) {
			// Every input control is disabled, so no handler can run against a testo that jbInit
			// never built.
			pulVisual.setEnabled(false);
			pulRicerca.setEnabled(false);
			edInput.setEnabled(false);
			cbRifTipo1.setEnabled(false);
			cbRifTipo2.setEnabled(false);
			edOutput.setText(res.getString("erroreSicurezza") + "\n" + e + "\n" + e.getMessage());
		}
		catch(Exception e) {
			pulVisual.setEnabled(false);
			pulRicerca.setEnabled(false);
			edInput.setEnabled(false);
			cbRifTipo1.setEnabled(false);
			cbRifTipo2.setEnabled(false);
			// Any other failure from jbInit, such as a data file that cannot be opened, is
			// reported with the file-error text.
			edOutput.setText(res.getString("erroreFile") + "\n" + e + e.getMessage());
		}
	}
	//Component initialization
	private void jbInit() throws Exception  {	
		// Determina la lingua con cui creare l'applet
		String Locale;
		// Only the first two letters count, so "EN_us" becomes "en"; any code outside the five
		// supported ones becomes "".
		Locale = getParameter("Locale", "").toLowerCase();
		if(Locale.length() > 2)
			Locale = Locale.substring(0, 2);
		if(!Locale.equals("it") && !Locale.equals("en") && !Locale.equals("es") && !Locale.equals("fr") && !Locale.equals("ro"))
			Locale = "";
		
		// "" follows the machine's language; "it" loads the base bundle on any machine.
		if(Locale.equals("")) {
			// Lingua di default.
			res = ResourceBundle.getBundle("res");
		}
		if(Locale.equals("it")) {
			res = ResourceBundle.getBundle("res", java.util.Locale.ROOT);
		}
		if(Locale.equals("en")) {
			// English takes no country, while es, fr and ro below each pin a country as well.
			res = ResourceBundle.getBundle("res", new java.util.Locale("en", ""));
		}
		if(Locale.equals("es")) {
			res = ResourceBundle.getBundle("res", new java.util.Locale("es", "ES"));
		}
		if(Locale.equals("fr")) {
			res = ResourceBundle.getBundle("res", new java.util.Locale("fr", "FR"));
		}
		if(Locale.equals("ro")) {
			res = ResourceBundle.getBundle("res", new java.util.Locale("ro", "RO"));
		}

		// In standalone mode main copies this 606x400 size onto the frame.
		this.setSize(new Dimension(606, 400));
		etiIstruz.setText(res.getString("etiIstruz.Text"));
		// The waiting text stays visible while Testo loads; init clears it with setText("") once
		// jbInit returns.
		edOutput.setText(res.getString("attendere"));

		pulVisual.setLabel(res.getString("pulVisual.Label"));
		pulVisual.addActionListener(new PulVisualListener());
		pulRicerca.setLabel(res.getString("pulRicerca.Label"));
		pulRicerca.addActionListener(new PulRicercaListener());
		// Colon style starts selected; only RiferimentiTipo exactly "2" switches to the comma
		// style.
		cbRifTipo1.setState(true);
		cbRifTipo1.setLabel("1P 5:2,6-7");
		cbRifTipo1.setCheckboxGroup(checkboxGroupRifTipo);
		cbRifTipo1.addItemListener(new CbRifTipo1Listener());
		cbRifTipo2.setLabel("1P 5,2.6-7");
		cbRifTipo2.setCheckboxGroup(checkboxGroupRifTipo);
		cbRifTipo2.addItemListener(new CbRifTipo2Listener());

		etiRifTipo.setText(res.getString("etiRifTipo.Text"));
		this.setLayout(borderLayout1);
		this.add(panel1, BorderLayout.NORTH);
		this.add(panel3, BorderLayout.CENTER);
		this.add(panel4, BorderLayout.SOUTH);
		panel1.setLayout(borderLayout2);
		panel1.add(etiIstruz, BorderLayout.NORTH);
		panel1.add(edInput, BorderLayout.CENTER);
		panel1.add(panel2, BorderLayout.SOUTH);
		panel2.setLayout(flowLayout1);
		panel2.add(pulVisual, null);
		panel2.add(pulRicerca, null);
		panel3.setLayout(borderLayout3);
		panel3.add(edOutput, BorderLayout.CENTER);
		panel4.add(etiRifTipo, null);
		panel4.add(cbRifTipo1, null);
		panel4.add(cbRifTipo2, null);

		// Impostazioni preselezionate
		boolean nomeAzione = getParameter("NomeAzione", "1").equals("1");
		// Formato later takes the reference type from the checkbox state, not from this parameter,
		// so the radio pair and Formato start out matching.
		if(getParameter("RiferimentiTipo", "1").equals("2")) {
			cbRifTipo1.setState(false);
			cbRifTipo2.setState(true);
		}
		boolean titoliSezioni = getParameter("TitoliSezioni", "1").equals("1");
		boolean aCapoFineRiga = getParameter("ACapoFineRiga", "1").equals("1");
		// This flag is on for any value except "0", whereas the flags above are on only for
		// exactly "1".
		boolean mostraMultipleVolte = !getParameter("MostraMultipleVolte", "0").equals("0");
		// Formato's setters ignore out-of-range values: Testo=7 leaves the field at its default of
		// TESTO_PARAGRAFI.
		formato = new Formato(getParameterInt("Testo", Formato.TESTO_PARAGRAFI), getParameterInt("RiferimentiFormato", Formato.RIFFORMATO_ABBREVIAZIONE),
			getParameterInt("RiferimentiPosto", Formato.RIFPOSTO_PRIMASTESSARIGA), (cbRifTipo1.getState() ? Formato.RIFTIPO_DUEPUNTI : Formato.RIFTIPO_VIRGOLA),
			nomeAzione, titoliSezioni, aCapoFineRiga, mostraMultipleVolte);
		// Testo keeps this same Formato instance, the one the checkbox handler later mutates.
		testo = new Testo(formato, getCodeBase());
		// Testo receives the reduced code, which is "" when the parameter was missing or
		// unsupported.
		testo.setLocale(Locale);
		edInput.requestFocus();
	}//Component initialization
	/**
	 * Each inner listener only forwards its event to a handler method of the applet, where the
	 * work is done.
	 */
	class PulVisualListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			pulVisual_actionPerformed(e);
		}
	}
	class PulRicercaListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			pulRicerca_actionPerformed(e);
		}
	}
	class CbRifTipo1Listener implements java.awt.event.ItemListener {
		public void itemStateChanged(ItemEvent e) {
			cbRifTipo_itemStateChanged(e);
		}
	}
	/**
	 * Both radio listeners share one handler, because the handler reads the final group state
	 * rather than the event.
	 */
	class CbRifTipo2Listener implements java.awt.event.ItemListener {
		public void itemStateChanged(ItemEvent e) {
			cbRifTipo_itemStateChanged(e);
		}
	}
	//Start the applet
	public void start() {
	}
	//Paint the applet
	public void paint(Graphics g) {
	}
	//Stop the applet
	public void stop() {
	}
	//Destroy the applet
	public void destroy() {
	}
	//Get Applet information
	public String getAppletInfo() {
		// This works only after jbInit has loaded res.
		return res.getString("appletInfo");
	}
	//Get parameter info
	public String[][] getParameterInfo() {
		// Each row gives name, type and description, matching the keys jbInit reads.
		String[][] pinfo = {
			{"NomeAzione", "int", "1 per s\u00ec, 0 per no"},
			{"Testo", "int", "1 = versetti separati, 2 = paragrafi, 3 = nessuno"},
			{"RiferimentiFormato", "int", "1 = intero, 2 = abbreviazioni, 3 = nessuno"},
			{"RiferimentiPosto", "int", "1 = prima, stessa riga, 2 = prima, riga diversa, 3 = dopo"},
			{"RiferimentiTipo", "int", "1 per tipo 1P 5:2,6-7; 2 per tipo 1P 5,2.6-7"},
			{"TitoliSezioni", "int", "1 per s\u00ec, 0 per no"},
			{"ACapoFineRiga", "int", "1 per s\u00ec, 0 per no"},
			{"MostraMultipleVolte", "int", "1 per s\u00ec, 0 per no"},
			{"Locale", "stringa", "La lingua dell'interfaccia e dei libri: una di 'it', 'en', 'es', 'fr' o 'ro'"}
		};
		return pinfo;
	}
	
	//Main method
	public static void main(String[] args) {
		// isStandalone must be set before init so that jbInit reads system properties and the
		// class-based code base.
		bibbia applet = new bibbia();
		applet.isStandalone = true;
		Frame frame = new Frame("bibbia");
		frame.add(applet, BorderLayout.CENTER);
		applet.init();
		applet.start();
		frame.setSize(applet.getSize());
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole JVM.
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
	
	void pulVisual_actionPerformed(ActionEvent e) {
		try {
			// The waiting text is set first; the result or an error message replaces it below.
			edOutput.setText(res.getString("attendere"));
			// A malformed reference is reported as an exception, not as a return value, and lands
			// in the visualizzaErrore branch.
			String Riga = testo.brano(edInput.getText());
			// For example, a 60000-character passage is shown as its first 58500 characters.
			if(Riga.length() > MAX_DIMOUTPUT)
				Riga = Riga.substring(0,MAX_DIMOUTPUT);
			edOutput.setText(Riga);
			// An empty result also gets the reference-error message, the same one a thrown wrong
			// reference gets.
			if(edOutput.getText().equals(""))
				edOutput.setText(res.getString("visualizzaErrore"));			
		}
		catch(BibbiaExceptionFileCorrotto cu) {
			edOutput.setText(res.getString("erroreProgramma") + "\n" + cu + cu.getMessage());
		}
		catch(BibbiaExceptionRiferimentoSbagliato rs) {
			edOutput.setText(res.getString("visualizzaErrore"));
		}
		// The caret goes back to 0 so the area shows the start of the new text rather than its
		// end.
		edOutput.setCaretPosition(0);
	}
	
	void pulRicerca_actionPerformed(ActionEvent e) {
		try {
			edOutput.setText(res.getString("attendere"));
			String Riga = testo.ricerca(edInput.getText());
			if(Riga.length() > MAX_DIMOUTPUT)
				Riga = Riga.substring(0,MAX_DIMOUTPUT);
			edOutput.setText(Riga);
		}
		catch(BibbiaExceptionRicerca ri) {
			// The code is split by E_SINTASSI: a zero remainder means a syntax error, and the
			// quotient is appended to that message, while the other remainders name specific error
			// kinds.
			switch(ri.val() % Testo.E_SINTASSI) {
				case 0:
					edOutput.setText(res.getString("ricercaEccezioniSintassi") + " " + (ri.val()/Testo.E_SINTASSI) + ".");
					break;
				case Testo.E_PARENTESI:
					edOutput.setText(res.getString("ricercaEccezioniParentesi"));
					break;
				case Testo.E_PARENTESIQUADRATE:
					edOutput.setText(res.getString("ricercaEccezioniParentesiQuadrate"));
					break;
				case Testo.E_ESPRESSIONEVUOTA:
					edOutput.setText(res.getString("ricercaEccezioniVuota"));
					break;
			}
		}
		catch(BibbiaExceptionFileCorrotto cu) {
			edOutput.setText(res.getString("erroreProgramma") + "\n" + cu + cu.getMessage());
		}
		edOutput.setCaretPosition(0);
	}
	
	void cbRifTipo_itemStateChanged(ItemEvent e) {
		// With two boxes in one group, the state of cbRifTipo1 alone settles the style.
		formato.setRiferimentiTipo(cbRifTipo1.getState() ? Formato.RIFTIPO_DUEPUNTI : Formato.RIFTIPO_VIRGOLA);
		// The same Formato instance is handed back so that Testo picks up the change for the next
		// request.
		testo.setFormato(formato);
	}
}
