// All game strings; per-language arrays are ordered English, French, Italian, German, Spanish.
public final class Texts {
    // Info pages
    public static final String[] aboutText = {
        "3 in 1 Bubble Beats/nVersion 1.0/nA rhythm game with three modes./pCredits:/nThe Bubble Beats team/nThank you for playing!",
        "3 in 1 Bubble Beats/nVersion 1.0/nUn jeu de rythme avec trois modes./pCr\u00e9dits:/nL'\u00e9quipe Bubble Beats/nMerci d'avoir jou\u00e9!",
        "3 in 1 Bubble Beats/nVersione 1.0/nUn gioco di ritmo con tre modalit\u00e0./pCrediti:/nIl team di Bubble Beats/nGrazie per aver giocato!",
        "3 in 1 Bubble Beats/nVersion 1.0/nEin Rhythmusspiel mit drei Modi./pCredits:/nDas Bubble Beats Team/nDanke f\u00fcrs Spielen!",
        "3 in 1 Bubble Beats/nVersi\u00f3n 1.0/nUn juego de ritmo con tres modos./pCr\u00e9ditos:/nEl equipo de Bubble Beats/n\u00a1Gracias por jugar!"
    };
    /**
     * Each entry is one string joined at compile time, and every language uses the same sequence
     * of markers. The /n and /p pairs are plain characters here, not Java escapes. The key numbers
     * named in the text are only words, so a change to the game's keys needs all five entries
     * edited by hand.
     */
    public static final String[] helpText = {
        "MENUS/nPress up or down, or 2 or 8, to move. Press OK, 5 or the left soft key to choose. The right soft key goes back."
            + "/pMODES/nLive Show: notes fall in 3 lanes. Press 4, 5 or 6 as a note reaches the line. Hold the key for long notes."
            + "/nMetronome: press 5 or fire when the moving bar covers a note. Hold it for long notes."
            + "/nEnsemble: notes fly to the centre from the top, left and right. Press 2, 4 or 6 to match the note colour."
            + "/pSCORING/nPerfect and good hits raise the combo and fill the gauge. When the gauge is full, press 0 for double points."
            + "/nDuring play, the left soft key opens the game menu.",
        "MENUS/nAppuie sur haut ou bas, ou 2 ou 8, pour te d\u00e9placer. Appuie sur OK, 5 ou la touche gauche pour choisir. La touche droite revient en arri\u00e8re."
            + "/pMODES/nLive Show: les notes tombent sur 3 pistes. Appuie sur 4, 5 ou 6 quand une note atteint la ligne. Maintiens la touche pour les notes longues."
            + "/nM\u00e9tronome: appuie sur 5 ou sur Feu quand la barre mobile couvre une note. Maintiens pour les notes longues."
            + "/nEnsemble: les notes volent vers le centre depuis le haut, la gauche et la droite. Appuie sur 2, 4 ou 6 selon la couleur de la note."
            + "/pSCORE/nLes coups parfaits et bons augmentent le combo et remplissent la jauge. Quand la jauge est pleine, appuie sur 0 pour doubler les points."
            + "/nPendant le jeu, la touche gauche ouvre le menu du jeu.",
        "MENU/nPremi su o gi\u00f9, oppure 2 o 8, per spostarti. Premi OK, 5 o il tasto sinistro per scegliere. Il tasto destro torna indietro."
            + "/pMODALIT\u00c0/nLive Show: le note cadono su 3 corsie. Premi 4, 5 o 6 quando una nota arriva alla linea. Tieni premuto per le note lunghe."
            + "/nMetronomo: premi 5 o Fuoco quando la barra mobile copre una nota. Tieni premuto per le note lunghe."
            + "/nEnsemble: le note volano verso il centro dall'alto, da sinistra e da destra. Premi 2, 4 o 6 in base al colore della nota."
            + "/pPUNTEGGIO/nI colpi perfetti e buoni aumentano la combo e riempiono la barra. Quando la barra \u00e8 piena, premi 0 per avere punti doppi."
            + "/nDurante il gioco, il tasto sinistro apre il menu di gioco.",
        "MEN\u00dcS/nDr\u00fccke Hoch oder Runter, oder 2 oder 8, um dich zu bewegen. Dr\u00fccke OK, 5 oder die linke Softtaste zum W\u00e4hlen. Die rechte Softtaste geht zur\u00fcck."
            + "/pMODI/nLive-Show: Noten fallen auf 3 Spuren. Dr\u00fccke 4, 5 oder 6, wenn eine Note die Linie erreicht. Halte die Taste bei langen Noten."
            + "/nMetronom: Dr\u00fccke 5 oder Feuer, wenn der Balken eine Note deckt. Halte die Taste bei langen Noten."
            + "/nEnsemble: Noten fliegen von oben, links und rechts zur Mitte. Dr\u00fccke 2, 4 oder 6 passend zur Farbe der Note."
            + "/pPUNKTE/nPerfekte und gute Treffer erh\u00f6hen die Combo und f\u00fcllen die Leiste. Ist die Leiste voll, dr\u00fccke 0 f\u00fcr doppelte Punkte."
            + "/nIm Spiel \u00f6ffnet die linke Softtaste das Spielmen\u00fc.",
        "MEN\u00daS/nPulsa arriba o abajo, o 2 u 8, para moverte. Pulsa OK, 5 o la tecla izquierda para elegir. La tecla derecha vuelve atr\u00e1s."
            + "/pMODOS/nLive Show: las notas caen en 3 carriles. Pulsa 4, 5 o 6 cuando una nota llegue a la l\u00ednea. Mant\u00e9n la tecla en las notas largas."
            + "/nMetr\u00f3nomo: pulsa 5 o Fuego cuando la barra m\u00f3vil cubra una nota. Mant\u00e9n en las notas largas."
            + "/nConjunto: las notas vuelan al centro desde arriba, la izquierda y la derecha. Pulsa 2, 4 o 6 seg\u00fan el color de la nota."
            + "/pPUNTOS/nLos golpes perfectos y buenos suben el combo y llenan la barra. Cuando la barra est\u00e9 llena, pulsa 0 para ganar puntos dobles."
            + "/nDurante el juego, la tecla izquierda abre el men\u00fa del juego."
    };
    /**
     * Uses the same /p and /n markers as helpText: one /p between the welcome and the mode
     * summary, and one /n before the sentence about turning pages.
     */
    public static final String[] introText = {
        "Welcome to Bubble Beats! Sing to the rhythm and become a singing star./pPlay a career of six weeks or try any song in free mode./nPress left or right to turn pages.",
        "Bienvenue dans Bubble Beats! Chante en rythme et deviens une star de la chanson./pJoue une carri\u00e8re de six semaines ou choisis une chanson en mode libre./nAppuie sur gauche ou droite pour tourner les pages.",
        "Benvenuto in Bubble Beats! Canta a ritmo e diventa una star della musica./pGioca una carriera di sei settimane o scegli una canzone nel gioco libero./nPremi sinistra o destra per girare pagina.",
        "Willkommen bei Bubble Beats! Sing im Takt und werde ein Gesangsstar./pSpiele eine Karriere von sechs Wochen oder w\u00e4hle ein Lied im freien Spiel./nDr\u00fccke links oder rechts zum Bl\u00e4ttern.",
        "\u00a1Bienvenido a Bubble Beats! Canta al ritmo y convi\u00e9rtete en una estrella./pJuega una carrera de seis semanas o elige una canci\u00f3n en modo libre./nPulsa izquierda o derecha para pasar p\u00e1gina."
    };

