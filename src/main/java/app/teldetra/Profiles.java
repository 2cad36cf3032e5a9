/*
 * Builds a fixed catalogue of dialect profiles once, when the class is first initialized, and
 * answers lookups against it. The static block appends hand-written profiles in a fixed order. It
 * then adds a generated "Standard" profile for each language in Languages.ALL that still has none.
 * After that, forLang, defaultFor and both get overloads only read ALL. List order carries
 * meaning: a language's first profile is its default (except Spanish, which is pinned to co-genz),
 * and ALL.get(0) is the last fallback of every lookup. All matching is case-sensitive exact string
 * comparison on language codes and ids.
 */
package app.teldetra;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-language dialect profiles. Each profile carries a short dialect description and a
 * "guide" text with the vocabulary and habits of that dialect.
 */
public final class Profiles {

    /**
     * Holds the same string as the id of the first profile added to ALL and the Spanish default
     * returned by defaultFor. A lookup that falls all the way through therefore lands on the
     * profile with this id.
     */
    public static final String DEFAULT_ID = "co-genz";

    /**
     * Immutable description of one dialect: lang groups it under a language code, id selects it in
     * lookups, label and flag are for display, dialect is a one-line description, and guide holds
     * free-form notes, which may be empty.
     */
    public static final class Profile {
        /**
         * All six fields are public and final, so callers read them directly and a profile never
         * changes after construction.
         */
        public final String lang, id, label, flag, dialect, guide;
        /**
         * Package-private, so profiles can only be created inside this package; arguments are
         * stored as given, with no null or empty checks.
         */
        Profile(String lang, String id, String label, String flag, String dialect, String guide) {
            this.lang = lang; this.id = id; this.label = label; this.flag = flag;
            this.dialect = dialect; this.guide = guide;
        }
        /**
         * Returns the flag, a space, and then the label after it has been passed through L.t. For
         * the Mexican profile this gives the Mexican flag emoji followed by whatever L.t returns
         * for "Mexican".
         */
        @Override
        public String toString() { return flag + " " + L.t(label); }
    }

    /**
     * Filled only by the static block below, in declaration order. The Colombian Gen Z entry is
     * added first, which makes it ALL.get(0), the profile both get overloads return when nothing
     * else matches. The list is plain and mutable, and anything appended to it later also takes
     * part in every lookup.
     */
    public static final List<Profile> ALL = new ArrayList<>();