    // Prompts and messages
    public static final String[] continueText = {
        "Press OK to continue", "Appuie sur OK pour continuer", "Premi OK per continuare", "Dr\u00fccke OK, um fortzufahren", "Pulsa OK para continuar"
    };
    /**
     * Each entry is a single yes or no question, which the words in yesText and noText at the same
     * language index can answer.
     */
    public static final String[] soundPrompt = {
        "Turn on the sound?", "Activer le son?", "Attivare l'audio?", "Ton einschalten?", "\u00bfActivar el sonido?"
    };
    /**
     * Holds the same five words as optionLabels, but as a separate array, so a wording change in
     * one leaves the other as it was.
     */
    public static final String[] yesText = {
        "Yes", "Oui", "S\u00ec", "Ja", "S\u00ed"
    };
    /**
     * English, Italian and Spanish share the word No, so three of the five slots hold the same
     * text; the words match optionValues one for one.
     */
    public static final String[] noText = {
        "No", "Non", "No", "Nein", "No"
    };
    /**
     * Asks about leaving the whole game, unlike confirmText, which asks about the career, and
     * menuTitles, which asks about the current song.
     */
    public static final String[] exitPrompt = {
        "Exit the game?", "Quitter le jeu?", "Uscire dal gioco?", "Spiel beenden?", "\u00bfSalir del juego?"
    };
    /**
     * The text is a question about quitting the career, not a confirmation message.
     */
    public static final String[] confirmText = {
        "Quit the career?", "Quitter la carri\u00e8re?", "Lasciare la carriera?", "Karriere beenden?", "\u00bfDejar la carrera?"
    };
    /**
     * Same sense as nameHint but without its closing colon, so it reads as an instruction rather
     * than a label.
     */
    public static final String[] enterNameText = {
        "Enter your name", "Entre ton nom", "Inserisci il nome", "Gib deinen Namen ein", "Escribe tu nombre"
    };
    /**
     * Ends with a colon in every language, so it reads as a label in front of the typed name.
     */
    public static final String[] nameHint = {
        "Enter your name:", "Entre ton nom:", "Inserisci il nome:", "Dein Name:", "Escribe tu nombre:"
    };
    /**
     * Tells the player to type with the keypad and confirm with OK; keypadChars below groups the
     * letters by digit key.
     */
    public static final String[] nameEntryText = {
        "A new career begins! Enter your name with the keypad, then press OK.",
        "Une nouvelle carri\u00e8re commence! Entre ton nom avec le clavier, puis appuie sur OK.",
        "Inizia una nuova carriera! Inserisci il tuo nome con la tastiera, poi premi OK.",
        "Eine neue Karriere beginnt! Gib deinen Namen mit der Tastatur ein und dr\u00fccke OK.",
        "\u00a1Empieza una nueva carrera! Escribe tu nombre con el teclado y pulsa OK."
    };
    /**
     * Every language speaks of a top five, as rankMessage does, so a ranking table of another size
     * would need both arrays reworded.
     */
    public static final String[] noRankText = {
        "No top five score this time.",
        "Pas de place dans le top cinq cette fois.",
        "Niente top cinque questa volta.",
        "Diesmal kein Platz unter den besten f\u00fcnf.",
        "Esta vez no entras entre los cinco mejores."
    };
    /**
     * Reports a new singer look, a different reward from the next career level that unlockText
     * announces.
     */
    public static final String[] levelUpText = {
        "Great score! A new singer look is unlocked.",
        "Super score! Un nouveau look de chanteur est d\u00e9bloqu\u00e9.",
        "Ottimo punteggio! Hai sbloccato un nuovo look del cantante.",
        "Toller Punktestand! Ein neuer S\u00e4nger-Look ist freigeschaltet.",
        "\u00a1Gran puntuaci\u00f3n! Has desbloqueado un nuevo look de cantante."
    };
    public static final String[] unlockText = {
        "The next career level is unlocked!",
        "Le niveau de carri\u00e8re suivant est d\u00e9bloqu\u00e9!",
        "Il prossimo livello di carriera \u00e8 sbloccato!",
        "Die n\u00e4chste Karrierestufe ist freigeschaltet!",
        "\u00a1El siguiente nivel de carrera est\u00e1 desbloqueado!"
    };
    /**
     * Names OK as the key that resumes, the same key word continueText uses, so the two should
     * change together.
     */
    public static final String[] pauseMessage = {
        "Game paused. Press OK to go on.",
        "Jeu en pause. Appuie sur OK pour continuer.",
        "Gioco in pausa. Premi OK per continuare.",
        "Spiel pausiert. Dr\u00fccke OK zum Weiterspielen.",
        "Juego en pausa. Pulsa OK para seguir."
    };

    // In-game texts
    public static final String[] hintTexts = {
        "Loading...", "Chargement...", "Caricamento...", "L\u00e4dt...", "Cargando..."
    };
    /**
     * Despite the plural name, each language has one title: the question asked before leaving a
     * song. Its Yes and No words are held in optionLabels and optionValues.
     */
    public static final String[] menuTitles = {
        "Quit this song?", "Quitter la chanson?", "Lasciare la canzone?", "Lied beenden?", "\u00bfDejar la canci\u00f3n?"
    };
    /**
     * Same Yes words as yesText, one per language.
     */
    public static final String[] optionLabels = {
        "Yes", "Oui", "S\u00ec", "Ja", "S\u00ed"
    };
    /**
     * Same No words as noText, one per language.
     */
    public static final String[] optionValues = {
        "No", "Non", "No", "Nein", "No"
    };
    /**
     * Names key 0 inside the text, as the scoring page of helpText does; the key itself is not
     * taken from this string.
     */
    public static final String[] clearTexts = {
        "Gauge full! Press 0", "Jauge pleine! Appuie sur 0", "Barra piena! Premi 0", "Leiste voll! Dr\u00fccke 0", "\u00a1Barra llena! Pulsa 0"
    };
    /**
     * The judgement words run from best to worst: topHitTexts, midHitTexts, lowHitTexts. In every
     * language they equal resultLabels entries 2, 1 and 3, for example Perfetto, Bene and Mancato
     * in Italian.
     */
    public static final String[] topHitTexts = {
        "Perfect", "Parfait", "Perfetto", "Perfekt", "Perfecto"
    };
    /**
     * French and Spanish both use Bien here, so the two slots hold equal strings.
     */
    public static final String[] midHitTexts = {
        "Good", "Bien", "Bene", "Gut", "Bien"
    };
    /**
     * Equals resultLabels entry 3 in each language, so a change here should be mirrored there.
     */
    public static final String[] lowHitTexts = {
        "Miss", "Rat\u00e9", "Mancato", "Daneben", "Fallo"
    };