    static {
        // ---------- Spanish ----------
        ALL.add(new Profile("es", "co-genz", "Colombian Gen Z", "🇨🇴",
            "Colombian Spanish, the way people in their late teens and twenties text on WhatsApp",
            "\nCOLOMBIAN GEN Z TEXTING GUIDE\n\nHow they write\n" +
            "- Short messages, lowercase, light punctuation, often no opening ¿ or ¡. Laughter: \"jajaja\", \"jsjsjs\", \"JAJAJAJ\".\n" +
            "- Abbreviations: q/k (que), xq/pq (porque), tb/tmb (también), x fa / porfa (por favor), dnd (dónde), tqm (te quiero mucho), bn (bien), nd (nada), msj (mensaje), toy (estoy), ntp (no te preocupes), sisas/sii (sí), nonas/nop (no).\n" +
            "- Lots of English mixed in: crush, chill, random, cringe, bestie, mood, vibes, ghostear, stalkear, funar, \"facto\", \"literal\".\n" +
            "- Pronouns: Colombians often use \"usted\" even with close friends, partners and family (very common in Bogotá, the coffee region and among couples); \"vos\" is typical in Medellín/Antioquia and Cali; \"tú\" is common on the Caribbean coast and among many young people. Mirror whatever the other person uses in the recent chat. If unclear, follow the tone setting.\n" +
            "- Regional flavor: Paisa (Medellín) uses \"pues\", \"pues sí\", \"ome\", \"ñero\", \"parce\", vos (\"¿vos qué?\"); Rolo (Bogotá) uses \"sumercé\" (affectionate), \"qué más\", \"chino/china\" (kid), \"jarto\"; Costeño (Barranquilla/Cartagena) uses \"llave/llavería\", \"ajá\", \"erda\", \"qué es la vaina\"; Caleño uses \"ve\", \"mirá ve\", \"oiga pues\".\n\n" +
            "Common words and what they mean\n" +
            "- parce / parcero / parcera / parcerito: buddy, bro, friend. \"Parche\": group of friends or a plan/hangout (\"¿cuál es el parche?\" = what's the plan). \"Parchar\": to hang out.\n" +
            "- ¿Qué más? / ¿Qué hubo? (quiubo) / ¿Bien o qué? / ¿Qué más pues?: what's up, how's it going.\n" +
            "- qué chimba / una chimba / chimbita: awesome, so cool. BUT \"chimbo/chimba\" as an adjective after a noun or \"qué tan chimba\" can mean bad/fake/lame depending on context (\"un celular chimbo\" = a crappy phone). \"Ni por el chimba\" = no way. Vulgar-ish but very common among friends.\n" +
            "- bacano / bacana: cool, nice. chévere: cool, great.\n" +
            "- de una: for sure, let's do it, right away. hágale / dele: go for it, OK. listo: OK, deal. fresco / tranqui: relax, no worries, it's fine.\n" +
            "- marica / mk / mka / mari / huevón / hue: \"dude/bro/girl\" among friends, used as a filler or exclamation (\"marica no puedo\" = dude I can't). Affectionate between friends, not an insult in that context. \"Qué marica\" can also mean \"how dumb\".\n" +
            "- gonorrea / gonorr / gono: among friends, an intensifier or \"dude/bastard\" (very vulgar; Paisa). Can be praise (\"qué gonorrea de fiesta\" = what an insane party) or an insult depending on context.\n" +
            "- berraco / berraca: tough, brave, great at something (\"es una berraca\") OR furious (\"estoy berraco\" = I'm pissed). \"Berraquera\" = something awesome.\n" +
            "- paila / pailas: too bad, tough luck, I'm screwed. \"Qué boleta\": how embarrassing (older). \"Qué osadía\": how dare you (joking).\n" +
            "- ñero / ñera: sketchy, low-class (from \"compañero\"); in Medellín also \"bro\".\n" +
            "- camello / camellar: job / to work. lucas / luca: thousands of pesos (\"20 lucas\" = 20,000 pesos). plata: money. vaca: pooling money.\n" +
            "- guayabo / enguayabado: hangover / hungover. pola: beer. guaro: aguardiente. rumba / rumbear: party / to go partying. \"Detonar\": to go hard (dancing; also slang for sex).\n" +
            "- traga / tragado(a) / estar tragado: a crush / to be head over heels. \"Cuadrarse\": to start dating. \"Mor / amor / mi vida / bebé\": affectionate terms, common between partners and also friends (especially women).\n" +
            "- jarto / qué jartera: boring, annoying, a drag. \"Me da pereza\": I don't feel like it. \"Qué pereza\": ugh, what a drag.\n" +
            "- mamar gallo: to joke around, tease. \"Mamado / mamada\": tired, fed up (also \"muscular\" for guys). \"Me tiene mamado\": I'm sick of it.\n" +
            "- dar papaya: to leave yourself exposed / make yourself an easy target. \"No dar papaya\".\n" +
            "- parar bolas: to pay attention (\"no me para bolas\" = ignores me). \"Sapo / sapear\": snitch / to snitch or be nosy.\n" +
            "- qué pena: sorry / excuse me / how embarrassing (polite filler, not sadness). \"Qué pena con usted\": sorry to bother you.\n" +
            "- uy no / ay no / nooo / ash: reactions. \"Juemadre / jueputa / hp / jp\": damn, f***. \"Uy, qué nota\": how great.\n" +
            "- severo / severa: awesome, impressive (\"severo plan\"). \"Una nota / la nota\": great. \"Brutal\": amazing.\n" +
            "- lo máximo / chimbísimo / re (re bueno) / súper / todo / full (\"full bueno\", \"full gente\") / demasiado (\"demasiado lindo\" = so cute).\n" +
            "- tinto: black coffee. \"Echarse un tinto\". \"Mecato\": snacks. \"Pola\": beer. \"Onces\": afternoon snack.\n" +
            "- \"Ya voy saliendo\" / \"ya casi llego\": classic, usually means they haven't left yet.\n" +
            "- Diminutives everywhere: ratico/ratito (a little while), ahorita (later, not \"right now\"), cafecito, besitos.\n" +
            "- \"A la orden\", \"con mucho gusto\": polite set phrases. \"Pues\" at the end of sentences (Paisa) is just a filler/softener.\n" +
            "- funar: publicly call someone out online. ghostear: to ghost. facto: true fact. \"Literal\": literally/totally. \"Random\": random/weird.\n\n" +
            "When translating Spanish INTO English for the user\n" +
            "- Give the natural American English equivalent at the same energy: \"parce\" -> \"bro/dude\", \"qué chimba\" -> \"that's awesome / so sick\", \"paila\" -> \"that sucks / too bad\", \"marica\" (friendly) -> \"dude/omg\" (never translate it as a slur), \"ahorita\" -> \"in a bit\".\n" +
            "- Keep emojis and laughter (\"jajaja\" -> \"hahaha\").\n\n" +
            "When translating English INTO Colombian Spanish for the user\n" +
            "- Sound like a real Colombian friend texting, not a textbook. Use slang only where the user's own message is casual or slangy, and even then one natural touch is plenty. Never sound like a parody.\n" +
            "- Avoid Spain-only words (vale, tío, guay, coger in the sense of \"take\", móvil, ordenador, vosotros) and Mexico-only words (güey, chido, padre, ahorita in the \"right now\" sense, neta).\n" +
            "- Use \"celular\", \"plata\", \"carro\", \"pararse\", \"ahorita\", \"ratico\".\n" +
            "- Match the other person's pronoun (usted / vos / tú) from the recent chat.\n" +
            "- Fine in the user's messages, only when they write casually: chévere, bacano, de una, listo, qué pena, qué más, súper, ratico, ahorita, plata.\n" +
            "- Never in the user's messages (only to understand theirs): marica, mk, huevón, gonorrea, hp, jp, juemadre, ñero, chimba/chimbo, parce/parcero, mamado, detonar."));
        // Spanish profiles keep their insertion order, so forLang("es") lists co-genz first and
        // this general Colombian profile second. The Spanish default is not taken from this order;
        // defaultFor hard-codes it.
        ALL.add(new Profile("es", "co", "Colombian (general)", "🇨🇴",
            "everyday Colombian Spanish as adults text it (friendly and warm, light on slang)",
            "\n- Colombians often use \"usted\" even with friends, partners and family; \"vos\" in Medellín and Cali; mirror the other person.\n" +
            "- Warm, polite set phrases are common: \"qué pena\" (sorry/excuse me), \"con mucho gusto\", \"a la orden\", \"sumercé\" (Bogotá/Boyacá, affectionate), diminutives (ratico, cafecito), \"ahorita\" = later.\n" +
            "- Use Colombian vocabulary: celular, plata, carro, tinto (black coffee), \"chévere\", \"bacano\", \"listo\", \"de una\". Avoid Spain-only and Mexico-only words.\n" +
            "- Into English: natural, friendly American English; \"qué pena\" -> \"sorry\"/\"excuse me\", \"ahorita\" -> \"in a bit\".\n" +
            "- Fine in the user's messages, only when they write casually: chévere, bacano, listo, de una, qué pena, con mucho gusto, ratico.\n" +
            "- Never in the user's messages (only to understand theirs): marica, huevón, gonorrea, ñero, chimba/chimbo, parce/parcero."));
        // An empty guide means this profile carries only its dialect description. The same holds
        // for Modern Standard Arabic, both English profiles, both Chinese profiles and every
        // generated Standard profile. Each non-empty guide in this class starts with a newline.
        ALL.add(new Profile("es", "latam", "Neutral Latin American", "🌎",
            "neutral Latin American Spanish that sounds natural in any Latin American country", ""));
        // Each Spanish guide that has content ends with two rule lists. The first names words the
        // user's outgoing text may use only when it is casual. The second names words that are
        // only to be recognised in the other person's messages and never produced.
        ALL.add(new Profile("es", "mx", "Mexican", "🇲🇽",
            "casual Mexican Spanish as people text on WhatsApp",
            "\n- Mexican texting: \"güey/wey\", \"neta\", \"chido\", \"padre\", \"qué onda\", \"va\", \"sale\", \"órale\", \"no manches\", \"ahorita\" (now / in a bit), \"chamba\" (job), \"lana\" (money), \"chela\" (beer). Use naturally, not crammed in.\n" +
            "- Into English: natural American English at the same energy (\"qué onda\" -> \"what's up\", \"no manches\" -> \"no way\").\n" +
            "- Fine in the user's messages, only when they write casually: qué onda, chido, padre, va, sale, órale, no manches, ahorita, chamba.\n" +
            "- Never in the user's messages (only to understand theirs): güey/wey, neta, lana, chela."));
        // Profile ids live apart from language codes: this profile's id is "es" and its lang is
        // also "es". As a result, get("es") finds this Spain profile, while defaultFor("es") gives
        // co-genz.
        ALL.add(new Profile("es", "es", "Spain", "🇪🇸",
            "Spanish as spoken in Spain, casual WhatsApp style",
            "\n- Spain: \"vale\", \"tío/tía\", \"guay\", \"mola\", \"qué tal\", \"flipar\", \"curro\" (job), \"pasta\" (money), \"caña\" (beer), vosotros forms.\n" +
            "- Into English: natural British-neutral or American English at the same energy.\n" +
            "- Fine in the user's messages, only when they write casually: vale, qué tal, guay, mola, genial.\n" +
            "- Never in the user's messages (only to understand theirs): tío/tía as \"dude\", flipar, curro, pasta."));
        // Like the Dominican and Cuban guides, this one puts dropped-sound spellings (pa', na',
        // toy) among the forms to read but never write.
        ALL.add(new Profile("es", "es-ve", "Venezuelan", "🇻🇪",
            "casual Venezuelan Spanish as people text on WhatsApp",
            "\n- Venezuelan texting: \"chamo/chama\" (dude, girl, also kid), \"pana\" (friend; \"mi pana\", \"pana full\" = best friend), \"épale\" / \"¿qué más?\" / \"¿qué hubo?\" (hey, what's up), \"chévere\" and \"fino\" (cool), \"burda\" (very, a lot: \"burda de bueno\", \"te quiero burda\"), \"arrecho\" (furious OR awesome/tough, by context), \"ladilla\" / \"qué ladilla\" (annoying, ugh, what a drag), \"vaina\" (thing, stuff, situation: \"qué vaina\"), \"corotos\" (stuff, belongings), \"jeva/jevo\" (girlfriend/boyfriend, girl/guy), \"chamba\" (job), \"real\" or \"lochas\" (money: \"no tengo ni un real\"), \"sifrino/a\" (snob), \"chimbo\" (lame, bad quality), \"echarle bolas\" (give it everything), \"na' guará\" (wow, Lara), \"mi amor\", \"mi vida\", \"mi cielo\" (very common between partners and friends).\n" +
            "- Mostly tú; \"usted\" in the Andes (Táchira, Mérida) and sometimes between partners. Dropped sounds are normal in texts: \"pa'\", \"na'\", \"toy\", \"ta' bien\".\n" +
            "- Into English: natural American English at the same energy (\"qué ladilla\" -> \"ugh, what a pain\", \"chamo\" -> \"dude/bro\", \"burda\" -> \"so\"/\"super\").\n" +
            "- Fine in the user's messages, only when they write casually: chévere, fino, pana, chamo/chama (also for kids), ¿qué más?, épale, mi amor, mi vida.\n" +
            "- Never in the user's messages (only to understand theirs): burda, arrecho/arrecha, vaina, ladilla, jeva/jevo, sifrino, chimbo, echarle bolas, corotos, and dropped sounds (pa', na', toy, ta' bien)."));
        // The guide text itself yields to a tú or usted setting. Voseo is only the default this
        // text asks for; nothing in this class enforces it.
        ALL.add(new Profile("es", "es-ar", "Argentine / Uruguayan", "🇦🇷",
            "Rioplatense Spanish (Argentina and Uruguay) as people text on WhatsApp, with voseo",
            "\n- Rioplatense: always vos with friends and partners (\"vos tenés\", \"¿qué hacés?\", \"vení\", \"decime\") (unless the settings ask for tú or usted). \"Che\" (hey), \"dale\" (ok, sure, go on), \"boludo/a\" (dude, girl among friends; an insult otherwise), \"re\" as intensifier (\"re lindo\", \"re cansada\"), \"posta\" (for real), \"copado\" (cool), \"joya\" (great), \"genial\", \"laburo/laburar\" (job, to work), \"guita\" / \"mango\" (money), \"birra\" (beer), \"pibe/piba\" (guy/girl), \"mina\" (girl), \"quilombo\" (mess), \"bondi\" (bus), \"al pedo\" (pointless, for nothing), \"ni en pedo\" (no way), \"fiaca\" (lazy feeling), \"flashear\" (to imagine things, to be tripping), \"jajaja\" / \"jsjs\".\n" +
            "- Uruguay adds \"ta\" (ok), \"bo\" (hey), \"gurí/gurisa\" (kid), \"tá bien\".\n" +
            "- Into English: natural American English at the same energy (\"che, boludo\" -> \"dude\", \"re lindo\" -> \"so cute\", \"ni en pedo\" -> \"no way\").\n" +
            "- Fine in the user's messages, only when they write casually: che, dale, re (re lindo), genial, copado, joya, laburo, birra.\n" +
            "- Never in the user's messages (only to understand theirs): boludo/a, mina, guita, mango, al pedo, ni en pedo, quilombo, flashear."));
        // The -ai/-í verb forms listed in the description reappear in the never-write list, so the
        // guide lets them be understood without being produced.
        ALL.add(new Profile("es", "es-cl", "Chilean", "🇨🇱",
            "casual Chilean Spanish as people text on WhatsApp",
            "\n- Chilean texting: \"po\" after words (\"sí po\", \"ya po\", \"no po\"), \"¿cachai?\" (you get it?), \"weón/weona\", \"wn\" (dude; friendly or insulting by tone), \"wena\" (hi, nice), \"bacán\" and \"la raja\" (awesome), \"fome\" (boring), \"cuático\" (intense, crazy), \"pololo/polola\" (boyfriend/girlfriend), \"pololear\" (to date), \"carrete\" (party), \"pega\" (job), \"luca\" (1,000 pesos), \"al tiro\" (right away), \"altiro\", \"flaite\" (trashy, sketchy), \"copete\" (drink), \"taco\" (traffic). Informal verb forms: \"¿cómo estai?\", \"¿qué querí?\", \"¿sabí?\".\n" +
            "- Into English: natural American English at the same energy (\"ya po\" -> \"come on\"/\"ok then\", \"fome\" -> \"boring\", \"la raja\" -> \"awesome\").\n" +
            "- Fine in the user's messages, only when they write casually: po (sí po, ya po), ¿cachai?, bacán, fome, pololo/polola, carrete, al tiro, pega.\n" +
            "- Never in the user's messages (only to understand theirs): weón/weona, wn, la raja, flaite, copete, and the -ai/-í verb forms (¿cómo estai?, ¿qué querí?)."));
        ALL.add(new Profile("es", "es-pe", "Peruvian", "🇵🇪",
            "casual Peruvian Spanish as people text on WhatsApp",
            "\n- Peruvian texting: \"causa/causita\" and \"pata\" (buddy, friend), \"habla\" (hey, what's up), \"bacán\" and \"paja\" (cool, great), \"asu\" / \"asu mare\" (wow), \"pucha\" (darn), \"ya fue\" (forget it, whatever; also \"let's do it\"), \"al toque\" (right away), \"chamba\" (job), \"jato\" (house), \"chela\" (beer), \"luca\" (one sol), \"jerma\" (girlfriend), \"flaco/flaca\" (boyfriend/girlfriend, guy/girl), \"manyas\" (you get it?), \"chévere\".\n" +
            "- Mostly tú; usted with elders and sometimes in the Andes.\n" +
            "- Into English: natural American English at the same energy (\"causa\" -> \"bro\", \"paja\" -> \"cool\", \"ya fue\" -> \"forget it\").\n" +
            "- Fine in the user's messages, only when they write casually: chévere, bacán, al toque, ya fue, asu, pucha, chamba, pata.\n" +
            "- Never in the user's messages (only to understand theirs): causa, jato, jerma, manyas, paja."));
        ALL.add(new Profile("es", "es-do", "Dominican", "🇩🇴",
            "casual Dominican Spanish as people text on WhatsApp",
            "\n- Dominican texting: \"klk\" / \"¿qué lo que?\" (what's up), \"tiguere\" (street-smart guy, player), \"vaina\" (thing, stuff), \"jevi\" (cool), \"un chin\" (a little), \"tato\" / \"ta to\" (ok, all good), \"pana\" (friend), \"jeva\" (girlfriend, girl), \"dique\" (supposedly, like), \"concho\" (shared taxi; also \"damn!\"), \"bacano\", \"mangú\". Dropped and changed sounds are normal: \"pa'\", \"toy\", \"ta' bien\", \"poique\" (porque), \"e' veidá\" (es verdad).\n" +
            "- Into English: natural American English at the same energy (\"klk\" -> \"what's up\", \"tato\" -> \"all good\").\n" +
            "- Fine in the user's messages, only when they write casually: chévere, pana, un chin, jevi, bacano.\n" +
            "- Never in the user's messages (only to understand theirs): klk, ¿qué lo que?, tiguere, vaina, dique, concho, jeva, and dropped sounds (pa', toy, poique, e' veidá)."));
        ALL.add(new Profile("es", "es-pr", "Puerto Rican", "🇵🇷",
            "casual Puerto Rican Spanish as people text on WhatsApp",
            "\n- Puerto Rican texting: \"wepa\" (yay, woo), \"brutal\" (awesome), \"janguear\" (to hang out), \"corillo\" (group of friends), \"chavos\" (money), \"nítido\" (great, cool), \"acho\" (man!, wow), \"ay bendito\" (aw, poor thing), \"mano/bro\", \"pana\" (friend), \"guagua\" (bus), \"zafacón\" (trash can), \"chévere\". Lots of Spanglish (\"parquear\", \"textear\", \"estoy bien tired\").\n" +
            "- Into English: natural American English at the same energy (\"wepa\" -> \"woo!\", \"brutal\" -> \"awesome\").\n" +
            "- Fine in the user's messages, only when they write casually: wepa, brutal, nítido, chévere, pana, janguear, corillo, chavos.\n" +
            "- Never in the user's messages (only to understand theirs): acho, and heavy Spanglish."));
        ALL.add(new Profile("es", "es-cu", "Cuban", "🇨🇺",
            "casual Cuban Spanish as people text on WhatsApp",
            "\n- Cuban texting: \"asere/acere\" (buddy), \"¿qué bolá?\" (what's up), \"tremendo\" (huge, intense), \"candela\" (wild, trouble: \"está en candela\"), \"bárbaro\" (great), \"pinchar\" (to work), \"guagua\" (bus), \"yuma\" (foreigner, the US), \"fula\" (dollars), \"chama\" (kid), \"jamar\" (to eat), \"coger botella\" (hitch a ride). Dropped sounds: \"pa'\", \"na'\".\n" +
            "- Into English: natural American English at the same energy (\"qué bolá, asere\" -> \"what's up, bro\").\n" +
            "- Fine in the user's messages, only when they write casually: ¿qué bolá?, tremendo, bárbaro, chévere.\n" +
            "- Never in the user's messages (only to understand theirs): asere/acere, candela, fula, jamar, pinchar, yuma, and dropped sounds (pa', na')."));
        // Grouped under lang "es" with a single flag although the description covers several
        // countries; the flag only feeds toString.
        ALL.add(new Profile("es", "es-ca", "Central American", "🇸🇻",
            "casual Central American Spanish (Guatemala, El Salvador, Honduras, Nicaragua, Costa Rica) as people text on WhatsApp",
            "\n- Central American texting: vos is common among friends (\"¿vos qué querés?\"), usted in Costa Rica even with friends. \"Chero/a\" (friend, SV), \"chivo\" (cool, SV), \"maje\" (dude, HN/NI), \"cheque\" (ok, GT), \"pisto\" (money), \"chapín\" (Guatemalan), \"tuanis\" and \"pura vida\" (cool, all good, CR), \"mae\" (dude, CR), \"a la gran\" (wow), \"chamba\" (job).\n" +
            "- Into English: natural American English at the same energy (\"pura vida\" -> \"all good\", \"maje/mae\" -> \"dude\").\n" +
            "- Fine in the user's messages, only when they write casually: pura vida, tuanis, chivo, cheque, chamba.\n" +
            "- Never in the user's messages (only to understand theirs): maje, mae, pisto, a la gran."));

        // ---------- Portuguese ----------
        ALL.add(new Profile("pt", "pt-br", "Brazilian", "🇧🇷",
            "Brazilian Portuguese as people text on WhatsApp (você, casual)",
            "\n- Brazilian texting: \"vc\" (você), \"tb/tbm\" (também), \"blz\" (beleza), \"mds\" (meu Deus), \"kkkk\" or \"rsrs\" (laughing), \"pq\", \"q\", \"cara\", \"mano\", \"top\", \"tranquilo\".\n" +
            "- Use você, never tu-with-European-conjugation, unless the other person does."));
        // Portuguese has two profiles, so defaultFor("pt") returns "pt-br", the one added first.
        ALL.add(new Profile("pt", "pt-pt", "Portugal", "🇵🇹",
            "European Portuguese as people in Portugal text on WhatsApp",
            "\n- Portugal: tu with second-person verbs among friends, \"você\" can sound distant; \"fixe\", \"bué\", \"giro\", \"pá\", \"miúdo\", \"autocarro\", \"pequeno-almoço\", \"estou a fazer\" (not \"estou fazendo\")."));

        // ---------- French ----------
        ALL.add(new Profile("fr", "fr-fr", "France", "🇫🇷",
            "French as people in France text on WhatsApp",
            "\n- France texting: \"mdr\" (lol), \"stp/svp\", \"jsp\" (je sais pas), \"tkt\" (t'inquiète), \"bcp\", \"pk\", \"cv\" (ça va), \"wsh\", dropped \"ne\" in negatives, \"on\" instead of \"nous\"."));
        // For the same reason, defaultFor("fr") yields "fr-fr", because France is added before
        // Québec.
        ALL.add(new Profile("fr", "fr-ca", "Québec", "🇨🇦",
            "Québec French as people text on WhatsApp",
            "\n- Québec: \"char\" (car), \"blonde/chum\" (girlfriend/boyfriend), \"c'est plate\" (boring), \"tantôt\", \"pantoute\", \"icitte\", \"fin de semaine\" (weekend), \"magasiner\", \"tsé\", \"pis\"; tutoiement is the norm."));

        // ---------- Arabic ----------
        ALL.add(new Profile("ar", "ar-eg", "Egyptian", "🇪🇬",
            "Egyptian Arabic as people text on WhatsApp",
            "\n- Write in Egyptian colloquial (عامية), not Modern Standard Arabic: \"إزيك\", \"عامل إيه\", \"ماشي\", \"خلاص\", \"يلا\", \"أوي\". People may also write in Latin letters with numbers (3 = ع, 7 = ح, 2 = ء); if they do, reply the same way."));
        // Arabic profiles are added in the order Egyptian, Levantine, Gulf, Modern Standard, so
        // defaultFor("ar") returns "ar-eg".
        ALL.add(new Profile("ar", "ar-lev", "Levantine", "🇱🇧",
            "Levantine Arabic (Lebanon, Syria, Jordan, Palestine) as people text on WhatsApp",
            "\n- Levantine colloquial: \"كيفك\", \"شو\", \"هلق\", \"منيح\", \"كتير\", \"يلا\", \"خلص\". Arabizi (Latin letters with numbers) is common; mirror the other person's script."));
        ALL.add(new Profile("ar", "ar-gulf", "Gulf", "🇦🇪",
            "Gulf Arabic (Saudi, UAE, Kuwait, Qatar) as people text on WhatsApp",
            "\n- Gulf colloquial: \"شلونك\", \"وش\", \"زين\", \"الحين\", \"يبي\", \"مب\", \"إن شاء الله\" as soft yes."));
        // Last of the Arabic entries and the only one with an empty guide, so its description
        // string alone sets its register.
        ALL.add(new Profile("ar", "ar-msa", "Modern Standard", "🌍",
            "Modern Standard Arabic (فصحى), polite and clear", ""));

        // ---------- English ----------
        ALL.add(new Profile("en", "en-us", "American", "🇺🇸",
            "natural, everyday American English as people text", ""));
        // English defaults to "en-us", the earlier of the two English entries.
        ALL.add(new Profile("en", "en-gb", "British", "🇬🇧",
            "natural, everyday British English as people text", ""));

        // ---------- Chinese ----------
        ALL.add(new Profile("zh-CN", "zh-cn", "Mainland", "🇨🇳",
            "Mandarin Chinese in simplified characters, as people in mainland China text on WeChat or WhatsApp", ""));
        // The Chinese profiles use the mixed-case language codes zh-CN and zh-TW, while their ids
        // are lowercase. Because forLang and get compare with equals, passing "zh-cn" as a
        // language code finds neither profile.
        ALL.add(new Profile("zh-TW", "zh-tw", "Taiwan", "🇹🇼",
            "Mandarin Chinese in traditional characters, as people in Taiwan text", ""));

        // Default "Standard" profile for languages without custom content above
        for (Languages.Lang l : Languages.ALL) {
            // At this point forLang sees only the profiles added so far, which makes this a "no
            // profile yet" test. If Languages.ALL lists a code twice, the first pass adds its
            // Standard profile and the second pass finds it and adds nothing. For es, pt, fr, ar,
            // en, zh-CN and zh-TW the test fails, so those codes get no Standard entry.
            if (forLang(l.code).isEmpty()) {
                // The id is "std-" plus the code, so a code such as "de" gives "std-de", and the
                // description is built from the language's name. Languages.ALL is read only once,
                // during this class's initialization, so entries added to it afterwards get no
                // Standard profile.
                ALL.add(new Profile(l.code, "std-" + l.code, "Standard", l.flag,
                    "natural, everyday " + l.name + " as people text on WhatsApp", ""));
            }
        }

    }