    // Menus and labels
    public static final String[][] mainMenu = {
        {"Continue career", "New career", "Free mode", "Records", "Options", "Help", "About", "Exit"},
        {"Continuer", "Nouvelle carri\u00e8re", "Mode libre", "Records", "Options", "Aide", "\u00c0 propos", "Quitter"},
        {"Continua", "Nuova carriera", "Gioco libero", "Record", "Opzioni", "Aiuto", "Info", "Esci"},
        {"Weiterspielen", "Neue Karriere", "Freies Spiel", "Rekorde", "Optionen", "Hilfe", "Info", "Beenden"},
        {"Continuar", "Nueva carrera", "Modo libre", "R\u00e9cords", "Opciones", "Ayuda", "Acerca de", "Salir"}
    };
    /**
     * Four entries per language, starting with Restart. These indices do not line up with
     * mainMenu's eight entries, so an index from one menu cannot be reused in the other.
     */
    public static final String[][] menuNames = {
        {"Restart", "Options", "Help", "Quit"},
        {"Recommencer", "Options", "Aide", "Quitter"},
        {"Ricomincia", "Opzioni", "Aiuto", "Esci"},
        {"Neustart", "Optionen", "Hilfe", "Beenden"},
        {"Reiniciar", "Opciones", "Ayuda", "Salir"}
    };
    /**
     * Three levels in the order Beginner, Pro, Superstar. careerIntro uses the same order for its
     * third index, after language and week 0 to 5, and so does careerEndText after language. For
     * example, careerEndText[0][2] ends with superstar career.
     */
    public static final String[][] careerLevels = {
        {"Beginner", "Pro", "Superstar"},
        {"D\u00e9butant", "Pro", "Superstar"},
        {"Principiante", "Pro", "Superstar"},
        {"Anf\u00e4nger", "Profi", "Superstar"},
        {"Principiante", "Profesional", "Superestrella"}
    };
    /**
     * Each entry equals the entry at the same place in levelLabels, so edits must be made in both.
     */
    public static final String[][] difficultyNames = {
        {"Easy", "Normal", "Hard"},
        {"Facile", "Normal", "Difficile"},
        {"Facile", "Normale", "Difficile"},
        {"Leicht", "Normal", "Schwer"},
        {"F\u00e1cil", "Normal", "Dif\u00edcil"}
    };
    /**
     * Indexed by language, then 0 to 2 from the easiest to the hardest, the same layout as
     * difficultyNames.
     */
    public static final String[][] levelLabels = {
        {"Easy", "Normal", "Hard"},
        {"Facile", "Normal", "Difficile"},
        {"Facile", "Normale", "Difficile"},
        {"Leicht", "Normal", "Schwer"},
        {"F\u00e1cil", "Normal", "Dif\u00edcil"}
    };
    /**
     * Three modes in the same order as modeDescriptions, so freeModeMenu[l][i] and
     * modeDescriptions[l][i] describe one mode. For example, index 1 is Metronome, and its
     * description speaks of the bar. Spanish names the third mode Conjunto, not Ensemble.
     */
    public static final String[][] freeModeMenu = {
        {"Live Show", "Metronome", "Ensemble"},
        {"Live Show", "M\u00e9tronome", "Ensemble"},
        {"Live Show", "Metronomo", "Ensemble"},
        {"Live-Show", "Metronom", "Ensemble"},
        {"Live Show", "Metr\u00f3nomo", "Conjunto"}
    };
    /**
     * Short forms of the mode paragraphs in helpText, naming the same keys: 4, 5 and 6 for falling
     * notes, 5 for the bar, and 2, 4 and 6 for the centre.
     */
    public static final String[][] modeDescriptions = {
        {"Notes fall in three lanes. Press 4, 5 or 6 on the line.",
            "Press 5 when the bar covers a note. Hold for long notes.",
            "Notes fly to the centre. Press 2, 4 or 6 by colour."},
        {"Les notes tombent sur trois pistes. Appuie sur 4, 5 ou 6 sur la ligne.",
            "Appuie sur 5 quand la barre couvre une note. Maintiens pour les notes longues.",
            "Les notes volent vers le centre. Appuie sur 2, 4 ou 6 selon la couleur."},
        {"Le note cadono su tre corsie. Premi 4, 5 o 6 sulla linea.",
            "Premi 5 quando la barra copre una nota. Tieni premuto per le note lunghe.",
            "Le note volano verso il centro. Premi 2, 4 o 6 in base al colore."},
        {"Noten fallen auf drei Spuren. Dr\u00fccke 4, 5 oder 6 auf der Linie.",
            "Dr\u00fccke 5, wenn der Balken eine Note deckt. Halte bei langen Noten.",
            "Noten fliegen zur Mitte. Dr\u00fccke 2, 4 oder 6 je nach Farbe."},
        {"Las notas caen en tres carriles. Pulsa 4, 5 o 6 en la l\u00ednea.",
            "Pulsa 5 cuando la barra cubra una nota. Mant\u00e9n en las notas largas.",
            "Las notas vuelan al centro. Pulsa 2, 4 o 6 seg\u00fan el color."}
    };
    /**
     * Two entries per language: index 0 for the career ranking, index 1 for the free mode records.
     */
    public static final String[][] recordMenu = {
        {"Career ranking", "Free mode records"},
        {"Top carri\u00e8re", "Top mode libre"},
        {"Top carriera", "Top gioco libero"},
        {"Top Karriere", "Top freies Spiel"},
        {"Ranking carrera", "R\u00e9cords libres"}
    };
    /**
     * Each row holds the text before and after a rank number. The first half ends in a space and
     * the second begins with one, so for English and rank 2 the joined text reads You are number 2
     * in the top five!
     */
    public static final String[][] rankMessage = {
        {"You are number ", " in the top five!"},
        {"Tu es num\u00e9ro ", " du top cinq!"},
        {"Sei al posto ", " tra i primi cinque!"},
        {"Du bist auf Platz ", " der besten f\u00fcnf!"},
        {"\u00a1Eres el n\u00famero ", " entre los cinco mejores!"}
    };
    /**
     * Two labels per language: index 0 for lives and index 1 for score.
     */
    public static final String[][] statusLabels = {
        {"Lives", "Score"},
        {"Vies", "Score"},
        {"Vite", "Punti"},
        {"Leben", "Punkte"},
        {"Vidas", "Puntos"}
    };
    /**
     * The eight titles are the same in all five rows. A language index still picks a row, so every
     * row must keep eight entries in the same order.
     */
    public static final String[][] songNames = {
        {"Bubble Pop", "Night Drive", "Sunny Steps", "Blue Rain", "Happy Jump", "Star Dance", "Neon Town", "Moon Beat"},
        {"Bubble Pop", "Night Drive", "Sunny Steps", "Blue Rain", "Happy Jump", "Star Dance", "Neon Town", "Moon Beat"},
        {"Bubble Pop", "Night Drive", "Sunny Steps", "Blue Rain", "Happy Jump", "Star Dance", "Neon Town", "Moon Beat"},
        {"Bubble Pop", "Night Drive", "Sunny Steps", "Blue Rain", "Happy Jump", "Star Dance", "Neon Town", "Moon Beat"},
        {"Bubble Pop", "Night Drive", "Sunny Steps", "Blue Rain", "Happy Jump", "Star Dance", "Neon Town", "Moon Beat"}
    };
    /**
     * Fifteen labels per language, indices 0 to 14, chosen through SoundIds.resultRows. For
     * example, the row for stage 31, {10, 6, 4, 5}, gives Lines, Level, Max combo and Score in
     * English. Moving an entry here changes what every row that refers to it shows.
     */
    public static final String[][] resultLabels = {
        {"Hit rate", "Good", "Perfect", "Miss", "Max combo", "Score", "Level", "Time", "Hits", "Wrong",
            "Lines", "Catches", "Notes", "Matches", "Career score"},
        {"R\u00e9ussite", "Bien", "Parfait", "Rat\u00e9", "Combo max", "Score", "Niveau", "Temps", "Touches", "Erreurs",
            "Lignes", "Prises", "Notes", "Paires", "Score carri\u00e8re"},
        {"Precisione", "Bene", "Perfetto", "Mancato", "Combo max", "Punti", "Livello", "Tempo", "Colpi", "Errori",
            "Linee", "Prese", "Note", "Coppie", "Punti carriera"},
        {"Trefferquote", "Gut", "Perfekt", "Daneben", "Max. Combo", "Punkte", "Stufe", "Zeit", "Treffer", "Falsch",
            "Linien", "F\u00e4nge", "Noten", "Paare", "Karrierepunkte"},
        {"Acierto", "Bien", "Perfecto", "Fallo", "Combo m\u00e1x.", "Puntos", "Nivel", "Tiempo", "Golpes", "Errores",
            "L\u00edneas", "Capturas", "Notas", "Parejas", "Puntos carrera"}
    };

    // Career texts
    public static final String[][][] careerIntro = {
        {
            {"Week 1: your first show in a small club. Keep calm and follow the beat.",
                "Week 1: a packed club wants a real pro. Show them your best rhythm!",
                "Week 1: the club is full of fans. A superstar never misses a beat!"},
            {"Week 2: you sing live on the radio. Listen well and stay on time.",
                "Week 2: a big radio show plays you live. Every note counts now.",
                "Week 2: the whole country hears you on the radio. Be perfect!"},
            {"Week 3: a summer festival! The crowd is big, but you can do it.",
                "Week 3: you play the main festival stage. Keep the combo going!",
                "Week 3: you close the festival as the headliner. Make it legendary!"},
            {"Week 4: your first TV show. Smile and follow the notes.",
                "Week 4: live on prime time TV. There is no room for mistakes!",
                "Week 4: millions watch you on TV tonight. Shine like a star!"},
            {"Week 5: you go on tour from town to town. Keep your energy up!",
                "Week 5: a long tour with a show every night. Stay sharp!",
                "Week 5: a world tour in giant arenas. Only the best will do!"},
            {"Week 6: the final concert! Give it all you have.",
                "Week 6: the final concert in a sold-out hall. Prove you are a pro!",
                "Week 6: the final concert in the biggest stadium. Become a legend!"}
        },
        {
            {"Semaine 1: ton premier concert dans un petit club. Reste calme et suis le rythme.",
                "Semaine 1: un club bond\u00e9 attend un vrai pro. Montre ton meilleur rythme!",
                "Semaine 1: le club est plein de fans. Une superstar ne rate aucun temps!"},
            {"Semaine 2: tu chantes en direct \u00e0 la radio. \u00c9coute bien et reste en rythme.",
                "Semaine 2: une grande \u00e9mission de radio en direct. Chaque note compte!",
                "Semaine 2: tout le pays t'\u00e9coute \u00e0 la radio. Sois parfait!"},
            {"Semaine 3: un festival d'\u00e9t\u00e9! Le public est nombreux, mais tu peux le faire.",
                "Semaine 3: tu joues sur la grande sc\u00e8ne du festival. Garde ton combo!",
                "Semaine 3: tu es la t\u00eate d'affiche du festival. Rends ce soir l\u00e9gendaire!"},
            {"Semaine 4: ta premi\u00e8re \u00e9mission de t\u00e9l\u00e9. Souris et suis les notes.",
                "Semaine 4: en direct \u00e0 la t\u00e9l\u00e9 en prime time. Aucune erreur permise!",
                "Semaine 4: des millions de gens te regardent ce soir. Brille comme une star!"},
            {"Semaine 5: tu pars en tourn\u00e9e de ville en ville. Garde ton \u00e9nergie!",
                "Semaine 5: une longue tourn\u00e9e, un concert chaque soir. Reste concentr\u00e9!",
                "Semaine 5: une tourn\u00e9e mondiale dans des salles g\u00e9antes. Vise la perfection!"},
            {"Semaine 6: le concert final! Donne tout ce que tu as.",
                "Semaine 6: le concert final dans une salle comble. Prouve que tu es un pro!",
                "Semaine 6: le concert final dans le plus grand stade. Deviens une l\u00e9gende!"}
        },
        {
            {"Settimana 1: il tuo primo concerto in un piccolo club. Stai calmo e segui il ritmo.",
                "Settimana 1: un club pieno vuole un vero pro. Mostra il tuo ritmo migliore!",
                "Settimana 1: il club \u00e8 pieno di fan. Una superstar non perde mai un colpo!"},
            {"Settimana 2: canti in diretta alla radio. Ascolta bene e vai a tempo.",
                "Settimana 2: un grande programma radio ti manda in diretta. Ogni nota conta!",
                "Settimana 2: tutto il paese ti ascolta alla radio. Sii perfetto!"},
            {"Settimana 3: un festival estivo! Il pubblico \u00e8 grande, ma ce la puoi fare.",
                "Settimana 3: suoni sul palco principale del festival. Tieni viva la combo!",
                "Settimana 3: chiudi il festival come star della serata. Rendila leggendaria!"},
            {"Settimana 4: il tuo primo show in TV. Sorridi e segui le note.",
                "Settimana 4: in diretta TV in prima serata. Niente errori!",
                "Settimana 4: milioni di persone ti guardano in TV. Brilla come una stella!"},
            {"Settimana 5: parti in tour di citt\u00e0 in citt\u00e0. Tieni alta l'energia!",
                "Settimana 5: un lungo tour con un concerto ogni sera. Resta concentrato!",
                "Settimana 5: un tour mondiale in arene giganti. Serve solo il meglio!"},
            {"Settimana 6: il concerto finale! Dai tutto quello che hai.",
                "Settimana 6: il concerto finale in una sala piena. Dimostra di essere un pro!",
                "Settimana 6: il concerto finale nello stadio pi\u00f9 grande. Diventa una leggenda!"}
        },
        {
            {"Woche 1: dein erster Auftritt in einem kleinen Club. Bleib ruhig und folge dem Takt.",
                "Woche 1: ein voller Club will einen echten Profi. Zeig deinen besten Rhythmus!",
                "Woche 1: der Club ist voller Fans. Ein Superstar verpasst keinen Takt!"},
            {"Woche 2: du singst live im Radio. H\u00f6r gut zu und bleib im Takt.",
                "Woche 2: eine gro\u00dfe Radioshow sendet dich live. Jetzt z\u00e4hlt jede Note!",
                "Woche 2: das ganze Land h\u00f6rt dich im Radio. Sei perfekt!"},
            {"Woche 3: ein Sommerfestival! Das Publikum ist gro\u00df, aber du schaffst das.",
                "Woche 3: du spielst auf der Hauptb\u00fchne des Festivals. Halte die Combo!",
                "Woche 3: du bist der Headliner des Festivals. Mach den Abend legend\u00e4r!"},
            {"Woche 4: deine erste TV-Show. L\u00e4chle und folge den Noten.",
                "Woche 4: live im Abendprogramm. Kein Platz f\u00fcr Fehler!",
                "Woche 4: Millionen sehen dich heute im TV. Strahle wie ein Star!"},
            {"Woche 5: du gehst auf Tour von Stadt zu Stadt. Bleib voller Energie!",
                "Woche 5: eine lange Tour mit einer Show jeden Abend. Bleib konzentriert!",
                "Woche 5: eine Welttournee in riesigen Arenen. Nur das Beste z\u00e4hlt!"},
            {"Woche 6: das Abschlusskonzert! Gib alles, was du hast.",
                "Woche 6: das Abschlusskonzert in einer vollen Halle. Zeig, dass du ein Profi bist!",
                "Woche 6: das Abschlusskonzert im gr\u00f6\u00dften Stadion. Werde eine Legende!"}
        },
        {
            {"Semana 1: tu primer concierto en un club peque\u00f1o. Mant\u00e9n la calma y sigue el ritmo.",
                "Semana 1: un club lleno quiere a un profesional. \u00a1Muestra tu mejor ritmo!",
                "Semana 1: el club est\u00e1 lleno de fans. \u00a1Una superestrella no pierde el ritmo!"},
            {"Semana 2: cantas en directo en la radio. Escucha bien y sigue el comp\u00e1s.",
                "Semana 2: un gran programa de radio te emite en directo. \u00a1Cada nota cuenta!",
                "Semana 2: todo el pa\u00eds te escucha en la radio. \u00a1S\u00e9 perfecto!"},
            {"Semana 3: \u00a1un festival de verano! El p\u00fablico es grande, pero puedes hacerlo.",
                "Semana 3: tocas en el escenario principal del festival. \u00a1Mant\u00e9n el combo!",
                "Semana 3: cierras el festival como cabeza de cartel. \u00a1Haz historia!"},
            {"Semana 4: tu primer programa de TV. Sonr\u00ede y sigue las notas.",
                "Semana 4: en directo en la TV en horario estelar. \u00a1No hay sitio para errores!",
                "Semana 4: millones te ven hoy en la TV. \u00a1Brilla como una estrella!"},
            {"Semana 5: te vas de gira de ciudad en ciudad. \u00a1Mant\u00e9n la energ\u00eda!",
                "Semana 5: una gira larga con un concierto cada noche. \u00a1No te relajes!",
                "Semana 5: una gira mundial en estadios gigantes. \u00a1Solo vale lo mejor!"},
            {"Semana 6: \u00a1el concierto final! Da todo lo que tienes.",
                "Semana 6: el concierto final en una sala llena. \u00a1Demuestra que eres un pro!",
                "Semana 6: el concierto final en el estadio m\u00e1s grande. \u00a1Convi\u00e9rtete en leyenda!"}
        }
    };
    /**
     * Indexed by language, career level and part. Part 0 is a lead-in ending in a space, and part
     * 1 names the finished career, so joining the two gives one sentence. For example, [0][1]
     * reads Congratulations! You finished the pro career.
     */
    public static final String[][][] careerEndText = {
        {
            {"Congratulations! You finished the ", "beginner career."},
            {"Congratulations! You finished the ", "pro career."},
            {"Congratulations! You finished the ", "superstar career."}
        },
        {
            {"F\u00e9licitations! Tu as termin\u00e9 la carri\u00e8re ", "d\u00e9butant."},
            {"F\u00e9licitations! Tu as termin\u00e9 la carri\u00e8re ", "pro."},
            {"F\u00e9licitations! Tu as termin\u00e9 la carri\u00e8re ", "superstar."}
        },
        {
            {"Complimenti! Hai completato la carriera ", "principiante."},
            {"Complimenti! Hai completato la carriera ", "pro."},
            {"Complimenti! Hai completato la carriera ", "superstar."}
        },
        {
            {"Gl\u00fcckwunsch! Du hast die ", "Anf\u00e4nger-Karriere geschafft."},
            {"Gl\u00fcckwunsch! Du hast die ", "Profi-Karriere geschafft."},
            {"Gl\u00fcckwunsch! Du hast die ", "Superstar-Karriere geschafft."}
        },
        {
            {"\u00a1Enhorabuena! Has terminado la carrera ", "de principiante."},
            {"\u00a1Enhorabuena! Has terminado la carrera ", "profesional."},
            {"\u00a1Enhorabuena! Has terminado la carrera ", "de superestrella."}
        }
    };

    // Keypad tables
    public static final char[] keypadChars = "01abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9".toCharArray();
    /**
     * Ten digits in order, so digitChars[d] is the character for digit d. By contrast, keypadChars
     * above lists the letters of each key right before that key's digit, with none for 0 and 1.
     * Its 36 characters cover ten digits and 26 letters, and for example ghi sits between 3 and 4.
     */
    public static final char[] digitChars = "0123456789".toCharArray();

    // Purchase screen (English only)
    public static final String[] purchaseMenu = {
        "Buy all songs", "Buy this song"
    };
    /**
     * Not indexed by language: the three entries are separate labels, Buy, Back and Send SMS,
     * picked by their place in the array.
     */
    public static final String[] purchaseLabels = {
        "Buy", "Back", "Send SMS"
    };
    /**
     * Index 0 is the success message and index 1 the failure. Like the other purchase arrays it
     * holds English text only, so a language index must not be used with it.
     */
    public static final String[] purchaseResults = {
        "Purchase done!", "Purchase failed."
    };
}