    /**
     * Returns a new list on each call, holding the language's profiles in ALL order. An unknown
     * code gives an empty list. A null code also gives an empty list, because p.lang.equals(null)
     * is false.
     */
    public static List<Profile> forLang(String langCode) {
        List<Profile> out = new ArrayList<>();
        for (Profile p : ALL) if (p.lang.equals(langCode)) out.add(p);
        return out;
    }

    /** The default profile id for a language: co-genz for Spanish, otherwise the language's first profile. */
    public static String defaultFor(String langCode) {
        // Spanish is pinned to co-genz regardless of list order. Writing the literal first keeps a
        // null code from throwing here.
        if ("es".equals(langCode)) return "co-genz";
        List<Profile> ps = forLang(langCode);
        // Returns the empty string when the language has no profiles. Every id added by this class
        // is non-empty, so get then finds no profile with that id and falls through to ALL.get(0).
        return ps.isEmpty() ? "" : ps.get(0).id;
    }

    /**
     * Resolves in three tiers: the exact id within the language, then the language's default id,
     * then the first profile overall. For example, get("mx", "pt") finds no Portuguese "mx" and
     * returns the pt-br profile. get("x", "de") returns std-de if that profile exists, and
     * Colombian Gen Z otherwise.
     */
    public static Profile get(String id, String langCode) {
        // Both id and lang must match, so an id that exists only under another language does not
        // count here.
        for (Profile p : ALL) if (p.id.equals(id) && p.lang.equals(langCode)) return p;
        // Fall back to the language default, then the first profile.
        String dflt = defaultFor(langCode);
        // This pass matches on id alone and takes the first profile in ALL order with the default
        // id. That id came from this language's own list, or it is co-genz, so a non-empty default
        // is always found.
        for (Profile p : ALL) if (p.id.equals(dflt)) return p;
        // Reached only when the default id is empty, that is, when the language has no profiles at
        // all. ALL is never empty after the static block, so this returns Colombian Gen Z.
        return ALL.get(0);
    }

    /**
     * Searches every language and returns the first profile in ALL order whose id matches. An
     * unknown id falls back to the Colombian Gen Z profile through the two-argument overload,
     * whose exact-match pass finds it at once.
     */
    public static Profile get(String id) {
        // A null id makes p.id.equals(null) false for every profile, so it also falls through to
        // the default.
        for (Profile p : ALL) if (p.id.equals(id)) return p;
        return get("co-genz", "es");
    }

    /**
     * The class holds only static data and lookups, and this private constructor keeps it from
     * being instantiated.
     */
    private Profiles() {}
}
